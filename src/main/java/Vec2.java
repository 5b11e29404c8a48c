/**
 * General Math and Physics Vector class, in fixed point.
 */

public class Vec2
{
  /**
   * Coordinates are fixed point with TrigTable.shift fractional bits, so 1 << TrigTable.shift
   * stands for 1.0 in scale, setScaled, divide and normalize.
   */
  public int coordX, coordY;

  public Vec2()
  {
    coordX = 0;
    coordY = 0;
  }

  public Vec2(int x, int y)
  {
    coordX = x;
    coordY = y;
  }

  public Vec2(Vec2 other)
  {
    coordX = other.coordX;
    coordY = other.coordY;
  }


  public int length()
  {
    // The squares are summed in long so that large coordinates do not overflow int before
    // TrigTable.sqrt.
    long l = (long)coordX, m = (long)coordY;

    return (int)TrigTable.sqrt(l*l + m*m);
  }

  public void add(Vec2 v1, Vec2 v2)
  {
      coordX = v1.coordX + v2.coordX;
      coordY = v1.coordY + v2.coordY;
  }

  public void subtract(Vec2 v1, Vec2 v2)
  {
      coordX = v1.coordX - v2.coordX;
      coordY = v1.coordY - v2.coordY;
  }

  public static Vec2 negate(Vec2 v)
  {
      return new Vec2(-v.coordX,-v.coordY);
  }

  /**
   * length is a fixed-point factor: 1 << TrigTable.shift copies orig unchanged, and half of that
   * value halves each coordinate.
   */
  public void setScaled(Vec2 orig, int length)
  {
      long l = (long)orig.coordX, m = (long)orig.coordY;

      l *= (long)length;
      m *= (long)length;

      l>>=TrigTable.shift;
      m>>=TrigTable.shift;

      coordX = (int)l;
      coordY = (int)m;
  }


  public void scale(int length)
  {
      long l = (long)coordX, m = (long)coordY;

      l *= (long)length;
      m *= (long)length;

      l>>=TrigTable.shift;
      m>>=TrigTable.shift;

      coordX = (int)l;
      coordY = (int)m;
  }

  public static Vec2 divide(Vec2 orig, int length)
  {
	  long l = (long)orig.coordX, m = (long)orig.coordY;
	  
	  // Shifting up before dividing keeps the fractional bits. Dividing by 1 << TrigTable.shift
	  // returns orig unchanged, and a length of 0 throws ArithmeticException.
	  l <<= TrigTable.shift;
	  m <<= TrigTable.shift;
	  
	  l/=length;
	  m/=length;
	  
	  
      return new Vec2((int)l,(int)m);
  }

  public static int dot(Vec2 left, Vec2 right)
  {
   long l = (long) left.coordX, m = (long) left.coordY;
   l *= (long) right.coordX;
   m *= (long) right.coordY;
   l += m;
   l>>=TrigTable.shift;
   return (int)l;
  }

  // in 2D this is a scalar
  public static int cross(Vec2 left, Vec2 right)
  {
    long l = (long)left.coordX, m = (long)left.coordY;
    long scratch = (l * (long)right.coordY) - (m * (long)right.coordX);
    
    scratch>>=TrigTable.shift;
    
    return (int)scratch;
  }

  /** Make Vector Unit Length */
  public void normalize()
  {
      int l = length();

      // A zero-length vector becomes zero instead of causing a division by zero.
      if (l > 0)
      {
        coordX = (int) (((long) coordX << TrigTable.shift) / l);
        coordY = (int) (((long) coordY << TrigTable.shift) / l);
      }
      else
      {
          coordX = 0;
          coordY = 0;
      }
  }

  /** Project vector onto another, with a destination */
  public Vec2 projectInto(Vec2 other, Vec2 scratch)
  {
    int dp = dot(this, other);

    // lastDot is static, so every projection overwrites it for all callers.
    lastDot = dp;

    // The result is a true projection only when other has unit length.
    scratch.setScaled(other, dp);

    return scratch;
  }

  public static int lastDot;
}
