/*
 * Checks the start-up rules of the game on one phone shared by every test in the class: key-code
 * mapping and held-key bits, image loading by name, word wrap, coloured text images, paging of
 * dialog text, and a restart of the midlet. Each test reaches game classes and members only by
 * name, through the Phone helper's call, get, set and type methods. A renamed member therefore
 * fails at run time, not at compile time. Because the phone starts once in the @BeforeClass
 * method, static state such as the held-key bits carries from one test to the next.
 */
package ys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the start and the menu rest on: key codes, packed images, text tools, dialog text paging, a restart. */
public class StartRulesTest {
    /**
     * Shared by all tests, so a test that reads static game state sets that state first.
     */
    private static Phone phone;

    @BeforeClass
    public static void startGame() throws Exception {
        phone = Phone.start();
    }

    /**
     * Calls normalizeKey through the helper and unboxes its result, so it expects an int back.
     */
    private int normalize(int code) throws Exception {
        return (Integer) phone.call("tools.KeyFlags", "normalizeKey", code);
    }

    @Test
    public void digitKeysActAsArrowsAndOtherCodesPassThrough() throws Exception {
        // Digits 2, 8, 4 and 6 become -1, -2, -3 and -4, which the loop below shows are codes left
        // as they are, so a digit and its arrow end up as one key.
        assertEquals(-1, normalize('2'));
        assertEquals(-2, normalize('8'));
        assertEquals(-3, normalize('4'));
        assertEquals(-4, normalize('6'));
        // Codes that are already negative, and the digits 1 and 5, come back unchanged.
        for (int code : new int[] {-1, -2, -3, -4, -5, -6, -7, '1', '5'}) {
            assertEquals(code, normalize(code));
        }
    }

    @Test
    public void heldKeyBitsFollowPressAndRelease() throws Exception {
        // Cleared first because earlier tests on the same phone may have left bits set.
        phone.set("tools.KeyFlags", "heldBits", 0);
        phone.call("tools.KeyFlags", "setKeyBit", '2');
        Object upOnly = phone.get("tools.KeyFlags", "heldBits");
        phone.call("tools.KeyFlags", "setKeyBit", -3);
        // Releasing '4' must clear the bit that -3 set, leaving only the bit from '2'; this holds
        // only if the digit is normalised before its bit is cleared.
        phone.call("tools.KeyFlags", "clearKeyBit", '4');
        assertEquals("digit 4 and left are one key", upOnly, phone.get("tools.KeyFlags", "heldBits"));
        // Releasing -1 clears the bit set by pressing '2', so no bits remain.
        phone.call("tools.KeyFlags", "clearKeyBit", -1);
        assertEquals(0, phone.get("tools.KeyFlags", "heldBits"));
    }

    @Test
    public void packedImagesAreRebuiltFromTheirXFile() throws Exception {
        // The loading-bar image under this path must come back 68 by 20 pixels.
        Image bar = (Image) phone.call("tools.UiTools", "loadImage", "/ui/load.png");
        assertEquals(68, bar.getWidth());
        assertEquals(20, bar.getHeight());
        // Only the part before the first dot is used, so load.any.png resolves to the same file as
        // load.png.
        Image sameFile = (Image) phone.call("tools.UiTools", "loadImage", "/ui/load.any.png");
        assertEquals("the name is cut at its first dot", 68, sameFile.getWidth());
        try {
            // A missing image is not reported by a null return; the call throws, and because the
            // call is reflective the NullPointerException arrives wrapped in an
            // InvocationTargetException.
            phone.call("tools.UiTools", "loadImage", "/ui/none.png");
            fail("a missing image cannot be drawn");
        } catch (java.lang.reflect.InvocationTargetException e) {
            assertTrue(e.getCause() instanceof NullPointerException);
        }
    }

    @Test
    public void wordWrapKeepsTheLastWordAndTextImagesTakeTheirColour() throws Exception {
        java.util.Vector lines = new java.util.Vector();
        // At a width of 1000 both words fit on one line, and the result keeps the last word with a
        // trailing space after it, like the first.
        phone.call("tools.UiTools", "wrapText", lines, "ab cd", 1000, 1);
        assertEquals("[ab cd ]", lines.toString());
        Object text = phone.type("tools.TextImage").getConstructor(String.class).newInstance("伊苏");
        phone.call(text, "setColor", 0xFF0000);
        // The field is read straight after setColor, so the check passes only if setColor redraws
        // the image.
        Image image = (Image) Phone.of(text, "image");
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        boolean red = false;
        for (int p : rgb) {
            // A pixel counts as red when red exceeds green by more than 64: 0xFF0000 gives 255
            // against 0 and counts, grey 0x808080 gives 128 against 128 and does not; one such
            // pixel is enough.
            red |= (p >> 16 & 0xFF) > (p >> 8 & 0xFF) + 64;
        }
        assertTrue("the text is drawn in the new colour", red);
    }

    @Test
    public void aRestartEndsTheOldCanvasLoop() throws Exception {
        // The running screen's thread is kept before the restart, because afterwards the screen
        // field refers to the new screen.
        Thread loop = (Thread) Phone.of(Phone.of(phone.midlet, "screen"), "thread");
        phone.call(phone.midlet, "restart");
        phone.call(phone.midlet, "resume");
        // The join waits at most three seconds, so a loop that never ends fails the isAlive check
        // instead of hanging the test.
        loop.join(3000);
        assertFalse(loop.isAlive());
        assertTrue(((Thread) Phone.of(Phone.of(phone.midlet, "screen"), "thread")).isAlive());
    }

    @Test
    public void dialogTextPagesTwoLinesAtATime() throws Exception {
        // Line breaks and the line count come from the widths of this font.
        Object pager = phone.type("dialog.TextPager").getConstructor(javax.microedition.lcdui.Font.class)
                .newInstance(phone.get("tools.UiTools", "smallFont"));
        Graphics g = Image.createImage(240, 320).getGraphics();
        // The speaker name comes before a full-width colon; forty repeats of a four-character
        // phrase give well over four lines in a 100-pixel box.
        StringBuilder text = new StringBuilder("村长：");
        for (int i = 0; i < 40; i++) {
            text.append("很久以前");
        }
        phone.call(pager, "start", text.toString(), 0, 0, 100, 60, 1);
        int lines = ((java.util.Vector) Phone.of(pager, "lines")).size();
        assertTrue(lines > 4);
        // colonIndex is the character index of the colon: two name characters come before it, so
        // it is 2.
        assertEquals("the speaker name ends at the colon", 2, Phone.of(pager, "colonIndex"));
        int pages = 1;
        // draw returns true on the last page; each false is followed by advance and counts one
        // more page.
        while (!(Boolean) phone.call(pager, "draw", g, 0)) {
            phone.call(pager, "advance");
            pages++;
        }
        // Two lines to a page, rounded up: 9 lines give (9 + 1) / 2 = 5 pages, and 8 lines give 4.
        assertEquals((lines + 1) / 2, pages);
        phone.call(pager, "start", "短", 0, 0, 100, 60, 1);
        // A single short line fits on the first page, so draw reports the end at once, and that
        // line must already be in displayLines.
        assertTrue("one line is one page", (Boolean) phone.call(pager, "draw", g, 0));
        assertFalse(((String[]) Phone.of(pager, "displayLines"))[0].isEmpty());
    }
}
