/*
 * Stand-in for the phone vendor's game-centre and billing platform, which can't be had here. It
 * is never busy and always enabled, opens no game centre (it only says so on standard output),
 * reaches no server, and its billing answers unpaid.
 */
public class PlatformService {
   /**
    * The real platform reports busy while its own screens are up; the canvas skips frames then.
    */
   public boolean isBusy() {
      return false;
   }

   public boolean isEnabled() {
      return true;
   }

   /**
    * The more-games entry of the main menu.
    */
   public void open() {
      System.out.println("PlatformService: game centre requested");
   }

   /**
    * Reaches no server; the connecting screen times out by itself.
    */
   public void connect() {
   }

   /**
    * Asks billing for GameCanvas.pendingAction; the answer comes back through
    * canvas.handleMenuAction, and here it is always unpaid.
    */
   public void purchase(GameCanvas canvas) {
      canvas.handleMenuAction(false);
   }
}
