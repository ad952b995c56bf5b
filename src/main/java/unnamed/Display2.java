package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas. Most state is static so loaders and screens write it directly, as Tally.publish
 * does for the maps and colour.
 */
public class Display2 extends Canvas{

    // screen dimensions in pixels
    public static int screenWidth, screenHeight;

    // current camera position in world space
    public static int cameraX, cameraY;

    // rendering and input forwarding flags
    public static boolean useOffscreen = false, forwardKeys = false;

    // cached images for offscreen rendering and screen fades
    public static Image offscreenImage = null, fadeImage = null;

    // fade effect state and timing
    public static boolean fading = false, fadeIn;
    public static int fadeDuration;
    public static long fadeStart;
    public static int[] pixels = null;
    public static int lastKeyTime = 0;

    // optional overlay plus active maps and top-level screens
    public static Image overlayImage = null;
    public static TileLayer mainMap = null, altMap = null, extraMap = null;
    public static Screen menu = null;

    // entities composited on top of the tile layers
    public static Indicators entityManager = null;

    // input state reused across all gameplay screens
    public int keyState = 0, lastKey = 0, lastDirection = 0, repeatCount = 0, tickCount = 0, lastPressed = 0;

    // clear color used at the beginning of each frame
    public static int backgroundColor = 0xFFFFFF;

    // gameplay counters and per-mode state
    public int hitCount = 0, pressCount = 0, selectedIndex = 0, fireHeld = 0;

    // render and menu mode flags
    public boolean renderPaused = false, inMenu = false;

    private boolean initialized = false;

    public Display2(){
        // Sizes are refreshed by updateFullScreen, which showNotify and hideNotify call.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();

        try{
            if( useOffscreen )
                offscreenImage = Image.createImage( screenWidth , screenHeight );
        }catch( Exception e ){}

        stopFade();
    }

    // refresh screen metrics after entering or leaving full-screen mode
    public void updateFullScreen( boolean fullscreen ){
        setFullScreenMode( fullscreen );
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        try{
            if( useOffscreen ){
                offscreenImage = null; // Release anything using the old array.
                offscreenImage = Image.createImage( screenWidth , screenHeight );
            }
        }catch( Exception e ){}
    }

    public void stopFade(){ fading = false; }

    // forward key events to the entities and track the fire key
    public void keyPressed( int keyCode ){
        // Millisecond clock truncated to int, so it wraps.
        lastKeyTime = (int)System.currentTimeMillis();

        // Presses always reach the entities, releases only when forwardKeys is set; entityManager
        // must be set first.
        entityManager.dispatchKeyPressed( keyCode );
        switch( keyCode ){
            case Canvas.KEY_NUM5: fireHeld = 1; break;
        }
    }

    public void keyReleased( int keyCode ){
        if( forwardKeys )
            entityManager.dispatchKeyReleased( keyCode );

        switch( keyCode ){
            case Canvas.KEY_NUM5: fireHeld = 0; break;
        }
    }

    // draw each tile layer separately
    public void drawLayers( Graphics g ){
        if( mainMap != null ) mainMap.paint( g );
        if( altMap != null ) altMap.paint( g );
    }

    // draw every registered entity managed by the indicator registry
    public void drawObjects( Graphics g ){
        entityManager.paintAll( g );
    }

    public void showNotify(){
        updateFullScreen( true );
    }

    // clear any held keys so they do not linger after input focus changes
    public void releaseKeys(){
        // Sends a release for codes from KEY_NUM1 up to 60; KEY_NUM0, star and pound are not
        // covered.
        for( int i = Canvas.KEY_NUM1; i < 61; i++ )
            entityManager.dispatchKeyReleased( i );
    }

    public void hideNotify(){
        updateFullScreen( false );
    }

    // main paint pipeline for menu screens and gameplay levels
    public void paint( Graphics g ){
        if( inMenu ){
            if( menu != null ) menu.paint( g );
        }
        else{
            Graphics screen = g;

            // if offscreen rendering is enabled, compose into the backing image first
            if( useOffscreen ) g = offscreenImage.getGraphics();

            if( !renderPaused ){
                // draw the scene, then apply optional fading effects before showing it to the player
                Graphics tmp = null;
                // While fading, the scene is drawn into fadeImage, then darkened and copied to the
                // real target. The menu, entities and overlay are drawn afterwards without fading.
                if( fading ){
                    tmp = g;
                    g = fadeImage.getGraphics();
                }

                g.setColor( backgroundColor );
                g.fillRect( 0 , 0 , screenWidth , screenHeight );

                drawLayers( g );

                // extraMap goes under the menu during a fade but over it otherwise.
                if( extraMap != null && fading ) extraMap.paint( g );

                if( fading ){
                    g = tmp;
                    drawFade( g );
                }

                // The menu is painted in world coordinates, shifted by the camera.
                g.translate( -cameraX , -cameraY );
                if( menu != null ) menu.paint( g );
                g.translate( cameraX , cameraY );

                if( extraMap != null && !fading ) extraMap.paint( g );
            }

            // Entities and overlay are still drawn when renderPaused skips the scene.
            drawObjects( g );
            if( overlayImage != null ) g.drawImage( overlayImage , 0 , 0 , Graphics.TOP | Graphics.LEFT );

            // blit the offscreen buffer to the real display if needed
            if( useOffscreen ) screen.drawImage( offscreenImage , 0 , 0 , Graphics.TOP | Graphics.LEFT );
        }
    }

    // apply a temporary brightness ramp over the whole framebuffer
    public void drawFade( Graphics g ){
        // The brightness offset grows one step per fadeDuration ms of game time, so fadeDuration
        // must be non-zero. Example: a duration of 4 ends the fade after about 1020 ms.
        int value = (int)( Game.now - fadeStart ) / fadeDuration;
        if( value > 0xFF ){
            // The last frame shows the scene whole after a fade in and black after a fade out.
            if( fadeIn ) g.drawImage( fadeImage , 0 , 0 , Graphics.TOP | Graphics.LEFT );
            else{ g.setColor( 0 ); g.fillRect( 0 , 0 , screenWidth , screenHeight ); }
            fading = false;
            pixels = null;
            fadeImage = null;
            System.gc();
            return;
        }
        // Fade in runs the offset from -255 to 0, fade out from 0 to -255.
        if( fadeIn )
            value =  -0xFF + value;
        else
            value = -value;

        fadeImage.getRGB( pixels , 0 , screenWidth , 0, 0, screenWidth , screenHeight );

        int ix = 0;
        while( ix < pixels.length ){
            int r = ( ( pixels[ ix ] & 0x00FF0000 ) >> 16 ) + value;
            int green = ( ( pixels[ ix ] & 0x0000FF00 ) >> 8 ) + value;
            int b = ( pixels[ ix ] & 0x000000FF ) + value;

            if( r > 255 ) r = 255;
            else if( r < 0 ) r = 0;
            if( green > 255 ) green = 255;
            else if( green < 0 ) green = 0;
            if( b > 255 ) b = 255;
            else if( b < 0 ) b = 0;

            // Channels are clamped to 0..255 and alpha is forced opaque.
            pixels[ ix ] = 0xFF000000 + ( r << 16 ) + ( green << 8 ) + b;

            ix++;
        }

        fadeImage = Image.createRGBImage( pixels , screenWidth , screenHeight , false );
        g.drawImage( fadeImage , 0 , 0 , Graphics.TOP | Graphics.LEFT );
        // A fresh mutable image is needed because the next frame calls getGraphics on fadeImage,
        // which an RGB image does not allow.
        fadeImage = Image.createImage( screenWidth , screenHeight );

        System.gc();
    }

    // switch between menu rendering and gameplay rendering
    public void setInMenu( boolean in ){ inMenu = in; }

    // begin a fade effect in either direction
    public void startFade( boolean in, int duration ){
        // Buffers are reused across fades; pixels is sized for the screen at this moment.
        if( fadeImage == null ) fadeImage = Image.createImage( screenWidth, screenHeight );

        if( pixels == null ) pixels = new int[ screenWidth*screenHeight ];

        fadeIn = in;
        fadeDuration = duration;
        // Timed on game time, so a fade stalls while paused and slows in slow motion.
        fadeStart = Game.now;

        fading = true;
    }

}
