/*
 * Draws an indeterminate loading bar: a bordered box in which a short dark block slides right and
 * wraps back to the start. paint drives the movement from wall-clock time and setActive resets
 * that clock, so the block's speed doesn't depend on how often paint runs.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ProgressBar implements Actor {
   public boolean visible = false;
   public int offsetX;
   public int offsetY;
   public int barWidth;
   public int barHeight;
   public long lastFrameTime;
   public int speedShift;
   public int fillWidth;
   public int fillX;
   public int totalWidth;
   public int totalHeight;

   public ProgressBar(int width, int height) {
      this.totalWidth = width;
      this.totalHeight = height;
      this.visible = false;
      // The bar is half the given width and starts a quarter of the way in, so it is centred
      // horizontally and sits near the vertical middle.
      this.offsetX = this.totalWidth / 4;
      this.offsetY = (this.totalHeight >> 1) - 2;
      this.barWidth = this.totalWidth / 2;
      this.barHeight = 5;
      this.speedShift = 6;
      // The moving block is a tenth of the bar's width.
      this.fillWidth = this.barWidth / 10;
      this.fillX = 0;
   }

   public ProgressBar() {
      this.visible = false;
      this.totalWidth = Display2.screenWidth;
      this.totalHeight = Display2.screenHeight;
      this.offsetX = this.totalWidth / 4;
      // Full-screen version: the same bar, placed at 15/16 of the screen height.
      this.offsetY = 15 * this.totalHeight / 16 - 1;
      this.barWidth = this.totalWidth / 2;
      this.barHeight = 5;
      this.speedShift = 6;
      this.fillWidth = this.barWidth / 10;
      this.fillX = 0;
   }

   @Override
   public void reset() {
   }

   @Override
   public boolean isActive() {
      return this.visible;
   }

   @Override
   public void setActive(boolean visible) {
      this.lastFrameTime = System.currentTimeMillis();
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
   public void setPosition(int x, int y) {
   }

   @Override
   public void paint(Graphics g) {
      int i = (int)(System.currentTimeMillis() - this.lastFrameTime);
      // Only the whole 64 ms steps are used up; the rest carries over to the next paint.
      this.lastFrameTime += i >> this.speedShift << this.speedShift;
      // The block moves one pixel per step and returns to 0 once past barWidth; a 200-wide bar
      // therefore takes about 101 × 64 ms to cross.
      this.fillX += i >> this.speedShift;
      if (this.fillX > this.barWidth) {
         this.fillX = 0;
      }

      g.translate(this.offsetX, this.offsetY);
      g.setColor(Game.colorWhite);
      g.fillRect(0, 0, this.barWidth, this.barHeight);
      g.setColor(Game.colorGray);
      g.drawRect(1, 1, this.barWidth, this.barHeight);
      g.setColor(Game.colorBlack);
      g.drawRect(0, 0, this.barWidth, this.barHeight);
      // The clip keeps the block inside the border as it nears the right end; afterwards the full
      // area is restored.
      g.setClip(1, 0, this.barWidth - 1, this.barHeight);
      g.setColor(Game.colorDarkBlue);
      g.fillRect(this.fillX, 1, this.fillWidth, this.barHeight - 1);
      g.translate(-this.offsetX, -this.offsetY);
      g.setClip(0, 0, this.totalWidth, this.totalHeight);
   }

   @Override
   public void setValue(int cmd) {
   }

   @Override
   public int getValue() {
      return 1;
   }
}
