package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Static globals shared by all screens. The constructor sets the fonts, the score store and the
 * timers.
 */
public class Game{

    // timers used by the main game loop
    public static long elapsedTime, frameTime, startTime, pausedAt;

    // fonts and palette values used by the game UI
    public static Font smallFont, mediumFont, titleFont;
    /**
     * Colours carry an opaque alpha byte, which Graphics.setColor ignores.
     */
    public static int colorGray = 0xFF888888;
    public static int colorBlue = 0xFF4C77FF;
    public static int colorDarkBlue = 0xFF023EFF;
    public static int colorNavy = 0xFF02238F;
    public static int colorRed = 0xFFFF0000;
    public static int colorWhite = 0xFFFFFFFF;
    public static int colorBlack = 0xFF000000;
    public static int colorDarkGray = 0xFF555555;

    // global flags toggled by menus and the gameplay loop
    public static boolean paused = false;
    public static boolean frozen = false;
    public static boolean soundEnabled = false;
    public static int mode;
    public static boolean gameOver = false;

    // singleton-like references shared across the game
    public static Display display;
    public static MenuController commandHandler;

    public static Screen activeScreen;
    public static Display2 gameCanvas;
    public static ScoreStore levelManager;
    public static FightMenu resourceManager;
    public static TaskQueue imageCache;
    public static LanguageLoader storage;
    public static MIDlet midlet;

    // timing tuning values used by the main update loop
    public static boolean slowMotion;
    public static int slowShift = 1;
    public static int frameCount;
    public static int targetFps = 90;

    public static int defaultDelay = 50;
    public static int minDelay = 20;

    // shared references and state values
    public static GameContext currentContext = null;
    public static Player musicPlayer = null;
    public static int score, highScore, lives, levelIndex, levelCount, stars, coins, bonus, combo, hits, misses, kills, deaths, attempts, stageIndex, stageCount, menuIndex, menuCount, optionIndex, optionCount, playerX, playerY, playerDx, playerDy, targetX, targetY, timer, countdown;
    public static boolean demoMode;

    public Game(){
        smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        // mediumFont uses the large system size.
        mediumFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
        titleFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM );

        levelManager = new ScoreStore();

        Game.resetTimers();
    }

    public static void resetTimers(){
        startTime = System.currentTimeMillis();
        pausedAt = System.currentTimeMillis();
        elapsedTime = 0;
        paused = false;
        slowMotion = false;
    }

    // calculate frame delta time; pausing and time compression are handled here
    public void updateTimers()
    {
        // Frame delta is wall time minus startTime minus time already counted. Time dropped from a
        // frame is pushed into startTime so it never reappears later.
        if( !paused )
        {
            // measure real elapsed time for this frame
            frameTime = System.currentTimeMillis() - startTime - elapsedTime;

            // cap frame spikes so physics remain stable
            if( frameTime > 200 )
            {
                // Example: a 350 ms gap gives frameTime 200 and moves startTime ahead by 150.
                long diff = frameTime;
                frameTime = 200;
                diff -= frameTime;
                startTime += diff; // prevent timer from getting too far ahead
            }

            // if time went backwards, discard the broken timing sample
            if( frameTime < 0 )
            {
                // This also zeroes elapsedTime and clears paused and slowMotion.
                resetTimers();
                frameTime = 0;
            }

            // slow motion: shift the delta right
            if( slowMotion )
            {
                // With slowShift 1, 80 ms becomes 40 and startTime moves 40 ahead, so game time
                // runs at half speed.
                long diff = frameTime;
                frameTime >>= slowShift;
                diff -= frameTime;
                startTime += diff; // prevent timer from getting too far ahead
            }

            // accumulate total game time
            elapsedTime += frameTime;
        }
    }

    // stop the active screen and record the current pause timestamp
    public static void pauseGame()
    { 
        // Does nothing without an active screen, so paused stays false.
        if( activeScreen != null )
        {
            if( !paused )
            pausedAt = System.currentTimeMillis(); // do not update the time more than once

            activeScreen.setActive( false );
            paused = true;
        }
    }

    // compensate elapsed timers for pause duration and resume the active screen
    public static void resumeGame()
    {
        // Moving startTime by the paused span keeps that span out of the next frameTime.
        // activeScreen must be non-null here.
        if( paused )
        startTime += System.currentTimeMillis() - pausedAt;

        activeScreen.setActive( true );
        paused = false;
    }

}
