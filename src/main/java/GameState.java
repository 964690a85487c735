/*
 * Two sides in one class. The static side is what the menu screens share before any game exists:
 * the offscreen buffer they draw into, the open animation, the soft keys, and the progress kept in
 * one RMS record store. The instance side is play (state -7): the canvas builds one GameState per
 * run and hands it input, ticks and drawing. A stage is flat and three screens wide, with its
 * enemies along it and a gate at its right end that opens once they are all down.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameState {
   /**
    * Full-screen offscreen buffer: the menu screens build their picture here and copy it through
    * the open band.
    */
   public static Image bufferImage = Image.createImage(240, 320);
   public static Graphics bufferGraphics = bufferImage.getGraphics();
   /**
    * Height of the band through which a menu screen shows, growing from 0 when the screen opens.
    */
   public static int openHeight;
   /**
    * Outward offset of the settings arrows, counted by the canvas.
    */
   public static int arrowOffset;

   /**
    * Name of the record store that holds the progress in its one record.
    */
   private static final String STORE = "save";
   /**
    * Skill ids in the order of their slots in ownedSkills.
    */
   private static final int[] SKILL_IDS = new int[]{7, 8, 9, 29, 32, 33};
   /**
    * Progress saved with the player: furthest chapter that may be chosen (0..9), items, skills,
    * bonus points and the checkpoint that Continue resumes at.
    */
   public static byte unlockedChapter;
   public static int[] itemCounts = new int[4];
   public static boolean[] ownedSkills = new boolean[SKILL_IDS.length];
   /**
    * Skills on the 0, 7 and 9 keys, -1 for an empty slot.
    */
   public static byte[] skillSlots = new byte[3];
   public static byte[] quickSkills = new byte[5];
   public static byte[] savedQuickSkills = new byte[5];
   public static int[] unlockedMask = new int[3];
   public static byte[] weaponLevels = new byte[3];
   public static int bonusPoints;
   public static boolean hasCheckpoint;
   public static int checkpointStage;
   public static long checkpointTime;
   /**
    * The six totals of the second records tab, also saved.
    */
   public static short killTotal;
   public static short comboTotal;
   public static short deathTotal;
   public static short itemTotal;
   public static short skillTotal;
   public static short clearTotal;

   /**
    * The run: stage played (a row of Resources.stageTable), its map and chapter, and the phase of
    * play. nextPhase, when not -1, becomes phase at the start of the next tick. Phases: 0 play, 1
    * in-game menu, 3 death waiting for the revive answer, 40 start the stage, 41 resume after a
    * revive, 51 game over.
    */
   public static int stage;
   public static byte mapIndex;
   public static int chapter;
   public static int phase;
   public static int nextPhase = -1;
   /**
    * Milliseconds of play, 50 a tick (the frame loop's period); the checkpoint keeps it.
    */
   public static long playTime;
   public static int score;
   /**
    * Hits in a row, broken when the player is struck; comboTotal keeps the best.
    */
   public static int hitCount;
   public static int killCount;
   public static int[] stageScores = new int[82];
   public static byte[][][] stageRecords = new byte[10][11][2];
   public static byte[] stageFlags = new byte[8];
   public static boolean bossSpawned;
   public static boolean bossDefeated;
   /**
    * Ticks left of the boss warning, shown once a stage (warningShown).
    */
   public static int bossTimer;
   public static boolean warningShown;
   public static boolean mapVisible;
   public static boolean gateOpen;
   public static boolean cutsceneActive;
   public static boolean hintShown;
   public static boolean finalChapter;
   /**
    * Screen shake after the player is struck: offsets for the ticks in shakeTime.
    */
   public static int shakeX;
   public static int shakeY;
   public static int shakeTime;
   /**
    * Ticks left of the white flash of a skill.
    */
   public static int flashTime;
   /**
    * Left edge of the view on the stage; the stage is flat, so cameraY stays 0.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Ticks since the stage started.
    */
   public static int frameIndex;
   public static int menuTimer;
   public static int purchaseFlag;

   /**
    * Stage length in pixels, and the screen line the actors stand on.
    */
   private static final int STAGE_WIDTH = 720;
   private static final int GROUND = 260;
   private static final int[] MAP_COLOURS = new int[]{0x5A7D9A, 0x7A6A9A, 0x4A8A6A, 0x9A7A4A, 0x6A6A6A, 0x3A6A3A, 0x8A5A5A, 0x4A4A6A, 0x7A3A3A, 0x2A2A4A, 0x9AB0C0};
   private static final String[] MENU = new String[]{"继续游戏", "游戏设置", "游戏帮助", "关于游戏", "返回主菜单"};
   private static Entities[] enemies = new Entities[0];
   private static int menuCursor;
   private GameCanvas canvas;

   static {
      resetProgress();
   }

   public GameState(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public static void resetOpenAnimation() {
      openHeight = 0;
   }

   /**
    * Grows the band by 40 a frame up to max.
    */
   public static void animateOpen(int max) {
      openHeight = Math.min(max, openHeight + 40);
   }

   /**
    * Soft-key icon from the corner image, whose left half is confirm and right half back: 1 puts
    * confirm at the bottom right, 2 back at the bottom left.
    */
   public static void drawSoftKey(Graphics g, Image img, int n) {
      int width = img.getWidth() >> 1;
      GraphicsUtil.drawRegion(g, img, n == 1 ? 240 - width : 0, 320 - img.getHeight(), (n - 1) * width, 0, width, img.getHeight());
   }

   public static void addItems(int type, int[] counts, int n) {
      counts[type] += n;
      itemTotal += n;
   }

   public static int skillIndex(int skillId) {
      for(int i = 0; i < SKILL_IDS.length; ++i) {
         if(SKILL_IDS[i] == skillId) {
            return i;
         }
      }

      return -1;
   }

   /**
    * The progress of a new game, in memory only: a level 1 player (the canvas's level rule at
    * level 1), nothing owned, chapter 0 alone unlocked, no checkpoint, every total 0.
    */
   public static void resetProgress() {
      unlockedChapter = 0;
      Entities.player.level = 1;
      Entities.player.setStats(570, 570, 88, 88, 0, 250, 40, 154);
      Entities.player.potionCount = 0;
      GraphicsUtil.fillInts(itemCounts, 0);
      ownedSkills = new boolean[SKILL_IDS.length];
      GraphicsUtil.fillBytes(skillSlots, (byte)-1);
      quickSkills = new byte[5];
      savedQuickSkills = new byte[5];
      GraphicsUtil.fillInts(unlockedMask, 0);
      GraphicsUtil.fillBytes(weaponLevels, (byte)0);
      bonusPoints = 0;
      hasCheckpoint = false;
      checkpointStage = 0;
      checkpointTime = 0L;
      killTotal = comboTotal = deathTotal = itemTotal = skillTotal = clearTotal = 0;
      for(int i = 0; i < 10; ++i) {
         GameCanvas.scoreLabels[i] = "-------";
         GameCanvas.scoreValues[i] = 0;
      }
   }

   public static boolean hasSaveData() {
      try {
         RecordStore store = RecordStore.openRecordStore(STORE, false);
         int records = store.getNumRecords();
         store.closeRecordStore();
         return records > 0;
      } catch (Exception e) {
         return false;
      }
   }

   public static void saveProgress() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         Entities player = Entities.player;
         out.writeByte(unlockedChapter);
         out.writeInt(player.level);
         for(int i = 0; i < 6; ++i) {
            out.writeInt(player.stats[i]);
         }

         out.writeInt(player.attack);
         out.writeInt(player.defense);
         out.writeInt(player.potionCount);
         for(int i = 0; i < itemCounts.length; ++i) {
            out.writeInt(itemCounts[i]);
         }

         for(int i = 0; i < ownedSkills.length; ++i) {
            out.writeBoolean(ownedSkills[i]);
         }

         out.write(skillSlots);
         out.write(quickSkills);
         out.write(savedQuickSkills);
         out.write(weaponLevels);
         for(int i = 0; i < unlockedMask.length; ++i) {
            out.writeInt(unlockedMask[i]);
         }

         out.writeInt(bonusPoints);
         out.writeBoolean(hasCheckpoint);
         out.writeInt(checkpointStage);
         out.writeLong(checkpointTime);
         out.writeShort(killTotal);
         out.writeShort(comboTotal);
         out.writeShort(deathTotal);
         out.writeShort(itemTotal);
         out.writeShort(skillTotal);
         out.writeShort(clearTotal);
         for(int i = 0; i < 10; ++i) {
            out.writeUTF(GameCanvas.scoreLabels[i]);
         }

         out.write(GameCanvas.scoreValues);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Starts from the new-game progress and reads the record over it when there is one.
    */
   public static void loadProgress() {
      resetProgress();
      if(!hasSaveData()) {
         return;
      }

      try {
         RecordStore store = RecordStore.openRecordStore(STORE, false);
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         store.closeRecordStore();
         Entities player = Entities.player;
         unlockedChapter = in.readByte();
         player.level = in.readInt();
         for(int i = 0; i < 6; ++i) {
            player.stats[i] = in.readInt();
         }

         player.attack = in.readInt();
         player.defense = in.readInt();
         player.potionCount = in.readInt();
         for(int i = 0; i < itemCounts.length; ++i) {
            itemCounts[i] = in.readInt();
         }

         for(int i = 0; i < ownedSkills.length; ++i) {
            ownedSkills[i] = in.readBoolean();
         }

         in.readFully(skillSlots);
         in.readFully(quickSkills);
         in.readFully(savedQuickSkills);
         in.readFully(weaponLevels);
         for(int i = 0; i < unlockedMask.length; ++i) {
            unlockedMask[i] = in.readInt();
         }

         bonusPoints = in.readInt();
         hasCheckpoint = in.readBoolean();
         checkpointStage = in.readInt();
         checkpointTime = in.readLong();
         killTotal = in.readShort();
         comboTotal = in.readShort();
         deathTotal = in.readShort();
         itemTotal = in.readShort();
         skillTotal = in.readShort();
         clearTotal = in.readShort();
         for(int i = 0; i < 10; ++i) {
            GameCanvas.scoreLabels[i] = in.readUTF();
         }

         in.readFully(GameCanvas.scoreValues);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * A new run starts with an empty stage; the phase the canvas set starts it on the first tick.
    */
   public void init() {
      enemies = new Entities[0];
      menuCursor = 0;
   }

   /**
    * Runs on every frame that requests play, so it only makes sure the menu backdrop is loaded:
    * the settings, help and about screens opened from play draw it, and the prologue comes before
    * any menu has loaded it.
    */
   public void activate() {
      GameCanvas.backgroundImageId = ImageCache.load("game_ui18.png");
      ImageCache.loadQueued();
   }

   public void dispose() {
      enemies = new Entities[0];
   }

   /**
    * Help and about, opened from the in-game menu, return straight to play.
    */
   public static void resumeFromMenu() {
      if(phase == 1) {
         phase = 0;
      }
   }

   /**
    * Ends the run and opens screen next; leaving the prologue in any way restores the saved
    * progress, so its strong player does not stay.
    */
   private static void leave(int next) {
      GameCanvas.inGame = false;
      GameCanvas.nextState = next;
      if(stage == 81) {
         loadProgress();
      }

      if(GameCanvas.music.prepare(1, 0)) {
         GameCanvas.musicState = 2;
      }
   }

   /**
    * Input of a frame: the new presses from the canvas, with extraKeys added to them (the canvas
    * passes 0), and the keys held for walking and crouching.
    */
   public void handleInput(int extraKeys) {
      int pressed = GameCanvas.keysPressed | extraKeys;
      Entities player = Entities.player;
      if(phase == 51) {
         if(pressed != 0) {
            leave(-6);
         }
      } else if(phase == 1) {
         if((pressed & 256) != 0) {
            menuCursor = GraphicsUtil.step(menuCursor, MENU.length - 1, 0, 1, 1, true);
         }

         if((pressed & 2048) != 0) {
            menuCursor = GraphicsUtil.step(menuCursor, MENU.length - 1, 0, 1, 0, true);
         }

         if((pressed & 64) != 0) {
            phase = 0;
         } else if((pressed & (32 | 128)) != 0) {
            switch(menuCursor) {
               case 0:
                  phase = 0;
                  break;
               case 1:
                  GameCanvas.nextState = -16;
                  break;
               case 2:
                  GameCanvas.nextState = 5;
                  break;
               case 3:
                  GameCanvas.nextState = 4;
                  break;
               default:
                  leave(-6);
            }
         }
      } else if(phase == 0) {
         if((pressed & 64) != 0) {
            phase = 1;
            menuCursor = 0;
            return;
         }

         if((pressed & 4096) != 0) {
            mapVisible = !mapVisible;
         }

         for(int slot = 0; slot < 3; ++slot) {
            if((pressed & 4 << slot) != 0) {
               this.useSkill(slot);
            }
         }

         if(player.y > 0) {
            return;
         }

         if((pressed & 128) != 0) {
            this.attack();
         } else if((pressed & (256 | 1 | 2)) != 0) {
            // 2 jumps straight up, 1 and 3 jump to the left and right.
            player.setAction(3);
            player.speedY = 12;
            player.speedX = (pressed & 1) != 0 ? -4 : (pressed & 2) != 0 ? 4 : 0;
            if(player.speedX != 0) {
               player.facing = player.speedX / 4;
            }
         } else if(player.timer == 0) {
            if(GameCanvas.isKeyHeld(2048)) {
               player.setAction(4);
            } else if(GameCanvas.isKeyHeld(512) || GameCanvas.isKeyHeld(1024)) {
               player.facing = GameCanvas.isKeyHeld(512) ? -1 : 1;
               player.x += 4 * player.facing;
               player.setAction(1);
            } else {
               player.setAction(2);
            }
         }
      }
   }

   /**
    * Strikes the nearest standing enemy within 40 pixels in front; one struck from behind (facing
    * the same way as the player) dies at once.
    */
   private void attack() {
      Entities player = Entities.player;
      player.setAction(5);
      player.timer = 6;
      Entities target = null;
      for(int i = 0; i < enemies.length; ++i) {
         int ahead = (enemies[i].x - player.x) * player.facing;
         if(enemies[i].stats[0] > 0 && ahead >= 0 && ahead <= 40 && (target == null || ahead < (target.x - player.x) * player.facing)) {
            target = enemies[i];
         }
      }

      if(target != null) {
         if(target.facing == player.facing) {
            target.stats[0] = 0;
         } else {
            player.hit(target, 100);
         }

         this.struck(target);
      }
   }

   /**
    * A skill from slot: 20 MP for a double-strength hit on every enemy on screen.
    */
   private void useSkill(int slot) {
      Entities player = Entities.player;
      if(skillSlots[slot] < 0 || player.stats[2] < 20) {
         return;
      }

      player.stats[2] -= 20;
      ++skillTotal;
      flashTime = 4;
      for(int i = 0; i < enemies.length; ++i) {
         if(enemies[i].stats[0] > 0 && enemies[i].x >= cameraX && enemies[i].x < cameraX + 240) {
            player.hit(enemies[i], 200);
            this.struck(enemies[i]);
         }
      }
   }

   /**
    * After the player's hit on enemy: the combo grows, the enemy turns on the player, and when it
    * falls the kill is counted, the boss of a chapter's last stage comes, or the gate opens.
    */
   private void struck(Entities enemy) {
      ++hitCount;
      comboTotal = (short)Math.max(comboTotal, hitCount);
      enemy.action = 1;
      if(enemy.stats[0] > 0) {
         return;
      }

      int reward = enemy.boss ? 5 : 1;
      ++killCount;
      ++killTotal;
      score += 100 * (chapter + 1) * reward;
      Entities.player.gainExperience((20 + 10 * chapter) * reward);
      if(enemy.boss) {
         bossDefeated = true;
      }

      for(int i = 0; i < enemies.length; ++i) {
         if(enemies[i].stats[0] > 0) {
            return;
         }
      }

      if(stage != 81 && Resources.stageTable[stage + 1][1] != chapter && !bossSpawned) {
         bossSpawned = true;
         if(!warningShown) {
            warningShown = true;
            bossTimer = 40;
         }

         Entities boss = this.spawn(STAGE_WIDTH - 60, 4);
         boss.boss = true;
         boss.action = 1;
         enemies = new Entities[]{boss};
      } else {
         gateOpen = true;
      }
   }

   /**
    * An enemy of the stage's chapter at x, with strength times its HP and half as much again of
    * its attack when strength is above 1.
    */
   private Entities spawn(int x, int strength) {
      Entities enemy = new Entities();
      int hp = (80 + 40 * chapter) * strength;
      int attack = 50 + 15 * chapter;
      enemy.setStats(hp, hp, 0, 0, 0, 0, strength > 1 ? attack * 3 / 2 : attack, 10 + 10 * chapter);
      enemy.x = x;
      return enemy;
   }

   public void tick() {
      if(nextPhase != -1) {
         phase = nextPhase;
         nextPhase = -1;
      }

      if(phase == 40) {
         this.startStage();
      } else if(phase == 41) {
         Entities.player.setAction(2);
         phase = 0;
      } else if(phase == 3) {
         // The answer has come when pendingAction is back to -1; a paid one queued phase 41.
         if(GameCanvas.pendingAction == -1) {
            phase = 51;
            GameCanvas.updateMusic((byte)2);
            ++deathTotal;
            if(stage != 81) {
               saveProgress();
            }
         }
      } else if(phase == 0) {
         this.play();
      }
   }

   /**
    * Phase 40: the stage of stageTable's row, its enemies spread along it, facing either way, the
    * player at the left with HP and MP at least full; outside the prologue it is the checkpoint,
    * saved.
    */
   private void startStage() {
      mapIndex = (byte)Resources.stageTable[stage][0];
      chapter = Resources.stageTable[stage][1];
      enemies = new Entities[Resources.stageTable[stage][2]];
      for(int i = 0; i < enemies.length; ++i) {
         enemies[i] = this.spawn(300 + i * (STAGE_WIDTH - 380) / enemies.length, 1);
         enemies[i].facing = i % 2 == 0 ? -1 : 1;
      }

      Entities player = Entities.player;
      player.x = 20;
      player.y = 0;
      player.facing = 1;
      player.setAction(2);
      player.stats[0] = Math.max(player.stats[0], player.stats[1]);
      player.stats[2] = Math.max(player.stats[2], player.stats[3]);
      cameraX = 0;
      frameIndex = 0;
      gateOpen = false;
      bossSpawned = false;
      bossDefeated = false;
      warningShown = false;
      if(stage != 81) {
         hasCheckpoint = true;
         checkpointStage = stage;
         checkpointTime = playTime;
         saveProgress();
      }

      if(GameCanvas.music.prepare(2, 0)) {
         GameCanvas.musicState = 2;
      }

      GameCanvas.updateMusic((byte)1);
      phase = 0;
   }

   /**
    * Phase 0, one tick: the player's jump and poses, the enemies, the effects, the camera, death
    * and the way out through the open gate.
    */
   private void play() {
      Entities player = Entities.player;
      playTime += 50L;
      ++frameIndex;
      if(player.y > 0 || player.speedY > 0) {
         player.y += player.speedY--;
         player.x += player.speedX;
         if(player.y <= 0) {
            player.y = 0;
            player.speedY = 0;
            player.setAction(2);
         }
      }

      if(player.timer > 0 && --player.timer == 0) {
         player.setAction(2);
      }

      if(gateOpen && player.x > STAGE_WIDTH - 20) {
         this.clearStage();
         return;
      }

      player.x = Math.max(0, Math.min(STAGE_WIDTH - 20, player.x));
      for(int i = 0; i < enemies.length; ++i) {
         this.moveEnemy(enemies[i]);
      }

      if(shakeTime > 0) {
         --shakeTime;
         shakeX = shakeTime % 2 == 0 ? 3 : -3;
         shakeY = shakeTime % 2 == 0 ? -2 : 2;
      } else {
         shakeX = shakeY = 0;
      }

      if(flashTime > 0) {
         --flashTime;
      }

      if(bossTimer > 0) {
         --bossTimer;
      }

      cameraX = Math.max(0, Math.min(STAGE_WIDTH - 240, player.x - 110));
      if(player.stats[0] <= 0) {
         // Death asks billing for a revive; the answer arrives through handleMenuAction.
         player.stats[0] = 0;
         phase = 3;
         GameCanvas.pendingAction = 1;
         GameCanvas.platform.purchase(this.canvas);
      }
   }

   /**
    * An enemy stands (action 2) until it sees the player within 200 pixels in front of it; then it
    * walks at the player and strikes in reach, with a pause of 30 ticks after each strike.
    */
   private void moveEnemy(Entities enemy) {
      Entities player = Entities.player;
      int distance = player.x - enemy.x;
      if(enemy.stats[0] <= 0) {
         return;
      }

      if(enemy.action == 2) {
         if(distance * enemy.facing >= 0 && Math.abs(distance) < 200) {
            enemy.action = 1;
         }
         return;
      }

      if(enemy.timer > 0) {
         --enemy.timer;
         return;
      }

      enemy.facing = distance < 0 ? -1 : 1;
      if(Math.abs(distance) > 30) {
         enemy.x += 2 * enemy.facing;
      } else if(player.y < 30) {
         enemy.hit(player, 100);
         enemy.timer = 30;
         hitCount = 0;
         shakeTime = 8;
         if(GameCanvas.vibrationEnabled) {
            GameCanvas.display.vibrate(200);
         }
      }
   }

   /**
    * Walking off the open gate: the next stage of the chapter, or after its last stage the chapter
    * is cleared, recorded and saved and chapter select opens (the main menu after chapter 9).
    * Clearing the prologue leads through the loader to the main menu.
    */
   private void clearStage() {
      stageScores[stage] = score;
      if(stage == 81) {
         leave(-4);
      } else if(Resources.stageTable[stage + 1][1] == chapter) {
         ++stage;
         phase = 40;
      } else {
         ++clearTotal;
         unlockedChapter = (byte)Math.max(unlockedChapter, Math.min(chapter + 1, 9));
         GameCanvas.scoreLabels[chapter] = String.valueOf(score);
         hasCheckpoint = false;
         saveProgress();
         leave(chapter == 9 ? -6 : 53);
      }
   }

   /**
    * The play screen: stage and actors as plain shapes, the HUD, the minimap while mapVisible, and
    * over them the in-game menu, the boss warning, the open gate and game over.
    */
   public static void draw(Graphics g) {
      GraphicsUtil.fillColor(g, 0, 0, 0, 240, 320);
      g.translate(shakeX, shakeY);
      g.setColor(MAP_COLOURS[mapIndex]);
      g.fillRect(0, 0, 240, GROUND);
      g.setColor(0x6B4A2B);
      g.fillRect(0, GROUND, 240, 320 - GROUND);
      g.setColor(gateOpen ? 0xFFE080 : 0x402010);
      g.fillRect(STAGE_WIDTH - 20 - cameraX, GROUND - 70, 20, 70);
      for(int i = 0; i < enemies.length; ++i) {
         if(enemies[i].stats[0] > 0) {
            drawActor(g, enemies[i], enemies[i].boss ? 0x9030C0 : 0xC03030);
         }
      }

      drawActor(g, Entities.player, 0x3050E0);
      g.translate(-shakeX, -shakeY);
      if(flashTime > 0) {
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, 240, 320);
      }

      Entities player = Entities.player;
      drawBar(g, 4, 4, player.stats[0], player.stats[1], 0xE02020);
      drawBar(g, 4, 14, player.stats[2], player.stats[3], 0x2060E0);
      g.setColor(0xFFFFFF);
      g.drawString("Lv" + player.level, 110, 2, Graphics.TOP | Graphics.LEFT);
      g.drawString("分 " + score, 236, 2, Graphics.TOP | Graphics.RIGHT);
      if(mapVisible) {
         g.setColor(0x000000);
         g.fillRect(20, 40, 200, 12);
         g.setColor(0xFFFFFF);
         g.drawRect(20, 40, 199, 11);
         for(int i = 0; i < enemies.length; ++i) {
            if(enemies[i].stats[0] > 0) {
               g.setColor(0xFF4040);
               g.fillRect(20 + enemies[i].x * 196 / STAGE_WIDTH, 43, 4, 6);
            }
         }

         g.setColor(0x40A0FF);
         g.fillRect(20 + player.x * 196 / STAGE_WIDTH, 43, 4, 6);
      }

      if(bossTimer > 0) {
         GraphicsUtil.drawOutlined(g, "强敌来袭！", 120, 100, Graphics.TOP | Graphics.HCENTER, 0xFF4040, 0);
      } else if(gateOpen) {
         GraphicsUtil.drawOutlined(g, "过关！出口已开启 →", 120, 100, Graphics.TOP | Graphics.HCENTER, 0xFFE080, 0);
      }

      if(phase == 1) {
         g.setColor(0x202020);
         g.fillRect(50, 90, 140, 130);
         g.setColor(0xFFFFFF);
         g.drawRect(50, 90, 139, 129);
         for(int i = 0; i < MENU.length; ++i) {
            g.setColor(i == menuCursor ? 0xFFE080 : 0xFFFFFF);
            g.drawString(MENU[i], 120, 100 + i * 22, Graphics.TOP | Graphics.HCENTER);
         }
      } else if(phase == 51) {
         GraphicsUtil.drawOutlined(g, "游戏结束", 120, 130, Graphics.TOP | Graphics.HCENTER, 0xFF4040, 0);
         GraphicsUtil.drawOutlined(g, "按任意键返回", 120, 160, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0);
      }
   }

   /**
    * An actor as a 20-pixel-wide figure on the ground line, shorter while crouching, with a mark on
    * the side it faces, lengthened into a blade while it attacks.
    */
   private static void drawActor(Graphics g, Entities actor, int colour) {
      int height = actor.boss ? 56 : actor.action == 4 ? 24 : 40;
      int left = actor.x - cameraX;
      int top = GROUND - height - actor.y;
      g.setColor(colour);
      g.fillRect(left, top, 20, height);
      g.setColor(0xFFFFFF);
      g.fillRect(actor.facing > 0 ? left + 20 : left - (actor.action == 5 ? 20 : 4), top + 8, actor.action == 5 ? 20 : 4, 4);
   }

   private static void drawBar(Graphics g, int x, int y, int value, int max, int colour) {
      g.setColor(0x000000);
      g.fillRect(x, y, 100, 8);
      g.setColor(colour);
      g.fillRect(x, y, 100 * Math.min(value, max) / Math.max(1, max), 8);
      g.setColor(0xFFFFFF);
      g.drawRect(x, y, 99, 7);
   }
}
