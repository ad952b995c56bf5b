/*
 * Starts the phone, waits for the intro canvas and uses its language command. It then checks that
 * the two-entry language menu comes first and that a key press on it leads on to the main menu.
 */
package bs.fighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Game;
import unnamed.MainCanvas;

/** The intro, its language command, then the language menu before the main menu. */
public class StartTest {

    @Test
    public void theIntroLanguageCommandAsksForTheLanguageFirst() throws Exception {
        Phone.start();
        Phone.waitFor("intro canvas", 5000, () -> Phone.current() instanceof MainCanvas);
        MainCanvas intro = (MainCanvas) Phone.current();
        Phone.command(MainCanvas.langCommand);
        Phone.shown(() -> Game.menuController.languageMenu);
        assertTrue(intro.langRequested);
        assertEquals(2, Game.menuController.languageMenu.items.size());
        // KEY_NUM5 makes the choice on the language menu, and the main menu must follow.
        Phone.key(javax.microedition.lcdui.Canvas.KEY_NUM5);
        Phone.shown(() -> Game.menuController.mainMenu);
        assertEquals("New game", Game.menuController.mainMenu.getItem(0));
    }
}
