/*
 * Small vertical bar that counts positive and negative inputs. setValue increments upCount or
 * downCount, and paint fills green from the top and red from the bottom in proportion to those
 * counts. getValue reports which count has passed one. reset must run before painting, because it
 * sets the size and centers the bar horizontally near the top of the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// small meter counting upward and downward changes
public class PowerMeter  implements Actor, Task {
	
	public int x;
	public int y;
	
	public int width;
	public int height;
	public int rectHeight;
	public boolean visible;

	public int upCount;

	public int downCount;

	public void update() {
	}
	
	public void paint(Graphics g) {
		g.translate(x, y);
		
		// a simple white block here
		g.setColor(Game.colorWhite);
		g.fillRect(0, 0, width, height);
		
		// a green part (up)
		g.setColor(0xFF00FF00);
		// With rectHeight 6, each count adds 7 pixels, so upCount 2 fills 14 of the 19.
		g.fillRect(0, 0, width, (rectHeight + 1) * upCount);
		
		// a red part (down)
		g.setColor(Game.colorRed);
		g.fillRect(0, height - (rectHeight * downCount), width, (rectHeight + 1) * downCount);
		
		g.setColor(Game.colorGray);
		g.drawRect(1, 1, width, height);
		
		// a black outline
		g.setColor(Game.colorBlack);
		g.drawRect(0, 0, width, height);
		
		g.drawRect(0, rectHeight + 1, width, rectHeight);
		g.setFont(Game.smallFont);
		g.translate( - x,  - y);
	}
	
	// reports the trend: 1 rising, -1 falling, 0 otherwise
	public int getValue() {
		// upCount is tested first, so it wins when both counts exceed one.
		if(upCount > 1)
			return 1;
		else if(downCount > 1)
			return -1;
		return 0;
	}

	public boolean isActive() {
		return visible;
	}
	
	public void keyReleased(int kc) {
	}
	
	public void keyPressed(int kc) {
	}
	
	public void setPosition(int x, int y) {}

	public void reset() {
		downCount = 0;
		upCount = 0;
		width = 5;
		height = 19;
		rectHeight = height / 3;
		x = (Display2.screenWidth >> 1) - (width >> 1);
		y = 5;
	}
	
	public void setActive(boolean flag) {
		visible = flag;
	}

	// feed the meter
	public void setValue(int delta) {
		// A delta of zero changes neither count.
		if(delta > 0) {
			upCount++;
		}
		else if(delta < 0) {
			downCount++;
		}
	}

	public void execute(Object[] args) {
	}
}
