/**
 * Does fixed-point 2D collision geometry, where each product is shifted right by TrigTable.shift
 * to keep the same scale and TrigTable.scale marks a whole unit of a fraction. Results come back
 * partly through static fields (fraction, hitPoint, fallbackPoint, remainder) and static scratch
 * vectors, so each call overwrites the last call's output and callers must read or copy it at
 * once. findContact sweeps a body against a segment, using segmentIntersection for the segment
 * itself, estimateTime for its end points and projectOntoLine for hitPoint. checkCollision leaves
 * two bodies' time of impact in fraction, which resolveCollision then consumes, so they must run
 * in that order.
 */
public class Collision {
    private static int resultCode;

    private static Vec2 scratchA = new Vec2();
    private static Vec2 scratchB = new Vec2();
    private static Vec2 scratchC = new Vec2();
    private static Vec2 scratchD = new Vec2();
    private static Vec2 scratchE = new Vec2();
    private static Vec2 offset = new Vec2();

    public static int fraction;
    public static Vec2 hitPoint;
    public static Vec2 fallbackPoint;
    public static long remainder;

    /**
     * Moves a point of the given width from position by move and finds where it
     * first touches the segment from pointA to pointB or one of its end points.
     */
    public static Vec2 findContact(Vec2 pointA, Vec2 pointB, Vec2 normal, Vec2 position, Vec2 move, int width) {
        Vec2 lineDir = new Vec2(move);
        lineDir.normalize();

        // A miss leaves this negative value in fraction, and a contact overwrites it.
        fraction = -TrigTable.scale * 11;

        if (normal == null) {
            normal = new Vec2();
            normal.subtract(pointA, pointB);
            normal.normalize();
        }

        // scratchE is position pulled back by width along the normal, and it is this point that
        // gets swept against the segment.
        offset.setScaled(normal, width);
        scratchE.subtract(position, offset);

        // Started a little past the line: the sweep starts on it
        int depth = Vec2.dot(normal, scratchE) - Vec2.dot(normal, pointA);
        // Only a penetration shallower than width is corrected, by moving scratchE back along the
        // normal by the depth. Deeper or positive depths are swept as they stand.
        if (depth < 0 && depth > -width) {
            scratchE.coordX -= (normal.coordX * (long) depth) >> TrigTable.shift;
            scratchE.coordY -= (normal.coordY * (long) depth) >> TrigTable.shift;
        }

        // Only motion against the normal can make contact here; anything else drops to the miss
        // path at the end.
        if (Vec2.dot(normal, lineDir) < 0) {
            scratchA.add(scratchE, move);
            // Sweeps from scratchE to scratchE + move. On a hit, fraction already holds how far
            // along that sweep the contact lies.
            Vec2 hit = segmentIntersection(pointA, pointB, scratchE, scratchA);
            if (hit != null) {
                scratchB.coordX = hit.coordX;
                scratchB.coordY = hit.coordY;
                // Adding offset back turns the swept point's contact into the body's position at
                // contact, and scratchC becomes the unit direction of that offset.
                hit.coordX += offset.coordX;
                hit.coordY += offset.coordY;

                scratchC.subtract(hit, scratchB);
                scratchB.coordX = hit.coordX;
                scratchB.coordY = hit.coordY;
                scratchC.normalize();

                scratchA.add(position, move);
                // hitPoint is where position + move lands when pushed along scratchC onto the line
                // through the contact position whose normal is scratchC.
                hitPoint = projectOntoLine(scratchB, scratchC, scratchA, Vec2.negate(scratchC));
                return hit;
            }

            // Having missed the segment between its ends, each end point is tested against a
            // circle of radius width. width + 1 is estimateTime's no-contact value and also the
            // starting estimate. Passing the reversed direction makes estimateTime measure along
            // move.
            Vec2 reflected = Vec2.negate(lineDir);
            long estimate = width + 1;

            Vec2 selected = pointA;
            Vec2 toEnd = new Vec2();
            toEnd.subtract(selected, position);
            toEnd.normalize();

            // An end point is only tested when it lies ahead of position along move.
            if (Vec2.dot(toEnd, lineDir) > 0) {
                estimate = estimateTime(selected, reflected, position, width);
            }

            int moveLength = move.length();
            // pointB is tried only when pointA gave no contact or one beyond this move's length,
            // so a reachable pointA wins even if pointB would be nearer.
            if (estimate == width + 1 || estimate >= moveLength) {
                selected = pointB;
                toEnd.subtract(selected, position);
                toEnd.normalize();
                if (Vec2.dot(toEnd, lineDir) > 0) {
                    estimate = estimateTime(selected, reflected, position, width);
                }
            }

            if (estimate < width + 1 && estimate < moveLength) {
                // fraction is the contact distance over the move length in fixed point: an
                // estimate of 5 over a move of length 20 gives a quarter of 1 << TrigTable.shift.
                fraction = (int) ((estimate << TrigTable.shift) / move.length());
                scratchA.setScaled(reflected, (int) estimate);
                // scratchD is position moved estimate along move's direction, which is the body's
                // position at contact. scratchC then points from the chosen end point to that
                // position.
                scratchD.subtract(position, scratchA);

                scratchB.coordX = selected.coordX;
                scratchB.coordY = selected.coordY;
                scratchC.subtract(scratchD, scratchB);
                scratchC.normalize();

                scratchB.coordX = scratchD.coordX;
                scratchB.coordY = scratchD.coordY;
                scratchA.add(position, move);

                hitPoint = projectOntoLine(scratchB, scratchC, scratchA, Vec2.negate(scratchC));
                // This returns the shared scratchD, which the next findContact call overwrites.
                return scratchD;
            }
        }

        // On a miss, hitPoint is cleared, fallbackPoint gets the start position, and the full end
        // position comes back, again in the shared scratchD.
        hitPoint = null;
        fallbackPoint = new Vec2(position);
        scratchD.add(position, move);
        return scratchD;
    }

    /**
     * Distance along direction from center at which a circle of the given radius
     * reaches point; returns radius + 1 when it never does.
     */
    public static int estimateTime(Vec2 point, Vec2 direction, Vec2 center, int radius) {
        Vec2 toCenter = new Vec2();
        toCenter.subtract(center, point);

        // val is the projection of center - point on direction, so b - a is the squared distance
        // from point to the line of travel, and delta is how far radius squared exceeds that
        // distance squared. The result is the nearer of the two distances where the circle meets
        // point. In whole units, radius 10, a perpendicular gap of 6 and val 20 give delta 64 and
        // 20 - 8 = 12.
        int mag = toCenter.length();
        int val = Vec2.dot(toCenter, direction);

        long a = val;
        a = a * a;
        a = a >> TrigTable.shift;

        long b = mag;
        b = b * b;
        b = b >> TrigTable.shift;

        long c = radius;
        c = c * c;
        c = c >> TrigTable.shift;

        long delta = (c - (b - a));

        // A negative delta means the line of travel passes farther than radius from point.
        if (delta < 0)
            return radius + 1;

        return val - (int) TrigTable.sqrt(delta << TrigTable.shift);
    }

    /**
     * Computes the intersection of the segments AB and CD and stores the
     * parameter along CD in fraction.
     */
    public static Vec2 segmentIntersection(Vec2 pointA, Vec2 pointB, Vec2 pointC, Vec2 pointD) {
        // denom is the cross product of the two directions and is zero for parallel segments,
        // which return null. numer1 / denom is the parameter along CD, and numer2 / denom is the
        // parameter along AB.
        long denom = (((long) (pointB.coordY - pointA.coordY) * (pointD.coordX - pointC.coordX)) >> TrigTable.shift) -
                (((long) (pointB.coordX - pointA.coordX) * (pointD.coordY - pointC.coordY)) >> TrigTable.shift);

        long numer1 = (((long) (pointB.coordX - pointA.coordX) * (pointC.coordY - pointA.coordY)) >> TrigTable.shift) -
                (((long) (pointB.coordY - pointA.coordY) * (pointC.coordX - pointA.coordX)) >> TrigTable.shift);

        long numer2 = (((long) (pointD.coordX - pointC.coordX) * (pointC.coordY - pointA.coordY)) >> TrigTable.shift) -
                (((long) (pointD.coordY - pointC.coordY) * (pointC.coordX - pointA.coordX)) >> TrigTable.shift);

        if (denom == 0) {
            if (numer1 == 0 && numer2 == 0) {
                resultCode = 2;
            } else {
                resultCode = 3;
            }
            return null;
        }

        long u1 = (numer1 << TrigTable.shift) / denom;
        long u2 = (numer2 << TrigTable.shift) / denom;

        // Both parameters must lie in [0, scale], end points included, for the point to be on both
        // segments.
        if (u1 < 0 || u1 > TrigTable.scale || u2 < 0 || u2 > TrigTable.scale) {
            resultCode = 1;
            return null;
        }

        fraction = (int) u1;
        resultCode = 0;

        // The point is rebuilt from C along CD; a u1 of half a unit gives CD's midpoint.
        long py = pointC.coordY + ((u1 * (pointD.coordY - pointC.coordY)) >> TrigTable.shift);
        long px = pointC.coordX + ((u1 * (pointD.coordX - pointC.coordX)) >> TrigTable.shift);
        return new Vec2((int) px, (int) py);
    }

    /**
     * Intersects the line through point along vectorDir with the line through
     * lineA whose normal is lineB.
     */
    public static Vec2 projectOntoLine(Vec2 lineA, Vec2 lineB, Vec2 point, Vec2 vectorDir) {
        // v1 is lineB dotted with point - lineA, and v2 is how far vectorDir moves along lineB. A
        // v2 of zero means vectorDir runs parallel to the line. Stepping -v1 / v2 along vectorDir
        // lands on the line: in whole units, lineB (0, 1), lineA at y 10, point at y 30 and
        // vectorDir (0, -1) give v1 20, v2 -1, a step of 20 and a result at y 10.
        long v1 = -Vec2.dot(lineB, lineA);
        v1 = v1 + Vec2.dot(lineB, point);
        long v2 = Vec2.dot(lineB, vectorDir);

        if (v2 == 0) {
            return null;
        }

        v1 = -((v1 << TrigTable.shift) / v2);

        long vx = v1 * vectorDir.coordX;
        long vy = v1 * vectorDir.coordY;

        vx = vx >> TrigTable.shift;
        vy = vy >> TrigTable.shift;

        vx = vx + point.coordX;
        vy = vy + point.coordY;

        return new Vec2((int) vx, (int) vy);
    }

    /**
     * Determines whether two moving bodies come within twice the given distance
     * of each other; on success the time of impact is stored in fraction.
     */
    public static boolean checkCollision(Body source, Body target, int distance) {
        // Only relative motion matters here: the source's velocity minus the target's is tested
        // against the separation of the start positions.
        long dx = (source.velocity.coordX - target.velocity.coordX);
        long dy = (source.velocity.coordY - target.velocity.coordY);
        Vec2 separation = new Vec2(
                target.startPosition.coordX - source.startPosition.coordX,
                target.startPosition.coordY - source.startPosition.coordY);
        long relativeSpeed = new Vec2(
                source.velocity.coordX - target.velocity.coordX,
                source.velocity.coordY - target.velocity.coordY).length();

        long separationLength = separation.length();

        // This is a quick reject: a relative move shorter than the gap between the surfaces
        // (separation minus twice distance) cannot close it in this step.
        if (relativeSpeed < separationLength - (distance + distance)) {
            return false;
        }

        Vec2 relativeDir = new Vec2((int) dx, (int) dy);
        relativeDir.normalize();

        long dot = 0;
        // With a zero relative speed, dot stays 0 and the method returns false.
        if (relativeSpeed != 0)
            dot = Vec2.dot(relativeDir, separation);

        // dot is how far the separation lies along the relative motion; zero or less means the
        // bodies are not closing.
        if (dot <= 0) {
            return false;
        }

        // term1 is the squared closest-approach distance, and term2 is the squared contact
        // distance of 2 * distance. Passing at or beyond contact distance is a miss.
        long term1 = (separationLength * separationLength - dot * dot) >> TrigTable.shift;

        long term2 = ((long) (distance + distance) * (distance + distance)) >> TrigTable.shift;

        if (term1 >= term2) {
            return false;
        }

        long sqrtArg = term2 - term1;

        if (sqrtArg < 0) {
            return false;
        }

        long sqrtVal = TrigTable.sqrt(sqrtArg << TrigTable.shift);
        // t is the relative travel until the centres are exactly 2 * distance apart. In whole
        // units, separation 10 head on, relative speed 8 and distance 2 give gap 6, dot 10, term1
        // 0, term2 16, root 4, t 6, and a fraction of three quarters of a unit.
        long t = dot - (int) sqrtVal;

        if (relativeSpeed < t) {
            return false;
        }

        fraction = (int) ((t << TrigTable.shift) / relativeSpeed);
        // remainder holds the gap between the surfaces at the start positions.
        remainder = separationLength - (distance + distance);
        return true;
    }

    /**
     * Resolves a collision between two bodies using the time of impact stored
     * in fraction: the normal components of the velocities are exchanged and
     * the target's resulting velocity is halved.
     */
    public static void resolveCollision(Body source, Body target, int distance, int radius) {
        long contactDistance = (radius + radius);

        // Moves each body from startPosition to where fraction along its velocity puts it. The
        // sign split shifts a non-negative product, so rounding goes toward zero in both
        // directions instead of down for negative velocities.
        for (int i = 0; i < 2; i++) {
            Body current;

            if (i == 0) {
                current = source;
            } else {
                current = target;
            }

            if (current.velocity.coordX == 0 && current.velocity.coordY == 0) {
                current.position.coordX = current.startPosition.coordX;
                current.position.coordY = current.startPosition.coordY;
            } else {
                if (current.velocity.coordX < 0) {
                    current.position.coordX = current.startPosition.coordX -
                            (((-current.velocity.coordX) * fraction) >> TrigTable.shift);
                } else {
                    current.position.coordX = current.startPosition.coordX +
                            ((current.velocity.coordX * fraction) >> TrigTable.shift);
                }

                if (current.velocity.coordY < 0) {
                    current.position.coordY = current.startPosition.coordY -
                            (((-current.velocity.coordY) * fraction) >> TrigTable.shift);
                } else {
                    current.position.coordY = current.startPosition.coordY +
                            ((current.velocity.coordY * fraction) >> TrigTable.shift);
                }
            }
        }

        long dx = target.position.coordX - source.position.coordX;
        long dy = target.position.coordY - source.position.coordY;

        // The normal is divided by 2 * radius rather than by its measured length, so it has unit
        // length only when the centres sit exactly that far apart. radius must not be zero.
        long normalX = (dx << TrigTable.shift) / contactDistance;
        long normalY = (dy << TrigTable.shift) / contactDistance;

        long tangentX = -normalY;
        long tangentY = normalX;

        // Each velocity is split into its parts along the tangent and along the normal.
        long sourceTangent = (source.velocity.coordX * tangentX + source.velocity.coordY * tangentY) >> TrigTable.shift;
        long sourceNormal = (source.velocity.coordX * normalX + source.velocity.coordY * normalY) >> TrigTable.shift;
        long targetTangent = (target.velocity.coordX * tangentX + target.velocity.coordY * tangentY) >> TrigTable.shift;
        long targetNormal = (target.velocity.coordX * normalX + target.velocity.coordY * normalY) >> TrigTable.shift;

        // Each body keeps its tangential part and takes the other's normal part.
        long sourceX = (targetNormal * normalX + sourceTangent * tangentX) >> TrigTable.shift;
        long sourceY = (targetNormal * normalY + sourceTangent * tangentY) >> TrigTable.shift;
        long targetX = (sourceNormal * normalX + targetTangent * tangentX) >> TrigTable.shift;
        long targetY = (sourceNormal * normalY + targetTangent * tangentY) >> TrigTable.shift;

        long dirX;
        long dirY;

        long magSource = (sourceX * sourceX) + (sourceY * sourceY);
        // Zero speed gives a zero direction and avoids dividing by zero when the velocity is
        // rebuilt from speed and direction.
        int sourceSpeed = (int) TrigTable.sqrt(magSource);
        if (sourceSpeed != 0) {
            dirX = (sourceX << TrigTable.shift) / sourceSpeed;
            dirY = (sourceY << TrigTable.shift) / sourceSpeed;
        } else {
            dirX = dirY = 0;
        }

        source.velocity.coordX = (int) ((dirX * sourceSpeed) >> TrigTable.shift);
        source.velocity.coordY = (int) ((dirY * sourceSpeed) >> TrigTable.shift);

        // startPosition is pushed back along the new velocity by fraction, so stepping fraction
        // from it again reaches the contact position. A body left at rest simply starts there.
        if (source.velocity.coordX == 0 && source.velocity.coordY == 0) {
            source.startPosition.coordX = source.position.coordX;
            source.startPosition.coordY = source.position.coordY;
        } else {
            if (source.velocity.coordX < 0) {
                source.startPosition.coordX = source.position.coordX +
                        (((-source.velocity.coordX) * fraction) >> TrigTable.shift);
            } else {
                source.startPosition.coordX = source.position.coordX -
                        ((source.velocity.coordX * fraction) >> TrigTable.shift);
            }

            if (source.velocity.coordY < 0) {
                source.startPosition.coordY = source.position.coordY +
                        (((-source.velocity.coordY) * fraction) >> TrigTable.shift);
            } else {
                source.startPosition.coordY = source.position.coordY -
                        ((source.velocity.coordY * fraction) >> TrigTable.shift);
            }
        }

        long magTarget = (targetX * targetX) + (targetY * targetY);
        int targetSpeed = (int) TrigTable.sqrt(magTarget);
        if (targetSpeed != 0) {
            dirX = (targetX << TrigTable.shift) / targetSpeed;
            dirY = (targetY << TrigTable.shift) / targetSpeed;
        } else {
            dirX = dirY = 0;
        }

        // The target keeps half of its new velocity. Here >> 1 rounds negative parts down, so -3
        // becomes -2.
        target.velocity.coordX = (int) (((dirX * targetSpeed) >> TrigTable.shift) >> 1);
        target.velocity.coordY = (int) (((dirY * targetSpeed) >> TrigTable.shift) >> 1);

        if (target.velocity.coordX == 0 && target.velocity.coordY == 0) {
            target.startPosition.coordX = target.position.coordX;
            target.startPosition.coordY = target.position.coordY;
        } else {
            if (target.velocity.coordX < 0) {
                target.startPosition.coordX = target.position.coordX +
                        (((-target.velocity.coordX) * fraction) >> TrigTable.shift);
            } else {
                target.startPosition.coordX = target.position.coordX -
                        ((target.velocity.coordX * fraction) >> TrigTable.shift);
            }

            if (target.velocity.coordY < 0) {
                target.startPosition.coordY = target.position.coordY +
                        (((-target.velocity.coordY) * fraction) >> TrigTable.shift);
            } else {
                target.startPosition.coordY = target.position.coordY -
                        ((target.velocity.coordY * fraction) >> TrigTable.shift);
            }
        }
    }
}
