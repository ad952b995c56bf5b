package bs.fighters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Game;
import unnamed.GameScreen;
import unnamed.Indicators;

/** Jobs 5 and 6: new game, fighter selection, loading, and the fight in story mode. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    static GameScreen fight;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.waitFor("intro", 5000, () -> Game.menuController.mainMenu != null);
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> Game.menuController.mainMenu);
        fight = (GameScreen) Game.currentScreen;
    }

    @Test
    public void a_storyModeSelectionLoadsAndStartsTheFight() throws Exception {
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> Game.menuController.modeMenu);
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> Game.fightMenu);
        assertEquals(0, Game.mode);
        assertEquals(0, Game.fightMenu.state);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(1, Game.fightMenu.state);
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(2, Game.fightMenu.state);
        Phone.key(Canvas.KEY_NUM5);
        Phone.shown(() -> Game.display2);
        Phone.waitFor("fight", 20000, () -> fight.state == 0);
        assertEquals("Kai", fight.hero.characterName);
        assertTrue(Indicators.items[0].getValue() > 0);
    }
}
