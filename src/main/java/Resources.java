/*
 * Fonts and stage data shared through the canvas, which implements this interface.
 */
import javax.microedition.lcdui.Font;

/**
 * Constants that the canvas reads as its own and other classes read through Resources.
 */
public interface Resources {
   /**
    * Menus, dialogs and play text.
    */
   Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   /**
    * Chapter names, descriptions and the records lines.
    */
   Font bodyFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Screen titles drawn outlined.
    */
   Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
   /**
    * One row per stage 0..81: the map index (the scenery drawn behind play), the chapter the stage
    * belongs to, and how many enemies stand along it. Chapters start at stages 0, 8, 15, 24, 31,
    * 42, 48, 56, 64 and 73; stage 81 is the prologue played after the sound prompt.
    */
   short[][] stageTable = new short[][]{
      {0, 0, 3}, {0, 0, 3}, {0, 0, 3}, {0, 0, 4}, {0, 0, 4}, {0, 0, 4}, {0, 0, 5}, {0, 0, 5},
      {1, 1, 3}, {1, 1, 3}, {1, 1, 3}, {1, 1, 4}, {1, 1, 4}, {1, 1, 4}, {1, 1, 5}, {2, 2, 3},
      {2, 2, 3}, {2, 2, 3}, {2, 2, 4}, {2, 2, 4}, {2, 2, 4}, {2, 2, 5}, {2, 2, 5}, {2, 2, 5},
      {3, 3, 4}, {3, 3, 4}, {3, 3, 4}, {3, 3, 5}, {3, 3, 5}, {3, 3, 5}, {3, 3, 6}, {4, 4, 4},
      {4, 4, 4}, {4, 4, 4}, {4, 4, 5}, {4, 4, 5}, {4, 4, 5}, {4, 4, 6}, {4, 4, 6}, {4, 4, 6},
      {4, 4, 7}, {4, 4, 7}, {5, 5, 4}, {5, 5, 4}, {5, 5, 4}, {5, 5, 5}, {5, 5, 5}, {5, 5, 5},
      {6, 6, 5}, {6, 6, 5}, {6, 6, 5}, {6, 6, 6}, {6, 6, 6}, {6, 6, 6}, {6, 6, 7}, {6, 6, 7},
      {7, 7, 5}, {7, 7, 5}, {7, 7, 5}, {7, 7, 6}, {7, 7, 6}, {7, 7, 6}, {7, 7, 7}, {7, 7, 7},
      {8, 8, 5}, {8, 8, 5}, {8, 8, 5}, {8, 8, 6}, {8, 8, 6}, {8, 8, 6}, {8, 8, 7}, {8, 8, 7},
      {8, 8, 7}, {9, 9, 6}, {9, 9, 6}, {9, 9, 6}, {9, 9, 7}, {9, 9, 7}, {9, 9, 7}, {9, 9, 8},
      {9, 9, 8}, {10, 0, 4}
   };
}
