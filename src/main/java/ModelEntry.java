/**
 * One track record of /shaders (read by ShaderBase.loadShaders): a type byte and a list of key
 * times in milliseconds, stored as an unsigned short count followed by that many shorts.
 */
public final class ModelEntry {
    int type;
    short[] keys;

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the offset just past the record: two keys take 2 + 4 bytes.
     */
    public int readParams(byte[] data, int offset) {
        this.keys = ByteUtil.readShortArray(data, offset);
        // The unsigned short count takes 2 bytes and each key 2 more, so the next record starts
        // right after the last key.
        return offset + 2 + 2 * this.keys.length;
    }
}
