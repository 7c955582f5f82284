/*
 * Reads a packed resource file in which an unsigned 16-bit count is followed by one 4-byte length
 * per entry and then every entry's bytes back to back. The constructor records each entry's size
 * and absolute offset. get loads one entry on demand by skipping to its offset, while preloadAll
 * marks every entry and loadPending streams through the file once. Both paths turn bytes into
 * objects with createObject according to kind and keep them in cache, so later requests return the
 * stored object.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class ResourceBundle {
    private String path;
    /**
     * 1 builds an M3G World and 2 a Texture2D; any other value yields null for every entry.
     */
    private int kind;
    /**
     * Marks entries loadPending should build; in this class only preloadAll sets it.
     */
    private boolean[] wanted;
    private int[] sizes;
    private int[] offsets;
    private Object[] cache;

    public ResourceBundle(String path, int kind) {
        this.path = path;
        this.kind = kind;
        readIndex();
    }

    private void readIndex() {
        DataInputStream in;
        InputStream stream = getClass().getResourceAsStream(this.path);
        try {
            in = new DataInputStream(stream);
            int count = in.readUnsignedShort();
            this.wanted = new boolean[count];
            this.sizes = new int[count];
            this.offsets = new int[count];
            this.cache = new Object[count];
            // Data starts after the 2-byte count and the 4-byte lengths; e.g. sizes 10, 0, 20 give
            // offsets 14, 24, 24.
            int dataOffset = 2 + (count * 4);
            for (int i = 0; i < count; i++) {
                int len = in.readInt();
                this.sizes[i] = len;
                this.offsets[i] = dataOffset;
                dataOffset += len;
            }
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e2) {
            }
        }
    }

    public void preloadAll() {
        int count = this.sizes.length;
        for (int i = 0; i < count; i++) {
            this.wanted[i] = true;
        }
        loadPending();
    }

    private void loadPending() {
        int total = this.sizes.length;
        int pending = 0;
        // Only the largest pending entry sizes the buffer, so one array serves every read; if
        // nothing is pending, the file is not opened.
        int maxSize = 0;
        for (int i = 0; i < total; i++) {
            int len = this.sizes[i];
            if (len > 0 && this.wanted[i] && this.cache[i] == null) {
                pending++;
                maxSize = Math.max(maxSize, len);
            }
        }
        if (maxSize == 0) {
            return;
        }
        InputStream file = getClass().getResourceAsStream(this.path);
        DataInputStream in = new DataInputStream(file);
        try {
            // Moves past the header so the stream sits at the first entry.
            in.skipBytes(2 + (total * 4));
        } catch (Exception e) {
        }
        try {
            byte[] buf = new byte[maxSize];
            for (int i = 0; i < total; i++) {
                DebugLayers.onLoadStep();
                int len = this.sizes[i];
                // Zero-length entries take no bytes, so nothing is read or skipped; entries not
                // wanted are skipped by their size so later ones stay aligned.
                if (len != 0) {
                    if (this.wanted[i] && this.cache[i] == null) {
                        in.readFully(buf, 0, len);
                        GameView.tickIfLoading();
                        this.cache[i] = createObject(i, buf, 0, len);
                        GameView.tickIfLoading();
                        pending--;
                        // Stops reading once the last pending entry is built.
                        if (pending == 0) {
                            break;
                        }
                    } else {
                        in.skipBytes(len);
                    }
                }
            }
        } catch (Exception e2) {
        }
        // A failed read ends the pass, and slots still null are tried again by get.
        try {
            file.close();
        } catch (Exception e3) {
        }
    }

    public Object get(int index) {
        Object existing = this.cache[index];
        if (existing != null) {
            return existing;
        }
        InputStream in = null;
        try {
            int len = this.sizes[index];
            if (len == 0) {
                return null;
            }
            int offset = this.offsets[index];
            in = getClass().getResourceAsStream(this.path);
            // skip may move fewer bytes than asked, so it loops until the offset is reached; a
            // call that moves nothing is taken as end of file.
            int remaining = offset;
            while (remaining > 0) {
                int n = (int) in.skip(remaining);
                if (n <= 0) {
                    throw new EOFException();
                }
                remaining -= n;
            }
            byte[] buf = new byte[len];
            readFully(in, buf, 0, len);
            in.close();
            Object constructed = createObject(index, buf, 0, len);
            GameView.tickIfLoading();
            this.cache[index] = constructed;
            return constructed;
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e2) {
            }
            this.cache[index] = null;
            return null;
        }
    }

    private static void readFully(InputStream in, byte[] buf, int offset, int len) throws IOException {
        if (len < 0) {
            throw new IndexOutOfBoundsException();
        }
        int pos = 0;
        // read may return fewer bytes than requested, so it loops, and -1 means the stream ended
        // early.
        while (pos < len) {
            int n = in.read(buf, pos + offset, len - pos);
            if (n < 0) {
                throw new EOFException();
            }
            pos += n;
        }
    }

    private Object createObject(int index, byte[] buf, int offset, int len) {
        Texture2D texture;
        try {
            switch (this.kind) {
                case 1:
                    new StringBuffer().append("Resource bundle is too small for containing requested model #").append(index).toString();
                    // Of the loaded root objects, only the first World is returned and other types
                    // are dropped.
                    Object3D[] objects = Loader.load(buf, offset);
                    for (int i = 0; i < objects.length; i++) {
                        if (objects[i] instanceof World) {
                            return objects[i];
                        }
                    }
                    return null;
                case 2:
                    Image src = Image.createImage(buf, 0, len);
                    // The format code read from the bytes picks the Image2D format that the log
                    // labels RGB (99) or RGBA (100); unknown codes keep 99.
                    int format = ByteUtil.readFormat(buf, offset, len);
                    int imageFormat = 99;
                    switch (format) {
                        case 0:
                            imageFormat = 99;
                            System.out.println("ResourceBundle.createImage2D() RGB");
                            break;
                        case 1:
                            imageFormat = 100;
                            System.out.println("ResourceBundle.createImage2D() RGBA");
                            break;
                    }
                    texture = new Texture2D(new Image2D(imageFormat, src));
                    texture.setBlending(228);
                    return texture;
                default:
                    return null;
            }
        } catch (Exception e) {
            // Decoding errors give null, which both callers store as an unloaded slot.
            return null;
        }
    }
}
