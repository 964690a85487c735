/**
 * Turns the phone's key codes into the bit masks that GameCanvas keeps in keysDown and keysPressed.
 */
public class KeyMapper {
   /**
    * 64 left soft key (back, no), 32 right soft key (confirm, yes, next page), 128 select and 5,
    * 256 up and 2, 2048 down and 8, 512 left and 4, 1024 right and 6; the other play keys of the
    * help screen, 1, 3, 0, 7, 9 and *, get bits of their own. Any other key gives 0.
    */
   public static int map(int keyCode) {
      switch(keyCode) {
         case -6:
            return 64;
         case -7:
            return 32;
         case -5:
         case '5':
            return 128;
         case -1:
         case '2':
            return 256;
         case -2:
         case '8':
            return 2048;
         case -3:
         case '4':
            return 512;
         case -4:
         case '6':
            return 1024;
         case '1':
            return 1;
         case '3':
            return 2;
         case '0':
            return 4;
         case '7':
            return 8;
         case '9':
            return 16;
         case '*':
            return 4096;
         default:
            return 0;
      }
   }
}
