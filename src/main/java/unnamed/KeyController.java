package unnamed;

import javax.microedition.lcdui.Graphics;

public class KeyController implements Actor
{
	public Fighter listener=null;
	public boolean [] keyDown;
	public boolean enabled;

	public void releaseAll() {
		for (int i = 0 ; i < 9 ; i++) keyDown[i] = false;
	}
	
	public KeyController()
	{
		keyDown = new boolean[10];
	}

	public void onStart()
	{
	}

	public void keyPressed(int k)
	{
		if(enabled)
		{
			try{
				// Codes 48 to 57 map digit keys to 0-9; other codes fall out of range and the
				// catch drops them.
				keyDown[k-48]=true;
				listener.triggerAction(k-48);
			}catch(Exception e){
			}
		}
	}

	public void keyReleased(int k)
	{
		try{
			keyDown[k-48]=false;
		}catch(Exception e){
		}
	}

	public void onKey(int st)
	{
	}

	public void onPointer(int x, int y)
	{
	}

	public void paint(Graphics g)
	{
	}

	/**
	 * Key 0 wins over 2, and 2 over 8, when several are held.
	 */
	public int getDirection()
	{
		if(keyDown[0]) return 1;
		if(keyDown[2]) return 2;
		if(keyDown[8]) return 8;
		return 0;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean b)
	{
		enabled = b;
	}

};
