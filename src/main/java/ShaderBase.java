/*
 * Base type for the game's shaders, plus shared render states, caches and geometry helpers.
 * initStates must run first: it builds the polygon and compositing modes that the appearance
 * factories use, opens the model and texture caches, and parses the "/shaders" resource into a
 * shader table and a ModelEntry table. getShader hands out shaders and runs each one's init the
 * first time its index is requested. The static helpers share scratch objects, so calls into them
 * must not overlap.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

public abstract class ShaderBase
{
	private static Vec3 scratchVertex = new Vec3();

	public static Transform sharedTransform = new Transform();

	private static final float[] scratchBias = new float[3];

	private static final float[] scratchMatrix = new float[16];

	static PolygonMode noCullMode;

	static PolygonMode backCullMode;

	static PolygonMode cullFrontMode;

	private static CompositingMode additiveNoDepth;

	private static CompositingMode depthWriteMode;

	private static CompositingMode alphaTestMode;

	private static ResourceBundle modelCache;

	private static ResourceBundle textureCache;

	private static ShaderBase[] shaders;

	private static ModelEntry[] shaderParams;

	/**
	 * One bit per shader index marks that init was attempted; Java masks shift counts to five
	 * bits, so only indices 0 to 31 get distinct bits.
	 */
	private static int initializedMask;

	/**
	 * Subclasses parse their parameters from data at offset and return the offset just past them;
	 * the base reads nothing.
	 */
	public int readParams(byte[] data, int offset)
	{
		return offset;
	}

	public void init()
	{
	}

	public void apply(Scene3D scene3D)
	{
	}

	/**
	 * Per-frame hook run by Renderer.updateLayers for every pushed node.
	 */
	public void update()
	{
	}

	public static void writeUv(short[] uvBuffer, int vertex, int u, int v)
	{
		uvBuffer[vertex * 2] = (short)u;
		uvBuffer[vertex * 2 + 1] = (short)v;
	}

	/**
	 * scale is used as a pair: x is the uniform position scale and y is the bias on all three
	 * axes; null means scale 1 without bias.
	 */
	public static void setPositions(VertexBuffer vertexBuffer, VertexArray target, Vec3 scale)
	{
		if (scale == null)
		{
			vertexBuffer.setPositions(target, 1.0f, null);
		}
		else
		{
			float uniformScale = scale.x;
			float bias = scale.y;
			scratchBias[0] = bias;
			scratchBias[1] = bias;
			scratchBias[2] = bias;
			vertexBuffer.setPositions(target, uniformScale, scratchBias);
		}
	}

	/**
	 * Writes vertices quadIndex*4 to quadIndex*4+3, each built from center by two addScaled steps
	 * with halfWidth and halfHeight signs (-,-), (+,-), (-,+), (+,+), the order a four-vertex
	 * strip from createStrip needs to cover the quad.
	 */
	public static void buildQuad(short[] vertexBuffer, int quadIndex, Vec3 right, Vec3 up, Vec3 center, float halfWidth, float halfHeight, Vec3 quantScale)
	{
		Vec3 vertex = scratchVertex;
		vertex.addScaled(right, -halfWidth, center);
		vertex.addScaled(up, -halfHeight, vertex);
		writeVertex(vertexBuffer, quadIndex * 4, vertex.x, vertex.y, vertex.z, quantScale);
		vertex.addScaled(right, halfWidth, center);
		vertex.addScaled(up, -halfHeight, vertex);
		writeVertex(vertexBuffer, quadIndex * 4 + 1, vertex.x, vertex.y, vertex.z, quantScale);
		vertex.addScaled(right, -halfWidth, center);
		vertex.addScaled(up, halfHeight, vertex);
		writeVertex(vertexBuffer, quadIndex * 4 + 2, vertex.x, vertex.y, vertex.z, quantScale);
		vertex.addScaled(right, halfWidth, center);
		vertex.addScaled(up, halfHeight, vertex);
		writeVertex(vertexBuffer, quadIndex * 4 + 3, vertex.x, vertex.y, vertex.z, quantScale);
	}

	/**
	 * UVs are in units of 1/4096 of the texture, inset one texel from each edge, and the return
	 * value is the scale that maps them back. For a 64-wide texture, column 0 with 16 columns
	 * gives u0 = 4096*1/64 = 64 and u1 = 4096*15/64 = 960. The corners built with -halfHeight get
	 * v0, which comes from the higher row index.
	 */
	public static float buildUvGrid(short[] uvBuffer, int startVertex, int quadCount, int textureWidth, int textureHeight, int column, int row, int columns, int rows)
	{
		int fixedScale = 4096;
		int u0 = fixedScale * (column + 1) / textureWidth;
		int v0 = fixedScale * (row + rows - 1) / textureHeight;
		int u1 = fixedScale * (column + columns - 1) / textureWidth;
		int v1 = fixedScale * (row + 1) / textureHeight;
		for (int i = 0; i < quadCount; i++)
		{
			writeUv(uvBuffer, i * 4, u0, v0);
			writeUv(uvBuffer, i * 4 + 1, u1, v0);
			writeUv(uvBuffer, i * 4 + 2, u0, v1);
			writeUv(uvBuffer, i * 4 + 3, u1, v1);
		}
		return 1.0f / fixedScale;
	}

	/**
	 * Three shorts per vertex; each coordinate is quantized with quantScale and then narrowed to
	 * 16 bits.
	 */
	private static void writeVertex(short[] vertexBuffer, int vertex, float x, float y, float z, Vec3 quantScale)
	{
		vertexBuffer[vertex * 3] = (short)ByteUtil.quantize(x, quantScale);
		vertexBuffer[vertex * 3 + 1] = (short)ByteUtil.quantize(y, quantScale);
		vertexBuffer[vertex * 3 + 2] = (short)ByteUtil.quantize(z, quantScale);
	}

	/**
	 * One four-vertex strip per quad, taken consecutively from vertex 0, matching buildQuad's
	 * numbering.
	 */
	public static TriangleStripArray createStrip(int quadCount)
	{
		return new TriangleStripArray(0, quadLengths(quadCount));
	}

	private static int[] quadLengths(int quadCount)
	{
		int[] lengths = new int[quadCount];
		for (int i = 0; i < quadCount; i++)
		{
			lengths[i] = 4;
		}
		return lengths;
	}

	/**
	 * Copies the top three rows and m33 in row-major order and zeroes the other bottom-row
	 * entries, so the result stays affine apart from m33.
	 */
	public static void setTransform(Transform out, Matrix4 source)
	{
		scratchMatrix[0] = source.m00;
		scratchMatrix[1] = source.m01;
		scratchMatrix[2] = source.m02;
		scratchMatrix[3] = source.m03;
		scratchMatrix[4] = source.m10;
		scratchMatrix[5] = source.m11;
		scratchMatrix[6] = source.m12;
		scratchMatrix[7] = source.m13;
		scratchMatrix[8] = source.m20;
		scratchMatrix[9] = source.m21;
		scratchMatrix[10] = source.m22;
		scratchMatrix[11] = source.m23;
		scratchMatrix[12] = 0.0f;
		scratchMatrix[13] = 0.0f;
		scratchMatrix[14] = 0.0f;
		scratchMatrix[15] = source.m33;
		out.set(scratchMatrix);
	}

	static void initStates()
	{
		backCullMode = new PolygonMode();
		backCullMode.setCulling(PolygonMode.CULL_BACK);
		backCullMode.setPerspectiveCorrectionEnable(true);
		cullFrontMode = new PolygonMode();
		cullFrontMode.setCulling(PolygonMode.CULL_FRONT);
		cullFrontMode.setPerspectiveCorrectionEnable(true);
		noCullMode = new PolygonMode();
		noCullMode.setCulling(PolygonMode.CULL_NONE);
		noCullMode.setPerspectiveCorrectionEnable(true);
		additiveNoDepth = new CompositingMode();
		additiveNoDepth.setBlending(CompositingMode.ALPHA_ADD);
		additiveNoDepth.setDepthWriteEnable(false);
		// Alpha blending with depth writes; the 0.5 alpha threshold drops nearly transparent
		// pixels so they leave no depth behind.
		depthWriteMode = new CompositingMode();
		depthWriteMode.setBlending(CompositingMode.ALPHA);
		depthWriteMode.setDepthWriteEnable(true);
		depthWriteMode.setAlphaThreshold(0.5f);
		alphaTestMode = new CompositingMode();
		alphaTestMode.setAlphaThreshold(0.5f);
		modelCache = new ResourceBundle("/models", 1);
		textureCache = new ResourceBundle("/textures", 2);
		loadShaders();
	}

	/**
	 * Layout: an unsigned short payload length, a short shader count at payload offset 2, then for
	 * each shader a type byte and a table index byte followed by parameters that the shader's
	 * readParams consumes; type 5 records go to Ground.readIndices and store nothing. A second
	 * count and its ModelEntry records follow. Any exception, an unknown type included, ends
	 * loading and keeps what was already stored, and the stream is closed either way.
	 */
	private static void loadShaders()
	{
		String path = "/shaders";
		InputStream in = ShaderBase.class.getResourceAsStream(path);
		new StringBuffer().append("missing ").append(path).toString();
		try
		{
			DataInputStream dataIn = new DataInputStream(in);
			byte[] data = new byte[dataIn.readUnsignedShort()];
			dataIn.readFully(data);
			int offset = 0;
			offset += 2;
			int resourceCount = ByteUtil.readShort(data, 2);
			offset += 2;
			shaders = new ShaderBase[4];
			for (int i = 0; i < resourceCount; i++)
			{
				int type = ByteUtil.readUnsignedByte(data, offset++);
				int resourceId = ByteUtil.readUnsignedByte(data, offset++);
				ShaderBase shader = null;
				switch (type)
				{
					case 0:
						shader = new ModelShader();
						break;
					case 1:
						shader = new TriangleBlock();
						break;
					case 2:
						shader = new TileMesh();
						break;
					case 3:
						shader = new Sprite();
						break;
					case 5:
						shader = null;
						offset = Ground.readIndices(data, offset);
						break;
					default:
						throw new IllegalStateException();
				}
				if (shader != null)
				{
					offset = shader.readParams(data, offset);
					shaders[resourceId] = shader;
				}
			}
			resourceCount = ByteUtil.readShort(data, offset);
			offset += 2;
			shaderParams = new ModelEntry[1];
			for (int i = 0; i < resourceCount; i++)
			{
				int type = ByteUtil.readUnsignedByte(data, offset++);
				int resourceId = ByteUtil.readUnsignedByte(data, offset++);
				ModelEntry entry = new ModelEntry();
				entry.setType(type);
				offset = entry.readParams(data, offset);
				shaderParams[resourceId] = entry;
			}
		}
		catch (Exception exception)
		{
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (Exception exception2)
			{
			}
		}
	}

	/**
	 * The bit is set before init and even for an empty slot, so init runs at most once per index
	 * and a null slot stays null.
	 */
	public static ShaderBase getShader(int index)
	{
		ShaderBase shader = shaders[index];
		if ((initializedMask & 1 << index) == 0)
		{
			initializedMask |= 1 << index;
			if (shader != null)
			{
				shader.init();
			}
		}
		return shader;
	}

	public static ModelEntry getShaderParams(int index)
	{
		return shaderParams[index];
	}

	public static Texture2D getTexture(int index)
	{
		return (Texture2D)textureCache.get(index);
	}

	/**
	 * Compares all direct children before descending into groups, so shallower matches win; root
	 * itself is never compared, and null means none matched.
	 */
	public static Node findNodeById(Group root, int id)
	{
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			Node child = root.getChild(i);
			if (child.getUserID() == id)
			{
				return child;
			}
		}
		for (int i = 0; i < childCount; i++)
		{
			Node child = root.getChild(i);
			if (child instanceof Group)
			{
				Node found = findNodeById((Group)child, id);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	public static World getWorld(int index)
	{
		return (World)modelCache.get(index);
	}

	/**
	 * Both factories draw both faces; this one uses the alpha blend with depth writes, and the
	 * next uses the 0.5 alpha test without blending.
	 */
	public static Appearance createAppearance(Texture2D texture)
	{
		Appearance appearance = new Appearance();
		appearance.setTexture(0, texture);
		appearance.setPolygonMode(noCullMode);
		appearance.setCompositingMode(depthWriteMode);
		return appearance;
	}

	public static Appearance createAlphaAppearance(Texture2D texture)
	{
		Appearance appearance = new Appearance();
		appearance.setTexture(0, texture);
		appearance.setPolygonMode(noCullMode);
		appearance.setCompositingMode(alphaTestMode);
		return appearance;
	}

	/**
	 * Preloads all models, then all textures, flushing DebugLayers after each pass.
	 */
	public static void flushCaches(int[] type, int[] id)
	{
		modelCache.preloadAll();
		DebugLayers.flush();
		textureCache.preloadAll();
		DebugLayers.flush();
	}

	/**
	 * Does nothing by default; AnimatedTextureShader calls it on every apply with its mirror flag.
	 */
	public void setMirrored(boolean mirrored)
	{
	}
}
