/*
 * Contract for objects held in Indicators.items; Indicators calls isActive first and only passes
 * keys, updates and painting to actors that return true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Actor {

    // lifecycle hooks used by the manager/screen code
    public void reset();
    public void update();
    public void keyPressed( int keyCode );
    public void keyReleased( int keyCode );
    public void paint( Graphics g );

    // state accessors
    public int getValue();
    public void setValue( int value );

    public boolean isActive();
    public void setActive( boolean active );
    public void setPosition( int x, int y );

}
