/*
 * Checks which state survives leaving a game for the menu and coming back, and what a new game
 * resets: the saved dialog line, the tutorial step, a lost game's ranking entry and the stored
 * name. Each test plays through keys with the Host helpers and sets fields directly only to reach
 * a case faster.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving a game and coming back: what is kept and what a new game clears. */
public class LeaveContinueTest extends Host {

    @Test
    public void leavingATipKeepsNoDialogLine() {
        playLevel(2);
        set("score", 500);
        waitFor("gameState", 11);
        // Score 500 opens a tip. A line reached in a tip is not saved on leaving, so the tip
        // starts again at 0, and a host pause saves no line either.
        tap(STAR);
        assertEquals(1, num("dialogLine"));
        press(SOFT_RIGHT);
        assertEquals(0, num("savedDialogLine"));
        press(FIVE);
        sleep(300);
        assertEquals("the tip starts again", 0, num("dialogLine"));
        tap(STAR);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(4, num("screenState"));
        assertEquals(0, num("savedDialogLine"));
    }

    @Test
    public void newGameStartsItsFirstDialogAtLineZero() {
        newGame("kai");
        press(FIVE);
        tap(STAR);
        tap(STAR);
        press(SOFT_RIGHT);
        press(UP, FIVE);
        confirmName("kai");
        press(FIVE);
        sleep(300);
        assertEquals(11, num("gameState"));
        assertEquals(0, num("dialogLine"));
    }

    @Test
    public void continueAfterALostNewGameDoesNotReturnIntoIt() {
        playLevel(2);
        press(SOFT_RIGHT);
        press(UP, FIVE);
        confirmName("kai");
        press(FIVE);
        set("tutorialStep", 4);
        ((int[][]) get(game.getClass(), "tutorialSteps"))[4][0] = 1;
        set("gameState", 10);
        // The tutorial is passed by marking its last step done, so level 2's title follows; that
        // new game is then lost with a score of 123.
        waitFor("screenState", 8);
        press(FIVE);
        starUntilPlay();
        set("score", 123);
        set("lives", 1);
        set("player.health", 0);
        waitFor("gameState", 15);
        sleep(1500);
        press(SOFT_RIGHT);
        press(DOWN, FIVE);
        assertEquals("continue opens the saved chapter's title", 8, num("screenState"));
        // The ranking holds the lost score 123 exactly once.
        call(game.getClass(), "loadRanking");
        int copies = 0;
        for (int score : (int[]) get("rankScores")) {
            copies += score == 123 ? 1 : 0;
        }
        assertEquals(1, copies);
    }

    @Test
    public void continueToANewGamesTitleStartsTheTutorial() {
        newGame("kai");
        press(SOFT_RIGHT);
        press(FIVE);
        assertEquals(8, num("screenState"));
        set("tutorialStep", 5);
        press(FIVE);
        sleep(300);
        assertEquals(0, num("tutorialStep"));
        assertEquals(11, num("gameState"));
    }

    @Test
    public void anEmptyNameKeepsTheSavedName() {
        newGame("kai");
        press(SOFT_RIGHT);
        press(UP, FIVE);
        confirmName("");
        assertEquals("kai", get(midlet, "playerName"));
        command(javax.microedition.lcdui.Command.BACK);
        press(DOWN, FIVE);
        assertEquals(8, num("screenState"));
        assertTrue(display.getCurrent() == game);
    }
}
