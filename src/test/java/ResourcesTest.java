/*
 * Tests the game's resource layer using Host helpers that look up classes and read, write or
 * invoke their members by name. It covers image packages, the saved game state, raw record access
 * and the high-score table. Each test calls start("memory") first, then works on the shared midlet
 * and game objects. Save tests overwrite the fields between save and load, so a passing load shows
 * the values came back from storage.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The packages, the save, the record store and the ranking that the jobs read and write. */
public class ResourcesTest extends Host {

    @Test
    public void packagesHoldNamedImagesAndRefuseAWrongHeader() {
        start("memory");
        Class<?> res = cls("GameResources");
        // The package yields one byte array per entry of objectNames, which the length check ties
        // together.
        byte[][] data = (byte[][]) call(res, "loadPackage", "/o.pkg", 2);
        assertEquals(((String[]) get(res, "objectNames")).length, data.length);
        set(res, "objectData", data);
        Image box = (Image) call(res, "loadImage", "/o/box.png");
        assertEquals(24, box.getWidth());
        assertEquals(23, box.getHeight());
        assertNull("a name the package lacks", call(res, "loadImage", "/o/none.png"));
        // A real file whose header is not PKG0 returns null, just as a missing file does.
        assertNull("not a PKG0 package", call(res, "loadPackage", "/logo_0.png", 2));
        assertNull("no such file", call(res, "loadPackage", "/none.pkg", 2));
    }

    @Test
    public void saveRoundTripsAndCapsTheLevelAtSix() {
        start("memory");
        Class<?> res = cls("GameResources");
        set(midlet.getClass(), "playerName", "kai");
        set(game.getClass(), "soundEnabled", true);
        set(game.getClass(), "level", 4);
        call(res, "saveGameState", game);
        set(midlet.getClass(), "playerName", "");
        set(game.getClass(), "soundEnabled", false);
        set(game.getClass(), "level", 1);
        call(res, "loadGameState", game);
        assertEquals("kai", get(midlet, "playerName"));
        assertTrue(flag("soundEnabled"));
        assertEquals(4, num("level"));
        set(game.getClass(), "level", 8);
        call(res, "saveGameState", game);
        call(res, "loadGameState", game);
        // Level 8 comes back as 6, while 4 came back unchanged, so only values above six are
        // capped.
        assertEquals(6, num("level"));
    }

    @Test
    public void recordAccessReadsEmptyAndOverwritesTheFirstRecord() {
        start("memory");
        Class<?> res = cls("GameResources");
        // Reading a store that has never been written returns null.
        assertNull(call(res, "accessRecord", true, new byte[] {1}, "test"));
        call(res, "accessRecord", false, new byte[] {7}, "test");
        // The second write replaces the first record: the later read returns {8, 9}, not the
        // earlier {7}.
        call(res, "accessRecord", false, new byte[] {8, 9}, "test");
        assertArrayEquals(new byte[] {8, 9}, (byte[]) call(res, "accessRecord", true, null, "test"));
    }

    @Test
    public void rankingKeepsTheTenBestSorted() {
        start("memory");
        Class<?> canvas = game.getClass();
        for (int score : new int[] {500, 100, 900, 300, 700, 200, 800, 400, 600, 1000}) {
            call(canvas, "saveRanking", score, "n" + score);
        }
        // At 50, this score is below all ten kept scores, so the table stays unchanged.
        call(canvas, "saveRanking", 50, "low");
        call(canvas, "loadRanking");
        assertArrayEquals(new int[] {100, 200, 300, 400, 500, 600, 700, 800, 900, 1000},
                (int[]) get(canvas, "rankScores"));
        // In the ascending table, 650 lands at index 5, and the lowest score, 100, drops out along
        // with its name n100.
        call(canvas, "saveRanking", 650, "mid");
        call(canvas, "loadRanking");
        assertArrayEquals(new int[] {200, 300, 400, 500, 600, 650, 700, 800, 900, 1000},
                (int[]) get(canvas, "rankScores"));
        assertEquals("mid", get("rankNames[5]"));
        assertEquals("n1000", get("rankNames[9]"));
        assertFalse(java.util.Arrays.asList((String[]) get("rankNames")).contains("n100"));
    }
}
