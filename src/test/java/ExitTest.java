import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Runs last: confirming exit ends the MIDlet that every other test plays.
 */
public class ExitTest {
   @Test
   public void noReturnsToTheMenuAndYesEndsTheMidlet() throws Exception {
      Main midlet = Phone.midlet();
      MenuScreensTest.mainMenu();
      MenuScreensTest.choose(6);
      Phone.waitFor(-9);
      // Left alone past the ticks that the logos counted, the confirm stays open.
      Phone.frames(Phone.launchLogoTicks + 10);
      assertEquals(-9, GameCanvas.state);
      assertTrue(MIDletBridge.getCurrentMIDlet() == midlet);
      Phone.press(-6);
      Phone.waitFor(-6);
      MenuScreensTest.choose(6);
      Phone.waitFor(-9);
      Phone.press(-7);
      Phone.frames(5);
      assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
   }
}
