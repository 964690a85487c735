/*
 * The text boxes of every screen: a text wrapped to the box's width and split into pages by its
 * height, with an optional title and two soft-key labels.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Set up once per screen by setupText or setupConfirm, then drawn every frame.
 */
public class Dialog {
   /**
    * Top-left corner; setup centres the box on the 240x320 screen until setPosition moves it.
    */
   private int x;
   private int y;
   private int width;
   private int height;
   /**
    * Graphics.LEFT (4) draws the lines from the left edge, any other style centres them.
    */
   private int style;
   /**
    * 2 draws a framed box behind the text, as the confirm dialogs need over a black screen; 0 and
    * 1 draw on whatever lies below.
    */
   private int mode;
   private Image background;
   private int backgroundAnchor;
   private Image icon;
   private Image marker;
   private String title;
   private int titleColour;
   private String text;
   private int textColour;
   private String leftLabel;
   private String rightLabel;
   private int labelColour;
   private Font font;
   /**
    * Space above the text and on either side of it, set after setup by the about and help screens.
    */
   private int paddingTop;
   private int paddingSide;
   /**
    * Wrapped lines, rebuilt when the text or the padding changes.
    */
   private String[] lines;
   private int page;
   private TextRenderer renderer = new TextRenderer();

   public static Dialog create() {
      return new Dialog();
   }

   /**
    * The full setup: background image and its anchor, title icon, title and its colour, mode,
    * text and its colour, left and right labels and their colour, the marker drawn while more
    * pages follow, the font and the box size.
    */
   public void setupText(int style, Image background, int backgroundAnchor, Image icon, String title, int titleColour, int mode, String text, int textColour, String leftLabel, String rightLabel, int labelColour, Image marker, Font font, int width, int height) {
      this.style = style;
      this.background = background;
      this.backgroundAnchor = backgroundAnchor;
      this.icon = icon;
      this.title = title;
      this.titleColour = titleColour;
      this.mode = mode;
      this.text = text;
      this.textColour = textColour;
      this.leftLabel = leftLabel;
      this.rightLabel = rightLabel;
      this.labelColour = labelColour;
      this.marker = marker;
      this.font = font;
      this.width = width;
      this.height = height;
      this.x = 240 - width >> 1;
      this.y = 320 - height >> 1;
      this.paddingTop = 0;
      this.paddingSide = 0;
      this.lines = null;
      this.page = 0;
   }

   /**
    * A yes/no question in a 200x120 box with the answers as its labels.
    */
   public void setupConfirm(int style, Font font, int mode, String text, int textColour, String leftLabel, String rightLabel, int labelColour) {
      this.setupText(style, null, 0, null, null, textColour, mode, text, textColour, leftLabel, rightLabel, labelColour, null, font, 200, 120);
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public void setPadding(int top, int side) {
      this.paddingTop = top;
      this.paddingSide = side;
      this.lines = null;
   }

   public void setRightLabel(String label) {
      this.rightLabel = label;
   }

   /**
    * Lines are spaced by the canvas's line height, the default font's height plus 2 but at least
    * 20.
    */
   private int lineHeight() {
      return GameCanvas.lineHeight;
   }

   private String[] lines() {
      if(this.lines == null) {
         this.renderer.setFont(this.font);
         this.lines = this.renderer.wrap(this.text, this.width - 8 - 2 * this.paddingSide);
      }

      return this.lines;
   }

   /**
    * Lines that fit between the padding (and title) above and the label row below.
    */
   private int linesPerPage() {
      int room = this.height - this.paddingTop - this.lineHeight();
      if(this.title != null) {
         room -= this.lineHeight();
      }

      return Math.max(1, room / this.lineHeight());
   }

   public int pageCount() {
      return (this.lines().length + this.linesPerPage() - 1) / this.linesPerPage();
   }

   public void showPage(int page) {
      this.page = page;
   }

   /**
    * Draws the current page; labels 1 adds the two soft-key labels along the bottom edge.
    */
   public void draw(Graphics g, int labels) {
      if(this.mode == 2) {
         g.setColor(0x202020);
         g.fillRect(this.x, this.y, this.width, this.height);
         g.setColor(this.labelColour);
         g.drawRect(this.x, this.y, this.width - 1, this.height - 1);
      }

      if(this.background != null) {
         g.drawImage(this.background, this.x, this.y, this.backgroundAnchor);
      }

      g.setFont(this.font);
      int lineY = this.y + this.paddingTop + 4;
      if(this.title != null) {
         int titleX = this.x + (this.width >> 1);
         if(this.icon != null) {
            g.drawImage(this.icon, titleX - (this.font.stringWidth(this.title) >> 1), lineY, Graphics.TOP | Graphics.RIGHT);
         }

         g.setColor(this.titleColour);
         g.drawString(this.title, titleX, lineY, Graphics.TOP | Graphics.HCENTER);
         lineY += this.lineHeight();
      }

      String[] all = this.lines();
      int perPage = this.linesPerPage();
      g.setColor(this.textColour);
      for(int i = this.page * perPage; i < all.length && i < (this.page + 1) * perPage; ++i) {
         if(this.style == Graphics.LEFT) {
            g.drawString(all[i], this.x + this.paddingSide + 4, lineY, Graphics.TOP | Graphics.LEFT);
         } else {
            g.drawString(all[i], this.x + (this.width >> 1), lineY, Graphics.TOP | Graphics.HCENTER);
         }

         lineY += this.lineHeight();
      }

      int labelY = this.y + this.height - this.lineHeight();
      if(this.marker != null && this.page < this.pageCount() - 1) {
         g.drawImage(this.marker, this.x + (this.width >> 1), labelY, Graphics.TOP | Graphics.HCENTER);
      }

      if(labels == 1) {
         g.setColor(this.labelColour);
         if(this.leftLabel != null) {
            g.drawString(this.leftLabel, this.x + 4, labelY, Graphics.TOP | Graphics.LEFT);
         }

         if(this.rightLabel != null) {
            g.drawString(this.rightLabel, this.x + this.width - 4, labelY, Graphics.TOP | Graphics.RIGHT);
         }
      }
   }
}
