/*
 * Plays the jobs end to end on one launched MIDlet. Each test starts from the main menu through
 * toMenu, places the hero with newGameAt, sends keys, and then polls the game's static state or
 * the hero's fields. Keys act on the game thread, so checks after any movement wait instead of
 * reading at once. Private canvas fields such as menuCursor, hasSave and soundPlaying are read by
 * reflection through Emulator.get.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** One test a job of shared/jobs.md, played through the running MIDlet (jobs 1 and 16: StartExitTest). */
public class JobsTest {
    private static final int SOFT1 = Emulator.SOFT1, SOFT2 = Emulator.SOFT2;
    private static final int UP = Emulator.UP, DOWN = Emulator.DOWN, RIGHT = Emulator.RIGHT;

    @BeforeClass
    public static void launch() {
        Emulator.launchToMenu();
    }

    @Before
    public void toMenu() {
        Emulator.toMenu();
    }

    private static void press(int key) {
        Emulator.press(key);
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        Emulator.waitFor(what, condition);
    }

    /** Holds the key until the condition holds. */
    private static void holdUntil(int key, String what, java.util.function.BooleanSupplier condition) {
        Emulator.gc.keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            // Releasing the key in finally means a timed-out wait still frees it, so the next test
            // does not start with it held down.
            Emulator.gc.keyReleased(key);
        }
    }

    /** Waits for the room change, then parks the new room's monsters before play resumes. */
    private static void enterRoom(Hero hero, int roomX, int roomY) {
        waitFor("room " + roomX + "," + roomY, () -> hero.roomX == roomX
                && hero.roomY == roomY);
        // After the room switch a short pause comes first, then the new room's monsters are
        // stopped and sent to the corners before play resumes.
        Emulator.sleep(30);
        Emulator.park();
        waitFor("play", () -> GameCanvas.state == 10 && GameCanvas.timer == 0);
    }

    @Test
    public void job02NewGame() {
        // SOFT1 on the main menu starts a new game.
        press(SOFT1);
        waitFor("play", () -> GameCanvas.state == 10);
        Hero hero = GameCanvas.player;
        assertEquals(0, hero.roomX);
        assertEquals(2, hero.roomY);
        assertEquals(56, hero.posX);
        assertEquals(40, hero.posY);
        assertEquals("facing down", 6, hero.frame);
        for (Monster monster : Emulator.enemies()) {
            assertEquals(40, monster.kind);
            // Every new monster stands on a border of the room.
            assertTrue(monster.posX == 0 || monster.posX == 112 || monster.posY == 0 || monster.posY == 80);
        }
        waitFor("the theme", () -> (Boolean) Emulator.get("soundPlaying"));
    }

    @Test
    public void job03Walk() {
        Hero hero = Emulator.newGameAt(0, 2, 16, 40);
        // One step is 4 pixels, so x goes from 16 to 20.
        holdUntil(RIGHT, "a step", () -> hero.posX != 16);
        assertEquals(20, hero.posX);

        // From x 108, a step right crosses into room (1,2), where the hero appears at x 0.
        hero.posX = 108;
        holdUntil(RIGHT, "the next room", () -> hero.roomX == 1);
        enterRoom(hero, 1, 2);
        assertEquals(0, hero.posX);

        // Column 3 is the last, so going right wraps to column 0.
        Hero wrapped = Emulator.newGameAt(3, 0, 108, 40);
        holdUntil(RIGHT, "the wrap", () -> wrapped.roomX != 3);
        enterRoom(wrapped, 0, 0);

        // The bottom row of a row-6 room is wall: holding DOWN for five frames turns the hero to
        // direction 1 but leaves y at 72.
        Hero walled = Emulator.newGameAt(2, 6, 40, 72);
        Emulator.hold(DOWN, 5);
        assertEquals(1, walled.direction);
        assertEquals(72, walled.posY);
    }

    @Test
    public void job04Fight() {
        Hero hero = Emulator.newGameAt(0, 2, 40, 40);
        Monster monster = Emulator.enemies()[0];
        // Monster 0 stands one tile to the right of the hero, so holding RIGHT attacks it.
        monster.posX = 48;
        monster.posY = 40;
        monster.strength = 50;
        monster.defense = 1;
        holdUntil(RIGHT, "a hit", () -> monster.strength < 50);
        // Whatever the number of hits, the strength lost from 50 is even.
        assertEquals(0, (50 - monster.strength) % 2);
        assertEquals((short) 0, Emulator.get("targetIndex"));

        // With strength 1 the next hit kills. The awaited maxStrength of 30 shows that the kill's
        // experience raised the hero a level.
        monster.strength = 1;
        monster.experience = 140;
        holdUntil(RIGHT, "a kill", () -> hero.maxStrength == 30);
        assertEquals(8, hero.progress);
        // The killed monster comes back at once on a border at full strength.
        assertTrue(monster.posX == 0 || monster.posX == 112 || monster.posY == 0 || monster.posY == 80);
        assertEquals(monster.maxStrength, monster.strength);

        Monster biter = Emulator.enemies()[1];
        int before = hero.strength;
        // By attack − defence, each bite costs 15, which is more than the 10 the wait asks for.
        biter.attack = (short) (hero.defense + 15);
        // The biter is placed 4 pixels below the hero, in the same column.
        biter.posY = (short) (hero.posY + 4);
        biter.posX = hero.posX;
        waitFor("the bite", () -> hero.strength < before - 10);
        // targetIndex now names the monster that bit.
        assertEquals((short) 1, Emulator.get("targetIndex"));
    }

    @Test
    public void job05Rest() {
        Hero hero = Emulator.newGameAt(0, 2, 56, 40);
        // Standing still regains strength.
        hero.strength = 10;
        waitFor("strength back", () -> hero.strength > 10);
    }

    @Test
    public void job06Stance() {
        Hero hero = Emulator.newGameAt(0, 2, 56, 40);
        // '#' swaps attack and defence: the starting 3 and 6 become 6 and 3, and a second press
        // swaps them back.
        press('#');
        assertTrue(hero.swapped);
        assertEquals(6, hero.attack);
        assertEquals(3, hero.defense);
        press('#');
        assertFalse(hero.swapped);
        assertEquals(3, hero.attack);
        assertEquals(6, hero.defense);
    }

    @Test
    public void job07Doors() {
        Hero hero = Emulator.newGameAt(1, 3, 40, 64);
        // '0' is the action key. On the door tile (40,64) it leads to room (2,4) at (24,24), and
        // from there back to the same spot.
        press('0');
        enterRoom(hero, 2, 4);
        assertEquals(24, hero.posX);
        assertEquals(24, hero.posY);
        press('0');
        enterRoom(hero, 1, 3);
        assertEquals(40, hero.posX);
        assertEquals(64, hero.posY);

        Hero shut = Emulator.newGameAt(1, 0, 96, 80);
        // Without flags 7 to 9 this door stays shut, so after 300 ms the hero is still in room
        // (1,0).
        press('0');
        Emulator.sleep(300);
        assertEquals(1, shut.roomX);
        assertEquals(0, shut.roomY);
        shut.flags[7] = shut.flags[8] = shut.flags[9] = true;
        // The room's music is checked in the emulator's printed output, captured across the room
        // entry.
        String theme = Emulator.output(() -> {
            press('0');
            enterRoom(shut, 0, 4);
            Emulator.sleep(300);
        });
        assertTrue("the last area's theme: " + theme, theme.contains("play 16 bytes"));
        assertEquals(8, shut.posX);
        assertEquals(8, shut.posY);
    }

    @Test
    public void job08ItemsAndEvents() {
        Hero hero = Emulator.newGameAt(3, 2, 72, 20);
        // Walking up to y 16 reaches the item spot, which sets flag 2.
        holdUntil(UP, "the spot", () -> hero.posY == 16);
        waitFor("the flag", () -> hero.flags[2]);

        Hero warped = Emulator.newGameAt(2, 1, 64, 36);
        // Flags 10 and 11 plus the lantern open the third spot. Taking it sets flag 12 and moves
        // the hero to room (1,0) at (104,72).
        warped.flags[10] = warped.flags[11] = true;
        warped.hasLantern = true;
        holdUntil(UP, "the third spot", () -> warped.flags[12]);
        enterRoom(warped, 1, 0);
        assertEquals(104, warped.posX);
        assertEquals(72, warped.posY);
    }

    @Test
    public void job09SaveAndLoad() {
        Hero hero = Emulator.newGameAt(1, 1, 40, 40);
        // '2' opens state 60, and LEFT then SOFT1 there end with the game saved and play resumed.
        press('2');
        assertEquals(60, GameCanvas.state);
        press(Emulator.LEFT);
        press(SOFT1);
        waitFor("the save", () -> GameCanvas.state == 10 && (Boolean) Emulator.get("hasSave"));

        holdUntil(RIGHT, "a step", () -> hero.posX != 40);
        // '1' followed by the same keys loads the save, putting x back to 40.
        press('1');
        press(Emulator.LEFT);
        press(SOFT1);
        waitFor("the load", () -> GameCanvas.state == 10 && hero.posX == 40);

        // A restart: a fresh hero, and the records read as the MIDlet reads them at launch.
        Emulator.toMenu();
        // Reading the records in the order saveSnapshot then readGameRecords makes hasSave true
        // again.
        Emulator.gc.saveSnapshot();
        Emulator.gc.readGameRecords();
        assertTrue((Boolean) Emulator.get("hasSave"));
        // Cursor 1 on the main menu starts the saved game.
        Emulator.set("menuCursor", 1);
        press(SOFT1);
        waitFor("the saved game", () -> GameCanvas.state == 10);
        assertEquals(1, GameCanvas.player.roomX);
        assertEquals(1, GameCanvas.player.roomY);
        assertEquals(40, GameCanvas.player.posX);
    }

    @Test
    public void job10InGameMenu() {
        Emulator.newGameAt(0, 2, 56, 40);
        // SOFT1 in play opens state 20, and a second SOFT1 resumes play.
        press(SOFT1);
        assertEquals(20, GameCanvas.state);
        press(SOFT1);
        waitFor("play again", () -> GameCanvas.state == 10);
        press(SOFT1);
        // In that menu one DOWN reaches cursor 2, whose SOFT1 opens a level-1 page that SOFT2
        // closes. The next DOWN also opens a level-1 page, and the one after that returns to the
        // main menu.
        press(DOWN);
        assertEquals(2, Emulator.get("menuCursor"));
        press(SOFT1);
        assertEquals((short) 1, Emulator.get("menuLevel"));
        press(SOFT2);
        press(DOWN);
        press(SOFT1);
        assertEquals((short) 1, Emulator.get("menuLevel"));
        press(SOFT2);
        press(DOWN);
        press(SOFT1);
        assertEquals(-1, GameCanvas.state);
    }

    @Test
    public void job11Help() {
        // toMenu cleared hasSave, so one DOWN from cursor 0 lands on 2; cursor 1 is the saved-game
        // entry that job09 uses.
        press(DOWN);
        assertEquals(2, Emulator.get("menuCursor"));
        press(SOFT1);
        assertEquals((short) 1, Emulator.get("menuLevel"));
        // Pages wrap: UP from page 0 goes to 9, and DOWN from 9 goes back to 0.
        press(UP);
        assertEquals(9, Emulator.get("pageIndex"));
        String[] text = (String[]) Emulator.get("menuText");
        assertEquals(" 客服电话:010-00000000", text[45]);
        press(DOWN);
        assertEquals(0, Emulator.get("pageIndex"));
        press(SOFT2);
        assertEquals((short) 0, Emulator.get("menuLevel"));
    }

    @Test
    public void job12Settings() {
        // These keys go to cursor 2, into its page, and on to the vibration entry. Turning
        // vibration off shows an Alert, which gives way to the canvas by itself.
        press(DOWN);
        press(DOWN);
        press(SOFT1);
        press(SOFT1);
        press(DOWN);
        press(SOFT1);
        assertFalse("vibration off", GameCanvas.options[1]);
        assertTrue(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Alert);
        waitFor("the canvas back", () -> Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == Emulator.gc);

        // readSettings reads the record store, so options[1] coming back false shows the change
        // was written.
        GameCanvas.options[1] = true;
        Emulator.gc.readSettings();
        assertFalse("kept after a restart", GameCanvas.options[1]);
    }

    @Test
    public void job13QuickToggles() {
        Hero hero = Emulator.newGameAt(1, 3, 40, 64);
        waitFor("the theme", () -> (Boolean) Emulator.get("soundPlaying"));
        // '4' toggles options[0], and the theme stops and starts again with it.
        press('4');
        assertFalse(GameCanvas.options[0]);
        waitFor("silence", () -> !(Boolean) Emulator.get("soundPlaying"));
        press('4');
        waitFor("the theme again", () -> (Boolean) Emulator.get("soundPlaying"));
        // '5' toggles options[1]: while it is off damage prints nothing, and while it is on
        // calcDamage makes the emulator print a vibration message.
        press('5');
        assertFalse(GameCanvas.options[1]);
        assertEquals("", Emulator.output(() -> Emulator.gc.calcDamage((short) 5, (short) 3)));
        press('5');
        assertTrue(Emulator.output(() -> Emulator.gc.calcDamage((short) 5, (short) 3)).contains("vibra"));

        // The dungeon room (2,4) starts its own music, which shows up in the emulator's log.
        String dungeon = Emulator.output(() -> {
            press('0');
            enterRoom(hero, 2, 4);
            Emulator.sleep(300);
        });
        assertTrue(dungeon, dungeon.contains("play 23 bytes"));
    }

    @Test
    public void job14Death() {
        Hero hero = Emulator.newGameAt(0, 2, 56, 40);
        // Strength 0 leads to state 30, and '0' there returns to the main menu.
        hero.strength = 0;
        waitFor("game over", () -> GameCanvas.state == 30);
        press('0');
        waitFor("the main menu", () -> GameCanvas.state == -1);
    }

    @Test
    public void job15Boss() {
        Hero hero = Emulator.newGameAt(1, 4, 56, 76);
        // Walking down from (1,4) leads into room (1,5), where monster 0 is kind 128.
        holdUntil(DOWN, "the boss room", () -> hero.roomY == 5);
        enterRoom(hero, 1, 5);
        Monster boss = Emulator.enemies()[0];
        assertEquals(128, boss.kind);
        boss.posX = (short) (hero.posX + 8);
        boss.posY = hero.posY;
        boss.strength = 1;
        // Without the map, a push into even a 1-strength boss leaves it untouched and play goes
        // on.
        press(RIGHT);
        assertEquals(1, boss.strength);
        assertEquals(10, GameCanvas.state);

        // With hasMap set, holding RIGHT leads to state 40.
        hero.hasMap = true;
        holdUntil(RIGHT, "the ending", () -> GameCanvas.state == 40);
        // Setting timer moves the ending forward. The wait below 349 reaches the four figures, and
        // 151 skips ahead to the return to the main menu.
        GameCanvas.timer = 402;
        waitFor("the figures", () -> GameCanvas.timer < 349);
        Monster[] figures = Emulator.enemies();
        assertEquals(0x1f, figures[0].kind);
        assertEquals(0x1d, figures[1].kind);
        assertEquals(0x1e, figures[2].kind);
        assertEquals(0x26, figures[3].kind);
        GameCanvas.timer = 151;
        waitFor("the main menu", () -> GameCanvas.state == -1);
    }

    @Test
    public void job17PauseAndResume() throws Exception {
        Hero hero = Emulator.newGameAt(3, 1, 24, 32);
        MIDletAccess host = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // pauseApp and startApp are called as the host would call them. The game goes to state 15
        // and then back to play, with the hero where it was.
        host.pauseApp();
        host.startApp();
        assertEquals(15, GameCanvas.state);
        waitFor("play again", () -> GameCanvas.state == 10);
        assertEquals(3, hero.roomX);
        assertEquals(1, hero.roomY);
        assertEquals(24, hero.posX);
        assertEquals(32, hero.posY);
    }
}
