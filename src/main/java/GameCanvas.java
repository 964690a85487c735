/*
 * Runs the game's whole screen flow on one full-screen canvas. run() drives a fixed-rate loop that
 * repaints synchronously, and each paint() call is one frame: it reads input for the current
 * state, performs any pending state change by releasing the old screen's images and loading the
 * new one's, advances per-state animation and music, draws, and finally clears the one-frame key
 * edges. Screens are identified by integer states, and handlers only write nextState, so a new
 * screen updates and draws in the same frame that requested it. Key events fill static bit masks
 * between frames, and much of the state is public and static, shared with GameState, Entities and
 * ImageCache.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that is also the Runnable for the frame thread; every screen state, key mask and image id
 * is held here, mostly as public statics.
 */
public final class GameCanvas extends Canvas implements Resources, Runnable {
   /**
    * Owning MIDlet, used only to call destroyApp when exit is confirmed or the frame loop ends.
    */
   private Main midlet;
   public static Display display;
   /**
    * Loop flag for run(); the only place that clears it is the delayTicks countdown of state -9,
    * after which the loop exits and the app is destroyed.
    */
   private boolean running;
   /**
    * Set by hideNotify and cleared by showNotify; while set, run() skips repainting, so paint and
    * all per-frame logic stop.
    */
   private boolean paused;
   /**
    * Frames since the last state change; reset to 0 on each transition and wrapped back to 0 after
    * it reaches 2520.
    */
   public static int frameCounter;
   /**
    * Shared tick counter: the logo state counts it up, entering -11 sets it to -8, entering -9
    * sets it to 0, and state -9 counts it down to trigger shutdown.
    */
   public static int delayTicks;
   /**
    * Requested screen. Handlers write it and paint compares it with state to perform the switch,
    * so several writes in one frame leave only the last.
    */
   public static int nextState;
   /**
    * Active screen; starting at -1 while nextState starts at -2 makes the first paint always
    * perform a switch into the logo sequence.
    */
   public static int state;
   /**
    * State active before the last switch; the pause screen returns to it, and the about and help
    * screens test it for -7 to resume the game.
    */
   private int previousState;
   /**
    * Shared services built in the constructor and reached statically by other code.
    */
   public static ImageCache imageCache;
   public static GameState game;
   private static TextRenderer textRenderer;
   public static StorageManager music;
   public static SoundPlayer soundPlayer;
   private static int fontHeight;
   public static byte lineHeight;
   /**
    * 0 before any music, 1 after updateMusic has started playback, 2 when stopped or freshly
    * prepared; updateMusic only starts playback when it is not 1.
    */
   public static byte musicState;
   /**
    * Kept within 0..10 on the settings screen and passed to music.setVolume; also drives the
    * slider width there.
    */
   private static byte volumeLevel;
   /**
    * Track that the constructor prepares for music, where it is 1.
    */
   private static byte musicTrack;
   /**
    * Time at the start of the current loop pass; copied to prevFrameStartTime once the repaint has
    * finished.
    */
   private static long frameStartTime;
   private static long prevFrameStartTime;
   /**
    * pauseStartTime takes the last frame time on showNotify, and each hideNotify adds the span up
    * to the last frame time to pausedDuration; both happen only while a game exists.
    */
   private static long pauseStartTime;
   private static long pausedDuration;
   /**
    * Position within menuOrder of the highlighted main-menu entry.
    */
   private int menuOrderIndex;
   /**
    * Set once a GameState has been built on entering -7; after that, Back on the menus leads to
    * play instead of the main menu.
    */
   public static boolean inGame;
   /**
    * Gate for updateMusic: while false every music request is ignored.
    */
   private static boolean soundEnabled;
   /**
    * Next queue index for the one-image-per-frame loader in state -4, also shown as its progress
    * value.
    */
   private int loadIndex;
   /**
    * Two dialogs shared by all screens; most screens use dialog, and hintDialog carries the
    * chapter description in state 7.
    */
   public static Dialog dialog;
   public static Dialog hintDialog;
   /**
    * Each image id below is an index into ImageCache.images, or -1 when nothing is held; screens
    * set them on entry, call ImageCache.loadQueued before drawing, and release them and write -1
    * on exit.
    */
   private static int uiImage0Id = -1;
   private static int uiImage1Id = -1;
   private static int uiImage2Id = -1;
   private static int uiImage3Id = -1;
   private static int uiImage4Id = -1;
   private static int uiImage5Id = -1;
   private static int uiImage6Id = -1;
   private static int uiImage7Id = -1;
   public static int ui8ImageId = -1;
   public static int pauseImageId = -1;
   public static int itemImageId = -1;
   public static int selectedItemImageId = -1;
   public static int menuHeaderImageId = -1;
   public static int scrollImageId = -1;
   public static int optionImageId = -1;
   public static int hintImageId = -1;
   public static int bannerImageId = -1;
   public static int backgroundImageId = -1;
   public static int iconImageId = -1;
   public static int titleImageId = -1;
   public static int sliderThumbImageId = -1;
   public static int selectorImageId = -1;
   public static int borderImageId = -1;
   public static int cornerImageId = -1;
   public static int buttonImageId = -1;
   public static int progressImageId = -1;
   public static int panelImageId = -1;
   public static int dialogImageId = -1;
   public static int highlightImageId = -1;
   public static int lockImageId = -1;
   public static int cursorImageId = -1;
   public static int starImageId = -1;
   public static int gaugeImageId = -1;
   public static int shadowImageId = -1;
   public static int badgeImageId = -1;
   public static int tipImageId = -1;
   public static int frameImageId = -1;
   public static int spareImageId = -1;
   public static int arrowImageId = -1;
   public static int heartImageId = -1;
   public static int rankImageId = -1;
   public static int iconAImageId = -1;
   public static int iconBImageId = -1;
   public static int iconCImageId = -1;
   public static int iconDImageId = -1;
   public static int iconEImageId = -1;
   public static int sliderTrackImageId = -1;
   public static int weaponImageId = -1;
   public static int skillImageId = -1;
   public static int portraitImageId = -1;
   public static int emblemImageId = -1;
   public static int levelImageId = -1;
   public static int comboImageId = -1;
   public static int hudImageId = -1;
   public static int hudBarImageId = -1;
   public static int hpImageId = -1;
   public static int mpImageId = -1;
   public static int menuButtonImageId = -1;
   public static int keyImageId = -1;
   public static int soundIconImageId = -1;
   public static int itemCountImageId = -1;
   public static int fontImageId = -1;
   public static int logoImageId = -1;
   public static int sliderFillImageId = -1;
   public static int mapImageId = -1;
   public static int eventImageId = -1;
   public static int effectImageId = -1;
   public static int tabSelectImageId = -1;
   public static int hintBarImageId = -1;
   public static int helpImageId = -1;
   public static int charImageId = -1;
   public static int arrowButtonImageId = -1;
   public static int glowImageId = -1;
   public static int starFrameImageId = -1;
   public static int rewardImageId = -1;
   public static int chestImageId = -1;
   public static int splashImageId = -1;
   public static int spriteImageId = -1;
   public static int cacheImageId = -1;
   public static int pageImageId = -1;
   public static int bossImageId = -1;
   public static int lifeImageId = -1;
   public static int weaponIconImageId = -1;
   public static int skillIconImageId = -1;
   public static int shopImageId = -1;
   private static int titleBarImageId = -1;
   private static int tabImageId = -1;
   public static int coinsImageId = -1;
   private static int menuFrameImageId = -1;
   private static int menuItem1ImageId = -1;
   private static int menuItem2ImageId = -1;
   private static int menuItem3ImageId = -1;
   public static int spriteSheetImageId = -1;
   public static int sheetImageId = -1;
   private static int jsImage0Id = -1;
   private static int jsImage1Id = -1;
   private static int jsImage2Id = -1;
   /**
    * Platform service used by the menu and by run(); run dereferences it every pass, so it must be
    * assigned before the frame thread starts.
    */
   public static PlatformService platform;
   /**
    * Action code read by handleMenuAction; -1 means none, and handleMenuAction always puts it back
    * to -1.
    */
   public static int pendingAction;
   /**
    * Key bit masks from KeyMapper: keysDown holds keys currently down, keysPressed the new presses
    * since the last frame, and the release masks the releases; endFrameKeys clears the edges after
    * each paint.
    */
   public static int keysDown;
   public static int keysPressed;
   private static int keysReleasedMask;
   private static int keysReleasedFrame;
   /**
    * Id of the logo currently shown in state -2, or -1 before the first one.
    */
   private int currentLogoId;
   /**
    * Cycles 0..11 on the press-any-key screen; the prompt text shows on counts 1 to 4.
    */
   private byte blinkCounter;
   /**
    * Horizontal slide on the press-any-key screen, growing 40 per frame up to 240; the main menu
    * uses the same value to place its art.
    */
   private short slideX;
   /**
    * Grows 50 per frame up to 500 and shifts uiImage2 right; changing the menu entry sets it back
    * to 0 so the movement restarts.
    */
   private short slideOffset;
   /**
    * Offset of the side panel: the main menu adds 10 per frame up to 45, the press-any-key screen
    * counts it down to 1, and leaving that screen sets it to 0.
    */
   private short panelY = 3;
   /**
    * Vertical slide on the main menu, growing 50 per frame up to 232; menu input is ignored until
    * it has reached 232.
    */
   private short slideY;
   /**
    * Shared blink offset: each step is (p + 1) % 4 with 0 replaced by -4, so after the first pass
    * it cycles -4, -3, -2, -1.
    */
   private static int blinkPhase;
   /**
    * Maps menu positions to the action codes dispatched in state -6 and to rows of the uiImage1
    * label strip; rebuilt each time -6 is entered.
    */
   private byte[] menuOrder = new byte[]{1, 0, 2, 3, 4, 5, 6};
   /**
    * Settings row (0 volume, 1 vibration); menuCursorY is its pixel y, 67 plus 80 per row.
    */
   private int menuCursor;
   private int menuCursorY;
   public static boolean vibrationEnabled;
   /**
    * Current dialog page on the about and help screens, and whether the page key moves forward (0)
    * or back (1).
    */
   private byte pageIndex = 0;
   private byte pageDirection;
   /**
    * Progress 0..255 of the three intro items in state 3, used as a slide offset or alpha; 255
    * marks an item as finished.
    */
   private static int[] sliderLevels = new int[3];
   /**
    * Intro item currently animating, 0..2.
    */
   private static int sliderCursor;
   /**
    * Same roles as sliderLevels and sliderCursor, for the three skill intro items of state 8.
    */
   private static int[] skillSliderLevels = new int[3];
   private static int skillSliderCursor;
   /**
    * -1 until drawIntro loads it together with titleWidget; leaving state 3 releases it and
    * writes -1, so the next visit rebuilds both.
    */
   private static int titleArtImageId = -1;
   /**
    * Animated widget drawn with the second intro item, created on the same call that loads
    * titleArtImageId.
    */
   private static Widget titleWidget;
   public static boolean exitRequested;
   /**
    * Ten per-chapter texts shown on the first records tab, dashes until set.
    */
   public static String[] scoreLabels = new String[]{"-------", "-------", "-------", "-------", "-------", "-------", "-------", "-------", "-------", "-------"};
   public static byte[] scoreValues = new byte[10];
   /**
    * Which of the two records tabs is shown, 0 or 1.
    */
   private static byte menuTab;
   /**
    * Chapter highlighted in state 53 and started in state 7, kept within 0..unlockedChapter by the
    * wrapping steps.
    */
   private static byte selectedIndex;
   private static int infoImageId = -1;
   /**
    * Cleared on entry to the connecting screen.
    */
   private static String[] pendingMessages;
   private static boolean waitingConnect;
   /**
    * Frames spent on the connecting screen; past 150 it shows the failure text, goes back to 0 and
    * returns to the menu.
    */
   private static int connectTimeout;
   private static byte purchaseState;

   /**
    * Builds the shared services, loads the initial settings and marks all stage records as unset;
    * the frame thread can start once platform is also assigned.
    */
   public GameCanvas(Main midlet, Display display) {
      this.setFullScreenMode(true);
      GameCanvas.display = display;
      this.midlet = midlet;
      // previousState and state -1 with nextState -2 make the first paint enter the logo sequence.
      this.previousState = state = -1;
      nextState = -2;
      // lineHeight is the font height plus 2 but at least 20: a 16-pixel font gives 20, a 22-pixel
      // font gives 24.
      fontHeight = defaultFont.getHeight();
      lineHeight = (byte)Math.max(20, fontHeight + 2);
      imageCache = new ImageCache();
      inGame = false;
      textRenderer = new TextRenderer();
      dialog = Dialog.create();
      hintDialog = Dialog.create();
      textRenderer.setFont(defaultFont);
      soundPlayer = new SoundPlayer();
      musicState = 0;
      musicTrack = 1;
      music = new StorageManager();
      // Every active effect slot starts empty (-1) before any game exists.
      Entities.activeEffects = GraphicsUtil.fillInts(Entities.activeEffects, -1);
      // A successful prepare records musicState 2, ready but not playing, so the first
      // updateMusic(1) with sound enabled starts it.
      if(music.prepare(musicTrack, 0)) {
         musicState = 2;
      }

      // Every stage record byte starts at -2, the same value written again when a new run begins
      // in startGameFromSelection.
      for(int i = 0; i < GameState.stageRecords.length; ++i) {
         for(int j = 0; j < GameState.stageRecords[i].length; ++j) {
            GameState.stageRecords[i][j] = GraphicsUtil.fillBytes(GameState.stageRecords[i][j], (byte)-2);
         }
      }

      pendingAction = -1;
      // run() loops only while this is true, so it must be set before the thread starts.
      this.running = true;
      this.paused = false;
   }

   /**
    * Applies the action in pendingAction after a confirm dialog: when confirmed, codes 1 to 4
    * grant rewards and 8 to 10 clear purchaseFlag; when declined, only code 0 acts. Either way the
    * action and every key bit are cleared so the confirming key does not reach the next screen.
    */
   public final void handleMenuAction(boolean confirmed) {
      if(confirmed) {
         switch(pendingAction) {
            case 1:
               // One level while below the cap of 25; the per-level gains match those of case 4.
               if(Entities.player.level < 25) {
                  ++Entities.player.level;
                  // At the cap stats[4] is copied before stats[5] is recomputed below, so it takes
                  // the value computed for the previous level.
                  if(Entities.player.level == 25) {
                     Entities.player.stats[4] = Entities.player.stats[5];
                  }

                  Entities.player.stats[1] += 20;
                  Entities.player.stats[0] = Entities.player.stats[1];
                  Entities.player.stats[3] += 8;
                  Entities.player.stats[2] = Entities.player.stats[3];
                  Entities.player.attack += 10;
                  Entities.player.defense += 4;
                  // stats[5] follows 250 + (L - 1)(L - 2) * 20: reaching level 3 gives 250 + 2 * 1
                  // * 20 = 290, level 10 gives 250 + 9 * 8 * 20 = 1690.
                  Entities.player.stats[5] = 250 + (Entities.player.level - 1) * (Entities.player.level - 2) * 20;
               }

               // Refills stats[0] and stats[2] to their maxima even when the level is already
               // capped.
               Entities.player.stats[0] = Entities.player.stats[1];
               Entities.player.stats[2] = Entities.player.stats[3];
               GameState.addItems(0, GameState.itemCounts, 2);
               // Returns to play with phase 41 queued, and saves immediately.
               nextState = -7;
               GameState.nextPhase = 41;
               Entities.player.setAction(2);
               GameState.saveProgress();
               break;
            case 2:
               GameState.bonusPoints += 5;
               GameState.saveProgress();
               break;
            case 3:
               GameState.addItems(3, GameState.itemCounts, 5);
               GameState.addItems(1, GameState.itemCounts, 5);
               GameState.saveProgress();
               break;
            case 4:
               // Up to three levels; when a step reaches 25 it clamps, copies stats[5] into
               // stats[4] and stops without that level's gains. From level 23 this gains the stats
               // for 24 only, then stops at 25.
               if(Entities.player.level < 25) {
                  for(int i = 0; i < 3; ++i) {
                     ++Entities.player.level;
                     if(Entities.player.level >= 25) {
                        Entities.player.level = 25;
                        Entities.player.stats[4] = Entities.player.stats[5];
                        break;
                     }

                     Entities.player.stats[1] += 20;
                     Entities.player.stats[0] = Entities.player.stats[1];
                     Entities.player.stats[3] += 8;
                     Entities.player.stats[2] = Entities.player.stats[3];
                     Entities.player.attack += 10;
                     Entities.player.defense += 4;
                     Entities.player.stats[5] = 250 + (Entities.player.level - 1) * (Entities.player.level - 2) * 20;
                  }

                  GameState.saveProgress();
               }
            // Case 4 falls into these empty cases; codes 5 to 7 and unknown codes do nothing.
            case 5:
            case 6:
            case 7:
            default:
               break;
            case 8:
               GameState.purchaseFlag = 0;
               break;
            case 9:
               GameState.purchaseFlag = 0;
               break;
            case 10:
               GameState.purchaseFlag = 0;
         }
      } else {
         // Declining has an effect only for code 0.
         switch(pendingAction) {
            case 0:
               Entities.player.setAction(2);
               Entities.player.potionCount += 15;
            default:
         }
      }

      // Cleared in every path, so a second call without a new action hits the default case and
      // does nothing.
      pendingAction = -1;
      clearKeyState();
   }

   /**
    * Called when the canvas is hidden: paused stops repainting, the pause screen is requested
    * unless the state is 54, 55 or 90, music stops without rewinding, and while a game exists the
    * time since the last showNotify is added to pausedDuration.
    */
   protected final void hideNotify() {
      this.paused = true;
      // Only requested here; the switch to 66 happens inside a later paint, and run() does not
      // repaint while paused.
      if(state != 54 && state != 55 && state != 90) {
         nextState = 66;
      }

      if(soundEnabled) {
         updateMusic((byte)2);
      }

      if(inGame) {
         pausedDuration += prevFrameStartTime - pauseStartTime;
      }

   }

   /**
    * Undoes hideNotify: repainting resumes, and music restarts unless GameState.phase is 51.
    */
   protected final void showNotify() {
      this.paused = false;
      if(inGame) {
         // Starts the next visible span at the last frame time, so hideNotify measures in loop
         // time.
         pauseStartTime = prevFrameStartTime;
      }

      if(GameState.phase != 51) {
         updateMusic((byte)1);
      }

   }

   /**
    * Frame loop on its own thread: each pass repaints and waits for paint via serviceRepaints,
    * then yields until 40 ms have passed since the pass began and sleeps 10 ms more, giving frames
    * of at least about 50 ms. Repainting is skipped while paused or while platform reports busy,
    * but the timing continues. When running becomes false the loop ends and the MIDlet is
    * destroyed from this thread.
    */
   public final void run() {
      while(this.running) {
         frameStartTime = System.currentTimeMillis();
         // serviceRepaints blocks until paint returns, so exactly one frame of logic completes per
         // pass.
         if(!platform.isBusy() && !this.paused) {
            this.repaint();
            this.serviceRepaints();
         }

         // hideNotify and showNotify read this copy.
         prevFrameStartTime = frameStartTime;

         // Yielding in a loop keeps the 40 ms target even when the repaint used most of it; a
         // frame that took longer skips the wait.
         while(System.currentTimeMillis() - frameStartTime < 40L) {
            Thread.yield();
         }

         try {
            Thread.sleep(10L);
         } catch (Exception ignored) {
         }
      }

      this.midlet.destroyApp(true);
   }

   /**
    * One frame of the whole game, in steps that must stay in this order: input for the current
    * state sets nextState; if it changed, the old state's images are released, the new state's
    * resources prepared, and previousState and state updated; the frame counter advances; the
    * possibly new state updates its animation and music; it draws; and endFrameKeys clears the
    * edges so each press is seen by one frame.
    */
   protected final void paint(Graphics graphics) {
      boolean allShown;
      int i;
      switch(state) {
         // Settings: 2048 and 256 move between the two rows with wrap, 512 and 1024 change volume
         // on row 0 or flip vibration on row 1, and 64 leaves to play if a game exists, otherwise
         // to the main menu.
         case -16:
            if(isKeyPressed(2048)) {
               if(this.menuCursor >= 1) {
                  this.menuCursor = 0;
               } else {
                  this.menuCursor = this.menuCursor + 1;
               }

               this.menuCursorY = this.menuCursor * 80 + 67;
            }

            if(isKeyPressed(256)) {
               if(this.menuCursor <= 0) {
                  this.menuCursor = 1;
               } else {
                  this.menuCursor = this.menuCursor - 1;
               }

               this.menuCursorY = this.menuCursor * 80 + 67;
            }

            if(isKeyPressed(512)) {
               if(this.menuCursor == 0) {
                  // Volume stays within 0..10; the two keys differ only in the fifth argument, and
                  // the music player receives the new volume at once.
                  volumeLevel = (byte)GraphicsUtil.step(volumeLevel, 10, 0, 1, 1, true);
                  music.setVolume(volumeLevel);
               } else if(this.menuCursor == 1) {
                  vibrationEnabled = !vibrationEnabled;
               }
            }

            if(isKeyPressed(1024)) {
               if(this.menuCursor == 0) {
                  volumeLevel = (byte)GraphicsUtil.step(volumeLevel, 10, 0, 1, 0, true);
                  music.setVolume(volumeLevel);
               } else if(this.menuCursor == 1) {
                  vibrationEnabled = !vibrationEnabled;
               }
            }

            if(isKeyPressed(64)) {
               if(inGame) {
                  nextState = -7;
               } else {
                  nextState = -6;
               }
            }

            // Clearing every key, not only the edges, means a held key must be pressed again to
            // act again.
            clearKeyState();
            break;
         // Exit confirm: 32 destroys the MIDlet straight from this paint call, 64 returns to the
         // main menu.
         case -9:
            if(isKeyPressed(32)) {
               this.midlet.destroyApp(true);
            }

            if(isKeyPressed(64)) {
               nextState = -6;
            }
            break;
         // Overwrite confirm for a new game: confirming resets and saves progress before the intro
         // (state 3) starts.
         case -8:
            if(isKeyPressed(32) || isKeyPressed(128)) {
               nextState = 3;
               GameState.resetProgress();
               GameState.saveProgress();
            }

            if(isKeyPressed(64)) {
               nextState = -6;
            }
            break;
         // In play all input goes to the game object.
         case -7:
            game.handleInput(0);
            break;
         // Main menu. Input is ignored until slideY has reached 232, that is until the slide drawn
         // below has finished; 512 and 1024 move through menuOrder with wrap.
         case -6:
            if(this.slideY < 232) {
               break;
            }

            if(isKeyPressed(512)) {
               this.menuOrderIndex = GraphicsUtil.step(this.menuOrderIndex, this.menuOrder.length - 1, 0, 1, 1, true);
               // Restarting slideOffset replays the uiImage2 movement for the newly shown entry.
               this.slideOffset = 0;
            }

            if(isKeyPressed(1024)) {
               this.menuOrderIndex = GraphicsUtil.step(this.menuOrderIndex, this.menuOrder.length - 1, 0, 1, 0, true);
               this.slideOffset = 0;
            }

            if(isKeyPressed(128) || isKeyPressed(32)) {
               // Dispatch uses the action code stored at the highlighted position, not the
               // position itself.
               switch(this.menuOrder[this.menuOrderIndex]) {
                  case 0:
                     // Continue: with a checkpoint, play resumes at the checkpoint stage and time
                     // with hit and kill counts zeroed; without one, chapter select opens.
                     GameState.loadProgress();
                     if(GameState.hasCheckpoint) {
                        GameState.stage = GameState.checkpointStage;
                        GameState.playTime = GameState.checkpointTime;
                        nextState = -7;
                        GameState.phase = 40;
                        GameState.hitCount = 0;
                        GameState.killCount = 0;
                     } else {
                        nextState = 53;
                     }
                     break;
                  case 1:
                     // New game goes straight to the intro when there is nothing to overwrite,
                     // otherwise through the overwrite confirm.
                     if(!GameState.hasSaveData()) {
                        nextState = 3;
                     } else {
                        nextState = -8;
                     }
                     break;
                  case 2:
                     nextState = 9;
                     break;
                  case 3:
                     nextState = -16;
                     break;
                  case 4:
                     nextState = 5;
                     break;
                  case 5:
                     nextState = 4;
                     break;
                  case 6:
                     nextState = -9;
                     break;
                  case 7:
                     nextState = 90;
                     platform.connect();
                     break;
                  // Code 9 only acts when the platform reports enabled, and leaves nextState
                  // unchanged.
                  case 9:
                     if(platform.isEnabled()) {
                        platform.open();
                     }
               }
            }
            break;
         case -5:
            // Press-any-key screen; keys are ignored until slideX has reached 240.
            if(this.slideX < 240) {
               break;
            }

            if(hasKeyPressed()) {
               nextState = -6;
            }
            break;
         // Sound prompt: 64 turns sound off with volume 0, the confirm keys turn sound on; both
         // then set stage 81 and fixed player stats and request play with phase 40. The second
         // nextState write replaces the first, so the state after the prompt is -7.
         case -3:
            if(isKeyPressed(64)) {
               soundEnabled = false;
               volumeLevel = 0;
               nextState = -4;
               GameState.stage = 81;
               Entities.player.attack = 1000;
               Entities.player.defense = 80;
               Entities.player.stats[0] = 1000;
               nextState = -7;
               GameState.nextPhase = 40;
            }

            if(isKeyPressed(32) || isKeyPressed(128)) {
               soundEnabled = true;
               nextState = -4;
               GameState.stage = 81;
               Entities.player.attack = 1000;
               Entities.player.defense = 80;
               Entities.player.stats[0] = 1000;
               nextState = -7;
               GameState.nextPhase = 40;
            }
            break;
         // Intro of three items. 64 skips: while any item is unfinished it finishes all and shows
         // the last text, and once all are finished it opens chapter select. Confirm finishes the
         // current item and shows the next text; from a fresh start items 0, 1 and 2 are finished
         // by three presses and the fourth leaves.
         case 3:
            if(isKeyPressed(64)) {
               allShown = true;

               for(i = 0; i < sliderLevels.length; ++i) {
                  if(sliderLevels[i] < 255) {
                     allShown = false;
                     break;
                  }
               }

               if(allShown) {
                  nextState = 53;
               } else {
                  for(i = 0; i < sliderLevels.length; ++i) {
                     sliderLevels[i] = 255;
                  }

                  dialog.setupText(4, null, 0, null, null, 16777215, 0, Strings.introTexts[2], 16777215, null, null, 16777215, null, defaultFont, 216, 60);
                  dialog.setPosition(13, 225);
               }
            }

            if(isKeyPressed(128) || isKeyPressed(32)) {
               allShown = true;

               for(i = 0; i < sliderLevels.length; ++i) {
                  if(sliderLevels[i] < 255) {
                     allShown = false;
                     break;
                  }
               }

               if(allShown) {
                  nextState = 53;
               } else if(sliderCursor < 3) {
                  sliderLevels[sliderCursor] = 255;
                  // The cursor stops at 2, so finishing item 2 shows text 2 again.
                  if(sliderCursor < 2) {
                     ++sliderCursor;
                  }

                  dialog.setupText(4, null, 0, null, null, 16777215, 0, Strings.introTexts[sliderCursor], 16777215, null, null, 16777215, null, defaultFont, 216, 60);
                  dialog.setPosition(13, 225);
               }
            }
            break;
         // About screen: 64 leaves to play if a game exists, otherwise to the menu, and when it
         // was opened from play the game is told to resume.
         case 4:
            if(isKeyPressed(64)) {
               if(inGame) {
                  nextState = -7;
               } else {
                  nextState = -6;
               }

               if(this.previousState == -7) {
                  GameState.resumeFromMenu();
               }
            }

            // Multi-page dialogs page with 32, forward up to the last page and then back to the
            // first, swapping the right label between next page and previous page. With three
            // pages, successive presses show pages 1, 2, 1, 0, 1.
            if(dialog.pageCount() > 1) {
               if(isKeyPressed(32)) {
                  switch(this.pageDirection) {
                     case 0:
                        ++this.pageIndex;
                        if(this.pageIndex == dialog.pageCount() - 1) {
                           this.pageIndex = (byte)(dialog.pageCount() - 1);
                           this.pageDirection = 1;
                           dialog.setRightLabel("上一页");
                        }
                        break;
                     case 1:
                        --this.pageIndex;
                        if(this.pageIndex == 0) {
                           this.pageDirection = 0;
                           dialog.setRightLabel("下一页");
                        }
                  }

                  dialog.showPage(this.pageIndex);
               }
            } else {
               // A single-page dialog gets no right label.
               dialog.setRightLabel(null);
            }

            clearKeyState();
            break;
         // Help screen, with the same leave and paging rules as the about screen.
         case 5:
            if(isKeyPressed(64)) {
               if(inGame) {
                  nextState = -7;
               } else {
                  nextState = -6;
               }

               if(this.previousState == -7) {
                  GameState.resumeFromMenu();
               }
            }

            if(dialog.pageCount() > 1) {
               if(isKeyPressed(32)) {
                  switch(this.pageDirection) {
                     case 0:
                        ++this.pageIndex;
                        if(this.pageIndex == dialog.pageCount() - 1) {
                           this.pageIndex = (byte)(dialog.pageCount() - 1);
                           this.pageDirection = 1;
                           dialog.setRightLabel("上一页");
                        }
                        break;
                     case 1:
                        --this.pageIndex;
                        if(this.pageIndex == 0) {
                           this.pageDirection = 0;
                           dialog.setRightLabel("下一页");
                        }
                  }

                  dialog.showPage(this.pageIndex);
               }
            } else {
               dialog.setRightLabel(null);
            }

            clearKeyState();
            break;
         // Start-chapter screen; its input lives in startGameFromSelection.
         case 7:
            startGameFromSelection();
            break;
         // Skill intro: same flow as the state 3 intro over skillSliderLevels and skillTexts, but
         // finishing returns to the main menu.
         case 8:
            if(isKeyPressed(64)) {
               allShown = true;

               for(i = 0; i < skillSliderLevels.length; ++i) {
                  if(skillSliderLevels[i] < 255) {
                     allShown = false;
                     break;
                  }
               }

               if(allShown) {
                  nextState = -6;
               } else {
                  for(i = 0; i < skillSliderLevels.length; ++i) {
                     skillSliderLevels[i] = 255;
                  }

                  dialog.setupText(4, null, 0, null, null, 16777215, 0, Strings.skillTexts[2], 16777215, null, null, 16777215, null, defaultFont, 216, 60);
                  dialog.setPosition(13, 225);
               }
            }

            if(isKeyPressed(128) || isKeyPressed(32)) {
               allShown = true;

               for(i = 0; i < skillSliderLevels.length; ++i) {
                  if(skillSliderLevels[i] < 255) {
                     allShown = false;
                     break;
                  }
               }

               if(allShown) {
                  nextState = -6;
               } else if(skillSliderCursor < 3) {
                  skillSliderLevels[skillSliderCursor] = 255;
                  if(skillSliderCursor < 2) {
                     ++skillSliderCursor;
                  }

                  dialog.setupText(4, null, 0, null, null, 16777215, 0, Strings.skillTexts[skillSliderCursor], 16777215, null, null, 16777215, null, defaultFont, 216, 60);
                  dialog.setPosition(13, 225);
               }
            }
            break;
         // Records screen: 64 goes back, 512 and 1024 switch between the two tabs with wrap.
         case 9:
            if(isKeyPressed(64)) {
               nextState = -6;
            }

            if(isKeyPressed(512)) {
               menuTab = (byte)GraphicsUtil.step(menuTab, 1, 0, 1, 0, true);
            }

            if(isKeyPressed(1024)) {
               menuTab = (byte)GraphicsUtil.step(menuTab, 1, 0, 1, 1, true);
            }
            break;
         // Chapter select: 256 and 2048 move with wrap over 0..unlockedChapter, confirm opens
         // state 7, 64 goes back.
         case 53:
            if(isKeyPressed(256)) {
               selectedIndex = (byte)GraphicsUtil.step(selectedIndex, GameState.unlockedChapter, 0, 1, 1, true);
            }

            if(isKeyPressed(2048)) {
               selectedIndex = (byte)GraphicsUtil.step(selectedIndex, GameState.unlockedChapter, 0, 1, 0, true);
            }

            if(isKeyPressed(128) || isKeyPressed(32)) {
               nextState = 7;
            }

            if(isKeyPressed(64)) {
               nextState = -6;
            }
            break;
         // Pause screen: any new press returns to the interrupted state and restarts music unless
         // phase is 51.
         case 66:
            if(hasKeyPressed()) {
               nextState = this.previousState;
               if(GameState.phase != 51) {
                  updateMusic((byte)1);
               }
            }

            clearKeyState();
            break;
         default:
            break;
      }

      // release resources of the state being left
      if(nextState != state) {
         switch(state) {
            case -16:
               // Leaving settings calls resetOpenAnimation, as entering it does.
               GameState.resetOpenAnimation();
               break;
            case -6:
               // Leaving the main menu frees all eight ui images and writes -1; entering -6 also
               // frees them before reloading, which covers the five that -5 loads and keeps.
               ImageCache.release(uiImage0Id);
               uiImage0Id = -1;
               ImageCache.release(uiImage1Id);
               uiImage1Id = -1;
               ImageCache.release(uiImage2Id);
               uiImage2Id = -1;
               ImageCache.release(uiImage3Id);
               uiImage3Id = -1;
               ImageCache.release(uiImage4Id);
               uiImage4Id = -1;
               ImageCache.release(uiImage5Id);
               uiImage5Id = -1;
               ImageCache.release(uiImage6Id);
               uiImage6Id = -1;
               ImageCache.release(uiImage7Id);
               uiImage7Id = -1;
               break;
            case -5:
               // 0 is where the main menu's panel drop starts; it adds 10 per frame from here up
               // to 45.
               this.panelY = 0;
               break;
            case -2:
               // Frees the last logo shown before the cache is cleaned.
               ImageCache.release(this.currentLogoId);
               ImageCache.cleanup();
               this.currentLogoId = -1;
               break;
            case 3:
               // Leaving the intro resets its progress and cursor, frees its images and drops
               // titleWidget; titleArtImageId returns to -1, so drawIntro rebuilds both on the
               // next visit.
               sliderLevels = GraphicsUtil.fillInts(sliderLevels, 0);
               sliderCursor = 0;
               ImageCache.release(titleArtImageId);
               titleArtImageId = -1;
               ImageCache.release(menuFrameImageId);
               ImageCache.release(ui8ImageId);
               ImageCache.release(menuItem1ImageId);
               ImageCache.release(menuItem2ImageId);
               ImageCache.release(menuItem3ImageId);
               ImageCache.release(titleImageId);
               ImageCache.release(borderImageId);
               ImageCache.release(backgroundImageId);
               ImageCache.release(cornerImageId);
               ImageCache.release(menuButtonImageId);
               menuFrameImageId = -1;
               menuItem2ImageId = -1;
               menuItem3ImageId = -1;
               titleImageId = -1;
               menuItem1ImageId = -1;
               backgroundImageId = -1;
               menuButtonImageId = -1;
               titleWidget = null;
               ImageCache.cleanup();
               break;
            case 7:
               // Leaving the start-chapter screen stops music without rewinding.
               updateMusic((byte)2);
               break;
            case 9:
               ImageCache.release(titleBarImageId);
               ImageCache.release(tabImageId);
               ImageCache.release(titleImageId);
               ImageCache.release(tabSelectImageId);
               ImageCache.release(cornerImageId);
               ImageCache.release(borderImageId);
               titleBarImageId = -1;
               tabImageId = -1;
               titleImageId = -1;
               tabSelectImageId = -1;
               cornerImageId = -1;
               borderImageId = -1;
               break;
            case 53:
               // Leaving chapter select prepares the two dialogs that state 7 draws: the chosen
               // chapter's name in dialog and its description in hintDialog, both indexed by
               // selectedIndex.
               dialog.setupText(4, null, 0, null, null, 16777215, 0, Strings.chapterNames[selectedIndex], 5784109, null, null, 16777215, null, bodyFont, 200, 150);
               dialog.setPosition(18, 87);
               hintDialog.setupText(4, null, 0, null, null, 16777215, 0, Strings.chapterDescriptions[selectedIndex], 5784109, null, null, 16777215, null, bodyFont, 200, 150);
               hintDialog.setPosition(18, 250);
               break;
            default:
               break;
         }
      }

      // This test sits outside the transition check, so activate runs on every frame whose
      // nextState is -7 while a game exists, including the return to play.
      if(nextState == -7 && inGame) {
         game.activate();
      }

      // prepare the state being entered
      if(nextState != state) {
         // Each new state starts its frame count at 0.
         frameCounter = 0;
         switch(nextState) {
            // Settings open with the cursor on the volume row and load their images in one batch.
            case -16:
               GameState.resetOpenAnimation();
               this.menuCursor = 0;
               this.menuCursorY = 67;
               cornerImageId = ImageCache.load("game_ui28.png");
               borderImageId = ImageCache.load("game_ui17.png");
               titleImageId = ImageCache.load("game_ui15.png");
               sliderTrackImageId = ImageCache.load("game_ui32.png");
               sliderThumbImageId = ImageCache.load("game_ui37.png");
               arrowButtonImageId = ImageCache.load("game_ui48.png");
               sliderFillImageId = ImageCache.load("game_ui33.png");
               ui8ImageId = ImageCache.load("ui8.png");
               ImageCache.loadQueued();
               break;
            // -11 starts its counter at -8 unless entered from -10, which keeps the current count.
            case -11:
               if(state != -10) {
                  delayTicks = -8;
               }
               break;
            case -9:
               // Exit confirm dialog with no and yes as its labels; the count the logos left is
               // cleared, so the shutdown countdown of -9 does not run without a confirm.
               delayTicks = 0;
               dialog.setupConfirm(0, defaultFont, 2, "退出游戏", 16777215, "否", "是", 16777215);
               break;
            case -8:
               dialog.setupText(4, null, 0, null, null, 16777215, 1, "之前记录将被覆盖", 16777215, "否", "是", 16777215, null, defaultFont, 150, 100);
               break;
            case -7:
               // A new GameState is built only when none is active; the cache is cleaned and any
               // old game disposed first, and inGame makes later entries to -7 resume the same
               // game.
               if(!inGame) {
                  ImageCache.cleanup();
                  if(game != null) {
                     game.dispose();
                     game = null;
                  }

                  game = new GameState(this);
                  game.init();
                  game.activate();
                  inGame = true;
               }
               break;
            // Releasing before loading means ids left by -5 are not held twice.
            case -6:
               ImageCache.release(uiImage0Id);
               uiImage0Id = -1;
               ImageCache.release(uiImage1Id);
               uiImage1Id = -1;
               ImageCache.release(uiImage2Id);
               uiImage2Id = -1;
               ImageCache.release(uiImage3Id);
               uiImage3Id = -1;
               ImageCache.release(uiImage4Id);
               uiImage4Id = -1;
               ImageCache.release(uiImage5Id);
               uiImage5Id = -1;
               ImageCache.release(uiImage6Id);
               uiImage6Id = -1;
               ImageCache.release(uiImage7Id);
               uiImage7Id = -1;
               uiImage0Id = ImageCache.load("ui0.png");
               uiImage1Id = ImageCache.load("ui1.png");
               uiImage2Id = ImageCache.load("ui2.png");
               uiImage3Id = ImageCache.load("ui3.png");
               uiImage4Id = ImageCache.load("ui4.png");
               uiImage5Id = ImageCache.load("ui5.png");
               uiImage6Id = ImageCache.load("ui6.png");
               uiImage7Id = ImageCache.load("ui7.png");
               System.out.println("ui0=" + uiImage0Id);
               System.out.println("ui1=" + uiImage1Id);
               System.out.println("ui2=" + uiImage2Id);
               System.out.println("ui3=" + uiImage3Id);
               System.out.println("ui4=" + uiImage4Id);
               System.out.println("ui5=" + uiImage5Id);
               System.out.println("ui6=" + uiImage6Id);
               System.out.println("ui7=" + uiImage7Id);
               backgroundImageId = ImageCache.load("game_ui18.png");
               GameState.chapter = 0;
               GameState.menuTimer = 0;
               ImageCache.loadQueued();
               // With save data the menu puts continue (0) first and new game (1) last; without
               // it, new game comes first.
               if(GameState.hasSaveData()) {
                  this.menuOrder = new byte[]{0, 3, 4, 5, 2, 9, 6, 1};
               } else {
                  this.menuOrder = new byte[]{1, 3, 4, 5, 2, 9, 6};
               }

               if(platform.isEnabled()) {
                  try {
                     Image.createImage("/hot.png");
                  } catch (IOException e) {
                     e.printStackTrace();
                  }
               }

               // musicState 2 lets the per-frame updateMusic(1) of this state start playback,
               // since it only starts when the state is not 1.
               if(music.prepare(1, 0)) {
                  musicState = 2;
               }
               break;
            case -5:
               // Loads five of the main menu's images; leaving -5 does not release them, and -6
               // releases and reloads them on entry.
               uiImage0Id = ImageCache.load("ui0.png");
               uiImage2Id = ImageCache.load("ui2.png");
               uiImage3Id = ImageCache.load("ui3.png");
               uiImage4Id = ImageCache.load("ui4.png");
               uiImage5Id = ImageCache.load("ui5.png");
               GameState.mapVisible = false;
               ImageCache.loadQueued();
               if(music.prepare(1, 0)) {
                  musicState = 2;
               }

               clearKeyState();
               break;
            // Loads one id here; the queue is then drained one entry per frame in the update step.
            case -4:
               uiImage0Id = ImageCache.load("ui0");
               break;
            case -3:
               // Volume starts at 5 before either answer.
               volumeLevel = 5;
               dialog.setupConfirm(0, defaultFont, 2, "是否开启声音|关闭音乐会更加流畅", 16777215, "否", "是", 16777215);
               break;
            case -2:
               // The logo sequence starts at tick 0 unless entered from -10; -1 means no logo is
               // held yet.
               if(state != -10) {
                  delayTicks = 0;
               }

               this.currentLogoId = -1;
               break;
            case 3:
               // The intro text starts at introTexts[sliderCursor]; these images are only queued
               // here and get loaded on the first drawIntro call.
               GameState.resetOpenAnimation();
               sliderLevels = GraphicsUtil.fillInts(sliderLevels, 0);
               dialog.setupText(4, null, 0, null, null, 16777215, 0, Strings.introTexts[sliderCursor], 16777215, null, null, 16777215, null, defaultFont, 216, 60);
               dialog.setPosition(13, 225);
               menuFrameImageId = ImageCache.load("menu_ui0.png");
               ui8ImageId = ImageCache.load("ui8.png");
               menuItem1ImageId = ImageCache.load("menu_ui1.png");
               menuItem2ImageId = ImageCache.load("menu_ui2.png");
               menuItem3ImageId = ImageCache.load("menu_ui3.png");
               titleImageId = ImageCache.load("game_ui15.png");
               borderImageId = ImageCache.load("game_ui17.png");
               backgroundImageId = ImageCache.load("game_ui18.png");
               cornerImageId = ImageCache.load("game_ui28.png");
               menuButtonImageId = ImageCache.load("game_ui41.png");
               break;
            case 4:
               cornerImageId = ImageCache.load("game_ui28.png");
               borderImageId = ImageCache.load("game_ui17.png");
               titleImageId = ImageCache.load("game_ui15.png");
               ui8ImageId = ImageCache.load("ui8.png");
               ImageCache.loadQueued();
               // About dialog opens on its first page with next page as the right label.
               this.pageIndex = this.pageDirection = 0;
               dialog.setupText(4, null, 0, null, null, 16777215, 1, "兵器谱多情剑客无情剑|版权号1.0||某某工作室邮箱：|info@studio.example|电话：000-00000000", 4734774, null, "下一页", 4734774, null, defaultFont, 240, 280);
               dialog.setPadding(50, 0);
               GameState.resetOpenAnimation();
               break;
            case 5:
               cornerImageId = ImageCache.load("game_ui28.png");
               borderImageId = ImageCache.load("game_ui17.png");
               titleImageId = ImageCache.load("game_ui15.png");
               ui8ImageId = ImageCache.load("ui8.png");
               ImageCache.loadQueued();
               dialog.setupText(4, null, 0, null, null, 0, 1, "4.6键——左右移动|5键——攻击|在敌人背后5键绞杀|2键——跳跃|8键——下蹲|双击8键可以下跳|1，3键——斜跳|0，7，9键——技能|*键——小地图|一个是隐退多年的刺客，一个是惨遭灭族的女子，一场阴谋等待你去开启！众多关卡，海量敌人，华丽的特效，超爽的战斗！", 4734774, null, "下一页", 0, null, defaultFont, 240, 280);
               dialog.setPadding(30, 0);
               this.pageIndex = this.pageDirection = 0;
               GameState.resetOpenAnimation();
               break;
            case 7:
               GameState.resetOpenAnimation();
               break;
            case 8:
               // Skill intro starts on its first text with all three items unfinished.
               dialog.setupText(4, null, 0, null, null, 16777215, 0, Strings.skillTexts[0], 16777215, null, null, 16777215, null, defaultFont, 216, 60);
               dialog.setPosition(13, 225);
               jsImage0Id = ImageCache.load("js0.png");
               jsImage1Id = ImageCache.load("js1.png");
               jsImage2Id = ImageCache.load("js2.png");
               menuFrameImageId = ImageCache.load("menu_ui0");
               backgroundImageId = ImageCache.load("game_ui18.png");
               borderImageId = ImageCache.load("game_ui17.png");
               menuButtonImageId = ImageCache.load("game_ui41.png");
               skillSliderLevels = GraphicsUtil.fillInts(skillSliderLevels, 0);
               ImageCache.loadQueued();
               break;
            case 9:
               // Progress is reloaded so the records tabs show saved values.
               titleBarImageId = ImageCache.load("game_ui81");
               tabImageId = ImageCache.load("game_ui82");
               titleImageId = ImageCache.load("game_ui15");
               tabSelectImageId = ImageCache.load("game_ui63");
               cornerImageId = ImageCache.load("game_ui28.png");
               borderImageId = ImageCache.load("game_ui17.png");
               menuTab = 0;
               ImageCache.loadQueued();
               GameState.loadProgress();
               GameState.resetOpenAnimation();
               break;
            case 53:
               // Chapter select starts music and highlights the furthest unlocked chapter.
               updateMusic((byte)1);
               menuHeaderImageId = ImageCache.load("menu_ui6.png");
               titleImageId = ImageCache.load("game_ui15.png");
               sliderThumbImageId = ImageCache.load("game_ui37.png");
               selectorImageId = ImageCache.load("game_ui49.png");
               borderImageId = ImageCache.load("game_ui17.png");
               cornerImageId = ImageCache.load("game_ui28.png");
               selectedItemImageId = ImageCache.load("menu_ui5.png");
               itemImageId = ImageCache.load("menu_ui4.png");
               backgroundImageId = ImageCache.load("game_ui18.png");
               scrollImageId = ImageCache.load("menu_ui7.png");
               ImageCache.loadQueued();
               GameState.resetOpenAnimation();
               selectedIndex = GameState.unlockedChapter;
               break;
            case 67:
               dialog.setupText(4, null, 0, null, "qq游戏中心", 16777215, 2, "更多游戏在qq游戏中心", 16711680, "返回", "确定", 16777215, null, defaultFont, 240, 320);
               break;
            case 68:
               // Recommendation screen: positions the dialog and loads its frame images.
               purchaseState = 0;
               dialog.setPosition(2, 130);
               GameState.resetOpenAnimation();
               borderImageId = ImageCache.load("game_ui17");
               cornerImageId = ImageCache.load("game_ui28");
               backgroundImageId = ImageCache.load("game_ui18");
               ImageCache.loadQueued();
               break;
            case 90:
               // Connecting screen clears any earlier connect state; connectTimeout is reset only
               // when it times out.
               purchaseState = 0;
               pendingMessages = null;
               waitingConnect = false;
               GameState.resetOpenAnimation();
               borderImageId = ImageCache.load("game_ui17");
               cornerImageId = ImageCache.load("game_ui28");
               backgroundImageId = ImageCache.load("game_ui18");
               ImageCache.loadQueued();
               break;
            default:
               break;
         }

         // previousState is written only on a real change, so requesting the current state again
         // never overwrites it.
         this.previousState = state;
         state = nextState;
      }

      if(frameCounter < 2520) {
         ++frameCounter;
      } else {
         frameCounter = 0;
      }

      switch(state) {
         // soundEnabled follows the volume each frame, so volume 0 disables sound; updateMusic
         // then returns early, and silencing relies on the setVolume call made during input.
         case -16:
            GameState.animateOpen(320);
            if(volumeLevel > 0) {
               soundEnabled = true;
            }

            if(volumeLevel == 0) {
               soundEnabled = false;
            }

            updateMusic((byte)1);
            break;
         // State -10 only stops music each frame.
         case -10:
            updateMusic((byte)2);
            break;
         // While delayTicks is positive it counts down; on reaching 0 the game is disposed, every
         // cached image released and the frame loop told to stop.
         case -9:
            if(delayTicks > 0 && --delayTicks == 0) {
               if(game != null) {
                  game.dispose();
               }

               game = null;
               ImageCache.releaseAll();
               this.running = false;
            }
            break;
         case -8:
            updateMusic((byte)1);
            break;
         case -7:
            // Game logic step for play.
            game.tick();
            break;
         case -6:
            updateMusic((byte)1);
            break;
         case -5:
            updateMusic((byte)1);
            break;
         case -4:
            // load one queued image per frame, then move on
            if(this.loadIndex <= ImageCache.queuedCount) {
               ImageCache.loadQueuedAt(this.loadIndex);
               ++this.loadIndex;
               break;
            }

            // After indices 0 through queuedCount have been passed, one per frame, the
            // press-any-key screen follows.
            nextState = -5;
            break;
         case -2:
            // Every 30 ticks the previous logo is freed and the next one loaded at once: tick 0
            // loads logo1, tick 30 logo2, tick 60 logo3. When loadNow throws, the sequence ends
            // and the sound prompt opens.
            if(delayTicks % 30 == 0) {
               if(this.currentLogoId > -1) {
                  ImageCache.release(this.currentLogoId);
                  ImageCache.cleanup();
                  this.currentLogoId = -1;
               }

               this.currentLogoId = ImageCache.load("logo" + (delayTicks / 30 + 1));

               try {
                  ImageCache.loadNow(this.currentLogoId);
               } catch (Exception e) {
                  nextState = -3;
               }
            }

            ++delayTicks;
            break;
         case 3:
            GameState.animateOpen(320);
            break;
         case 4:
            updateMusic((byte)1);
            // falls through
         case 68:
            // About (after its music call) and the recommendation screen share the open animation.
            GameState.animateOpen(320);
            break;
         case 5:
            GameState.animateOpen(320);
            break;
         case 7:
            GameState.animateOpen(320);
            break;
         case 8:
            GameState.animateOpen(320);
            break;
         case 9:
            GameState.animateOpen(320);
            break;
         case 53:
            GameState.animateOpen(320);
            break;
         default:
            break;
      }

      graphics.setFont(defaultFont);
      switch(state) {
         // Settings draw: the screen is built in GameState's offscreen buffer and copied through a
         // clip band of height openHeight centred vertically, so it opens from the middle.
         case -16:
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            // For openHeight 160 the clip covers y 80 to 240.
            graphics.setClip(0, 320 - GameState.openHeight >> 1, 240, GameState.openHeight);
            GraphicsUtil.fillColor(GameState.bufferGraphics, 0, 0, 0, 240, 320);
            GameState.bufferGraphics.drawImage(ImageCache.images[backgroundImageId], 0, 0, 0);
            GameState.bufferGraphics.setFont(defaultFont);
            GameState.bufferGraphics.drawImage(ImageCache.images[titleImageId], 80, 18, 0);
            GameState.bufferGraphics.setColor(0);
            GameState.bufferGraphics.drawString("音量", 20, 65, 0);
            GameState.bufferGraphics.drawString("震动", 20, 145, 0);
            if(vibrationEnabled) {
               GameState.bufferGraphics.drawString("开启", 120, 145, 0);
            } else {
               GameState.bufferGraphics.drawString("关闭", 120, 145, 0);
            }

            if(GameState.openHeight >= 302) {
               GameState.bufferGraphics.drawImage(ImageCache.images[titleImageId], 75, 18, 0);
            }

            GameState.bufferGraphics.drawImage(ImageCache.images[sliderTrackImageId], 62, 68, 0);
            // Thumb x is 63 + 127 * volume / 10 and the fill width 127 * volume / 10: volume 5
            // gives a thumb at 126 and a 63-pixel fill, volume 10 a thumb at 190 and the full 127.
            GameState.bufferGraphics.drawImage(ImageCache.images[sliderThumbImageId], 127 * volumeLevel / 10 + 63, 44, 0);
            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[sliderFillImageId], 67, 73, 0, 0, 127 * volumeLevel / 10, 3);
            if(GameState.openHeight >= 300) {
               GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[ui8ImageId], 80, 20, 74, 0, 74, 19);
            }

            // arrowOffset counts 1..10 and then 0, moving the arrows outward frame by frame.
            if(++GameState.arrowOffset > 10) {
               GameState.arrowOffset = 0;
            }

            // Arrows for a row appear once the band reaches it: 320 - 67 = 253 pixels for the
            // volume row, 173 for the vibration row. Volume arrows sit at the screen edges,
            // vibration arrows beside its text.
            if(this.menuCursor == 0 && GameState.openHeight >= 320 - this.menuCursorY) {
               GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[arrowButtonImageId], 4 - GameState.arrowOffset, this.menuCursorY, 0, 0, 19, 13);
               GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[arrowButtonImageId], 210 + GameState.arrowOffset, this.menuCursorY, 19, 0, 19, 13);
            } else if(GameState.openHeight >= 320 - this.menuCursorY) {
               GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[arrowButtonImageId], 100 - GameState.arrowOffset, this.menuCursorY, 0, 0, 19, 13);
               GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[arrowButtonImageId], 162 + GameState.arrowOffset, this.menuCursorY, 19, 0, 19, 13);
            }

            graphics.drawImage(GameState.bufferImage, 0, 0, 0);
            // Border strips sit 5 pixels outside the top and bottom edges of the open band.
            graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) - 5, 0);
            graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) + GameState.openHeight - ImageCache.images[borderImageId].getHeight() + 5, 0);
            // The soft key is drawn only when the band is fully open.
            if(GameState.openHeight >= 320) {
               GameState.drawSoftKey(graphics, ImageCache.images[cornerImageId], 2);
            }
            break;
         case -9:
            drawSimpleDialog(graphics);
            break;
         case -8:
            // The panel image is loaded on the first draw and its id kept; this class never
            // releases it, so later visits reuse it.
            if(infoImageId == -1) {
               infoImageId = ImageCache.load("game_ui13");
            }

            ImageCache.loadQueued();
            GraphicsUtil.drawPanel(graphics, ImageCache.images[infoImageId], 40, 100, 54, 42, 160, 120);
            dialog.draw(graphics, 1);
            break;
         case -7:
            GameState.draw(graphics);
            break;
         case -6:
            // Main menu draw: background, then the art that entered on the press-any-key screen,
            // placed at 240 - slideX.
            graphics.drawImage(ImageCache.images[uiImage5Id], 0, 0, 0);
            graphics.drawImage(ImageCache.images[uiImage0Id], 240 - this.slideX, 280, 0);
            // slideY rises 50 per frame and is clamped to 232 on the fifth frame from 0; from then
            // on the arrows, the moving image and the entry label are drawn.
            this.slideY += 50;
            if(this.slideY > 232) {
               this.slideY = 232;
               blinkPhase = (blinkPhase + 1) % 4;
               if(blinkPhase == 0) {
                  blinkPhase = -4;
               }

               graphics.drawImage(ImageCache.images[uiImage2Id], 24 + this.slideOffset, 280, 0);
               this.slideOffset += 50;
               if(this.slideOffset > 500) {
                  this.slideOffset = 500;
               }

               GraphicsUtil.drawRegion(graphics, ImageCache.images[uiImage6Id], 46 - blinkPhase, 284, 0, 0, 25, 17);
               GraphicsUtil.drawRegion(graphics, ImageCache.images[uiImage6Id], 184 + blinkPhase, 284, 25, 0, 25, 17);
               // The label strip holds one 15-pixel row per action code, so code 9 is read from y
               // 135.
               GraphicsUtil.drawRegion(graphics, ImageCache.images[uiImage1Id], (240 - ImageCache.images[uiImage1Id].getWidth() >> 1) + 5, 285, 0, this.menuOrder[this.menuOrderIndex] * 15, 240 - ImageCache.images[uiImage1Id].getWidth(), 15);
            }

            // The side panel drops 10 pixels per frame until it rests at y 55.
            this.panelY += 10;
            if(this.panelY > 45) {
               this.panelY = 45;
            }

            graphics.setClip(0, 0, 240, 320);
            // uiImage4 sits just left of slideX and rises with slideY.
            graphics.drawImage(ImageCache.images[uiImage4Id], -ImageCache.images[uiImage4Id].getWidth() + this.slideX - 5, 240 - this.slideY, 0);
            graphics.drawImage(ImageCache.images[uiImage3Id], 187, 10 + this.panelY, 0);
            break;
         case -5:
            graphics.drawImage(ImageCache.images[uiImage5Id], 0, 0, 0);
            graphics.drawImage(ImageCache.images[uiImage0Id], 240 - this.slideX, 280, 0);
            // slideX reaches 240 on the sixth frame from 0, which already enables input, but this
            // block draws only once it has exceeded 240, from the seventh frame.
            this.slideX += 40;
            if(this.slideX > 240) {
               this.slideX = 240;
               --this.panelY;
               if(this.panelY < 1) {
                  this.panelY = 1;
               }

               graphics.drawImage(ImageCache.images[uiImage2Id], 24 + this.slideOffset, 280, 0);
               this.slideOffset += 50;
               if(this.slideOffset > 500) {
                  this.slideOffset = 500;
               }

               // A double-size copy of uiImage3 shows until panelY has counted down to 1, one step
               // per frame; from the start value 3 that is one frame.
               Image scaled = GraphicsUtil.scale(ImageCache.images[uiImage3Id], ImageCache.images[uiImage3Id].getWidth() << 1, ImageCache.images[uiImage3Id].getHeight() << 1);
               if(this.panelY == 1) {
                  graphics.drawImage(ImageCache.images[uiImage3Id], 187, 10, 0);
               } else {
                  graphics.drawImage(scaled, 187, 10, 0);
               }

               ++this.blinkCounter;
               // The prompt shows on counts 1 to 4 of each 11-frame cycle.
               if(this.blinkCounter > 0 && this.blinkCounter < 5) {
                  graphics.setFont(defaultFont);
                  GraphicsUtil.drawOutlined(graphics, "按任意键继续", 120, 302, Graphics.TOP | Graphics.HCENTER, 16777215, 0);
               }

               if(this.blinkCounter > 10) {
                  this.blinkCounter = 0;
               }
            }

            graphics.drawImage(ImageCache.images[uiImage4Id], -ImageCache.images[uiImage4Id].getWidth() + this.slideX - 5, 200, 0);
            break;
         case -4:
            GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
            graphics.setFont(defaultFont);
            // The bar is given loadIndex, the number of queue entries loaded so far.
            GraphicsUtil.drawProgressBar(graphics, 34, 280, 172, 5, 0, 16777215, 16777215, this.loadIndex, 0);
            break;
         case -3:
            GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
            dialog.draw(graphics, 1);
            break;
         case -2:
            // The logo is centred on white; its id was set by the update step earlier in the same
            // frame.
            if(ImageCache.images[this.currentLogoId] != null) {
               graphics.setColor(16777215);
               graphics.fillRect(0, 0, 240, 320);
               graphics.drawImage(ImageCache.images[this.currentLogoId], 240 - ImageCache.images[this.currentLogoId].getWidth() >> 1, 320 - ImageCache.images[this.currentLogoId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }
            break;
         case 3:
            drawIntro(graphics);
            break;
         // About draw, same open-band scheme as settings with a title and the paged dialog.
         case 4:
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setClip(0, 320 - GameState.openHeight >> 1, 240, GameState.openHeight);
            GraphicsUtil.fillColor(GameState.bufferGraphics, 0, 0, 0, 240, 320);
            GameState.bufferGraphics.drawImage(ImageCache.images[backgroundImageId], 0, 0, 0);
            GameState.bufferGraphics.drawImage(ImageCache.images[titleImageId], 75, 18, 0);
            GameState.bufferGraphics.setFont(titleFont);
            GraphicsUtil.drawOutlined(GameState.bufferGraphics, "关于信息", 120, 18, Graphics.TOP | Graphics.HCENTER, 3547921, 8482879);
            dialog.draw(GameState.bufferGraphics, 1);
            graphics.drawImage(GameState.bufferImage, 0, 0, 0);
            graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) - 5, 0);
            graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) + GameState.openHeight - ImageCache.images[borderImageId].getHeight() + 5, 0);
            if(GameState.openHeight >= 320) {
               GameState.drawSoftKey(graphics, ImageCache.images[cornerImageId], 2);
            }
            break;
         case 5:
            graphics.setClip(0, 0, 240, 320);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setClip(0, 320 - GameState.openHeight >> 1, 240, GameState.openHeight);
            GraphicsUtil.fillColor(GameState.bufferGraphics, 0, 0, 0, 240, 320);
            GameState.bufferGraphics.drawImage(ImageCache.images[backgroundImageId], 0, 0, 0);
            GameState.bufferGraphics.drawImage(ImageCache.images[titleImageId], 75, 18, 0);
            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[ui8ImageId], 80, 20, 74, 20, 74, 19);
            dialog.draw(GameState.bufferGraphics, 1);
            graphics.drawImage(GameState.bufferImage, 0, 0, 0);
            graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) - 5, 0);
            graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) + GameState.openHeight - ImageCache.images[borderImageId].getHeight() + 5, 0);
            if(GameState.openHeight >= 320) {
               GameState.drawSoftKey(graphics, ImageCache.images[cornerImageId], 2);
            }
            break;
         case 7:
            drawChapterStart(graphics);
            break;
         case 8:
            drawSkillIntro(graphics);
            break;
         case 9:
            drawScoreScreen(graphics);
            break;
         case 53:
            drawChapterSelect(graphics);
            break;
         // Pause screen text: game paused, press any key.
         case 66:
            GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.drawString("游戏暂停中", 120, 160, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("按任意键继续", 120, 200, Graphics.TOP | Graphics.HCENTER);
            break;
         case 67:
            GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
            dialog.draw(graphics, 1);
            break;
         // Recommendation draw: open band, title, blinking arrows on both sides and the dialog,
         // with the two labels once fully open.
         case 68:
            GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
            graphics.setClip(0, 320 - GameState.openHeight >> 1, 240, GameState.openHeight);
            GraphicsUtil.fillColor(GameState.bufferGraphics, 0, 0, 0, 240, 320);
            GameState.bufferGraphics.drawImage(ImageCache.images[backgroundImageId], 0, 0, 0);
            GameState.bufferGraphics.setFont(titleFont);
            GraphicsUtil.drawOutlined(GameState.bufferGraphics, "精彩推荐", 240 - GameState.bufferGraphics.getFont().stringWidth("精彩推荐") >> 1, 20, 0, 6310448, 14467415);
            blinkPhase = (blinkPhase + 1) % 4;
            if(blinkPhase == 0) {
               blinkPhase = -4;
            }

            GraphicsUtil.drawOutlined(GameState.bufferGraphics, "<<", 50 - blinkPhase, 100, 0, 6310448, 14467415);
            GraphicsUtil.drawOutlined(GameState.bufferGraphics, ">>", 190 - GameState.bufferGraphics.getFont().stringWidth(">>") + blinkPhase, 100, 0, 6310448, 14467415);
            dialog.draw(GameState.bufferGraphics, 1);
            graphics.drawImage(GameState.bufferImage, 0, 0, 0);
            graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) - 5, 0);
            graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) + GameState.openHeight - ImageCache.images[borderImageId].getHeight() + 5, 0);
            if(GameState.openHeight >= 320) {
               drawBottomBar(graphics, defaultFont, 0, "下载", "返回");
            }
            break;
         // Each drawn frame counts one; past 150 frames, about 7.5 s at the loop's 50 ms, the
         // failure text is shown for that single frame and the menu is requested.
         case 90:
            ++connectTimeout;
            GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.fillRect(0, 145, 240, 30);
            graphics.setColor(16777215);
            String message;
            if(connectTimeout > 150) {
               message = "连接中失败";
               connectTimeout = 0;
               nextState = -6;
            } else {
               message = "连接中.......";
            }

            // Centred horizontally at 120 and vertically at (320 - font height) / 2.
            graphics.drawString(message, 120, 320 - defaultFont.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
            break;
         default:
            break;
      }

      // Must stay last: clears the press and release edges this frame's handlers have seen.
      endFrameKeys();
   }

   /**
    * Draws two soft-key labels in a strip above the bottom edge, the left one at x 0 and the right
    * one aligned to end at x 240; the clip strip is the font height plus 3 tall.
    */
   private static void drawBottomBar(Graphics graphics, Font font, int offset, String left, String right) {
      graphics.setClip(0, 320 - font.getHeight() - 20, 240, font.getHeight() + 3);
      graphics.setFont(font);
      graphics.setColor(0);
      graphics.drawString(left, 0, 320 - font.getHeight() - 15, 0);
      graphics.drawString(right, 240 - font.stringWidth(right), 320 - font.getHeight() - 15, 0);
   }

   /**
    * Repeats are ignored: a mask already in keysDown is not added to keysPressed again until
    * released, so holding a key yields one press edge.
    */
   public final void keyPressed(int keyCode) {
      int mask = KeyMapper.map(keyCode);
      if((keysDown & mask) == 0) {
         keysPressed |= mask;
         keysDown |= mask;
      }

   }

   /**
    * XOR clears the bit because it is known to be set here; the release goes into both release
    * masks. A release without a matching down bit, for example after clearKeyState, is ignored.
    */
   public final void keyReleased(int keyCode) {
      int mask = KeyMapper.map(keyCode);
      if((keysDown & mask) != 0) {
         keysDown ^= mask;
         keysReleasedMask |= mask;
         keysReleasedFrame |= mask;
      }

   }

   /**
    * Forgets every key, including held ones, so a key held across a screen change has to be
    * pressed again to count.
    */
   public static void clearKeyState() {
      keysPressed = 0;
      keysDown = 0;
      keysReleasedFrame = 0;
      keysReleasedMask = 0;
   }

   /**
    * Keys released during this frame leave keysDown even if pressed again within it, and all edges
    * reset for the next frame.
    */
   private static void endFrameKeys() {
      keysDown &= ~keysReleasedFrame;
      keysPressed = 0;
      keysReleasedFrame = 0;
      keysReleasedMask = 0;
   }

   private static boolean hasKeyPressed() {
      return keysPressed != 0;
   }

   public static boolean noKeysHeld() {
      return keysDown == 0;
   }

   /**
    * True during the first paint after the press, since endFrameKeys clears keysPressed at the end
    * of that paint.
    */
   public static boolean isKeyPressed(int mask) {
      return (keysPressed & mask) != 0;
   }

   /**
    * Level test: true from press until release or until clearKeyState.
    */
   public static boolean isKeyHeld(int mask) {
      return (keysDown & mask) != 0;
   }

   /**
    * Edge test for releases seen during the current frame.
    */
   public static boolean wasKeyReleased(int mask) {
      return (keysReleasedFrame & mask) != 0;
   }

   /**
    * Draws the intro screen of state 3: items 0 and 2 fade in, item 1 slides in beside the title
    * art and animated widget, and the fourth image is always shown. Only the sliderCursor item
    * animates; later items stay hidden until reached and finished items are drawn plain.
    * Everything goes to the offscreen buffer, then through the open band.
    */
   private static void drawIntro(Graphics graphics) {
      // The first call after entering state 3 creates the title widget and loads every queued
      // image, including those queued on entry.
      if(titleArtImageId == -1) {
         titleArtImageId = ImageCache.load("title7");
         Animation animation = new Animation();
         animation.setFrames(1, new short[]{411});
         titleWidget = new Widget();
         titleWidget.spriteId = 411;
         titleWidget.setAnimation(animation);
         titleWidget.x = 120;
         titleWidget.y = 140;
         titleWidget.setMode(2);
         ImageCache.loadQueued();
      }

      GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
      graphics.setClip(0, 320 - GameState.openHeight >> 1, 240, GameState.openHeight);
      GraphicsUtil.fillColor(GameState.bufferGraphics, 0, 0, 0, 240, 320);
      GameState.bufferGraphics.drawImage(ImageCache.images[backgroundImageId], 0, 0, 0);
      // The three intro items plus a fixed bottom image.
      int[] imageIds = new int[]{menuItem1ImageId, menuItem2ImageId, menuItem3ImageId, menuButtonImageId};

      for(int i = 0; i < 4; ++i) {
         int imageId = imageIds[i];
         if(i < 3) {
            if(i == 1) {
               // the second item slides in together with the title animation
               if(sliderLevels[i] >= 255) {
                  // Finished: item at its final offset of 80, with the title art at -80.
                  GameState.bufferGraphics.setClip(12, 0, 216, 320);
                  GameState.bufferGraphics.drawImage(ImageCache.images[imageId], 228 - ImageCache.images[imageId].getWidth() + 80, 28 + i * 65, 0);
                  titleWidget.advance(1, true);
                  titleWidget.draw(GameState.bufferGraphics, 0, 0);
                  GameState.bufferGraphics.setClip(12, 0, 216, 320);
                  GameState.bufferGraphics.drawImage(ImageCache.images[titleArtImageId], -80, 28 + i * 65 + 32, 0);
                  continue;
               }

               if(i == sliderCursor) {
                  // Item 1 advances one step per frame; once past 80 it is drawn at offset 80, so
                  // the visible slide ends long before the level reaches 255 after 255 frames.
                  sliderLevels[sliderCursor]++;
                  if(sliderLevels[sliderCursor] > 255) {
                     sliderLevels[sliderCursor] = 255;
                  }

                  if(sliderLevels[i] > 80) {
                     GameState.bufferGraphics.setClip(12, 0, 216, 320);
                     GameState.bufferGraphics.drawImage(ImageCache.images[imageId], 228 - ImageCache.images[imageId].getWidth() + 80, 28 + i * 65, 0);
                     titleWidget.advance(1, true);
                     titleWidget.draw(GameState.bufferGraphics, 0, 0);
                     GameState.bufferGraphics.setClip(12, 0, 216, 320);
                     GameState.bufferGraphics.drawImage(ImageCache.images[titleArtImageId], -80, 28 + i * 65 + 32, 0);
                     continue;
                  }

                  GameState.bufferGraphics.setClip(12, 0, 216, 320);
                  // Before that, the item moves right by the level while the title art moves left
                  // by the same amount.
                  GameState.bufferGraphics.drawImage(ImageCache.images[imageId], 228 - ImageCache.images[imageId].getWidth() + sliderLevels[i], 28 + i * 65, 0);
                  titleWidget.advance(1, true);
                  titleWidget.draw(GameState.bufferGraphics, 0, 0);
                  GameState.bufferGraphics.setClip(12, 0, 216, 320);
                  GameState.bufferGraphics.drawImage(ImageCache.images[titleArtImageId], -sliderLevels[i], 28 + i * 65 + 32, 0);
               }
               continue;
            }

            if(sliderLevels[i] < 255) {
               if(i == sliderCursor) {
                  // Items 0 and 2 gain 8 alpha per frame and are finished after 32 frames.
                  sliderLevels[sliderCursor] += 8;
                  if(sliderLevels[sliderCursor] > 255) {
                     sliderLevels[sliderCursor] = 255;
                  }

                  GraphicsUtil.drawAlpha(GameState.bufferGraphics, ImageCache.images[imageId], 240 - ImageCache.images[imageId].getWidth() >> 1, 28 + i * 65, sliderLevels[sliderCursor]);
               }
               continue;
            }
         }

         // Finished items and the bottom image are drawn centred without clipping.
         GameState.bufferGraphics.setClip(0, 0, 240, 320);
         GameState.bufferGraphics.drawImage(ImageCache.images[imageId], 240 - ImageCache.images[imageId].getWidth() >> 1, 28 + i * 65, 0);
      }

      dialog.draw(GameState.bufferGraphics, 1);
      graphics.drawImage(GameState.bufferImage, 0, 0, 0);
      graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) - 5, 0);
      graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) + GameState.openHeight - ImageCache.images[borderImageId].getHeight() + 5, 0);
      if(GameState.openHeight >= 320) {
         // The bottom frame is split at half its width plus 9: the left part is pinned to x 0 and
         // the right part ends at x 240. For a 100-pixel image the left 59 pixels go to x 0 and
         // the right 41 to x 199.
         GraphicsUtil.drawRegion(graphics, ImageCache.images[menuFrameImageId], 0, 320 - ImageCache.images[menuFrameImageId].getHeight(), 0, 0, (ImageCache.images[menuFrameImageId].getWidth() >> 1) + 9, ImageCache.images[menuFrameImageId].getHeight());
         GraphicsUtil.drawRegion(graphics, ImageCache.images[menuFrameImageId], 240 - (ImageCache.images[menuFrameImageId].getWidth() >> 1) + 9, 320 - ImageCache.images[menuFrameImageId].getHeight(), (ImageCache.images[menuFrameImageId].getWidth() >> 1) + 9, 0, (ImageCache.images[menuFrameImageId].getWidth() >> 1) - 9, ImageCache.images[menuFrameImageId].getHeight());
      }

   }

   /**
    * Records screen of state 9: header, a tab bar whose highlight moves 100 pixels per tab, then
    * either the ten chapter lines or the stat totals.
    */
   private static void drawScoreScreen(Graphics graphics) {
      GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
      graphics.setClip(0, 320 - GameState.openHeight >> 1, 240, GameState.openHeight);
      GraphicsUtil.fillColor(GameState.bufferGraphics, 0, 0, 0, 240, 320);
      GameState.bufferGraphics.drawImage(ImageCache.images[backgroundImageId], 0, 0, 0);
      GameState.bufferGraphics.setColor(7297091);
      GameState.bufferGraphics.drawLine(0, 80, 240, 80);
      GameState.bufferGraphics.drawImage(ImageCache.images[titleImageId], 240 - ImageCache.images[titleImageId].getWidth() >> 1, 22, 0);
      GameState.bufferGraphics.drawImage(ImageCache.images[titleBarImageId], 120, 18, Graphics.TOP | Graphics.HCENTER);
      GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[tabSelectImageId], 37 + menuTab * 100, 46, 0, 0, 56, 18);
      GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[tabSelectImageId], 37 + menuTab * 100, 59, 0, 25, 30, 38);
      GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[tabSelectImageId], 59 + menuTab * 100, 64, 35, 15, 21, 15);
      // The tab strip has two rows 18 pixels apart; the left tab reads row menuTab and the right
      // tab the other row, so the two swap whenever the tab changes.
      GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[tabImageId], 37, 51, 0, menuTab * 18, 68, 18);
      GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[tabImageId], 136, 51, 68, 18 - menuTab * 18, 68, 18);
      GameState.bufferGraphics.setClip(0, 0, 240, 320);
      GameState.bufferGraphics.setFont(bodyFont);
      GameState.bufferGraphics.setColor(4734774);
      short[] values;
      int i;
      String line;
      switch(menuTab) {
         case 0:
            for(i = 0; i < 10; ++i) {
               // Chapter i uses the label pair at 2i and 2i + 1 plus scoreLabels[i]; lines are one
               // font height apart from y 83.
               line = "第" + Strings.chapterLabels[i << 1] + "章" + "         " + Strings.chapterLabels[(i << 1) + 1] + "         " + scoreLabels[i];
               GameState.bufferGraphics.drawString(line, 10, 83 + i * GameState.bufferGraphics.getFont().getHeight(), 0);
            }
            break;
         case 1:
            // Needs Strings.statLabels to have at least six entries, since indices 0 to 5 are
            // written; lines are spaced by font height plus 10.
            values = new short[Strings.statLabels.length];
            values[0] = GameState.killTotal;
            values[1] = GameState.comboTotal;
            values[2] = GameState.deathTotal;
            values[3] = GameState.itemTotal;
            values[4] = GameState.skillTotal;
            values[5] = GameState.clearTotal;

            for(i = 0; i < Strings.statLabels.length; ++i) {
               line = Strings.statLabels[i] + "             " + values[i];
               GameState.bufferGraphics.drawString(line, 10, 83 + i * (GameState.bufferGraphics.getFont().getHeight() + 10), 0);
            }
            break;
         default:
            break;
      }

      graphics.drawImage(GameState.bufferImage, 0, 0, 0);
      graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) - 5, 0);
      graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) + GameState.openHeight - ImageCache.images[borderImageId].getHeight() + 5, 0);
      if(GameState.openHeight >= 320) {
         GameState.drawSoftKey(graphics, ImageCache.images[cornerImageId], 2);
      }

   }

   /**
    * Skill intro draw for state 8: same layout as the intro, with the three js images in order 1,
    * 0, 2 plus the bottom image. The cursor item fades in by 8 alpha per frame, skillSliderLevels
    * decides which items are finished, and items not yet reached are not drawn.
    */
   private static void drawSkillIntro(Graphics graphics) {
      GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
      graphics.setClip(0, 320 - GameState.openHeight >> 1, 240, GameState.openHeight);
      GraphicsUtil.fillColor(GameState.bufferGraphics, 0, 0, 0, 240, 320);
      GameState.bufferGraphics.drawImage(ImageCache.images[backgroundImageId], 0, 0, 0);
      int[] imageIds = new int[]{jsImage1Id, jsImage0Id, jsImage2Id, menuButtonImageId};

      for(int i = 0; i < 4; ++i) {
         int imageId = imageIds[i];
         if(i < 3 && skillSliderLevels[i] < 255) {
            if(i == skillSliderCursor) {
               skillSliderLevels[skillSliderCursor] += 8;
               if(skillSliderLevels[skillSliderCursor] > 255) {
                  skillSliderLevels[skillSliderCursor] = 255;
               }

               GraphicsUtil.drawAlpha(GameState.bufferGraphics, ImageCache.images[imageId], 240 - ImageCache.images[imageId].getWidth() >> 1, 28 + i * 65, skillSliderLevels[skillSliderCursor]);
            }
         } else {
            GameState.bufferGraphics.setClip(0, 0, 240, 320);
            GameState.bufferGraphics.drawImage(ImageCache.images[imageId], 240 - ImageCache.images[imageId].getWidth() >> 1, 28 + i * 65, 0);
         }
      }

      dialog.draw(GameState.bufferGraphics, 1);
      graphics.drawImage(GameState.bufferImage, 0, 0, 0);
      graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) - 5, 0);
      graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) + GameState.openHeight - ImageCache.images[borderImageId].getHeight() + 5, 0);
      if(GameState.openHeight >= 320) {
         GraphicsUtil.drawRegion(graphics, ImageCache.images[menuFrameImageId], 0, 320 - ImageCache.images[menuFrameImageId].getHeight(), 0, 0, (ImageCache.images[menuFrameImageId].getWidth() >> 1) + 9, ImageCache.images[menuFrameImageId].getHeight());
         GraphicsUtil.drawRegion(graphics, ImageCache.images[menuFrameImageId], 240 - (ImageCache.images[menuFrameImageId].getWidth() >> 1) + 9, 320 - ImageCache.images[menuFrameImageId].getHeight(), (ImageCache.images[menuFrameImageId].getWidth() >> 1) + 9, 0, (ImageCache.images[menuFrameImageId].getWidth() >> 1) - 9, ImageCache.images[menuFrameImageId].getHeight());
      }

   }

   /**
    * Chapter select draw for state 53: one 21-pixel row per chapter from y 70; unlocked rows use
    * regions of the selected or normal item image, locked rows the normal image with a fixed last
    * piece, and a thumb marks the selected row.
    */
   private static void drawChapterSelect(Graphics graphics) {
      GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
      graphics.setClip(0, 320 - GameState.openHeight >> 1, 240, GameState.openHeight);
      GraphicsUtil.fillColor(GameState.bufferGraphics, 0, 0, 0, 240, 320);
      GameState.bufferGraphics.drawImage(ImageCache.images[backgroundImageId], 0, 0, 0);
      GameState.bufferGraphics.drawImage(ImageCache.images[titleImageId], (240 - ImageCache.images[titleImageId].getWidth() >> 1) + 5, 20, 0);
      GameState.bufferGraphics.drawImage(ImageCache.images[menuHeaderImageId], 240 - ImageCache.images[menuHeaderImageId].getWidth() >> 1, 22, 0);
      GameState.bufferGraphics.drawImage(ImageCache.images[selectorImageId], 240 - ImageCache.images[selectorImageId].getWidth() >> 1, 70 + selectedIndex * 21, 0);

      int i;
      int imageId;
      for(i = 0; i <= GameState.unlockedChapter; ++i) {
         if(selectedIndex == i) {
            imageId = selectedItemImageId;
         } else {
            imageId = itemImageId;
         }

         // Each row is assembled from pieces of one strip; the second piece for chapter i is at x
         // 46 + 22i in the top cell row for i below 6, else at x 4 + 22(i - 6) one row lower, so
         // chapter 7 reads x 26, y 22.
         GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[imageId], 45, 70 + i * 21, 4, 2, 22, 22);
         if(i < 6) {
            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[imageId], 60, 70 + i * 21, 46 + i * 22, 2, 22, 22);
         } else {
            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[imageId], 60, 70 + i * 21, 4 + (i - 6) * 22, 22, 22, 22);
         }

         // The wide piece comes from y 22, 44 or 66 depending on the chapter range; chapter 3
         // reads x 44, y 44.
         if(i < 2) {
            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[imageId], 148, 68 + i * 21, 90 + i * 44, 22, 44, 22);
         } else if(i >= 2 && i <= 5) {
            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[imageId], 148, 68 + i * 21, (i - 2) * 44, 44, 44, 22);
         } else {
            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[imageId], 148, 68 + i * 21, (i - 6) * 44, 66, 44, 22);
         }

         GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[imageId], 77, 70 + i * 21, 25, 2, 20, 22);
      }

      // chapters not yet unlocked
      for(i = GameState.unlockedChapter + 1; i < 10; ++i) {
         GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 45, 70 + i * 21, 4, 2, 22, 22);
         if(i < 6) {
            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 60, 70 + i * 21, 46 + i * 22, 2, 22, 22);
         } else {
            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 60, 70 + i * 21, 4 + (i - 6) * 22, 22, 22, 22);
         }

         GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 77, 70 + i * 21, 25, 2, 20, 22);
         GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 156, 78 + i * 21, 55, 122, 44, 22);
      }

      // The clip limits the thumb to its own size at x 202.
      GameState.bufferGraphics.setClip(202, 55 + selectedIndex * 21, ImageCache.images[sliderThumbImageId].getWidth(), ImageCache.images[sliderThumbImageId].getHeight());
      GameState.bufferGraphics.drawImage(ImageCache.images[sliderThumbImageId], 202, 55 + selectedIndex * 21, 0);
      graphics.drawImage(GameState.bufferImage, 0, 0, 0);
      graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) - 5, 0);
      graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) + GameState.openHeight - ImageCache.images[borderImageId].getHeight() + 5, 0);
      if(GameState.openHeight >= 320) {
         GameState.drawSoftKey(graphics, ImageCache.images[cornerImageId], 1);
         GameState.drawSoftKey(graphics, ImageCache.images[cornerImageId], 2);
      }

   }

   /**
    * Start-chapter draw for state 7: only the selected chapter's header, built with the same
    * region layout as chapter select at a fixed position, then the scroll markers, a separator
    * line, and the name and description dialogs prepared when chapter select was left.
    */
   private static void drawChapterStart(Graphics graphics) {
      GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
      graphics.setClip(0, 320 - GameState.openHeight >> 1, 240, GameState.openHeight);
      GraphicsUtil.fillColor(GameState.bufferGraphics, 0, 0, 0, 240, 320);
      GameState.bufferGraphics.drawImage(ImageCache.images[backgroundImageId], 0, 0, 0);

      for(int i = 0; i < 10; ++i) {
         if(selectedIndex == i) {
            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 69, 27, 4, 2, 22, 22);
            if(i < 6) {
               GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 84, 27, 46 + i * 22, 2, 22, 22);
            } else {
               GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 84, 27, 4 + (i - 6) * 22, 22, 22, 22);
            }

            if(i < 2) {
               GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 136, 25, 90 + i * 44, 22, 44, 22);
            } else if(i >= 2 && i <= 5) {
               GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 136, 25, (i - 2) * 44, 44, 44, 22);
            } else {
               GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 136, 25, (i - 6) * 44, 66, 44, 22);
            }

            GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[itemImageId], 101, 27, 25, 2, 20, 22);
         }
      }

      GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[scrollImageId], 24, 73, 0, 0, 54, 17);
      GraphicsUtil.drawRegion(GameState.bufferGraphics, ImageCache.images[scrollImageId], 24, 230, 0, 17, 54, 17);
      // The separator is drawn through a 2-pixel clip at y 55.
      GameState.bufferGraphics.setClip(9, 55, 229, 2);
      GameState.bufferGraphics.setColor(7231555);
      GameState.bufferGraphics.drawLine(9, 55, 229, 55);
      GameState.bufferGraphics.setClip(0, 0, 240, 320);
      dialog.draw(GameState.bufferGraphics, 1);
      GameState.bufferGraphics.setClip(0, 0, 240, 320);
      GameState.bufferGraphics.setFont(bodyFont);
      // hintDialog is drawn after bodyFont is set on the buffer.
      hintDialog.draw(GameState.bufferGraphics, 1);
      graphics.drawImage(GameState.bufferImage, 0, 0, 0);
      graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) - 5, 0);
      graphics.drawImage(ImageCache.images[borderImageId], 0, (320 - GameState.openHeight >> 1) + GameState.openHeight - ImageCache.images[borderImageId].getHeight() + 5, 0);
      if(GameState.openHeight >= 320) {
         GameState.drawSoftKey(graphics, ImageCache.images[cornerImageId], 1);
         GameState.drawSoftKey(graphics, ImageCache.images[cornerImageId], 2);
      }

   }

   /**
    * Input for state 7: 64 returns to chapter select; a confirm key picks the selected chapter's
    * first stage, gives a fresh loadout when starting chapter 0 with nothing else unlocked, resets
    * every per-run counter and flag, saves, and requests play with phase 40. step records how far
    * it got for the debug print if anything throws.
    */
   private static void startGameFromSelection() {
      int step = 0;

      try {
         step = 1;
         if(isKeyPressed(64)) {
            nextState = 53;
         }

         step = 2;
         if(isKeyPressed(128) || isKeyPressed(32)) {
            switch(selectedIndex) {
               // Chapter to first stage: 0, 8, 15, 24, 31, 42, 48, 56, 64, 73; chapters 8 and 9
               // also set finalChapter to false and true.
               case 0:
                  GameState.stage = 0;
                  if(GameState.unlockedChapter == 0) {
                     GameState.mapVisible = false;
                     GameState.cutsceneActive = false;
                     GameState.weaponLevels[0] = 8;
                     // Stats come from the level: level 1 gives 570, 570, 88, 88, the current
                     // stats[4], 250, 40 and 154, the sixth following the same 250 + (L - 1)(L -
                     // 2) * 20 rule as level-ups.
                     Entities.player.setStats(550 + Entities.player.level * 20, 550 + Entities.player.level * 20, 80 + (Entities.player.level << 3), 80 + (Entities.player.level << 3), Entities.player.stats[4], 250 + (Entities.player.level - 1) * (Entities.player.level - 2) * 20, 30 + Entities.player.level * 10, 150 + (Entities.player.level << 2));
                     GameState.skillSlots[0] = 29;
                     GameState.skillSlots[1] = 8;
                     GameState.skillSlots[2] = 33;
                     GameState.quickSkills = new byte[5];
                     GameState.quickSkills[1] = 9;
                     // Index 0 of each new quick-skill array keeps its default 0; slots 3 and 4
                     // get -1.
                     GameState.quickSkills[2] = 7;
                     GameState.quickSkills[3] = -1;
                     GameState.quickSkills[4] = -1;
                     GameState.savedQuickSkills = new byte[5];
                     GameState.savedQuickSkills[1] = 9;
                     GameState.savedQuickSkills[2] = 7;
                     GameState.savedQuickSkills[3] = -1;
                     GameState.savedQuickSkills[4] = -1;
                     GameState.unlockedMask[0] = 511;
                     GameState.ownedSkills[GameState.skillIndex(29)] = true;
                     GameState.ownedSkills[GameState.skillIndex(8)] = true;
                     GameState.ownedSkills[GameState.skillIndex(33)] = true;
                     GameState.ownedSkills[GameState.skillIndex(7)] = true;
                     GameState.ownedSkills[GameState.skillIndex(32)] = true;
                  }
                  break;
               case 1:
                  GameState.stage = 8;
                  break;
               case 2:
                  GameState.stage = 15;
                  break;
               case 3:
                  GameState.stage = 24;
                  break;
               case 4:
                  GameState.stage = 31;
                  break;
               case 5:
                  GameState.stage = 42;
                  break;
               case 6:
                  GameState.stage = 48;
                  break;
               case 7:
                  GameState.stage = 56;
                  break;
               case 8:
                  GameState.finalChapter = false;
                  GameState.stage = 64;
                  break;
               case 9:
                  GameState.finalChapter = true;
                  GameState.stage = 73;
                  break;
               default:
                  break;
            }

            // Stage records go back to -2, as in the constructor.
            for(int i = 0; i < GameState.stageRecords.length; ++i) {
               for(int j = 0; j < GameState.stageRecords[i].length; ++j) {
                  GameState.stageRecords[i][j] = GraphicsUtil.fillBytes(GameState.stageRecords[i][j], (byte)-2);
               }
            }

            GameState.stageScores = GraphicsUtil.fillInts(GameState.stageScores, 0);
            GameState.playTime = 0L;
            GameState.hasCheckpoint = false;
            // Refills stats[0] and stats[2] from stats[1] and stats[3].
            Entities.player.stats[0] = Entities.player.stats[1];
            Entities.player.stats[2] = Entities.player.stats[3];
            GameState.score = 0;
            GameState.bossSpawned = false;
            GameState.bossDefeated = false;
            GameState.bossTimer = 0;
            GameState.mapVisible = false;
            GameState.cutsceneActive = false;
            GameState.gateOpen = false;
            GameState.hintShown = false;
            GameState.warningShown = false;
            GameState.shakeX = 0;
            GameState.shakeY = 0;
            GameState.shakeTime = 0;
            GameState.flashTime = 0;
            GameState.hitCount = 0;
            GameState.killCount = 0;
            Entities.activeEffects = GraphicsUtil.fillInts(Entities.activeEffects, -1);
            GameState.saveProgress();
            selectedIndex = (byte)GameState.chapter;
            nextState = -7;
            GameState.nextPhase = 40;
            // The map index is the first column of the stage's row in Resources.stageTable.
            GameState.mapIndex = (byte)Resources.stageTable[GameState.stage][0];
            GameState.cameraX = 0;
            GameState.cameraY = 0;
            GameState.frameIndex = 0;
            GameState.stageFlags = GraphicsUtil.fillBytes(GameState.stageFlags, (byte)0);
         }
      } catch (Exception e) {
         System.out.println("debug==" + step + "  " + e);
      }

   }

   /**
    * Full black background with the shared dialog on top, used by the exit confirm.
    */
   private static void drawSimpleDialog(Graphics graphics) {
      GraphicsUtil.fillColor(graphics, 0, 0, 0, 240, 320);
      dialog.draw(graphics, 1);
   }

   /**
    * Music control for every screen: 0 stops and rewinds, 2 stops and keeps the position, 1 starts
    * playback at the current volume. Stops act only while playing (musicState 1) and a start only
    * when not playing, so the per-frame calls with 1 do nothing once music runs. Nothing happens
    * at all while soundEnabled is false.
    */
   public static void updateMusic(byte action) {
      if(soundEnabled) {
         if(action == 0) {
            if(musicState == 1) {
               musicState = 2;
               music.stop();
               music.setTime(0L);
            }
         } else if(action == 2) {
            if(musicState == 1) {
               musicState = 2;
               music.stop();
            }
         } else if(action == 1 && musicState != 1) {
            music.setVolume(volumeLevel);
            // Tracks up to 7 pass -1 to play, higher tracks pass 1.
            if(music.trackId <= 7) {
               music.play(-1);
            } else {
               music.play(1);
            }

            musicState = 1;
         }

      }
   }
}
