/*
 * The MIDlet, the start of the game: it builds the canvas with its Display, hands it the platform
 * service and starts the frame thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game once; startApp may come again after pauseApp, and then only shows the canvas.
 */
public class Main extends MIDlet {
   /**
    * The game's one canvas, null until the first startApp.
    */
   private GameCanvas canvas;

   protected void startApp() {
      if(this.canvas == null) {
         this.canvas = new GameCanvas(this, Display.getDisplay(this));
         // run() reads platform on its first pass, so it is assigned before the thread starts.
         GameCanvas.platform = new PlatformService();
         Display.getDisplay(this).setCurrent(this.canvas);
         new Thread(this.canvas).start();
      } else {
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   protected void pauseApp() {
   }

   /**
    * Called by the canvas when exit is confirmed or its frame loop ends.
    */
   public void destroyApp(boolean unconditional) {
      this.notifyDestroyed();
   }
}
