import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Graphics that paints into a real 176 x 208 image and also reads back the text the game draws:
 * each glyph is a clipped draw of a font's strip image, so the clip's offset into the strip names the character.
 */
final class ScreenRecorder extends Graphics {

    /**
     * The game paints into a 176 x 208 screen.
     */
    private final Graphics real = Image.createImage(176, 208).getGraphics();
    private final Image[] fontImages = new Image[3];
    private final byte[][] fontWidths = {SaveData.smallGlyphWidths, SaveData.largeGlyphWidths, SaveData.menuGlyphWidths};
    private final char[][] fontChars = {SaveData.smallCharset, SaveData.largeCharset, SaveData.menuCharset};
    private final StringBuilder text = new StringBuilder();
    private int clipX, clipWidth;

    ScreenRecorder(ImageSet painter) {
        // These three images must stay in the same order as fontWidths and fontChars.
        int[] tiles = {5, 6, 50};
        for (int i = 0; i < tiles.length; i++) {
            // Loaded here so the recorder holds the same Image objects that the game draws from.
            painter.loadImage(tiles[i]);
            fontImages[i] = painter.images[tiles[i]];
        }
    }

    /** The text drawn since the last call, one line a string drawn. */
    String takeText() {
        String s = text.toString();
        text.setLength(0);
        return s;
    }

    public void setClip(int x, int y, int w, int h) {
        real.setClip(x, y, w, h);
        clipX = x;
        clipWidth = w;
        // A 1000-wide clip marks the end of a string. The check keeps it from adding a blank line.
        if (w == 1000 && text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            text.append('\n'); // BitmapFont resets the clip after each string
        }
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        real.drawImage(image, x, y, anchor);
        // Drawing any other image records no text.
        for (int f = 0; f < fontImages.length; f++) {
            if (image != fontImages[f]) {
                continue;
            }
            int offset = 0;
            // Glyphs lie side by side in the strip. A glyph matches when its summed offset equals
            // the clip's offset and its width equals the clip's width. For widths 5, 6 and 4, a
            // 4-wide clip at x + 11 gives the third character. The loop stops once the offset
            // passes the clip.
            for (int c = 0; c < fontWidths[f].length && offset <= clipX - x; c++) {
                if (offset == clipX - x && fontWidths[f][c] == clipWidth) {
                    text.append(fontChars[f][c]);
                    return;
                }
                offset += fontWidths[f][c];
            }
        }
    }

    public void clipRect(int x, int y, int w, int h) { real.clipRect(x, y, w, h); }
    public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { real.drawRegion(i, sx, sy, w, h, t, x, y, a); }
    public void drawRect(int x, int y, int w, int h) { real.drawRect(x, y, w, h); }
    public void fillRect(int x, int y, int w, int h) { real.fillRect(x, y, w, h); }
    public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { real.fillRoundRect(x, y, w, h, aw, ah); }
    public void drawLine(int x1, int y1, int x2, int y2) { real.drawLine(x1, y1, x2, y2); }
    public void setColor(int rgb) { real.setColor(rgb); }
    public void setColor(int r, int g, int b) { real.setColor(r, g, b); }
    public void translate(int x, int y) { real.translate(x, y); }
    public void setFont(Font font) { real.setFont(font); }
}
