public class Kart extends Body
{
	public Vec2 center = new Vec2();
	public Vec2 offset = new Vec2();
	public Vec2 delta2 = new Vec2();
	public Vec2 force = new Vec2();
	public Vec2 scratch2 = new Vec2();
	private static Vec2 scratchA = new Vec2();
	private static Vec2 scratchB = new Vec2();
	public boolean reversing = false;
	public int speed;
	private static Vec2 scratchC = new Vec2();
	private static Vec2 scratchN = new Vec2();
	private static Vec2 scratchO = new Vec2();

	private Wheel[] wheels = new Wheel[4];

	private static final int maxSteer = 20 * TrigTable.scale;
	private static final int steerRate = 4 * TrigTable.scale;

	public void configure(Vec2 momentOfInertia, int mass)
	{
		reversing = false;
		wheels[0] = new Wheel(this, new Vec2(momentOfInertia.coordX, momentOfInertia.coordY), TrigTable.scale / 2);
		wheels[1] = new Wheel(this, new Vec2(-momentOfInertia.coordX, momentOfInertia.coordY), TrigTable.scale / 2);
		wheels[2] = new Wheel(this, new Vec2(momentOfInertia.coordX, -momentOfInertia.coordY), TrigTable.scale / 2);
		wheels[3] = new Wheel(this, new Vec2(-momentOfInertia.coordX, -momentOfInertia.coordY), TrigTable.scale / 2);

		super.configure(momentOfInertia, mass);
	}

	public void steer(int direction)
	{
		reversing = (direction != 0);
		
		// Only the front wheels are steered
		direction = -direction;
		wheels[0].setAngle((direction * 512) >> TrigTable.shift);
		wheels[1].setAngle((direction * 512) >> TrigTable.shift);
	}

	public void accelerate(int acceleration, boolean frontDrive)
	{
		int wheelSpeed = (acceleration * maxSteer) >> TrigTable.shift;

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
		int brakeAmount = (brakeForce * steerRate) >> TrigTable.shift;
		
		for (int i = 0; i < wheels.length; i++)
		{
			int steerDirection = -wheels[i].getAngle();
			wheels[i].addSpin((steerDirection * brakeAmount) >> TrigTable.shift);
		}
	}

	public boolean update(int timeMillis)
	{
		for (int i = 0; i < wheels.length; i++)
		{
			super.rotateHeading(wheels[i].getAnchor(), center);
			offset = super.localToWorld(center);
			delta2 = super.worldToLocal(offset);
			
			force = wheels[i].update(delta2, timeMillis);
			
			super.rotateHeading(force, scratch2);
			super.applyForce(scratch2, center);
		}

		boolean rv = super.update(timeMillis, !reversing);
		return rv;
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
