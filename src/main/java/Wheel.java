/**
 * Computes one wheel's contact force for Kart.update and keeps its spin state. Spin input from the
 * kart and from road contact builds up in spinAccum, and update turns it into spinSpeed and clears
 * it. setAngle sets the forward and side directions, and update works in the kart's local frame
 * using the kart's shared scratch vectors.
 */
public class Wheel
{

	private Vec2 forward;
	private Vec2 side; 
	private Vec2 anchor;
	private int spinAccum;
	private int spinSpeed;
	private int stiffness;
	private int radius;
	private RotationMatrix rotation;
	private final Kart kart;

	public Wheel(Kart kart, Vec2 anchor, int radius)
	{
		this.kart = kart;

		forward = new Vec2();
		side = new Vec2();
		rotation = new RotationMatrix();

		this.anchor = anchor;
		setAngle(0);
		spinSpeed = 0;
		this.radius = radius;
		stiffness = 2 << TrigTable.shift;
	}

	public void setAngle(int rad)
	{
		forward.coordX = 0;
		forward.coordY = TrigTable.scale;
		// The angle goes through rad * 180 / 12868 in integer math, so 512 becomes 7.
		rotation.setAngle(rad * 180 / TrigTable.twoPiScaled);
		rotation.rotate(forward);

		side.coordX = -TrigTable.scale; 
		side.coordY = 0;
		rotation.rotate(side);
	}

	public void addSpin(int spin)
	{
		spinAccum += spin;
	}
    
	public int getSpinSpeed()
	{
		return spinSpeed;
	}

	public Vec2 getAnchor()
	{
		return anchor;
	}

	public Vec2 update(Vec2 offset, int timeMillis)
	{
		kart.getScratchB().coordX = -forward.coordX;
		kart.getScratchB().coordY = -forward.coordY;
		// The contact velocity is offset plus -forward passed through setScaled with spinSpeed *
		// radius >> 12.
		kart.getScratchC().setScaled(kart.getScratchB(), (spinSpeed * radius) >> TrigTable.shift);
		kart.getScratchA().add(offset, kart.getScratchC());

		// Side-slip:
		int preciseDot = 0;
		kart.getScratchA().projectInto(side, kart.getScratchN());
		kart.getScratchA().projectInto(forward, kart.getScratchO());
		// lastDot is read right after the forward projection, so it holds what that call left.
		preciseDot = Vec2.lastDot;
		
		kart.speed = kart.getScratchN().length();

		Vec2 returnVal = new Vec2();

		kart.getScratchB().coordX = -kart.getScratchN().coordX;
		kart.getScratchB().coordY = -kart.getScratchN().coordY;
		// The returned force opposes side slip, scaled by 11 * scale through setScaled, minus the
		// forward component.
		returnVal.setScaled(kart.getScratchB(), 11 * TrigTable.scale);

		returnVal.coordX -= kart.getScratchO().coordX;
		returnVal.coordY -= kart.getScratchO().coordY;

		spinAccum += (preciseDot * radius) >> TrigTable.shift;

		// Add wheel spin to wheel angle:
		spinSpeed += (((spinAccum << TrigTable.shift)/stiffness)*timeMillis) >> TrigTable.shift;
		spinAccum = 0;

		return returnVal;
	}
}
