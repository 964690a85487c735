/*
 * Tests of the main menu and the screens it opens, driven by key codes through Phone: the menu's
 * order and wrapping, a new game over a save, the intro, chapter select, continue, records,
 * settings, help, about, hiding and more games. Fields the tests check are read by name through
 * Phone.get. InGameMenuTest and ExitTest reuse the helpers choose and mainMenu, whose rebuilt menu
 * reflects whatever the save holds at that moment.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MenuScreensTest {
   /**
    * Moves right through the main menu to the entry with action code, then selects it.
    */
   static void choose(int code) throws Exception {
      // Stops after 8 right presses, one more than the seven entries of a wiped save's order; if
      // code never comes up, -5 selects whatever entry is current.
      for(int i = 0; i < 8 && menuOrder()[menuIndex()] != code; ++i) {
         Phone.press(-4);
      }

      Phone.press(-5);
   }

   static byte[] menuOrder() throws Exception {
      return (byte[])Phone.get(Phone.canvas(), "menuOrder");
   }

   static int menuIndex() throws Exception {
      return ((Integer)Phone.get(Phone.canvas(), "menuOrderIndex")).intValue();
   }

   /**
    * The main menu entered afresh from another screen, so that it rebuilds its order.
    */
   static void mainMenu() throws Exception {
      // Passing through state 66 before -6 makes the main menu be entered afresh, so its order is
      // rebuilt from the save.
      Phone.open(66);
      Phone.open(-6);
   }

   @Test
   public void menuOrderFollowsTheSaveAndWraps() throws Exception {
      Phone.wipeSave();
      mainMenu();
      // With a wiped save, code 0, which other tests choose as continue, is not in the order.
      assertArrayEquals(new byte[]{1, 3, 4, 5, 2, 9, 6}, menuOrder());
      int index = menuIndex();
      // Left, -3, steps back one entry with wrap, and two rights end one past the start; from
      // index 0 that is 6, then 0, then 1.
      Phone.press(-3);
      assertEquals((index + 6) % 7, menuIndex());
      Phone.press(-4);
      Phone.press(-4);
      assertEquals((index + 1) % 7, menuIndex());
      // Once saved, the rebuilt order starts with 0 and ends with 1.
      GameState.saveProgress();
      mainMenu();
      byte[] order = menuOrder();
      assertEquals(0, order[0]);
      assertEquals(1, order[order.length - 1]);
   }

   @Test
   public void newGameOverSaveAsksFirst() throws Exception {
      Phone.wipeSave();
      GameState.killTotal = 3;
      GameState.saveProgress();
      mainMenu();
      choose(1);
      Phone.waitFor(-8);
      // Declining the prompt with -6 returns to the main menu and leaves killTotal 3 in the save.
      Phone.press(-6);
      Phone.waitFor(-6);
      GameState.loadProgress();
      assertEquals(3, GameState.killTotal);
      choose(1);
      Phone.waitFor(-8);
      // Accepting with -7 goes on to the intro, state 3; loading then replaces the 9 with 0, so
      // the save was reset, and hasSaveData still holds.
      Phone.press(-7);
      Phone.waitFor(3);
      GameState.killTotal = 9;
      GameState.loadProgress();
      assertEquals(0, GameState.killTotal);
      assertTrue(GameState.hasSaveData());
   }

   @Test
   public void introFinishesItemByItemOrAllAtOnce() throws Exception {
      Phone.wipeSave();
      mainMenu();
      choose(1);
      Phone.waitFor(3);
      // Read once, so the checks below rely on the canvas updating this same array.
      int[] levels = (int[])Phone.get(GameCanvas.class, "sliderLevels");
      // -7 finishes the first item alone; -6 finishes all three but stays in state 3, and a
      // further -6 leaves for chapter select, 53.
      Phone.press(-7);
      assertEquals(255, levels[0]);
      assertTrue(levels[2] < 255);
      Phone.press(-6);
      assertArrayEquals(new int[]{255, 255, 255}, levels);
      assertEquals(3, GameCanvas.state);
      Phone.press(-6);
      Phone.waitFor(53);
   }

   @Test
   public void chapterSelectWrapsOverTheUnlockedChapters() throws Exception {
      Phone.wipeSave();
      GameState.unlockedChapter = 2;
      Phone.open(53);
      // With chapter 2 unlocked the selection starts at 2; down wraps to 0, and two ups go 0, 2,
      // 1.
      assertEquals(new Byte((byte)2), Phone.get(GameCanvas.class, "selectedIndex"));
      Phone.press(-2);
      assertEquals(new Byte((byte)0), Phone.get(GameCanvas.class, "selectedIndex"));
      Phone.press(-1);
      Phone.press(-1);
      assertEquals(new Byte((byte)1), Phone.get(GameCanvas.class, "selectedIndex"));
      Phone.press(-7);
      Phone.waitFor(7);
      assertEquals(Strings.chapterNames[1], Phone.get(GameCanvas.dialog, "text"));
      assertEquals(Strings.chapterDescriptions[1], Phone.get(GameCanvas.hintDialog, "text"));
      Phone.press(-7);
      Phone.waitFor(-7);
      // Chapter 1 begins at stage 8, as in stageTable.
      assertEquals(8, GameState.stage);
      assertEquals(1, GameState.chapter);
   }

   @Test
   public void firstChapterOfANewGameGetsTheFreshLoadout() throws Exception {
      Phone.wipeSave();
      // Set beforehand so the check below shows playChapter resets attack to 40.
      Entities.player.attack = 1000;
      Phone.playChapter();
      assertEquals(0, GameState.stage);
      assertArrayEquals(new int[]{570, 570, 88, 88, 0, 250}, Entities.player.stats);
      assertEquals(40, Entities.player.attack);
      assertEquals(154, Entities.player.defense);
      assertArrayEquals(new byte[]{29, 8, 33}, GameState.skillSlots);
      assertTrue(GameState.ownedSkills[GameState.skillIndex(32)]);
   }

   @Test
   public void continueGoesToTheCheckpointOrToChapterSelect() throws Exception {
      Phone.wipeSave();
      // A save without a checkpoint makes continue open chapter select; with checkpoint stage 20,
      // continue plays stage 20, whose stageTable row gives chapter 2.
      GameState.saveProgress();
      mainMenu();
      choose(0);
      Phone.waitFor(53);
      GameState.hasCheckpoint = true;
      GameState.checkpointStage = 20;
      GameState.saveProgress();
      mainMenu();
      choose(0);
      Phone.waitFor(-7);
      assertEquals(20, GameState.stage);
      assertEquals(2, GameState.chapter);
   }

   @Test
   public void recordsReadTheSaveAndSwitchTabs() throws Exception {
      Phone.wipeSave();
      GameState.killTotal = 12;
      GameCanvas.scoreLabels[2] = "999";
      GameState.saveProgress();
      // After the reset, the values checked below can only come back from the save that records
      // reads.
      GameState.resetProgress();
      mainMenu();
      choose(2);
      Phone.waitFor(9);
      assertEquals(12, GameState.killTotal);
      assertEquals("999", GameCanvas.scoreLabels[2]);
      assertEquals(new Byte((byte)0), Phone.get(GameCanvas.class, "menuTab"));
      // The two tabs toggle with wrap in both directions: right 0 to 1 to 0, left 0 to 1.
      Phone.press(-4);
      assertEquals(new Byte((byte)1), Phone.get(GameCanvas.class, "menuTab"));
      Phone.press(-4);
      assertEquals(new Byte((byte)0), Phone.get(GameCanvas.class, "menuTab"));
      Phone.press(-3);
      assertEquals(new Byte((byte)1), Phone.get(GameCanvas.class, "menuTab"));
      Phone.press(-6);
      Phone.waitFor(-6);
   }

   @Test
   public void settingsSetTheVolumeAndVibration() throws Exception {
      final Vector volumes = new Vector();
      StorageManager music = GameCanvas.music;
      GameCanvas.music = new StorageManager() {
         public void setVolume(int volume) {
            volumes.addElement(new Integer(volume));
         }
      };
      try {
         mainMenu();
         choose(3);
         Phone.waitFor(-16);
         // At most 11 right presses take volumeLevel from 0 to 10.
         for(int i = 0; i < 11 && ((Byte)Phone.get(GameCanvas.class, "volumeLevel")).byteValue() < 10; ++i) {
            Phone.press(-4);
         }

         assertEquals(new Integer(10), volumes.lastElement());
         // Two frames let the buffer be redrawn before its pixel is read.
         Phone.frames(2);
         // The slider's fill reaches its full 127 pixels from x 67 at volume 10.
         int[] pixel = new int[1];
         GameState.bufferImage.getRGB(pixel, 0, 1, 67 + 126, 73, 1, 1);
         assertEquals(0xE0C040, pixel[0] & 0xFFFFFF);
         // Right at volume 10 wraps to 0.
         Phone.press(-4);
         assertEquals(new Integer(0), volumes.lastElement());
         boolean vibration = GameCanvas.vibrationEnabled;
         // Down moves to the vibration row, where right flips vibrationEnabled.
         Phone.press(-2);
         Phone.press(-4);
         assertEquals(!vibration, GameCanvas.vibrationEnabled);
         Phone.press(-6);
         Phone.waitFor(-6);
      } finally {
         GameCanvas.music = music;
      }
   }

   @Test
   public void helpPagesForwardAndBack() throws Exception {
      mainMenu();
      choose(4);
      Phone.waitFor(5);
      Phone.press(-7);
      // Left on its last page, help opens again on its first.
      Phone.press(-6);
      Phone.waitFor(-6);
      choose(4);
      Phone.waitFor(5);
      // Help has two pages; -7 moves to page 1, where the right key's label changes, and -7 again
      // returns to page 0.
      assertEquals(2, GameCanvas.dialog.pageCount());
      Phone.press(-7);
      assertEquals(new Byte((byte)1), Phone.get(Phone.canvas(), "pageIndex"));
      assertEquals("上一页", Phone.get(GameCanvas.dialog, "rightLabel"));
      Phone.press(-7);
      assertEquals(new Byte((byte)0), Phone.get(Phone.canvas(), "pageIndex"));
      Phone.press(-6);
      Phone.waitFor(-6);
   }

   @Test
   public void aboutFitsOnePageAndGoesBack() throws Exception {
      mainMenu();
      choose(5);
      Phone.waitFor(4);
      assertEquals(1, GameCanvas.dialog.pageCount());
      // About fits one page, so it has no right-key label.
      assertNull(Phone.get(GameCanvas.dialog, "rightLabel"));
      Phone.press(-6);
      Phone.waitFor(-6);
   }

   @Test
   public void hidingPausesAndAnyKeyReturns() throws Exception {
      // Hiding records, state 9, pauses on 66, and '1' returns to records.
      Phone.open(9);
      Phone.display().setCurrent(new Form("call"));
      Phone.frames(3);
      Phone.display().setCurrent(Phone.canvas());
      Phone.waitFor(66);
      Phone.press('1');
      Phone.waitFor(9);
   }

   @Test
   public void moreGamesOpensTheGameCentre() throws Exception {
      final int[] opened = new int[1];
      PlatformService platform = GameCanvas.platform;
      GameCanvas.platform = new PlatformService() {
         public void open() {
            ++opened[0];
         }
      };
      try {
         mainMenu();
         // More games calls open exactly once and leaves the state on the main menu, -6.
         choose(9);
         assertEquals(1, opened[0]);
         assertEquals(-6, GameCanvas.state);
      } finally {
         GameCanvas.platform = platform;
      }
   }
}
