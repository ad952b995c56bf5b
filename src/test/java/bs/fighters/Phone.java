package bs.fighters;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.Game;

/**
 * Test helper: starts the MIDlet once per test class in MicroEmulator's headless device and hands
 * keys and commands to it the way the device does.
 */
public class Phone {

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static synchronized void start() {
        if (Game.display != null) return;
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "fighters.jad", "bs.fighters.BsEntry" });
    }

    public static void waitFor(String what, long ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (c.holds()) return;
            } catch (NullPointerException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + ", showing " + current());
            Thread.sleep(20);
        }
    }

    /** Starts the MIDlet, lets a key end the intro and waits for the main menu. */
    public static void startAtMainMenu() throws Exception {
        start();
        waitFor("intro", 5000, () -> Game.menuController.mainMenu != null);
        key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        shown(() -> Game.menuController.mainMenu);
    }

    /**
     * From the main menu, starts a new game in the given mode (0 story, 1 time, 2 survival) with
     * the first fighter and the suggested opponent, and waits for the fight.
     */
    public static void newGame(int mode) throws Exception {
        final unnamed.MenuController menus = Game.menuController;
        menus.mainMenu.selectItem("New game");
        key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        shown(() -> menus.modeMenu);
        menus.modeMenu.selectedIndex = mode;
        key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        shown(() -> Game.fightMenu);
        // story mode asks for the opponent too
        for (int i = mode == 0 ? 3 : 2; i > 0; i--) {
            key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        }
        fighting((unnamed.GameScreen) Game.currentScreen);
    }

    /** Holds a key with the fight's debug switch on until the round ends. */
    public static void debugKey(final unnamed.GameScreen fight, int code) throws Exception {
        Game.actionPressed = true;
        device().keyPressed(code);
        waitFor("round end", 3000, () -> fight.state != 0);
        device().keyReleased(code);
        Game.actionPressed = false;
    }

    public static DisplayAccess device() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return Game.display.getCurrent();
    }

    /** Presses and releases a key; the device delivers both on its event thread. */
    public static void key(int code) throws Exception {
        device().keyPressed(code);
        Thread.sleep(60);
        // the press may have ended the MIDlet
        if (MIDletBridge.getMIDletAccess() != null && device() != null) device().keyReleased(code);
        settle();
    }

    /** Waits until the device's event thread has handled what was sent before. */
    public static void settle() throws Exception {
        if (Game.display == null) return;
        final boolean[] handled = { false };
        Game.display.callSerially(() -> handled[0] = true);
        waitFor("the event thread", 30000, () -> handled[0] || Game.display == null);
    }

    public static void command(Command c) throws Exception {
        device().commandAction(c, current());
        Thread.sleep(60);
    }

    /** Waits until the screen that the supplier names is shown. */
    public static void shown(final Screen d) throws Exception {
        waitFor("screen", 30000, () -> current() == d.get());
    }

    /** Waits until the fight runs and takes keys. */
    public static void fighting(final unnamed.GameScreen fight) throws Exception {
        waitFor("the fight", 60000, () -> current() == Game.display2 && fight.state == 0 && fight.hero.input.isActive());
    }

    public interface Screen {
        Displayable get();
    }
}
