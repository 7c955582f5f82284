/**
 * Drives a triangle wave between startValue and endValue over period time units, advanced by
 * GameData.frameTime in update, and pushes it to up to 30 registered visible scenes. In pingPong
 * mode each target's root is cast to SpriteAnimationShader and given both the value and its
 * mirror, with any failure ignored; otherwise the scene's scale is set.
 */
public final class PingPongTween extends Overlay
{
	private float startValue;
	
	private float endValue;
	
	private int period;
	
	private int elapsed;
	
	private int halfPeriod;

	private boolean pingPong;
	
	private Scene3D[] targets = new Scene3D[30];
	
	public PingPongTween(float startValue, float endValue, int period, boolean pingPong)
	{
		this.startValue = startValue;
		this.endValue = endValue;
		this.period = period;
		halfPeriod = this.period >> 1;
		super.animated = true;
		this.pingPong = pingPong;
	}

	public final void addTarget(Scene3D target)
	{
		for (int i = 0; i < targets.length; i++)
		{
			if (targets[i] == null)
			{
				targets[i] = target;
				return;
			}
		}
	}
	
	public final void removeTarget(Scene3D target)
	{
		for (int i = 0; i < targets.length; i++)
		{
			if (targets[i] == target)
			{
				targets[i] = null;
				return;
			}
		}
	}
	
	public final void update()
	{
		elapsed += GameData.frameTime;
		elapsed %= period;
		float value = 0f,alt = 0;
		// With period 1000, elapsed 250 gives t 0.5 on the way out and elapsed 750 gives t 0.5 on
		// the way back.
		if (elapsed <= halfPeriod)
		{
			float t = (float)elapsed / (float)halfPeriod;
			value = ByteUtil.lerp(startValue, endValue, t);
			alt = pingPong ? ByteUtil.lerp(startValue, endValue,1-t) : 0;
		}
		else
		{
			float t = (float)(elapsed - halfPeriod) / (float)halfPeriod;
			value = ByteUtil.lerp(endValue, startValue, t);
			alt = pingPong ? ByteUtil.lerp(endValue, startValue,1-t) : 0;
		}
		
		for (int i = 0; i < targets.length; i++)
			if (targets[i] != null && targets[i].visible)
			{
				if (pingPong)
					try
					{
						((SpriteAnimationShader)targets[i].root).setDisplayScale(value,alt);
					}catch(Exception e){
					}
				else
					targets[i].setScale(value);
			}
	}

}
