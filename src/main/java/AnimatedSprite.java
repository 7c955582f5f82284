/*
 * Merges many small meshes into one vertex buffer and one triangle strip list drawn with a single
 * texture, which can be animated by shifting the texture translation once per frame. appendMesh
 * turns each mesh by a quarter-turn step, offsets it, grows the arrays, stitches its strip onto
 * the previous ones and widens an axis-aligned box. init must follow the last append: it copies
 * the arrays into M3G objects and derives a bounding sphere from the box. apply runs init on first
 * use, culls by that sphere, advances the animation, draws, then clears the texture translation.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class AnimatedSprite extends ShaderBase {
   private static int maxVertices = 60;   // initial capacity of the position and texcoord arrays
   private static int maxStrips = 30;   // initial capacity of the strip index array
   private static int vertexGrow = 30;   // growth step of the position and texcoord arrays
   private static int indexGrow = 30;   // growth step of the strip index array

   /**
    * Shared by every instance; init uses it as the center-to-corner extent.
    */
   private static Vec3 scratchVector2 = new Vec3();

   // derived data
   private Appearance appearance;
   private VertexBuffer vertexBuffer;
   private TriangleStripArray strips;

   // properties
   private short[] positions = new short[maxVertices];
   private short[] texCoords = new short[maxVertices];
   private int[] stripIndices = new int[maxStrips];
   /**
    * Counts strip indices, including the two stitch slots added for each appended mesh.
    */
   private short stripIndexCount = 0;
   /**
    * Counts shorts, three per vertex, so vertexCount / 3 is the vertex count; e.g. 12 means 4
    * vertices, and the next mesh's strip indices are shifted by 4.
    */
   private short vertexCount = 0;
   private float scale;
   private float uvScale;
   private Texture2D texture;
   public Vec3 boundsMin = new Vec3();
   public Vec3 boundsMax = new Vec3();
   private Vec3 boundsCenter = new Vec3();  // derived
   private float boundsRadius;   // derived
   private short[] frames;  // format: {_, _, frameTime, numFrames, frame0X, frame0Y, frame1X, frame1Y, ...}
   private int currentFrame;
   private int currentFrameTime;
   private boolean looping;
   private boolean ended;
   private int width, height;
   private boolean paused = false;

   //--------------------------------------------------------------------------
   public final void setAnimation(short[] frames, boolean loop) {
      // The array is kept by reference, and playback restarts at frame 0 with the ended state
      // cleared.
      this.frames = frames;
      currentFrame = 0;
      currentFrameTime = 0;
      looping = loop;
      ended = false;
   }

   public final void setPaused(boolean p) {
      paused = p;
   }

   public AnimatedSprite(float worldScale, float uvScale, Texture2D texture) {
      this.scale = worldScale;
      this.uvScale = uvScale;
      this.texture = texture;
      // The box starts inverted, so the first appended mesh's extents replace every component.
      boundsMin.set(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
      boundsMax.set(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
   }

   //--------------------------------------------------------------------------
   public final void appendMesh(short[] meshPositions, short[] meshTexCoords, int[] meshStrip, Vec3 meshMin, Vec3 meshMax, float offsetX, float offsetY, byte rotation) {
      // Two extra slots are reserved for the stitch indices that join this strip to the previous
      // one.
      int required = stripIndexCount + 2 + meshStrip.length;
      if (stripIndices.length < required) {
         int newSize;
         // The size grows in whole steps from the current length; e.g. length 30 with 75 required
         // gives 60, then 90.
         for (newSize = stripIndices.length + indexGrow; newSize < required; newSize += indexGrow) {
         }
         int[] grownIndices = new int[newSize];
         System.arraycopy(stripIndices, 0, grownIndices, 0, stripIndexCount);
         stripIndices = grownIndices;
      }
      // texCoords grows to the same length as positions, which is more than enough, since it needs
      // two shorts per vertex against three.
      required = vertexCount + meshPositions.length;
      if (positions.length < required) {
         int newSize;
         for (newSize = positions.length + vertexGrow; newSize < required; newSize += vertexGrow) {
         }
         short[] grownPositions = new short[newSize];
         short[] grownTexCoords = new short[newSize];
         System.arraycopy(positions, 0, grownPositions, 0, vertexCount);
         System.arraycopy(texCoords, 0, grownTexCoords, 0, vertexCount);
         positions = grownPositions;
         texCoords = grownTexCoords;
      }
      int xFromX;
      int yFromY;
      int xFromY;
      int yFromX;
      // Quarter turns counterclockwise: 1 maps (x, y) to (-y, x), 2 to (-x, -y) and 3 to (y, -x).
      switch (rotation) {
         case 0:
            yFromX = 0;
            xFromY = 0;
            xFromX = 1;
            yFromY = 1;
            break;
         case 1:
            yFromX = 1;
            xFromY = -1;
            xFromX = 0;
            yFromY = 0;
            break;
         case 2:
            yFromX = 0;
            xFromY = 0;
            xFromX = -1;
            yFromY = -1;
            break;
         case 3:
            yFromX = -1;
            xFromY = 1;
            xFromX = 0;
            yFromY = 0;
            break;
         default:
            // The default case throws the checked Exception undeclared, through rethrow.
            throw rethrow(new Exception("MergeShader: invalid rotation index " + rotation + ", valid are (0..3)"));
      }
      // Positions are scaled by scale in init, so the world offsets are divided first; e.g. scale
      // 0.5 and offsetX 3 add 6 units, and the short cast truncates toward zero.
      float offsetU = offsetX / scale;
      float offsetV = offsetY / scale;
      int src = 0;
      for (int dst = vertexCount; src < meshPositions.length; dst += 3) {
         positions[dst] = (short) (meshPositions[src + 0] * xFromX + meshPositions[src + 1] * xFromY + offsetU);
         positions[dst + 1] = (short) (meshPositions[src + 0] * yFromX + meshPositions[src + 1] * yFromY + offsetV);
         // Depth is copied unturned, as the turn is only in the x-y plane.
         positions[dst + 2] = meshPositions[src + 2];
         src += 3;
      }
      // Texture coordinates take two shorts per vertex; after 12 position shorts (4 vertices) this
      // mesh's start at index 8.
      System.arraycopy(meshTexCoords, 0, texCoords, 2 * (vertexCount / 3), meshTexCoords.length);
      if (stripIndexCount > 0) {
         // Repeating the last old index and then the new first index yields zero-area triangles,
         // so both strips render as one strip.
         stripIndices[stripIndexCount] = stripIndices[stripIndexCount - 1];   // degenerate triangle
         stripIndices[stripIndexCount + 1] = (short) (meshStrip[0] + vertexCount / 3);   // degenerate triangle
      }
      for (int i = 0; i < meshStrip.length; i++) {
         // Mesh-local indices are shifted by the number of vertices already stored.
         stripIndices[stripIndexCount + 2 + i] = meshStrip[i] + vertexCount / 3;
      }
      stripIndexCount += meshStrip.length + 2;
      vertexCount += meshPositions.length;
      // Bounds use meshMin and meshMax turned like the positions and shifted by the world offset.
      float x = Math.min(meshMin.x * xFromX + meshMin.y * xFromY, meshMax.x * xFromX + meshMax.y * xFromY) + offsetX;
      float y = Math.min(meshMin.x * yFromX + meshMin.y * yFromY, meshMax.x * yFromX + meshMax.y * yFromY) + offsetY;
      if (x < boundsMin.x) {
         boundsMin.x = x;
      }
      if (y < boundsMin.y) {
         boundsMin.y = y;
      }
      // Depth is not turned, so the raw z extents apply.
      if (meshMin.z < boundsMin.z) {
         boundsMin.z = meshMin.z;
      }
      // Example: rotation 1 with meshMin (0,0) and meshMax (2,4) gives x from -y as 0 and -4, so x
      // spans -4..0, and y from x spans 0..2.
      x = Math.max(meshMin.x * xFromX + meshMin.y * xFromY, meshMax.x * xFromX + meshMax.y * xFromY) + offsetX;
      y = Math.max(meshMin.x * yFromX + meshMin.y * yFromY, meshMax.x * yFromX + meshMax.y * yFromY) + offsetY;
      if (x > boundsMax.x) {
         boundsMax.x = x;
      }
      if (y > boundsMax.y) {
         boundsMax.y = y;
      }
      if (meshMax.z > boundsMax.z) {
         boundsMax.z = meshMax.z;
      }
   }

   //--------------------------------------------------------------------------
   public final void init() {
      // Later appends are never drawn, since apply calls init only while vertexBuffer is null.
      CompositingMode mode = new CompositingMode();
      mode.setBlending(CompositingMode.REPLACE);
      mode.setDepthTestEnable(true);
      mode.setDepthWriteEnable(true);
      appearance = new Appearance();
      appearance.setTexture(0, texture);
      appearance.setPolygonMode(cullFrontMode);
      appearance.setCompositingMode(mode);
      // advanceAnimation divides pixel frame offsets by these sizes.
      this.width = texture.getImage().getWidth();
      this.height = texture.getImage().getHeight();
      // The sphere is centered on the box and reaches its corners; e.g. min (0,0,0) and max
      // (2,2,1) give center (1,1,0.5) and radius 1.5.
      boundsCenter.add(boundsMin, boundsMax);
      boundsCenter.scale(boundsCenter, 0.5F);
      Vec3 extent = scratchVector2;
      extent.sub(boundsCenter, boundsMin);
      boundsRadius = (float) Math.sqrt(extent.x * extent.x + extent.y * extent.y + extent.z * extent.z);
      // vertexCount / 3 vertices, each with three 2-byte components taken from the short array.
      VertexArray positionArray = new VertexArray(vertexCount / 3, 3, 2);
      positionArray.set(0, vertexCount / 3, positions);
      VertexArray texCoordArray = new VertexArray(vertexCount / 3, 2, 2);
      texCoordArray.set(0, vertexCount / 3, texCoords);
      vertexBuffer = new VertexBuffer();
      vertexBuffer.setPositions(positionArray, scale, null);
      vertexBuffer.setTexCoords(0, texCoordArray, uvScale, null);
      // All stitched meshes form one strip of stripIndexCount indices.
      strips = new TriangleStripArray(stripIndices, new int[]{stripIndexCount});
   }

   public final void resetTextureOffset() {
      if (texture != null) {
         texture.setTranslation(0.0F, 0.0F, 0.0F);
      }
   }

   public final void apply(Scene3D scene) {
      if (vertexBuffer == null) {
         init();
      }
      // The cull sphere uses the stored box center, not moved by scene.pose.
      if (!Renderer.instance.isSphereVisible(boundsCenter, boundsRadius)) {
         return;
      }
      Graphics3D graphics3D = Renderer.graphics3D;
      setTransform(sharedTransform, scene.pose);
      // The frame translation is set before the draw and cleared after it, so it holds only for
      // this render call.
      if (!paused && frames != null) {
         advanceAnimation();
      }
      graphics3D.render(vertexBuffer, strips, appearance, sharedTransform);
      if (!paused && frames != null) {
         resetTextureOffset();
      }
   }

   public final boolean hasVertices() {
      if (vertexCount > 0) {
         return true;
      }
      return false;
   }

   /**
    * Subtracts whole frame durations, so a long delta skips frames instead of slowing down; past
    * the last frame it wraps when looping is set, otherwise it stops on the final frame.
    */
   public final void advanceAnimation() {
      if (frames != null) {
         if (!ended) {
            // Example: frame time 100, current time 30 and a delta of 250 give 280, which advances
            // two frames and leaves 80; with 3 frames, frame 4 wraps to 1.
            currentFrameTime += GameData.frameTime;
            if (currentFrameTime >= frames[2]) {
               int remainder = currentFrameTime - frames[2];
               currentFrame++;
               while (remainder >= frames[2]) {
                  remainder -= frames[2];
                  currentFrame++;
               }
               currentFrameTime = remainder;
               // Without looping, the final frame is held and later calls only reapply its
               // translation.
               if (currentFrame >= frames[3]) {
                  if (looping) {
                     currentFrame %= frames[3];
                     currentFrameTime = remainder;
                  } else {
                     ended = true;
                     currentFrame = frames[3] - 1;
                  }
               }
            }
         }
         // Frame pairs start after the four header shorts; frame 2 reads indices 8 and 9.
         int frameIdx = 4 + 2 * currentFrame;
         float x = frames[frameIdx] / (float)width;
         float y = frames[frameIdx+1] / (float)height;
         texture.setTranslation(x, y, 0);
      }
   }

   // rethrows checked exceptions without declaring them
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast is erased at run time, so the original throwable is thrown unchanged, and the
      // RuntimeException return type lets callers write throw rethrow(...).
      throw (T) thrown;
   }
}
