/*
 * Shared helpers for drawing text, numbers, image strips and simple shapes on a MIDP Graphics,
 * plus one Random for randomRange and font metrics fixed when the class loads. Most draw methods
 * set color, font or clip on the caller's Graphics and leave them changed. drawDigits and
 * drawRepeatedImage reset the clip to the full ScreenSize afterwards, and drawFrameBorder resets
 * it before drawing. loadImage rebuilds image bytes from a packed resource. The wrap methods
 * append lines measured in a font to a Vector supplied by the caller.
 */
package tools;

import elements.Mission;
import ui.game.GameModel;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiTools {
   public static final Random random = new Random();
   /**
    * Bytes that loadImage writes in front of and after the stored data.
    */
   public static int[] pngHeader = new int[]{137, 80, 78, 71};
   public static int[] pngTrailer = new int[]{73, 69, 78, 68, 174, 66, 96, 130};
   /**
    * System face, plain style, small size. It is initialised before the static block runs, so the
    * metrics computed there are taken from it.
    */
   public static Font smallFont = Font.getFont(0, 0, 8);
   public static Font largeFont;
   /**
    * Font height plus a 3-pixel gap, for spacing lines.
    */
   public static int lineHeight;
   public static int fontHeight;
   /**
    * Width of one CJK ideograph in smallFont. wrapChars divides by it to get the most characters
    * per line.
    */
   public static int wideCharWidth;

   /**
    * The unsigned shift makes the value non-negative, so the result lies in min..max inclusive.
    * For example, randomRange(3, 5) gives value % 3 + 3, which is 3, 4 or 5. It requires max >=
    * min: when max is min - 1 the modulus is zero and the call throws.
    */
   public static final int randomRange(int min, int max) {
      int value = random.nextInt() >>> 1;
      return value % (max - min + 1) + min;
   }

   // Images are stored without the PNG signature and IEND chunk; both are restored here.
   public static Image loadImage(String path) {
      // Keeps the path up to the first match of the character code passed to indexOf and appends
      // ".x". This runs outside the try, so a path without that character throws from substring.
      String dataPath = (new StringBuffer()).append(path.substring(0, path.indexOf(46))).append(".x").toString();

      byte[] data = null;

      try {
         Class type = (new Object()).getClass();
         InputStream in = type.getResourceAsStream(dataPath);
         // The first four stream bytes form a big-endian int giving the size of the whole rebuilt
         // buffer, header and trailer included.
         int length = in.read() << 24 & -16777216 | in.read() << 16 & 16711680 | in.read() << 8 & '\uff00' | in.read() & 255;
         data = new byte[length];

         int pos;
         for(pos = 0; pos < 4; ++pos) {
            data[pos] = (byte)pngHeader[pos];
         }

         int b;
         // Copies the rest of the stream one byte at a time after the four header bytes. If the
         // declared length is too small, the array write fails and the exception is only printed.
         while((b = in.read()) != -1) {
            data[pos++] = (byte)b;
         }

         // Steps back one byte, so the trailer overwrites the last byte read. The declared length
         // must therefore equal the remaining stream bytes plus 11.
         --pos;
         in.close();

         for(int i = 0; i < 8; ++i) {
            data[pos] = (byte)pngTrailer[i];
            ++pos;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // If the resource is missing, the read in the try throws, data stays null, and this line
      // then throws.
      return Image.createImage(data, 0, data.length);
   }

   // Draws text where segments enclosed by '<' and '>' are shown in red.
   public static void drawColoredText(Graphics graphics, String text, int x, int y) {
      graphics.setFont(smallFont);
      int offsetX = 0;
      int pos = 0;
      String part = null;
      Graphics target;
      String drawn;
      int drawX;
      // True when '>' appears before any '<', or there is no '<' at all.
      if(text.indexOf("<") >= text.indexOf(">") && text.indexOf(">") != -1 || text.indexOf("<") == -1) {
         // Within the outer case this holds only when the text has no markers, so the whole string
         // is drawn in the regular color.
         if(text.indexOf("<") <= text.indexOf(">") && text.indexOf("<") != -1 || text.indexOf(">") == -1) {
            graphics.setColor(14858596);
            target = graphics;
            drawn = text;
            drawX = x;
         } else {
            // Text that starts with '>' before any '<' is treated as already inside a red segment:
            // red runs up to each '>', and regular text runs up to the next '<'. For "x>y", "x" is
            // red and "y" regular, and the final tail is empty.
            while(text.indexOf(">", pos) != -1) {
               part = text.substring(0 + pos, text.indexOf(">", pos));
               graphics.setColor(16711680);
               graphics.drawString(part, x + offsetX, y, 0);
               int marker = text.indexOf(">", pos);
               offsetX += smallFont.stringWidth(part);
               if(text.indexOf("<", marker) != -1) {
                  part = text.substring(marker + 1, text.indexOf("<", marker));
                  graphics.setColor(14858596);
                  graphics.drawString(part, x + offsetX, y, 0);
                  pos = text.indexOf("<", marker) + 1;
                  offsetX += smallFont.stringWidth(part);
               } else {
                  part = text.substring(marker + 1, text.length());
                  graphics.setColor(14858596);
                  graphics.drawString(part, x + offsetX, y, 0);
                  pos = text.length();
                  offsetX += smallFont.stringWidth(part);
               }
            }

            // Whatever follows the last '<' is red, because that marker opened a red segment.
            part = text.substring(pos, text.length());
            graphics.setColor(16711680);
            target = graphics;
            drawn = part;
            drawX = x + offsetX;
         }
      } else {
         // The usual case, where the first '<' precedes any '>'. For "a<b>c", "a" is regular, "b"
         // red, and the tail "c" regular. A '<' without a closing '>' turns the rest of the text
         // red.
         while(text.indexOf("<", pos) != -1) {
            part = text.substring(0 + pos, text.indexOf("<", pos));
            graphics.setColor(14858596);
            graphics.drawString(part, x + offsetX, y, 0);
            int marker = text.indexOf("<", pos);
            offsetX += smallFont.stringWidth(part);
            if(text.indexOf(">", marker) != -1) {
               part = text.substring(marker + 1, text.indexOf(">", marker));
               graphics.setColor(16711680);
               graphics.drawString(part, x + offsetX, y, 0);
               pos = text.indexOf(">", marker) + 1;
               offsetX += smallFont.stringWidth(part);
            } else {
               part = text.substring(marker + 1, text.length());
               graphics.setColor(16711680);
               graphics.drawString(part, x + offsetX, y, 0);
               pos = text.length();
               offsetX += smallFont.stringWidth(part);
            }
         }

         part = text.substring(pos, text.length());
         graphics.setColor(14858596);
         target = graphics;
         drawn = part;
         drawX = x + offsetX;
      }

      target.drawString(drawn, drawX, y, 0);
   }

   public static int textWidth(String text) {
      return smallFont.stringWidth(text);
   }

   /**
    * Mode 0 breaks at any character using smallFont widths. Mode 1 breaks at spaces using the
    * default font. Any other mode appends nothing, and empty text adds no line.
    */
   public static void wrapText(Vector lines, String text, int maxWidth, int mode) {
      int start;
      int index;
      if(mode == 0) {
         start = 0;

         for(index = 0; index < text.length(); ++index) {
            if(index == text.length() - 1) {
               // On the last character, if the final run reaches maxWidth, the run without that
               // character is one line and the character gets a line of its own.
               if(smallFont.substringWidth(text, start, index + 1 - start) >= maxWidth) {
                  lines.addElement(text.substring(start, index));
                  lines.addElement(text.substring(index, index + 1));
               } else {
                  lines.addElement(text.substring(start, index + 1));
               }
            } else if(smallFont.substringWidth(text, start, index + 1 - start) >= maxWidth) {
               lines.addElement(text.substring(start, index));
               start = index;
            }
         }
      } else if(mode == 1) {
         Vector words = new Vector();
         start = 0;

         int space;
         // start always equals index here. Consecutive spaces yield empty words, while a trailing
         // space adds no word because of the check below.
         for(index = 0; (space = text.indexOf(' ', index)) != -1; index = space + 1) {
            words.addElement(text.substring(start, space));
            start = space + 1;
         }
         if(start < text.length()) {
            words.addElement(text.substring(start));
         }

         StringBuffer line = new StringBuffer();

         for(int i = 0; i < words.size(); ++i) {
            // Widths come from Font.getDefaultFont(), not smallFont. The measured line already
            // ends with a space from the previous word.
            if(Font.getDefaultFont().stringWidth(line.toString()) + Font.getDefaultFont().stringWidth((String)words.elementAt(i)) > maxWidth) {
               lines.addElement(line.toString());
               line.delete(0, line.length());
            }

            line.append((String)words.elementAt(i));
            // Every word is followed by a space, so each appended line ends with one.
            line.append(' ');
            if(i == words.size() - 1) {
               lines.addElement(line.toString());
               line.delete(0, line.length());
            }
         }
      }

   }

   // Wraps by width and character count; '<' and '>' markers are not counted.
   public static void wrapChars(Vector lines, String text, int maxWidth) {
      int start = 0;
      int markers = 0;
      // For example, maxWidth 60 and wideCharWidth 12 give at most 5 visible characters per line.
      int maxChars = maxWidth / wideCharWidth;

      for(int index = 0; index < text.length(); ++index) {
         // Counts a marker whenever the character just before index is '<' or '>'. The count is
         // reset at each break, so it applies only to the current line.
         if(text.substring(start, index).endsWith("<") || text.substring(start, index).endsWith(">")) {
            ++markers;
         }

         if(index == text.length() - 1) {
            // The width is measured over the line's first characters, shortened by the marker
            // count. A line also breaks when its visible character count reaches maxChars.
            if(smallFont.substringWidth(text, start, index + 1 - start - markers) < maxWidth && index - start - markers != maxChars) {
               lines.addElement(text.substring(start, index + 1));
            } else {
               lines.addElement(text.substring(start, index));
               lines.addElement(text.substring(index, index + 1));
            }
         } else if(smallFont.substringWidth(text, start, index + 1 - start - markers) >= maxWidth || index - start - markers == maxChars) {
            lines.addElement(text.substring(start, index));
            start = index;
            markers = 0;
         }
      }

   }

   /**
    * Directions 0 to 3 draw a 9-pixel arrow pointing left, right, up or down from (x, y). Any
    * other value draws nothing. Each arrow is three lines: the shaft, one barb inside the case,
    * and the other barb drawn after the switch.
    */
   public static void drawArrow(Graphics graphics, int x, int y, int direction) {
      Graphics target;
      int x1;
      int y1;
      int x2;
      int y2;
      switch(direction) {
      case 0:
         graphics.drawLine(x, y, x - 9, y);
         graphics.drawLine(x - 5, y + 3, x - 9, y);
         target = graphics;
         x1 = x - 5;
         y1 = y - 3;
         x2 = x - 9;
         y2 = y;
         break;
      case 1:
         graphics.drawLine(x, y, x + 9, y);
         graphics.drawLine(x + 5, y + 3, x + 9, y);
         target = graphics;
         x1 = x + 5;
         y1 = y - 3;
         x2 = x + 9;
         y2 = y;
         break;
      case 2:
         graphics.drawLine(x, y, x, y - 9);
         graphics.drawLine(x + 3, y - 5, x, y - 9);
         target = graphics;
         x1 = x - 3;
         y1 = y - 5;
         x2 = x;
         y2 = y - 9;
         break;
      case 3:
         graphics.drawLine(x, y, x, y + 9);
         graphics.drawLine(x + 3, y + 5, x, y + 9);
         target = graphics;
         x1 = x - 3;
         y1 = y + 5;
         x2 = x;
         y2 = y + 9;
         break;
      default:
         return;
      }

      target.drawLine(x1, y1, x2, y2);
   }

   public static void drawText(Graphics graphics, String text, int x, int y, int anchor) {
      // Uses the same regular text color that drawColoredText uses for unmarked text.
      graphics.setColor(14858596);
      graphics.setFont(smallFont);
      graphics.drawString(text, x, y, anchor);
   }

   public static void drawStyledSubstring(Graphics graphics, String text, int color, Font font, int offset, int length, int x, int y) {
      graphics.setColor(color);
      graphics.setFont(font);
      // Anchor 20 is TOP|LEFT, so (x, y) is the top-left corner of the text.
      graphics.drawSubstring(text, offset, length, x, y, 20);
   }

   /**
    * digits is a strip of frames 0 to 9, each width by height. Digits are drawn right to left
    * starting at x, least significant first. For 345, 5 is at x, 4 at x-width and 3 at x-2*width,
    * and the method returns x-2*width, the leftmost digit's position. Zero and negative values
    * draw only frame 0 at x and return x.
    */
   public static int drawNumber(Graphics graphics, Image digits, int width, int height, int x, int y, int value) {
      int divisor = 1;
      int count = 0;
      if(value <= 0) {
         SpriteDraw.drawCenteredFrame(graphics, digits, 0, width, height, x, y);
         return x;
      } else {
         while(divisor <= value) {
            SpriteDraw.drawCenteredFrame(graphics, digits, value / divisor % 10, width, height, x - count * width, y);
            divisor *= 10;
            ++count;
         }

         return x - (count - 1) * width;
      }
   }

   public static int getMissionKind(int id) {
      // Id 0 returns kind 0 without a lookup. Other ids are looked up in the mission table by
      // their decimal string.
      if(id != 0) {
         Mission mission;
         return (mission = (Mission)GameModel.missionLoader.missions.get(String.valueOf(id))).kind;
      } else {
         return 0;
      }
   }

   /**
    * Always draws exactly digitCount cells with leading zeros, and higher digits are dropped.
    * digitCount 3 starts divisor at 1000, so 42 gives 42%1000/100=0, then 4, then 2, which shows
    * "042".
    */
   public static void drawDigits(Graphics graphics, Image digits, int x, int y, int width, int height, int digitCount, int value, int spacing) {
      int divisor = 10;

      int i;
      for(i = 0; i < digitCount - 1; ++i) {
         divisor *= 10;
      }

      for(i = 0; i < digitCount; ++i) {
         graphics.setClip(x + i * width + i * spacing, y, width, height);
         // Each cell is clipped, and the digit strip is shifted left by digit*width so only that
         // digit's frame lands in the cell. spacing adds a gap after every cell.
         graphics.drawImage(digits, x + i * width - width * (value % divisor / (divisor / 10)) + i * spacing, y, 20);
         divisor /= 10;
      }

      graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
   }

   /**
    * Counts decimal digits by dividing down to a single digit. For 1234 it divides three times and
    * returns 4. Zero and any negative value return 1.
    */
   public static int digitCount(int value) {
      int count = 0;

      for(int rest = value; rest > 9; ++count) {
         rest /= 10;
      }

      return count + 1;
   }

   /**
    * image holds three columns each width wide, and row selects a band height tall. The first cell
    * shows column 0, each of the count-2 middle cells shows column 1 because the image sits one
    * cell to the left of its clip, and the last cell shows column 2. With count 2, only the two
    * end columns are drawn.
    */
   public static void drawRepeatedImage(Graphics graphics, Image image, int row, int x, int y, int width, int height, int count) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x, y - row * height, 20);

      for(int i = 0; i < count - 2; ++i) {
         graphics.setClip(x + width + i * width, y, width, height);
         graphics.drawImage(image, x + i * width, y - row * height, 20);
      }

      graphics.setClip(x + (count - 1) * width, y, width, height);
      graphics.drawImage(image, x + (count - 3) * width, y - row * height, 20);
      graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
   }

   /**
    * centered is used as a 0 or 1 multiplier: 1 centers the frame on (x, y), and 0 puts its
    * top-left corner there. Five nested one-pixel outlines are drawn, then the fill covers exactly
    * the interior of the innermost one. With x 0 and width 40, the outlines span 0..40 down to
    * 4..36, and the fill spans 5..35.
    */
   public static void drawFrameBorder(Graphics graphics, int width, int height, int x, int y, int centered) {
      graphics.setClip(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
      graphics.setColor(5513496);
      graphics.drawRect(x - centered * (width >> 1), y - centered * (height >> 1), width, height);
      graphics.setColor(10182956);
      graphics.drawRect(x + 1 - centered * (width >> 1), y + 1 - centered * (height >> 1), width - 2, height - 2);
      graphics.setColor(14067278);
      graphics.drawRect(x + 2 - centered * (width >> 1), y + 2 - centered * (height >> 1), width - 4, height - 4);
      graphics.setColor(10182956);
      graphics.drawRect(x + 3 - centered * (width >> 1), y + 3 - centered * (height >> 1), width - 6, height - 6);
      graphics.setColor(5513496);
      graphics.drawRect(x + 4 - centered * (width >> 1), y + 4 - centered * (height >> 1), width - 8, height - 8);
      graphics.setColor(0);
      graphics.fillRect(x + 5 - centered * (width >> 1), y + 5 - centered * (height >> 1), width - 9, height - 9);
   }

   /**
    * Three filled boxes centered on x are drawn, with margins of 7, 5 and 2 pixels around the
    * text. extraHeight grows them downward. The box size is measured with smallFont, while the
    * string is drawn in whatever font graphics currently has.
    */
   public static void drawLabelBox(Graphics graphics, String text, int x, int y, int outerColor, int middleColor, int innerColor, int textColor, int extraHeight) {
      int textWidth = smallFont.stringWidth(text);
      graphics.setColor(outerColor);
      graphics.fillRect(x - (textWidth / 2 + 7), y - fontHeight / 2 - 7, textWidth + 14, fontHeight + extraHeight + 14);
      graphics.setColor(middleColor);
      graphics.fillRect(x - (textWidth / 2 + 5), y - fontHeight / 2 - 5, textWidth + 10, fontHeight + extraHeight + 10);
      graphics.setColor(innerColor);
      graphics.fillRect(x - (textWidth / 2 + 2), y - fontHeight / 2 - 2, textWidth + 4, fontHeight + extraHeight + 4);
      graphics.setColor(textColor);
      // Anchor 17 is TOP|HCENTER. Drawing the top at y minus half the font height centers the text
      // vertically on y.
      graphics.drawString(text, x, y - fontHeight / 2, 17);
   }

   static {
      Font.getFont(0, 0, 0);
      // Size 16 is the MIDP large font size.
      largeFont = Font.getFont(0, 0, 16);
      lineHeight = smallFont.getHeight() + 3;
      fontHeight = smallFont.getHeight();
      wideCharWidth = smallFont.charWidth('好');
   }
}
