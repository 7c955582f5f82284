// Stand-in for the JSR-184 (M3G) class Loader: it checks the M3G file identifier and builds an empty World; it draws nothing.
package javax.microedition.m3g;

import java.io.IOException;

public class Loader {
    /** The 12-byte identifier that starts every M3G file. */
    private static final byte[] FILE_IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private Loader() {
    }

    /** Returns one empty World when data holds an M3G file identifier at offset; the rest is not read. */
    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (offset < 0 || offset + FILE_IDENTIFIER.length > data.length) {
            throw new IOException("not an M3G file");
        }
        for (int i = 0; i < FILE_IDENTIFIER.length; i++) {
            if (data[offset + i] != FILE_IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        return new Object3D[] {new World()};
    }
}
