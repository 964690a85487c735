/*
 * Line wrapping for the dialogs: "|" breaks a line, and a line wider than the width is broken
 * between characters, since the texts are Chinese and have no spaces to break at.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Measures with the font last set; the canvas sets defaultFont on the one it builds, and each
 * dialog sets its own.
 */
public class TextRenderer {
   private Font font;

   public void setFont(Font font) {
      this.font = font;
   }

   /**
    * The lines of text as drawn within width pixels; "||" leaves an empty line.
    */
   public String[] wrap(String text, int width) {
      Vector lines = new Vector();
      int start = 0;
      int lineWidth = 0;
      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         if(c == '|') {
            lines.addElement(text.substring(start, i));
            start = i + 1;
            lineWidth = 0;
            continue;
         }

         int charWidth = this.font.charWidth(c);
         // A character that would cross the width starts the next line, unless it is the first.
         if(lineWidth + charWidth > width && i > start) {
            lines.addElement(text.substring(start, i));
            start = i;
            lineWidth = 0;
         }

         lineWidth += charWidth;
      }

      lines.addElement(text.substring(start));
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
