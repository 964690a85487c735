/*
 * Despite its name, the game's music player: one javax.microedition.media Player at a time for
 * the track in "/music<track>.wav". Where the phone cannot play it, prepare says so and every
 * other call does nothing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class StorageManager {
   /**
    * Track of the last prepare; the canvas loops tracks up to 7 and plays higher ones once.
    */
   public int trackId;
   /**
    * The prepared player, null when the last prepare failed.
    */
   private Player player;

   /**
    * Makes the player for track, starting at position microseconds; true when it is ready.
    */
   public boolean prepare(int track, int position) {
      this.trackId = track;
      if(this.player != null) {
         this.player.close();
         this.player = null;
      }

      try {
         InputStream in = this.getClass().getResourceAsStream("/music" + track + ".wav");
         Player prepared = Manager.createPlayer(in, "audio/x-wav");
         prepared.prefetch();
         prepared.setMediaTime(position);
         this.player = prepared;
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Volume 0..10, the settings screen's scale.
    */
   public void setVolume(int volume) {
      if(this.player != null) {
         VolumeControl control = (VolumeControl)this.player.getControl("VolumeControl");
         if(control != null) {
            control.setLevel(volume * 10);
         }
      }
   }

   /**
    * Starts playback; loopCount -1 repeats for ever.
    */
   public void play(int loopCount) {
      if(this.player != null) {
         try {
            this.player.setLoopCount(loopCount);
            this.player.start();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public void stop() {
      if(this.player != null) {
         try {
            this.player.stop();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public void setTime(long microseconds) {
      if(this.player != null) {
         try {
            this.player.setMediaTime(microseconds);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }
}
