/*
 * Runs the game's one frame loop on its own thread, started once by startApp. The run method loads
 * the menu data and two fonts, then starts a second thread that initialises the segments. Each
 * frame it clears a 240x320 area and draws one of three stages: the title with loading progress
 * while that thread is alive, then the blinking title until a key, then the main menu. Frames are
 * drawn and the key flags cleared while holding the canvas lock. The loop ends when row 1, the
 * exit row, is chosen, or on an exception; either way the MIDlet then destroys itself.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start. Its frame loop shows the title while everything loads and then until a
 * key is pressed, then runs the main menu: a name field to edit and an exit row.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    MenuScreen menu;
    private GameState canvas;

    protected void startApp() {
        // Without this check, a second startApp after pauseApp would make another canvas and start
        // a second frame loop.
        if (canvas == null) {
            canvas = new GameState();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void run() {
        try {
            MenuScreen.load();
            BitmapFont font = BitmapFont.load(16, ResourceLoader.getData(8), 1, true);
            BitmapFont altFont = BitmapFont.load(12, ResourceLoader.getData(9), 1, true);
            Thread segmentLoader = new Thread() {
                public void run() {
                    try {
                        Segment.init();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            segmentLoader.start();
            Graphics graphics = canvas.getGraphics();
            boolean editing = false;
            long start = System.currentTimeMillis();
            long last = start;
            // Row indexes follow addItem order, so chosen 1 is the exit row and chosen 0 is the
            // name field.
            while (menu == null || menu.chosen != 1) {
                long now = System.currentTimeMillis();
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                // GameState's key handlers are synchronized on the canvas, so a key event waits
                // until the frame is drawn and its flags are cleared, and no press is lost between
                // the two.
                synchronized (canvas) {
                    if (segmentLoader.isAlive()) {
                        // With 2 of 3 segments loaded, the bar shows 2 / 3 = 0.667.
                        MenuScreen.drawTitle(graphics, (float) GameState.loadProgress / Screen.SEGMENT_IDS.length, false);
                    } else if (menu == null) {
                        // The font is still null only on the first frame after loading, so images
                        // and fonts are set up once.
                        if (MenuScreen.font == null) {
                            MenuScreen.loadImages();
                            MenuScreen.setFonts(font, altFont, "PRESS ANY KEY");
                        }
                        // The blink repeats every 2000 ms; 3500 ms after start it gives 1500 /
                        // 2000 = 0.75.
                        MenuScreen.drawTitle(graphics, (now - start) % 2000 / 2000F, true);
                        if (GameState.keyDown) {
                            menu = new MenuScreen("MAIN MENU");
                            menu.addItem(2, "PLAYER");
                            menu.addItem(1, "EXIT");
                            menu.reset();
                        }
                    } else {
                        menu.render(graphics, (int) (now - last));
                        // Fire on the name field starts editing it, and a confirmed edit goes back
                        // to navigation with the whole new name shown.
                        if (menu.chosen == 0) {
                            menu.reset();
                            if (editing) {
                                menu.setItem(0, 2, menu.itemText(0));
                            } else {
                                menu.beginEdit(true);
                            }
                            // Flipping this makes the next choice of the name field take the other
                            // branch.
                            editing = !editing;
                        }
                    }
                    // A press therefore counts for one frame only, and presses made while loading
                    // are dropped here.
                    GameState.keyDown = false;
                    GameState.changed = false;
                }
                last = now;
                canvas.flushGraphics();
                // The 40 ms pause keeps the loop near 25 frames a second, plus drawing time.
                Thread.sleep(40);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDestroyed();
    }
}
