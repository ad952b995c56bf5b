/*
 * Holds one fighter cell's position, images and flags, and draws it with a defeated overlay and a
 * blinking focus frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FighterSlot {
    public boolean enabled;
	public boolean focused;
	public boolean marked;
	public boolean chosen;
	public int index;
	public Image selectedImage;
	public Image normalImage;
	public int x;
	public int y;
	public int stage;
	private final FightMenu owner;
    
    public FighterSlot(FightMenu owner, Image image1, Image image2, int x, int y, int index, int stage) {
    	super();
    	this.owner = owner;
    	this.index = index;
    	this.x = x;
    	this.y = y;
    	this.stage = stage;
    	this.selectedImage = image1;
    	this.normalImage = image2;
    	this.focused = false;
    	this.marked = false;
    	this.enabled = false;
    	this.chosen = false;
    }

    /**
     * An enabled cell that is not defeated shows selectedImage; any other cell shows normalImage.
     */
    public void draw(Graphics g) {
    	if (enabled && !chosen)
    		g.drawImage(selectedImage, x, y, Graphics.TOP | Graphics.LEFT);
    	else
    		g.drawImage(normalImage, x, y, Graphics.TOP | Graphics.LEFT);
    	
    	if (chosen)
    		g.drawImage(FightMenu.defeatedImage, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);

		if (focused) {
			g.setColor(Game.colorRed);
			
			// The frame appears in alternating 512 ms periods and is drawn 16 pixels square,
			// matching cellSize.
			if ((System.currentTimeMillis() >> 9 & 1L) == 1L) {
				g.drawRoundRect(x, y, 16, 16, 2, 2);
			}
		}
	}
}
