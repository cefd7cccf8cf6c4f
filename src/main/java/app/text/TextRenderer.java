/*
 * Draws a string in a fixed color and font, shifting the position so the anchor bits choose which
 * edge or center of the text lands on x and y.
 */
package app.text;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
   private Font font;
   private int color;

   static {
      new Vector();
      new Vector();
      new Vector();
   }

   public TextRenderer(int color, Font font) {
      this.font = null;
      new Hashtable();
      this.color = color;
      this.font = font;
   }

   public final void drawText(Graphics graphics, int x, int y, String text, int anchor) {
      graphics.setColor(this.color);
      graphics.setFont(this.font);
      int offsetX = 0;
      int offsetY = 0;
      int textWidth = this.font.stringWidth(text);
      int textHeight = this.font.getHeight();
      // Later tests win: horizontally, center beats 4 beats 2, and vertically, 1024 beats 4096
      // beats 2048. Example: text 60 pixels wide and 16 high with anchor 1 | 1024 is drawn at x -
      // 30, y - 8.
      if (anchor != 0) {
         if ((anchor & 2) == 2) {
            offsetX = 0;
         }

         if ((anchor & 4) == 4) {
            offsetX = textWidth;
         }

         if ((anchor & TextConstants.ANCHOR_HCENTER) == TextConstants.ANCHOR_HCENTER) {
            offsetX = textWidth >> 1;
         }

         if ((anchor & 2048) == 2048) {
            offsetY = 0;
         }

         if ((anchor & 4096) == 4096) {
            offsetY = textHeight;
         }

         if ((anchor & TextConstants.ANCHOR_VCENTER) == TextConstants.ANCHOR_VCENTER) {
            offsetY = textHeight >> 1;
         }
      }

      if (text.equals("\u93c7\u6751\ue64b\u5a13\u544a\u5799")) {
         graphics.setColor(255, 0, 0);
      }

      // The offsets are already applied, so anchor 0 gives the Graphics call its top-left meaning.
      graphics.drawString(text, x - offsetX, y - offsetY, 0);
   }
}
