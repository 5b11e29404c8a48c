/**
 * Models a kart as a Body pushed by four Wheels. steer, accelerate and brake only change wheel
 * state, and update turns that state into forces. For each wheel, update takes the body's velocity
 * at the rotated anchor into the local frame, lets the Wheel return a local force, and applies
 * that force in world space at the same offset before stepping the Body. The static scratch
 * vectors serve every Kart and Wheel, so wheel updates must not overlap.
 */
public class Kart extends Body
{
	public Vec2 wheelOffset = new Vec2();
	public Vec2 wheelVelocity = new Vec2();
	public Vec2 localVelocity = new Vec2();
	public Vec2 force = new Vec2();
	public Vec2 worldForce = new Vec2();
	private static Vec2 scratchA = new Vec2();
	private static Vec2 scratchB = new Vec2();
	public boolean steering = false;
	public int speed;
	private static Vec2 scratchC = new Vec2();
	private static Vec2 scratchN = new Vec2();
	private static Vec2 scratchO = new Vec2();

	private Wheel[] wheels = new Wheel[4];

	private static final int driveForce = 20 * TrigTable.scale;
	private static final int brakeRate = 4 * TrigTable.scale;

	public void configure(Vec2 localOrigin, int mass)
	{
		steering = false;
		// Wheels sit at the four sign combinations of localOrigin's x and y; 0 and 1 share its y
		// and are the steered pair, while 2 and 3 are always driven.
		wheels[0] = new Wheel(this, new Vec2(localOrigin.coordX, localOrigin.coordY), TrigTable.scale / 2);
		wheels[1] = new Wheel(this, new Vec2(-localOrigin.coordX, localOrigin.coordY), TrigTable.scale / 2);
		wheels[2] = new Wheel(this, new Vec2(localOrigin.coordX, -localOrigin.coordY), TrigTable.scale / 2);
		wheels[3] = new Wheel(this, new Vec2(-localOrigin.coordX, -localOrigin.coordY), TrigTable.scale / 2);

		super.configure(localOrigin, mass);
	}

	public void steer(int direction)
	{
		steering = (direction != 0);
		
		// Only the front wheels are steered
		direction = -direction;
		// The negated direction is scaled by 512 in fixed point, so direction 4096 becomes
		// setAngle(-512) on both steered wheels.
		wheels[0].setAngle((direction * 512) >> TrigTable.shift);
		wheels[1].setAngle((direction * 512) >> TrigTable.shift);
	}

	public void accelerate(int acceleration, boolean frontDrive)
	{
		// Example: acceleration 4096 gives 4096 * 81920 >> 12 = 81920 spin queued on each driven
		// wheel.
		int wheelSpeed = (acceleration * driveForce) >> TrigTable.shift;

		// Front wheels only when front drive is on
		if (frontDrive)
		{
			wheels[0].addSpin(wheelSpeed);
			wheels[1].addSpin(wheelSpeed);
		}

		// Rear wheels always
		wheels[2].addSpin(wheelSpeed);
		wheels[3].addSpin(wheelSpeed);
	}

	public void brake(int brakeForce)
	{
		int brakeAmount = (brakeForce * brakeRate) >> TrigTable.shift;
		
		for (int i = 0; i < wheels.length; i++)
		{
			// Braking queues spin against the current spin speed, scaled by brakeAmount;
			// brakeForce 4096 gives 16384, so a spin speed of 100 adds -400.
			int opposingSpin = -wheels[i].getSpinSpeed();
			wheels[i].addSpin((opposingSpin * brakeAmount) >> TrigTable.shift);
		}
	}

	public boolean update(int timeMillis)
	{
		for (int i = 0; i < wheels.length; i++)
		{
			super.rotateHeading(wheels[i].getAnchor(), wheelOffset);
			wheelVelocity = super.pointVelocity(wheelOffset);
			localVelocity = super.worldToLocal(wheelVelocity);
			
			force = wheels[i].update(localVelocity, timeMillis);
			
			super.rotateHeading(force, worldForce);
			super.applyForce(worldForce, wheelOffset);
		}

		// The Body step gets true only while no steering input is held.
		return super.update(timeMillis, !steering);
	}

	public static Vec2 getScratchB()
	{
		return scratchB;
	}
	
	public static Vec2 getScratchC()
	{
		return scratchC;
	}
	
	public static Vec2 getScratchA()
	{
		return scratchA;
	}

	public static Vec2 getScratchN()
	{
		return scratchN;
	}
	
	public static Vec2 getScratchO()
	{
		return scratchO;
	}
}
