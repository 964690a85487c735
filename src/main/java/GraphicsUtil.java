/*
 * Drawing and array helpers shared by the screens and play.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
   /**
    * Fills the array with value and returns it, so a field can be reset in one assignment.
    */
   public static int[] fillInts(int[] array, int value) {
      for(int i = 0; i < array.length; ++i) {
         array[i] = value;
      }

      return array;
   }

   public static byte[] fillBytes(byte[] array, byte value) {
      for(int i = 0; i < array.length; ++i) {
         array[i] = value;
      }

      return array;
   }

   /**
    * Moves value by amount: direction 1 subtracts, 0 adds. Past min or max it wraps to the other
    * end when wrap is set, else it stops there.
    */
   public static int step(int value, int max, int min, int amount, int direction, boolean wrap) {
      value += direction == 1 ? -amount : amount;
      if(value > max) {
         value = wrap ? min : max;
      } else if(value < min) {
         value = wrap ? max : min;
      }

      return value;
   }

   /**
    * Fills the whole rectangle with colour; the clip is set to the rectangle, so a band left by an
    * earlier frame does not cut the fill short.
    */
   public static void fillColor(Graphics g, int colour, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
      g.setColor(colour);
      g.fillRect(x, y, width, height);
   }

   /**
    * Draws the width x height part of img at srcX, srcY with its corner at x, y, within the current
    * clip, which it restores.
    */
   public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int width, int height) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      g.clipRect(x, y, width, height);
      g.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * A width x height panel at x, y, covered with the tileWidth x tileHeight corner of img repeated.
    */
   public static void drawPanel(Graphics g, Image img, int x, int y, int tileWidth, int tileHeight, int width, int height) {
      for(int tileY = 0; tileY < height; tileY += tileHeight) {
         for(int tileX = 0; tileX < width; tileX += tileWidth) {
            drawRegion(g, img, x + tileX, y + tileY, 0, 0, Math.min(tileWidth, width - tileX), Math.min(tileHeight, height - tileY));
         }
      }
   }

   /**
    * A copy of img resized to width x height, each pixel taken from the nearest source pixel.
    */
   public static Image scale(Image img, int width, int height) {
      int[] source = new int[img.getWidth() * img.getHeight()];
      img.getRGB(source, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
      int[] scaled = new int[width * height];
      for(int j = 0; j < height; ++j) {
         for(int i = 0; i < width; ++i) {
            scaled[j * width + i] = source[j * img.getHeight() / height * img.getWidth() + i * img.getWidth() / width];
         }
      }

      return Image.createRGBImage(scaled, width, height, true);
   }

   /**
    * Text in colour over a one-pixel outline in outline colour, at the anchor given.
    */
   public static void drawOutlined(Graphics g, String text, int x, int y, int anchor, int colour, int outline) {
      g.setColor(outline);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(colour);
      g.drawString(text, x, y, anchor);
   }

   /**
    * A bar at x, y on a background colour, framed, filled for value out of total; a total below 1
    * measures against the image queue, queuedCount + 1 steps, as the loader screen counts.
    */
   public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int background, int frame, int fill, int value, int total) {
      if(total < 1) {
         total = ImageCache.queuedCount + 1;
      }

      g.setColor(background);
      g.fillRect(x, y, width, height);
      g.setColor(fill);
      g.fillRect(x, y, width * Math.min(value, total) / total, height);
      g.setColor(frame);
      g.drawRect(x, y, width - 1, height - 1);
   }

   /**
    * Draws img with its alpha scaled by alpha, 0 invisible to 255 as it is.
    */
   public static void drawAlpha(Graphics g, Image img, int x, int y, int alpha) {
      int[] pixels = new int[img.getWidth() * img.getHeight()];
      img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
      for(int i = 0; i < pixels.length; ++i) {
         pixels[i] = ((pixels[i] >>> 24) * alpha / 255) << 24 | pixels[i] & 0xFFFFFF;
      }

      g.drawImage(Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true), x, y, Graphics.TOP | Graphics.LEFT);
   }
}
