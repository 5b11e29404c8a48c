/**
 * Rigid Body.
 * This can be run in adjustable time steps.
 * 
 * <p>It has no memory of the client's graphics.
 * </p>
 */
public class Body
{
   
    public Vec2 position = new Vec2();
    public Vec2 velocity = new Vec2();
    /** Velocity change from the last update. */
    public Vec2 delta = new Vec2();
    
    /** Accumulates frame forces are then applied to velocity */
    public Vec2 pending = new Vec2();
    public Vec2 startPosition = new Vec2();
    
    /** Scratch vector for the position step. */
    private Vec2 tmpVec = new Vec2();
    
    /** Units can be however you want, just supply the exact amount for physics to work. */    
    private int mass;
    
    public int heading;
    private int angularVel;
    
    /** Accumulates frame torques are then applied to velocity */
    public int torque;
    
    /** Resistance to torque (moment of inertia). */
    private int resistance;
    
    public int maxSpeed;

    /** Origin offset used to compute the resistance to torque. */
    private Vec2 origin = new Vec2();
    
    /** Shared result of pointVelocity. */
    private static Vec2 scratch = new Vec2();
    
    /**
     * Mass and resistance start at one unit (1 << TrigTable.shift in fixed point), so update never
     * divides by zero on a fresh body.
     */
    public Body()
    {       
        // Unit mass and resistance by default
        mass = 1 << TrigTable.shift;
        resistance = 1<<TrigTable.shift;
        
        return;
    }
  
    /**
     * Keeps a reference to localOrigin, not a copy. assignMass must be nonzero, and the derived
     * resistance must stay nonzero, or update throws ArithmeticException on its divisions.
     */
    public void configure(Vec2 localOrigin, int assignMass)
    {
        origin = localOrigin;
        mass = assignMass;
  
        // Resistance to torque from the origin offset and the mass
      int unitResistance = (1<<TrigTable.shift)/12;
      
      // Example with u = 1 << shift: origin (2u, 0) gives an x² term of 4u, so unitResistance
      // becomes (u/12 * 4u) >> shift, about a third of u.
      unitResistance*=((localOrigin.coordX*localOrigin.coordX)>>TrigTable.shift)
          + ((localOrigin.coordY*localOrigin.coordY)>>TrigTable.shift);
      unitResistance>>=TrigTable.shift;      
      
      // Widened to long so the product with a large mass does not overflow before the shift.
      resistance = (int)(((long)unitResistance * assignMass) >> TrigTable.shift);

      return;
    }
    
    /**
     * Reset position and angular offset.
     * @param newPosition to set on THIS object, bearing in mind its relative to world coords
     * @param newAngle heading in the units of the sincos table 
     */
    public void setPose(Vec2 newPosition, int newAngle)
    {
      // Stores the caller's vector itself, so update later moves that same object in place.
      position = newPosition;
  
      heading = newAngle;
        
      return;
    }
    
    /** 
     * Integrates the pending force and torque into velocity, position and heading.
     * 
     * @param dt World time that is advancing in the simulation
     * @param ignoreInertia snaps a small angular velocity to zero
     * @return true if the angular velocity was snapped to zero
     */    
    public boolean update(int dt, boolean ignoreInertia)
    {
        //
        // --- Move ourselves
        // ---------------------------------------------------------
        //
      boolean staticVelocity = false;
      
        // Calculate chunk of velocity from applied forces,
        // but consume and clear the pending forces
      delta = Vec2.divide(pending,mass);
      // Velocity is updated before the position step, so the position advances with the new
      // velocity.
      delta.scale(dt);
      velocity.coordX+=delta.coordX;
      velocity.coordY+=delta.coordY;
      
      tmpVec.setScaled(velocity,dt);
      position.coordX+=tmpVec.coordX;
      position.coordY+=tmpVec.coordY;
      
      // Forces are consumed here, so each applyForce counts for exactly one update.
      pending.coordX = 0;
      pending.coordY = 0;
      
      // ---- Now rotate ourselves
      // ----------------------------------------------------------
      
        // Calculate chunk of ang velocity from torques,
        // but consume and clear the pending torque
      long angularDelta = ((((long)torque) << TrigTable.shift) / resistance * dt) >> TrigTable.shift;
      
      // angularDelta is torque / resistance in fixed point times dt; the shift removes the extra
      // fraction. It is truncated to int on the add.
      angularVel+=angularDelta;
      
      // Only when ignoreInertia is set, a spin under 643 in magnitude is stopped and reported
      // through the return value.
      if (ignoreInertia && ((angularVel < 643) && (angularVel > -643)))
      {
          angularVel = 0;          
          staticVelocity = true;
      }
      
      // Scale by the time step and get back to whole numbers by downshifting
      heading+=(angularVel*dt) >> TrigTable.shift;      
      
      // Keep heading positive and infinitely looping
      if (heading >= TrigTable.twoPiScaled+TrigTable.twoPiScaled)
      {
          // Heading stays in [0, 2 * twoPiScaled); only one wrap is applied per update.
          heading-=TrigTable.twoPiScaled + TrigTable.twoPiScaled;
      }
      else
        if (heading < 0)
            heading += TrigTable.twoPiScaled + TrigTable.twoPiScaled;
      
      // Torque is consumed the same way as pending.
      torque = 0;
      
      return staticVelocity;
    }    
       
    /** Rotate a local Vec2 by the heading into scratch. */
    public void rotateHeading(Vec2 localVec2, Vec2 scratch)
    {
        RotationMatrix rm = new RotationMatrix();
        
        // The rotated copy goes into the caller's vector; localVec2 is left unchanged.
        scratch.coordX = localVec2.coordX;
        scratch.coordY = localVec2.coordY;
        
        // Converts heading to degrees for setAngle: the full range 2 * twoPiScaled maps to 360.
        rm.setAngle((heading * 180) / TrigTable.twoPiScaled);        
        rm.rotate(scratch);
        
        return;
    }
    
    /** Rotate a world Vec2 by the negative heading. */
    public Vec2 worldToLocal(Vec2 worldPoint)
    {
       RotationMatrix rotToLocal = new RotationMatrix();
       Vec2 localSpace = new Vec2();
       
       localSpace.coordX = worldPoint.coordX;
       localSpace.coordY = worldPoint.coordY;
       
       // Negated degrees; setAngle wraps them back into the non-negative range.
       rotToLocal.setAngle(-(heading * 180) / TrigTable.twoPiScaled);
       
       rotToLocal.rotate(localSpace);
      
       return new Vec2(localSpace.coordX,localSpace.coordY);
    }
    
    /**
     * Velocity of a local point: the perpendicular offset scaled by the
     * angular velocity plus the linear velocity. Returns a shared instance.
     */
    public Vec2 pointVelocity(Vec2 localVec)
    {
        // (-y, x) is the offset turned a quarter turn; scaled by angularVel it is the rotational
        // part of the point's velocity.
        scratch.coordX = -localVec.coordY;
        scratch.coordY = localVec.coordX;
        scratch.scale(angularVel);

        scratch.coordX+=velocity.coordX;
        scratch.coordY+=velocity.coordY;
      
        // The same static instance is returned on every call from any Body; copy it before calling
        // again.
        return scratch;
    }
    
    /** 
     * Set impulse and torque to higher level values.
     * 
     * <p>Scaling by mass (and resistance for torque)
     * gets done during update.</p>
     * 
     * @param impulse vector from applied thrust and direction.
     * @param from location applied thrust was applied from, Center Of Mass coords.
     */
    public void applyForce(Vec2 impulse, Vec2 from)
    {
        pending.coordX += impulse.coordX;
        pending.coordY += impulse.coordY;
        
        // Offset crossed with impulse gives the torque; forces and torques sum until the next
        // update.
        torque += Vec2.cross(from, impulse);
        
        return;
    }
        
}
