// Data pack generator: builds the rp packs under src/main/resources/res/raw/ from the readable
// inputs in tools/packs/ (strings.txt, images.txt, fonts.txt, sounds.txt, dialogs.txt, tiles.txt,
// sets.txt, and any file raw/<id>.<ext>, stored as resource <id> unchanged). Layouts: the readers
// ResourceReader, ChunkedRpLoader, MediaTypeTable, RpResources.parseChunks,
// GameEngine.loadText, SpriteGroup.loadTiles, SpriteSet.load.
// Run from the project root:  java tools/PackGenerator.java
// Needs only the JDK (headless java.awt) and the DejaVu fonts in /usr/share/fonts/truetype/dejavu.

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class PackGenerator {

    static final String IN = "tools/packs/", OUT = "src/main/resources/res/raw/";
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";

    // resource id -> bytes; ids with an entry in fileKind are separate files (index mode)
    static final TreeMap<Integer, byte[]> res = new TreeMap<>();
    static final Map<Integer, Integer> fileKind = new HashMap<>();
    static Font labelFont;

    public static void main(String[] args) throws Exception {
        // Set before the first AWT call (the font load below), so the tool runs without a display.
        System.setProperty("java.awt.headless", "true");
        labelFont = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + "DejaVuSans-Bold.ttf")).deriveFont(11f);
        strings();
        images();
        fonts();
        sounds();
        dialogs();
        tiles();
        sets();
        Path raw = Paths.get(IN + "raw");
        if (Files.isDirectory(raw)) {
            for (Path p : Files.newDirectoryStream(raw)) {
                // The id is the file name up to its first dot ("1030.wav" gives 1030); raw files
                // come last and replace any generated resource with the same id.
                res.put(Integer.parseInt(p.getFileName().toString().replaceAll("\\..*", "")), Files.readAllBytes(p));
            }
        }
        Files.createDirectories(Paths.get(OUT));
        TreeSet<Integer> chunks = new TreeSet<>();
        for (int id : res.keySet()) {
            // A chunk holds 1024 ids: id 3074 is slot 2 of chunk 3.
            chunks.add(id >> 10);
        }
        for (int c : chunks) {
            writeChunk(c);
        }
        System.out.println("wrote " + chunks.size() + " chunks, " + res.size() + " resources to " + OUT);
    }

    // Rows of a table file (blank and "#" lines skipped), split on blanks into at most `limit` fields (0: all)
    static List<String[]> table(String name, int limit) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(IN + name))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                // With a limit the last field keeps its inner spaces, so a text column stays
                // whole.
                rows.add(line.trim().split("\\s+", limit));
            }
        }
        return rows;
    }

    // ---- string table 1028: u16 N, N x {s16 len, bytes}; line "id text", "id \"text \"" keeps spaces
    static void strings() throws IOException {
        TreeMap<Integer, String> s = new TreeMap<>();
        for (String line : Files.readAllLines(Paths.get(IN + "strings.txt"))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            // A line without a space is an id with empty text.
            String t = sp < 0 ? "" : line.substring(sp + 1);
            if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
                t = t.substring(1, t.length() - 1);
            }
            s.put(Integer.parseInt(sp < 0 ? line.trim() : line.substring(0, sp)), t);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // Every id from 0 to the highest is written, and gaps become empty strings. An empty file
        // has no last key and throws.
        int n = s.lastKey() + 1;
        o.writeShort(n);
        for (int i = 0; i < n; i++) {
            // Characters outside US-ASCII are written as '?'.
            byte[] t = s.getOrDefault(i, "").getBytes("US-ASCII");
            o.writeShort(t.length);
            o.write(t);
        }
        res.put(1028, b.toByteArray());
    }

    // ---- images: "id w h RRGGBB shape [x y] [\"label\"]" (rows with one id make one image, see
    // sheet); "id.row ..." is row `row` of sprite chunk id, packed into image id+1
    static void images() throws IOException {
        TreeMap<Integer, TreeMap<Integer, BufferedImage>> sheets = new TreeMap<>();
        TreeMap<Integer, List<String[]>> images = new TreeMap<>();
        for (String[] r : table("images.txt", 0)) {
            // a quoted label stays one field
            r = String.join(" ", r).split("\\s+(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            String[] id = r[0].split("\\.");
            if (id.length == 1) {
                images.computeIfAbsent(Integer.parseInt(id[0]), k -> new ArrayList<>()).add(Arrays.copyOfRange(r, 1, r.length));
            }
            else {
                BufferedImage im = shape(Integer.parseInt(r[1]), Integer.parseInt(r[2]), Integer.parseInt(r[3], 16), r[4], label(r));
                sheets.computeIfAbsent(Integer.parseInt(id[0]), k -> new TreeMap<>()).put(Integer.parseInt(id[1]), im);
            }
        }
        for (int id : sheets.keySet()) {
            TreeMap<Integer, BufferedImage> rows = sheets.get(id);
            // Sized by the highest row; row numbers with no line stay all zeros.
            int[][] cols = new int[rows.lastKey() + 1][10];
            int w = 0, h = 1;
            for (int row : rows.keySet()) {
                BufferedImage im = rows.get(row);
                cols[row] = new int[] {0, 0, w, 0, im.getWidth(), im.getHeight(), 0, 0, 0, 0};
                // Rows sit side by side 1 px apart: widths 10 and 6 give srcX 0 and 11.
                w += im.getWidth() + 1;
                h = Math.max(h, im.getHeight());
            }
            BufferedImage atlas = new BufferedImage(Math.max(w, 1), h, BufferedImage.TYPE_INT_ARGB);
            for (int row : rows.keySet()) {
                atlas.createGraphics().drawImage(rows.get(row), cols[row][2], 0, null);
            }
            // The sprite chunk names its atlas by slot within the chunk: id 2050 points at 2051,
            // slot 3. An id in slot 1023 puts the atlas in the next chunk, at slot 0.
            res.put(id, sprites((id + 1) & 0x3FF, cols));
            res.put(id + 1, png(atlas));
        }
        for (int id : images.keySet()) {
            // The cell list is thrown away here; only sets.txt uses the cells.
            res.put(id, png(sheet(images.get(id), new ArrayList<>())));
        }
    }

    // Shapes "w h RRGGBB shape [x y] [\"label\"]" drawn into one image, each at x y or else 1 px
    // right of the previous one at y 0; cells (empty) receives each shape's {x, y, w, h}.
    static BufferedImage sheet(List<String[]> shapes, List<int[]> cells) {
        // w and h start at 1, so an empty shape list still gives a 1x1 image.
        int x = 0, w = 1, h = 1;
        for (String[] s : shapes) {
            int[] c = {x, 0, Integer.parseInt(s[0]), Integer.parseInt(s[1])};
            // More than 5 fields means a position is given; a row with only a label has 5.
            if (s.length > 5) {
                c[0] = Integer.parseInt(s[4]);
                c[1] = Integer.parseInt(s[5]);
            }
            // The next default position follows this shape's right edge, even after a placed one.
            x = c[0] + c[2] + 1;
            w = Math.max(w, c[0] + c[2]);
            h = Math.max(h, c[1] + c[3]);
            cells.add(c);
        }
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        for (int i = 0; i < shapes.size(); i++) {
            int[] c = cells.get(i);
            g.drawImage(shape(c[2], c[3], Integer.parseInt(shapes.get(i)[2], 16), shapes.get(i)[3], label(shapes.get(i))), c[0], c[1], null);
        }
        g.dispose();
        return im;
    }

    // The label of a row, its last field if quoted, else null
    static String label(String[] r) {
        String l = r[r.length - 1];
        // Drops the first and last character, so the closing quote must be there.
        return l.startsWith("\"") ? l.substring(1, l.length() - 1) : null;
    }

    // One solid shape in colour rgb on a transparent background (rect and round fill the box), or
    // "text", the label alone in that colour; a label goes on the shape in black or white.
    static BufferedImage shape(int w, int h, int rgb, String shape, String label) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        int hw = w / 2;
        switch (shape) {
            case "rect": g.fillRect(0, 0, w, h); break;
            // The corner arc is a third of the shorter side: 60x30 gives 10.
            case "round": g.fillRoundRect(0, 0, w, h, Math.min(w, h) / 3, Math.min(w, h) / 3); break;
            case "oval": g.fillOval(0, 0, w, h); break;
            case "left": g.fillPolygon(new int[] {w, w, 0}, new int[] {0, h, h / 2}, 3); break;
            case "right": g.fillPolygon(new int[] {0, 0, w}, new int[] {0, h, h / 2}, 3); break;
            case "up": g.fillPolygon(new int[] {0, w, w / 2}, new int[] {h, h, 0}, 3); break;
            case "down": g.fillPolygon(new int[] {0, w, w / 2}, new int[] {0, 0, h}, 3); break;
            case "diamond": g.fillPolygon(new int[] {hw, w, hw, 0}, new int[] {0, h / 2, h, h / 2}, 4); break;
            // up arrow in the left half, down arrow in the right half (one triangle per half)
            case "arrows":
                g.fillPolygon(new int[] {0, hw, hw / 2}, new int[] {h, h, 0}, 3);
                g.fillPolygon(new int[] {hw, w, hw + hw / 2}, new int[] {0, 0, h}, 3);
                break;
            case "text": break;
            default: throw new IllegalArgumentException("unknown shape " + shape);
        }
        if (label != null) {
            // Centred on the shape's ink (on the box if it has none) and kept inside the box
            long sx = 0, sy = 0, n = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if ((im.getRGB(x, y) >>> 24) != 0) {
                        sx += x; sy += y; n++;
                    }
                }
            }
            // Luma with weights 0.299, 0.587 and 0.114: pure red gives 76, so its label is white.
            int light = ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
            g.setColor(shape.equals("text") ? new Color(rgb) : light < 128 ? Color.WHITE : Color.BLACK);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(labelFont);
            FontMetrics m = g.getFontMetrics();
            int cx = n == 0 ? w / 2 : (int) (sx / n), cy = n == 0 ? h / 2 : (int) (sy / n);
            int tw = m.stringWidth(label);
            // x is kept between 0 and w - tw; a label wider than the box starts at 0 and is cut on
            // the right. The baseline offset puts the middle of ascent to descent on cy.
            g.drawString(label, Math.max(0, Math.min(w - tw, cx - tw / 2)), cy + (m.getAscent() - m.getDescent()) / 2);
        }
        g.dispose();
        return im;
    }

    // ---- sprite chunk (RpResources.parseChunks): u16 image index, u8 0, s16 4+len, u16 flag0 0,
    // u16 flag1 n, then 10 s16 columns column-major: x y srcX srcY w h offX offY frame delay
    static byte[] sprites(int image, int[][] rows) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(image);
        o.writeByte(0);
        // Length of the rest: two u16 flags plus 10 shorts per row; 3 rows give 64.
        o.writeShort(4 + 20 * rows.length);
        o.writeShort(0);
        o.writeShort(rows.length);
        // Column-major: all x values first, then all y values, and so on.
        for (int c = 0; c < 10; c++) {
            for (int[] r : rows) {
                o.writeShort(r[c]);
            }
        }
        return b.toByteArray();
    }

    // ---- fonts: "id file size"; glyph atlas image id+1, white on transparent, ASCII 32..126
    static void fonts() throws Exception {
        for (String[] r : table("fonts.txt", 0)) {
            int id = Integer.parseInt(r[0]), size = Integer.parseInt(r[2]);
            Font f = Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + r[1])).deriveFont((float) size);
            // Each glyph is drawn at (2 size, 2 size) in a 4 size square, leaving room for ink
            // left of or above the pen: size 16 gives a 64 px cell with origin 32.
            int pad = size * 2, cell = size * 4;
            BufferedImage[] ink = new BufferedImage[95];
            int[][] box = new int[95][];
            int[] adv = new int[95];
            int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
            for (int c = 32; c < 127; c++) {
                BufferedImage im = new BufferedImage(cell, cell, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = im.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // Whole-pixel advances, as they are stored as shorts.
                g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
                g.setFont(f);
                g.setColor(Color.WHITE);
                g.drawString(String.valueOf((char) c), pad, pad);
                adv[c - 32] = g.getFontMetrics().charWidth(c);
                g.dispose();
                int x0 = cell, y0 = cell, x1 = -1, y1 = -1;
                for (int y = 0; y < cell; y++) {
                    for (int x = 0; x < cell; x++) {
                        if ((im.getRGB(x, y) >>> 24) != 0) {
                            x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                            y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                        }
                    }
                }
                // A glyph without ink, such as the space, gets no box and keeps only its advance.
                if (x1 >= 0) {
                    box[c - 32] = new int[] {x0 - pad, y0 - pad, x1 - x0 + 1, y1 - y0 + 1};
                    ink[c - 32] = im.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1);
                    top = Math.min(top, y0 - pad);
                    bottom = Math.max(bottom, y1 - pad);
                }
            }
            // The ink spans bottom - top + 1 rows, plus one more: top -12 and bottom 3 give height
            // 17 and baseline 12.
            int height = bottom - top + 2, baseline = -top;
            // pack the glyph boxes into rows of an atlas 256 px wide, 1 px apart
            int[][] rows = new int[7 + 95][];
            for (int i = 0; i < 7; i++) {
                rows[i] = new int[] {0, 0, 0, 0, 0, 0, i, 0, 0, 0};
            }
            rows[0][9] = height;
            rows[1][9] = baseline;
            rows[2][9] = adv[0];
            int ax = 0, ay = 0, lineH = 0, aw = 256;
            for (int i = 0; i < 95; i++) {
                int[] b = box[i];
                if (b == null) {
                    rows[7 + i] = new int[] {0, 0, 0, 0, 0, 0, 32 + i, 0, adv[i], 0};
                    continue;
                }
                if (ax + b[2] > aw) {
                    ax = 0; ay += lineH + 1; lineH = 0;
                }
                // The y offset is measured from the top of the line, not from the baseline.
                rows[7 + i] = new int[] {b[0], b[1] - top, ax, ay, b[2], b[3], 32 + i, 0, adv[i], 0};
                ax += b[2] + 1;
                lineH = Math.max(lineH, b[3]);
            }
            // If no character has ink, lineH stays 0 and the zero-height image is rejected.
            BufferedImage atlas = new BufferedImage(aw, ay + lineH, BufferedImage.TYPE_INT_ARGB);
            for (int i = 0; i < 95; i++) {
                if (ink[i] != null) {
                    atlas.createGraphics().drawImage(ink[i], rows[7 + i][2], rows[7 + i][3], null);
                }
            }
            res.put(id, sprites((id + 1) & 0x3FF, rows));
            res.put(id + 1, png(atlas));
            System.out.println("font " + id + " " + r[1] + " " + size + ": height " + height + ", baseline " + baseline
                    + ", space " + adv[0] + ", atlas " + aw + "x" + (ay + lineH));
        }
    }

    // ---- sounds: "id ms hz hz ..." -> 8 kHz 8-bit mono WAV, the notes played one after another
    static void sounds() throws IOException {
        for (String[] r : table("sounds.txt", 0)) {
            // Samples per note = ms x 8 / notes at 8 kHz: 300 ms and 3 notes give 800 each, 2400
            // in all. A remainder is dropped, and a line with no note divides by zero.
            int id = Integer.parseInt(r[0]), notes = r.length - 2, len = Integer.parseInt(r[1]) * 8 / notes, n = len * notes;
            byte[] pcm = new byte[n];
            for (int i = 0; i < n; i++) {
                int t = i % len;
                double hz = Double.parseDouble(r[2 + i / len]);
                // Ramps in and out over 80 samples (10 ms) at each end of a note.
                double env = Math.min(1, Math.min(t, len - t) / 80.0);
                // 8-bit WAV samples are unsigned with silence at 128; amplitude 90 keeps them
                // within 38..218.
                pcm[i] = (byte) (128 + Math.round(90 * env * Math.sin(2 * Math.PI * hz * t / 8000)));
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeBytes("RIFF");
            // WAV fields are little-endian and DataOutputStream writes big-endian, hence
            // reverseBytes. The RIFF size is the file less 8: 4 + 24 + 8 + n.
            o.writeInt(Integer.reverseBytes(36 + n));
            o.writeBytes("WAVEfmt ");
            o.writeInt(Integer.reverseBytes(16));
            o.writeInt(Integer.reverseBytes(1 | 1 << 16));   // PCM, mono
            o.writeInt(Integer.reverseBytes(8000));
            o.writeInt(Integer.reverseBytes(8000));
            o.writeInt(Integer.reverseBytes(1 | 8 << 16));   // block align 1, 8 bits
            o.writeBytes("data");
            o.writeInt(Integer.reverseBytes(n));
            o.write(pcm);
            res.put(id, b.toByteArray());
            // Kind 1 makes the sound a separate .wav file, so its chunk must be a split one.
            fileKind.put(id, 1);
        }
    }

    // ---- text lists (GameEngine.loadText): one entry per line, CR LF, then the mandatory "$" line
    static byte[] textList(TreeMap<Integer, String> entries, int n) {
        StringBuilder b = new StringBuilder();
        // At least n entries, more if a higher index is given; an empty map throws on lastKey.
        for (int i = 0; i < Math.max(n, entries.lastKey() + 1); i++) {
            b.append(entries.getOrDefault(i, "")).append("\r\n");
        }
        // Characters above U+00FF are written as '?'.
        return b.append("$\r\n").toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    // ---- dialogs 3074: "entry page", entries 0..39 (5 locations x 8), missing ones empty
    static void dialogs() throws IOException {
        TreeMap<Integer, String> d = new TreeMap<>();
        for (String[] r : table("dialogs.txt", 2)) {
            d.put(Integer.parseInt(r[0]), r[1]);
        }
        res.put(3074, textList(d, 40));
    }

    // ---- tiles: "table who text", tile i = i-th row of the table; table 8192+4k (map of location k)
    // or 8193+4k+v (walk v); who "-", "s<id>" (speaker, speaks first) or "o<id>" (opponent).
    // Tables (chunk 8): s32 count, 44-byte records (SpriteGroup.loadTiles). Texts 3075 at 19k+i
    // (map) or 19k+4+5v+i (walk), entries 0..79 (up to location 4's map).
    static void tiles() throws IOException {
        TreeMap<Integer, List<String[]>> tables = new TreeMap<>();
        for (String[] r : table("tiles.txt", 3)) {
            tables.computeIfAbsent(Integer.parseInt(r[0]), k -> new ArrayList<>()).add(r);
        }
        TreeMap<Integer, String> texts = new TreeMap<>();
        for (int id : tables.keySet()) {
            List<String[]> rows = tables.get(id);
            // Id 8201 gives k = 2, v = 1. A map has 4 text slots and a walk 5 (walk v from 5v -
            // 1), so location 2's map texts are 38..41 and its walk 1 texts 42..46. Extra rows run
            // into the next table's slots.
            int k = (id - 8192) >> 2, v = (id - 8192) & 3;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeInt(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                String who = rows.get(i)[1];
                texts.put(19 * k + (v == 0 ? 0 : 5 * v - 1) + i, rows.get(i)[2]);
                // x, y, w, h, frame, tileId, speed, state (marker animation: 1 on maps, 0 on walks);
                // only walk 2 scrolls in locations 3 and 4; their other tiles stay on a 480-px screen
                for (int f : new int[] {k < 3 || v == 3 ? 250 + 180 * i : 150 + 120 * i, 60, 60, 200, 0, who.equals("-") ? -1 : Integer.parseInt(who.substring(1)), 0, v == 0 ? 1 : 0}) {
                    o.writeInt(f);
                }
                o.writeByte(who.startsWith("s") ? 1 : 0);   // speakerFirst
                // Record size: 8 ints (32 bytes) + 1 + 11 = 44 bytes.
                o.write(new byte[11]);                      // hotX, 0, hotY, 0, 3 x 0
            }
            res.put(id, b.toByteArray());
        }
        res.put(3075, textList(texts, 80));
    }

    // ---- animation sets (SpriteSet.load) from sets.txt: "image id shape, shape, ..." (a sheet whose
    // shapes are the cells); "set id image... [like id]"; "anim W H: frame | frame ..." with frames
    // W x H, parts "x y cell [image]" separated by commas; animation width W, origins 0, cycle 1
    static void sets() throws IOException {
        Map<Integer, List<int[]>> cells = new HashMap<>();
        TreeMap<Integer, int[]> images = new TreeMap<>();
        Map<Integer, List<String>> anims = new HashMap<>();
        int set = 0;
        for (String line : Files.readAllLines(Paths.get(IN + "sets.txt"))) {
            // A limit of 3 keeps an image line's shape list in one field.
            String[] r = line.trim().split("\\s+", 3);
            if (r[0].equals("image")) {
                List<String[]> shapes = new ArrayList<>();
                for (String sh : r[2].split(",")) {
                    shapes.add(sh.trim().split("\\s+"));
                }
                cells.put(Integer.parseInt(r[1]), new ArrayList<>());
                res.put(Integer.parseInt(r[1]), png(sheet(shapes, cells.get(Integer.parseInt(r[1])))));
            }
            else if (r[0].equals("set")) {
                // Drops "set". The part after "like" names a set whose list is shared, not copied,
                // so that set must come earlier, and anim lines after this one add to both.
                String[] like = line.trim().substring(3).split("like");
                int[] t = ints(like[0]);
                images.put(set = t[0], Arrays.copyOfRange(t, 1, t.length));
                anims.put(set, like.length > 1 ? anims.get(Integer.parseInt(like[1].trim())) : new ArrayList<>());
            }
            else if (r[0].equals("anim")) {
                // Needs a set line before it; otherwise there is no list for set 0.
                anims.get(set).add(line.trim().substring(4));
            }
        }
        for (int id : images.keySet()) {
            int[] im = images.get(id);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeByte(im.length);
            for (int i : im) {
                o.writeShort(8 * cells.get(i).size());
                for (int[] c : cells.get(i)) {
                    shorts(o, c);
                }
            }
            o.writeShort(anims.get(id).size());
            for (String a : anims.get(id)) {
                int[] wh = ints(a.split(":")[0]);
                String[] frames = a.split(":")[1].split("\\|");
                shorts(o, frames.length, 1, wh[0]);
                for (String f : frames) {
                    // "@dx" before a frame's parts: the frame moves the actor dx forward
                    int dx = f.trim().startsWith("@") ? Integer.parseInt(f.trim().substring(1).split("\\s+")[0]) : 0;
                    String[] parts = (dx != 0 ? f.trim().split("\\s+", 2)[1] : f).split(",");
                    shorts(o, parts.length, wh[0], wh[1], dx, 0);
                    for (String p : parts) {
                        int[] v = ints(p);
                        int image = v.length > 3 ? v[3] : 0;
                        // The part's image index must be one of the set's images, and its cell
                        // must exist in that image.
                        if (image >= im.length || v[2] >= cells.get(im[image]).size()) {
                            throw new IllegalArgumentException("set " + id + ": no cell " + v[2] + " in image " + image);
                        }
                        shorts(o, v[0], v[1], v[2]);
                        o.writeByte(0);
                        o.writeByte(image);
                    }
                }
            }
            res.put(id, b.toByteArray());
        }
    }

    static int[] ints(String s) {
        return Arrays.stream(s.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
    }

    static void shorts(DataOutputStream o, int... v) throws IOException {
        for (int x : v) {
            o.writeShort(x);
        }
    }

    // ---- paletted PNG (colour type 3, 8 bit, PLTE + tRNS, one IDAT, filter 0 on every row)
    static byte[] png(BufferedImage im) throws IOException {
        int w = im.getWidth(), h = im.getHeight();
        LinkedHashMap<Integer, Integer> pal = new LinkedHashMap<>();
        ByteArrayOutputStream px = new ByteArrayOutputStream();
        boolean alpha = false;
        for (int y = 0; y < h; y++) {
            px.write(0);
            for (int x = 0; x < w; x++) {
                int argb = im.getRGB(x, y);
                // All fully transparent pixels become 0 and share one palette entry, whatever
                // their RGB.
                if ((argb >>> 24) == 0) {
                    argb = 0;
                }
                // tRNS is written only if some pixel is not fully opaque.
                alpha |= (argb >>> 24) != 255;
                Integer i = pal.get(argb);
                if (i == null) {
                    pal.put(argb, i = pal.size());
                }
                px.write(i);
            }
        }
        // Checked after the loop: indices above 255 have already been written cut to a byte, but
        // the PNG is never built.
        if (pal.size() > 256) {
            throw new IllegalStateException("more than 256 colours");
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        new DataOutputStream(hdr).writeInt(w);
        new DataOutputStream(hdr).writeInt(h);
        hdr.write(new byte[] {8, 3, 0, 0, 0});
        pngChunk(o, "IHDR", hdr.toByteArray());
        byte[] plte = new byte[pal.size() * 3], trns = new byte[pal.size()];
        for (Map.Entry<Integer, Integer> e : pal.entrySet()) {
            int k = e.getValue(), c = e.getKey();
            plte[k * 3] = (byte) (c >> 16);
            plte[k * 3 + 1] = (byte) (c >> 8);
            plte[k * 3 + 2] = (byte) c;
            trns[k] = (byte) (c >>> 24);
        }
        pngChunk(o, "PLTE", plte);
        if (alpha) {
            pngChunk(o, "tRNS", trns);
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            px.writeTo(d);
        }
        pngChunk(o, "IDAT", z.toByteArray());
        pngChunk(o, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void pngChunk(DataOutputStream o, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        o.writeInt(data.length);
        o.writeBytes(type);
        o.write(data);
        // The CRC covers type and data, not the length.
        o.writeInt((int) crc.getValue());
    }

    // ---- chunks (ResourceReader, ChunkedRpLoader): table block = u8 flags, u16 N, N sizes, N kinds
    static boolean isSplit(int c) {
        // the masks of ChunkedRpLoader.openRawStream
        return c <= 32 ? (0x800e6d7dL & (1L << (c - 1))) != 0 : ((1 << (c - 33)) & 0xe) != 0;
    }

    static void writeChunk(int c) throws IOException {
        // Slots run from 0 to the highest used; gaps get size 0 and kind 0.
        int n = (res.subMap(c << 10, (c + 1) << 10).lastKey() & 0x3FF) + 1;
        boolean index = false, wide = false;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < n; i++) {
            byte[] d = res.get(c << 10 | i);
            index |= fileKind.containsKey(c << 10 | i);
            // One resource over 65535 bytes makes every size in this chunk an s32.
            wide |= d != null && d.length > 0xFFFF;
            if (d != null) {
                body.write(d);
            }
        }
        ByteArrayOutputStream tb = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(tb);
        t.writeByte(wide ? 1 : 0);
        t.writeShort(n);
        for (int i = 0; i < n; i++) {
            byte[] d = res.get(c << 10 | i);
            int len = d == null ? 0 : d.length;
            if (wide) {
                t.writeInt(len);
            }
            else {
                t.writeShort(len);
            }
        }
        for (int i = 0; i < n; i++) {
            t.writeByte(fileKind.getOrDefault(c << 10 | i, 0));
        }
        // A plain chunk is one file, rp<c>.rp, holding the table, the body size and the body.
        if (!isSplit(c)) {
            if (index) {
                throw new IllegalStateException("chunk " + c + " is plain and cannot hold files");
            }
            t.writeInt(body.size());
            body.writeTo(t);
            write("rp" + c + ".rp", tb.toByteArray());
            return;
        }
        ByteArrayOutputStream pb = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(pb);
        if (index) {
            // INDX: s32 0, s32 count, count x {s8 kind, u8 0, u16 fileId, s32 offset 0, s32 0};
            // entry i is the whole file rp<c>part<i+1>.<ext> (part0 is the header)
            p.writeInt(0);
            p.writeInt(n);
            for (int i = 0; i < n; i++) {
                Integer kind = fileKind.get(c << 10 | i);
                p.writeByte(kind == null ? 0 : kind);
                p.writeByte(0);
                p.writeShort(kind == null ? 0 : i + 1);
                p.writeInt(0);
                p.writeInt(0);
                if (kind != null) {
                    write("rp" + c + "part" + (i + 1) + "." + (kind == 1 ? "wav" : "rp"), res.get(c << 10 | i));
                }
            }
        }
        else {
            // PART: s32 total, s32 1, s32 size; the body is the single file rp<c>part1.rp
            p.writeInt(body.size());
            p.writeInt(1);
            p.writeInt(body.size());
            write("rp" + c + "part1.rp", body.toByteArray());
        }
        ByteArrayOutputStream hb = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(hb);
        h.writeInt(0x5250434B);   // 'RPCK'
        h.writeShort(4);
        h.writeShort(2);
        h.writeInt(0x5441424C);   // 'TABL'
        h.writeInt(tb.size());
        tb.writeTo(h);
        h.writeInt(index ? 0x494E4458 : 0x50415254);   // 'INDX' or 'PART'
        h.writeInt(pb.size());
        pb.writeTo(h);
        write("rp" + c + "part0.rp", hb.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(Paths.get(OUT + name), data);
    }
}
