import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes every data file the game reads (formats: the readers named in each method) into the
 * directory given as the only argument: java tools/MakeResources.java target/classes
 * All data comes from the literal tables below; images are flat-colour placeholders made with
 * javax.imageio and the two music samples are generated square-wave tones.
 * German text uses \\u escapes so the source reads the same under any platform encoding.
 */
public class MakeResources {

    interface Body {
        void write(DataOutputStream d) throws IOException;
    }

    static File outDir;

    public static void main(String[] args) throws IOException {
        // This must be set before the first BufferedImage or ImageIO call, so that AWT starts
        // without a display.
        System.setProperty("java.awt.headless", "true");
        // With no argument the files go to target/classes, relative to the working directory.
        outDir = new File(args.length > 0 ? args[0] : "target/classes");
        outDir.mkdirs();
        save("l", MakeResources::writeL);
        save("lang", MakeResources::writeLang);
        save("l18n__en", d -> writeLocale(d, EN, 0x2040A0));
        save("l18n__de", d -> writeLocale(d, DE, 0xD0A000));
        save("font", MakeResources::writeFont);
        save("lm", MakeResources::writeLm);
        save("splash", d -> d.write(png(240, 160, false, 0x6070C0)));
        save("spr", MakeResources::writeSprites);
        save("shaders", d -> block(d, MakeResources::writeShaderBlob));
        save("textures", MakeResources::writeTextures);
        save("models", d -> bundle(d, new byte[][] {M3G_ID}));
        // Each area gets its own file, a0, a1 and so on, named by its index in AREAS. writeLevels
        // counts the same array, so adding a map adds both a file and a level.
        for (int i = 0; i < AREAS.length; i++) {
            final int area = i;
            save("a" + i, d -> writeArea(d, area));
        }
    }

    // ---- helpers ----

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        body.write(d);
        d.flush();
        return bos.toByteArray();
    }

    static void save(String name, Body body) throws IOException {
        // The whole file is built in memory first. A failing check throws before the file is
        // opened, so an existing file is left as it was.
        byte[] data = bytes(body);
        try (FileOutputStream f = new FileOutputStream(new File(outDir, name))) {
            f.write(data);
        }
        System.out.println(name + " " + data.length);
    }

    /** [u16 length][data]. */
    static void block(DataOutputStream d, Body body) throws IOException {
        byte[] data = bytes(body);
        // writeShort keeps only the low 16 bits, so without this check longer data would get a
        // wrong length prefix.
        check(data.length <= 0xFFFF, "block too long");
        d.writeShort(data.length);
        d.write(data);
    }

    /** u16 count + UTF strings (Draw.readStrings, GameView.mergeMessages). */
    static void strings(DataOutputStream d, String[] s) throws IOException {
        d.writeShort(s.length);
        for (String t : s) {
            d.writeUTF(t);
        }
    }

    /** GMIDlet.readImageSet record of a static image: byte flags 0, u16 size, PNG. */
    static void imageSet(DataOutputStream d, byte[] png) throws IOException {
        // Below 0x8000 the size reads the same as a signed or an unsigned short.
        check(png.length < 0x8000, "png too large");
        d.writeByte(0);
        d.writeShort(png.length);
        d.write(png);
    }

    /** ResourceBundle index file: u16 count, count x int length, entries back to back. */
    static void bundle(DataOutputStream d, byte[][] entries) throws IOException {
        // All lengths come before any data. With n entries, the first entry starts at byte 2 + 4n,
        // e.g. byte 14 for the three textures.
        d.writeShort(entries.length);
        for (byte[] e : entries) {
            d.writeInt(e.length);
        }
        for (byte[] e : entries) {
            d.write(e);
        }
    }

    static void shorts(DataOutputStream d, int... v) throws IOException {
        for (int x : v) {
            d.writeShort(x);
        }
    }

    /** u16 n + n shorts. */
    static void shortArray(DataOutputStream d, int... v) throws IOException {
        d.writeShort(v.length);
        shorts(d, v);
    }

    /** u16 n + n bytes. */
    static void byteArray(DataOutputStream d, byte[] b) throws IOException {
        d.writeShort(b.length);
        d.write(b);
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(what);
        }
    }

    /**
     * A PNG of colours.length frames side by side, each w x h and filled with its colour. With
     * alpha the image is RGBA and each frame keeps a one-pixel transparent rim (if it is 4 or more
     * pixels each way).
     */
    static byte[] png(int w, int h, boolean alpha, int... colours) throws IOException {
        BufferedImage img = new BufferedImage(w * colours.length, h,
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        // An 8x8 RGBA frame gets a 6x6 fill at offset 1. The rim stays transparent because a new
        // ARGB image starts all zero. RGB frames are filled edge to edge.
        int rim = alpha && w >= 4 && h >= 4 ? 1 : 0;
        for (int f = 0; f < colours.length; f++) {
            fill(img, f * w + rim, rim, w - 2 * rim, h - 2 * rim, colours[f]);
        }
        return encode(img);
    }

    static void fill(BufferedImage img, int x, int y, int w, int h, int rgb) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                // The alpha byte is forced to opaque. On an RGB image it is dropped anyway.
                img.setRGB(i, j, 0xFF000000 | rgb);
            }
        }
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // ImageIO.write returns false rather than throwing when no PNG writer exists.
        check(ImageIO.write(img, "png", bos), "no png writer");
        return bos.toByteArray();
    }

    /** 8 kHz 8-bit mono PCM WAV: square-wave notes of the given frequencies, ms each. */
    static byte[] wav(int ms, int... hz) throws IOException {
        // 8 kHz gives 8 samples per ms, e.g. 200 ms gives 1600 samples per note.
        int perNote = 8 * ms;
        byte[] pcm = new byte[perNote * hz.length];
        for (int n = 0; n < hz.length; n++) {
            for (int i = 0; i < perNote; i++) {
                // This counts half periods. Even counts give the high level, e.g. 440 Hz switches
                // about every 9 samples.
                boolean high = (i * hz[n] * 2 / 8000) % 2 == 0;
                // 8-bit WAV samples are unsigned with 128 as silence, so the wave swings ±40
                // around it.
                pcm[n * perNote + i] = (byte) (high ? 128 + 40 : 128 - 40);
            }
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bos);
        d.writeBytes("RIFF");
        // DataOutputStream is big-endian, but WAV fields are little-endian, hence the reverseBytes
        // calls. The RIFF size is the file length minus 8, i.e. the 36 header bytes after it plus
        // the data.
        d.writeInt(Integer.reverseBytes(36 + pcm.length));
        d.writeBytes("WAVEfmt ");
        d.writeInt(Integer.reverseBytes(16));
        d.writeShort(Short.reverseBytes((short) 1)); // PCM
        d.writeShort(Short.reverseBytes((short) 1)); // mono
        d.writeInt(Integer.reverseBytes(8000)); // sample rate
        d.writeInt(Integer.reverseBytes(8000)); // byte rate
        d.writeShort(Short.reverseBytes((short) 1)); // block align
        d.writeShort(Short.reverseBytes((short) 8)); // bits per sample
        d.writeBytes("data");
        d.writeInt(Integer.reverseBytes(pcm.length));
        d.write(pcm);
        byte[] data = bos.toByteArray();
        // Keeps the length within the u16 size that sample writes. For example, wav(200, 440, 550)
        // gives 3200 samples + 44 = 3244 bytes.
        check(data.length < 30000, "wav too long");
        return data;
    }

    // ---- /l: GameView.loadLevelData, SoundPlayer.loadSounds, GameData.loadLevels ----

    static final byte[] KEYS = {-6, -7, 0, -5, 0, 0, 0, -1, -2, -3, -4, 0, 0, 0, 48};

    static void writeL(DataOutputStream d) throws IOException {
        // No field is tagged, so this order is the file format. Every write here must stay in
        // sequence.
        d.writeShort(0);
        d.write(KEYS);
        d.writeByte(0);
        byte[][] images = {
            png(8, 8, true, 0xFFE040, 0xFFB040, 0xFFFFFF, 0xFFFFFF), // 0 arrow strip (4 frames)
            png(240, 90, false, 0xC04020), // 1 menu header
            png(1, 1, false, 0x000000), // 2
            png(1, 1, false, 0x000000), // 3
            png(1, 1, false, 0x000000), // 4
            png(24, 24, false, 0x304080), // 5 panel frame
            png(24, 24, false, 0x406020), // 6 plain panel frame
            png(24, 24, false, 0x604080), // 7 pause menu frame
            png(1, 1, false, 0x000000), // 8
            png(64, 64, false, 0x3A7A30), // 9 map tile
            png(240, 320, false, 0x203060), // 10 menu background
            png(240, 320, false, 0x602020), // 11 result background: lost / try again
            png(240, 320, false, 0x206030), // 12 result background: won
            png(240, 320, false, 0x303030), // 13 result background: game over
            png(16, 16, false, 0x101840), // 14 pause tile
            png(12, 12, true, 0xFFD800), // 15 star
            png(12, 6, false, 0xE0E0E0), // 16 loading bob
            png(32, 16, false, 0xD02020), // 17 demo badge
        };
        // The count is a single byte, so at most 255 images fit. Indices matter, so the 1x1
        // entries hold their slots.
        d.writeByte(images.length);
        for (byte[] p : images) {
            imageSet(d, p);
        }
        // sounds: entry 0 -> id 0 (menu loop), 1 -> id 1 (game loop), 2 and 3 tones -> ids 2, 3
        d.writeShort(4);
        sample(d, wav(200, 440, 550), 0);
        sample(d, wav(150, 330, 392), 1);
        tone(d, 72, 120, 80, 2);
        tone(d, 55, 300, 90, 3);
        writeLevels(d);
    }

    static void sample(DataOutputStream d, byte[] wav, int id) throws IOException {
        // This record opens with 4 and tone records open with 5. The two layouts differ after that
        // byte.
        d.writeByte(4);
        d.writeShort(wav.length);
        d.write(wav);
        d.writeByte(1); // MIME index 1 = audio/x-wav
        d.writeShort(1);
        d.writeByte(id);
        d.writeShort(0);
    }

    static void tone(DataOutputStream d, int note, int ms, int volume, int id) throws IOException {
        d.writeByte(5);
        d.writeByte(note);
        d.writeShort(ms);
        d.writeByte(volume);
        d.writeShort(1);
        d.writeByte(id);
        d.writeShort(0);
    }

    static void writeLevels(DataOutputStream d) throws IOException {
        int levels = AREAS.length;
        d.writeByte(levels);
        // Stages wrap around. With three areas, level 2 uses areas 2 and 0.
        for (int i = 0; i < levels; i++) { // two stages: areas i and i+1
            d.writeByte(2);
            d.writeByte(i);
            d.writeByte((i + 1) % AREAS.length);
        }
        // These three position pairs and three icon slots assume exactly three levels. They must
        // grow with AREAS.
        shorts(d, 60, 200, 200, 160, 340, 200); // map positions (x, y) per level
        d.write(new byte[] {0, 1, 2}); // level icon slot per level
        int[] decor = {20, 120, 0, 120, 270, 1, 180, 110, 2, 290, 260, 0, 380, 130, 1, 450, 250, 2};
        // 18 values in triples (x, y, sprite) give 6 decorations.
        d.writeShort(decor.length / 3);
        shorts(d, decor);
        d.writeByte(4); // cycleLength
        // GameDefs.areaTable: 58 bytes per area
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        for (int i = 0; i < levels; i++) {
            // Bytes not set below stay 0.
            byte[] r = new byte[58];
            r[0] = 0; // tileset texture
            r[1] = 0; // ground texture
            r[2] = 18; // round time, units of 10 s
            r[38] = 0; // warp texture
            // The region 64..127 x 96..127 is the backdrop fill in writeTextures. Shorts sit at
            // odd offsets, big-endian, via putShort.
            putShort(r, 39, 64); // backdrop region x0, y0, x1, y1 (inclusive) in texture 0
            putShort(r, 41, 96);
            putShort(r, 43, 127);
            putShort(r, 45, 127);
            table.write(r);
        }
        byteArray(d, table.toByteArray());
        // cubeDefs: short type, x0, y0, x1, y1 (region in texture 0, inclusive), byte style
        byteArray(d, bytes(c -> {
            // These regions match the fills in writeTextures: type 40 at x 32..63 and type 41 at x
            // 64..95, both in the top row.
            shorts(c, 40, 32, 0, 63, 31);
            c.writeByte(0);
            shorts(c, 41, 64, 0, 95, 31);
            c.writeByte(0);
        }));
        byteArray(d, bytes(c -> shorts(c, 50, 96, 0, 127, 31))); // tileDefs
        byteArray(d, bytes(c -> { // modelDefs: type 60 -> shader slot 0
            c.writeShort(60);
            c.writeByte(0);
        }));
        // The layout is frame w, h, frame ms, frame count, then x, y per frame in texture 0. For
        // example, spriteFrames1 uses (0,64) and (32,64).
        shortArray(d, 32, 32, 100, 1, 0, 0); // oneWayFrames (one-way ground tile)
        shortArray(d, 32, 32, 150, 2, 0, 64, 32, 64); // spriteFrames1
        shortArray(d, 32, 32, 150, 2, 64, 64, 96, 64); // spriteFrames2 (push tiles)
        shortArray(d, 32, 32, 150, 2, 0, 96, 32, 96); // spriteFrames3 (teleports)
        // This count matches the four palette rows of texture 1 and the four colours of player
        // icon image 9.
        d.writeByte(4); // paletteCount
    }

    static void putShort(byte[] b, int at, int v) {
        // Big-endian, the same byte order DataOutputStream uses for the other fields.
        b[at] = (byte) (v >> 8);
        b[at + 1] = (byte) v;
    }

    // ---- /lang, /font, /lm ----

    static void writeLang(DataOutputStream d) throws IOException {
        strings(d, new String[] {"en", "de"});
        d.writeUTF("portalURL");
        d.writeUTF("jad:Portal-URL");
        d.writeUTF("communityURL");
        d.writeUTF("jad:Community-URL");
    }

    static void writeFont(DataOutputStream d) throws IOException {
        // face (64 proportional), style (0 plain, 1 bold), size (0 medium, 8 small, 16 large), RGB
        int[][] styles = {
            {64, 1, 0, 0xFFFFFF}, // 0 buttons
            {64, 0, 0, 0xFFFFFF}, // 1 labels and choices
            {64, 0, 8, 0xFFFFFF}, // 2 panel text
            {64, 1, 16, 0xFFE040}, // 3 headlines
            {64, 1, 8, 0xFFFF80}, // 4 hints
        };
        d.writeByte(styles.length);
        for (int[] s : styles) {
            d.writeByte(s[0]);
            d.writeByte(s[1]);
            d.writeByte(s[2]);
            d.writeInt(s[3]);
        }
    }

    static void writeLm(DataOutputStream d) throws IOException {
        byte[][] images = {
            png(120, 60, false, 0x2050C0), // splash image
            png(16, 8, false, 0xE0C000), // splash border (tiled top and bottom)
            png(100, 40, false, 0xC02020), // logo
        };
        // Same record as imageSet but with no count before it and no size check.
        for (byte[] p : images) {
            d.writeByte(0);
            d.writeShort(p.length);
            d.write(p);
        }
    }

    // ---- /spr: MapSprite ----

    static void writeSprites(DataOutputStream d) throws IOException {
        byte[][] images = {
            png(16, 24, true, 0x208020), // 0 decor: tree
            png(16, 12, true, 0x909090), // 1 decor: rock
            png(24, 20, true, 0x905020), // 2 decor: hut
            png(16, 16, true, 0x3060E0, 0x5080FF), // 3 walker, 2 frames
            png(12, 12, true, 0xE02020, 0xFF6060), // 4 player marker, 2 frames
            png(24, 24, true, 0xE0E020), // 5-8 level icons
            png(24, 24, true, 0xE08020),
            png(24, 24, true, 0xA040E0),
            png(24, 24, true, 0x20C0C0),
            png(16, 16, true, 0xFFFFFF, 0x4060FF, 0xFF4040, 0x40C040), // 9 player icons
        };
        // Here counts and sizes are u16 with no flags byte, unlike imageSet records.
        d.writeShort(images.length);
        for (byte[] p : images) {
            d.writeShort(p.length);
            d.write(p);
        }
        // flags (1 animated, 2 static), image, frame w, h, frames, frame ms, anchor x, y
        int[][] groups = {
            {2, 0, 16, 24, 1, 100, 8, 24},
            {2, 1, 16, 12, 1, 100, 8, 12},
            {2, 2, 24, 20, 1, 100, 12, 20},
            {1, 3, 16, 16, 2, 200, 8, 16},
            {1, 4, 12, 12, 2, 300, 6, 12},
            {2, 5, 24, 24, 1, 100, 12, 12},
            {2, 6, 24, 24, 1, 100, 12, 12},
            {2, 7, 24, 24, 1, 100, 12, 12},
            {2, 8, 24, 24, 1, 100, 12, 12},
            {2, 9, 16, 16, 4, 100, 8, 16},
        };
        d.writeShort(groups.length);
        for (int[] g : groups) {
            d.writeByte(g[0]);
            d.writeByte(g[1]);
            shorts(d, g[2], g[3]);
            d.writeByte(g[4]);
            shorts(d, g[5], g[6], g[7]);
        }
    }

    // ---- /shaders: ShaderBase.loadShaders ----

    static void writeShaderBlob(DataOutputStream d) throws IOException {
        // The blob is wrapped in block, so it must stay under 65536 bytes.
        d.writeShort(0);
        d.writeShort(4); // shader count
        // slot 0: ModelShader of model 0
        d.writeByte(0);
        d.writeByte(0);
        d.writeShort(0);
        d.writeInt(0);
        d.writeShort(2); // attributes
        d.writeByte(0); // bounding sphere
        floats(d, 0f, 0f, 0.5f, 1f);
        d.writeByte(1); // center
        floats(d, 0.5f, 0.5f, 0f);
        shorts(d, 0, 0, 0); // meshes, sub-meshes, animations
        // slot 1: TriangleBlock, tagged fields
        d.writeByte(1);
        d.writeByte(1);
        // The count of tagged fields that follow must change with them.
        d.writeShort(6);
        d.writeByte(0); // texture
        d.writeByte(2);
        d.writeByte(3); // cell columns
        d.writeShort(32);
        d.writeByte(4); // cell rows
        d.writeShort(32);
        d.writeByte(5); // side flags
        d.writeByte(1);
        d.writeByte(6); // half width
        d.writeFloat(0.5f);
        d.writeByte(7); // half height
        d.writeFloat(0.5f);
        // slot 2: TileMesh: texture, x, y, w, h, half size
        d.writeByte(2);
        d.writeByte(2);
        d.writeByte(0);
        shorts(d, 96, 0, 32, 32);
        d.writeFloat(0.5f);
        // slot 3: Sprite
        d.writeByte(3);
        d.writeByte(3);
        d.writeByte(0); // base shader index
        d.writeByte(0); // bone count
        d.writeShort(0); // weights
        d.writeByte(0); // start track
        d.writeByte(0); // track count
        shortArray(d, 0, 1000); // key table
        d.writeInt(0);
        d.writeShort(0); // index table
        d.writeShort(0); // events
        // one track: slot 0 ModelEntry, key times
        d.writeShort(1);
        d.writeByte(0);
        d.writeByte(0);
        shortArray(d, 0, 500, 1000);
    }

    static void floats(DataOutputStream d, float... v) throws IOException {
        d.writeShort(v.length);
        for (float f : v) {
            d.writeFloat(f);
        }
    }

    // ---- /textures, /models ----

    static final byte[] M3G_ID = {(byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};

    static void writeTextures(DataOutputStream d) throws IOException {
        // 0: area tileset 256x256 RGB
        BufferedImage t0 = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        // Regions not filled below stay dark grey.
        fill(t0, 0, 0, 256, 256, 0x202020);
        fill(t0, 0, 0, 32, 32, 0xE0C040); // one-way tile (oneWayFrames)
        fill(t0, 32, 0, 32, 32, 0x707070); // wall cube 40
        fill(t0, 64, 0, 32, 32, 0xA06030); // breakable cube 41
        fill(t0, 96, 0, 32, 32, 0x60A060); // floor tile 50
        fill(t0, 0, 64, 32, 32, 0xC04040); // spriteFrames1
        fill(t0, 32, 64, 32, 32, 0xE06060);
        fill(t0, 64, 64, 32, 32, 0x4040C0); // spriteFrames2: push tiles
        fill(t0, 96, 64, 32, 32, 0x6060E0);
        fill(t0, 0, 96, 32, 32, 0x40C0C0); // spriteFrames3: teleports
        fill(t0, 32, 96, 32, 32, 0x60E0E0);
        fill(t0, 64, 96, 64, 32, 0x80A0E0); // backdrop
        // 1: characters 128x128 RGBA, 32x32 cells: column = variant, row = palette
        BufferedImage t1 = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        // These are the same colours as player icon image 9 in writeSprites.
        int[] palettes = {0xFFFFFF, 0x4060FF, 0xFF4040, 0x40C040};
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                int c = palettes[row];
                int k = 4 - col; // darker per variant column
                // Each channel is scaled by k/4. For example, 0x4060FF in column 1 (k = 3) gives
                // 0x3048BF, and column 3 gives a quarter.
                int shade = ((c >> 16 & 255) * k / 4) << 16 | ((c >> 8 & 255) * k / 4) << 8 | (c & 255) * k / 4;
                // Each 32x32 cell gets a 24x28 fill at (4, 2), leaving a transparent margin.
                fill(t1, col * 32 + 4, row * 32 + 2, 24, 28, shade);
            }
        }
        // 2: effects 128x128 RGBA: row 0 bombs, row 1 flames, row 2 pickups (bomb, flame, speed)
        BufferedImage t2 = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        int[][] effects = {{0x202020, 0x303030, 0x404040, 0x505050}, {0xFF8000, 0xFFA000, 0xFFC000, 0xFFE000},
            {0x3050FF, 0xFF3020, 0x30E030, 0xFFFFFF}};
        for (int row = 0; row < effects.length; row++) {
            for (int col = 0; col < 4; col++) {
                // Row 3 is left transparent.
                fill(t2, col * 32 + 4, row * 32 + 4, 24, 24, effects[row][col]);
            }
        }
        // The position in this bundle is the texture index used by the area table, cubeDefs and
        // the shader blob.
        bundle(d, new byte[][] {encode(t0), encode(t1), encode(t2)});
    }

    // ---- /a0../a2: AreaMap.loadArea ----

    /*
     * Map legend: '#' wall/pillar (type 40, flags 0x1), '+' breakable block (41, flags 0x41),
     * '.' empty floor (0), '_' floor tile (50), '>' push +x5 (10), '<' push -x5 (9),
     * 'T' teleport (25), '1' '2' '3' one-way tiles (types 1-3).
     * Actors: {x, y, role, variant}: role 0 player, 1 enemy, 4 rival, 9 custom-match start.
     * Bonuses: {x, y, icon}. Decoration: {x, y, shader slot, quarter turns}.
     */
    static final String[][] AREAS = {
        {
            "#############",
            "#...+_+_+...#",
            "#.#+#.#.#+#.#",
            "#.+.+.+T+.+.#",
            "#+#.#+#.#.#+#",
            "#.>......<..#",
            "#+#.#+#.#+#+#",
            "#.+.+T1.+.+.#",
            "#.#+#.#+#.#.#",
            "#...+_+_+...#",
            "#############",
        }, {
            "#############",
            "#..._+++_...#",
            "#.#+#+#+#+#.#",
            "#.+.T.+...+.#",
            "#+#.#.#+#.#+#",
            "#>.+...._+.<#",
            "#+#.#+#.#.#+#",
            "#.+...+.T.+.#",
            "#.#+#.#+#3#.#",
            "#...+_+_+...#",
            "#############",
        }, {
            "#############",
            "#...+.+.+...#",
            "#.#+#_#_#+#.#",
            "#.+T+...+.+.#",
            "#+#.#+#+#.#.#",
            "#.>.+....+<.#",
            "#+#.#.#.#+#+#",
            "#.+..2..+T..#",
            "#.#+#.#+#.#.#",
            "#...+_+_+...#",
            "#############",
        },
    };

    static final int[][][] ACTORS = {
        {{1, 1, 0, 0}, {6, 5, 1, 2}, {3, 6, 1, 2}, {9, 8, 1, 3},
            {1, 1, 9, 0}, {11, 9, 9, 1}, {11, 1, 9, 1}, {1, 9, 9, 1}},
        {{1, 1, 0, 0}, {5, 3, 1, 2}, {7, 7, 1, 3}, {11, 9, 4, 1},
            {1, 1, 9, 0}, {11, 9, 9, 1}, {11, 1, 9, 1}, {1, 9, 9, 1}},
        {{1, 1, 0, 0}, {6, 3, 1, 2}, {7, 6, 1, 3}, {11, 1, 4, 1},
            {1, 1, 9, 0}, {11, 9, 9, 1}, {11, 1, 9, 1}, {1, 9, 9, 1}},
    };

    static final int[][][] BONUSES = {
        {{4, 1, 0}, {6, 3, 1}, {8, 7, 2}},
        {{5, 1, 2}, {3, 5, 0}, {9, 5, 1}, {6, 7, 0}},
        {{6, 1, 1}, {4, 5, 2}, {8, 7, 0}},
    };

    static final int[][] DECOR = {{0, 0, 0, 0}, {0, 5, 0, 1}, {12, 5, 0, 2}};

    /**
     * Any other character, including a mistyped one, becomes 0, plain floor.
     */
    static int tileType(char c) {
        switch (c) {
            case '#': return 40;
            case '+': return 41;
            case '_': return 50;
            case '>': return 10;
            case '<': return 9;
            case 'T': return 25;
            case '1': return 1;
            case '2': return 2;
            case '3': return 3;
            default: return 0;
        }
    }

    static int tileFlags(char c) {
        return c == '#' ? 0x1 : c == '+' ? 0x41 : 0;
    }

    static void writeArea(DataOutputStream d, int area) throws IOException {
        String[] rows = AREAS[area];
        // Width comes from the first row. Every other row must match it.
        int w = rows[0].length();
        int h = rows.length;
        d.writeShort(w);
        d.writeShort(h);
        int teleports = 0;
        // The first pass writes one type byte per tile, row by row. Flags follow for the whole
        // grid in a second pass in the same order.
        for (int y = 0; y < h; y++) {
            check(rows[y].length() == w, "row length");
            for (int x = 0; x < w; x++) {
                char c = rows[y].charAt(x);
                d.writeByte(tileType(c));
                teleports += c == 'T' ? 1 : 0;
                if (c == '>' || c == '<') { // the 5-tile move lands on plain free floor
                    // For example, '>' at x 2 lands on x 7. A push tile within five columns of the
                    // edge makes charAt throw instead.
                    char landing = rows[y].charAt(x + (c == '>' ? 5 : -5));
                    check(landing == '.' || landing == '_', "push landing in area " + area);
                }
            }
        }
        // Exactly one teleport pair per area.
        check(teleports == 2, "teleport pair");
        for (String row : rows) {
            for (int x = 0; x < w; x++) {
                d.writeInt(tileFlags(row.charAt(x)));
            }
        }
        int[][] actors = ACTORS[area];
        // The player's tile is also written before the list as the area's entry point.
        check(actors[0][2] == 0, "player first");
        d.writeByte(actors[0][0]); // entry point = player position
        d.writeByte(actors[0][1]);
        d.writeShort(actors.length);
        for (int[] a : actors) {
            // a[0] is x (column) and a[1] is y (row). Several actors may share a tile, like the
            // player and a start point at (1,1).
            char c = rows[a[1]].charAt(a[0]);
            check(c == '.' || c == '_', "actor on a free tile in area " + area);
            d.write(new byte[] {(byte) a[0], (byte) a[1], (byte) a[2], (byte) a[3]});
        }
        d.writeShort(BONUSES[area].length);
        for (int[] b : BONUSES[area]) {
            // Bonuses must sit under breakable blocks.
            check(rows[b[1]].charAt(b[0]) == '+', "bonus under a breakable block in area " + area);
            d.write(new byte[] {(byte) b[0], (byte) b[1], (byte) b[2]});
        }
        int[] deco = DECOR[area];
        // Only one decoration is written per area. Its slot goes out as a short and its turns as a
        // byte.
        check(rows[deco[1]].charAt(deco[0]) == '#', "decoration on a wall");
        d.writeShort(1);
        d.writeByte(deco[0]);
        d.writeByte(deco[1]);
        d.writeShort(deco[2]);
        d.writeByte(deco[3]);
    }

    // ---- /l18n__xx: GameView.readMessages, LevelSelectScreen.readExtra, GameView.loadPanelText ----

    static void writeLocale(DataOutputStream d, String[][] t, int flagColour) throws IOException {
        // The locale is checked against EN's counts, so a missing or extra translation stops the
        // build.
        for (int g = 0; g < t.length; g++) { // both languages have the same entry counts
            check(t[g].length == EN[g].length, "entry count of group " + g);
        }
        block(d, b -> b.writeShort(1)); // B1: one secondary image
        block(d, b -> imageSet(b, png(16, 12, false, flagColour))); // B2
        block(d, b -> strings(b, t[0])); // B3: messages
        block(d, b -> { // B4: About 1, About 2, scoreLabels, levelLabels, messageStrings, difficulty, titles
            // Groups 1 to 7 share one block, each with its own u16 count.
            for (int g = 1; g <= 7; g++) {
                strings(b, t[g]);
            }
        });
        block(d, b -> strings(b, t[8])); // B5: Help
    }

    static final String[][] EN = {
        { // messages (GameView.messages)
            "English", // 0 language name (language setting value)
            "Exit", // 1
            "About", // 2
            "Help", // 3
            "Quit game", // 4 pause menu
            "Back", // 5
            "Menu", // 6
            "On", // 7 value of setting 22
            "Off", // 8 sound off
            "Yes", // 9
            "No", // 10 (also "no time limit")
            "Quit this game?", // 11
            "Start", // 12 map left soft key
            "Pause", // 13
            "Resume", // 14
            "Version", // 15
            "Loading...", // 16
            "Main menu", // 17
            "Settings", // 18
            "Language", // 19
            "Next", // 20
            "Select", // 21
            "Vibration", // 22
            "Score", // 23
            "Stage", // 24
            "More games", // 25 portal item
            "Open the games portal? The game will close.", // 26
            "Level select", // 27
            "Press fire to start", // 28
            "Paused", // 29
            "Practice", // 30
            "Start over", // 31
            "OK", // 32
            "High score", // 33
            "Exit the game?", // 34
            "Score", // 35 level stats
            "Restart level", // 36
            "Enable sound?", // 37
            "Sound on", // 38
            "Total", // 39 level stats
            "Start a new game? Your progress will be lost.", // 40
            "Please wait", // 41
            "Play", // 42
            "Game over", // 43
            "Well done!", // 44
            "Time up!", // 45
            "Player", // 46
            "Bombs", // 47
            "Flame", // 48
            "Speed", // 49
            "Time", // 50
            "Wins", // 51
            "Level", // 52 level picker
            "Locked", // 53
            "Unlocked", // 54
            "Submit score", // 55
            "Submit your score online? The game will close.", // 56
            "Select", // 57 \ combined into 60
            "Back", // 58 /
            "Sound", // 59
            "-", // 60 set by code
            "//", // 61 set by code: volume 1
            "////", // 62 set by code: volume 2
            "//////", // 63 set by code: volume 3
            "Press the left soft key to submit your score", // 64
            "New record!", // 65
            "Good luck!", // 66
            "High score", // 67
            "Please close the slide to continue the game.", // 68
        },
        { // About page 1 (menuStrings)
            "Bomb your way through",
            "three levels of two stages.",
            "",
            "Clear every enemy and",
            "rival to finish a stage.",
            "Bonuses hide in blocks:",
            "more bombs, longer flames",
            "and more speed.",
        },
        { // About page 2 (helpStrings): credits
            "Credits",
            "",
            "Game code and levels:",
            "the development team.",
            "Placeholder art and sound",
            "are made at build time.",
            "",
            "Thanks for playing!",
        },
        {"Score", "Bombs", "Flame", "Speed", "Time", "Stage"}, // scoreLabels (HUD)
        {"Custom game", "New game", "Continue", "Try again?"}, // levelLabels
        { // messageStrings
            "Round", // 0
            "Player", // 1
            "wins the round!", // 2
            "Game over - nobody wins!", // 3
            "is the champion!", // 4
            "Bonus", // 5
            "Hits", // 6
            "Hits-misses", // 7
            "Level complete!", // 8
            "Congratulations! You have finished the game!", // 9
            "Time up!", // 10
            "Stage", // 11
            "Stage complete! On to the next stage.", // 12
            "Level", // 13
        },
        {"Wins", "Time limit", "Opponents", "Difficulty", "Easy", "Normal", "Hard"}, // difficultyLabels
        {"About the game", "About", "Credits"}, // titleStrings: [0], [2] are the About menu items
        { // Help (B5), followed on screen by "Version: x"
            "Arrow keys or 2/4/6/8:",
            "move.",
            "Fire or 5: drop a bomb.",
            "Soft keys: pause menu.",
            "",
            "A bomb goes off after a",
            "moment. Keep out of its",
            "flames!",
        },
    };

    /**
     * The entries must line up one for one with EN. writeLocale checks the counts, but not the
     * meaning.
     */
    static final String[][] DE = {
        {
            "Deutsch", // 0
            "Beenden", // 1
            "Info", // 2
            "Hilfe", // 3
            "Spiel verlassen", // 4
            "Zur\u00fcck", // 5
            "Men\u00fc", // 6
            "An", // 7
            "Aus", // 8
            "Ja", // 9
            "Nein", // 10
            "Dieses Spiel verlassen?", // 11
            "Start", // 12
            "Pause", // 13
            "Weiter", // 14
            "Version", // 15
            "Laden...", // 16
            "Hauptmen\u00fc", // 17
            "Einstellungen", // 18
            "Sprache", // 19
            "N\u00e4chstes", // 20
            "Ausw\u00e4hlen", // 21
            "Vibration", // 22
            "Punkte", // 23
            "Abschnitt", // 24
            "Mehr Spiele", // 25
            "Spieleportal \u00f6ffnen? Das Spiel wird beendet.", // 26
            "Levelauswahl", // 27
            "Feuer dr\u00fccken zum Starten", // 28
            "Pausiert", // 29
            "Training", // 30
            "Von vorn beginnen", // 31
            "OK", // 32
            "Highscore", // 33
            "Spiel beenden?", // 34
            "Punkte", // 35
            "Level neu starten", // 36
            "Ton einschalten?", // 37
            "Ton an", // 38
            "Gesamt", // 39
            "Neues Spiel starten? Der bisherige Fortschritt geht verloren.", // 40
            "Bitte warten", // 41
            "Spielen", // 42
            "Spiel vorbei", // 43
            "Gut gemacht!", // 44
            "Zeit abgelaufen!", // 45
            "Spieler", // 46
            "Bomben", // 47
            "Flamme", // 48
            "Tempo", // 49
            "Zeit", // 50
            "Siege", // 51
            "Level", // 52
            "Gesperrt", // 53
            "Freigeschaltet", // 54
            "Punkte senden", // 55
            "Punktzahl online senden? Das Spiel wird beendet.", // 56
            "W\u00e4hlen", // 57
            "Zur\u00fcck", // 58
            "Ton", // 59
            "-", // 60
            "//", // 61
            "////", // 62
            "//////", // 63
            "Linke Softtaste dr\u00fccken, um die Punkte zu senden", // 64
            "Neuer Rekord!", // 65
            "Viel Gl\u00fcck!", // 66
            "Highscore", // 67
            "Bitte schlie\u00dfe den Slider, um das Spiel fortzusetzen.", // 68
        },
        {
            "Spreng dir den Weg durch",
            "drei Level mit je zwei",
            "Abschnitten.",
            "Besiege alle Gegner, um",
            "einen Abschnitt zu schaffen.",
            "In Bl\u00f6cken stecken Boni:",
            "mehr Bomben, l\u00e4ngere",
            "Flammen und mehr Tempo.",
        },
        {
            "Mitwirkende",
            "",
            "Programm und Level:",
            "das Entwicklerteam.",
            "Platzhalter-Grafik und -Ton",
            "entstehen beim Bauen.",
            "",
            "Danke f\u00fcrs Spielen!",
        },
        {"Punkte", "Bomben", "Flamme", "Tempo", "Zeit", "Abschnitt"},
        {"Freies Spiel", "Neues Spiel", "Fortsetzen", "Nochmal versuchen?"},
        {
            "Runde", // 0
            "Spieler", // 1
            "gewinnt die Runde!", // 2
            "Spiel vorbei - niemand gewinnt!", // 3
            "ist der Champion!", // 4
            "Bonus", // 5
            "Treffer", // 6
            "Treffer-Fehlw\u00fcrfe", // 7
            "Level geschafft!", // 8
            "Gl\u00fcckwunsch! Du hast das Spiel durchgespielt!", // 9
            "Zeit abgelaufen!", // 10
            "Abschnitt", // 11
            "Abschnitt geschafft! Weiter zum n\u00e4chsten Abschnitt.", // 12
            "Level", // 13
        },
        {"Siege", "Zeitlimit", "Gegner", "Schwierigkeit", "Leicht", "Normal", "Schwer"},
        {"\u00dcber das Spiel", "Info", "Mitwirkende"},
        {
            "Pfeiltasten oder 2/4/6/8:",
            "bewegen.",
            "Feuer oder 5: Bombe legen.",
            "Softtasten: Pausenmen\u00fc.",
            "",
            "Eine Bombe explodiert nach",
            "kurzer Zeit. Halte dich von",
            "den Flammen fern!",
        },
    };
}
