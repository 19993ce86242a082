import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas and the key state that the screens read. keyDown and changed hold for
 * the frame after the event, and the frame loop clears them; longPress holds while the key is
 * down until it is released or committed. The key events wait while a frame is rendered.
 */
public final class GameState extends GameCanvas {
    public static int keyCode;
    public static int action;
    public static boolean keyDown;
    public static boolean changed;
    public static boolean longPress;
    public static int instances;
    public static int loadProgress;

    GameState() {
        super(false);
        setFullScreenMode(true);
    }

    // The frame loop draws on the off-screen buffer through this and shows it with flushGraphics.
    public Graphics getGraphics() {
        return new FrameGraphics(super.getGraphics());
    }

    protected synchronized void keyPressed(int code) {
        keyCode = code;
        action = getGameAction(code);
        keyDown = true;
        changed = true;
        longPress = true;
    }

    protected synchronized void keyReleased(int code) {
        longPress = false;
        changed = true;
    }

    /**
     * Ends the current press, so that a held key does nothing more until it is pressed again.
     */
    public static void commit() {
        longPress = false;
    }
}
