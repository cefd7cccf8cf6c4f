/*
 * Public static mode numbers and anchor bits; the anchors are single bits, so callers can OR them
 * together.
 */
package app.text;

import java.util.Vector;

public final class TextConstants {
   public static int MODE_SINGLE = 1;
   public static int MODE_DOUBLE = 2;
   /**
    * Anchor bits read by TextRenderer.drawText.
    */
   public static int ANCHOR_HCENTER = 1;
   public static int ANCHOR_VCENTER = 1024;

   static {
      new Vector();
      new Vector();
      new Vector();
   }
}
