/*
 * Floating hit marker: a number drifts upward above a picture that carries a random word from
 * words. setValue sets the number and setPosition sets the world anchor. setActive(true) restarts
 * the timing and picks the word, and update clears active once duration has passed since then.
 * execute loads the shared picture through Game.taskQueue.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HitEffect implements Actor, Task {

	public int value;
	public String text;
	public long startTime;
	public long duration = 1500; // 1.5 secs
	
	public int wordIndex;
	public int anchorX;
	public int anchorY;
	public int drawY;
	public int scrollOffset;
	public int scrollSpeed = 25;
	
	public boolean active;
	
	public Random random;
	
	public String[] words;
	
	public Image image;
	
	public HitEffect() {
		active = true;
		image = null;
		text = "";
		value = 0;
		random = new Random();
		words = new String[3];
		words[0] = "POW!";
		words[1] = "BAF!";
		words[2] = "BAM!";
	}
	
	public void execute(Object[] args) {
		try {
			// If loading fails, image keeps its previous value and only a message is printed.
			image = Game.taskQueue.loadCachedImage("/worlds/all/hitpic.png", "hitpic.png");
		}
		catch (Exception e) {
			System.out.println("hit.loadResource image unreadable");
		}
	}
	
	public void reset() {
		this.value = 0;
	}
	
	public void update() {
		if((startTime + duration) < Game.now) {
			setActive(false);
		}
	}
	
	public void keyReleased(int kc) {
		
	}
	
	public void keyPressed(int kc) {}
	
	public void paint(Graphics g) {
		
		// scroll the number upward over time
		scrollOffset -= ((int) Game.frameTime * scrollSpeed );
		drawY = scrollOffset >> 10;
		// Translating by the anchor minus the camera turns world coordinates into screen
		// coordinates. The last line undoes the translation so later painting is unaffected.
		g.translate(anchorX - Display2.cameraX, anchorY - Display2.cameraY);
		g.setColor(Game.colorWhite);
		g.drawString(text, 0, drawY - 5, Graphics.HCENTER | Graphics.TOP);
		g.drawImage(image, 0, 0, Graphics.HCENTER | Graphics.TOP);
		// words and color
		g.setColor(Game.colorBlack);
		g.setFont(Game.smallFont);
		g.drawString(words[wordIndex], 0, 7,Graphics.HCENTER | Graphics.TOP);
		g.translate( - anchorX + Display2.cameraX, - anchorY + Display2.cameraY);
	}
	
	public int getValue() {
		return 0;
	}
	
	public void setValue(int val) {
		this.value = val;
		text = Integer.toString(value);
	}
	
	public boolean isActive() {
		return this.active;
	}

	public void setActive(boolean active) {
		this.active = active;
		if(active) {
			drawY = 0;
			scrollOffset = 0;
			wordIndex = Math.abs(random.nextInt()) % words.length;
			startTime = Game.now;
		}
	}
	
	public void setPosition(int x, int y) {
		anchorX = x;
		anchorY = y;
	}
}
