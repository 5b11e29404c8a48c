/**
 * 2x2 rotation matrix in fixed-point.
 */

public class RotationMatrix
{
    //
    // c -s
    // s c
    //
    public long cos;
    public long sin;
    public long negSin;
    public long cos2;

    /**
     * Set rotation matrix from angle in degrees.
     * @param angle the rotation angle wanted
     */
    public void setAngle(int angle)
    {
        // Only negative angles are wrapped: -90 becomes 270.
        while(angle < 0)
        {
            angle+=360;
        }
        cos = TrigTable.cos(angle);
        sin = TrigTable.sin(angle);
        negSin = -sin;
        cos2 = cos;
    }

    /**
     * 2D rotation as direct matrix multiply (but in fixed point).
     *
     * @param v
     * Vec2 it operates on.
     */
    public void rotate(Vec2 v)
    {
        long x = v.coordX;
        long y = v.coordY;
        // The >> 14 removes 14 fractional bits of the table values. With cos 0 and sin 1 << 14,
        // (1, 0) maps to (0, -1).
        long xp = (x * cos + y * sin) >> 14;
        long yp = (x * negSin + y * cos2) >> 14;
        v.coordX = (int) xp;
        v.coordY = (int) yp;
    }
}
