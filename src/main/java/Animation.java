/**
 * A sequence of frame ids that a Widget steps through.
 */
public class Animation {
   public short[] frames;

   public void setFrames(int count, short[] frameIds) {
      this.frames = new short[count];
      System.arraycopy(frameIds, 0, this.frames, 0, count);
   }
}
