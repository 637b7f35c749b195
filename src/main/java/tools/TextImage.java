/*
 * Renders a string once into an off-screen image and draws that image on demand. The constructor
 * draws the text in the current font and colour. setColor and setFont redraw the text and then
 * reapply the style flags, while setStyle only post-processes the image already held.
 * Post-processing runs in a fixed order: character cells (0x02) rebuild the image, transparency
 * (0x01) clears the background, and then the gradient (0x04) recolours the remaining pixels.
 */
package tools;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextImage {
    private Image image;
    private Graphics imageGraphics;
    private Font font;
    private int textWidth;
    private int textHeight;
    private int color = 0x000000;
    // Opaque white, the background of a freshly created mutable image
    private int transparentColor = 0xFFFFFFFF;
    private int styleFlags = 0;
    private String text;

    public TextImage(String text) {
        this.font = Font.getDefaultFont();
        this.text = text;
        renderText();
    }

    public final void setStyle(int flags) {
        this.styleFlags = flags;
        applyStyle();
    }

    public final void setColor(int color) {
        this.color = color;
        renderText();
        applyStyle();
    }

    public final void setFont(Font font) {
        this.font = font;
        renderText();
        applyStyle();
    }

    public final void draw(Graphics frontGraphics, int x, int y, int anchor) {
        frontGraphics.drawImage(image, x, y, anchor);
    }

    private void renderText() {
        textWidth = font.stringWidth(text);
        textHeight = font.getHeight();
        image = null;
        image = Image.createImage(textWidth, textHeight);
        transparentColor = 0xFFFFFFFF;
        imageGraphics = image.getGraphics();
        imageGraphics.setFont(font);
        imageGraphics.setColor(color);
        imageGraphics.drawString(text, 0, 0, 0);
    }

    private void applyStyle() {
        if ((styleFlags & 0x02) == 0x02) renderCharCells();
        if ((styleFlags & 0x01) == 0x01) applyTransparency();
        if ((styleFlags & 0x04) == 0x04) applyGradient();
    }

    private void renderCharCells() {
        // Each character gets a cell as wide as this glyph and is centred in it. The text is drawn
        // black whatever colour is set, and the width becomes cell width times text length.
        int charWidth = font.charWidth('好');
        textWidth = charWidth * text.length();
        image = null;
        image = Image.createImage(textWidth, textHeight);
        transparentColor = 0xFFFFFFFF;
        imageGraphics = image.getGraphics();
        imageGraphics.setFont(font);
        imageGraphics.setColor(0x000000);
        for (int i = 0; i < text.length(); i++) {
            imageGraphics.drawChar(text.charAt(i), i * charWidth + charWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void applyTransparency() {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            // Only pixels exactly equal to opaque white lose their alpha; every other value stays
            // as it is.
            if (rgb[i] == transparentColor) {
                rgb[i] &= 0x00FFFFFF;
            }
        }
        // Clearing the alpha here as well lets the gradient's background test match the pixels
        // that are now transparent.
        transparentColor &= 0x00FFFFFF;
        image = null;
        image = Image.createRGBImage(rgb, textWidth, textHeight, true);
    }

    private void applyGradient() {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int fillArgb = color;
        int r = (color & 0x00FF0000) >> 16;
        int g = (color & 0x0000FF00) >> 8;
        int b = color & 0x000000FF;
        // Each per-row step is the component divided by the image height; colour 0xC86432 at
        // height 10 gives steps of 20, 10 and 5.
        int dr = r / image.getHeight();
        int dg = g / image.getHeight();
        int db = b / image.getHeight();
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] != transparentColor) rgb[i] = fillArgb;
            // At each row's first pixel, after that pixel is written, each component drops by its
            // step while it still exceeds it. Red therefore goes 200, 180, 160 and so on, and the
            // fill becomes opaque.
            if (i % textWidth == 0) {
                if (r > dr) r -= dr;
                if (g > dg) g -= dg;
                if (b > db) b -= db;
                fillArgb = ((255 << 24) + (r << 16) + (g << 8)) + b;
            }
        }
        image = null;
        image = Image.createRGBImage(rgb, textWidth, textHeight, true);
    }

    public final void dispose() {
        if (text != null) text = null;
        if (image != null) image = null;
    }
}
