/*
 * An animated figure on a screen, such as the intro's title figure. Its art is a placeholder: a
 * plain figure whose colour follows the current frame id.
 */
import javax.microedition.lcdui.Graphics;

public class Widget {
   public short spriteId;
   public int x;
   public int y;
   private Animation animation;
   /**
    * How x, y place the figure: 2 centres it on them, as the title figure at 120, 140; any other
    * mode puts its top-left corner there.
    */
   private int mode;
   private int frame;

   public void setAnimation(Animation animation) {
      this.animation = animation;
      this.frame = 0;
   }

   public void setMode(int mode) {
      this.mode = mode;
   }

   /**
    * Moves step frames on; past the last frame it starts again when loop is set, else it stays on
    * the last.
    */
   public void advance(int step, boolean loop) {
      this.frame += step;
      if(this.frame >= this.animation.frames.length) {
         this.frame = loop ? this.frame % this.animation.frames.length : this.animation.frames.length - 1;
      }
   }

   /**
    * Draws the current frame's 24x40 placeholder offset by dx, dy.
    */
   public void draw(Graphics g, int dx, int dy) {
      int left = this.x + dx;
      int top = this.y + dy;
      if(this.mode == 2) {
         left -= 12;
         top -= 20;
      }

      g.setColor(this.animation.frames[this.frame] * 40503 & 0xFFFFFF);
      g.fillRect(left, top, 24, 40);
   }
}
