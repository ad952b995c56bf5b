package bs.fighters;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Display2;
import unnamed.FightMenu;
import unnamed.Game;
import unnamed.GameScreen;
import unnamed.LanguageLoader;
import unnamed.MainCanvas;
import unnamed.MenuController;
import unnamed.ProgressBar;
import unnamed.TaskQueue;

/**
 * Entry point. The game runs on its own thread so that startApp can return while the loop keeps
 * going.
 */
public class BsEntry extends MIDlet implements Runnable {

    public Thread gameThread;
    public boolean started = false;
    public Game game;

    public void startApp() {
        // startApp can be called again after pauseApp; this flag keeps a second game thread from
        // being started.
        if (started) return;
        started = true;

        game = new Game();
        // This has to be set before the thread starts, because run() shows the intro canvas
        // through it.
        Game.display = Display.getDisplay(this);
        Game.exitRequested = false;

        gameThread = new Thread(this);
        gameThread.start();
    }

    public void pauseApp() {
        gameThread = null;
    }

    public void destroyApp(boolean unconditional) {
        // Save session before destroying the midlet
        // but not if the game has ended (level complete)
        if (Game.currentScreen != null && !((GameScreen) Game.currentScreen).isLevelComplete()) {
            Game.fightMenu.saveExitSession();
        }
        started = false;
        gameThread = null;
        Game.display = null;
        Game.currentScreen = null;
        Game.display2 = null;
        Game.menuController = null;
        Game.languageLoader = null;
        notifyDestroyed();
    }

    public void run() {
        try {
            MainCanvas introCanvas = new MainCanvas();
            Thread introThread = new Thread(introCanvas);
            introThread.start();

            // Show the intro canvas
            Game.display.setCurrent(introCanvas);

            // Wait until the intro canvas is ready
            while (!introCanvas.started) {
                Thread.sleep(50);
            }

            TaskQueue worker = new TaskQueue();
            Game.taskQueue = worker;
            Thread workerThread = new Thread(worker);
            workerThread.start();

            // Display2 must exist before MenuController, whose constructor registers itself as
            // Display2's command listener.
            Game.display2 = new Display2();
            Game.menuController = new MenuController();

            // Let the worker initialise the menus
            Game.taskQueue.enqueue(Game.menuController, null);

            Game.fightMenu = new FightMenu();
            Game.currentScreen = new GameScreen();
            // The language lays the menus out, which needs the images the worker loads first.
            while (worker.busy) {
                Thread.sleep(50);
            }
            Game.languageLoader = new LanguageLoader();

            Display2.menu = Game.currentScreen;

            Game.overlay = new ProgressBar();

            // Wait while the intro is showing and the worker is idle
            while (introCanvas.introVisible && !worker.busy) {
                Thread.sleep(100);
            }
            introCanvas.running = false;

            // Ask for the language first if the intro requested it
            if (introCanvas.langRequested &&
                    !Game.languageLoader.usingFallbackLanguage) {
                Game.languageLoader.loadLanguageIndex();
                Game.languageLoader.usingFallbackLanguage = true;
            }
            if (Game.languageLoader.usingFallbackLanguage) {
                Game.menuController.showLanguageMenu();
            } else {
                Game.menuController.showMainMenu();
            }

            Game.taskQueue.enqueue(Game.fightMenu, null);
            // Milliseconds slept before each tick.
            Game.frameDelay = 10;
            Game.midlet = this;

            while (!Game.exitRequested) {
                Thread.sleep(Game.frameDelay);
                game.updateTimers();
                // If some method set the gameScreen to running
                if (Game.currentScreen != null && Game.currentScreen.isActive()) {
                    if (!Game.display2.isShown()) {
                        Game.showMenuPage();
                    } else {
                        Game.currentScreen.update();
                        Game.display2.repaint();
                        Game.display2.serviceRepaints();
                    }
                } else {
                    if (Game.fightMenu != null && Game.fightMenu.isActive()) {
                        Game.fightMenu.repaint();
                        Game.fightMenu.serviceRepaints();
                    } else {
                        if (Game.menuController.current != null) {
                            Game.menuController.current.updateRepeat();
                        } else if (Game.menuController.nameEntry.isShown()) {
                            Game.menuController.nameEntry.repaint();
                            Game.menuController.nameEntry.serviceRepaints();
                        }
                        // Menu frames get an extra 50 ms, so they run slower than game frames.
                        Thread.sleep(50);
                        // Display2 has become visible while the game screen is inactive, so play
                        // resumes.
                        if (Game.display2.isShown()) {
                            Game.resumeGame();
                            Game.display2.releaseKeys();
                        }
                    }
                }
            }
            // Called from this thread once the exit flag is set. destroyApp still reads
            // Game.currentScreen, so that must not be cleared earlier.
            destroyApp(true);
        } catch (Exception e) {
            // Any exception ends the game thread; it is only printed.
            System.out.println(e);
            e.printStackTrace();
        }
    }
}
