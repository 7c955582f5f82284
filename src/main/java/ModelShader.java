/*
 * Parses a binary model description into parallel arrays, binds them to M3G nodes, and renders the
 * model. The arrays hold mesh ids, per-mesh bounds and flags, per-sub-mesh appearance settings and
 * animation ranges. readParams must run before init, which looks up the world and its mesh nodes
 * by id. apply then culls against bounding spheres, builds and caches Appearance objects, applies
 * them, and renders the world with the scene pose. animateLoop and animateClamped turn an
 * animation index and elapsed time into a world time.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class ModelShader extends ShaderBase {
	// Bounding sphere of the whole model (x, y, z, radius)
	private float[] boundingSphere;
	// Model center
	private Vec3 center;
	/**
	 * Shared by every instance and overwritten on each isInsideBounds call, so its value lasts
	 * only until the next call.
	 */
	private static Vec3 scratchVector3 = new Vec3();

	// MeshesSection (Object3D)
	private int modelId;
	/**
	 * EMPTY gives length 0 before readParams, so init and apply loop zero times over meshes or
	 * sub-meshes that were never read.
	 */
	private int[] meshIds = EMPTY;
	private float[][] meshBounds;
	private int[] meshFlags;

	// SubMeshSection (Mesh -> Appearance)
	private int[] nodeIndices = EMPTY;
	private int[] subMeshIndices = EMPTY;
	private int[] cullModes = EMPTY;
	private int[] blendModes = EMPTY;
	private int[] perspectiveFlags = EMPTY;
	private int[] vertexColors = EMPTY;
	private int[] textureIndices = EMPTY;

	// AnimationSection (AnimationController)
	private int[] animStarts;
	private int[] animLengths;

	// Setup (0 = CCW, 1 = CW once read)
	private int winding = PolygonMode.WINDING_CCW;
	/**
	 * Bit i enables mesh i, and -1 sets every bit. Java's 1 << i uses i mod 32, so index 32 tests
	 * the same bit as index 0.
	 */
	private int visibilityMask = -1;
	private int appearanceMask = -1;
	private World world;
	private Node[] meshNodes;
	private Appearance[] appearances;
	/**
	 * Both flags are set by init and cleared by the first apply that passes the whole-model cull.
	 */
	private boolean appearancesPending;
	private boolean appearancesDirty;

	private static final int[] EMPTY = {};

	/**
	 * Reads the model description and returns the position after it.
	 */
	public final int readParams(byte[] in, int pos) {
		// The two leading bytes are skipped, not read.
		pos += 2;
		modelId = ByteUtil.readInt(in, pos);
		pos += 4;
		int n = ByteUtil.readShort(in, pos);
		System.out.println("ModelShader.loadModel() model " + modelId + " attributes = " + n);
		pos += 2;
		byte id;

		// Setup attributes
		while (--n >= 0) {
			// Each attribute is a one-byte id followed by its payload, and any id not handled here
			// throws.
			switch (id = in[pos++]) {
			case 0: // boundingSphere
				boundingSphere = ByteUtil.readFloatArray(in, pos);
				// The array takes a 2-byte prefix plus 4 bytes per float, so a 4-float sphere
				// advances pos by 18.
				pos += 2 + 4 * boundingSphere.length;
				break;
			case 1: // center
				float[] q = ByteUtil.readFloatArray(in, pos);
				center = new Vec3(q[0], q[1], q[2]);
				pos += 2 + 4 * q.length;
				break;
			case 2: // winding
				// Only 0 or 1 is accepted; apply maps them to the CCW and CW winding constants.
				if (in[pos] == 0) {
					winding = 0;
				} else if (in[pos] == 1) {
					winding = 1;
				} else {
					throw new IllegalArgumentException("Winding value is nor 0 (CCW) nor 1 (CW)");
				}
				pos++;
				break;
			default:
				throw new IllegalArgumentException("id=" + id);
			}
		}

		n = ByteUtil.readShort(in, pos);
		pos += 2;
		meshIds = new int[n];
		meshBounds = new float[n][];
		meshFlags = new int[n];
		for (int i = 0; i < n; i++) {
			// Each reader returns the position just past its entry, so entries must be read in
			// order.
			pos = readMesh(i, in, pos);
		}
		n = ByteUtil.readShort(in, pos);
		pos += 2;
		// With a count of 0 the sub-mesh arrays stay EMPTY, and apply's appearance loop does
		// nothing.
		if (n > 0) {
			nodeIndices = new int[n];
			subMeshIndices = new int[n];
			cullModes = new int[n];
			blendModes = new int[n];
			perspectiveFlags = new int[n];
			vertexColors = new int[n];
			textureIndices = new int[n];
			for (int i = 0; i < n; i++) {
				pos = readSubMesh(i, in, pos);
			}
		}
		n = ByteUtil.readShort(in, pos);
		pos += 2;
		if (n > 0) {
			animStarts = new int[n];
			animLengths = new int[n];
			for (int i = 0; i < n; i++) {
				int from = ByteUtil.readInt(in, pos);
				pos += 4;
				int to = ByteUtil.readInt(in, pos);
				pos += 4;
				// skipped field
				pos += 2;
				// Frame numbers are scaled by 40 and the range includes both ends. For example,
				// from=2 and to=5 gives start 80 and length 160.
				animStarts[i] = from * 40;
				animLengths[i] = 40 * (to - from + 1);
			}
		}
		return pos;
	}

	private int readMesh(int index, byte[] in, int pos) {
		meshIds[index] = ByteUtil.readInt(in, pos);
		pos += 4;
		int n = ByteUtil.readShort(in, pos);
		pos += 2;
		byte id;
		while (--n >= 0) {
			switch (id = in[pos++]) {
			case 0: // boundingSphere
				meshBounds[index] = ByteUtil.readFloatArray(in, pos);
				pos += 2 + 4 * meshBounds[index].length;
				break;
			case 1: // flags
				meshFlags[index] = ByteUtil.readShort(in, pos);
				pos += 2;
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		return pos;
	}

	private int readSubMesh(int index, byte[] in, int pos) {
		// Set defaults
		cullModes[index] = 1;
		blendModes[index] = 0;
		vertexColors[index] = 0xFFFFFFFF;
		textureIndices[index] = -1;

		// Node index, 0xFF means the whole world
		nodeIndices[index] = ByteUtil.readUnsignedByte(in, pos);
		pos++;

		int n = ByteUtil.readShort(in, pos);
		pos += 2;
		byte id;
		while (--n >= 0) {
			switch (id = in[pos++]) {
			case 0:
				subMeshIndices[index] = ByteUtil.readUnsignedByte(in, pos);
				pos++;
				break;
			case 1: // cullMode
				cullModes[index] = ByteUtil.readUnsignedByte(in, pos);
				pos++;
				break;
			case 2: // blendMode
				blendModes[index] = ByteUtil.readUnsignedByte(in, pos);
				pos++;
				break;
			case 3: // perspectiveCorrectionFlag
				perspectiveFlags[index] = ByteUtil.readUnsignedByte(in, pos);
				pos++;
				break;
			case 4: // vertexColor
				vertexColors[index] = ByteUtil.readInt(in, pos);
				pos += 4;
				break;
			case 5: // textureIndex
				textureIndices[index] = ByteUtil.readUnsignedByte(in, pos);
				pos++;
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
		return pos;
	}

	public final void init() {
		// Relies on modelId and meshIds from readParams. Node lookups are stored as returned, with
		// no null check.
		world = ShaderBase.getWorld(modelId);

		int n = meshIds.length;
		meshNodes = new Node[n];
		for (int i = 0; i < n; i++) {
			Node node = ShaderBase.findNodeById(world, meshIds[i]);
			// debug message, not printed
			new StringBuffer().append("missing mesh ").append(i).append(" id=").append(meshIds[i]).toString();
			meshNodes[i] = node;
		}

		// One cache slot per sub-mesh entry, filled lazily by apply.
		appearances = new Appearance[nodeIndices.length];
		appearancesPending = true;
		appearancesDirty = true;
	}

	private static boolean isInsideBounds(Matrix4 pose, float scale, float[] bounds) {
		Vec3 center = scratchVector3;
		center.set(bounds[0], bounds[1], bounds[2]);
		// The center is transformed in place by the pose, and the radius is multiplied by scale,
		// which assumes uniform scaling.
		center.transform(pose, center);
		float radius = scale * bounds[3];
		return Renderer.instance.isSphereVisible(center, radius);
	}

	/**
	 * apply
	 * @param scene
	 */
	public final void apply(Scene3D scene) {
		float scale = scene.scale;
		Matrix4 pose = scene.pose;

		// A model outside the view returns before any state changes, so pending and dirty work
		// waits for a later visible call.
		if ((boundingSphere != null) && (!isInsideBounds(pose, scale, boundingSphere))) {
			return;
		}

		if (appearancesPending) {
			appearancesPending = false;
			int n = meshIds.length;
			for (int i = 0; i < n; i++) {
				boolean isVisible = (visibilityMask & (1 << i)) != 0;
				meshNodes[i].setRenderingEnable(isVisible);
			}
		}

		if (appearancesDirty) {
			appearancesDirty = false;
			int n = nodeIndices.length;
			for (int index = 0; index < n; index++) {
				int nodeIndex = nodeIndices[index];
				// The world is a Group, so applyAppearance recurses through every node under it.
				Node node = world; // 0xFF means apply to world
				if (nodeIndex != 0xFF) {
					node = meshNodes[nodeIndex];
				}
				if ((appearanceMask & (1 << index)) == 0) {
					continue;
				}

				int subMeshIndex = subMeshIndices[index];

				int color = vertexColors[index];

				Appearance appearance;
				// An appearance is created only the first time its entry is applied and is reused
				// afterwards.
				if (appearances[index] != null) {
					appearance = appearances[index];
				} else {
					appearance = new Appearance();
					PolygonMode polygonMode = new PolygonMode();
					CompositingMode compositingMode = new CompositingMode();

					// Cull values other than 0 and 1 leave the PolygonMode default.
					switch (cullModes[index]) {
					case 0:
						polygonMode.setCulling(PolygonMode.CULL_NONE);
						break;
					case 1:
						polygonMode.setCulling(PolygonMode.CULL_BACK);
						break;
					}

					switch (winding) {
					case 0:
						polygonMode.setWinding(PolygonMode.WINDING_CCW);
						break;
					case 1:
						polygonMode.setWinding(PolygonMode.WINDING_CW);
						break;
					}

					switch (blendModes[index]) {
					case 0: // Set blend mode
						compositingMode.setBlending(CompositingMode.REPLACE);
						break;
					case 1:
						compositingMode.setBlending(CompositingMode.ALPHA_ADD);
						break;
					case 2:
						// An alpha threshold of 1 with replace blending lets only fully opaque
						// fragments through.
						compositingMode.setAlphaThreshold(1f);
						compositingMode.setBlending(CompositingMode.REPLACE);
						break;
					case 3:
						compositingMode.setBlending(CompositingMode.ALPHA);
						break;
					}
					if (perspectiveFlags[index] != 0) {
						polygonMode.setPerspectiveCorrectionEnable(true);
					}

					Texture2D texture = null;
					// With no index, or a lookup that returns null, setTexture(0, null) leaves the
					// appearance untextured.
					if (textureIndices[index] != -1) {
						texture = ShaderBase.getTexture(textureIndices[index]);
						if (texture != null) {
							texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
							texture.setBlending(Texture2D.FUNC_MODULATE);
						}
					}
					appearance.setTexture(0, texture);
					appearance.setPolygonMode(polygonMode);
					appearance.setCompositingMode(compositingMode);

					appearances[index] = appearance;
				}

				applyAppearance(node, subMeshIndex, appearance, color);
			}
		}

		// Per-mesh visibility from the mesh bounding spheres
		int n = meshIds.length;
		for (int i = 0; i < n; i++) {
			// Meshes outside the mask keep the state set earlier, and meshes without bounds are
			// never culled individually.
			if ((visibilityMask & (1 << i)) == 0) {
				continue;
			}
			float[] bounds = meshBounds[i];
			if (bounds != null) {
				boolean isVisible = isInsideBounds(pose, scale, bounds);
				meshNodes[i].setRenderingEnable(isVisible);
			}
		}
		Graphics3D graphics3D = Renderer.graphics3D;
		Transform poseTransform = ShaderBase.sharedTransform;
		// The pose is copied into the shared transform just before rendering, so the transform
		// holds this model's pose only for this call.
		ShaderBase.setTransform(poseTransform, pose);
		graphics3D.render(world, poseTransform);
	}

	private void applyAppearance(Node node, int subMeshIndex, Appearance appearance, int color) {
		// A Mesh gets the appearance at subMeshIndex plus a default vertex color, and a Group
		// passes both to each child. Other node types are ignored.
		if (node instanceof Mesh) {
			Mesh mesh = (Mesh) node;
			mesh.setAppearance(subMeshIndex, appearance);
			mesh.getVertexBuffer().setDefaultColor(color);
		} else if (node instanceof Group) {
			Group group = (Group) node;
			int n = group.getChildCount();
			for (int i = 0; i < n; i++) {
				applyAppearance(group.getChild(i), subMeshIndex, appearance, color);
			}
		}
	}

	public final int animateLoop(int animIndex, int animTime) {
		// Time wraps within the range. With start 80 and length 160, animTime 170 gives 80 + 10 =
		// 90.
		int time = animStarts[animIndex] + animTime % animLengths[animIndex];
		world.animate(time);
		return time;
	}

	public final int animateClamped(int animIndex, int animTime) {
		int start = animStarts[animIndex];
		int time;
		// Time holds at the last frame. With start 80 and length 160, any animTime of 160 or more
		// gives 239.
		if (animTime >= animLengths[animIndex]) {
			time = start + animLengths[animIndex] - 1;
		} else {
			time = start + animTime;
		}
		world.animate(time);
		return time;
	}

	public final Vec3 getCenter() {
		return center;
	}
}
