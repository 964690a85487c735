/*
 * Tests of the in-game menu, opened during play with the left soft key, -6. Each test wipes the
 * save and starts a chapter through Phone, then checks that settings, help, about, quitting to the
 * main menu, quitting after a checkpoint, hiding the canvas and a paid revive leave play where the
 * assertions expect. All tests share the one launched game, so static state carries over from test
 * to test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InGameMenuTest {
   /**
    * Reads GameState's menuCursor through Phone.get and unboxes the Integer it returns.
    */
   static int menuCursor() throws Exception {
      return ((Integer)Phone.get(GameState.class, "menuCursor")).intValue();
   }

   /**
    * Opens the in-game menu and chooses entry with 32, moving down to it.
    */
   static void choose(int entry) throws Exception {
      Phone.press(-6);
      assertEquals(1, GameState.phase);
      // Each down key, -2, moves the cursor one entry from 0, so the check below confirms the
      // cursor landed on entry before -7 confirms it.
      for(int i = 0; i < entry; ++i) {
         Phone.press(-2);
      }

      assertEquals(entry, menuCursor());
      Phone.press(-7);
   }

   @Test
   public void settingsHelpAndAboutComeBackToTheSameStage() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      // Holding '6' moves the player, so the x recorded next can show whether the screens below
      // changed play.
      Phone.hold('6', 5);
      int x = Entities.player.x;
      choose(1);
      Phone.waitFor(-16);
      // Back from settings needs a second -6 before the phase reads 0, while help and about below
      // return straight to phase 0.
      Phone.press(-6);
      Phone.waitFor(-7);
      Phone.press(-6);
      assertEquals(0, GameState.phase);
      choose(2);
      Phone.waitFor(5);
      Phone.press(-6);
      Phone.waitFor(-7);
      assertEquals(0, GameState.phase);
      choose(3);
      Phone.waitFor(4);
      Phone.press(-6);
      Phone.waitFor(-7);
      assertEquals(0, GameState.phase);
      assertEquals(x, Entities.player.x);
      assertEquals(0, GameState.stage);
      Phone.press(-6);
      // Up from entry 0 wraps to entry 4, the last; the -6 after that closes the menu.
      Phone.press(-1);
      assertEquals(4, menuCursor());
      Phone.press(-6);
      assertEquals(0, GameState.phase);
   }

   @Test
   public void mainMenuEndsPlayAndANewRunBuildsANewGame() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      // The old GameState is kept so the check below can show that a new chapter replaces
      // GameCanvas.game.
      GameState game = GameCanvas.game;
      choose(4);
      Phone.waitFor(-6);
      assertFalse(GameCanvas.inGame);
      Phone.playChapter();
      assertNotSame(game, GameCanvas.game);
   }

   @Test
   public void continueAfterQuittingResumesAtTheCheckpoint() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      // Stage 3 with nextPhase 40, given three frames to take effect, is what continue must later
      // resume at, in phase 0.
      GameState.stage = 3;
      GameState.nextPhase = 40;
      Phone.frames(3);
      choose(4);
      Phone.waitFor(-6);
      MenuScreensTest.mainMenu();
      MenuScreensTest.choose(0);
      Phone.waitFor(-7);
      assertEquals(3, GameState.stage);
      assertEquals(0, GameState.phase);
   }

   @Test
   public void pauseDuringPlayResumesTheSameStage() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      int x = Entities.player.x;
      // Showing a Form hides the canvas; on its return the game waits on state 66, and '1' brings
      // play back unchanged.
      Phone.display().setCurrent(new Form("call"));
      Phone.frames(3);
      Phone.display().setCurrent(Phone.canvas());
      Phone.waitFor(66);
      Phone.press('1');
      Phone.waitFor(-7);
      assertEquals(0, GameState.stage);
      assertEquals(x, Entities.player.x);
      assertEquals(0, GameState.phase);
   }

   @Test
   public void aPaidReviveRestoresThePlayerAndPlayGoesOn() throws Exception {
      PlatformService platform = GameCanvas.platform;
      // The replacement's purchase confirms at once through handleMenuAction(true); finally puts
      // the original back for later tests.
      GameCanvas.platform = new PlatformService() {
         public void purchase(GameCanvas canvas) {
            canvas.handleMenuAction(true);
         }
      };
      try {
         Phone.wipeSave();
         Phone.playChapter();
         Entities.player.stats[0] = 1;
         PlayTest.placeEnemy(0, -Entities.player.facing);
         Phone.until(new Phone.Check() {
            public boolean done() {
               return Entities.player.level == 2;
            }
         });
         Phone.waitForPhase(0);
         assertEquals(0, GameState.phase);
         // After the revive: stats[1] is 590, stats[0] is above 570, stats[2] is 96, itemCounts[0]
         // is 2 and deathTotal stays 0.
         assertEquals(590, Entities.player.stats[1]);
         assertTrue(Entities.player.stats[0] > 570);
         assertEquals(96, Entities.player.stats[2]);
         assertEquals(2, GameState.itemCounts[0]);
         assertEquals(0, GameState.deathTotal);
         // Setting level to 1 and loading the save brings back 2, so the level was saved.
         Entities.player.level = 1;
         GameState.loadProgress();
         assertEquals(2, Entities.player.level);
      } finally {
         GameCanvas.platform = platform;
      }
   }
}
