/*
 * Plays a frame animation on a wrapped sprite shader by shifting that shader's texture
 * translation, and freezes the wrapped shader's own animation. setFrames takes shorts laid out as
 * region width and height, frame duration, frame count, then one pixel-offset pair per frame. Each
 * apply may first count down a start delay. It then advances the frame clock by
 * GameData.frameTime, draws the inner shader at the current frame's offset, and sets the
 * translation back to zero afterwards.
 */
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

public final class AnimatedTextureShader extends ShaderBase
{
	private ShaderBase source = null;
	
	private short[] frameData;
	
	private int frameIndex;
	
	private int frameTime;
	
	private boolean looping;
	
	private boolean finished;
	
	private int textureWidth;
	
	private int textureHeight;
	
	private Texture2D texture;
	
	/**
	 * While above zero, apply only counts this down by GameData.frameTime and draws nothing; -1
	 * means no delay is pending.
	 */
	public int delay = -1;
	
	private boolean flipU = false;
	
	static
	{
		new Transform();
	}
	
	public AnimatedTextureShader(SpriteAnimationShader source)
	{
		this.source = source;
		source.freezeAnimation(true);
	}
	
	public final void setFrames(short[] frameData, boolean looping)
	{
		this.frameData = frameData;
		frameIndex = 0;
		frameTime = 0;
		this.looping = looping;
		finished = false;
		setFirstFrameRegion();
	}
	
	/**
	 * Reads frameData[0] and [1], so setFrames must run before init or the first apply.
	 */
	private void setFirstFrameRegion()
	{
		if (source instanceof SpriteAnimationShader)
		{
			((SpriteAnimationShader)source).setSourceRegion(0,0,frameData[0],frameData[1]);
		}
		else if (source instanceof Ground)
		{ 
			((Ground)source).setTile(0,0,frameData[0],frameData[1]);
		}
		else
		{
			new StringBuffer().append("Unsupported inner shader for AnimatedTextureShader: ").append(source.getClass().getName()).toString();
		}
	}

	public final void init()
	{
		setFirstFrameRegion();
		source.init();
		if (source instanceof SpriteAnimationShader)
		{
			textureWidth = ((SpriteAnimationShader)source).getTextureWidth();
			textureHeight = ((SpriteAnimationShader)source).getTextureHeight();
			texture = ((SpriteAnimationShader)source).getTexture();
		}
		else
		if (source instanceof Ground)
		{
			textureWidth = ((Ground)source).getTexWidth();
			textureHeight = ((Ground)source).getTexHeight();
			texture = ((Ground)source).getTexture();
		}
		else
		{
			new StringBuffer().append("Unsupported inner shader for AnimatedTextureShader: ").append(source.getClass().getName()).toString();
		}
	}

	public final void apply(Scene3D scene3D)
	{
		if (texture == null) {init();}
		if (delay > 0) {delay -= GameData.frameTime;if(delay <= 0)
		delay = 0;
		return;}
		delay = -1;
		if (frameData == null)
		{
			texture.setTranslation(0, 0, 0);
			
		}
		else
		{
			if (!finished)
			{
				

				frameTime += GameData.frameTime;
				if (frameTime >= frameData[2])
				{
					// One step can span several frames: with duration 100 and 250 accumulated, the
					// index advances by two and 50 carries over.
					int remainder = frameTime - frameData[2];
					frameIndex++;
					while (remainder >= frameData[2])
					{
						remainder -= frameData[2];
						frameIndex++;
					}
					frameTime = remainder;
				
					// Past the end a looping animation wraps, so index 4 of 3 frames becomes 1;
					// otherwise it holds the last frame and reports finished.
					if (frameIndex >= frameData[3])
					{
						if (looping)
						{
							frameIndex %= frameData[3];
							frameTime = remainder;
						}
						else
						{
							finished = true;
							frameIndex = frameData[3] - 1;
						}
					}
				}
			}
				
			// Frame n's offsets sit at 4+2n and 5+2n and are divided by the texture size to give
			// texture coordinates.
			int frameStart = 4 + 2 * frameIndex;
			float s = (float)frameData[frameStart] / textureWidth;
			float t = (float)frameData[frameStart + 1] / textureHeight;
			// A negative horizontal offset marks a mirrored frame
			if (s < 0){
				s = -s;
				flipU = true;
			}
			else flipU = false;
			texture.setTranslation(s, t, 0);
		}
		source.setMirrored(flipU);
		source.apply(scene3D);
		texture.setTranslation(0, 0, 0);
	}
	
	public final void restart(int delay)
	{
		this.delay = delay;
		this.frameIndex = 0;
		this.frameTime = 0;
		this.finished = false;
	}
	
	public final boolean isFinished()
	{
		return finished;
	}
	
	public final int frameCount()
	{
		return frameData[3];
	}
	
	public final int currentFrame()
	{
		return frameIndex;
	}
}
