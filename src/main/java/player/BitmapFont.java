/*
 * Draws text with a proportional bitmap font cut from one horizontal image strip of 162 glyphs,
 * starting at the space character. load splits the strip using a list of widths, and drawText maps
 * each character to a strip index and draws the glyphs left to right. All state is static, so one
 * font is shared, and load must run before drawText.
 */
package player;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class BitmapFont {
    private static int[] charX = new int[162];

    private static int[] charWidths = new int[162];

    private static Vector glyphs = new Vector();

    public static int glyphHeight;

    // cuts the font strip into glyphs using comma-separated widths
    public static void load(Image image, byte[] widthsData) {
        clear();

        try {
            System.out.println("DrawString initializing...");

            glyphHeight = image.getHeight();

            int dataIndex = 0;

            int numberIndex = 0;

            String number = "";

            int currentX = 0;

            while (numberIndex < 162) {
                // A comma or zero byte ends each width. "6,4," puts glyph 0 at x 0 with width 6
                // and glyph 1 at x 6 with width 4. If the data ends early, the read throws and the
                // glyphs cut so far stay loaded.
                if (widthsData[dataIndex] == ',' || widthsData[dataIndex] == 0) {
                    charX[numberIndex] = currentX;

                    charWidths[numberIndex] = Integer.parseInt(number);

                    glyphs.addElement(Image.createImage(image, currentX, 0, charWidths[numberIndex], glyphHeight, 0));

                    currentX += charWidths[numberIndex];

                    number = "";

                    numberIndex++;
                } else {
                    number += (char) widthsData[dataIndex];
                }

                dataIndex++;
            }

            System.gc();

            System.out.println("Initialize ok");
        } catch (Exception e) {
            System.out.println("DrawString initialize failed: " + e.getMessage());
        }
    }

    final public static void clear() {
        glyphs.removeAllElements();

        System.gc();
    }

    final public static void drawText(Graphics g, String str, int x, int y, int anchor) {
        char[] chars = new char[str.length()];

        str.getChars(0, str.length(), chars, 0);

        int currentX = x;

        for (int index = 0; index < chars.length; index++) {
            try {
                int code = chars[index];

                // Cyrillic letters follow the ASCII glyphs in the strip
                if (code >= 0x80) {
                    // For example, U+0410 becomes 1040 - 910 = 130, which is strip index 98, and
                    // U+044F ends at index 161, the last slot.
                    if (code == 0x0401)
                        code = 0x80;
                    else if (code == 0x0451)
                        code = 0x81;
                    else if (code >= 0x0410 && code <= 0x044f)
                        code -= 910;
                }

                code -= 32;

                int charWidth = charWidths[code];

                // A character whose index falls outside 0–161, such as a control code, throws and
                // is skipped without moving x.
                g.drawImage((Image) glyphs.elementAt(code), currentX, y, anchor);

                currentX += charWidth + 1;
            } catch (Exception e) {
            }
        }
    }
}
