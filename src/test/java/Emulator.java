/*
 * Starts the game inside MicroEmulator's headless host and reaches into GameCanvas for the tests.
 * launch or launchToMenu must run first, because press, hold, get and set all go through the
 * static gc that launch fills. After that, tests reset with toMenu or newGameAt, feed keys with
 * press and hold, and poll the game's static state with waitFor. They read or write private canvas
 * fields by reflection through get and set, and output captures what the game prints while an
 * action runs.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode in the test's JVM, and drives its canvas with
 * key presses. Each test class runs in a JVM of its own (see pom.xml), so each launches the game.
 */
public class Emulator {
    /**
     * Key codes passed to keyPressed: the negative values are the arrow and soft keys, while digit
     * keys and '#' are sent as their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;

    public static GameCanvas gc;

    /** The phone's screen, width and height: the 128 by 128 that the README's start uses. */
    public static String[] screen = {"128", "128"};

    /** Starts the MIDlet and waits for its canvas, which shows the intro. */
    public static GameCanvas launch() {
        // --rms memory keeps the record store in memory, so each JVM starts with no saved records.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", screen[0], screen[1], "MIDPHydlide"});
        // The MIDlet starts on another thread, so this polls until its Display shows a GameCanvas.
        waitFor("the game's canvas", () -> MIDletBridge.getCurrentMIDlet() != null
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        gc = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        return gc;
    }

    /** Launches the game and leaves the intro, the title and the loading bar for the main menu. */
    public static GameCanvas launchToMenu() {
        launch();
        // '5' leaves the intro and SOFT2 the title; state 5 is the title and −1 the main menu, as
        // the waits name them.
        press('5');
        waitFor("the title", () -> GameCanvas.state == 5);
        press(SOFT2);
        waitFor("the main menu", () -> GameCanvas.state == -1);
        return gc;
    }

    /** Brings the game back to the main menu with a fresh hero, whatever the last test left. */
    public static void toMenu() {
        // The game thread can write state again in the middle of an update, so −1 is set again
        // after each pause until it stays.
        while (GameCanvas.state != -1) {
            GameCanvas.state = -1;
            sleep(300);
        }
        set("menuLevel", (short) 0);
        set("menuCursor", 0);
        set("hasSave", false);
        GameCanvas.difficulty = 100;
        GameCanvas.options[0] = true;
        GameCanvas.options[1] = true;
        // Gives a fresh hero with the pace and both options back at their starting values, and
        // clears any keys still held.
        gc.initPlayer();
        gc.resetKeyStates();
    }

    /** From the main menu, starts a new game with the hero at (x, y) in the given room. */
    public static Hero newGameAt(int roomX, int roomY, int x, int y) {
        toMenu();
        Hero hero = GameCanvas.player;
        hero.roomX = (short) roomX;
        hero.roomY = (short) roomY;
        hero.posX = (short) x;
        hero.posY = (short) y;
        park();
        // A press that lands while the game thread ends an update is lost, as on a phone.
        do press(SOFT1); while (GameCanvas.state == -1);
        // The hero is handed back only once play (state 10) is reached and timer has run down to
        // 0.
        waitFor("play", () -> GameCanvas.state == 10 && GameCanvas.timer == 0);
        return hero;
    }

    /** Stops the monsters and puts them in the room's corners, out of the hero's way. */
    public static void park() {
        Monster[] enemies = enemies();
        for (int i = 0; i < 4; i++) {
            // A tick past the period keeps each monster still. The corners follow from i: 0 goes
            // to (0,0), 1 to (112,0), 2 to (0,80) and 3 to (112,80).
            enemies[i].tick = (short) (enemies[i].period + 1);
            enemies[i].posX = (short) (i % 2 * 112);
            enemies[i].posY = (short) (i / 2 * 80);
        }
    }

    public static Monster[] enemies() {
        // Reads the private enemies field by reflection.
        return (Monster[]) get("enemies");
    }

    /** What the game writes to standard output while the action runs. */
    public static String output(Runnable action) {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // Autoflush makes every print land in the buffer before it is read. The finally puts the
        // real stream back even if the action throws.
        System.setOut(new java.io.PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Waits up to 30 s, polling every 20 ms; the failure message gives state and timer to show
        // where the game stopped.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what
                    + " in state " + GameCanvas.state + ", timer " + GameCanvas.timer);
            sleep(20);
        }
    }

    public static void sleep(int ms) {
        // An interruption becomes an unchecked exception, so callers need no throws clause.
        try { Thread.sleep(ms); } catch (InterruptedException ex) { throw new RuntimeException(ex); }
    }

    /** Presses and releases a key, then leaves the game a few frames to take it. */
    public static void press(int key) {
        gc.keyPressed(key);
        // Holding for 250 ms spans a few 100 ms frames, and the 100 ms after release lets the game
        // take the key before the next one.
        sleep(250);
        gc.keyReleased(key);
        sleep(100);
    }

    /** Holds a key for the given number of frames of 100 ms. */
    public static void hold(int key, int frames) {
        gc.keyPressed(key);
        // The extra 50 ms makes sure the last frame is seen: 5 frames hold the key for 550 ms.
        sleep(frames * 100 + 50);
        gc.keyReleased(key);
    }

    public static Object get(String name) {
        try {
            // getDeclaredField finds private fields declared in GameCanvas itself, and for static
            // fields the gc argument is ignored.
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(gc);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static void set(String name, Object value) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            // The value must be the field's boxed type; a mismatch throws
            // IllegalArgumentException, which is not caught here.
            f.set(gc, value);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
    }
}
