/*
 * Draws a block of up to three textured quads, one per set bit in the low three bits of sideFlags,
 * blended additively. readParams fills the fields from tagged bytes. init, which apply runs on
 * first use, turns the fields into an M3G vertex buffer, strip array and appearance, and sets the
 * bounding radius. apply moves the center by the scene pose, culls with a radius scaled by the
 * scene scale, and renders.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class TriangleBlock extends ShaderBase {
   /**
    * The scratch vectors are static and shared by every instance; init uses A, B and C as the face
    * axes, and apply uses A for the moved center.
    */
   private static Vec3 scratchC = new Vec3();
   private static Vec3 scratchB = new Vec3();
   private static Vec3 scratchA = new Vec3();
   private static Vec3 scratchBounds = new Vec3();

   // properties
   private int textureId;
   private int cellStartU;
   private int cellStartV;
   private int cellCols;
   private int cellRows;
   private FaceBuilder faceBuilder = new FaceBuilder();
   private int sideFlags;
   private float halfWidth = 1f;
   private float halfHeight = 1f;
   private float halfDepth = 1f;
   private Vec3 center = new Vec3();

   // derived data
   private Texture2D texture;
   private Appearance appearance;
   private VertexBuffer vertices;
   private TriangleStripArray strips;
   private float radius;

   /**
    * Reads a short count, then that many descriptors, each an id byte followed by its value.
    * Example: a count of 2, then id 0 with a texture byte and id 6 with a 4-byte float, uses 9
    * bytes, and the returned offset points past them. Fields left unset keep their defaults.
    */
   public final int readParams(byte[] data, int off) {
      int numDescriptors = ByteUtil.readShort(data, off);
      off += 2;
      for (; --numDescriptors >= 0; ) {
         byte descId;
         switch (descId = data[off++]) {
            case 0:
               textureId = ByteUtil.readByte(data, off);
               off++;
               break;
            case 1:
               cellStartU = ByteUtil.readShort(data, off);
               off += 2;
               break;
            case 2:
               cellStartV = ByteUtil.readShort(data, off);
               off += 2;
               break;
            case 3:
               cellCols = ByteUtil.readShort(data, off);
               off += 2;
               break;
            case 4:
               cellRows = ByteUtil.readShort(data, off);
               off += 2;
               break;
            case 5:
               sideFlags = ByteUtil.readByte(data, off);
               off++;
               break;
            case 6:
               halfWidth = ByteUtil.readFloat(data, off);
               off += 4;
               break;
            case 7:
               halfHeight = ByteUtil.readFloat(data, off);
               off += 4;
               break;
            case 8:
               halfDepth = ByteUtil.readFloat(data, off);
               off += 4;
               break;
            case 9:
               center.x = ByteUtil.readFloat(data, off);
               off += 4;
               break;
            case 10:
               center.y = ByteUtil.readFloat(data, off);
               off += 4;
               break;
            case 11:
               center.z = ByteUtil.readFloat(data, off);
               off += 4;
               break;
            default:
               // An unknown id throws, because the length of its value, and so the next offset,
               // cannot be known.
               throw new IllegalArgumentException();
         }
      }
      return off;
   }

   public final void init() {
      texture = getTexture(textureId);
      CompositingMode mode = new CompositingMode();
      // The block is added onto the scene without depth testing or depth writes.
      mode.setBlending(CompositingMode.ALPHA_ADD);
      mode.setDepthTestEnable(false);
      mode.setDepthWriteEnable(false);
      appearance = new Appearance();
      appearance.setTexture(0, texture);
      appearance.setPolygonMode(backCullMode);
      appearance.setCompositingMode(mode);
      this.vertices = new VertexBuffer();
      this.vertices.setDefaultColor(-65536);
      // Counts the set bits among the low three bits; e.g. sideFlags 5 gives 2 faces, each with 4
      // vertices.
      int faceCount = (this.sideFlags & 1) + (this.sideFlags >> 1 & 1) + (this.sideFlags >> 2 & 1);
      short[] positions = new short[faceCount * 4 * 3];
      short[] texCoords = new short[faceCount * 4 * 2];
      Vec3 cornerA = scratchA;
      Vec3 cornerB = scratchB;
      Vec3 cornerC = scratchC;
      this.faceBuilder.setAxes(cornerA, cornerB, cornerC);
      Vec3 bounds = scratchBounds;
      ByteUtil.setRange(bounds, Math.min(Math.min(this.center.x - this.halfWidth, this.center.y - this.halfHeight), this.center.z - this.halfDepth), Math.max(Math.max(this.center.x + this.halfWidth, this.center.y + this.halfHeight), this.center.z + this.halfDepth));
      // Example: half sizes 1, 2 and 0.5 give a radius of 2 × √2 ≈ 2.83.
      this.radius = Math.max(Math.max(this.halfWidth, this.halfHeight), this.halfDepth);
      this.radius *= (float) Math.sqrt(2.0D);
      int quadIndex = 0;
      // quadIndex puts each enabled face in the next free slot, so faces stay packed whatever bits
      // are set.
      if ((this.sideFlags & 1) != 0) {
         quadIndex++;
         buildQuad(positions, 0, cornerA, cornerB, this.center, this.halfWidth, this.halfHeight, bounds);
      }
      if ((this.sideFlags & 2) != 0) {
         buildQuad(positions, quadIndex++, cornerA, cornerC, this.center, this.halfWidth, this.halfDepth, bounds);
      }
      if ((this.sideFlags & 4) != 0) {
         buildQuad(positions, quadIndex, cornerB, cornerC, this.center, this.halfHeight, this.halfDepth, bounds);
      }
      VertexArray array = new VertexArray(faceCount * 4, 3, 2);
      array.set(0, faceCount * 4, positions);
      setPositions(this.vertices, array, bounds);
      Image2D image = this.texture.getImage();
      // buildUvGrid fills the texture coordinates, and its result becomes the texcoord scale.
      float uvScale = buildUvGrid(texCoords, 0, faceCount, image.getWidth(), image.getHeight(), this.cellStartU, this.cellStartV, this.cellCols, this.cellRows);
      array = new VertexArray(faceCount * 4, 2, 2);
      array.set(0, faceCount * 4, texCoords);
      this.vertices.setTexCoords(0, array, uvScale, null);
      this.strips = createStrip(faceCount);
   }

   public final void apply(Scene3D scene) {
      Vec3 scratchCenter = scratchA;
      scratchCenter.transform(scene.pose, center);
      // init computes the radius that the culling reads.
      if (vertices == null) {
         init();
      }
      // The radius is multiplied by the scene scale to match the moved center.
      if (!Renderer.instance.isSphereVisible(scratchCenter, scene.scale * radius)) {
         return;
      }
      Graphics3D graphics3D = Renderer.graphics3D;

      // Only blocks that pass culling reach the update and the draw.
      scene.update(scene.getTranslation());
      setTransform(sharedTransform, scene.pose);

      graphics3D.render(vertices, strips, appearance, sharedTransform);
   }
}
