/*
 * A screen with per-frame update and paint, init/start/stop lifecycle calls, an active flag and
 * drawing bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen
{
	void update();
	void paint(Graphics gfx);
	void init();
	void setActive(boolean b);
	void start();
	void stop();
	boolean isActive();
	void setBounds(int wx, int wy, int w, int h);

};
