/*
 * Frame animation over an MIDP Sprite with a fixed-point position. Callers add one frame list per
 * animation with addFrames, flatten them once with buildFrameTable, then pick one with
 * selectAnimation. paint draws frames[animStart + frameIndex] at the pixel position. frameTime is
 * not increased in this class; advanceFrame only maps its value to frameIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite {

	/**
	 * Positions keep 8 fractional bits: setX(5) stores 1280, and getX returns 1280 >> 8 = 5.
	 */
	public int posX = 0;
	public int posY = 0;
	
	public Sprite sprite;
	public int[] frames;
	public int[] frameStart;

	public int[] frameCount;
	public Vector frameList;
	public int currentAnim = -1;
	public int frameIndex = 0;
	public int frameTime = 0;
	public int frameDuration = 800;
	public int maxTime = 10000;
	public int animStart;
	public int animFrames;
	public int frameWidth;
	public int frameHeight;
	public long lastTick;
	public long animStartTime;
	public long elapsed = 0;

	public AnimatedSprite() {
		frameList = new Vector();
	}

	public void createSprite(Image image) {
		frameWidth = 32;
		frameHeight = 32;
		// The Sprite cuts the image into 32x32 frames, so the image width and height must be
		// multiples of 32.
		sprite = new Sprite(image, frameWidth, frameHeight);
	}
	
	public void addFrames(int[] input) {
		// Stores a copy, so later changes to the caller's array do not alter the animation.
		int[] copy = new int[input.length];
		for (int i = 0; i < input.length; i++) {
			copy[i] = input[i];
		}
		frameList.addElement(copy);
	}

	/**
	 * Flattens the lists into one array. For example, lists {0,1,2} and {3,4} give frames
	 * {0,1,2,3,4}, frameStart {0,3} and frameCount {3,2}. frameList is cleared afterwards, so a
	 * second call with no new addFrames builds empty tables.
	 */
	public void buildFrameTable() {
		int totalFrames = 0;
		int animCount = frameList.size();
		for (int i = 0; i < animCount; i++) {
			totalFrames += ((int[]) frameList.elementAt(i)).length;
		}
		frames = new int[totalFrames];
		frameStart = new int[animCount];
		frameCount = new int[animCount];
		int startIndex = 0;
		int srcIndex = 0;
		int numFrames;
		for (int i = 0; i < animCount; i++) {
			numFrames = 0;
			frameStart[i] = startIndex;
			int[] source = (int[]) frameList.elementAt(i);
			for (srcIndex = 0; srcIndex < source.length; srcIndex++) {
				frames[startIndex] = source[srcIndex];
				startIndex++;
				numFrames++;
			}
			frameCount[i] = numFrames;
		}
		frameList.removeAllElements();
	}

	public void selectAnimation(int animId) {
		currentAnim = animId;
		frameIndex = 0;
		frameTime = 0;
		// Needs buildFrameTable first, and animId must index frameStart.
		animStart = frameStart[currentAnim];
		animFrames = frameCount[currentAnim];
		animStartTime = Game.now;
	}

	public void paint(Graphics g) {
		sprite.setFrame(frames[animStart + frameIndex]);
		sprite.setPosition(getX(), getY());
		sprite.paint(g);
	}

	public void reset() {
		lastTick = Game.now;
		elapsed = 0;
		frameTime = 0;
	}
	
	public void releaseSprite() {
		sprite = null;
	}
	
	public int getX() {
		return posX >> 8;
	}

	public int getY() {
		return posY >> 8;
	}

	public void setX(int x) {
		posX = x << 8;
	}

	public void setY(int y) {
		posY = y << 8;
	}

	public void advanceFrame() {
		// Each frame lasts 256 units of frameTime and the sequence wraps: frameTime 800 with 3
		// frames gives 800 >> 8 = 3, and 3 % 3 = 0. animFrames must be nonzero.
		frameIndex = (frameTime >> 8) % animFrames;
	}
}
