/*
 * Exercises MenuScreen on one shared canvas for key events, drawing on a 240x320 image that is
 * cleared to black before each test. The frames helper renders and clears the key flags in the
 * same way as the game loop. The press helper spreads a key over a pressed frame and a released
 * frame. The pixel helper reads one colour without its alpha. The tests cover the composed images,
 * row layout, navigation, keypad editing, the slide between screens and the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class MenuScreenTest {
    private static final int FIRE = -5;
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int DELETE = -8;
    private static GameState canvas;
    private static Image frame;
    private static Graphics graphics;

    // Loads as GameMIDlet does and draws on a 240x320 image in place of the screen.
    @BeforeClass
    public static void load() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system"});
        MenuScreen.load();
        BitmapFont font = BitmapFont.load(16, ResourceLoader.getData(8), 1, true);
        MenuScreen.loadImages();
        MenuScreen.setFonts(font, BitmapFont.load(12, ResourceLoader.getData(9), 1, true), "TITLE");
        canvas = new GameState();
        frame = Image.createImage(240, 320);
        graphics = new FrameGraphics(frame.getGraphics());
    }

    @Before
    public void clear() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
    }

    // One frame as GameMIDlet runs it.
    private static void frames(MenuScreen screen, int count, int delta) {
        for (int i = 0; i < count; i++) {
            screen.render(graphics, delta);
            GameState.keyDown = false;
            GameState.changed = false;
        }
    }

    private static void press(MenuScreen screen, int keyCode) {
        canvas.keyPressed(keyCode);
        // Releasing only after a rendered frame lets the screen see the key down first, as it
        // would on a phone.
        frames(screen, 1, 40);
        canvas.keyReleased(keyCode);
        frames(screen, 1, 40);
    }

    private static int pixel(int x, int y) {
        int[] argb = new int[1];
        frame.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] & 0xFFFFFF;
    }

    @Test
    public void loadImagesComposesTheRowAndBandImages() {
        Image item = ResourceLoader.getImage(ImageIds.ITEM_BG);
        assertEquals(236, item.getWidth());
        assertEquals(30, item.getHeight());
        assertEquals(18, ResourceLoader.getImage(ImageIds.BAND_BOTTOM).getHeight());
        assertEquals(1, ResourceLoader.getImage(ImageIds.BAND_LINE).getHeight());
        int[] shade = new int[15];
        // Reads one 15-pixel row of the shade at y 100.
        ResourceLoader.getImage(ImageIds.SIDE_SHADE).getRGB(shade, 0, 15, 0, 100, 15, 1);
        assertEquals(0, shade[0] >>> 24);
        assertEquals(223, shade[7] >>> 24);
        // The shade is clear at both edges and most opaque in the middle, with alpha 223 at column
        // 7.
        assertEquals(0, shade[14] >>> 24);
        // listTop, where the list starts, must come to 87.
        assertEquals(37 + 30 + 2 + 18, MenuScreen.listTop);
    }

    @Test
    public void drawsRowsOfEveryKind() {
        MenuScreen screen = new MenuScreen("CAPTION");
        // The footer group fills the screen's background, so the rows after it are drawn over it.
        screen.addItem(4, new Object[] {MenuScreen.makeItem(0, 1, "FOOTER")});
        screen.addItem(0, "LABEL");
        screen.addItem(1, "ITEM");
        screen.addItem(2, "NAME");
        screen.addItem(5, "IMAGE");
        screen.addItem(3, new Object[] {MenuScreen.makeItem(0, 0, "TEXT"), MenuScreen.makeItem(1, 1, "SMALL"), MenuScreen.makeItem(2, 2, Image.createImage(10, 10)), MenuScreen.makeItem(3, 0, new String[] {"LEFT", "RIGHT"}), MenuScreen.makeItem(4, 0, new String[] {"1", "LAP", "9"}), MenuScreen.makeItem(5, 0, new String[] {"22", "BEST", "8"})});
        screen.setHint(1, 2);
        screen.reset();
        screen.draw(graphics);
        // The footer takes 18 + 16 + 20 pixels from y 69, then single rows are 32 apart; the name
        // field is always drawn selected.
        assertNotEquals(0, pixel(3, 100));
        // The label row at y 124 is grey, the plain item at y 156 dark blue and the name field at
        // y 188 bright blue; the image row at y 220 takes the plain item colour.
        assertEquals(0x404040, pixel(3, 124));
        assertEquals(0x203050, pixel(3, 156));
        assertEquals(0x3060A0, pixel(3, 188));
        assertEquals(0x203050, pixel(3, 220));
        // Something is drawn at y 255, in the group row.
        assertNotEquals(0, pixel(3, 255));
    }

    @Test
    public void navigationSkipsLabelsWrapsAndFireChooses() {
        MenuScreen screen = new MenuScreen("MENU");
        screen.addItem(1, "ONE");
        screen.addItem(0, "LABEL");
        screen.addItem(1, "TWO");
        // Nothing is selected after addItem, so fire chooses nothing.
        press(screen, FIRE);
        assertEquals(-1, screen.chosen);
        // From no selection, the first DOWN selects row 0; the next skips the label at 1 to reach
        // row 2, then wraps back to 0, and UP wraps to 2.
        press(screen, DOWN);
        assertEquals(0, screen.selected);
        press(screen, DOWN);
        assertEquals(2, screen.selected);
        press(screen, DOWN);
        assertEquals(0, screen.selected);
        press(screen, UP);
        assertEquals(2, screen.selected);
        press(screen, FIRE);
        // chosen holds the row index, here 2.
        assertEquals(2, screen.chosen);
    }

    @Test
    public void keypadEntryEditsTheNameField() {
        MenuScreen screen = new MenuScreen("MENU");
        screen.addItem(2, "PLAYER");
        screen.reset();
        screen.beginEdit(true);
        // The first key empties the field, and a field that trims to empty is not confirmed.
        press(screen, DELETE);
        press(screen, FIRE);
        assertEquals("", screen.itemText(0));
        assertEquals(-1, screen.chosen);
        // Pressing a key again steps through its letters; after a second it starts a new one.
        press(screen, '2');
        press(screen, '2');
        frames(screen, 11, 100);
        press(screen, '3');
        assertEquals("BD", screen.itemText(0));
        // A key held for over a second gives its digit.
        canvas.keyPressed('4');
        // Twelve frames of 100 ms hold the key for 1.2 s.
        frames(screen, 12, 100);
        canvas.keyReleased('4');
        frames(screen, 1, 40);
        assertEquals("BD4", screen.itemText(0));
        // LEFT moves the cursor before '4' and DELETE removes the D. RIGHT then moves past '4',
        // and one press of '5' adds J.
        press(screen, LEFT);
        press(screen, DELETE);
        press(screen, RIGHT);
        press(screen, '5');
        assertEquals("B4J", screen.itemText(0));
        press(screen, FIRE);
        // A field that is not empty is confirmed as a choice of row 0.
        assertEquals(0, screen.chosen);
    }

    @Test
    public void aNewScreenSlidesInOverThePreviousOne() {
        MenuScreen first = new MenuScreen("ONE");
        first.addItem(0, "LABEL");
        // Eighteen frames let the first screen settle before the second replaces it.
        frames(first, 18, 40);
        MenuScreen second = new MenuScreen("TWO");
        second.addItem(1, "ITEM");
        frames(second, 8, 40);
        // After eight frames of 40 ms the offset is 112. At y 70 the left side, x 50, already
        // shows the new item row, and x 200 still shows the old label row.
        assertEquals(112, second.slideOffset);
        assertEquals(0x203050, pixel(50, 70));
        assertEquals(0x404040, pixel(200, 70));
        // Nine more frames finish the slide, so x 200 shows the new row too.
        frames(second, 9, 40);
        assertEquals(0x203050, pixel(200, 70));
    }

    @Test
    public void theTitleSweepsTheBannerAndShowsItsLabels() {
        MenuScreen.drawTitle(graphics, 0.5F, true);
        // At progress 0.5 the sweep front is at x 132 and shows the 20 pixels behind it.
        assertNotEquals(0, pixel(125, 27));
        assertEquals(0, pixel(100, 27));
        // With the labels turned on, text appears at the left near y 45 and y 305.
        assertNotEquals(0, pixel(3, 45));
        assertNotEquals(0, pixel(3, 305));
    }
}
