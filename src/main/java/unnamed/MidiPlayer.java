/*
 * Static helpers around a MIDP Player: create loads and prefetches a jar resource, returning null
 * on any failure, while play and stop do nothing unless Game.soundOn is set and the player is
 * non-null.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MidiPlayer{

    public MidiPlayer(){}

    // start playback with the given loop count
    public static void play( Player p , int loops ){
        if( !Game.soundOn || p == null ) return;

        try{
            p.setLoopCount( loops );
            p.start();
        }
        catch( Exception e ) { } // Ignorable.
    }

    public static void stop( Player p ){
        if( !Game.soundOn || p == null ) return;

        try{
            p.stop();
        }
        catch( Exception e ){}
    }

    // load and prefetch a sound resource from the application jar
    public static Player create( String resource , String type ){
        Player p = null;

        try{
            // Resolved through String's class, so the resource path needs a leading slash to name
            // the jar root.
            p = Manager.createPlayer( type.getClass().getResourceAsStream( resource ), type );
            p.prefetch();
        }
        catch( Exception e ){
            p = null;
        }

        return p;
    }

}
