/*
 * Renders one frame on a 176 by 208 screen and checks a single pixel of the strength bar, which
 * shows that the 128 by 128 area is centred. The area's corner (24,40) comes from (176 − 128) / 2
 * and (208 − 128) / 2, so the probed point is (50,136).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 2 on a 176 by 208 phone: the 128 by 128 game area sits in the middle, status bar and all. */
public class LargeScreenTest {

    @Test
    public void job02NewGameShowsTheStatusBar() {
        // This must be set before launch, which passes it to the emulator.
        Emulator.screen = new String[] {"176", "208"};
        Emulator.launchToMenu();
        Emulator.newGameAt(0, 2, 56, 40);
        Image frame = Image.createImage(176, 208);
        Emulator.gc.paint(frame.getGraphics());
        // The strength bar starts at (22, 92) in the 120-pixel area, which sits 4 pixels into the
        // 128 by 128 area at (24, 40).
        int[] pixel = new int[1];
        frame.getRGB(pixel, 0, 1, 24 + 4 + 22, 40 + 4 + 92, 1, 1);
        // The mask drops the alpha byte before the pixel is compared with pure green.
        assertEquals("the strength bar", 0x00ff00, pixel[0] & 0xffffff);
    }
}
