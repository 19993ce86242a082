import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The graphics that the screens draw a frame on. MicroEmulator's drawRGB writes its pixels over
 * the target unblended and unclipped, so here drawRGB goes through an RGB image, which it draws
 * as a phone does; the other calls that the screens make pass straight on.
 */
final class FrameGraphics extends Graphics {
    private final Graphics target;

    FrameGraphics(Graphics target) {
        this.target = target;
    }

    public void setColor(int color) {
        target.setColor(color);
    }

    public void fillRect(int x, int y, int width, int height) {
        target.fillRect(x, y, width, height);
    }

    public void setClip(int x, int y, int width, int height) {
        target.setClip(x, y, width, height);
    }

    public void drawImage(Image image, int x, int y, int anchor) {
        target.drawImage(image, x, y, anchor);
    }

    public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            System.arraycopy(rgb, offset + row * scanlength, pixels, row * width, width);
        }
        target.drawImage(Image.createRGBImage(pixels, width, height, processAlpha), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
