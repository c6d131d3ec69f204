/*
 * Draws a string with its top-left corner at the given point.
 */
package jalnerex;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
   public static void drawText(Graphics g, int x, int y, String text) {
      g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }
}
