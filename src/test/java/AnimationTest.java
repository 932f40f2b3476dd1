/*
 * Checks Animation's loaders and drawing against resources built in memory. A small PNG sheet
 * drawn with java.awt is framed in the record layout the loaders read, LZMA-compressed, and
 * unpacked by MainCanvas's own decompress. One test fills the static image and animation tables
 * and draws frames; the other reads two fonts in turn and draws a glyph. Each check reads back
 * which columns of one row of a white 24 by 24 image hold a colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

public class AnimationTest {
    private static final int RED = 0xffff0000;
    private static final int GREEN = 0xff00ff00;

    @BeforeClass
    public static void startHost() throws Exception {
        // Images need the host's device.
        GameHost.start();
    }

    /** Packs data as the game's resources are packed and unpacks it with MainCanvas's decoder. */
    private static DataInputStream packed(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Giving data.length as the known size lets the encoder store the uncompressed size in the
        // header instead of ending the stream with a marker.
        LZMAOutputStream lzma = new LZMAOutputStream(out, new LZMA2Options(), data.length);
        lzma.write(data);
        lzma.close();
        Method decompress = MainCanvas.class.getDeclaredMethod("decompress", byte[].class);
        decompress.setAccessible(true);
        // decompress is private and static, so it is called by reflection with a null receiver,
        // and its result is read from the public outBuf.
        decompress.invoke(null, out.toByteArray());
        Field outBuf = MainCanvas.class.getField("outBuf");
        return new DataInputStream(new ByteArrayInputStream((byte[]) outBuf.get(null)));
    }

    /** A sheet of two 4 px wide cells, red then blue, with a green palette below. */
    private static byte[] sheet(int cellHeight) throws Exception {
        BufferedImage image = new BufferedImage(8, cellHeight * 2, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < cellHeight * 2; ++y) {
            for (int x = 0; x < 8; ++x) {
                image.setRGB(x, y, y >= cellHeight ? GREEN : x < 4 ? RED : 0xff0000ff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** The columns of row y that hold color, as a string such as "9-12". */
    private static String span(Image image, int y, int color) {
        int[] rgb = pixels(image);
        int first = -1;
        int last = -1;
        for (int x = 0; x < image.getWidth(); ++x) {
            if (rgb[y * image.getWidth() + x] == color) {
                if (first < 0) {
                    first = x;
                }
                last = x;
            }
        }
        return first + "-" + last;
    }

    private static Image canvas() {
        Image image = Image.createImage(24, 24);
        Graphics g = image.getGraphics();
        g.setColor(0xffffff);
        g.fillRect(0, 0, 24, 24);
        return image;
    }

    @Test
    public void loadsASetAndDrawsItsFramesWhereTheirOffsetsSay() throws Exception {
        byte[] png = sheet(8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(3);
        for (int set = 1; set <= 2; ++set) {
            out.writeByte(set);
            out.writeInt(png.length);
            out.write(png);
        }
        out.writeByte(255);
        DataInputStream images = packed(bytes.toByteArray());
        Animation.images = new Image[images.readUnsignedShort()];
        Animation.anims = new Animation[Animation.images.length];
        // Each call reads one image record. The third call meets the 255 that follows the two
        // records and returns false, and slot 2 is still expected to be empty.
        assertTrue(Animation.loadImage(images, 2L));
        assertTrue(Animation.loadImage(images, 2L));
        assertFalse(Animation.loadImage(images, 2L));
        assertEquals(null, Animation.images[2]);

        bytes.reset();
        for (int set = 2; set >= 1; --set) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream b = new DataOutputStream(body);
            b.write(new byte[] { 0, 2 });
            b.writeShort(2);
            for (int[] f : new int[][] { { 0, 0, 4, 8, -1, -8 }, { 4, 0, 4, 8, 0, -8 } }) {
                for (int v : f) {
                    b.writeShort(v);
                }
            }
            b.write(new byte[] { 2, 0, 0, 0, 0, -2, -8, 2, 0, 1, 0, 1, 1 });
            b.writeShort(2);
            b.write(new byte[] { 2, 0, 0, 3, 0, 1, 1, 1, 0, 1, 2 });
            b.write(new byte[] { 0, 2, 1, 0, 0, 2, 0, 0, 0, 0, 0, 0, 1, 0, -1, 0, 0, 0, 0, 0, 0, 20 });
            out.writeByte(set);
            out.writeInt(body.size());
            body.writeTo(out);
        }
        out.writeByte(255);
        Animation.loadAnim(packed(bytes.toByteArray()), 2L);
        // Slot 1 is read back: the frames per animation, with 0 expected for index 7, frame and
        // delay lookups, one box value, and the static animStart and velocityTable that the same
        // stream fills.
        Animation set = Animation.anims[1];
        assertEquals(null, Animation.anims[2]);
        assertEquals(1, set.imageId);
        assertEquals(2, set.frameCount(0));
        assertEquals(1, set.frameCount(1));
        assertEquals(0, set.frameCount(7));
        assertEquals(1, set.frameAt(0, 1));
        assertEquals(1, set.frameAt(0, 3));
        assertEquals(3, set.frameDelay(0, 0));
        // frameBoxes holds byte indexes, so & 0xff reads entry 1 * 2 + 1 = 3 as unsigned, and
        // times 4 plus 1 picks the second of that box's four values.
        assertEquals(-8, set.boxes[(set.frameBoxes[1 * 2 + 1] & 0xff) * 4 + 1]);
        assertEquals(1, set.frameBoxes[0]);
        assertEquals(1, Animation.animStart[0]);
        assertEquals(-256, Animation.velocityTable[4]);
        assertEquals(20, Animation.velocityTable[7]);

        Image image = canvas();
        // Frame 0's record ends with -1 and -8, and the red cell is expected at columns 10 - 1 = 9
        // to 12 starting from row 12 - 8 = 4, with row 3 left empty.
        set.drawFrame(image.getGraphics(), 10, 12, false, false, 0, 0, true);
        assertEquals("9-12", span(image, 4, RED));
        assertEquals("-1--1", span(image, 3, RED));
        image = canvas();
        // Mirrored, frame 1 with x offset 0 is expected to end at column 10 instead of starting
        // there, so the green checked at row 11 covers columns 7 to 10.
        set.drawFrame(image.getGraphics(), 10, 12, true, false, 0, 1, true);
        assertEquals("7-10", span(image, 11, GREEN));
        image = canvas();
        // At time 5 of animation 0 the blue cell is expected at columns 10 to 13, which matches
        // frame 1 and its x offset 0.
        set.draw(image.getGraphics(), 10, 12, 0, 5, true);
        assertEquals("10-13", span(image, 4, 0xff0000ff));
    }

    @Test
    public void loadsAFontAndDrawsGlyphsMirroredOnRequest() throws Exception {
        byte[] png = sheet(6);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int font = 0; font < 2; ++font) {
            out.writeInt(png.length);
            out.write(png);
            // Each font record is a PNG length and its bytes, two header bytes, then 127 glyph
            // records of two shorts and two bytes. Only glyph 5 gets first short 0 and first byte
            // 6, which glyphWidth later returns.
            out.write(new byte[] { 2, 127 });
            for (int glyph = 0; glyph < 127; ++glyph) {
                out.writeShort(glyph == 5 ? 0 : 4);
                out.writeShort(0);
                out.write(new byte[] { (byte) (glyph == 5 ? 6 : 3), 6 });
            }
        }
        DataInputStream in = packed(bytes.toByteArray());
        Animation first = new Animation();
        first.loadFont(in);
        Animation second = new Animation();
        second.loadFont(in);
        // available() is 0 only if the two loadFont calls together consumed both records exactly.
        assertEquals(0, in.available());
        assertEquals(6, second.glyphWidth(5));
        assertEquals(3, second.glyphWidth(126));
        Image image = canvas();
        // Glyph 5 spans sheet columns 0 to 5, four red then two blue. Drawn at x 2 with last
        // argument 2, it is expected mirrored, with blue at 2-3 and red at 4-7.
        second.drawGlyph(image.getGraphics(), 5, 0, 2, 3, 2);
        assertEquals("4-7", span(image, 3, RED));
        assertEquals("2-3", span(image, 3, 0xff0000ff));
        image = canvas();
        // With 1 in second place and 0 last, row 8 is expected green across all six columns 2 to
        // 7, unmirrored at the same x.
        second.drawGlyph(image.getGraphics(), 5, 1, 2, 3, 0);
        assertEquals("2-7", span(image, 8, GREEN));
    }
}
