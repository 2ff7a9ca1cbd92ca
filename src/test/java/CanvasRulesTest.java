/*
 * Checks GameCanvas methods that need no key presses: number parsing, the save and settings
 * records written to the record store and read back, and damage. The canvas comes from a single
 * launch to the main menu in launch, so every test shares the same canvas, hero and stored
 * records. For that reason the settings test writes the default pace back at its end.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas's own rules: saved numbers, the save and settings records, and damage. */
public class CanvasRulesTest {
    private static GameCanvas gc;

    @BeforeClass
    public static void launch() {
        gc = Emulator.launchToMenu();
    }

    @Test
    public void parseShortReadsOnlyPlainDigits() {
        assertEquals(123, gc.parseShort("123"));
        assertEquals(0, gc.parseShort(null));
        assertEquals(0, gc.parseShort(""));
        // Anything but plain digits gives 0, a minus sign included.
        assertEquals(0, gc.parseShort("-3"));
        assertEquals(0, gc.parseShort("12a"));
        // A value above the short range wraps: 40000 − 65536 = −25536.
        assertEquals(-25536, gc.parseShort("40000"));
    }

    @Test
    public void savedGameReadsBackAsWritten() {
        // The emulator keeps records in memory, so each run starts with no save and hasSave is
        // still false here.
        assertFalse("no save before the first", (Boolean) Emulator.get("hasSave"));
        Hero hero = GameCanvas.player;
        hero.roomX = 3;
        hero.roomY = 1;
        hero.posX = 88;
        hero.attack = 17;
        hero.defense = 9;
        hero.progress = 77;
        hero.hasBow = true;
        hero.swapped = true;
        hero.flags[12] = true;
        Monster monster = Emulator.enemies()[3];
        monster.kind = 94;
        monster.experience = 66;
        monster.dying = true;
        // The hero and the monster are written in the order saveSnapshot, then writeGameRecords.
        gc.saveSnapshot();
        gc.writeGameRecords();

        // initPlayer wipes the hero, so the checks below can pass only through the stored record.
        // Snapshot, read and restore is the same order that job09's restart uses.
        gc.initPlayer();
        gc.saveSnapshot();
        gc.readGameRecords();
        gc.restoreSnapshot();
        // Hero and monster are fetched from the canvas again rather than through the old
        // references, so the checks hold however restoreSnapshot brings the values back.
        hero = GameCanvas.player;
        assertTrue((Boolean) Emulator.get("hasSave"));
        assertEquals(3, hero.roomX);
        assertEquals(1, hero.roomY);
        assertEquals(88, hero.posX);
        assertEquals(17, hero.attack);
        assertEquals(9, hero.defense);
        assertEquals(77, hero.progress);
        assertTrue(hero.hasBow && hero.swapped && hero.flags[12]);
        // Fields that were never set stay false after the round trip.
        assertFalse(hero.hasMap || hero.flags[11]);
        monster = Emulator.enemies()[3];
        assertEquals(94, monster.kind);
        assertEquals(66, monster.experience);
        assertTrue(monster.dying);
    }

    @Test
    public void settingsReadBackAsWritten() {
        GameCanvas.options[0] = false;
        GameCanvas.options[1] = true;
        GameCanvas.difficulty = 50;
        gc.writeSettings();
        GameCanvas.options[0] = true;
        GameCanvas.options[1] = false;
        GameCanvas.difficulty = 100;
        gc.readSettings();
        assertFalse(GameCanvas.options[0]);
        assertTrue(GameCanvas.options[1]);
        assertEquals(50, GameCanvas.difficulty);

        // 75 is neither 50 nor 100, and the next read turns it into 150.
        GameCanvas.difficulty = 75;
        gc.writeSettings();
        gc.readSettings();
        assertEquals("any other pace reads back as 150", 150, GameCanvas.difficulty);
        // The default pace is written back so later reads by the shared canvas find 100.
        GameCanvas.difficulty = 100;
        gc.writeSettings();
    }

    @Test
    public void calcDamageIsAttackOverDefenceAndAtLeastOne() {
        // 20 − 6 = 14, while 6 − 20 and 6 − 6 are both raised to 1.
        assertEquals(14, gc.calcDamage((short) 20, (short) 6));
        assertEquals(1, gc.calcDamage((short) 6, (short) 20));
        assertEquals(1, gc.calcDamage((short) 6, (short) 6));
    }
}
