import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's data under src/main/resources: /bin.all, /Levels.bin and the level files it
 * names, the PNG images (indexed, colour type 3) and fonts, and one small MIDI file per sound.
 * Run from the repository root: {@code java tools/MakeData.java}. Every format follows its loader
 * in GameCanvas (see the section comments); all art is plain shapes.
 */
public class MakeData {
    /**
     * Relative to the working directory, so the tool runs from the repository root.
     */
    static final Path OUT = Paths.get("src/main/resources");

    public static void main(String[] args) throws Exception {
        // Set before any AWT use, so drawing works without a display.
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        // The makers run first. The writers read the ids they fill, and makeAnims needs the
        // mirrored frames that makeFrames registers in LEFT.
        makeImages();
        makeFrames();
        makeAnims();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // The order is that of loadResources.
        writePalettes(o);
        writeFonts(o);
        o.writeShort(0); // read and ignored
        o.writeInt(0); // read and ignored
        writeTexts(o);
        o.writeShort(0); // glyphSet: the glyph set drawn (each font has one set)
        writeFrames(o);
        writeAnims(o);
        writeSounds(o);
        writeBullets(o);
        writeEffects(o);
        writeEvents(o);
        writeUnitTypes(o);
        writeTuning(o);
        writeEmitters(o);
        writeMissions(o);
        writeWaves(o);
        // bin.all is one stream, so a section out of order shifts every later read.
        Files.write(OUT.resolve("bin.all"), bytes.toByteArray());
        writeLevels();
        writeSoundFiles();
        System.out.println("frames " + FRAMES.length + ", commands " + commandCount() + ", anims " + ANIMS.length);
    }

    // ---------------------------------------------------------------- texts
    // Index|text; '~' is a line break. Indexes not listed are empty strings.
    static final String TEXTS = """
        3|Loading...
        4|Congratulations, you finished the game!
        5|OK
        6|More
        7|Delete
        8|Yes
        9|No
        10|Back
        11|Menu
        12|Visit
        13|Pause
        15|Select
        16|Change
        17|Start
        18|Skip
        19|Continue
        20|Play
        21|Visit
        22|Close
        23|More games are waiting on the web. Visit the site now?
        24|Full version
        25|How to play
        26|Resume
        27|Options
        28|Main menu
        29|Exit
        30|More games
        31|Controls
        32|About the demo
        33|Back
        34|Sound: on
        35|Sound: off
        36|Vibration: on
        37|Vibration: off
        38|Help
        39|About
        40|Continue
        41|New game
        42|Play
        43|Survival
        44|Restart
        45|High scores
        46|Replay
        47|Fight your way through twelve chapters. Walk to the right, defeat the enemies in your way and touch the flag at the end of each chapter.~~Strike enemies that are close with FIRE. With no enemy close, FIRE shoots: shots come from the clip shown at the top right, and gems refill the reserve next to it.~~Your health refills slowly while you are not hit. Taking hits fills your rage; when it is full you hit much harder for a while.~~Survival: stay alive against endless waves for as long as you can.
        48|Version %1~~A side-scrolling action game.~~All art is made of plain shapes.
        50|Do you really want to exit?
        51|Exit the game now?
        52|Restart the chapter?
        53|Start a new game? Your progress will be lost.
        54|Quit to the main menu? Progress in this chapter will be lost.
        55|Paused
        56|Enable sound?
        57|Thank you for playing the demo.
        58|The full version has every chapter. Visit the site now?
        59|Get the full version? The game will close and open the site.
        60|This demo can be played for a short time. The full version has no time limit.
        61|LEFT, RIGHT or 4, 6: walk~UP or 2: jump, or stand up~DOWN or 8: crouch~FIRE or 5: strike, or shoot when no enemy is close~Right soft key: pause menu
        62|Game over
        64|Find more games on the web from the main menu.
        65|Visit the site for more games? The game will close.
        77|Enter your name
        78|Well done
        79|Chapter failed
        80|Time
        81|Gems
        82|Stars
        83|Score
        84|Total
        85|ALEX
        86|SAM
        87|ROBIN
        88|KIM
        89|LEE
        90|Survival times
        91|Checkpoint reached
        92|PLAYER
        100|Tip
        101|Story
        102|Walk with LEFT and RIGHT. Jump with UP, crouch with DOWN.
        103|Press FIRE next to an enemy to strike it. Hold FIRE to keep striking.
        104|With no enemy close, FIRE shoots. Gems refill the shots in reserve, shown at the top right.
        105|Touch the flag at the end of a chapter to finish it.
        108|The bar at the top left is your health. It refills slowly while you are not hit.
        109|The thin bar below it is your rage. Taking hits fills it; when it is full your blows are much stronger.
        110|1. Rooftops
        111|2. Back Alleys
        112|3. The Docks
        113|4. Warehouse
        114|5. Tunnels
        115|6. Into the Deep
        116|7. Old Market
        117|8. Courtyard
        118|9. The Gate
        119|10. The Bridge
        120|11. Night Streets
        121|12. The Pit
        122|Learn the moves on the rooftops and reach the flag.
        123|Thugs fill the alleys. Clear a way to the flag.
        124|Cross the docks. Gunmen wait between the crates.
        125|Fight through the warehouse to the far door.
        126|Push through the tunnels to the flag.
        127|Climb down into the deep caves and find the way out at the bottom.
        128|The old market is full of enemies. Keep moving.
        129|Cross the courtyard and reach the flag.
        130|A huge guard holds the gate. Beat him to pass.
        131|Hold the bridge and fight to the other side.
        132|The night streets are the last stretch before the pit.
        133|Go down into the pit and defeat the last enemy.
        134|Survival
        135|Hold out against endless waves for as long as you can.
        136|The tunnel ends here. Daylight is close.
        137|A huge guard blocks the way. Defeat him!
        138|The guard is down. The way ahead is clear.
        139|The last enemy waits below. Finish this!
        140|It is over. The streets are finally quiet.
        """;

    static void writeTexts(DataOutputStream o) throws IOException {
        // Ids 0..140. A higher id throws, and unlisted ids stay empty strings.
        String[] t = new String[141];
        Arrays.fill(t, "");
        // Splits at the first '|', so a text may contain more. A line without one throws.
        for (String line : TEXTS.split("\n")) {
            int bar = line.indexOf('|');
            t[Integer.parseInt(line.substring(0, bar))] = line.substring(bar + 1).replace('~', '\n');
        }
        o.writeShort(t.length);
        for (String s : t) {
            // A short byte count, then Latin-1 bytes (not writeUTF). Characters outside Latin-1
            // become '?'.
            byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
            o.writeShort(b.length);
            o.write(b);
        }
    }

    // ---------------------------------------------------------------- palettes and PNG files
    // Palette 0 is the palette every art PNG carries. 1-3 recolour the splash logo (image 19) for
    // the intro's fade (3 faintest, on white); 4 and 5 tint the medium font (fonts 2 and 3).
    static final int[] MASTER = {0x000000, 0x000000, 0xFFFFFF, 0x404040, 0x808080, 0xC0C0C0, 0x600000, 0xC02020,
            0xF08020, 0xFFD040, 0x4A3018, 0x8A5A30, 0x1C2433, 0x3050A0, 0x40A040, 0xE0B080};

    static int[][] palettes() {
        // In palettes 4 and 5 index 0 stays black and indexes 1..15 share one colour, so a font
        // drawn through them is tinted whole.
        int[] grey = new int[16], yellow = new int[16];
        Arrays.fill(grey, 1, 16, 0xB8B8B8);
        Arrays.fill(yellow, 1, 16, 0xFFD040);
        // Palettes 1-3 keep MASTER's indexes, so the logo can be drawn through any of them.
        return new int[][] {MASTER, MASTER, fade(MASTER, 50), fade(MASTER, 80), grey, yellow};
    }

    /**
     * Each channel moves the given share toward 255, rounded down: 0xC0 at 50% gives 192 + 63 * 50
     * / 100 = 223.
     */
    static int[] fade(int[] pal, int percent) { // blend toward white
        int[] r = new int[pal.length];
        for (int i = 0; i < pal.length; i++) {
            int c = 0;
            for (int s = 0; s < 24; s += 8) {
                int v = pal[i] >> s & 255;
                c |= (v + (255 - v) * percent / 100) << s;
            }
            r[i] = c;
        }
        return r;
    }

    // readPalettes: short count; per palette int byte count, then r,g,b bytes.
    static void writePalettes(DataOutputStream o) throws IOException {
        int[][] p = palettes();
        o.writeShort(p.length);
        for (int[] pal : p) {
            // Three bytes per colour: 48 for 16 colours.
            o.writeInt(pal.length * 3);
            for (int c : pal) {
                // write keeps the low 8 bits, so these give red, green and blue in turn.
                o.write(c >> 16);
                o.write(c >> 8);
                o.write(c);
            }
        }
    }

    static byte[] png(int w, int h, byte[] px, int[] pal, int[] alpha) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The PNG signature.
        b.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream hdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(hdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8 and colour type 3, then compression, filter and interlace all 0.
        d.write(new byte[] {8, 3, 0, 0, 0}); // 8-bit indexed
        chunk(b, "IHDR", hdr.toByteArray());
        byte[] plte = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++) {
            plte[3 * i] = (byte) (pal[i] >> 16);
            plte[3 * i + 1] = (byte) (pal[i] >> 8);
            plte[3 * i + 2] = (byte) pal[i];
        }
        chunk(b, "PLTE", plte);
        // tRNS gives alpha to the first palette entries only, and the rest are opaque. So {0}
        // makes just index 0 transparent.
        byte[] trns = new byte[alpha.length];
        for (int i = 0; i < alpha.length; i++) {
            trns[i] = (byte) alpha[i];
        }
        chunk(b, "tRNS", trns);
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        // DeflaterOutputStream writes a zlib stream, as IDAT requires. Each row starts with its
        // filter byte.
        try (DeflaterOutputStream def = new DeflaterOutputStream(z)) {
            for (int y = 0; y < h; y++) {
                def.write(0); // filter type none
                def.write(px, y * w, w);
            }
        }
        chunk(b, "IDAT", z.toByteArray());
        chunk(b, "IEND", new byte[0]);
        return b.toByteArray();
    }

    static void chunk(ByteArrayOutputStream b, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(b);
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        // The CRC covers the type and the data, not the length.
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** Maps a drawn ARGB image onto MASTER (index 0 = transparent) and writes it. */
    static void saveArt(String name, BufferedImage im) throws IOException {
        int w = im.getWidth(), h = im.getHeight();
        byte[] px = new byte[w * h];
        for (int i = 0; i < px.length; i++) {
            // Pixels with alpha under 128 skip the search and keep index 0, the transparent one.
            int argb = im.getRGB(i % w, i / w);
            int best = 0, bestD = Integer.MAX_VALUE;
            // Nearest by squared RGB distance over 1..15, and ties keep the lower index. MASTER[1]
            // is black too, so opaque black maps to 1, never to 0.
            for (int k = 1; argb >>> 24 >= 128 && k < MASTER.length; k++) {
                int d = 0;
                for (int s = 0; s < 24; s += 8) {
                    int e = (argb >> s & 255) - (MASTER[k] >> s & 255);
                    d += e * e;
                }
                if (d < bestD) {
                    bestD = d;
                    best = k;
                }
            }
            px[i] = (byte) best;
        }
        Files.write(OUT.resolve(name), png(w, h, px, MASTER, new int[] {0}));
    }

    // ---------------------------------------------------------------- images
    // Image table (readFrameTable ends with it): 25 slots; 5 menu backdrop, 19 intro logo, 20 title,
    // 21 small icons. The other slots are never retained and just name the icon sheet.
    static final String[] IMAGE_NAMES = new String[25];

    static Graphics2D canvas(BufferedImage im) {
        Graphics2D g = im.createGraphics();
        // Antialiasing is off, so edges stay in palette colours instead of blends that saveArt
        // would snap.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    static Color m(int i) {
        return new Color(MASTER[i]);
    }

    static void text(Graphics2D g, String s, int size, int cx, int y, int fg, int shadow) {
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
        // Centred on cx. The shadow is drawn 2 px down and right first, so the face lies on top.
        int x = cx - g.getFontMetrics().stringWidth(s) / 2;
        g.setColor(m(shadow));
        g.drawString(s, x + 2, y + 2);
        g.setColor(m(fg));
        g.drawString(s, x, y);
    }

    static void makeImages() throws IOException {
        // Slots not named below point at the icon sheet.
        Arrays.fill(IMAGE_NAMES, "/ui.png");
        IMAGE_NAMES[5] = "/menubg.png";
        IMAGE_NAMES[19] = "/logo.png";
        IMAGE_NAMES[20] = "/title.png";
        // Menu backdrop: night sky, moon, skyline with lit windows, the title.
        BufferedImage im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = canvas(im);
        g.setColor(m(12));
        g.fillRect(0, 0, 320, 240);
        g.setColor(m(5));
        g.fillOval(262, 76, 36, 36);
        g.setColor(m(12));
        // A sky-coloured disc over the moon leaves a crescent.
        g.fillOval(272, 72, 32, 32);
        // Fixed seed, so the skyline comes out the same on every run.
        Random r = new Random(7);
        for (int x = 0; x < 320;) {
            int bw = 22 + r.nextInt(30), bh = 40 + r.nextInt(80);
            g.setColor(m(1));
            g.fillRect(x, 240 - bh, bw, bh);
            g.setColor(m(9));
            for (int k = 0; k < bw * bh / 400; k++) {
                // Windows snap to a 5 px column and 8 px row grid. bw >= 22 and bh >= 40 keep both
                // nextInt bounds positive.
                g.fillRect(x + 3 + r.nextInt(bw - 6) / 5 * 5, 244 - bh + r.nextInt(bh - 4) / 8 * 8, 3, 4);
            }
            // Buildings stand 3 px apart. The last may run past 320 and is cut off at the image
            // edge.
            x += bw + 3;
        }
        text(g, "ACTION ADVENTURE", 24, 160, 58, 7, 1);
        saveArt("menubg.png", im);
        // Title card, shown on black after the logo.
        im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB);
        g = canvas(im);
        g.setColor(m(6));
        g.fillRect(0, 150, 320, 4);
        g.fillRect(0, 86, 320, 4);
        text(g, "ACTION", 40, 160, 132, 7, 3);
        text(g, "ADVENTURE", 22, 160, 182, 9, 3);
        text(g, "twelve chapters of side-scrolling action", 10, 160, 214, 5, 1);
        saveArt("title.png", im);
        // Intro logo: an abstract emblem, no text (recoloured by palettes 1-3 while fading).
        im = new BufferedImage(128, 96, BufferedImage.TYPE_INT_ARGB);
        g = canvas(im);
        g.setColor(m(1));
        g.fillOval(20, 4, 88, 88);
        g.setColor(m(7));
        g.fillOval(26, 10, 76, 76);
        g.setColor(m(9));
        g.fillPolygon(new int[] {52, 52, 84}, new int[] {28, 68, 48}, 3);
        saveArt("logo.png", im);
        // Icons (16x16 each): heart, gem, star, spare.
        im = new BufferedImage(64, 16, BufferedImage.TYPE_INT_ARGB);
        g = canvas(im);
        g.setColor(m(7));
        g.fillOval(1, 2, 8, 8);
        g.fillOval(7, 2, 8, 8);
        g.fillPolygon(new int[] {1, 15, 8}, new int[] {7, 7, 15}, 3);
        g.setColor(m(13));
        g.fillPolygon(new int[] {24, 31, 24, 17}, new int[] {1, 8, 15, 8}, 4);
        g.setColor(m(2));
        g.fillRect(22, 5, 2, 3);
        g.setColor(m(9));
        g.fillPolygon(new int[] {40, 42, 47, 43, 45, 40, 35, 37, 33, 38}, new int[] {1, 6, 6, 9, 15, 11, 15, 9, 6, 6}, 10);
        g.setColor(m(4));
        g.fillRect(50, 3, 12, 10);
        saveArt("ui.png", im);
    }

    // ---------------------------------------------------------------- fonts
    // loadFonts: short image count; per image UTF name (".png" is added), short set count, per set
    // int (ignored), short spacing, 256 x (short x offset, short advance + spacing); then short font
    // count, per font int image index, int tint (-1, or a palette index for a recoloured copy).
    static void writeFonts(DataOutputStream o) throws IOException {
        o.writeShort(2);
        // gap adds 1 px between glyphs of the small font.
        font(o, "font_s", 8, 1);
        font(o, "font_m", 11, 0);
        int[][] fonts = {{0, -1}, {1, -1}, {1, 4}, {1, 5}}; // 0 soft keys, 1 text, 2 menu, 3 selected
        o.writeShort(fonts.length);
        for (int[] f : fonts) {
            o.writeInt(f[0]);
            o.writeInt(f[1]);
        }
    }

    /** One row of glyphs 32..126, white with an alpha ramp in indexes 1..15 (tRNS). */
    static void font(DataOutputStream o, String name, int size, int gap) throws IOException {
        // A family that is not installed falls back to the JDK's Dialog font, which changes every
        // width written.
        Font f = new Font("DejaVu Sans", Font.BOLD, size);
        FontMetrics fm = canvas(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)).getFontMetrics(f);
        short[] off = new short[256], adv = new short[256];
        int w = 0;
        // Only codes 32..126 get cells. Other codes keep offset and advance 0.
        for (int c = 32; c < 127; c++) {
            off[c] = (short) w;
            adv[c] = (short) (fm.charWidth(c) + gap);
            w += adv[c];
        }
        int h = fm.getAscent() + fm.getDescent();
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        g.setColor(Color.WHITE);
        // Starts at 33: space has an advance but nothing to draw.
        for (int c = 33; c < 127; c++) {
            // The clip keeps any overhang out of the neighbouring glyph's cell.
            g.setClip(off[c], 0, adv[c], h);
            g.drawString(String.valueOf((char) c), off[c], fm.getAscent());
        }
        byte[] px = new byte[w * h];
        for (int i = 0; i < px.length; i++) {
            // Alpha 0..255 rounded to 0..15: 128 gives (1920 + 127) / 255 = 8, and 255 gives 15.
            px[i] = (byte) (((im.getRGB(i % w, i / w) >>> 24) * 15 + 127) / 255);
        }
        int[] pal = new int[16], alpha = new int[16];
        for (int i = 1; i < 16; i++) {
            pal[i] = 0xFFFFFF;
            // Index i has alpha i * 17, so 15 is opaque and 0 transparent.
            alpha[i] = i * 17;
        }
        Files.write(OUT.resolve(name + ".png"), png(w, h, px, pal, alpha));
        o.writeUTF("/" + name);
        o.writeShort(1);
        o.writeInt(0);
        // Spacing is 0 because the gap is already in each advance.
        o.writeShort(0); // spacing
        for (int c = 0; c < 256; c++) {
            o.writeShort(off[c]);
            o.writeShort(adv[c]);
        }
    }

    // ---------------------------------------------------------------- frames
    // readFrameTable: short frame count; per frame x offset, y offset, width, height and the running
    // end of its commands (shorts); then the command shorts; then the image-name table (short count,
    // UTF names). Commands (drawFrame): 0|img<<8 sx sy image region of the frame's size, 1 flip x,
    // 3 dx dy offset, 4 f nested frame, 5 phase interval period blink, 6 hi lo colour, 10 dx dy line,
    // 11/12/13 w h fill rect / rect / fill ellipse.
    static final short[][] FRAMES = new short[1038][];
    static int nextFrame = 1;
    static final Map<Integer, Integer> LEFT = new HashMap<>(); // right-facing frame -> mirrored frame

    /** Frame from a small script: c RRGGBB | r/o/e x y w h | l x1 y1 x2 y2 | n frame x y | f | i img sx sy w h ox oy. */
    static int frameAt(int id, String script) {
        List<Integer> cmd = new ArrayList<>();
        // Min x, min y, max x, max y. They stay at the sentinels while nothing is drawn.
        int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        boolean flip = false;
        String[] t = script.trim().split("\\s+");
        for (int i = 0; i < t.length;) {
            String op = t[i++];
            // Argument counts: none for c and f (c reads its hex below), 3 for n, 7 for i, and 4
            // for shapes and lines.
            int[] a = new int[op.equals("c") || op.equals("f") ? 0 : op.equals("n") ? 3 : op.equals("i") ? 7 : 4];
            for (int k = 0; k < a.length; k++) {
                a[k] = Integer.parseInt(t[i++]);
            }
            switch (op) {
                case "c" -> {
                    int rgb = Integer.parseInt(t[i++], 16);
                    // Split into two shorts: FFD040 becomes 0xFF and 0xD040. The later cast to
                    // short keeps the bits even above 32767.
                    cmd.addAll(List.of(6, rgb >> 16, rgb & 0xFFFF));
                }
                case "f" -> {
                    cmd.add(1);
                    // f mirrors what follows, so boxes of later shapes are mirrored too.
                    flip = !flip;
                }
                case "r", "o", "e" -> {
                    // Each shape is an offset to its corner, then the shape command with its size.
                    cmd.addAll(List.of(3, a[0], a[1], op.equals("r") ? 11 : op.equals("o") ? 12 : 13, a[2], a[3]));
                    int edge = op.equals("o") ? 1 : 0; // drawRect covers w + 1 pixels
                    grow(box, a[0], a[1], a[2] + edge, a[3] + edge, flip);
                }
                case "l" -> {
                    // A line is an offset to its start and a delta to its end. Its box counts both
                    // end pixels.
                    cmd.addAll(List.of(3, a[0], a[1], 10, a[2] - a[0], a[3] - a[1]));
                    grow(box, Math.min(a[0], a[2]), Math.min(a[1], a[3]), Math.abs(a[2] - a[0]) + 1, Math.abs(a[3] - a[1]) + 1, flip);
                }
                case "n" -> {
                    cmd.addAll(List.of(3, a[1], a[2], 4, a[0]));
                    // The nested frame must already be built, or this throws. Its box moves by the
                    // offset.
                    short[] n = FRAMES[a[0]];
                    grow(box, a[1] + n[0], a[2] + n[1], n[2], n[3], flip);
                }
                case "i" -> {
                    cmd.addAll(List.of(a[0] << 8, a[1], a[2]));
                    // Replaces the box. The region drawn takes the frame's size, so ox and oy only
                    // place it and write no command.
                    box = new int[] {a[5], a[6], a[5] + a[3], a[6] + a[4]};
                }
                default -> throw new IllegalArgumentException(op);
            }
        }
        short[] f = new short[4 + cmd.size()];
        // A frame with nothing drawn keeps a 0,0,0,0 box.
        if (box[0] != Integer.MAX_VALUE) {
            f[0] = (short) box[0];
            f[1] = (short) box[1];
            f[2] = (short) (box[2] - box[0]);
            f[3] = (short) (box[3] - box[1]);
        }
        for (int i = 0; i < cmd.size(); i++) {
            f[4 + i] = (short) (int) cmd.get(i);
        }
        FRAMES[id] = f;
        return id;
    }

    static void grow(int[] box, int x, int y, int w, int h, boolean flip) {
        if (flip) {
            // Mirror about x = 0: a rect at 3 with width 22 spans -25..-3.
            x = -x - w;
        }
        box[0] = Math.min(box[0], x);
        box[1] = Math.min(box[1], y);
        box[2] = Math.max(box[2], x + w);
        box[3] = Math.max(box[3], y + h);
    }

    static int frame(String script) {
        // Skips ids already built and ids reserved for fixed frames.
        while (FRAMES[nextFrame] != null || reserved(nextFrame)) {
            nextFrame++;
        }
        return frameAt(nextFrame, script);
    }

    static boolean reserved(int id) { // frame ids the code draws by number
        // frameAt fills these later in makeFrames, so frame() must never take them.
        return id >= 504 && id <= 605 || id == 683 || id == 1003 || id >= 1036;
    }

    /** A right-facing frame and its mirror, registered in LEFT. */
    static int sprite(String script) {
        int r = frame(script);
        // The mirror nests the original after a flip and takes the next free id.
        LEFT.put(r, frame("f n " + r + " 0 0"));
        return r;
    }

    /**
     * A right-facing figure standing on (0,0). k = legs, coat, skin, hair, sleeve colours. Poses: 0
     * stand, 1 stride, 2 punch, 3 gun, 4 arm up, 5 hit. Crouching lowers the upper body by 22.
     */
    static String body(String[] k, int pose, boolean crouch, int wide) {
        // s spreads the legs in a stride. wide widens the torso on each side: the brute's 4 gives
        // a torso 30 px wide from -15.
        int s = pose == 1 ? 4 : 0, dy = crouch ? 22 : 0, tx = -11 - wide, tw = 22 + 2 * wide, ay = -50 + dy;
        StringBuilder b = new StringBuilder();
        if (crouch) {
            // Crouched legs are a single 24 x 16 block with shoes.
            b.append("c " + k[0] + " r -12 -16 24 16 c 202020 r -13 -4 26 4 ");
        } else {
            b.append(String.format("c %s r %d -28 7 28 r %d -28 7 28 c 202020 r %d -4 9 4 r %d -4 10 4 ", k[0], -9 - s,
                    2 + s, -10 - s, 1 + s));
        }
        // The hit pose tints the coat.
        b.append(String.format("c %s r %d %d %d 28 c 1A1A1A r %d %d %d 3 ", pose == 5 ? "F08080" : k[1], tx, -54 + dy,
                tw, tx, -30 + dy, tw));
        // The head moves back 3 px when hit.
        int hx = pose == 5 ? -9 : -6;
        b.append(String.format("c %s r %d %d 13 13 c %s r %d %d 14 5 c 000000 r %d %d 2 2 ", k[2], hx, -67 + dy, k[3],
                hx - 1, -68 + dy, hx + 9, -62 + dy));
        b.append("c " + k[4] + " ");
        b.append(switch (pose) {
            case 2 -> String.format("r 3 %d 22 7 c %s r 24 %d 6 8", ay, k[2], ay - 1);
            case 3 -> String.format("r 3 %d 16 6 c 404040 r 17 %d 12 5 r 17 %d 4 6", ay, ay - 3, ay + 1);
            case 4 -> String.format("r 3 %d 7 24", ay - 22);
            case 5 -> String.format("r -16 %d 7 16", ay);
            default -> String.format("r 3 %d 7 20", ay);
        });
        return b.toString();
    }

    static String lying(String[] k) {
        return "c " + k[0] + " r -30 -9 20 9 c " + k[1] + " r -10 -12 24 12 c " + k[2] + " r 14 -11 12 10";
    }

    // Frame ids of the figures: [stand, stride, punch, gun, up, hit, cStand, cPunch, cGun, cUp, cHit, lying]
    static int[] figure(String[] k, int wide) {
        int[] f = new int[12];
        for (int p = 0; p < 6; p++) {
            f[p] = sprite(body(k, p, false, wide));
        }
        // Crouching has no stride pose, so cStand..cHit use poses 0, 2, 3, 4 and 5.
        int[] crouchPose = {0, 2, 3, 4, 5};
        for (int i = 0; i < 5; i++) {
            f[6 + i] = sprite(body(k, crouchPose[i], true, wide));
        }
        f[11] = sprite(lying(k));
        return f;
    }

    static int[] PLAYER, GRUNT, GUNNER, BRUTE, STRIP, HUD_CLIP;
    static int AURA, AURA_CROUCH, CRATE, CRATE_UP, GEM, GEM_UP, STAR, STAR_UP, SHOT, ESHOT, BG_TILE, FLAG;
    static int[] SPARK = new int[3], BLAST = new int[4], SMOKE = new int[3];

    static void makeFrames() {
        // Figures.
        PLAYER = figure(new String[] {"2A3A6A", "A02828", "E0B080", "3A2418", "801818"}, 0);
        GRUNT = figure(new String[] {"3A3A3A", "4A6A3A", "C09070", "101010", "3A5A2A"}, 0);
        GUNNER = figure(new String[] {"2A2A2A", "3A4A8A", "D0A080", "5A3A1A", "2A3A7A"}, 0);
        BRUTE = figure(new String[] {"3A2A2A", "6A3A7A", "B08060", "202020", "5A2A6A"}, 4);
        AURA = frame("c FF4000 o -15 -72 30 73 c FFA000 o -13 -70 26 69");
        AURA_CROUCH = frame("c FF4000 o -15 -50 30 51 c FFA000 o -13 -48 26 47");
        // Pickups (drawn centred on the unit point) and bullets.
        GEM = frame("i 21 16 0 16 16 -8 -8");
        GEM_UP = frame("i 21 16 0 16 16 -8 -11");
        STAR = frame("i 21 32 0 16 16 -8 -8");
        STAR_UP = frame("i 21 32 0 16 16 -8 -11");
        SHOT = frame("c FFE060 r -6 -2 12 4 c FFFFFF r 2 -1 4 2");
        ESHOT = frame("c FF4040 e -4 -4 8 8 c FFC0C0 e -2 -2 4 4");
        // Effects, centred.
        SPARK[0] = frame("c FFFFFF l -5 0 5 0 l 0 -5 0 5");
        SPARK[1] = frame("c FFE060 l -9 0 9 0 l 0 -9 0 9 l -6 -6 6 6 l -6 6 6 -6");
        SPARK[2] = frame("c F08020 l -12 -12 -7 -7 l 12 12 7 7 l -12 12 -7 7 l 12 -12 7 -7");
        for (int i = 0; i < 4; i++) {
            // Radii 6, 12, 18 and 24. The first two are orange, the rest grey.
            int r = 6 + 6 * i;
            BLAST[i] = frame(String.format("c %s e %d %d %d %d c FFE060 e %d %d %d %d", i < 2 ? "F08020" : "808080", -r, -r,
                    2 * r, 2 * r, -r / 2, -r / 2, r, r));
        }
        for (int i = 0; i < 3; i++) {
            // Radii 8, 13 and 18.
            int r = 8 + 5 * i;
            SMOKE[i] = frame(String.format("c %s e %d %d %d %d", i == 0 ? "C0C0C0" : "808080", -r, -r, 2 * r, 2 * r));
        }
        // Level: background tile (top-left anchored), solid strips 1..8 cells (plain and with a top
        // edge), the exit flag (bottom-centre anchored).
        BG_TILE = frame("c 161C2A r 0 0 64 64 c 1C2436 r 0 40 64 24 c 3A4660 r 10 12 2 2 r 44 6 2 2 r 30 26 1 1 r 56 30 1 1");
        // STRIP[n - 1] is a plain run of n cells, and STRIP[7 + n] is the same with a grass top.
        STRIP = new int[16];
        for (int n = 1; n <= 8; n++) {
            int w = 32 * n;
            // The outline is w - 1 wide because drawRect covers w + 1 pixels. Both span exactly
            // 32n.
            String inner = String.format("c 5A3A20 r 0 0 %d 32 c 4A3018 o 0 0 %d 31 ", w, w - 1);
            STRIP[n - 1] = frame(inner);
            STRIP[7 + n] = frame(inner + String.format("c 6A9A3A r 0 0 %d 6 c 9ACA5A r 0 0 %d 2", w, w));
        }
        FLAG = frame("c A0A0A0 r -2 -100 4 100 c FFD040 r 2 -100 26 16 c C02020 r 2 -92 26 4");
        // HUD (all drawn at fixed screen points by render()).
        frameAt(504, "c FF2020 o -8 -8 16 16 l -12 0 12 0 l 0 -12 0 12");
        frameAt(512, "c FFFFFF o -8 -8 16 16");
        frameAt(576, "c FFD040 o -8 -8 16 16");
        frameAt(530, "c 808080 e -6 -6 12 12");
        frameAt(531, "c 40C040 e -6 -6 12 12");
        frameAt(534, "c FF2020 l -6 -6 6 6 l -6 6 6 -6");
        frameAt(575, "c FFD040 r -4 -84 8 8");
        frameAt(583, "c FFD040 e -5 -86 10 10");
        frameAt(515, "c 303030 r -8 -7 16 14 c 808080 o -8 -7 15 13");
        HUD_CLIP = new int[6];
        for (int k = 1; k <= 6; k++) {
            // k bars 2 px apart on the clip box: k = 6 puts them at -6..4.
            StringBuilder b = new StringBuilder("n 515 0 0 c FFD040");
            for (int i = 0; i < k; i++) {
                b.append(String.format(" r %d -4 1 8", -6 + 2 * i));
            }
            HUD_CLIP[k - 1] = frame(b.toString());
        }
        // A crate standing on its point, and the same held above the carrier's head.
        CRATE = frame("c 9A6A3A r -12 -24 24 24 c 5A3A1A o -12 -24 23 23 l -12 -24 11 -1 l -12 -1 11 -24");
        CRATE_UP = frame("n " + CRATE + " 0 -68");
        frameAt(564, "i 21 0 0 16 16 -8 -8");
        frameAt(565, "c 200808 r -66 -8 74 16 c 806040 o -66 -8 73 15");
        frameAt(573, "c 300000 r -32 -4 64 8 c 000000 o -33 -5 65 9");
        frameAt(574, "c 30C030 r -32 -4 64 8 c 90F090 r -32 -4 64 2");
        for (int k = 0; k <= 10; k++) { // rage meter, under the health bar
            // Width 64 * (k + 1) / 11: 5 px at k = 0 and 64 at k = 10.
            frameAt(546 + k, String.format("c FF6020 r -32 6 %d 3", 64 * (k + 1) / 11));
        }
        frameAt(528, "c 300000 r -80 -4 160 8 c 000000 o -81 -5 161 9");
        frameAt(527, "c E03030 r -80 -4 160 8 c FF9090 r -80 -4 160 2");
        frameAt(683, "c 3050A0 r -40 -2 80 4");
        frameAt(1003, "c 101010 e -12 -3 24 6");
        // Menus and panels.
        for (int i = 585; i <= 588; i++) {
            frameAt(i, "c FFD040 r -3 -3 6 6 c 806020 o -3 -3 5 5");
        }
        frameAt(590, "c A01010 r 0 0 320 3");
        frameAt(591, "c F08020 r 0 -10 300 10 c FFD040 r 0 -10 300 3");
        frameAt(596, "c 5A1818 r -4 -8 8 16 c 9A3030 r -4 -8 8 2 c 2A0808 r -4 -8 2 16");
        frameAt(597, "c 5A1818 r -8 -8 16 16 c 9A3030 r -8 -8 16 2");
        frameAt(598, "c 5A1818 r -4 -8 8 16 c 9A3030 r -4 -8 8 2 c 2A0808 r 2 -8 2 16");
        frameAt(599, "c 909090 r -2 -2 5 4");
        frameAt(600, "c 505050 r -2 -4 5 8");
        frameAt(601, "c 909090 r -2 -2 5 4");
        frameAt(602, "c FFD040 r -3 -6 7 12");
        frameAt(603, "i 5 0 0 320 240 -160 -120");
        frameAt(604, "c 2A0A0A r 0 -12 32 12 c 6A2020 r 0 -12 32 2 r 0 -12 2 12");
        frameAt(605, "c 6A2020 r -48 -40 40 4 r -12 -76 4 40");
        // Logo and title are centred on their point.
        frameAt(1036, "i 19 0 0 128 96 -64 -48");
        frameAt(1037, "i 20 0 0 320 240 -160 -120");
        // Every slot needs at least its 4-short box for writeFrames and commandCount.
        for (int i = 0; i < FRAMES.length; i++) {
            if (FRAMES[i] == null) {
                FRAMES[i] = new short[4]; // empty frame: nothing drawn
            }
        }
    }

    static int commandCount() {
        int n = 0;
        for (short[] f : FRAMES) {
            n += f.length - 4;
        }
        return n;
    }

    static void writeFrames(DataOutputStream o) throws IOException {
        o.writeShort(FRAMES.length);
        int end = 0;
        for (short[] f : FRAMES) {
            for (int i = 0; i < 4; i++) {
                o.writeShort(f[i]);
            }
            // A running end, not a count: frames of 6 and 3 commands write 6 and 9. writeShort
            // keeps only the low 16 bits.
            end += f.length - 4;
            o.writeShort(end);
        }
        for (short[] f : FRAMES) {
            for (int i = 4; i < f.length; i++) {
                o.writeShort(f[i]);
            }
        }
        // The image table ends the frame section.
        o.writeShort(IMAGE_NAMES.length);
        for (String n : IMAGE_NAMES) {
            o.writeUTF(n);
        }
    }

    // ---------------------------------------------------------------- animations
    // loadAnimations: short count; per animation short duration (ms), short direction count, per
    // direction short frame count and frame ids. Units draw animation stats[1] + state; two
    // directions are right and left.
    static final int P = 2, A_GRUNT = 50, A_GUNNER = 57, A_BRUTE = 64, A_GEM = 71, A_STAR = 72, A_SHOT = 73,
            A_ESHOT = 74, A_SPARK = 75, A_BLAST = 76, A_SMOKE = 77, A_CRATE = 80, A_CLIP = 170;
    static final short[][][] ANIMS = new short[171][][];
    static final short[] DUR = new short[171];

    static void anim(int id, int dur, int... right) { // two directions, the left one mirrored
        short[] r = new short[right.length], l = new short[right.length];
        for (int i = 0; i < right.length; i++) {
            r[i] = (short) right[i];
            // Every frame given here must come from sprite(). A frame with no mirror in LEFT
            // throws on unboxing.
            l[i] = (short) (int) LEFT.get(right[i]);
        }
        DUR[id] = (short) dur;
        ANIMS[id] = new short[][] {r, l};
    }

    static void anim1(int id, int dur, int... frames) { // one direction
        short[] f = new short[frames.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = (short) frames[i];
        }
        DUR[id] = (short) dur;
        ANIMS[id] = new short[][] {f};
    }

    static void makeAnims() {
        int[] p = PLAYER;
        // Player (kind 1): animation P + state, states -2..21 (GameUnit.update/paint).
        int[][] pl = {{p[6]}, {p[2]}, {p[0]}, {p[1], p[0]}, {p[6], p[4], p[4], p[0], p[6]}, {p[6]}, {p[5]}, {p[10]},
                {p[5]}, {p[5], p[11]}, {p[3]}, {p[8]}, {p[2]}, {p[7]}, {p[4], p[0]}, {p[9], p[6]}, {p[3]}, {p[8]},
                {p[6], p[10]}, {p[4]}, {p[4], p[0]}, {p[2]}, {p[0]}, {p[4], p[5]}};
        // pl and dur both have 24 entries, one per state -2..21, filling animations 0..23.
        int[] dur = {300, 300, 1000, 400, 500, 1000, 300, 300, 600, 800, 300, 300, 300, 300, 500, 500, 300, 300, 500,
                500, 500, 500, 500, 600};
        for (int s = 0; s < pl.length; s++) {
            anim(P - 2 + s, dur[s], pl[s]);
            // Rage overlay, animation 26 + P + state; five entries because the jump picks by subState.
            boolean crouch = Arrays.asList(3, 5, 9, 11, 13, 15, 16).contains(s - 2);
            // Crouching states get the shorter aura.
            int a = crouch ? AURA_CROUCH : AURA;
            // Overlays take ids 26..49, so the enemy bases start at 50.
            anim1(26 + P - 2 + s, 400, a, a, a, a, a);
        }
        // Enemies (kind 2): base + state, states 0 idle, 1 strike, 2 shot, 3 hit, 4 dying, 5 walk, 6 hop.
        int[][] figs = {GRUNT, GUNNER, BRUTE};
        int[] bases = {A_GRUNT, A_GUNNER, A_BRUTE};
        // Seven animations per enemy: 50-56, 57-63 and 64-70.
        for (int i = 0; i < 3; i++) {
            int[] f = figs[i];
            int b = bases[i];
            anim(b, 1000, f[0]);
            anim(b + 1, 400, f[2], f[0]);
            // Only the gunner (i == 1) shoots in the gun pose.
            anim(b + 2, 400, i == 1 ? f[3] : f[2], f[0]);
            anim(b + 3, 300, f[5]);
            anim(b + 4, 600, f[5], f[11]);
            anim(b + 5, 500, f[1], f[0]);
            anim(b + 6, 500, f[1], f[0]);
        }
        anim1(A_GEM, 600, GEM, GEM_UP);
        anim1(A_STAR, 600, STAR, STAR_UP);
        anim1(A_SHOT, 200, SHOT);
        anim1(A_ESHOT, 200, ESHOT);
        anim1(A_SPARK, 240, SPARK);
        anim1(A_BLAST, 480, BLAST);
        anim1(A_SMOKE, 450, SMOKE);
        // Crate (kind 10): 0 standing, 1 thrown, 2 breaking; carried, base + 5 + the carrier's state.
        anim1(A_CRATE, 1000, CRATE);
        anim1(A_CRATE + 1, 1000, CRATE);
        anim1(A_CRATE + 2, 450, SMOKE);
        // Carried crate: animations 83..106, one per carrier state -2..21.
        for (int s = -2; s < pl.length - 2; s++) {
            anim1(A_CRATE + 5 + s, 1000, CRATE_UP);
        }
        // HUD clip: one direction per shots-left count 1..6 (render reads animationFrames[170][n-1]).
        DUR[A_CLIP] = 1000;
        // Six one-frame directions, picked by the number of shots left.
        ANIMS[A_CLIP] = new short[6][];
        for (int k = 0; k < 6; k++) {
            ANIMS[A_CLIP][k] = new short[] {(short) HUD_CLIP[k]};
        }
        for (int i = 0; i < ANIMS.length; i++) {
            if (ANIMS[i] == null) {
                // Unused ids get duration 1 and no directions.
                DUR[i] = 1;
                ANIMS[i] = new short[0][];
            }
        }
    }

    static void writeAnims(DataOutputStream o) throws IOException {
        o.writeShort(ANIMS.length);
        for (int i = 0; i < ANIMS.length; i++) {
            o.writeShort(DUR[i]);
            o.writeShort(ANIMS[i].length);
            for (short[] dir : ANIMS[i]) {
                o.writeShort(dir.length);
                for (short f : dir) {
                    o.writeShort(f);
                }
            }
        }
    }

    // ---------------------------------------------------------------- sounds
    // loadSounds: short count; per sound UTF resource name (the loader adds "/"), UTF content type,
    // int priority (a higher one interrupts a lower one), boolean "close after playing".
    // 0 menu music, 2/3 lose/win jingles, the rest short effects (see playSound calls).
    static final String[] SOUNDS = {
        "0 72 76 79 76 74 77 81 77 76 79 84 79 77 74 72 0", "38 36 43 48", "33 67 64 60 55", "56 60 64 67 72",
        "115 84", "115 90", "116 45", "118 50 45", "115 76 81", "115 70", "118 40", "118 47", "116 38 43",
        "127 30", "127 28", "115 66", "98 60 67 74", "48 36 40 43", "123 60", "48 31 35", "98 80 60", "11 88 93"};

    static void writeSounds(DataOutputStream o) throws IOException {
        o.writeShort(SOUNDS.length);
        for (int i = 0; i < SOUNDS.length; i++) {
            // These names match the files writeSoundFiles writes.
            o.writeUTF(String.format("s%02d.mid", i));
            o.writeUTF("audio/midi");
            // Priority 0 for the music, 10 for the jingles and 5 for effects, so a jingle
            // interrupts an effect.
            o.writeInt(i == 0 ? 0 : i == 2 || i == 3 ? 10 : 5);
            o.writeBoolean(true);
        }
    }

    static void writeSoundFiles() throws Exception {
        for (int i = 0; i < SOUNDS.length; i++) {
            // The first number is the MIDI program, the rest are note numbers, and 0 is a rest.
            String[] n = SOUNDS[i].split(" ");
            // 24 ticks per quarter note.
            Sequence seq = new Sequence(Sequence.PPQ, 24);
            Track t = seq.createTrack();
            t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, Integer.parseInt(n[0]), 0), 0));
            // Music notes last 12 ticks, an eighth; effect notes last 4.
            int step = i == 0 ? 12 : 4;
            for (int k = 1; k < n.length; k++) {
                int note = Integer.parseInt(n[k]);
                if (note > 0) {
                    // Note k sounds from tick (k - 1) * step to k * step: "115 84" plays note 84
                    // over ticks 0..4.
                    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, note, 96), (long) (k - 1) * step));
                    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, note, 0), (long) k * step));
                }
            }
            // File type 0, a single track.
            MidiSystem.write(seq, 0, OUT.resolve(String.format("s%02d.mid", i)).toFile());
        }
    }

    // ---------------------------------------------------------------- bullets, effects
    // loadBullets: short count; per type 6 ints {damage, speed (16.16 px per 1024 ms), knockback
    // (16.16), lifetime ms, animation (-1 invisible), effect on hit (5 = the target's own)}.
    // 0/1 player strike (1 in rage), 2 player shot, 3 shot in the last chapter, 4 turret, 5/7 enemy
    // strikes, 6 enemy shot.
    static final int[][] BULLETS = {{250, 600 << 16, 16384, 110, -1, 5}, {500, 600 << 16, 32768, 110, -1, 5},
            {150, 350 << 16, 8192, 900, A_SHOT, 5}, {200, 380 << 16, 8192, 900, A_SHOT, 5},
            {300, 400 << 16, 0, 1200, A_SHOT, 50}, {100, 500 << 16, 16384, 130, -1, 5},
            {80, 220 << 16, 8192, 1600, A_ESHOT, 5}, {180, 500 << 16, 32768, 140, -1, 5}};

    static void writeBullets(DataOutputStream o) throws IOException {
        // Speed and knockback are 16.16: 600 << 16 is 600 px per 1024 ms, and 16384 is a quarter.
        o.writeShort(BULLETS.length);
        for (int[] b : BULLETS) {
            for (int v : b) {
                o.writeInt(v);
            }
        }
    }

    // loadEffects: short count; per effect one short, its animation (played once, direction 0).
    // The code spawns 5, 20, 25 (hits), 33 (vanish), 39, 40, 50, 55, 60 (blasts).
    static void writeEffects(DataOutputStream o) throws IOException {
        // 61 entries cover ids 0..60, the highest spawned being 60.
        o.writeShort(61);
        for (int i = 0; i < 61; i++) {
            o.writeShort(i == 33 ? A_SMOKE : i == 39 || i == 40 || i == 50 || i == 55 || i == 60 ? A_BLAST : A_SPARK);
        }
    }

    // ---------------------------------------------------------------- events (loadEvents)
    // short count; per event boolean repeatable, boolean suppressed, short row count, rows of {int
    // title text, int body text, short portrait frame (-1 none)}. queueEvent uses ids 0..31.
    static final int[][] EVENTS = {{0, 100, 102}, {1, 100, 103}, {2, 100, 108}, {4, 100, 109}, {5, 100, 104},
            {6, 100, 105}, {20, 101, 136}, {24, 101, 137}, {25, 101, 138}, {30, 101, 139}, {31, 101, 140}};

    static void writeEvents(DataOutputStream o) throws IOException {
        // Ids 0..31. An event missing from EVENTS gets no rows.
        o.writeShort(32);
        for (int e = 0; e < 32; e++) {
            o.writeBoolean(false);
            o.writeBoolean(false);
            int[] row = null;
            for (int[] r : EVENTS) {
                // The last row with this id wins.
                row = r[0] == e ? r : row;
            }
            o.writeShort(row == null ? 0 : 1);
            if (row != null) {
                o.writeInt(row[1]);
                o.writeInt(row[2]);
                o.writeShort(-1);
            }
        }
    }

    // ---------------------------------------------------------------- unit types (loadSubtypeStats)
    // short count; per row (index = subtype) int kind, int animation base, unsigned short health,
    // int half width, int half height (16.16), int mass (16.16, 0 = not pushed), int friction (16.16).
    // 0-2 player standing/crouching/carrying, 6 player at a turret, 7 grunt, 8 gunner, 10 brute,
    // 32 survival spawn point, 33 gem, 34 star, 35 crate (kind 10: picked up and thrown); the rest
    // inert (kind 0, nothing drawn, no size).
    static final int GRUNT_T = 7, GUNNER_T = 8, BRUTE_T = 10, SPOT_T = 32, GEM_T = 33, STAR_T = 34, INERT_T = 3;

    static void writeUnitTypes(DataOutputStream o) throws IOException {
        int[][] t = new int[36][];
        // One shared default row: inert, no animation, health 1, no size.
        Arrays.fill(t, new int[] {0, -1, 1, 0, 0, 0, 0});
        t[0] = new int[] {1, P, 1000, 12, 34, 65536, 16384};
        t[1] = new int[] {1, P, 1000, 12, 22, 65536, 16384};
        // Carrying uses the standing row.
        t[2] = t[0];
        t[6] = new int[] {6, P, 1000, 12, 34, 65536, 16384};
        t[GRUNT_T] = new int[] {2, A_GRUNT, 400, 12, 32, 65536, 16384};
        t[GUNNER_T] = new int[] {2, A_GUNNER, 300, 12, 32, 65536, 16384};
        // Subtypes 9 and 11 reuse the grunt and gunner rows.
        t[9] = t[GRUNT_T];
        t[BRUTE_T] = new int[] {2, A_BRUTE, 1500, 16, 34, 131072, 16384};
        t[11] = t[GUNNER_T];
        t[GEM_T] = new int[] {16, A_GEM, 1, 0, 0, 0, 0}; // no size: bullets pass, the player's box collects it
        t[STAR_T] = new int[] {16, A_STAR, 1, 0, 0, 0, 0};
        t[35] = new int[] {10, A_CRATE, 1, 12, 12, 65536, 16384};
        o.writeShort(t.length);
        for (int[] r : t) {
            o.writeInt(r[0]);
            o.writeInt(r[1]);
            // Health is an unsigned short, at most 65535.
            o.writeShort(r[2]);
            // Sizes are whole pixels shifted into 16.16. Mass and friction are 16.16 already,
            // where 65536 is 1.0.
            o.writeInt(r[3] << 16);
            o.writeInt(r[4] << 16);
            o.writeInt(r[5]);
            o.writeInt(r[6]);
        }
    }

    // loadEnemies: short count; rows of 7 ints, row = subtype - 7: {walk speed (16.16 px/s), strike
    // bullet, strike range (16.16 px), shot bullet or -1, shot x offset, shot y offset, cooldown ms}.
    static void writeTuning(DataOutputStream o) throws IOException {
        int[] grunt = {60 << 16, 5, 40 << 16, -1, 0, 0, 900};
        // The gunner shoots bullet 6 from 18 px ahead and 12 px up.
        int[] gunner = {35 << 16, 5, 36 << 16, 6, 18 << 16, -12 << 16, 1600};
        int[] brute = {45 << 16, 7, 46 << 16, -1, 0, 0, 1000};
        int[][] rows = {grunt, gunner, grunt, brute, gunner, brute, brute, brute, brute}; // subtypes 7..15
        o.writeShort(rows.length);
        for (int[] r : rows) {
            for (int v : r) {
                o.writeInt(v);
            }
        }
    }

    // loadEmitters: short count; rows {subtype, effect, interval ms} for kind-11 units (none placed).
    static void writeEmitters(DataOutputStream o) throws IOException {
        o.writeShort(1);
        o.writeInt(0);
        o.writeInt(5);
        o.writeInt(1000);
    }

    // loadMissions: short count; per mission int id, int name text, int description text, images to
    // retain (short count + ints), more images (same), short pair count + (image, palette) int pairs.
    // Missions 0-11 are the chapters, 13 is survival; all art is shapes, so no images are listed.
    static void writeMissions(DataOutputStream o) throws IOException {
        // 13 records: chapters 0-11 and survival 13. Id 12 is skipped.
        o.writeShort(13);
        for (int c = 0; c <= 13; c++) {
            if (c != 12) {
                o.writeInt(c);
                // Chapter names are texts 110..121 and descriptions 122..133. Survival uses 134
                // and 135.
                o.writeInt(c == 13 ? 134 : 110 + c);
                o.writeInt(c == 13 ? 135 : 122 + c);
                o.writeShort(0);
                o.writeShort(0);
                o.writeShort(0);
            }
        }
    }

    // loadSpawns (survival waves): short count; per wave short delay ms, byte unit count, short kind
    // count, kinds {int subtype, byte weight}. After each wave the code reads the next record, so
    // the waves go on (the hardest repeated) for about 50 minutes and end with one empty record.
    static void writeWaves(DataOutputStream o) throws IOException {
        // 1200 waves at 2.5 s or more come to about 3000 s, then the empty record.
        o.writeShort(1201);
        for (int i = 0; i < 1201; i++) {
            boolean real = i < 1200;
            // The delay falls 150 ms per wave to its 2500 floor at wave 30: wave 1 gets 6850, wave
            // 0 gets 1500.
            o.writeShort(!real ? Short.MAX_VALUE : i == 0 ? 1500 : Math.max(2500, 7000 - 150 * i));
            // One unit for waves 0-2, rising by one every three waves to 5 from wave 12.
            o.writeByte(real ? Math.min(1 + i / 3, 5) : 0);
            // Grunts only at first, gunners from wave 3, a brute from wave 6.
            int[][] kinds = !real ? new int[0][] : i < 3 ? new int[][] {{GRUNT_T, 1}}
                    : i < 6 ? new int[][] {{GRUNT_T, 4}, {GUNNER_T, 3}} : new int[][] {{GRUNT_T, 4}, {GUNNER_T, 3}, {BRUTE_T, 1}};
            o.writeShort(kinds.length);
            for (int[] k : kinds) {
                o.writeInt(k[0]);
                o.writeByte(k[1]);
            }
        }
    }

    // ---------------------------------------------------------------- levels
    // Level specs, 32-pixel cells. Tokens: W/H size in cells; g x,row: ground surface row from cell
    // x on (solid below); p x,row,len: one-row platform; s x: player start; t code,x: the empty cells
    // of column x above the ground become trigger cells (loadMission: the player entering a cell fires
    // handleScriptEvent(code) once); x x: exit flag drawn; u index,type,x[,row]: unit `index` of that
    // type standing at cell x (on the ground, or on `row`). Unlisted unit indexes up to 79 are inert:
    // the chapter scripts switch units on and off by index (setupChapter, handleScriptEvent), so
    // each chapter's enemies sit at indexes its scripts switch on. Indexes the scripts also flag
    // (setUnitUnaware: an unaware enemy that a strike throws instead of hurting) hold only pickups.
    static final String[] LEVELS = {
        // 0: setup switches on 1,6,7,14,16,42; event 37 -> 12,36,40; 39 -> 35,38,39; 104 -> 27; 42 ends.
        "W84 H16 g0,12 g20,11 g26,12 g40,11 g41,10 g50,11 g52,12 g64,11 g70,12 p70,10,3 s2 t100,2 t101,14 t102,28 "
            + "t43,33 t44,46 t37,56 t39,66 t104,75 t42,80 x80 u1,7,20 u6,33,32 u7,35,36 u14,8,42 u16,33,48 u42,7,54 "
            + "u40,33,60 u12,7,62 u36,8,66 u39,34,71,10 u27,33,75 u35,7,76 u38,10,78",
        // 1: setup 14,16,18,36; 35 -> 9,11,25,28; 37 -> 23,24,29; 42 ends.
        "W92 H16 g0,12 g15,11 g25,12 g33,11 g34,10 g45,11 g55,12 g62,11 g63,10 g75,11 g80,12 s2 t35,42 t37,64 t42,88 "
            + "x88 u14,7,18 u16,33,24 u18,8,30 u36,7,38 u25,33,47 u9,7,50 u11,8,54 u28,7,58 u29,34,68 u23,10,72 u24,7,76",
        // 2: setup 21,58,59; 34 -> 1,2,19,20,57; 35 -> 3,4,22,23,24,60,61; 96 ends.
        "W92 H16 g0,12 g12,11 g24,12 g36,11 g37,10 g48,11 g49,12 g70,11 g82,12 s2 t34,34 t35,58 t96,88 x88 u21,7,18 "
            + "u58,33,22 u59,8,28 u20,33,38 u1,7,42 u2,7,46 u19,33,50 u57,34,53 u23,33,62 u3,7,64 u4,8,68 u61,8,71 "
            + "u22,33,74 u60,10,76 u24,7,80",
        // 3: setup 37; 40 -> 1,2,3; 41 -> 4,5,11,12,35; 42 -> 6,9,40; 101 ends.
        "W88 H16 g0,12 g14,11 g20,12 g30,11 g44,12 g52,11 g53,10 g60,11 g70,12 s2 t40,22 t41,40 t42,62 t101,84 x84 "
            + "u37,7,17 u3,33,26 u1,7,30 u2,8,34 u11,33,44 u4,7,48 u5,7,52 u12,8,56 u35,34,58 u40,33,66 u9,7,68 u6,10,74",
        // 4: setup 21; 99 -> the scene showing 43 (with sound 20 through requestSound); 40 -> 1,2,3,30;
        // 41 -> 4,5; 42 -> 6,7,18,24; 101 ends.
        "W88 H16 g0,12 g16,11 g17,10 g28,11 g29,12 g40,11 g56,12 g66,11 g76,12 s2 t99,8 t40,22 t41,42 t42,58 t101,84 "
            + "x84 u43,33,4 u21,7,18 u30,33,26 u1,7,30 u2,8,34 u3,7,38 u4,8,50 u5,7,54 u18,33,62 u6,7,66 u7,10,72 u24,34,76",
        // 5 (a descent): setup 1,2,3,19,20; 40 -> 4,5,21; 43 -> 10,11,12,23; 56 starts the type-3 script
        // (runThreadStep), which walks the player to (1401,1485) and ends the chapter.
        "W52 H50 g0,8 g10,13 g14,19 g18,25 g22,31 g26,37 g30,42 g34,47 s2 t40,24 t43,35 t56,50 x50 u2,33,8 u1,7,12 "
            + "u3,8,16 u19,7,20 u20,33,23 u21,33,27 u4,7,28 u5,8,32 u10,7,40 u11,8,44 u23,34,46 u12,10,48",
        // 6: setup 1,43; 40 -> 5,6,39; 42 -> 13,14,20; 99 -> 2,3,4,19; 46 ends.
        "W90 H16 g0,12 g18,11 g30,12 g42,11 g43,10 g54,11 g55,12 g68,11 g80,12 s2 t40,26 t42,44 t99,62 t46,86 x86 "
            + "u1,7,18 u43,33,22 u39,33,30 u5,7,34 u6,8,38 u20,34,48 u13,7,52 u14,10,58 u19,33,66 u2,7,70 u3,8,74 u4,7,78",
        // 7: setup 1,2,16,17,21,24,29,34; 37 -> 5,6,7,31,43; 40 -> 33,44; 41 ends.
        "W96 H16 g0,12 g24,11 g36,12 g50,11 g51,10 g60,11 g61,12 g80,11 g88,12 s2 t37,56 t40,78 t41,92 x92 u1,7,18 "
            + "u2,33,22 u16,8,28 u17,7,34 u21,33,38 u24,7,44 u29,8,48 u34,34,52 u31,33,60 u5,7,64 u6,7,68 u43,8,70 "
            + "u7,10,74 u44,33,82 u33,7,86",
        // 8: setup 52; 39 -> 1,34,39,67; 52 starts the type-1 script: the camera shows the brute 60 at
        // (1275,385) and beginBossFight(60) wakes it; its death (onUnitKilled 60) runs type 2, which ends.
        "W52 H16 g0,12 g10,11 g20,12 s2 t39,18 t52,29 u52,7,15 u39,33,21 u1,7,24 u34,8,27 u60,10,40",
        // 9: setup 14,40; 40 -> 1,2,3,22; 41 -> 18,34; 45 -> 30,36,38; 51 ends.
        "W90 H16 g0,12 g14,11 g28,12 g40,11 g41,10 g52,11 g53,12 g66,11 g78,12 s2 t40,26 t41,46 t45,58 t51,86 x86 "
            + "u14,7,18 u40,33,22 u22,33,30 u1,7,34 u2,8,38 u3,7,42 u34,34,50 u18,10,54 u30,7,66 u36,8,70 u38,7,74",
        // 10: setup 1,2,19,20,22,37,50,60,61; 37 -> 3,4,21,55,58; 44 -> 17,36; 45 ends.
        "W96 H16 g0,12 g20,11 g32,12 g46,11 g47,10 g58,11 g59,12 g76,11 g86,12 s2 t37,54 t44,76 t45,92 x92 u1,7,16 "
            + "u2,33,20 u19,8,26 u20,7,30 u22,33,34 u37,7,38 u50,8,42 u60,33,46 u61,10,50 u55,33,58 u3,7,62 u4,8,66 "
            + "u21,7,70 u58,34,72 u17,7,80 u36,8,84",
        // 11 (leftward descent): setup 1,2,3,5,35,37; 37 -> 4,27; 70 starts the type-1 script, which
        // wakes the brute 31 at (841,1314); its death (onUnitKilled 31) runs type 2, which ends.
        "W56 H46 g0,41 g32,36 g35,30 g38,24 g41,18 g44,13 g48,8 s54 t37,41 t70,33 u1,7,44 u2,33,46 u3,8,42 u5,7,39 "
            + "u35,33,40 u37,7,36 u4,7,34 u27,33,35 u30,33,20 u32,33,14 u31,10,26",
        null,
        // 13 survival: spawn points 1-6 (subtype 32), a pool of grunts 7-16 (kind 2, waiting disabled).
        "W24 H12 g0,9 s12 u1,32,3 u2,32,7 u3,32,10 u4,32,14 u5,32,17 u6,32,21 u7,7,3 u8,7,3 u9,7,3 u10,7,3 u11,7,3 "
            + "u12,7,3 u13,7,3 u14,7,3 u15,7,3 u16,7,3"};

    // /Levels.bin (openResource): short count + UTF resource names; chapter c reads its layout from
    // record c and its units from record c + 14 (12 and 26 are unused and repeat chapter 0).
    static void writeLevels() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(28);
        for (int r = 0; r < 28; r++) {
            // Records 12 and 26 have no chapter and name chapter 0's files: 26 gives /ob0.bin.
            int c = r % 14 == 12 ? 0 : r % 14;
            o.writeUTF((r < 14 ? "/lv" : "/ob") + c + ".bin");
        }
        Files.write(OUT.resolve("Levels.bin"), b.toByteArray());
        for (int c = 0; c < LEVELS.length; c++) {
            if (LEVELS[c] != null) {
                level(c, LEVELS[c]);
            }
        }
    }

    static void level(int c, String spec) throws IOException {
        Map<Character, List<int[]>> tok = new HashMap<>();
        for (String s : spec.split(" ")) {
            // Tokens are keyed by their first letter, each key holding a list in spec order.
            tok.computeIfAbsent(s.charAt(0), k -> new ArrayList<>())
                    .add(Arrays.stream(s.substring(1).split(",")).mapToInt(Integer::parseInt).toArray());
        }
        // W and H must be present, or this throws.
        int w = tok.get('W').get(0)[0], h = tok.get('H').get(0)[0];
        int[] surf = new int[w];
        for (int[] g : tok.get('g')) {
            // Each g fills from its x to the end, so later tokens override earlier ones. List them
            // by rising x.
            Arrays.fill(surf, g[0], w, g[1]);
        }
        byte[] map = new byte[w * h];
        for (int x = 0; x < w; x++) {
            for (int y = surf[x]; y < h; y++) {
                // 1 is solid: every cell from the surface row down.
                map[y * w + x] = 1;
            }
        }
        for (int[] p : tok.getOrDefault('p', List.of())) {
            for (int x = p[0]; x < p[0] + p[2]; x++) {
                // A platform is one solid row and does not change surf.
                map[p[1] * w + x] = 1;
            }
        }
        // Only empty cells above the surface take the code, so a platform in the column stays
        // solid. A code of 1 would count as solid below.
        for (int[] t : tok.getOrDefault('t', List.of())) {
            for (int y = 0; y < surf[t[1]]; y++) {
                if (map[y * w + t[1]] == 0) {
                    map[y * w + t[1]] = (byte) t[0];
                }
            }
        }
        // Scene objects, layer 0: solid runs as strips of up to 8 cells, then the flags.
        List<int[]> objs = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w;) {
                // top is true when the cell above is not solid, which gives the run the grass
                // strip.
                boolean top = y == 0 || map[(y - 1) * w + x] != 1;
                int n = 0;
                // A run ends at the map edge, at 8 cells, at a non-solid cell, or where the cell
                // above changes between solid and open.
                while (map[y * w + x] == 1 && x + n < w && n < 8 && map[y * w + x + n] == 1
                        && (y == 0 || map[(y - 1) * w + x + n] != 1) == top) {
                    n++;
                }
                if (n > 0) {
                    // (top ? 7 : -1) + n: a 3-cell top run takes STRIP[10] and a plain one
                    // STRIP[2].
                    objs.add(new int[] {STRIP[(top ? 7 : -1) + n], x * 32, y * 32});
                }
                // Steps one cell past a non-solid cell.
                x += Math.max(n, 1);
            }
        }
        for (int[] f : tok.getOrDefault('x', List.of())) {
            // The flag stands at the column's centre, on its surface.
            objs.add(new int[] {FLAG, f[0] * 32 + 16, surf[f[0]] * 32});
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(BG_TILE);
        o.writeShort(objs.size()); // layer 0 (behind units)
        o.writeShort(0); // layer 1 (not drawn)
        o.writeShort(0); // layer 2 (in front)
        for (int[] ob : objs) {
            for (int v : ob) {
                o.writeShort(v);
            }
        }
        // 32 << 12 read << 4 gives 32 << 16, which is 32.0 px in 16.16.
        o.writeInt(32 << 12); // cell width, read << 4 into 16.16
        o.writeInt(32 << 12);
        o.writeByte(1);
        o.writeShort(0);
        o.writeShort(0);
        o.writeShort(w);
        o.writeShort(h);
        o.write(map);
        Files.write(OUT.resolve("lv" + c + ".bin"), b.toByteArray());
        // Units (loadUnits): unsigned byte count; per unit unsigned byte type row, short x, short
        // y (pixels, bottom centre), short group, byte route (-1); then short route count (0).
        int[][] units = new int[c == 13 ? 17 : 80][];
        int s = tok.get('s').get(0)[0];
        // Slot 0 is the player, at the start column's centre on its surface.
        units[0] = new int[] {0, s * 32 + 16, surf[s] * 32};
        for (int[] u : tok.get('u')) {
            // Gems and stars float 20 px above the ground or the given row.
            int y = (u.length > 3 ? u[3] : surf[u[2]]) * 32 - (u[1] == GEM_T || u[1] == STAR_T ? 20 : 0);
            // A repeated index overwrites the earlier unit.
            units[u[0]] = new int[] {u[1], u[2] * 32 + 16, y};
        }
        b = new ByteArrayOutputStream();
        o = new DataOutputStream(b);
        o.writeByte(units.length);
        for (int[] u : units) {
            // Empty slots become inert units at 0,0.
            u = u == null ? new int[] {INERT_T, 0, 0} : u;
            o.writeByte(u[0]);
            o.writeShort(u[1]);
            o.writeShort(u[2]);
            o.writeShort(0);
            o.writeByte(-1);
        }
        o.writeShort(0);
        Files.write(OUT.resolve("ob" + c + ".bin"), b.toByteArray());
    }
}
