/*
 * Plays each feature of the game end to end through the emulated keypad and checks the game's
 * fields by reflection after each step. Tests reach their starting point with toMenu, newGame or
 * playLevel while the game thread runs. Those that need exact frame counts call freeze and paint
 * frames themselves. Some tests set fields such as score directly to reach a case quickly, and the
 * save record and ranking are read back to check what was stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job of the game, played through the phone's keys. */
public class JobsTest extends Host {

    @Test
    public void job01_startShowsTheLogosThenAKeyOpensTheMenu() {
        // Timed from before start, so the 900 ms bound shows that logo 0 stayed about a second
        // before logoIndex turned 1.
        long begin = System.currentTimeMillis();
        start("memory");
        assertEquals(3, num("screenState"));
        waitFor("logoIndex", 1);
        long logo1 = System.currentTimeMillis();
        assertTrue("logo 0 shows 1 s", logo1 - begin >= 900);
        // Two more seconds keep screenState at 3: the second logo waits for a key.
        sleep(2000);
        assertEquals("logo 1 still shows", 3, num("screenState"));
        press(FIVE);
        assertEquals(4, num("screenState"));
    }

    @Test
    public void job02_menuWrapsAndPicks() {
        toMenu();
        // UP from item 0 wraps to 5 and DOWN wraps back to 0, so the menu has six items.
        press(UP);
        assertEquals(5, num("menuIndex"));
        press(DOWN);
        assertEquals(0, num("menuIndex"));
        press(DOWN, DOWN, DOWN);
        press(SOFT_LEFT);
        assertEquals("the ranking is item 3", 9, num("screenState"));
    }

    @Test
    public void job03_newGameAsksForAName() {
        toMenu();
        press(FIVE);
        assertEquals(4, ((TextField) form().get(0)).getMaxSize());
        // An empty name is refused and leaves the form open; BACK then returns to the menu.
        confirmName("");
        assertTrue("an empty name leaves the form open", display.getCurrent() instanceof Form);
        command(Command.BACK);
        assertSame(game, display.getCurrent());
        assertEquals(4, num("screenState"));
        press(FIVE);
        confirmName("kai");
        assertSame(game, display.getCurrent());
        assertEquals(8, num("screenState"));
        assertEquals(1, num("level"));
        assertEquals("kai", get(midlet, "playerName"));
    }

    @Test
    public void job04_tutorialTeachesFiveSteps() throws Exception {
        newGame("kai");
        press(FIVE);
        assertEquals(11, num("gameState"));
        starUntilPlay();
        // Six taps right and four up bring the hero to where step 0 is passed; each tap counts
        // once.
        taps(RIGHT, 6);
        taps(UP, 4);
        waitFor("tutorialStep", 1);
        starUntilPlay();
        taps(RIGHT, 8);
        taps(UP, 5);
        // '5' is repeated, at most 30 times, until step 1 moves on.
        for (int i = 0; i < 30 && num("tutorialStep") == 1; i++) {
            press(FIVE);
        }
        waitFor("tutorialStep", 2);
        starUntilPlay();
        taps(UP, 5);
        hold(THREE, 2000);
        waitFor("tutorialStep", 3);
        starUntilPlay();
        taps(UP, 5);
        for (int i = 0; i < 30 && num("tutorialStep") == 3; i++) {
            press(FIVE);
        }
        waitFor("tutorialStep", 4);
        starUntilPlay();
        // After the last step the game opens the next chapter's title by itself, with level 2
        // saved.
        waitFor("screenState", 8);
        assertEquals(2, num("level"));
        assertEquals(2, savedLevel());
    }

    @Test
    public void job05_chapterPlay() {
        playLevel(2);
        freeze();
        int x = num("player.x");
        // With the game frozen, one frame of RIGHT moves the hero exactly one step of 6 pixels.
        key(RIGHT, 1);
        assertEquals("a step is the hero's speed", x + 6, num("player.x"));
        frames(8);
        assertFalse("a wave starts once the hero moves", flag("actors[1].inactive"));
        set("actors[1].x", num("player.x") + 20);
        set("actors[1].y", num("player.y"));
        set("actors[1].health", 1000);
        set("actors[1].action", 0);
        // Actor 1 stands 20 pixels ahead on the hero's row with 1000 health, so two strikes one
        // frame apart make the combo without killing it.
        key(FIVE, 1);
        assertEquals(1, num("player.attackKind"));
        frames(1);
        key(FIVE, 1);
        assertEquals("the second strike of the combo", 2, num("player.attackKind"));
        assertTrue("the enemy was struck", num("actors[1].health") < 1000);
        frames(8);
        // With every slot empty and enemiesLeft at 0, the next frames mark segment 0 as cleared in
        // column 2.
        for (int i = 1; i < 5; i++) {
            set("actors[" + i + "].inactive", true);
        }
        set("enemiesLeft", 0);
        frames(12);
        assertEquals("segment 0 is cleared", 1, segmentCell(2, 0, 2));
        // RIGHT held over 60 frames walks into segment 1, whose wave counts 8 enemies.
        key(RIGHT, 60);
        assertEquals("the hero and camera went on", 1, num("segment"));
        assertEquals(8, num("enemiesLeft"));
        assertEquals("the hp bar shows", 0xe02020, pixel(80, 27));
    }

    @Test
    public void job06_boxBreaksIntoAPickupThatIsCollected() {
        playLevel(2);
        freeze();
        set("pickups[1].x", num("player.x") + 10);
        set("pickups[1].y", num("player.y") - 5);
        // Box pickup 1 was moved into reach ahead of the hero; one strike turns it to state 2.
        key(FIVE, 1);
        assertEquals("the struck box leaves a pickup", 2, num("pickups[1].state"));
        frames(6);
        assertFalse(flag("pickups[1].active"));
        assertTrue("the attack-up pickup", flag("player.attackUp"));
    }

    @Test
    public void job07_chapterResultCountsUpAndOpensTheNextChapter() throws Exception {
        playLevel(2);
        freeze();
        // Kept to show that the next chapter reuses the same hero object.
        Object hero = get("player");
        set("score", 300);
        set("levelScore", 1000);
        // After the finish, the result adds a bonus of 50 to levelScore 1000, so the shown count
        // runs toward 1050.
        finishLevel(2);
        assertEquals(12, num("gameState"));
        assertEquals(50, num("bonus"));
        frames(2);
        assertTrue(num("shownScore") < 1050);
        // With 0 frames only the key handler runs. The first '5' jumps the count to 1050, and the
        // second closes the result on level 3's title with level 3 saved.
        key(FIVE, 0);
        assertEquals("a key jumps the count", 1050, num("shownScore"));
        key(FIVE, 0);
        assertEquals(8, num("screenState"));
        assertEquals(3, num("level"));
        assertEquals(3, savedLevel());
        // '5' on the title starts level 3 with a score of 300 plus the bonus, 350, and 3 lives.
        key(FIVE, 0);
        assertEquals(5, num("screenState"));
        assertEquals(3, num("level"));
        assertSame(hero, get("player"));
        assertEquals(350, num("score"));
        assertEquals(3, num("lives"));
    }

    @Test
    public void job08_endingPagesThenRanking() {
        playLevel(6);
        freeze();
        set("score", 400);
        finishLevel(6);
        key(FIVE, 0);
        key(FIVE, 0);
        assertEquals(14, num("gameState"));
        assertEquals(0, num("endingPage"));
        // SOFT_LEFT and FIRE each turn a page; after page 3 the next key opens the ranking.
        key(SOFT_LEFT, 0);
        key(FIRE, 0);
        key(SOFT_LEFT, 0);
        assertEquals(3, num("endingPage"));
        key(SOFT_LEFT, 0);
        assertEquals(9, num("screenState"));
        // 450 is 400 plus the bonus; slot 9 holds the best score, as job14 shows.
        assertEquals(450, num("rankScores[9]"));
        assertEquals("kai", get("rankNames[9]"));
    }

    @Test
    public void job09_gameOverFadesAndShowsTheRanking() {
        playLevel(2);
        freeze();
        set("score", 432);
        set("lives", 1);
        set("player.health", 0);
        // With one life and no health, twelve frames end the game in gameState 15.
        frames(12);
        assertEquals(15, num("gameState"));
        key(SOFT_LEFT, 0);
        assertEquals("no key acts during the fade", 5, num("screenState"));
        // Eight more frames finish the fade, after which a key acts.
        frames(8);
        key(SOFT_LEFT, 0);
        assertEquals(9, num("screenState"));
        assertEquals(432, num("rankScores[9]"));
        assertEquals("kai", get("rankNames[9]"));
    }

    @Test
    public void job10_pauseMenu() {
        playLevel(2);
        press(SOFT_LEFT);
        assertEquals(16, num("gameState"));
        // The pause menu's second item opens the help form.
        press(DOWN, SOFT_LEFT);
        assertEquals("帮助", form().getTitle());
        command(Command.BACK);
        assertSame(game, display.getCurrent());
        press(SOFT_RIGHT);
        assertEquals(10, num("gameState"));
        // The third pause item, picked with FIRE, leaves play for the main menu.
        press(SOFT_LEFT, DOWN, DOWN, FIRE);
        assertEquals(4, num("screenState"));
    }

    @Test
    public void job11_leaveAndContinue() {
        newGame("kai");
        press(SOFT_RIGHT);
        assertEquals(4, num("screenState"));
        press(FIVE);
        assertEquals("continue goes back to the title", 8, num("screenState"));
        press(FIVE);
        Object hero = get("player");
        tap(STAR);
        tap(STAR);
        assertEquals(2, num("dialogLine"));
        press(SOFT_RIGHT);
        assertEquals(4, num("screenState"));
        press(FIVE);
        assertEquals(5, num("screenState"));
        sleep(300);
        assertEquals(11, num("gameState"));
        assertEquals("the same dialog line", 2, num("dialogLine"));
        assertSame(hero, get("player"));
    }

    @Test
    public void job12_continueFromASaveAfterARestart() throws Exception {
        // user.home points at a new temporary directory for both starts of the file-backed store,
        // and is restored in finally.
        String home = System.getProperty("user.home");
        File dir = Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", dir.getPath());
        try {
            start("file");
            press(FIVE, DOWN, FIVE);
            assertEquals("no save: continue does nothing", 4, num("screenState"));
            set(midlet.getClass(), "playerName", "kai");
            set(game.getClass(), "level", 3);
            // A save of level 3 for "kai" is written, then end shuts the MIDlet down before the
            // second start reads the save.
            call(cls("GameResources"), "saveGameState", game);
            end();
            start("file");
            press(FIVE, DOWN, FIVE);
            assertEquals(8, num("screenState"));
            sleep(300);
            assertEquals(3, num("level"));
            assertEquals("kai", get(midlet, "playerName"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void job13_helpFromTheMenu() {
        toMenu();
        press(DOWN, DOWN, FIVE);
        String text = ((StringItem) form().get(0)).getText();
        for (int i = 0; i < 3; i++) {
            assertTrue(text.contains((String) get(cls("GameResources"), "introTitles[" + i + "]")));
            assertTrue(text.contains((String) get(cls("GameResources"), "storyTexts[" + i + "]")));
        }
        command(Command.BACK);
        assertSame(game, display.getCurrent());
        assertEquals(4, num("screenState"));
    }

    @Test
    public void job14_rankingShowsTheBestFirstAndScrolls() {
        toMenu();
        // Saved out of order, the scores show best first from slot 9 downward: 900, 600, 300.
        call(game.getClass(), "saveRanking", 300, "aa");
        call(game.getClass(), "saveRanking", 900, "bb");
        call(game.getClass(), "saveRanking", 600, "cc");
        press(DOWN, DOWN, DOWN, FIVE);
        assertEquals(9, num("screenState"));
        assertEquals("bb", get("rankNames[9]"));
        assertEquals(600, num("rankScores[8]"));
        assertEquals(300, num("rankScores[7]"));
        press(DOWN);
        sleep(300);
        assertEquals(1, num("rankPage"));
        // SOFT_RIGHT returns to the menu, still on item 3.
        press(SOFT_RIGHT);
        assertEquals(4, num("screenState"));
        assertEquals(3, num("menuIndex"));
    }

    @Test
    public void job15_about() {
        toMenu();
        press(DOWN, DOWN, DOWN, DOWN, FIVE);
        assertEquals("关于", form().getTitle());
        command(Command.BACK);
        assertSame(game, display.getCurrent());
    }

    @Test
    public void job16_quitEndsTheMidlet() {
        toMenu();
        // UP wraps to item 5, which quits.
        press(UP, FIVE);
        assertNull(get("gameThread"));
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void job17_hostPauseAndResume() throws Exception {
        newGame("kai");
        press(FIVE);
        tap(STAR);
        // Paused in a dialog, the game falls back to the menu; startApp then restores the same
        // canvas and game with a live thread.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("paused in a dialog: the menu", 4, num("screenState"));
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(game, display.getCurrent());
        assertSame(game, get(midlet, "game"));
        assertNotNull(get("gameThread"));
        press(FIVE);
        sleep(300);
        assertEquals("the dialog line is kept", 1, num("dialogLine"));
        starUntilPlay();
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals("paused in play: the pause menu", 16, num("gameState"));
        MIDletBridge.getMIDletAccess().destroyApp(true);
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }

    // helpers of these tests

    void taps(int code, int count) {
        for (int i = 0; i < count; i++) {
            tap(code);
        }
    }

    int segmentCell(int level, int segment, int column) {
        // segments is indexed by level, then segment, then column.
        return ((int[][][]) get(game.getClass(), "segments"))[level][segment][column];
    }

    /** The last segment of the level cleared with its dialogs played, then one frame. */
    void finishLevel(int level) {
        // The row is changed in place in the game's static table, and segment 3 is treated as the
        // level's last.
        int[] last = ((int[][][]) get(game.getClass(), "segments"))[level][3];
        last[2] = 1;
        last[6] = 1;
        last[8] = 1;
        set("segment", 3);
        set("enemiesLeft", 0);
        frames(1);
    }

    /** The level stored in the save record: name, two flags, then the level. */
    int savedLevel() throws Exception {
        // Record 1 of "myRMS" is read field by field in its stored order, so the level is the
        // fourth value.
        RecordStore store = RecordStore.openRecordStore("myRMS", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        in.readUTF();
        in.readByte();
        in.readByte();
        return in.readByte();
    }
}
