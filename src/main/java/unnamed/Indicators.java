package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Fans input, painting and updates out to the shared items array. The array must be non-null
 * with every slot filled before any call, and only actors whose isActive() is true are reached.
 */
public class Indicators{

    // shared array of actors managed by this class
    public static Actor[] items = null;

    // Forward key events to all active actors.
    public void dispatchKeyPressed( int keyCode ){
        // An ArrayIndexOutOfBoundsException thrown inside any actor's handler is swallowed, and
        // every actor after it also misses this event.
        try{
            for( int i = 0; i < items.length; i++ )
                if( items[ i ].isActive() )
                    items[ i ].keyPressed( keyCode );
        }
        catch( ArrayIndexOutOfBoundsException e ) {}
    }

    // Forward key release events to active actors.
    public void dispatchKeyReleased( int keyCode ){
        try{
            for( int i = 0; i < items.length; i++ )
                if( items[ i ].isActive() )
                    items[ i ].keyReleased( keyCode );
        }
        catch( ArrayIndexOutOfBoundsException e ) {}
    }

    public void paintAll( Graphics g ){
        try{
            for( int i = 0; i < items.length; i++ )
                if( items[ i ].isActive() )
                    items[ i ].paint( g );
        }
        catch( ArrayIndexOutOfBoundsException e ) { }
    }

    // Forward update events to active actors.
    public void updateAll(){
        try{
            for( int i = 0; i < items.length; i++ )
                if( items[ i ].isActive() )
                    items[ i ].update();
        }
        catch( ArrayIndexOutOfBoundsException e ) {}
    }

}
