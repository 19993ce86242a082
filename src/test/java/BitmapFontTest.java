/*
 * Tests the 16-pixel font loaded from resource 8 in a headless emulator. One test checks
 * measuring, including empty text and a missing character, and checks that drawn text marks only
 * the pixels that its rendered image covers. The other checks the shadowed image, its faded copy
 * and a single-colour render.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class BitmapFontTest {
    private static BitmapFont font;

    @BeforeClass
    public static void loadFont() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system"});
        font = BitmapFont.load(16, ResourceLoader.getData(8), 1, true);
    }

    private static int[] pixels(Image image) {
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return argb;
    }

    @Test
    public void measuresAndDrawsText() {
        int[] glyphs = font.measureGlyphs("A1?");
        assertEquals(font.getStringWidth("A1?"), glyphs[0]);
        assertNull(font.measureGlyphs(""));
        assertEquals(0, font.getStringWidth(""));
        // A character that the font lacks is drawn as '?', and the digits share one advance.
        assertEquals(font.measureGlyphs("?")[1], font.measureGlyphs("#")[1]);
        assertEquals(font.getStringWidth("1"), font.getStringWidth("8"));

        // Drawn text covers what the rendered image of it covers and leaves the rest untouched.
        Image image = Image.createImage(60, 20);
        // FrameGraphics is used because the font may draw with drawRGB, which the emulator would
        // otherwise write unblended.
        Graphics graphics = new FrameGraphics(image.getGraphics());
        graphics.setColor(0);
        graphics.fillRect(0, 0, 60, 20);
        font.drawGlyphs(graphics, glyphs, 0, 0, false);
        // The call with no colour argument is expected to draw some pure white pixels, and this
        // one some pure red.
        font.drawGlyphs(graphics, font.measureGlyphs("I"), 45, 0, false, 0xFF0000);
        Image rendered = font.renderImages("A1?", false)[0];
        int[] expected = pixels(rendered);
        int[] drawn = pixels(image);
        boolean white = false;
        boolean red = false;
        for (int i = 0; i < drawn.length; i++) {
            int x = i % 60;
            int y = i / 60;
            // Pixels outside the rendered image are not checked, and inside it only fully
            // transparent ones, which must stay black.
            if (x < rendered.getWidth() && y < rendered.getHeight() && expected[y * rendered.getWidth() + x] >>> 24 == 0) {
                assertEquals(0, drawn[i] & 0xFFFFFF);
            }
            white |= (drawn[i] & 0xFFFFFF) == 0xFFFFFF;
            red |= (drawn[i] & 0xFFFFFF) == 0xFF0000;
        }
        assertTrue(white && red);
    }

    @Test
    public void rendersTextWithItsShadowAndAFadedCopy() {
        Image[] images = font.renderImages("T", true);
        // One column more than the text holds the shadow.
        assertEquals(font.getStringWidth("T") + 1, images[0].getWidth());
        int[] solid = pixels(images[0]);
        int[] faded = pixels(images[1]);
        int width = images[0].getWidth();
        int top = -1;
        int right = -1;
        for (int i = 0; i < solid.length; i++) {
            // The faded alpha is the solid alpha halved and rounded down: a solid alpha of 255
            // must fade to 127.
            assertEquals(solid[i] >>> 25, faded[i] >>> 24);
            // Finds the first row with an opaque pixel and keeps the last opaque column in that
            // row, so right ends at the top bar's end.
            if (solid[i] >>> 24 != 0 && (top < 0 || i / width == top)) {
                top = i / width;
                right = i % width;
            }
        }
        // The top bar's last pixel casts its shadow one down and one to the right.
        assertNotEquals(0, solid[(top + 1) * width + right + 1] >>> 24);
        // Rendering in red colours that same top-bar pixel red.
        assertEquals(0xFF0000, pixels(font.renderImage("T", 0xFF0000))[top * width + right] & 0xFFFFFF);
        assertNull(font.renderImage("", 0xFF0000));
    }
}
