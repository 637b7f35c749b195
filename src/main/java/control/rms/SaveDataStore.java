/*
 * Stores one save slot's game data as five records in a single MIDP record store named "000",
 * writing every value as a 4-byte big-endian int through DataOutputStream and reading it back
 * through DataInputStream. Call open first with the slot number, then any save or load methods,
 * then close. Each method prints and swallows its own exceptions. Load methods then return a
 * default or partly filled array rather than failing.
 */
package control.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveDataStore
{
    /**
     * Set by open and cleared by close. Every save and load method dereferences it, so calling one
     * outside open/close throws inside its try and is only printed.
     */
    private RecordStore rs;

    /**
     * Picks the block of five record ids: the block is 1+slot*5 to 5+slot*5, so slot 1 uses ids 6
     * to 10.
     */
    public int slot;

    public final void open(int i)
    {
        slot = i;
        try
        {
            // Opens without creating, so an existing store keeps its records. A missing store
            // raises an exception, which leads to the creation branch below.
            rs = RecordStore.openRecordStore("000", false);
        }
        catch (Exception e)
        {
            try
            {
                // A new store hands out record ids from 1 upward, so the ten empty records get ids
                // 1 to 10. That covers the blocks of slots 0 and 1, because setRecord only
                // overwrites ids that already exist.
                rs = RecordStore.openRecordStore("000", true);
                // The count of ten sets how many slots can be saved without a failed setRecord.
                for (int index = 0; index < 10; index++)
                {
                    rs.addRecord(null, 0, 0);
                }
            }
            catch (Exception _e)
            {
                _e.printStackTrace();
            }
        }
    }

    public final void close()
    {
        try
        {
            // rs is nulled only when the close succeeds. If closing throws, the field keeps the
            // old reference.
            rs.closeRecordStore();
            rs = null;
        }
        catch (RecordStoreNotOpenException e)
        {
            e.printStackTrace();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes the array with no length prefix, so a record from four settings is 16 bytes.
     * loadSettings always reads exactly eight ints back.
     */
    public final void saveSettings(int[] settings)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int index = 0; index < settings.length; index++)
            {
                dos.writeInt(settings[index]);
            }
            byte[] buffer = baos.toByteArray();
            // Record 1 of the slot's block, for example id 6 when slot is 1.
            rs.setRecord(1 + (slot * 5), buffer, 0, buffer.length);
            dos.close();
            baos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void saveQuads(int[][] quads)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // The count prefix lets loadQuads size its array. Three rows give 4 + 3*16 = 52 bytes.
            dos.writeInt(quads.length);
            for (int index = 0; index < quads.length; index++)
            {
                // Only the first four columns of each row are written. A shorter row throws
                // ArrayIndexOutOfBoundsException, which is caught and nothing is stored.
                dos.writeInt(quads[index][0]);
                dos.writeInt(quads[index][1]);
                dos.writeInt(quads[index][2]);
                dos.writeInt(quads[index][3]);
            }
            byte[] buffer = baos.toByteArray();
            rs.setRecord(2 + (slot * 5), buffer, 0, buffer.length);
            dos.close();
            baos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void saveSextets(int[][] sextets)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(sextets.length);
            for (int index = 0; index < sextets.length; index++)
            {
                dos.writeInt(sextets[index][0]);
                dos.writeInt(sextets[index][1]);
                dos.writeInt(sextets[index][2]);
                dos.writeInt(sextets[index][3]);
                dos.writeInt(sextets[index][4]);
                dos.writeInt(sextets[index][5]);
            }
            byte[] buffer = baos.toByteArray();
            // Record 3 of the block. Two rows of six ints give 4 + 2*24 = 52 bytes.
            rs.setRecord(3 + (slot * 5), buffer, 0, buffer.length);
            dos.close();
            baos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void saveList(int[] list)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Count prefix followed by the values, so an empty array stores just the 4-byte count
            // 0.
            dos.writeInt(list.length);
            for (int index = 0; index < list.length; index++)
            {
                dos.writeInt(list[index]);
            }
            byte[] buffer = baos.toByteArray();
            rs.setRecord(4 + (slot * 5), buffer, 0, buffer.length);
            dos.close();
            baos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void saveQuintets(int[][] quintets)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(quintets.length);
            for (int index = 0; index < quintets.length; index++)
            {
                dos.writeInt(quintets[index][0]);
                dos.writeInt(quintets[index][1]);
                dos.writeInt(quintets[index][2]);
                dos.writeInt(quintets[index][3]);
                dos.writeInt(quintets[index][4]);
            }
            byte[] buffer = baos.toByteArray();
            // Record 5 of the block, the last id of that slot, such as 10 for slot 1.
            rs.setRecord(5 + (slot * 5), buffer, 0, buffer.length);
            dos.close();
            baos.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    public final int[] loadSettings()
    {
        // Returned as all zeros when the record cannot be read. If the data runs out early, the
        // ints read so far stay and the rest remain 0.
        int[] settings = new int[8];

        try
        {
            byte[] buffer = rs.getRecord(1 + (slot * 5));
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            // Reads eight ints whatever was saved. A record with fewer than eight hits end of
            // stream, and that exception is caught.
            for (int i = 0; i < 8; i++)
            {
                settings[i] = dis.readInt();
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return settings;
    }

    public final int[][] loadQuads()
    {
        // Fallback when getRecord or the stream setup fails before reassignment. The caller then
        // gets a 2x2 array, not four columns.
        int[][] quads = new int[2][2];

        try
        {
            // An empty placeholder record made by open yields null from getRecord. Wrapping null
            // in ByteArrayInputStream then throws, leaving the 2x2 fallback.
            byte[] buffer = rs.getRecord(2 + (slot * 5));
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            quads = null;
            // The stored count sizes the array before the rows are read. If the rows run short,
            // the caller gets this array with zero-filled tail rows.
            quads = new int[dis.readInt()][4];
            for (int index = 0; index < quads.length; index++)
            {
                quads[index][0] = dis.readInt();
                quads[index][1] = dis.readInt();
                quads[index][2] = dis.readInt();
                quads[index][3] = dis.readInt();
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return quads;
    }

    public final int[][] loadSextets()
    {
        int[][] sextets = null;

        try
        {
            byte[] buffer = rs.getRecord(3 + (slot * 5));
            // Unlike the other loaders, an empty record is checked here and skipped, so the result
            // stays null.
            if (buffer != null)
            {
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                DataInputStream dis = new DataInputStream(bais);
                sextets = null;
                sextets = new int[dis.readInt()][6];
                for (int index = 0; index < sextets.length; index++)
                {
                    sextets[index][0] = dis.readInt();
                    sextets[index][1] = dis.readInt();
                    sextets[index][2] = dis.readInt();
                    sextets[index][3] = dis.readInt();
                    sextets[index][4] = dis.readInt();
                    sextets[index][5] = dis.readInt();
                }
                dis.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return sextets;
    }

    public final int[] loadList()
    {
        // Two-element zero fallback, returned when the record is empty or unreadable before the
        // count is read.
        int[] list = new int[2];

        try
        {
            byte[] buffer = rs.getRecord(4 + (slot * 5));
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            list = null;
            // A count of 0 gives an empty array and the loop reads nothing.
            list = new int[dis.readInt()];
            for (int index = 0; index < list.length; index++)
            {
                list[index] = dis.readInt();
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return list;
    }

    public final int[][] loadQuintets()
    {
        // Stays null when the record is empty or the read fails before the array is built, so
        // callers must handle null.
        int[][] quintets = null;

        try
        {
            byte[] buffer = rs.getRecord(5 + (slot * 5));
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream dis = new DataInputStream(bais);
            quintets = null;
            // Each row holds exactly five ints, matching the layout written by saveQuintets.
            quintets = new int[dis.readInt()][5];
            for (int index = 0; index < quintets.length; index++)
            {
                quintets[index][0] = dis.readInt();
                quintets[index][1] = dis.readInt();
                quintets[index][2] = dis.readInt();
                quintets[index][3] = dis.readInt();
                quintets[index][4] = dis.readInt();
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return quintets;
    }

}
