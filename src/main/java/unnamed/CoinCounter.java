/*
 * Draws a coin icon beside a white box that shows a right-aligned number, as a heads-up display
 * element. execute loads the icon, then uses the alignment given to the constructor to set the
 * horizontal position. reset zeroes the count and sets the box height from the small font.
 * setValue keeps the displayed text in step with the count. paint relies on execute having set
 * coinIcon and boxOffsetX first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CoinCounter implements Actor, Task {
   public boolean visible = true;
   public int alignment;
   /**
    * The painted text follows this count only through setValue; writing the field directly leaves
    * the shown number stale.
    */
   public int coinCount;
   public String text = "";
   public int drawX;
   public int drawY = 13;
   public int boxWidth = 41;
   public int defaultWidth = 40;
   public int spacing = 2;
   public int boxOffsetX = 0;
   /**
    * One pixel less than the small font height, so the box fits the digits; reset and execute both
    * set it.
    */
   public int boxHeight;
   public Image coinIcon = null;

   public CoinCounter(int alignment) {
      this.alignment = alignment;
      this.coinCount = 0;
   }

   @Override
   public boolean isActive() {
      return this.visible;
   }

   @Override
   public void setActive(boolean visible) {
      this.visible = visible;
   }

   @Override
   public void update() {
   }

   @Override
   public void keyPressed(int state) {
   }

   @Override
   public void keyReleased(int mode) {
   }

   @Override
   public void paint(Graphics g) {
      g.translate(this.drawX, this.drawY);
      g.drawImage(this.coinIcon, 0, 1, Graphics.TOP | Graphics.LEFT);
      g.setColor(Game.colorWhite);
      g.fillRect(this.boxOffsetX, 0, this.boxWidth, this.boxHeight);
      g.setColor(Game.colorGray);
      // The gray outline sits one pixel right of and below the black one, so it shows as a shadow
      // past the black edge.
      g.drawRect(this.boxOffsetX + 1, 1, this.boxWidth, this.boxHeight);
      g.setColor(Game.colorBlack);
      g.drawRect(this.boxOffsetX, 0, this.boxWidth, this.boxHeight);
      g.setFont(Game.smallFont);
      // Right-aligns the number: x is the box's right edge, minus one pixel, minus the text width.
      g.drawString(this.text, this.boxOffsetX + this.boxWidth - 1 - Game.smallFont.stringWidth(this.text), 0, Graphics.TOP | Graphics.LEFT);
      g.translate(-this.drawX, -this.drawY);
   }

   @Override
   public void reset() {
      this.setValue(0);
      this.boxHeight = Game.smallFont.getHeight() - 1;
   }

   @Override
   public void execute(Object[] args) {
      try {
         this.coinIcon = Game.taskQueue.loadCachedImage("/worlds/all/coin.png", "coin.png");
      } catch (Exception e) {
         // If the icon fails to load, boxOffsetX stays 0 and the position is left as it was.
         return;
      }

      this.boxOffsetX = this.coinIcon.getWidth() + 2;
      this.boxHeight = Game.smallFont.getHeight() - 1;
      int i = 2;
      if (this.alignment == 1) {
         this.drawX = i;
      } else if (this.alignment == 2) {
         // Alignment 2 keeps a 2-pixel right margin and alignment 0 a 5-pixel one; for example,
         // with screenWidth 176 and a 16-pixel icon, boxOffsetX is 18 and drawX is 176-2-41-18 =
         // 115.
         this.drawX = Display2.screenWidth - i - this.boxWidth - this.boxOffsetX;
      } else if (this.alignment == 0) {
         this.drawX = Display2.screenWidth - this.boxWidth - this.boxOffsetX - 5;
      }
   }

   @Override
   public int getValue() {
      return this.coinCount;
   }

   @Override
   public void setValue(int coins) {
      this.coinCount = coins;
      this.text = Integer.toString(this.coinCount);
   }

   @Override
   public void setPosition(int x, int y) {
      this.drawX = x;
      this.drawY = y;
   }
}
