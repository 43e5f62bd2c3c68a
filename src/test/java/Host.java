/*
 * Runs the game MIDlet inside MicroEmulator's headless host and gives every test the same tools.
 * start keeps the MIDlet, its display access and its game object, and all other helpers work
 * through these three. Key helpers send press and release events, then sleep so the running game
 * thread sees them, while waitFor polls a game field until it reaches a value. After freeze stops
 * that thread, key and frames call paint by hand into an off-screen image that pixel reads. Game
 * fields and methods are reached by reflection through dotted paths such as "actors[1].x".
 */
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host and plays it through the phone's keys. The
 * game's classes live in the emulator's class loader, so its fields are read by reflection.
 */
abstract class Host {
    /**
     * The digit and star codes are the characters' own codes, as MIDP numbers its KEY_NUM and
     * KEY_STAR keys; the four directions use the digits 2, 8, 4 and 6.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIVE = 53, THREE = 51, STAR = 42;
    static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    MIDlet midlet;
    Object game;
    DisplayAccess display;
    /**
     * Only freeze creates it, so key, frames and pixel need a freeze first.
     */
    private Image frameImage;

    void start(String rms) {
        // rms goes to the --rms option; the tests pass "memory", or "file" where a save must
        // outlive a restart.
        Headless.main(new String[] {"--rms", rms, "--appclasspath", "target/classes", "GameMidlet"});
        midlet = MIDletBridge.getMIDletAccess().midlet;
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        game = get(midlet, "game");
    }

    /** Starts the MIDlet and skips the logos with a key. */
    void toMenu() {
        start("memory");
        press(FIVE);
        waitFor("screenState", 4);
    }

    /** New game with a name, up to the chapter 1 title. */
    void newGame(String name) {
        toMenu();
        press(FIVE);
        confirmName(name);
        waitFor("screenState", 8);
    }

    void confirmName(String name) {
        ((TextField) form().get(0)).setString(name);
        command(Command.OK);
    }

    /** A save of the given level under the name "kai", then Continue and '5' on its title. */
    void playLevel(int level) {
        toMenu();
        set(midlet.getClass(), "playerName", "kai");
        set(game.getClass(), "level", level);
        call(cls("GameResources"), "saveGameState", game);
        // DOWN moves to Continue, which opens the saved level's title (screenState 8); the next
        // '5' starts the level and its opening dialog.
        press(DOWN);
        press(FIVE);
        waitFor("screenState", 8);
        press(FIVE);
        starUntilPlay();
    }

    /** Turns the lines of the dialog that opens until play goes on. */
    void starUntilPlay() {
        waitFor("gameState", 11);
        // Each '*' tap turns one line while gameState stays 11. The ten-tap cap stops a dialog
        // that never closes from looping forever; the final wait then fails after five seconds.
        for (int i = 0; i < 10 && num("gameState") == 11; i++) {
            tap(STAR);
        }
        waitFor("gameState", 10);
    }

    @After
    public void end() throws Exception {
        // Skipped when start never set game, or when the MIDlet already ended inside the test, as
        // after quit or destroyApp, since its context is then null.
        if (game != null && MIDletBridge.getMIDletContext(midlet) != null) {
            call(game, "stop");
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
    }

    // keys: a press is held 150 ms, longer than a 120 ms frame; a tap is released after 20 ms

    void press(int... codes) {
        // Each code gets its own full hold and 130 ms gap, so DOWN, DOWN reaches the game as two
        // separate presses.
        for (int code : codes) {
            hold(code, 150);
        }
    }

    void hold(int code, long ms) {
        display.keyPressed(code);
        sleep(ms);
        display.keyReleased(code);
        sleep(130);
    }

    /**
     * A 20 ms press can fall between two frames, so the game must catch the key from the event
     * itself; shortTapsCountOnce expects exactly one step per tap.
     */
    void tap(int code) {
        display.keyPressed(code);
        sleep(20);
        display.keyReleased(code);
        sleep(160);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    void waitFor(String field, int value) {
        // Polls every 20 ms for up to five seconds; the failure message reads the field again, so
        // it shows the value at that moment.
        long end = System.currentTimeMillis() + 5000;
        while (num(field) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " stayed " + num(field) + ", expected " + value);
            }
            sleep(20);
        }
    }

    // frames painted by the test itself, after the game thread is stopped

    void freeze() {
        call(game, "stop");
        // The pause lets the game thread finish its last frame, so from then on every paint comes
        // from the test and is one exact step.
        sleep(300);
        frameImage = Image.createImage(176, 220);
    }

    /** A key held for that many frames painted by the test; 0 frames: only its handler runs. */
    void key(int code, int framesHeld) {
        // The 50 ms after the press and after the release let the key handlers run before any
        // frame is painted. With framesHeld 0 only the handlers run, which acts on a key without
        // advancing play.
        display.keyPressed(code);
        sleep(50);
        frames(framesHeld);
        display.keyReleased(code);
        sleep(50);
    }

    void frames(int count) {
        Graphics g = frameImage.getGraphics();
        for (int i = 0; i < count; i++) {
            // paint runs on the test's thread, so one call both advances play and draws it.
            call(game, "paint", g);
        }
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        frameImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    // forms

    Form form() {
        Displayable current = display.getCurrent();
        if (!(current instanceof Form)) {
            throw new AssertionError("no form is shown but " + current);
        }
        return (Form) current;
    }

    void command(int type) {
        Displayable current = display.getCurrent();
        // Commands are read by reflection, and the first one of the given type is fired.
        Vector commands = (Vector) call(current, "getCommands");
        for (Object command : commands) {
            if (((Command) command).getCommandType() == type) {
                display.commandAction((Command) command, current);
                sleep(200);
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    // reflection on the game's objects; "a.b[2].c" walks fields, a Class stands for its statics

    Class<?> cls(String name) {
        try {
            // Loads through the game's class loader. The same name loaded by the test's own loader
            // would be a different class with its own statics.
            return game.getClass().getClassLoader().loadClass(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    Object get(String path) {
        return get(game, path);
    }

    int num(String path) {
        return ((Number) get(path)).intValue();
    }

    boolean flag(String path) {
        return (Boolean) get(path);
    }

    static Object get(Object target, String path) {
        // Each dot-separated part reads one field and takes at most one index: "actors[1].x" reads
        // actors, takes element 1 with Array.get, then reads x on that actor. A Class target reads
        // a static with a null receiver. Primitive array elements come back boxed, for example an
        // Integer for rankScores[9].
        for (String part : path.split("\\.")) {
            int index = -1;
            if (part.endsWith("]")) {
                index = Integer.parseInt(part.substring(part.indexOf('[') + 1, part.length() - 1));
                part = part.substring(0, part.indexOf('['));
            }
            try {
                target = field(target, part).get(target instanceof Class ? null : target);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            if (index >= 0) {
                target = Array.get(target, index);
            }
        }
        return target;
    }

    void set(String path, Object value) {
        // Splits at the last dot: "actors[1].x" resolves "actors[1]" with get and sets x on it. A
        // name without a dot sets a field of the game.
        int dot = path.lastIndexOf('.');
        set(dot < 0 ? game : get(path.substring(0, dot)), path.substring(dot + 1), value);
    }

    static void set(Object target, String name, Object value) {
        Field f = field(target, name);
        Class<?> type = f.getType();
        // Field.set does not narrow, so an Integer meant for a byte field is converted first. Long
        // fields are converted too; other types are set as passed.
        if (type == byte.class) {
            value = ((Number) value).byteValue();
        } else if (type == long.class) {
            value = ((Number) value).longValue();
        }
        try {
            f.set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new RuntimeException("no field " + name + " in " + target);
    }

    /** Calls the method of that name whose parameter count matches; numbers are narrowed. */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // The first method whose name and parameter count match is invoked; a Class target
                // calls a static with a null receiver.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target instanceof Class ? null : target, narrow(m.getParameterTypes(), args));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new RuntimeException("no method " + name + " in " + target);
    }

    Object create(String className, Object... args) {
        Constructor<?> c = cls(className).getDeclaredConstructors()[0];
        c.setAccessible(true);
        try {
            return c.newInstance(narrow(c.getParameterTypes(), args));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Object[] narrow(Class<?>[] types, Object[] args) {
        // Works on a copy, so the caller's array stays as given. Only byte parameters change, an
        // Integer 1 becoming (byte) 1; int, boolean and object arguments pass unchanged.
        Object[] out = args.clone();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == byte.class) {
                out[i] = ((Number) args[i]).byteValue();
            }
        }
        return out;
    }
}
