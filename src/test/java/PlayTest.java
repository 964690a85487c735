/*
 * Drives whole play sessions through Phone on the one shared emulator: each test calls
 * Phone.wipeSave, reaches a stage through the real menus, then sends keys while reading and
 * writing the game's static fields directly. placeEnemy sets up a fight at a known spot, and
 * struckBelow waits for an enemy's strike to land. Because all game state is static and outlives a
 * test, each test begins from the wiped save, so an earlier test's save does not carry over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class PlayTest {
   /**
    * Puts enemy i of the stage 30 pixels in front of the player, facing the way given and, unless
    * it faces away, aware of the player; the others stand far off.
    */
   static Entities placeEnemy(int i, int facing) throws Exception {
      Entities[] enemies = Phone.enemies();
      // Every enemy is first moved to x 690 with action 2, the value this method gives an enemy
      // that faces away, so none but enemy i can reach or strike the player.
      for(int j = 0; j < enemies.length; ++j) {
         enemies[j].x = 690;
         enemies[j].facing = 1;
         enemies[j].action = 2;
      }

      Entities player = Entities.player;
      // facing is 1 or -1, so a player at x 20 facing right puts the enemy at x 50, and one facing
      // left puts it at x -10.
      enemies[i].x = player.x + 30 * player.facing;
      enemies[i].facing = facing;
      // Facing the same way as the player means its back is turned to the player, which gives
      // action 2; facing the player gives action 1.
      enemies[i].action = facing == player.facing ? 2 : 1;
      // The level test sets this to 1000 for a long pause between strikes, so 0 leaves no pause
      // before the enemy can act.
      enemies[i].timer = 0;
      return enemies[i];
   }

   /**
    * Waits until the player's HP falls below hp.
    */
   static void struckBelow(final int hp) throws Exception {
      // Polls every 5 ms and fails with an AssertionError after 30 seconds.
      Phone.until(new Phone.Check() {
         public boolean done() {
            return Entities.player.stats[0] < hp;
         }
      });
   }

   @Test
   public void prologueClearsToTheMainMenuAndKeepsTheSave() throws Exception {
      Phone.wipeSave();
      // A saved killTotal of 4 lets the end of the test show that the prologue's progress is
      // dropped and the save is read back.
      GameState.killTotal = 4;
      GameState.saveProgress();
      Phone.open(-3);
      Phone.press(-7);
      Phone.waitFor(-7);
      // Answering the sound prompt starts the prologue, which is stage 81.
      assertEquals(81, GameState.stage);
      Phone.fightStage();
      // The prologue's kills add to the 4 in memory until it ends.
      assertEquals(8, GameState.killTotal);
      Phone.walkOut();
      Phone.waitFor(-5);
      assertTrue(((Integer)Phone.get(Phone.canvas(), "loadIndex")).intValue() > 0);
      Phone.press('1');
      Phone.waitFor(-6);
      assertFalse(GameCanvas.inGame);
      // Back at the main menu, the saved 4 and the normal attack of 40 replace the prologue's
      // values.
      assertEquals(4, GameState.killTotal);
      assertEquals(40, Entities.player.attack);
   }

   @Test
   public void chapterStageStartsAndSavesTheCheckpoint() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      assertEquals(0, GameState.mapIndex);
      assertEquals(Resources.stageTable[0][2], Phone.enemies().length);
      assertEquals(20, Entities.player.x);
      // The flag is cleared in memory, so true after loadProgress shows that starting the stage
      // wrote the checkpoint to the save.
      GameState.hasCheckpoint = false;
      GameState.loadProgress();
      assertTrue(GameState.hasCheckpoint);
      assertEquals(0, GameState.checkpointStage);
   }

   @Test
   public void controlsWalkJumpCrouchSkillAndMap() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      Entities player = Entities.player;
      Phone.hold('6', 5);
      int x = player.x;
      assertTrue(x > 20);
      Phone.hold('4', 3);
      assertTrue(player.x < x);
      assertEquals(-1, player.facing);
      // y counts upward from the ground at 0, so a jump makes it positive.
      Phone.press('2');
      assertTrue(player.y > 0);
      Phone.frames(30);
      assertEquals(0, player.y);
      x = player.x;
      // Although the player now faces left, this key carries the player more than 40 pixels to the
      // right within 30 frames.
      Phone.press('3');
      Phone.frames(30);
      assertTrue(player.x > x + 40);
      Phone.keyDown('8');
      Phone.frames(3);
      assertEquals(4, player.action);
      Phone.keyUp('8');
      Phone.press('*');
      assertTrue(GameState.mapVisible);
      Phone.press('*');
      assertFalse(GameState.mapVisible);
      // -player.facing turns the enemy toward the player, so it is aware and takes the skill from
      // the front.
      Entities enemy = placeEnemy(0, -player.facing);
      Phone.press('0');
      // The skill lowers the player's stats[2] to 68, and the skill counter goes up by one.
      assertEquals(68, player.stats[2]);
      assertEquals(1, GameState.skillTotal);
      assertTrue(enemy.stats[0] < enemy.stats[1]);
   }

   @Test
   public void attackFromBehindKillsAtOnceAndFromTheFrontByTheRule() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      // Facing the same way as the player puts its back to the player, so one strike takes all its
      // HP.
      Entities enemy = placeEnemy(1, Entities.player.facing);
      Phone.press('5');
      assertEquals(0, enemy.stats[0]);
      assertEquals(1, GameState.killCount);
      enemy = placeEnemy(0, -Entities.player.facing);
      Phone.press('5');
      // 40 * 40 / (40 + 10) = 32 of the chapter 0 enemy's 80 HP.
      assertEquals(48, enemy.stats[0]);
   }

   @Test
   public void enemiesStrikeAndAHitVibratesOnlyWithVibrationOn() throws Exception {
      final int[] vibrations = new int[1];
      final Device device = DeviceFactory.getDevice();
      // A proxy counts each vibrate call and passes every call on to the real device, so vibration
      // still works and can be counted.
      DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, new InvocationHandler() {
         public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if(method.getName().equals("vibrate")) {
               ++vibrations[0];
            }

            return method.invoke(device, args);
         }
      }));
      try {
         Phone.wipeSave();
         GameCanvas.vibrationEnabled = false;
         Phone.playChapter();
         placeEnemy(0, -Entities.player.facing);
         // The player starts at 570 HP, so the first strike that lands brings the HP below this
         // value.
         struckBelow(570);
         // The game thread shakes the screen and vibrates after it lowers the HP.
         Phone.until(new Phone.Check() {
            public boolean done() {
               return GameState.shakeTime > 0;
            }
         });
         // 50 * 50 / (50 + 154) = 12 from a chapter 0 enemy.
         assertEquals(558, Entities.player.stats[0]);
         assertEquals(0, vibrations[0]);
         assertTrue(GameState.shakeTime > 0);
         GameCanvas.vibrationEnabled = true;
         // With vibration now on, the next strike takes HP below 558, and that strike alone must
         // cause one vibrate call.
         struckBelow(558);
         Phone.until(new Phone.Check() {
            public boolean done() {
               return vibrations[0] > 0;
            }
         });
         assertEquals(1, vibrations[0]);
      } finally {
         // Puts back the real device and the flag, so later tests see neither the proxy nor
         // vibration.
         DeviceFactory.setDevice(device);
         GameCanvas.vibrationEnabled = false;
      }
   }

   @Test
   public void killsCountAndEnoughExperienceGainsALevel() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      Entities player = Entities.player;
      // With 240 experience, the 20 from one kill is enough to reach 250.
      player.stats[4] = 240;
      Entities enemy = placeEnemy(0, -player.facing);
      // A long pause between its strikes, so nothing breaks the combo.
      enemy.timer = 1000;
      Phone.press('5');
      Phone.press('5');
      assertEquals(2, GameState.comboTotal);
      Phone.press('5');
      // The third strike kills, so the combo reaches 3.
      assertTrue(enemy.stats[0] <= 0);
      assertEquals(1, GameState.killCount);
      assertEquals(1, GameState.killTotal);
      assertEquals(100, GameState.score);
      // 240 + 20 reaches 250: level 2 with the level-up gains and 10 left over.
      assertEquals(2, player.level);
      assertEquals(10, player.stats[4]);
      assertEquals(590, player.stats[1]);
      assertEquals(50, player.attack);
      assertEquals(158, player.defense);
      assertEquals(250, player.stats[5]);
      assertEquals(3, GameState.comboTotal);
      assertEquals(3, GameState.hitCount);
   }

   @Test
   public void openGateLeadsToTheNextStage() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      Phone.fightStage();
      Phone.walkOut();
      Phone.waitForPhase(0);
      // Clearing stage 0 leads to stage 1, closes the gate again and moves the checkpoint to the
      // new stage.
      assertEquals(1, GameState.stage);
      assertFalse(GameState.gateOpen);
      assertEquals(1, GameState.checkpointStage);
   }

   @Test
   public void lastStageBringsTheBossAndClearingUnlocksTheNextChapter() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      GameState.stage = 7;
      // The stage is set to 7 and phase 40 is asked for; three frames later the enemy list is
      // stage 7's, so the boss is the one kill above regular.
      GameState.nextPhase = 40;
      Phone.frames(3);
      int regular = Phone.enemies().length;
      Phone.fightStage();
      assertTrue(GameState.bossSpawned);
      assertTrue(GameState.bossDefeated);
      assertEquals(regular + 1, GameState.killCount);
      int score = GameState.score;
      Phone.walkOut();
      Phone.waitFor(53);
      assertEquals(1, GameState.unlockedChapter);
      assertEquals(String.valueOf(score), GameCanvas.scoreLabels[0]);
      assertEquals(1, GameState.clearTotal);
      // Clearing the chapter removes the checkpoint.
      assertFalse(GameState.hasCheckpoint);
      GameState.unlockedChapter = 0;
      // unlockedChapter is set to 0 and then loaded again, so reading 1 shows the unlock reached
      // the save.
      GameState.loadProgress();
      assertEquals(1, GameState.unlockedChapter);
      Phone.press(-7);
      Phone.waitFor(7);
      Phone.press(-7);
      Phone.waitFor(-7);
      // The same two presses as in Phone.playChapter now start stage 8, the one after stage 7.
      assertEquals(8, GameState.stage);
   }

   @Test
   public void deathWithoutARevivePurchaseIsGameOver() throws Exception {
      Phone.wipeSave();
      Phone.playChapter();
      // With 1 HP the first strike kills the player.
      Entities.player.stats[0] = 1;
      placeEnemy(0, -Entities.player.facing);
      Phone.waitForPhase(51);
      // Game over counts the death and stops the music after it sets phase 51.
      Phone.until(new Phone.Check() {
         public boolean done() {
            return GameState.deathTotal > 0;
         }
      });
      assertEquals(1, GameState.deathTotal);
      assertFalse(GameCanvas.musicState == 1);
      Phone.press('1');
      Phone.waitFor(-6);
      assertFalse(GameCanvas.inGame);
      // Menu entry 2 opens screen 9, and deathTotal reads 1 there after being zeroed, so the death
      // was written to the save.
      GameState.deathTotal = 0;
      MenuScreensTest.choose(2);
      Phone.waitFor(9);
      assertEquals(1, GameState.deathTotal);
   }
}
