/*
 * The game as its users run it, for the tests: the real Main in MicroEmulator's headless host,
 * started once for the whole suite, with keys sent through the emulator's display.
 */
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class Phone {
   /**
    * Each screen state the canvas showed from the launch until the sound prompt, in order.
    */
   public static Vector launchStates = new Vector();
   public static int launchLogoTicks;
   private static boolean started;

   public static synchronized void start() throws Exception {
      if(started) {
         return;
      }

      started = true;
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[]{"--appclassloader", "system", "Main"});
      long end = System.currentTimeMillis() + 30000L;
      while(GameCanvas.state != -3 && System.currentTimeMillis() < end) {
         Integer state = new Integer(GameCanvas.state);
         if(!launchStates.contains(state)) {
            launchStates.addElement(state);
         }

         if(GameCanvas.state == -2) {
            launchLogoTicks = GameCanvas.delayTicks;
         }

         Thread.sleep(5L);
      }

      launchStates.addElement(new Integer(GameCanvas.state));
      frames(5);
   }

   public static Main midlet() {
      return (Main)MIDletBridge.getCurrentMIDlet();
   }

   public static GameCanvas canvas() throws Exception {
      return (GameCanvas)get(midlet(), "canvas");
   }

   public static Display display() {
      return Display.getDisplay(midlet());
   }

   private static DisplayAccess keys() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /**
    * Presses and releases key, then waits for the frame that reads it.
    */
   public static void press(int key) throws Exception {
      keys().keyPressed(key);
      keys().keyReleased(key);
      // A call queued behind the key events runs once the canvas has them.
      final boolean[] delivered = new boolean[1];
      display().callSerially(new Runnable() {
         public void run() {
            delivered[0] = true;
         }
      });
      until(new Check() {
         public boolean done() {
            return delivered[0];
         }
      });
      until(new Check() {
         public boolean done() {
            return GameCanvas.keysPressed == 0;
         }
      });
      frames(2);
   }

   /**
    * Holds key down for n frames.
    */
   public static void hold(int key, int n) throws Exception {
      keyDown(key);
      frames(n);
      keyUp(key);
   }

   public static void keyDown(int key) {
      keys().keyPressed(key);
   }

   public static void keyUp(int key) throws Exception {
      keys().keyReleased(key);
      frames(2);
   }

   /**
    * Waits about n frames of the canvas's 50 ms loop.
    */
   public static void frames(int n) throws Exception {
      Thread.sleep(60L * n);
   }

   public interface Check {
      boolean done();
   }

   public static void until(Check check) throws Exception {
      long end = System.currentTimeMillis() + 30000L;
      while(!check.done()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out in state " + GameCanvas.state + ", phase " + GameState.phase);
         }

         Thread.sleep(5L);
      }
   }

   /**
    * Waits until the canvas shows screen state, then for its opening animation to end.
    */
   public static void waitFor(final int state) throws Exception {
      until(new Check() {
         public boolean done() {
            return GameCanvas.state == state;
         }
      });
      frames(10);
   }

   /**
    * Opens screen state as if its menu had asked for it, leaving any game.
    */
   public static void open(int state) throws Exception {
      start();
      GameCanvas.inGame = false;
      GameCanvas.nextState = state;
      waitFor(state);
   }

   /**
    * Plays chapter 0 from chapter select, with the save as it is, and waits for the stage.
    */
   public static void playChapter() throws Exception {
      open(53);
      press(-7);
      waitFor(7);
      press(-7);
      waitFor(-7);
      waitForPhase(0);
   }

   public static void waitForPhase(final int phase) throws Exception {
      until(new Check() {
         public boolean done() {
            return GameState.phase == phase;
         }
      });
   }

   /**
    * Removes the save, as on a phone that never played, and the progress in memory with it.
    */
   public static void wipeSave() throws Exception {
      try {
         RecordStore.deleteRecordStore("save");
      } catch (Exception none) {
      }

      GameState.resetProgress();
   }

   public static Entities[] enemies() throws Exception {
      return (Entities[])get(GameState.class, "enemies");
   }

   /**
    * A field by name, private ones too, of an object or (given a class) a static one.
    */
   public static Object get(Object owner, String name) throws Exception {
      Class type = owner instanceof Class ? (Class)owner : owner.getClass();
      Field field = type.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner instanceof Class ? null : owner);
   }

   /**
    * Fights through the stage as a player would: walks at the nearest standing enemy and strikes
    * it, until the gate opens.
    */
   public static void fightStage() throws Exception {
      while(!GameState.gateOpen) {
         if(GameState.phase != 0) {
            throw new AssertionError("play stopped in phase " + GameState.phase);
         }

         Entities player = Entities.player;
         Entities target = null;
         Entities[] enemies = enemies();
         for(int i = 0; i < enemies.length; ++i) {
            if(enemies[i].stats[0] > 0 && (target == null || Math.abs(enemies[i].x - player.x) < Math.abs(target.x - player.x))) {
               target = enemies[i];
            }
         }

         int ahead = target == null ? 0 : (target.x - player.x) * player.facing;
         if(target == null) {
            frames(1);
         } else if(ahead >= 0 && ahead <= 36) {
            press('5');
         } else {
            hold(target.x > player.x ? '6' : '4', 1);
         }
      }
   }

   /**
    * Walks right until the stage is left through the gate.
    */
   public static void walkOut() throws Exception {
      final int stage = GameState.stage;
      keyDown('6');
      until(new Check() {
         public boolean done() {
            return GameState.stage != stage || !GameCanvas.inGame;
         }
      });
      keyUp('6');
   }
}
