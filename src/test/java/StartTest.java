/*
 * Checks the launch and the answers to the sound prompt. The first test checks the launch states
 * and logo ticks that Phone.start records while it waits for the prompt. The other tests reopen
 * the prompt, give each answer, and check the sound settings and the prologue that follows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
   @Test
   public void threeLogosThenTheSoundPrompt() throws Exception {
      Phone.start();
      assertTrue(Phone.launchStates.contains(new Integer(-2)));
      assertEquals(new Integer(-3), Phone.launchStates.lastElement());
      // logo1, logo2 and logo3 at ticks 0, 30 and 60; logo4 is missing at tick 90.
      assertTrue(Phone.launchLogoTicks >= 90);
   }

   @Test
   public void yesTurnsSoundOnAndPlaysThePrologue() throws Exception {
      Phone.open(-3);
      Phone.press(-7);
      Phone.waitFor(-7);
      // soundEnabled is a GameCanvas field, so it is read through Phone.get.
      assertEquals(Boolean.TRUE, Phone.get(GameCanvas.class, "soundEnabled"));
      assertEquals(81, GameState.stage);
      assertEquals(0, GameState.phase);
      assertEquals(1000, Entities.player.attack);
      assertTrue(GameCanvas.inGame);
   }

   @Test
   public void noTurnsSoundOffAndPlaysThePrologue() throws Exception {
      Phone.open(-3);
      Phone.press(-6);
      Phone.waitFor(-7);
      assertEquals(Boolean.FALSE, Phone.get(GameCanvas.class, "soundEnabled"));
      assertEquals(new Byte((byte)0), Phone.get(GameCanvas.class, "volumeLevel"));
      assertEquals(81, GameState.stage);
      // Answering no still starts the prologue, and the game is not put into phase 40.
      assertFalse(GameState.phase == 40);
   }
}
