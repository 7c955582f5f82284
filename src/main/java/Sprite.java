/**
 * Reads its settings from a packed byte array and then draws by handing the scene to another
 * shader. readParams consumes, in order, two unsigned bytes, a 2-byte-prefixed float array, two
 * more unsigned bytes, a prefixed short array, a skipped 4-byte int, a second short array and a
 * counted event list whose entries must each be type 0 followed by a 4-byte int, and it returns
 * the offset after them; any other event type throws. init must follow readParams: it scales
 * keyTable[1] by a random factor into phase and fetches the base shader and both track entries.
 */
public final class Sprite extends ShaderBase {
    private float[] weights;
    private int trackAIndex;
    private int trackBIndex;
    private short[] keyTable;
    private ModelShader effect;
    private ModelEntry trackA;
    private ModelEntry trackB;
    private int baseIndex;
    private int boneCount;
    private short[] indexTable;
    private int phase;

    static {
        new Matrix4();
    }

    public int readParams(byte[] data, int offset) {
        int pos = offset;
        this.baseIndex = ByteUtil.readUnsignedByte(data, pos);
        pos++;
        this.boneCount = ByteUtil.readUnsignedByte(data, pos);
        pos++;
        this.weights = ByteUtil.readFloatArray(data, pos);
        pos += 2 + (4 * this.weights.length);
        this.trackAIndex = ByteUtil.readUnsignedByte(data, pos);
        pos++;
        this.trackBIndex = ByteUtil.readUnsignedByte(data, pos);
        pos++;
        this.keyTable = ByteUtil.readShortArray(data, pos);
        pos += 2 + (2 * this.keyTable.length);
        ByteUtil.readInt(data, pos);
        pos += 4;
        this.indexTable = ByteUtil.readShortArray(data, pos);
        pos += 2 + (2 * this.indexTable.length);
        int eventCount = ByteUtil.readUnsignedShort(data, pos);
        pos += 2;
        while (--eventCount >= 0) {
            byte type = data[pos];
            pos++;
            switch (type) {
                case 0:
                    ByteUtil.readInt(data, pos);
                    pos += 4;
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }
        return pos;
    }

    public void init() {
        this.phase = ((FontUtil.randomInt(4) + 2) * this.keyTable[1]) / 100;
        this.effect = (ModelShader) getShader(this.baseIndex);
        this.trackA = getShaderParams(this.trackAIndex);
        this.trackB = getShaderParams(this.trackBIndex);
    }

    public void apply(Scene3D scene) {
        this.effect.apply(scene);
    }
}
