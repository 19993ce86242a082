/*
 * Loads a bitmap font from a packed byte array and turns strings into pixels, either drawn glyph
 * by glyph onto a Graphics or rendered once into an ARGB Image. load parses the sorted character
 * table, the five-byte glyph records and the per-pixel alpha bytes. The constructor then evens out
 * the digit widths and picks a fallback glyph. Every text method maps each character to a glyph
 * index with the same binary search over the sorted table, and moves the pen by the glyph's
 * advance minus spacing. renderImages composites a black drop shadow and the glyph colour with
 * blendColors, reading the colour from the static fontColor that renderImage sets and restores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    /**
     * Ten character groups indexed by keypad digit: 0 gives a space, 1 punctuation, and 2 to 9 the
     * letters in phone keypad order.
     */
    public static char[][] keyLetters = {{' '}, {'.', ',', ':', '!'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'}, {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
    /**
     * Characters the font covers, in ascending order; every lookup is a binary search over this
     * array, so glyph i's record sits at glyphData[i * 5] and its pixels start at glyphOffsets[i].
     */
    private char[] chars;
    // Five bytes per glyph: width, height, y offset, x offset, advance.
    private byte[] glyphData;
    /**
     * Start of each glyph's pixels in alphaData; a glyph holds width times height alpha bytes, row
     * by row, so each offset is the running sum of the earlier glyphs' products.
     */
    private int[] glyphOffsets;
    /**
     * One alpha byte per glyph pixel; the colour comes from the caller or fontColor, so the font
     * itself stores only coverage.
     */
    private byte[] alphaData;
    /**
     * Subtracted from every glyph advance, with a non-negative value added back once at the end of
     * a measured width; with spacing 1, three glyphs of advance 6 measure 3 * (6 - 1) + 1 = 16.
     */
    public int spacing;
    /**
     * Turns on the drop shadow and the half-alpha faded drawing; without it glyphs are drawn flat
     * in one colour.
     */
    private boolean hasAlpha;
    /**
     * Minimum height of images from renderImages; a glyph whose height plus y offset is larger
     * raises it.
     */
    public final int lineHeight;
    /**
     * RGB shared by every font and read only by renderImages; renderImage sets it for one call and
     * then puts back white (0xFFFFFF).
     */
    private static int fontColor = 16777215;
    /**
     * Glyph index used for any character not found in chars.
     */
    private final int fallbackIndex;

    private BitmapFont(int lineHeight, char[] chars, byte[] glyphData, int[] glyphOffsets, byte[] alphaData, int spacing, boolean hasAlpha) {
        this.chars = chars;
        this.glyphData = glyphData;
        this.glyphOffsets = glyphOffsets;
        this.alphaData = alphaData;
        this.spacing = spacing;
        this.hasAlpha = hasAlpha;
        this.lineHeight = lineHeight;
        // Must run before the glyph 0 line below, because it rewrites advances and glyph 1's
        // advance feeds glyph 0's; an advance of 9 for glyph 1 gives 9 - 9 / 3 = 6.
        this.prepareGlyphs();
        // The first glyph gets two thirds of the second glyph's advance.
        glyphData[4] = (byte)(glyphData[9] - glyphData[9] / 3);
        // Characters missing from the font are drawn with '?', or with glyph 1 when there is no '?'.
        int index;
        // The ends are tested first because the search loop only probes indices strictly between
        // low and high and so never lands on index 0 or the last index.
        if (this.chars[this.chars.length - 1] == '?') {
            index = this.chars.length - 1;
        } else if (this.chars[0] == '?') {
            index = 0;
        } else {
            int low = 0;
            int high = this.chars.length - 1;
            index = high / 2;

            // Each pass moves high or low to the probe and takes the new midpoint; the loop stops
            // on a match or once low and high are adjacent.
            while(high - low > 1) {
                if (this.chars[index] > '?') {
                    high = index;
                } else {
                    if (this.chars[index] >= '?') {
                        break;
                    }

                    low = index;
                }

                index = (high + low) / 2;
            }

            // Without a match, index is only the last probe, so it is replaced.
            if (this.chars[index] != '?') {
                index = 1;
            }
        }

        this.fallbackIndex = index;
    }

    // Gives the ten digit glyphs the widest digit's advance and centres each digit in it.
    private void prepareGlyphs() {
        int zeroIndex;
        // Scans for '0' from the start with no bound, so the font must contain '0', and the ten
        // glyphs from it on are treated as the digits, which holds when '0' to '9' are all in the
        // sorted table.
        for(zeroIndex = 0; this.chars[zeroIndex] != '0'; ++zeroIndex) {
            ;
        }

        byte maxAdvance = 0;
        int glyph = zeroIndex + 10;

        // Two passes from digit 9 down to 0: the first finds the largest advance, the second
        // reassigns every digit.
        while(true) {
            --glyph;
            if (glyph < zeroIndex) {
                glyph = zeroIndex + 10;

                while(true) {
                    --glyph;
                    if (glyph < zeroIndex) {
                        return;
                    }

                    // Centres by x offset: maxAdvance 8 and width 5 give (8 - 5) / 2 = 1, integer
                    // division dropping the half pixel.
                    this.glyphData[glyph * 5 + 3] = (byte)((maxAdvance - this.glyphData[glyph * 5]) / 2);
                    this.glyphData[glyph * 5 + 4] = (byte)maxAdvance;
                }
            }

            if (maxAdvance < this.glyphData[glyph * 5 + 4]) {
                maxAdvance = this.glyphData[glyph * 5 + 4];
            }
        }
    }

    /**
     * Reads a short count, count chars, 5 * count glyph bytes, then the alpha bytes; an
     * IOException, such as data too short for the tables, is printed and null is returned.
     */
    public static BitmapFont load(int lineHeight, byte[] data, int spacing, boolean hasAlpha) {
        BitmapFont font = null;

        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            short count = stream.readShort();
            char[] chars = new char[count];

            for(int i = 0; i < count; ++i) {
                chars[i] = stream.readChar();
            }

            byte[] glyphData = new byte[5 * count];
            stream.readFully(glyphData);
            int alphaSize = 0;
            int[] glyphOffsets = new int[count];

            // Offsets are running pixel totals: glyphs of 3 x 4 and 2 x 5 get offsets 0 and 12,
            // and alphaSize ends at 22.
            for(int i = 0; i < count; ++i) {
                int pos = i * 5;
                glyphOffsets[i] = alphaSize;
                byte width = glyphData[pos++];
                alphaSize += width * glyphData[pos++];
                ++pos;
                byte xOffset = glyphData[pos];
                ++pos;
                // The stored advance does not include the glyph's width and x offset.
                glyphData[pos] += width + xOffset;
            }

            byte[] alphaData = new byte[alphaSize];
            stream.read(alphaData);
            font = new BitmapFont(lineHeight, chars, glyphData, glyphOffsets, alphaData, spacing, hasAlpha);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return font;
    }

    /**
     * Renders in the given RGB by swapping the shared fontColor around renderImages, without the
     * faded copy; empty text yields null, since renderImages then returns empty slots.
     */
    public final Image renderImage(String text, int color) {
        fontColor = color;
        Image[] images = this.renderImages(text, false);
        fontColor = 16777215;
        return images[0];
    }

    // Element 0 is the text width, the rest are the glyph indices of the characters.
    public final int[] measureGlyphs(String text) {
        int length;
        // Returns null for empty text, unlike getStringWidth, which returns 0.
        if ((length = text.length()) == 0) {
            return null;
        } else {
            int[] result = new int[length + 1];
            int width = 0;

            for(int i = 0; i < length; ++i) {
                char c = text.charAt(i);
                int low = 0;
                int high = this.chars.length - 1;
                int index = high / 2;
                if (this.chars[high] == c) {
                    index = high;
                } else if (this.chars[0] == c) {
                    index = 0;
                } else {
                    while(high - low > 1) {
                        if (this.chars[index] > c) {
                            high = index;
                        } else {
                            if (this.chars[index] >= c) {
                                break;
                            }

                            low = index;
                        }

                        index = (high + low) / 2;
                    }

                    if (this.chars[index] != c) {
                        index = this.fallbackIndex;
                    }
                }

                result[i + 1] = index;
                // Same width rule as getStringWidth, so result[0] equals its value for the same
                // text.
                width += this.glyphData[index * 5 + 4] - this.spacing;
            }

            result[0] = width + (this.spacing < 0 ? 0 : this.spacing);
            return result;
        }
    }

    /**
     * Draws a glyph array shaped like measureGlyphs' result, skipping element 0, straight onto g
     * with no image built; color is an RGB ORed under the alpha bits, and a new pixel array is
     * allocated per visible glyph.
     */
    public final void drawGlyphs(Graphics g, int[] glyphs, int x, int y, boolean faded, int color) {
        int count = glyphs.length - 1;
        int penX = x;

        for(int i = 0; i < count; ++i) {
            int glyph = glyphs[i + 1];
            int pos = glyph * 5;
            byte width = this.glyphData[pos++];
            byte height = this.glyphData[pos];
            // Glyphs with no pixels, such as those of zero width, draw nothing but still move the
            // pen.
            if (width * height != 0) {
                int[] pixels = new int[width * height];
                int offset = this.glyphOffsets[glyph];
                if (this.hasAlpha) {
                    if (faded) {
                        int p = pixels.length;

                        while(--p >= 0) {
                            // Shifting by 23 and masking with 0x7F000000 halves the alpha: a byte
                            // of 0xFF (-1 signed) gives 0xFF800000, masked to 0x7F000000, alpha
                            // 127; the mask also drops the sign-extension bits.
                            pixels[p] = this.alphaData[offset + p] << 23 & 2130706432 | color;
                        }
                    } else {
                        // Black shadow one pixel down and to the right.
                        int p = pixels.length;

                        while(--p >= 0) {
                            pixels[p] = this.alphaData[offset + p] << 24;
                        }

                        g.drawRGB(pixels, 0, width, penX + this.glyphData[glyph * 5 + 3] + 1, y + this.glyphData[glyph * 5 + 2] + 1, width, height, true);
                        p = pixels.length;

                        while(--p >= 0) {
                            pixels[p] = this.alphaData[offset + p] << 24 | color;
                        }
                    }
                } else {
                    // Without alpha support there is no shadow and faded has no effect.
                    int p = pixels.length;

                    while(--p >= 0) {
                        pixels[p] = this.alphaData[offset + p] << 24 | color;
                    }
                }

                // The x and y offsets from the glyph record place the bitmap relative to the pen
                // and the given y.
                g.drawRGB(pixels, 0, width, penX + this.glyphData[glyph * 5 + 3], y + this.glyphData[glyph * 5 + 2], width, height, true);
            }

            penX += this.glyphData[glyph * 5 + 4] - this.spacing;
        }
    }

    /**
     * Same as the overload with a colour, drawing in white (0xFFFFFF).
     */
    public final void drawGlyphs(Graphics g, int[] glyphs, int x, int y, boolean faded) {
        int count = glyphs.length - 1;
        int penX = x;

        for(int i = 0; i < count; ++i) {
            int glyph = glyphs[i + 1];
            int pos = glyph * 5;
            byte width = this.glyphData[pos++];
            byte height = this.glyphData[pos];
            if (width * height != 0) {
                int[] pixels = new int[width * height];
                int offset = this.glyphOffsets[glyph];
                if (this.hasAlpha) {
                    if (faded) {
                        int p = pixels.length;

                        while(--p >= 0) {
                            pixels[p] = this.alphaData[offset + p] << 23 & 2130706432 | 16777215;
                        }
                    } else {
                        // Black shadow one pixel down and to the right.
                        int p = pixels.length;

                        while(--p >= 0) {
                            pixels[p] = this.alphaData[offset + p] << 24;
                        }

                        g.drawRGB(pixels, 0, width, penX + this.glyphData[glyph * 5 + 3] + 1, y + this.glyphData[glyph * 5 + 2] + 1, width, height, true);
                        p = pixels.length;

                        while(--p >= 0) {
                            pixels[p] = this.alphaData[offset + p] << 24 | 16777215;
                        }
                    }
                } else {
                    int p = pixels.length;

                    while(--p >= 0) {
                        pixels[p] = this.alphaData[offset + p] << 24 | 16777215;
                    }
                }

                g.drawRGB(pixels, 0, width, penX + this.glyphData[glyph * 5 + 3], y + this.glyphData[glyph * 5 + 2], width, height, true);
            }

            penX += this.glyphData[glyph * 5 + 4] - this.spacing;
        }
    }

    // Image 0 is the rendered text; image 1, when asked for, is the same text at half opacity.
    public final Image[] renderImages(String text, boolean withFaded) {
        int length;
        // Returns an array without images for empty text.
        if ((length = text.length()) == 0) {
            return new Image[2];
        } else {
            // First pass resolves glyphs and measures width and height, so the pixel buffer can be
            // sized before anything is drawn.
            int[] glyphs = new int[length];
            int textWidth = 0;
            int imageHeight = this.lineHeight;

            for(int i = 0; i < length; ++i) {
                char c = text.charAt(i);
                int low = 0;
                int high = this.chars.length - 1;
                int index = high / 2;
                if (this.chars[high] == c) {
                    index = high;
                } else if (this.chars[0] == c) {
                    index = 0;
                } else {
                    while(high - low > 1) {
                        if (this.chars[index] > c) {
                            high = index;
                        } else {
                            if (this.chars[index] >= c) {
                                break;
                            }

                            low = index;
                        }

                        index = (high + low) / 2;
                    }

                    if (this.chars[index] != c) {
                        index = this.fallbackIndex;
                    }
                }

                glyphs[i] = index;
                textWidth += this.glyphData[index * 5 + 4] - this.spacing;
                if (imageHeight < this.glyphData[index * 5 + 1] + this.glyphData[index * 5 + 2]) {
                    imageHeight = this.glyphData[index * 5 + 1] + this.glyphData[index * 5 + 2];
                }
            }

            // The extra column with alpha leaves room for the shadow's one-pixel shift right;
            // textWidth 16, spacing 1 and alpha give 18.
            int imageWidth = textWidth + (this.spacing < 0 ? 0 : this.spacing) + (this.hasAlpha ? 1 : 0);
            int[] pixels = new int[imageWidth * imageHeight];
            int penX = 0;

            for(int i = 0; i < length; ++i) {
                int glyph = glyphs[i];
                int pos = glyph * 5;
                byte width = this.glyphData[pos++];
                byte height = this.glyphData[pos++];
                byte yOffset = this.glyphData[pos++];
                byte xOffset = this.glyphData[pos++];
                byte advance = this.glyphData[pos];
                int row = imageHeight;

                // Each glyph covers rows yOffset to yOffset + height and columns 0 to width, both
                // inclusive; the extra row and column hold only the shadow, which is the glyph
                // shifted down and right by one.
                while(--row >= 0) {
                    if (row >= yOffset && row <= yOffset + height) {
                        int dest = row * imageWidth + penX + xOffset;
                        int src = (row - yOffset) * width + this.glyphOffsets[glyph];
                        int shadowSrc = (row - 1 - yOffset) * width + this.glyphOffsets[glyph];
                        int col = width + 1;

                        while(--col >= 0) {
                            // Shadow taken from the glyph pixel one up and one to the left.
                            int shadow = col > 0 && row - 1 >= yOffset && this.hasAlpha ? this.alphaData[shadowSrc + col - 1] << 24 : 0;
                            // Inside the glyph, its pixel in fontColor is blended over its shadow;
                            // in the extra row or column only the shadow is used, and without
                            // alpha that is 0, which leaves the pixel unchanged.
                            int color = row != yOffset + height && col != width ? blendColors(shadow, this.alphaData[src + col] << 24 | fontColor) : shadow;
                            // Blending into what is already there lets overlapping neighbouring
                            // glyphs, as with negative spacing, combine instead of overwriting
                            // each other.
                            pixels[dest + col] = blendColors(pixels[dest + col], color);
                        }
                    }
                }

                penX += advance - this.spacing;
            }

            Image[] images = new Image[2];
            images[0] = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
            if (withFaded) {
                int p = pixels.length;

                while(--p >= 0) {
                    // Halves each alpha and keeps RGB: alpha 0xFF becomes 0x7F after the
                    // arithmetic shift and mask; images[0] is created before this rewrite of the
                    // same array.
                    pixels[p] = pixels[p] >> 1 & 2130706432 | pixels[p] & 16777215;
                }

                images[1] = Image.createRGBImage(pixels, imageWidth, imageHeight, true);
            }

            return images;
        }
    }

    // Draws the ARGB colour "top" over "bottom".
    private static int blendColors(int bottom, int top) {
        int bottomAlpha = bottom >> 24 & 255;
        int bottomRed = bottom >> 16 & 255;
        int bottomGreen = bottom >> 8 & 255;
        int bottomBlue = bottom & 255;
        int topAlpha = top >> 24 & 255;
        int topRed = top >> 16 & 255;
        int topGreen = top >> 8 & 255;
        int topBlue = top & 255;
        // Source-over alpha: bottom alpha 255 under top alpha 128 gives 255 + 128 - 128 = 255.
        int alpha = bottomAlpha + topAlpha - bottomAlpha * topAlpha / 255;
        // The bottom colour shows only through what the top leaves uncovered.
        int red = alpha == 0 ? 0 : (bottomRed * bottomAlpha * (255 - topAlpha) / 255 + topRed * topAlpha) / alpha;
        // Red 255 at alpha 128 over opaque black gives (0 + 255 * 128) / 255 = 128; the cap keeps
        // each channel within a byte.
        if (red > 255) {
            red = 255;
        }

        int green = alpha == 0 ? 0 : (bottomGreen * bottomAlpha * (255 - topAlpha) / 255 + topGreen * topAlpha) / alpha;
        if (green > 255) {
            green = 255;
        }

        int blue = alpha == 0 ? 0 : (bottomBlue * bottomAlpha * (255 - topAlpha) / 255 + topBlue * topAlpha) / alpha;
        if (blue > 255) {
            blue = 255;
        }

        // When both alphas are 0, the result is 0, fully transparent black.
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Sums advance minus spacing per character, using the same lookup and fallback as drawing,
     * then adds a non-negative spacing once; empty text gives 0.
     */
    public final int getStringWidth (String text) {
        int length;
        if ((length = text.length()) == 0) {
            return 0;
        } else {
            int width = 0;

            for(int i = 0; i < length; ++i) {
                char c = text.charAt(i);
                int low = 0;
                int high = this.chars.length - 1;
                int index = high / 2;
                if (this.chars[high] == c) {
                    index = high;
                } else if (this.chars[0] == c) {
                    index = 0;
                } else {
                    while(high - low > 1) {
                        if (this.chars[index] > c) {
                            high = index;
                        } else {
                            if (this.chars[index] >= c) {
                                break;
                            }

                            low = index;
                        }

                        index = (high + low) / 2;
                    }

                    if (this.chars[index] != c) {
                        index = this.fallbackIndex;
                    }
                }

                width += this.glyphData[index * 5 + 4] - this.spacing;
            }

            return width + (this.spacing < 0 ? 0 : this.spacing);
        }
    }
}
