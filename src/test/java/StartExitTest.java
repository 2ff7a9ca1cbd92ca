/*
 * Drives the game through the emulator from launch to exit; NAME_ASCENDING order runs job01Start
 * first, and job16Exit relies on the main menu that job01Start leaves. Each step presses a key,
 * then polls GameCanvas.state or reads a field through Emulator.get.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1 and 16: the way into the game and the way out of it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartExitTest {

    @Test
    public void job01Start() {
        GameCanvas gc = Emulator.launch();
        assertTrue("the intro shows first", GameCanvas.state < -1);
        Emulator.press('7');
        Emulator.waitFor("the title", () -> GameCanvas.state == 5);
        Emulator.press(Emulator.RIGHT);
        Emulator.waitFor("the loading bar", () -> GameCanvas.state == 50);
        Emulator.waitFor("the main menu", () -> GameCanvas.state == -1);
        for (Image tile : (Image[]) Emulator.get("tileImages")) {
            assertNotNull(tile);
        }
        assertNotNull(gc.images[5]);
        assertNotNull(gc.images[6]);
    }

    @Test
    public void job16Exit() throws Exception {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        Field field = MIDPHydlide.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread thread = (Thread) field.get(midlet);
        Emulator.press(Emulator.UP);
        // One UP press from where job01Start left the menu must put the cursor on entry 4.
        assertEquals(4, Emulator.get("menuCursor"));
        Emulator.press(Emulator.SOFT1);
        // The wait is bounded, so a thread that never ends fails the assertion instead of hanging
        // the test.
        thread.join(10000);
        assertFalse("the game's thread ends", thread.isAlive());
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
