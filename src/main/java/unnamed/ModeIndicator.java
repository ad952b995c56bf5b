/*
 * Shows one of three mode icons in the bottom-left corner and, in mode 1, a countdown box beside
 * it. execute loads the sprites, and reset must run after it because reset positions them and the
 * timer box. setValue works as a command channel: 3 and 4 start and stop the countdown, 5 and 6
 * start and stop the icon animation, and 7 clears the time. Negative values add seconds and any
 * other value selects the mode. update takes frame time off while running, and paint draws the
 * icon and, when enabled, the time as mm:ss.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class ModeIndicator implements Actor, Task {
   /**
    * Indexes sprites, so it must be 0, 1 or 2 when paint runs.
    */
   public int mode;
   public boolean visible;

   public int timerWidth;
   public int timerHeight;
   public int speedShift;
   public long nextFrameTime;
   public long frameDelay = 150L;
   public int timerX;
   public int timerY;
   public int originX;
   public int originY;
   /**
    * Seconds with 10 fractional bits; update subtracts frame milliseconds directly, so one
    * displayed second lasts 1024 ms.
    */
   public int timeLeft;
   public boolean showTimer;
   public boolean running;
   public boolean animating;

   public Sprite[] sprites = new Sprite[3];

   public ModeIndicator(int mode, int speed, boolean showTimer) {
      this.mode = mode;
      this.visible = false;
      this.speedShift = speed << 10;
      this.showTimer = showTimer;
   }

   @Override
   public void paint(Graphics g) {
      this.sprites[this.mode].paint(g);
      // Icon frames advance on wall-clock time, one per frameDelay ms, however often paint is
      // called.
      if (this.animating && this.nextFrameTime < System.currentTimeMillis()) {
         this.nextFrameTime = this.frameDelay + System.currentTimeMillis();
         this.sprites[this.mode].nextFrame();
      }

      if (this.mode == 1 && this.showTimer) {
         g.translate(this.timerX, this.timerY);
         g.setColor(Game.colorWhite);
         g.fillRect(0, 0, this.timerWidth, this.timerHeight);
         g.setColor(Game.colorGray);
         g.drawRect(1, 1, this.timerWidth, this.timerHeight);
         g.setColor(Game.colorBlack);
         g.drawRect(0, 0, this.timerWidth, this.timerHeight);
         g.setFont(Game.smallFont);
         // For example, timeLeft 92160 gives 90 seconds, so j is 1 and k is 30, shown as 01:30.
         int i = this.timeLeft >> 10;
         int j = i / 60;
         int k = i - j * 60;
         String minuteStr = Integer.toString(j);
         String secondStr = Integer.toString(k);
         if (j < 10) {
            minuteStr = "0" + minuteStr;
         }

         if (k < 10) {
            secondStr = "0" + secondStr;
         }

         String timeText = minuteStr + ":" + secondStr;
         // Right-aligned in the box, so x is computed from the text width.
         g.drawString(timeText, this.timerWidth - 1 - Game.smallFont.stringWidth(timeText), 0, Graphics.TOP | Graphics.LEFT);
         g.translate(-this.timerX, -this.timerY);
      }
   }

   @Override
   public int getValue() {
      return this.timeLeft >> 10;
   }

   @Override
   public void reset() {
      this.running = false;
      this.animating = false;
      int i = 4;
      this.originX = i;
      // The icons' reference point sits 4 pixels in from the left and 15 pixels above the bottom.
      this.originY = Display2.screenHeight - i - 11;
      this.sprites[0].setRefPixelPosition(this.originX, this.originY);
      this.sprites[1].setRefPixelPosition(this.originX, this.originY);
      this.sprites[2].setRefPixelPosition(this.originX, this.originY);
      this.timerWidth = 40;
      this.timerHeight = 12;
      // The box starts 4 pixels past the story icon's width; its top is at screenHeight-15, level
      // with the icons' reference point, and its bottom at screenHeight-3.
      this.timerX = this.originX + i + this.sprites[0].getWidth();
      this.timerY = Display2.screenHeight - i - this.timerHeight + 1;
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
   public void setValue(int cmd) {
      if (cmd == 3) {
         this.running = true;
      } else if (cmd == 4) {
         this.running = false;
      } else if (cmd == 5) {
         this.animating = true;
      } else if (cmd == 6) {
         // Stopping the animation also rewinds both animated icons to their first frame.
         this.animating = false;
         this.sprites[1].setFrame(0);
         this.sprites[2].setFrame(0);
      } else if (cmd == 7) {
         this.timeLeft = 0;
      } else if (cmd < 0) {
         // negative commands add seconds to the timer
         this.timeLeft += -cmd << 10;
      } else {
         this.mode = cmd;
      }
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
   public void update() {
      if (this.running) {
         // Nothing stops the countdown at zero; while running, the value can go negative.
         this.timeLeft = (int)(this.timeLeft - Game.frameTime);
      }
   }

   @Override
   public void execute(Object[] args) {
      try {
         this.sprites[0] = new Sprite(Game.taskQueue.loadCachedImage("/modes/storymode.png", "storymode.png"), 14, 14);
         this.sprites[1] = new Sprite(
            Game.taskQueue.loadCachedImage("/modes/timemodeAnim.png", "timemodeAnim.png"), 13, 13
         );
         this.sprites[2] = new Sprite(
            Game.taskQueue.loadCachedImage("/modes/survivalmodeAnim.png", "survivalmodeAnim.png"), 13, 11
         );
      } catch (Exception e) {
         // If an earlier load throws, the sprites after it stay null.
         e.printStackTrace();
      }
   }
}
