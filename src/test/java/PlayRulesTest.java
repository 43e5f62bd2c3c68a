/*
 * Checks the rules of play one at a time by calling game methods directly on objects placed by
 * reflection: text wrapping, box overlap, strike and charge damage, pickups, spawning, segment
 * bounds, special moves, score milestones and draw order. Most tests freeze level 2 and paint
 * frames by hand, so each frame is one exact step. Other actors are reset or made inactive first,
 * so nothing else in the wave interferes. Expected numbers come from the game's damage and
 * position rules that the assertion messages spell out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules of play the jobs rest on: hits, damage, pickups, waves, segments, moves and tips. */
public class PlayRulesTest extends Host {

    /** Level 2 in play, painted by the test from here on, past the 8 frames that follow '3'. */
    void frozenLevel2() {
        playLevel(2);
        freeze();
        frames(8);
    }

    Object actor(int i) {
        return get("actors[" + i + "]");
    }

    @Test
    public void wrapTextCutsLinesOfTheWidth() {
        toMenu();
        // Twenty characters at width 9 give lines of 9, 9 and 2 characters: "abcdefghi",
        // "jklmnopqr" and "st". An empty string gives no lines.
        Vector lines = (Vector) call(game.getClass(), "wrapText", "abcdefghijklmnopqrst", 9);
        assertEquals(3, lines.size());
        assertEquals("jklmnopqr", lines.elementAt(1));
        assertEquals("st", lines.elementAt(2));
        lines.removeAllElements();
        assertEquals(0, ((Vector) call(game.getClass(), "wrapText", "", 9)).size());
    }

    @Test
    public void boxesCollideWhenTheyOverlapOrShareAnEdge() {
        toMenu();
        Object beam = create("LaserBeam", game);
        // A type 1 beam of a fresh actor is tested against an actor at 100,200 with its default
        // box.
        call(beam, "setType", 1, create("GameActor", game));
        Object target = create("GameActor", game);
        set(target, "x", 100);
        set(target, "y", 200);
        set(beam, "y", 161);
        set(beam, "x", 75);
        // At x 75 the beam's right edge lies on the target's left edge and counts as a hit. At 74
        // a one-pixel gap remains, and y 192 is out of reach.
        assertTrue("the beam's right edge on the actor's left edge", (Boolean) call(beam, "collides", target));
        set(beam, "x", 74);
        assertFalse((Boolean) call(beam, "collides", target));
        set(beam, "x", 100);
        set(beam, "y", 192);
        assertFalse((Boolean) call(beam, "collides", target));

        Object other = create("GameActor", game);
        call(other, "setHitbox", -15, -3, 30, 6);
        // setHitbox takes x offset, y offset, width and height. The target spans x 100 to 130, and
        // the other actor at x 145 spans 130 to 160, so they share one edge. At 146 the other
        // starts at 131, and at 110 the two boxes overlap.
        call(target, "setHitbox", 0, -5, 30, 8);
        set(other, "x", 145);
        set(other, "y", 200);
        assertTrue((Boolean) call(target, "collidesWithActor", other));
        set(other, "x", 146);
        assertFalse((Boolean) call(target, "collidesWithActor", other));
        set(other, "x", 110);
        assertTrue("overlapping boxes", (Boolean) call(target, "collidesWithActor", other));
    }

    @Test
    public void heroStrikesDamageByReachPenaltyAndPowerUp() {
        frozenLevel2();
        Object hero = get("player");
        call(actor(1), "reset", 2, 120, 180);
        set(hero, "x", 100);
        set(hero, "y", 180);
        set(hero, "facing", 0);
        set(hero, "stamina", 20);
        set(hero, "action", 3);
        set(hero, "attackKind", 1);
        set(hero, "attackStep", 1);
        // One hero update resolves strike 1 on enemy kind 2. Reach 50 less penalty 30 takes 150
        // health to 130, and half of that 20, which is 10, raises stamina from 20 to 30.
        call(hero, "updateAi");
        assertEquals("reach 50 less penalty 30", 130, num("actors[1].health"));
        assertEquals("the enemy flinches", 5, num("actors[1].action"));
        assertEquals("half the damage comes back as power", 30, num("player.stamina"));
        set(hero, "attackUp", true);
        call(hero, "updateAi");
        assertEquals("attack-up adds 30", 80, num("actors[1].health"));
        assertEquals(5, num("actors[1].action"));
        set(hero, "attackUp", false);
        set(hero, "action", 4);
        set(hero, "jumpSlashStep", 3);
        // The jump-slash finisher at step 3 does 20 plus 20, from 80 to 40.
        call(hero, "updateAi");
        assertEquals("the jump-slash finisher adds 20", 40, num("actors[1].health"));
        assertEquals("and knocks down", 9, num("actors[1].action"));
    }

    @Test
    public void enemyChargeHurtsUnlessTheHeroBlocks() {
        frozenLevel2();
        Object hero = get("player");
        Object boss = actor(1);
        call(boss, "reset", 5, 100, 180);
        set(boss, "tickCount", 10);
        set(boss, "actionTimer", 4);
        set(boss, "action", 3);
        set(boss, "attackStep", 1);
        set(boss, "facing", 0);
        set(hero, "x", 160);
        set(hero, "y", 180);
        set(hero, "stamina", 20);
        set(hero, "action", 2);
        // Kind 5 charges at step 1 with the hero 60 pixels ahead. A block costs one stamina and no
        // health; unblocked, 50 less 10 takes health from 100 to 60.
        call(boss, "updateAi");
        assertEquals("a block costs one power", 19, num("player.stamina"));
        assertEquals(100, num("player.health"));
        set(hero, "action", 0);
        call(boss, "updateAi");
        assertEquals("reach 50 less penalty 10", 60, num("player.health"));
        assertEquals(5, num("player.action"));
    }

    @Test
    public void bossChargeRunsItsSixStepsOnceRolled() {
        playLevel(6);
        freeze();
        Object boss = actor(1);
        call(boss, "reset", 7, 300, 180);
        set(boss, "tickCount", 10);
        set("player.x", 20);
        Graphics g = Image.createImage(176, 220).getGraphics();
        int step = 0;
        int charges = 0;
        // Runs up to 500 turns, until three charges end. While action is 3, attackStep must count
        // 0 up to 5 from turn to turn. After six steps action is back at 0, and outside a charge
        // step stays 0, so a charge neither stops midway nor skips a step.
        for (int t = 0; t < 500 && charges < 3; t++) {
            call(boss, "updateAi");
            if (num("actors[1].action") == 3) {
                assertEquals("the charge goes on from its own step", step++, num("actors[1].attackStep"));
            } else {
                assertEquals("a charge is left only at its end", 0, step);
            }
            call(boss, "render", g);
            if (step == 6) {
                assertEquals(0, num("actors[1].action"));
                step = 0;
                charges++;
            }
        }
        assertEquals(3, charges);
    }

    @Test
    public void pickupsArePlacedSpawnedAndCollected() {
        frozenLevel2();
        Class<?> pickup = cls("Pickup");
        Object lanes = Array.newInstance(pickup, 4);
        for (int i = 0; i < 4; i++) {
            Array.set(lanes, i, create("Pickup", game));
        }
        // initLanes fills the four slots for a level. Level 1 leaves them inactive; level 2 places
        // boxes at x 426 and 900, with slot 2 in state 1.
        call(pickup, "initLanes", lanes, 1);
        assertFalse("the tutorial has no boxes", flag(lanes, 1));
        call(pickup, "initLanes", lanes, 2);
        assertEquals(426, get(Array.get(lanes, 1), "x"));
        assertEquals(900, get(Array.get(lanes, 2), "x"));
        assertEquals((byte) 1, get(Array.get(lanes, 2), "state"));
        assertFalse(flag(lanes, 3));
        Object dropper = create("GameActor", game);
        set(dropper, "x", 300);
        set(dropper, "y", 170);
        // spawnPickup is random, so it is tried up to 100 times until slot 3 holds a drop: state
        // 2, 10 above the dropper's y of 170, and a type from 1 to 3.
        for (int i = 0; i < 100 && !flag(lanes, 3); i++) {
            call(pickup, "spawnPickup", lanes, dropper);
        }
        Object drop = Array.get(lanes, 3);
        assertEquals("a drop lies ready", (byte) 2, get(drop, "state"));
        assertEquals(160, get(drop, "y"));
        int type = ((Number) get(drop, "type")).intValue();
        assertTrue(type >= 1 && type <= 3);
        set(dropper, "x", 10);
        // With slot 3 taken, a second drop finds no free slot, so x stays 300.
        call(pickup, "spawnPickup", lanes, dropper);
        assertEquals("no free slot: nothing spawns", 300, get(drop, "x"));

        Object hero = get("player");
        set(hero, "x", 100);
        set(hero, "y", 180);
        set(hero, "action", 0);
        set(hero, "health", 40);
        // Type 1 heals half the health, 40 to 60; type 2 adds 500 score; type 3 gives free mental
        // attacks.
        collect(1);
        assertEquals("heals half of the health", 60, num("player.health"));
        int score = num("score");
        collect(2);
        assertEquals(score + 500, num("score"));
        collect(3);
        assertTrue("free mental attacks", flag("player.freeMental"));
    }

    boolean flag(Object lanes, int i) {
        return (Boolean) get(Array.get(lanes, i), "active");
    }

    void collect(int type) {
        Object p = get("pickups[1]");
        set(p, "x", 95);
        set(p, "y", 178);
        set(p, "type", type);
        set(p, "state", 2);
        set(p, "active", true);
        // The pickup lies 5 left of and 2 above the hero; setBoundsByType gives it its type's box
        // before the hero's update collects it.
        call(cls("Pickup"), "setBoundsByType", p);
        call(get("player"), "updateAi");
        assertFalse(flag("pickups[1].active"));
    }

    @Test
    public void enemiesSpawnIntoFreeSlotsUpToEight() {
        frozenLevel2();
        for (int i = 1; i < 5; i++) {
            set(actor(i), "inactive", true);
        }
        set("spawnCount", 0);
        // Type 0 spawns nothing. Type 3 fills the first free slot and enters 20 pixels past either
        // edge of the 176-wide screen, so at 196 or -20 from cameraX.
        call(game, "spawnEnemy", 0);
        assertTrue("type 0 spawns nothing", flag("actors[1].inactive"));
        call(game, "spawnEnemy", 3);
        assertFalse(flag("actors[1].inactive"));
        assertEquals(3, num("actors[1].kind"));
        int x = num("actors[1].x") - num("cameraX");
        assertTrue("from either side", x == 196 || x == -20);
        // Four more calls fill slots 2 to 4 and find no slot for the last, so spawnCount stops at
        // 4.
        for (int i = 0; i < 4; i++) {
            call(game, "spawnEnemy", 3);
        }
        assertEquals("all slots busy", 4, num("spawnCount"));
        set(actor(4), "inactive", true);
        set("spawnCount", 8);
        // With a free slot but spawnCount at 8, nothing spawns.
        call(game, "spawnEnemy", 3);
        assertTrue("eight per segment", flag("actors[4].inactive"));
    }

    @Test
    public void segmentHoldsTheHeroAndEnemiesUntilCleared() {
        frozenLevel2();
        set("player.x", -30);
        frames(1);
        // One frame clamps the hero to 0 on the left and, while segment 0 is uncleared, to 240 on
        // the right.
        assertEquals(0, num("player.x"));
        set("player.x", 300);
        frames(1);
        assertEquals("the end of an uncleared segment", 240, num("player.x"));
        call(actor(1), "reset", 3, -40, 150);
        frames(1);
        // An enemy reset at -40 is pulled back inside too.
        assertTrue(num("actors[1].x") >= 0);
        ((int[][][]) get(game.getClass(), "segments"))[2][0][2] = 1;
        set("player.x", 300);
        frames(1);
        assertEquals("a cleared segment lets the hero on", 300, num("player.x"));
    }

    @Test
    public void bossSegmentScrollsInThenTheBossComes() {
        frozenLevel2();
        ((int[][][]) get(game.getClass(), "segments"))[2][2][2] = 1;
        for (int i = 1; i < 5; i++) {
            set(actor(i), "inactive", true);
        }
        set("segment", 2);
        set("cameraX", 480);
        set("player.x", 540);
        set("enemiesLeft", 0);
        // From cleared segment 2 with no enemies, 45 frames scroll the camera into segment 3,
        // whose boss speaks first. After '*' closes the dialog, one frame brings kind 5 into slot
        // 1.
        frames(45);
        assertEquals(3, num("segment"));
        assertEquals("the boss's opening words", 11, num("gameState"));
        key(STAR, 1);
        frames(1);
        assertEquals(5, num("actors[1].kind"));
        assertFalse(flag("actors[1].inactive"));
    }

    @Test
    public void blockJumpSlashAndMentalAttack() {
        frozenLevel2();
        display.keyPressed(THREE);
        sleep(50);
        frames(2);
        assertEquals("block while '3' is held", 2, num("player.action"));
        display.keyReleased(THREE);
        sleep(50);
        // Releasing '3' ends the block at once, before any frame.
        assertEquals(0, num("player.action"));

        int x = num("player.x");
        key(THREE, 1);
        key(FIVE, 1);
        // Without its tip shown, '3' then '5' does nothing. Once the tip is shown, three frames of
        // jump slash carry the hero 14 pixels and set stamina to 30.
        assertEquals("no jump slash before its tip", x, num("player.x"));
        set("jumpSlashTipShown", true);
        key(THREE, 1);
        key(FIVE, 1);
        assertEquals(4, num("player.action"));
        frames(3);
        assertEquals(x + 14, num("player.x"));
        assertEquals(30, num("player.stamina"));

        // the wave's other enemies and their beams stay away, so no hit breaks the hold
        set("spawnCount", 8);
        Object[] actors = (Object[]) get("actors");
        for (int i = 2; i < actors.length; i++) {
            set(actors[i], "inactive", true);
        }
        for (Object beam : (Object[]) get("beams")) {
            set(beam, "alive", false);
        }
        call(actor(1), "reset", 3, 200, 180);
        set(actor(1), "health", 150);
        set("player.stamina", 50);
        hold5(14);
        assertEquals("no mental attack before its tip", 150, num("actors[1].health"));
        set("mentalTipShown", true);
        hold5(14);
        // Held 14 frames with its tip shown, the mental attack takes 40 health, 150 to 110, and 30
        // power, 50 to 20.
        assertEquals(110, num("actors[1].health"));
        assertEquals(20, num("player.stamina"));
    }

    /** '5' held while the enemy lies down through the whole hold, so it cannot shoot. */
    void hold5(int count) {
        set(actor(1), "action", 9);
        set(actor(1), "frameCounter", 0);
        display.keyPressed(FIVE);
        sleep(50);
        frames(count);
        display.keyReleased(FIVE);
        sleep(50);
    }

    @Test
    public void scoreMilestonesBringTipsAndRefills() {
        frozenLevel2();
        set("score", 500);
        // Score 500 opens tip 0, and two '*' leave the mental tip shown. 1000 opens tip 2 and
        // refills health to 100, and 1100 opens tip 1 on the jump slash. 2000 raises maxPower to
        // 60 and records lastBonusScore.
        frames(1);
        assertEquals(11, num("gameState"));
        assertEquals(0, num("tipIndex"));
        key(STAR, 1);
        key(STAR, 1);
        assertTrue(flag("mentalTipShown"));
        set("player.health", 10);
        set("score", 1000);
        frames(1);
        assertEquals(2, num("tipIndex"));
        assertEquals(100, num("player.health"));
        key(STAR, 1);
        set("score", 1100);
        frames(1);
        assertEquals(1, num("tipIndex"));
        key(STAR, 1);
        key(STAR, 1);
        assertTrue(flag("jumpSlashTipShown"));
        set("score", 2000);
        frames(1);
        assertEquals(60, num("player.maxPower"));
        assertEquals(2000, num("lastBonusScore"));
    }

    @Test
    public void shortTapsCountOnce() {
        playLevel(2);
        int x = num("player.x");
        for (int i = 0; i < 10; i++) {
            tap(RIGHT);
        }
        // With the game thread running, ten 20 ms taps make ten 6-pixel steps, 60 in all, so no
        // tap is lost or repeated.
        assertEquals(x + 60, num("player.x"));
    }

    @Test
    public void actorsLowerOnScreenAreDrawnInFront() {
        newGame("kai");
        press(FIVE);
        for (int i = 0; i < 4; i++) {
            tap(STAR);
        }
        freeze();
        set("player.x", 100);
        set("player.y", 170);
        int[] ys = {0, 200, 190, 180, 160};
        for (int i = 1; i < 5; i++) {
            // Three enemies stand at x 30 below the hero's row, and the fourth at 100,160 stands
            // behind the hero at y 170. The hero's blue at 100,140 shows the hero was drawn after
            // that enemy.
            call(actor(i), "reset", 3, i == 4 ? 100 : 30, ys[i]);
        }
        frames(1);
        assertEquals("the hero stands in front of the enemy behind it", 0x3070ff, pixel(100, 140));
    }

    @Test
    public void turnedBackBeamFlinchesTheEnemyItStrikes() {
        frozenLevel2();
        Object enemy = actor(1);
        call(enemy, "reset", 2, 150, 180);
        set(enemy, "animFrame", 3);
        set(enemy, "flagHit", 0);
        set("player.animFrame", 1);
        Object beam = create("LaserBeam", game);
        call(beam, "setType", 1, get("player"));
        set(beam, "phase", 2);
        set(beam, "direction", 0);
        set(beam, "x", 140);
        set(beam, "y", 150);
        // A hero's beam in phase 2 at 140,150 hits enemy kind 2 at 150,180. It deals 20 damage,
        // 150 to 130, makes the enemy flinch with animFrame reset and flagHit set, and leaves the
        // hero untouched.
        call(beam, "update");
        assertEquals(130, num("actors[1].health"));
        assertEquals(5, num("actors[1].action"));
        assertEquals(0, num("actors[1].animFrame"));
        assertEquals(1, num("actors[1].flagHit"));
        assertEquals("the hero is not touched", 1, num("player.animFrame"));
    }

    @Test
    public void rightFacingBossFiresFromItsOwnSprite() {
        frozenLevel2();
        Object owner = create("GameActor", game);
        call(owner, "reset", 5, 300, 160);
        set(owner, "facing", 0);
        Object beams = Array.newInstance(cls("LaserBeam"), 2);
        for (int i = 0; i < 2; i++) {
            Array.set(beams, i, create("LaserBeam", game));
        }
        call(owner, "fireBeams", owner, beams, 1, 1, 1);
        Object sprite = ((Object[][][]) get(game.getClass(), "enemySprites"))[3][0][0];
        int width = ((Image) get(sprite, "image")).getWidth();
        // Facing 0, the second beam starts at 300 plus the sprite width, less its offsetX, plus 2,
        // off the edge of enemySprites[3][0][0].
        assertEquals(300 + width - ((Number) get(sprite, "offsetX")).intValue() + 2, get(Array.get(beams, 1), "x"));
    }
}
