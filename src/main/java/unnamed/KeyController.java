/*
 * Tracks which of the numeric keys '0' to '9' are held, when enabled, and forwards each press to
 * the listener. getValue then reports the held key, checking 0, 2 and 8 in that order.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class KeyController implements Actor
{
	public Fighter listener=null;
	public boolean [] keyStates;
	public boolean enabled;

	public void reset() {
		for (int i = 0 ; i < keyStates.length ; i++) keyStates[i] = false;
	}
	
	public KeyController()
	{
		keyStates = new boolean[10];
	}

	public void update()
	{
	}

	public void keyPressed(int k)
	{
		if(enabled)
		{
			try{
				// Key codes 48 to 57 map to indices 0 to 9. Any other code, or a null listener,
				// throws, and the empty catch drops that press.
				keyStates[k-48]=true;
				listener.triggerAction(k-48);
			}catch(Exception e){
			}
		}
	}

	public void keyReleased(int k)
	{
		try{
			// Releases are recorded even while disabled, so a key cannot stay stuck down.
			keyStates[k-48]=false;
		}catch(Exception e){
		}
	}

	public void setValue(int st)
	{
	}

	public void setPosition(int x, int y)
	{
	}

	public void paint(Graphics g)
	{
	}

	public int getValue()
	{
		if(keyStates[0]) return 1;
		if(keyStates[2]) return 2;
		if(keyStates[8]) return 8;
		return 0;
	}

	public boolean isActive()
	{
		return enabled;
	}

	public void setActive(boolean b)
	{
		enabled = b;
	}

};
