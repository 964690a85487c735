/*
 * The fighters of play: the player, who exists before any game (the sound prompt sets its stats)
 * and is saved with the progress, and the enemies of a stage.
 */
public class Entities {
   public static Entities player = new Entities();
   /**
    * Effect slots of play, -1 when empty; the canvas empties them before any game and at each
    * chapter start.
    */
   public static int[] activeEffects = new int[4];

   public int level = 1;
   /**
    * 0 HP, 1 max HP, 2 MP, 3 max MP, 4 experience, 5 experience needed for the next level.
    */
   public int[] stats = new int[6];
   public int attack;
   public int defense;
   public int potionCount;
   /**
    * Position along the stage, and height above the ground (0 standing on it).
    */
   public int x;
   public int y;
   /**
    * Vertical and horizontal speed of a jump, pixels per tick.
    */
   public int speedY;
   public int speedX;
   /**
    * 1 facing right, -1 facing left.
    */
   public int facing = -1;
   /**
    * 1 walk, 2 stand, 3 jump, 4 crouch, 5 attack.
    */
   public int action = 2;
   /**
    * Ticks left of the current attack pose, or of an enemy's pause between strikes.
    */
   public int timer;
   public boolean boss;

   public void setAction(int action) {
      this.action = action;
      this.timer = 0;
   }

   public void setStats(int hp, int maxHp, int mp, int maxMp, int exp, int expNext, int attack, int defense) {
      this.stats[0] = hp;
      this.stats[1] = maxHp;
      this.stats[2] = mp;
      this.stats[3] = maxMp;
      this.stats[4] = exp;
      this.stats[5] = expNext;
      this.attack = attack;
      this.defense = defense;
   }

   /**
    * A hit on target, times percent / 100: attack squared over attack plus the target's defense,
    * at least 1. The prologue's 1000 attack fells an enemy at a blow; level 1's 40 takes a few.
    */
   public int hit(Entities target, int percent) {
      int damage = Math.max(1, this.attack * this.attack / (this.attack + target.defense) * percent / 100);
      target.stats[0] -= damage;
      return damage;
   }

   /**
    * Adds experience; each time stats[4] reaches stats[5] a level is gained by the canvas's
    * level-up rule (handleMenuAction, case 1), up to the cap of 25.
    */
   public void gainExperience(int amount) {
      this.stats[4] += amount;
      while(this.level < 25 && this.stats[4] >= this.stats[5]) {
         this.stats[4] -= this.stats[5];
         ++this.level;
         if(this.level == 25) {
            this.stats[4] = this.stats[5];
         }

         this.stats[1] += 20;
         this.stats[0] = this.stats[1];
         this.stats[3] += 8;
         this.stats[2] = this.stats[3];
         this.attack += 10;
         this.defense += 4;
         this.stats[5] = 250 + (this.level - 1) * (this.level - 2) * 20;
      }
   }
}
