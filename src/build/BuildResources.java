/*
 * Converts the readable sources into the binary resources the game loads, writing each into the
 * output directory held in the static out. main reads each source through lines and words, parses
 * numbers and colours with num and color, and hands the result to font, sets/set, levels/level,
 * strings or sounds, most of whose byte arrays go through pack before write. levels has to run
 * before the string files are built, because level fills levelStrings with each level's string
 * section, which main then appends to both languages. Tile, image and trig files are written
 * without packing.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Builds the game's resources from the readable sources in src/main/data (run by the Maven build:
 * BuildResources SOURCE_DIR OUTPUT_DIR). Art is a placeholder: flat rectangles of the sizes the
 * data gives. Packed resources are a big-endian length and LZMA-alone data, as
 * MainCanvas.openResource reads them; the layouts inside /image, /anim, /font are Animation's.
 *
 * Source formats ("//" starts a comment, numbers may be hex as 0x..):
 * <pre>
 * strings_en.txt, strings_fr.txt:  "[N]" starts section N; "ID text" sets string ID (section 1
 *     counts from 1024). Missing ids are empty.
 * font.txt:  "fonts S0 S1 S2 S3" scales of the four fonts; "palettes RRGGBB..."; then per glyph
 *     "glyph C" (C the character or U+XXXX) and rows of '#' and '.'.
 * sets/*.txt:  "set N menu|level", "group G", "palettes P", "color RRGGBB|none",
 *     "box NAME L T R B", "frame NAME W H OX OY [HITBOX [ATTACKBOX]]",
 *     "anim ID ENTRY..." with ENTRY = FRAME[/DELAY][*REPEAT],
 *     "move ANIM VELX VELY ACCELX ACCELY" (the motion table, in the set that carries it).
 * levels/*.txt:  "level ID", "sets N...", "strings N", "tiles NAME", "size W H",
 *     "tile C ATTR LAYER0 LAYER1 RRGGBB" (tile numbers or '-' for none), "map" then H rows,
 *     "sprite TYPE SET ANIM FLAGS X Y L T R B PARAMS..." (SET '-' for none),
 *     "path X,Y,COMMAND,DURATION,PARAM,WAIT ..." (one path a line, numbered from 0),
 *     "scene" then "track SPRITE TIME,X,Y,FLAGS ..." lines (scenes numbered from 0),
 *     "en ID text", "fr ID text": the level's string section (ids from 0, drawn as 1024 + ID).
 * sounds.txt:  "ID PROGRAM NOTE[/EIGHTHS]..." with NOTE a MIDI key or 'r' for a rest.
 * images.txt:  "NAME W H RRGGBB": plain PNG images.
 * </pre>
 */
public class BuildResources {
    /**
     * Output directory, assigned first in main; write resolves every file name against it, so it
     * must be set before any write call.
     */
    private static File out;
    /** The string sections of the levels, as lines of the string files, per language. */
    private static Map<String, List<String>> levelStrings = new HashMap<>();

    public static void main(String[] args) throws Exception {
        File src = new File(args[0]);
        out = new File(args[1]);
        // The directory is created up front so that FileOutputStream in write can create files in
        // it.
        out.mkdirs();
        trig();
        write("font", pack(font(lines(new File(src, "font.txt")))));
        sets(new File(src, "sets"));
        // Must come before the language loop below, since level adds the "[N]" headers and "ID
        // text" lines that the loop appends from levelStrings.
        levels(new File(src, "levels"));
        for (String lang : new String[] { "en", "fr" }) {
            List<String> lines = lines(new File(src, "strings_" + lang + ".txt"));
            // Level sections go after the base file's lines; because strings keeps sections in a
            // map keyed by number and creates a fresh map on each header, a level section number
            // that repeats a base section replaces that whole section.
            lines.addAll(levelStrings.get(lang));
            write("string_" + lang, pack(strings(lines)));
        }
        write("sound", pack(sounds(lines(new File(src, "sounds.txt")))));
        for (String[] w : words(lines(new File(src, "images.txt")))) {
            // Each images.txt line gives name, width, height and colour; the single rectangle
            // covers the whole image, so the result is a filled box with a darker one-pixel
            // outline.
            write(w[0] + ".png", png(num(w[1]), num(w[2]), new int[][] { { 0, 0, num(w[1]), num(w[2]) } }, color(w[3])));
        }
    }

    /**
     * Cuts everything from the first "//" (so "//" cannot appear in text), drops lines that are
     * blank afterwards and strips only trailing whitespace, so leading indentation keeps counting
     * as map columns.
     */
    static List<String> lines(File f) throws IOException {
        List<String> list = new ArrayList<>();
        for (String l : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            int comment = l.indexOf("//");
            if (comment >= 0) {
                l = l.substring(0, comment);
            }
            if (!l.trim().isEmpty()) {
                list.add(l.replaceAll("\\s+$", ""));
            }
        }
        return list;
    }

    /**
     * One word array per line, in the same order and count as the input, which lets level index a
     * word list and its raw line list with the same index.
     */
    static List<String[]> words(List<String> lines) {
        List<String[]> list = new ArrayList<>();
        for (String l : lines) {
            list.add(l.trim().split("\\s+"));
        }
        return list;
    }

    static int num(String s) {
        // A "0x" value is parsed as a long and then cast, so 0xffffffff gives -1; "-0x10" gives
        // -16; anything else is parsed as decimal.
        return s.startsWith("0x") ? (int) Long.parseLong(s.substring(2), 16) : s.startsWith("-0x") ? -Integer.parseInt(s.substring(3), 16) : Integer.parseInt(s);
    }

    static int color(String s) {
        // "none" gives 0, fully transparent, which png treats as draw nothing; otherwise the hex
        // RGB gets an opaque alpha, e.g. "ff0000" gives 0xffff0000.
        return s.equals("none") ? 0 : 0xff000000 | Integer.parseInt(s, 16);
    }

    static void write(String name, byte[] data) throws IOException {
        // Creates or overwrites the named file in out.
        try (OutputStream o = new FileOutputStream(new File(out, name))) {
            o.write(data);
        }
    }

    /** A big-endian length, then LZMA-alone data whose header holds the real size. */
    static byte[] pack(byte[] data) throws IOException {
        ByteArrayOutputStream lzma = new ByteArrayOutputStream();
        try (LZMAOutputStream o = new LZMAOutputStream(lzma, new LZMA2Options(), data.length)) {
            o.write(data);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The length prefix counts only the compressed bytes after it, not itself: 100 bytes of
        // LZMA data are stored as 00 00 00 64 followed by those 100 bytes.
        new DataOutputStream(b).writeInt(lzma.size());
        lzma.writeTo(b);
        return b.toByteArray();
    }

    /** sin(i) * 256 for 0..90 degrees, then tan(i) * 65536 for 0..89. */
    static void trig() throws IOException {
        // 91 sines then 90 tangents, 181 big-endian ints (724 bytes) written unpacked as tri.bin;
        // tangent stops at 89 degrees, where it still has a finite value. For example sin(30)
        // gives 128 and tan(45) gives 65536.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (int i = 0; i <= 90; ++i) {
            o.writeInt((int) Math.round(Math.sin(Math.toRadians(i)) * 256));
        }
        for (int i = 0; i < 90; ++i) {
            o.writeInt((int) Math.round(Math.tan(Math.toRadians(i)) * 65536));
        }
        write("tri.bin", b.toByteArray());
    }

    /**
     * Needs a "[N]" header before the first id line, since id lines go into the current section.
     * In section 1 ids are shifted down by 1024, so "1030 Hello" lands at index 6. A line without
     * a space sets its id to an empty string.
     */
    static byte[] strings(List<String> lines) throws IOException {
        Map<Integer, TreeMap<Integer, String>> sections = new TreeMap<>();
        TreeMap<Integer, String> section = null;
        int base = 0;
        for (String l : lines) {
            if (l.startsWith("[")) {
                int n = num(l.substring(1, l.indexOf(']')));
                sections.put(n, section = new TreeMap<>());
                base = n == 1 ? 1024 : 0;
            } else {
                int space = l.indexOf(' ');
                // Everything after the first space is kept verbatim, inner spaces included.
                section.put(num(space < 0 ? l : l.substring(0, space)) - base, space < 0 ? "" : l.substring(space + 1));
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (Map.Entry<Integer, TreeMap<Integer, String>> e : sections.entrySet()) {
            StringBuilder text = new StringBuilder();
            // Each section becomes one string with every id from 0 to the highest followed by '~'
            // and gaps left empty: ids 0 and 2 with texts a and c give "a~~c~". An empty section
            // gives "".
            for (int id = 0; !e.getValue().isEmpty() && id <= e.getValue().lastKey(); ++id) {
                text.append(e.getValue().getOrDefault(id, "")).append('~');
            }
            // The section number is one byte, and writeUTF stores a u16 length, so each section's
            // encoded text must stay within 65535 bytes.
            o.writeByte(e.getKey());
            o.writeUTF(text.toString());
        }
        return b.toByteArray();
    }

    /** The glyph order MainCanvas draws: '!'..'~', then these. */
    static final String EXTRA = "\u00a1\u00bf\u00c0\u00c1\u00c4\u00c7\u00c8\u00c9\u00ca\u00cd\u00d3\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9\u00ea\u00ed\u00f1\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc\u00e3\u00c3\u00ef";

    /**
     * A "glyph" line starts a new bitmap, and any other line is appended as a row of the latest
     * glyph, so rows must follow a glyph line, and "fonts" and "palettes" must appear. Each of the
     * four scales yields one block: a PNG with all 127 glyphs in one row, palette copies stacked
     * below, then the glyph rectangles.
     */
    static byte[] font(List<String> lines) throws IOException {
        int[] scales = null;
        int[] palettes = null;
        Map<Character, List<String>> glyphs = new HashMap<>();
        List<String> rows = null;
        for (String l : lines) {
            String[] w = l.trim().split("\\s+");
            if (w[0].equals("fonts")) {
                scales = Arrays.stream(w).skip(1).mapToInt(BuildResources::num).toArray();
            } else if (w[0].equals("palettes")) {
                palettes = Arrays.stream(w).skip(1).mapToInt(BuildResources::color).toArray();
            } else if (w[0].equals("glyph")) {
                String c = l.substring(6).trim();
                // "U+" takes a hex code as the char; otherwise the first character after the
                // keyword is the glyph. rows is kept so the following lines fill this glyph.
                glyphs.put(c.startsWith("U+") ? (char) Integer.parseInt(c.substring(2), 16) : c.charAt(0), rows = new ArrayList<>());
            } else {
                rows.add(l.trim());
            }
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        for (int scale : scales) {
            int[][] rects = new int[127][];
            int x = 0;
            int height = 0;
            for (int g = 0; g < 127; ++g) {
                // Glyph index g maps to the character 33 + g for g below 94 ('!' to '~'), then to
                // EXTRA; every one of the 127 characters needs a glyph, or the lookup yields null.
                List<String> bitmap = glyphs.get(g < 94 ? (char) (g + 33) : EXTRA.charAt(g - 94));
                // A rectangle is the glyph's columns and rows times the scale; a 5-by-7 glyph at
                // scale 2 becomes 10 by 14, placed at the running x.
                rects[g] = new int[] { x, 0, bitmap.get(0).length() * scale, bitmap.size() * scale };
                x += rects[g][2];
                height = Math.max(height, rects[g][3]);
            }
            // The width is the sum of all glyph widths; each palette gets a band as high as the
            // tallest glyph.
            BufferedImage img = new BufferedImage(x, height * palettes.length, BufferedImage.TYPE_INT_ARGB);
            for (int p = 0; p < palettes.length; ++p) {
                for (int g = 0; g < 127; ++g) {
                    List<String> bitmap = glyphs.get(g < 94 ? (char) (g + 33) : EXTRA.charAt(g - 94));
                    for (int py = 0; py < rects[g][3]; ++py) {
                        for (int px = 0; px < rects[g][2]; ++px) {
                            // Dividing by scale maps each output pixel back to its source cell, so
                            // cells are enlarged as solid squares.
                            if (bitmap.get(py / scale).charAt(px / scale) == '#') {
                                img.setRGB(rects[g][0] + px, p * height + py, palettes[p]);
                            }
                        }
                    }
                }
            }
            byte[] png = png(img);
            o.writeInt(png.length);
            o.write(png);
            // Glyph width and height are written as single bytes below, so a scaled glyph must fit
            // 255 pixels.
            o.writeByte(palettes.length);
            o.writeByte(127);
            for (int[] r : rects) {
                // Source y is written as 0 for every glyph; Animation.drawRegion adds the palette
                // band as palette times img height / paletteCount.
                o.writeShort(r[0]);
                o.writeShort(r[1]);
                o.writeByte(r[2]);
                o.writeByte(r[3]);
            }
        }
        return b.toByteArray();
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    /** A placeholder sheet: each rectangle filled with color and outlined darker. */
    static byte[] png(int w, int h, int[][] rects, int color) throws IOException {
        // Size is at least 1 by 1, since BufferedImage rejects a zero dimension, e.g. for a set
        // with no frames.
        BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        for (int[] r : rects) {
            for (int y = r[1]; y < r[1] + r[3]; ++y) {
                for (int x = r[0]; x < r[0] + r[2]; ++x) {
                    boolean edge = x == r[0] || y == r[1] || x == r[0] + r[2] - 1 || y == r[1] + r[3] - 1;
                    // With colour 0 the area stays transparent; edge pixels clear the top bit of
                    // each RGB channel and keep alpha, so 0xffc08040 becomes 0xff400040.
                    img.setRGB(x, y, color == 0 ? 0 : edge ? color & 0xff7f7f7f : color);
                }
            }
        }
        return png(img);
    }

    /** Writes /menuimage, /menuanim, /image and /anim from the set files. */
    static void sets(File dir) throws IOException {
        // Each set file's first line must be "set N menu|level"; sets are keyed by number per
        // kind, so a later file with the same number replaces an earlier one.
        Map<String, TreeMap<Integer, byte[][]>> byKind = new HashMap<>();
        byKind.put("menu", new TreeMap<>());
        byKind.put("level", new TreeMap<>());
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            List<String[]> w = words(lines(f));
            // The third word picks the map; any kind other than menu or level finds no map and
            // fails here.
            byKind.get(w.get(0)[2]).put(num(w.get(0)[1]), set(w));
        }
        for (String kind : new String[] { "menu", "level" }) {
            TreeMap<Integer, byte[][]> sets = byKind.get(kind);
            ByteArrayOutputStream images = new ByteArrayOutputStream();
            ByteArrayOutputStream anims = new ByteArrayOutputStream();
            DataOutputStream io = new DataOutputStream(images);
            DataOutputStream ao = new DataOutputStream(anims);
            // A fixed u16 ahead of the records, read as the N of the image layout.
            io.writeShort(34);
            for (Map.Entry<Integer, byte[][]> e : sets.entrySet()) {
                // Image and animation records use the same set order; the set number is a byte and
                // 255 ends the list, so set numbers must stay below 255.
                io.writeByte(e.getKey());
                io.writeInt(e.getValue()[0].length);
                io.write(e.getValue()[0]);
                ao.writeByte(e.getKey());
                ao.writeInt(e.getValue()[1].length);
                ao.write(e.getValue()[1]);
            }
            io.writeByte(255);
            ao.writeByte(255);
            write(kind.equals("menu") ? "menuimage" : "image", pack(images.toByteArray()));
            write(kind.equals("menu") ? "menuanim" : "anim", pack(anims.toByteArray()));
        }
    }

    /** One set: its sheet PNG and its Animation body. */
    static byte[][] set(List<String[]> lines) throws IOException {
        int group = 0;
        int palettes = 1;
        int color = 0;
        Map<String, Integer> boxes = new LinkedHashMap<>();
        List<int[]> boxList = new ArrayList<>();
        // Box 0 is an all-zero entry named none, which frames without a box name point to.
        boxes.put("none", 0);
        boxList.add(new int[4]);
        Map<String, Integer> frames = new LinkedHashMap<>();
        List<int[]> frameList = new ArrayList<>();
        TreeMap<Integer, List<int[]>> anims = new TreeMap<>();
        TreeMap<Integer, int[]> moves = new TreeMap<>();
        for (String[] w : lines) {
            switch (w[0]) {
                case "group": group = num(w[1]); break;
                case "palettes": palettes = num(w[1]); break;
                case "color": color = color(w[1]); break;
                case "box":
                    // A box's index is its position in the list; boxes must come before the frames
                    // that name them, since box looks them up while parsing.
                    boxes.put(w[1], boxList.size());
                    boxList.add(new int[] { num(w[2]), num(w[3]), num(w[4]), num(w[5]) });
                    break;
                case "frame":
                    frames.put(w[1], frameList.size());
                    // Frame fields are sheet x, sheet y (filled in by the packing below), width,
                    // height, offset x, offset y, hit box, attack box.
                    frameList.add(new int[] { 0, 0, num(w[2]), num(w[3]), num(w[4]), num(w[5]),
                            w.length > 6 ? box(boxes, w[6]) : 0, w.length > 7 ? box(boxes, w[7]) : 0 });
                    break;
                case "anim": {
                    List<int[]> entries = new ArrayList<>();
                    for (int i = 2; i < w.length; ++i) {
                        // "walk1/3*2" splits into frame walk1, delay 3, repeat 2, giving two
                        // (walk1, 3) entries; delay and repeat default to 1, and the frame must
                        // already be defined.
                        String[] rep = w[i].split("\\*");
                        String[] fd = rep[0].split("/");
                        Integer frame = frames.get(fd[0]);
                        if (frame == null) {
                            throw new IOException("no frame " + fd[0] + " in set " + lines.get(0)[1]);
                        }
                        for (int r = rep.length > 1 ? num(rep[1]) : 1; r > 0; --r) {
                            entries.add(new int[] { frame, fd.length > 1 ? num(fd[1]) : 1 });
                        }
                    }
                    anims.put(num(w[1]), entries);
                    break;
                }
                case "move":
                    moves.put(num(w[1]), new int[] { num(w[2]), num(w[3]), num(w[4]), num(w[5]) });
                    break;
                default:
                    break;
            }
        }
        // Shelf-packs the frames into one palette block of the sheet.
        int sheetW = 256;
        // The sheet is at least 256 wide and widened to the widest frame, so every frame fits on
        // some shelf.
        for (int[] f : frameList) {
            sheetW = Math.max(sheetW, f[2]);
        }
        int x = 0;
        int y = 0;
        int shelf = 0;
        for (int[] f : frameList) {
            // A frame that would overrun the width starts a new shelf below the tallest frame of
            // the current one; widths 200 and 100 in 256 put the second at (0, height of the
            // first).
            if (x + f[2] > sheetW) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            f[0] = x;
            f[1] = y;
            x += f[2];
            shelf = Math.max(shelf, f[3]);
        }
        int blockH = y + shelf;
        // The frame layout is repeated once per palette, each copy blockH lower, matching
        // Animation's split of the image height by paletteCount; the stored sheet x and y describe
        // only the first copy.
        int[][] rects = new int[frameList.size() * palettes][];
        for (int p = 0; p < palettes; ++p) {
            for (int i = 0; i < frameList.size(); ++i) {
                int[] f = frameList.get(i);
                rects[p * frameList.size() + i] = new int[] { f[0], f[1] + p * blockH, f[2], f[3] };
            }
        }
        byte[] png = png(sheetW, blockH * palettes, rects, color);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeByte(group);
        o.writeByte(palettes);
        o.writeShort(frameList.size());
        for (int[] f : frameList) {
            for (int i = 0; i < 6; ++i) {
                o.writeShort(f[i]);
            }
        }
        // Box count and the four box values are single bytes, so values outside the byte range
        // wrap.
        o.writeByte(boxList.size());
        for (int[] box : boxList) {
            for (int v : box) {
                o.writeByte(v);
            }
        }
        for (int[] f : frameList) {
            o.writeByte(f[6]);
            o.writeByte(f[7]);
        }
        // Animations are written densely up to the highest id; missing ids become empty
        // animations, which Animation.frameCount reports as 0 frames, so draw skips them.
        int animCount = anims.isEmpty() ? 0 : anims.lastKey() + 1;
        o.writeShort(animCount);
        for (int a = 0; a < animCount; ++a) {
            List<int[]> entries = anims.getOrDefault(a, new ArrayList<>());
            // Entry count is one byte after repeat expansion, so an animation holds at most 255
            // entries.
            o.writeByte(entries.size());
            for (int[] e : entries) {
                o.writeShort(e[0]);
                o.writeByte(e[1]);
            }
        }
        // Motion table: a row per distinct motion, row 0 standing still.
        int moveCount = moves.isEmpty() ? 0 : Math.max(moves.lastKey() + 1, animCount);
        o.writeShort(moveCount);
        List<List<Integer>> rows = new ArrayList<>();
        rows.add(Arrays.asList(0, 0, 0, 0));
        for (int a = 0; a < moveCount; ++a) {
            int[] m = moves.get(a);
            List<Integer> row = m == null ? rows.get(0) : Arrays.asList(m[0], m[1], m[2], m[3]);
            // Rows compare by list equality, so animations with identical motion share a row: no
            // move for anim 0 gives row 0, and (256,0,0,0) for anims 1 and 2 gives row 1 for both.
            if (!rows.contains(row)) {
                rows.add(row);
            }
            o.writeByte(rows.indexOf(row));
        }
        if (moveCount > 0) {
            o.writeShort(rows.size());
            for (List<Integer> row : rows) {
                for (int v : row) {
                    o.writeShort(v);
                }
            }
        }
        return new byte[][] { png, b.toByteArray() };
    }

    /**
     * Unknown box names fail the build with the name in the message.
     */
    static int box(Map<String, Integer> boxes, String name) throws IOException {
        Integer i = boxes.get(name);
        if (i == null) {
            throw new IOException("no box " + name);
        }
        return i;
    }

    /** Writes /maps, /actors and the tile images from the level files. */
    static void levels(File dir) throws IOException {
        // The level string lists are reset here and filled by level; the files are sorted by name,
        // so records appear in that order.
        ByteArrayOutputStream maps = new ByteArrayOutputStream();
        ByteArrayOutputStream actors = new ByteArrayOutputStream();
        levelStrings.put("en", new ArrayList<>());
        levelStrings.put("fr", new ArrayList<>());
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            // Both the split words and the raw lines are passed, index-aligned, because map rows
            // and string text need the line as written.
            level(words(lines(f)), lines(f), new DataOutputStream(maps), new DataOutputStream(actors));
        }
        write("maps", pack(maps.toByteArray()));
        write("actors", pack(actors.toByteArray()));
    }

    /**
     * Parses one level file, writes its tile image, then appends a map record and an actor record,
     * each as id byte, u16 body length and body.
     */
    static void level(List<String[]> words, List<String> lines, DataOutputStream maps, DataOutputStream actors) throws IOException {
        int id = 0;
        // Bit N is set for each listed set; Animation.loadImage and loadAnim load set i only when
        // bit i of this key is set.
        long key = 0;
        int strings = 0;
        String tiles = null;
        int width = 0;
        int height = 0;
        Map<Character, int[]> legend = new HashMap<>();
        List<String> map = new ArrayList<>();
        ByteArrayOutputStream spriteBytes = new ByteArrayOutputStream();
        DataOutputStream sprites = new DataOutputStream(spriteBytes);
        int spriteCount = 0;
        List<byte[]> paths = new ArrayList<>();
        List<List<short[]>> scenes = new ArrayList<>();
        for (int i = 0; i < words.size(); ++i) {
            String[] w = words.get(i);
            switch (w[0]) {
                case "level": id = num(w[1]); break;
                case "sets":
                    for (int k = 1; k < w.length; ++k) {
                        key |= 1L << num(w[k]);
                    }
                    break;
                case "strings":
                    strings = num(w[1]);
                    // The header goes to both languages so the level's en and fr lines that follow
                    // fall into this section.
                    levelStrings.get("en").add("[" + strings + "]");
                    levelStrings.get("fr").add("[" + strings + "]");
                    break;
                case "tiles": tiles = w[1]; break;
                case "size": width = num(w[1]); height = num(w[2]); break;
                case "tile":
                    // Legend entries are attribute, layer-0 tile, layer-1 tile and colour, with
                    // '-' stored as 255 for no tile.
                    legend.put(w[1].charAt(0), new int[] { num(w[2]), w[3].equals("-") ? 255 : num(w[3]),
                            w[4].equals("-") ? 255 : num(w[4]), color(w[5]) });
                    break;
                case "map":
                    // Consumes the next height raw lines and moves i past them so rows are not
                    // read as commands; lines has already dropped blank lines, so each row needs a
                    // visible character.
                    for (int r = 0; r < height; ++r) {
                        map.add(lines.get(++i));
                    }
                    break;
                case "sprite":
                    ++spriteCount;
                    sprites.writeByte(num(w[1]));
                    sprites.writeByte(w[2].equals("-") ? 255 : num(w[2]));
                    sprites.writeByte(num(w[3]));
                    sprites.writeShort(num(w[4]));
                    // The count is the number of PARAMS, beyond the 11 fixed words; "sprite 3 - 0
                    // 0 10 20 0 0 8 8 5" gives 1, followed by seven shorts: X, Y, L, T, R, B and
                    // the one param.
                    sprites.writeByte(w.length - 11);
                    for (int k = 5; k < w.length; ++k) {
                        sprites.writeShort(num(w[k]));
                    }
                    break;
                case "path": {
                    ByteArrayOutputStream p = new ByteArrayOutputStream();
                    DataOutputStream po = new DataOutputStream(p);
                    for (int k = 1; k < w.length; ++k) {
                        // Each point is X and Y as shorts, then COMMAND, DURATION, PARAM and WAIT
                        // as bytes: 8 bytes a point.
                        String[] s = w[k].split(",");
                        po.writeShort(num(s[0]));
                        po.writeShort(num(s[1]));
                        for (int j = 2; j < 6; ++j) {
                            po.writeByte(num(s[j]));
                        }
                    }
                    paths.add(p.toByteArray());
                    break;
                }
                // Track lines join the latest scene, so a track before any scene line has no list
                // to go into.
                case "scene": scenes.add(new ArrayList<>()); break;
                case "en":
                case "fr": {
                    String text = lines.get(i).trim();
                    // The raw line's text after "en " or "fr " keeps its inner spaces and becomes
                    // an "ID text" line of the strings file under this level's header.
                    levelStrings.get(w[0]).add(text.substring(3));
                    break;
                }
                case "track": {
                    // One short for the sprite, then four per keyframe; two keyframes give nine
                    // shorts.
                    short[] track = new short[1 + (w.length - 2) * 4];
                    track[0] = (short) num(w[1]);
                    for (int k = 2; k < w.length; ++k) {
                        String[] s = w[k].split(",");
                        for (int j = 0; j < 4; ++j) {
                            track[1 + (k - 2) * 4 + j] = (short) num(s[j]);
                        }
                    }
                    scenes.get(scenes.size() - 1).add(track);
                    break;
                }
                default:
                    break;
            }
        }
        // Tile image: tile n is a 20x20 placeholder in the colour of the legend entry that uses it.
        int tileCount = 1;
        for (int[] t : legend.values()) {
            tileCount = Math.max(tileCount, Math.max(t[1] == 255 ? 0 : t[1], t[2] == 255 ? 0 : t[2]) + 1);
        }
        int[][] rects = new int[tileCount][];
        int[] colors = new int[tileCount];
        for (int[] t : legend.values()) {
            for (int k = 1; k <= 2; ++k) {
                if (t[k] != 255) {
                    // Layer-1 tiles are dimmed by the 0x9f mask; when several entries use one tile
                    // the later-iterated entry wins, and unused tiles stay 0, so they are drawn
                    // transparent.
                    colors[t[k]] = k == 1 ? t[3] : t[3] & 0xff9f9f9f;
                }
            }
        }
        // Tiles lie left to right in one 20-pixel-high strip, tile n starting at x = 20n.
        BufferedImage img = new BufferedImage(tileCount * 20, 20, BufferedImage.TYPE_INT_ARGB);
        for (int n = 0; n < tileCount; ++n) {
            for (int y = 0; y < 20; ++y) {
                for (int x = 0; x < 20; ++x) {
                    boolean edge = x == 0 || y == 0 || x == 19 || y == 19;
                    img.setRGB(n * 20 + x, y, edge ? colors[n] & 0xff7f7f7f : colors[n]);
                }
            }
        }
        // Written unpacked under the tiles name, so levels sharing a name overwrite each other's
        // image.
        write(tiles + ".png", png(img));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(body);
        o.writeLong(0);
        o.writeLong(key);
        o.writeShort(width);
        o.writeShort(height);
        o.writeInt(0);
        // Three byte planes, row-major, cell (r, c) at r * width + c.
        byte[][] layers = new byte[3][width * height];
        for (int r = 0; r < height; ++r) {
            for (int c = 0; c < width; ++c) {
                // Columns past a short row read as ' ', so such maps need a legend entry for the
                // space.
                int[] t = legend.get(c < map.get(r).length() ? map.get(r).charAt(c) : ' ');
                if (t == null) {
                    throw new IOException("level " + id + ": no tile for '" + map.get(r).charAt(c) + "'");
                }
                // The planes are written in this order: the layer-1 column, the layer-0 column, a
                // zero plane, the attribute.
                layers[0][r * width + c] = (byte) t[2];
                layers[1][r * width + c] = (byte) t[1];
                layers[2][r * width + c] = (byte) t[0];
            }
        }
        o.write(layers[0]);
        o.write(layers[1]);
        // Half a byte per cell, rounded up: a 5 by 3 map (15 cells) gives 8 zero bytes.
        o.write(new byte[(width * height + 1) / 2]);
        o.write(layers[2]);
        // Two identical descriptors, one per layer: the bytes 1 and 0, the tile image name,
        // tileCount * 2 as u16, then tile numbers 0 to tileCount - 1.
        for (int layer = 0; layer < 2; ++layer) {
            o.writeByte(1);
            o.writeByte(0);
            o.writeUTF(tiles);
            o.writeShort(tileCount * 2);
            for (int n = 0; n < tileCount; ++n) {
                o.writeShort(n);
            }
        }
        maps.writeByte(id);
        // The length is a u16, so a map body must stay within 65535 bytes.
        maps.writeShort(body.size());
        body.writeTo(maps);

        // o still wraps body, so after the reset the actor record is built in the same buffer from
        // empty.
        body.reset();
        o.writeShort(spriteCount);
        spriteBytes.writeTo(o);
        o.writeShort(paths.size());
        for (byte[] p : paths) {
            o.writeShort(p.length);
            o.write(p);
        }
        o.writeByte(scenes.size());
        for (List<short[]> scene : scenes) {
            o.writeByte(scene.size());
            for (short[] track : scene) {
                // Track length is given in bytes, two per short.
                o.writeShort(track.length * 2);
                for (short s : track) {
                    o.writeShort(s);
                }
            }
        }
        // The level's string section number, or 0 when the level has no strings line.
        o.writeByte(strings);
        actors.writeByte(id);
        actors.writeShort(body.size());
        body.writeTo(actors);
    }

    /** One type-0 MIDI file a sound: the notes in a row on channel 0, 120 ticks an eighth. */
    static byte[] sounds(List<String> lines) throws IOException {
        TreeMap<Integer, byte[]> sounds = new TreeMap<>();
        for (String[] w : words(lines)) {
            ByteArrayOutputStream track = new ByteArrayOutputStream();
            // Delta 0, then a program change on channel 0 to the given program.
            track.write(new byte[] { 0, (byte) 0xc0, (byte) num(w[1]) });
            int rest = 0;
            for (int i = 2; i < w.length; ++i) {
                String[] nd = w[i].split("/");
                // 120 ticks per eighth: "60/4" lasts 480 ticks, a half note at the 240 ticks per
                // quarter set in the header.
                int ticks = 120 * (nd.length > 1 ? num(nd[1]) : 1);
                if (nd[0].equals("r")) {
                    // Rests add up and become the delay before the next note-on; a trailing rest
                    // is lost, since end of track follows at delta 0.
                    rest += ticks;
                    continue;
                }
                int note = num(nd[0]);
                delta(track, rest);
                // Note-on at velocity 100 after the rest, then note-off after the note's own
                // length.
                track.write(new byte[] { (byte) 0x90, (byte) note, 100 });
                delta(track, ticks);
                track.write(new byte[] { (byte) 0x80, (byte) note, 0 });
                rest = 0;
            }
            track.write(new byte[] { 0, (byte) 0xff, 0x2f, 0 });
            ByteArrayOutputStream midi = new ByteArrayOutputStream();
            DataOutputStream m = new DataOutputStream(midi);
            // Header chunk: length 6, format 0, one track, 240 ticks per quarter.
            m.writeBytes("MThd");
            m.writeInt(6);
            m.writeShort(0);
            m.writeShort(1);
            m.writeShort(240);
            m.writeBytes("MTrk");
            m.writeInt(track.size());
            track.writeTo(m);
            sounds.put(num(w[0]), midi.toByteArray());
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The count is the highest id plus 1 as a byte, and missing ids get zero-length entries;
        // sounds.txt needs at least one line, or lastKey throws.
        o.writeByte(sounds.lastKey() + 1);
        for (int i = 0; i <= sounds.lastKey(); ++i) {
            byte[] s = sounds.getOrDefault(i, new byte[0]);
            o.writeShort(s.length);
            o.write(s);
        }
        return b.toByteArray();
    }

    /**
     * A MIDI variable-length delta of one or two bytes, covering 0 to 16383: 480 is written as
     * 0x83 0x60.
     */
    static void delta(ByteArrayOutputStream o, int ticks) {
        if (ticks >= 128) {
            o.write(0x80 | ticks >> 7);
        }
        o.write(ticks & 0x7f);
    }
}
