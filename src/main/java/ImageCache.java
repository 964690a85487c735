/*
 * Slots for the images the screens use, loaded from "/name.png". A screen asks for its images by
 * name on entry, which only queues them, and loads the queue in one batch before it draws.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The canvas builds one, but every member is static: the ids it hands out index images.
 */
public class ImageCache {
   /**
    * Loaded image of each id, null while queued or free.
    */
   public static Image[] images = new Image[64];
   /**
    * Name held by each id without ".png", null when the slot is free; "ui0" and "ui0.png" are the
    * same name, and asking again for a held name gives the same id.
    */
   private static String[] names = new String[64];
   /**
    * Ids waiting to be loaded, in the order asked for; loadQueued empties it.
    */
   private static int[] queue = new int[64];
   public static int queuedCount;

   /**
    * The id for name: the one already holding it, else a free slot, queued and not loaded yet.
    */
   public static int load(String name) {
      if(name.endsWith(".png")) {
         name = name.substring(0, name.length() - 4);
      }

      int free = -1;
      for(int i = images.length - 1; i >= 0; --i) {
         if(name.equals(names[i])) {
            return i;
         }

         if(names[i] == null) {
            free = i;
         }
      }

      names[free] = name;
      queue[queuedCount++] = free;
      return free;
   }

   /**
    * Loads queue entry index; an index past the queue, or a slot released meanwhile, does nothing.
    * A missing resource leaves the image null.
    */
   public static void loadQueuedAt(int index) {
      if(index < queuedCount) {
         try {
            loadNow(queue[index]);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   public static void loadQueued() {
      for(int i = 0; i < queuedCount; ++i) {
         loadQueuedAt(i);
      }

      queuedCount = 0;
   }

   /**
    * Loads the id at once; throws when its resource is missing, which ends the logo sequence.
    */
   public static void loadNow(int id) throws IOException {
      if(names[id] != null && images[id] == null) {
         images[id] = Image.createImage("/" + names[id] + ".png");
      }
   }

   /**
    * Frees the slot; -1, the id of nothing held, is ignored.
    */
   public static void release(int id) {
      if(id >= 0) {
         images[id] = null;
         names[id] = null;
      }
   }

   /**
    * Lets the memory of released images go.
    */
   public static void cleanup() {
      System.gc();
   }

   public static void releaseAll() {
      for(int i = 0; i < images.length; ++i) {
         release(i);
      }

      queuedCount = 0;
   }
}
