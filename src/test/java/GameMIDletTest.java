/*
 * Starts GameMIDlet in a headless emulator and waits for its canvas. It then presses fire until
 * the title gives way to the main menu, and checks that the menu's first row is the name field.
 * The 60 second timeout bounds both waiting loops.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameMIDletTest {
    @Test(timeout = 60000)
    public void aKeyOnTheTitleBringsTheMainMenuWithItsNameField() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
        GameMIDlet midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        while (Display.getDisplay(midlet).getCurrent() == null) {
            Thread.sleep(100);
        }
        GameState canvas = (GameState) Display.getDisplay(midlet).getCurrent();
        // Keys pressed while the title is still loading are not taken, so the test presses again.
        while (midlet.menu == null) {
            canvas.keyPressed(-5);
            canvas.keyReleased(-5);
            // The press stays flagged until the loop's next frame clears it; 200 ms spans about
            // five frames.
            Thread.sleep(200);
        }
        assertEquals("PLAYER", midlet.menu.itemText(0));
    }
}
