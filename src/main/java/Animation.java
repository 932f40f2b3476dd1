import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set: a sheet image cut into frames, per-frame hit and attack boxes, and animations
 * that are lists of (frame, delay) entries. Fonts are sets too, with one frame per glyph. The
 * static registry holds the sets of the current level or menu, slot i for set i, selected by bit i
 * of a long key.
 *
 * Byte layouts (big-endian, inside the packed resources):
 * <pre>
 * /image, /menuimage:  u16 N, then records read one per loadImage call:
 *                      u8 set (255 = end) | s32 len | len bytes PNG
 * /anim, /menuanim:    records read by one loadAnim call:
 *                      u8 set (255 = end) | s32 len | body
 *   body:   u8 group | u8 paletteCount
 *         | u16 F | F x (u16 sx, u16 sy, u16 w, u16 h, s16 ox, s16 oy)
 *         | u8 B | B x (s8 left, s8 top, s8 right, s8 bottom)
 *         | F x (u8 hitBox, u8 attackBox)
 *         | u16 A | A x (u8 n | n x (u16 frame, u8 delay))
 *         | u16 M | M x u8 row | u16 R | R x 4 x s16        (motion table, M = 0 if none)
 * /font:               4 blocks, one per loadFont call:
 *                      s32 len | len bytes PNG | u8 paletteCount | u8 G | G x (u16 sx, u16 sy, u8 w, u8 h)
 * </pre>
 * The palette variants of a sheet are stacked vertically, each img.getHeight() / paletteCount
 * high. A frame is drawn with its top-left at (ox, oy) from the origin; ox and oy are mirrored by
 * the flips. A set that carries a motion table sets animStart and velocityTable, the hero's
 * velocity and acceleration rows (velX, velY, accelX, accelY in 1/256 px per tick) per animation.
 */
public class Animation {
    /**
     * Neither array is allocated in this class; entries are written by set number, only for sets
     * whose key bit is set.
     */
    public static Animation[] anims;
    public static Image[] images;
    /**
     * Replaced only by a set that carries a motion table, so a later key without one keeps the
     * previous tables.
     */
    public static int[] animStart = new int[0];
    public static int[] velocityTable = new int[0];
    public Image img;
    public int imageId;
    public int group;
    public int paletteCount = 1;
    public short[] frames;
    public byte[] boxes;
    public byte[] frameBoxes;
    public short[][] sequences;
    public boolean forceMirror;

    /**
     * Reads one record a call and returns false at the end marker or when input runs out.
     */
    public static boolean loadImage(DataInputStream in, long key) throws IOException {
        int index;
        if (in.available() <= 0 || (index = in.readUnsignedByte()) == 255) {
            return false;
        }
        int len = in.readInt();
        // Long shifts use only the low six bits of index, so set 65 would test bit 1.
        if ((key >>> index & 1L) != 0L) {
            byte[] png = new byte[len];
            in.readFully(png);
            Animation.images[index] = Image.createImage(png, 0, len);
        } else {
            in.skip(len);
        }
        return true;
    }

    /**
     * The matching images have to be loaded first, since each set takes images[index] as it stands
     * when read here.
     */
    public static void loadAnim(DataInputStream in, long key) throws IOException {
        int index;
        while (in.available() > 0 && (index = in.readUnsignedByte()) != 255) {
            int len = in.readInt();
            if ((key >>> index & 1L) == 0L) {
                in.skip(len);
                continue;
            }
            Animation set = new Animation();
            set.imageId = index;
            set.img = Animation.images[index];
            set.group = in.readUnsignedByte();
            set.paletteCount = in.readUnsignedByte();
            int count = in.readUnsignedShort();
            // Six shorts a frame: sx, sy, w, h, ox, oy.
            set.frames = new short[count * 6];
            for (int i = 0; i < set.frames.length; ++i) {
                set.frames[i] = in.readShort();
            }
            set.boxes = new byte[in.readUnsignedByte() * 4];
            in.readFully(set.boxes);
            set.frameBoxes = new byte[count * 2];
            in.readFully(set.frameBoxes);
            set.sequences = new short[in.readUnsignedShort()][];
            for (int a = 0; a < set.sequences.length; ++a) {
                short[] seq = set.sequences[a] = new short[in.readUnsignedByte() * 2];
                for (int i = 0; i < seq.length; i += 2) {
                    seq[i] = in.readShort();
                    // Delays are read unsigned, 0 to 255.
                    seq[i + 1] = (short) in.readUnsignedByte();
                }
            }
            int rows = in.readUnsignedShort();
            if (rows > 0) {
                Animation.animStart = new int[rows];
                for (int i = 0; i < rows; ++i) {
                    Animation.animStart[i] = in.readUnsignedByte();
                }
                Animation.velocityTable = new int[in.readUnsignedShort() * 4];
                for (int i = 0; i < Animation.velocityTable.length; ++i) {
                    Animation.velocityTable[i] = in.readShort();
                }
            }
            Animation.anims[index] = set;
        }
    }

    /**
     * Width and height are bytes here. ox and oy stay 0, so a glyph is drawn from its top-left
     * corner.
     */
    public void loadFont(DataInputStream in) throws IOException {
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        img = Image.createImage(png, 0, png.length);
        paletteCount = in.readUnsignedByte();
        int count = in.readUnsignedByte();
        frames = new short[count * 6];
        for (int i = 0; i < count; ++i) {
            frames[i * 6] = (short) in.readUnsignedShort();
            frames[i * 6 + 1] = (short) in.readUnsignedShort();
            frames[i * 6 + 2] = (short) in.readUnsignedByte();
            frames[i * 6 + 3] = (short) in.readUnsignedByte();
        }
    }

    /** Sets the cache group the set belongs to (fonts are group 2). */
    public void setGroup(int group) {
        this.group = group;
    }

    /** Sheets are drawn straight from their images; nothing is cached, so no budget applies. */
    public static void setBudget(int group, int budget) {
    }

    /** Nothing is cached beside the sheets, so there is nothing to drop. */
    public static void clearGroup(int group) {
    }

    public int glyphWidth(int glyph) {
        return frames[glyph * 6 + 2];
    }

    public void drawGlyph(Graphics g, int glyph, int palette, int x, int y, int flags) {
        // Transform 2 mirrors the glyph left to right; any other flags value draws it plain.
        drawRegion(g, glyph, palette, flags == 2 ? 2 : 0, x, y);
    }

    public int frameCount(int anim) {
        return anim >= 0 && anim < sequences.length ? sequences[anim].length / 2 : 0;
    }

    public int frameAt(int anim, int index) {
        short[] seq = sequences[anim];
        // The double modulo wraps negative indices too: index -1 of a 4-entry animation gives
        // entry 3. An empty animation would divide by zero, which draw avoids through frameCount.
        return seq[(index % (seq.length / 2) + seq.length / 2) % (seq.length / 2) * 2];
    }

    public int frameDelay(int anim, int index) {
        // No wrapping here, so index must lie within the animation.
        return sequences[anim][index * 2 + 1];
    }

    /**
     * Draws a frame with its origin at (x, y), mirrored about the origin by the flips; forceMirror
     * also mirrors the picture inside its box. The last flag is a cache hint and unused.
     */
    public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int palette, boolean cached) {
        if (img == null || frame < 0 || frame * 6 >= frames.length) {
            return;
        }
        int f = frame * 6;
        // forceMirror flips the picture without moving it, while flipX also mirrors the position.
        // 2 and 1 are the mirror and vertical-flip transforms, and 3 is both.
        int transform = (flipX != forceMirror ? 2 : 0) | (flipY ? 1 : 0);
        // With ox = -4 and w = 16 at x = 100 the frame covers 96..111; flipped, it starts at 88
        // and covers 88..103.
        drawRegion(g, frame, palette, transform, flipX ? x - frames[f + 4] - frames[f + 2] : x + frames[f + 4],
                flipY ? y - frames[f + 5] - frames[f + 3] : y + frames[f + 5]);
    }

    /** Draws entry index of animation anim, wrapping the index into the animation's length. */
    public void draw(Graphics g, int x, int y, int anim, int index, boolean cached) {
        if (frameCount(anim) > 0) {
            drawFrame(g, x, y, false, false, frameAt(anim, index), 0, cached);
        }
    }

    private void drawRegion(Graphics g, int frame, int palette, int transform, int x, int y) {
        int f = frame * 6;
        // Frames with no width or height draw nothing.
        if (frames[f + 2] > 0 && frames[f + 3] > 0) {
            int h = img.getHeight() / paletteCount;
            // A palette past the last one falls back to palette 0.
            Animation.drawImageRegion(g, img, frames[f], frames[f + 1] + (palette < paletteCount ? palette : 0) * h,
                    frames[f + 2], frames[f + 3], transform, x, y);
        }
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void drawImageRegion(Graphics g, Image src, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        g.drawRegion(src, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }
}
