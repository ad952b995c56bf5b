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
    public static long now, frameTime, startTime, pausedAt;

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
    public static boolean soundOn = false;
    public static int mode;
    public static boolean gameOver = false;

    // singleton-like references shared across the game
    public static Display display;
    public static MenuController menuController;

    public static Screen currentScreen;
    public static Display2 display2;
    public static ScoreStore scoreStore;
    public static FightMenu fightMenu;
    public static TaskQueue taskQueue;
    public static LanguageLoader languageLoader;
    public static MIDlet midlet;

    // timing tuning values used by the main update loop
    public static boolean slowMotion;
    public static int slowShift = 1;
    public static int frameCount;
    public static int targetFps = 90;

    public static int frameDelay = 50;
    public static int minDelay = 20;

    // shared references and state values
    public static Player currentMidi = null;
    public static int score, highScore, lives, levelIndex, levelCount, stars, coins, bonus, combo, hits, misses, kills, deaths, attempts, stageIndex, stageCount, menuIndex, menuCount, optionIndex, optionCount, playerX, playerY, playerDx, playerDy, targetX, targetY, timer, countdown;
    public static boolean demoMode;
    public static ProgressBar overlay;

    // exit flag of the main loop; the intro's language command; debug switches
    public static boolean exitRequested = false, langEnabled = true, cheatsEnabled = false, actionPressed = false;
    public static boolean sessionSuspended = false, turnActive = false, levelComplete = false;
    // time mode: seconds on the clock and seconds added per won round, which Tally.publish takes
    // from the level; survival mode: health added per won round
    public static int timeLimit, timeBonus, healthBonus = 20;

    // fight snapshot written by GameScreen.pushState and stored by FightMenu.saveExitSession;
    // phase 0/1 resumes a fight, 2 the selection screen
    public static int phase, upCount, downCount, heroScore, heroHealth, timeLeft, enemyHealth;
    public static int heroX, heroY, heroVelX, heroVelY, heroAnim, heroState;
    public static int botX, botY, botVelX, botVelY, botAnim, botState, botAction;
    public static int bot2X, bot2Y, bot2VelX, bot2VelY, bot2Anim, bot2State, bot2Action;

    public Game(){
        smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
        // mediumFont uses the large system size.
        mediumFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE );
        titleFont = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM );

        scoreStore = new ScoreStore();

        Game.resetTimers();
    }

    public static void resetTimers(){
        startTime = System.currentTimeMillis();
        pausedAt = System.currentTimeMillis();
        now = 0;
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
            frameTime = System.currentTimeMillis() - startTime - now;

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
                // This also zeroes now and clears paused and slowMotion.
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
            now += frameTime;
        }
    }

    // stop the active screen and record the current pause timestamp
    public static void showMenuPage()
    { 
        // Does nothing without an active screen, so paused stays false.
        if( currentScreen != null )
        {
            if( !paused )
            pausedAt = System.currentTimeMillis(); // do not update the time more than once

            currentScreen.setActive( false );
            paused = true;
        }
    }

    // compensate elapsed timers for pause duration and resume the active screen
    public static void resumeGame()
    {
        // Moving startTime by the paused span keeps that span out of the next frameTime.
        // currentScreen must be non-null here.
        if( paused )
        startTime += System.currentTimeMillis() - pausedAt;

        currentScreen.setActive( true );
        paused = false;
    }

}
