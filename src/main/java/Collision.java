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
     * Moves a point of the given width from finalPos by nextPos and finds where it
     * first touches the segment from iterator to stroke or one of its end points.
     */
    public static Vec2 findContact(Vec2 iterator, Vec2 stroke, Vec2 v3, Vec2 finalPos, Vec2 nextPos, int parameterWidth) {
        Vec2 lineDir = new Vec2(nextPos);
        lineDir.normalize();

        fraction = -TrigTable.scale * 11;

        if (v3 == null) {
            v3 = new Vec2();
            v3.subtract(iterator, stroke);
            v3.normalize();
        }

        offset.setScaled(v3, parameterWidth);
        scratchE.subtract(finalPos, offset);

        // Started a little past the line: the sweep starts on it
        int depth = Vec2.dot(v3, scratchE) - Vec2.dot(v3, iterator);
        if (depth < 0 && depth > -parameterWidth) {
            scratchE.coordX -= (v3.coordX * (long) depth) >> TrigTable.shift;
            scratchE.coordY -= (v3.coordY * (long) depth) >> TrigTable.shift;
        }

        Vec2 result = null;

        if (Vec2.dot(v3, lineDir) < 0) {
            scratchA.add(scratchE, nextPos);
            Vec2 hit = segmentIntersection(iterator, stroke, scratchE, scratchA);
            if (hit != null) {
                scratchB.coordX = hit.coordX;
                scratchB.coordY = hit.coordY;
                hit.coordX += offset.coordX;
                hit.coordY += offset.coordY;

                scratchC.subtract(hit, scratchB);
                scratchB.coordX = hit.coordX;
                scratchB.coordY = hit.coordY;
                scratchC.normalize();

                scratchA.add(finalPos, nextPos);
                hitPoint = projectOntoLine(scratchB, scratchC, scratchA, Vec2.negate(scratchC));
                return hit;
            }

            Vec2 reflected = Vec2.negate(lineDir);
            long estimate = parameterWidth + 1;

            Vec2 selected = iterator;
            Vec2 helper = new Vec2();
            helper.subtract(selected, finalPos);
            helper.normalize();

            if (Vec2.dot(helper, lineDir) > 0) {
                estimate = estimateTime(selected, reflected, finalPos, parameterWidth);
            }

            int secondaryWidth = nextPos.length();
            if (estimate == parameterWidth + 1 || estimate >= secondaryWidth) {
                selected = stroke;
                helper.subtract(selected, finalPos);
                helper.normalize();
                if (Vec2.dot(helper, lineDir) > 0) {
                    estimate = estimateTime(selected, reflected, finalPos, parameterWidth);
                }
            }

            if (estimate < parameterWidth + 1 && estimate < secondaryWidth) {
                fraction = (int) ((estimate << TrigTable.shift) / nextPos.length());
                scratchA.setScaled(reflected, (int) estimate);
                scratchD.subtract(finalPos, scratchA);

                scratchB.coordX = selected.coordX;
                scratchB.coordY = selected.coordY;
                scratchC.subtract(scratchD, scratchB);
                scratchC.normalize();

                scratchB.coordX = scratchD.coordX;
                scratchB.coordY = scratchD.coordY;
                scratchA.add(finalPos, nextPos);

                hitPoint = projectOntoLine(scratchB, scratchC, scratchA, Vec2.negate(scratchC));
                result = scratchD;
                return result;
            }
        }

        hitPoint = null;
        fallbackPoint = new Vec2(finalPos);
        scratchD.add(finalPos, nextPos);
        return scratchD;
    }

    /**
     * Distance along direction from center at which a circle of the given radius
     * reaches point; returns radius + 1 when it never does.
     */
    public static int estimateTime(Vec2 point, Vec2 direction, Vec2 center, int radius) {
        Vec2 p3 = new Vec2();
        p3.subtract(center, point);

        int mag = p3.length();
        int val = Vec2.dot(p3, direction);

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

        if (delta < 0)
            return radius + 1;

        return val - (int) TrigTable.sqrt(delta << TrigTable.shift);
    }

    /**
     * Computes the intersection of the segments AB and CD and stores the
     * parameter along CD in fraction.
     */
    public static Vec2 segmentIntersection(Vec2 pointA, Vec2 pointB, Vec2 pointC, Vec2 pointD) {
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

        if (u1 < 0 || u1 > TrigTable.scale || u2 < 0 || u2 > TrigTable.scale) {
            resultCode = 1;
            return null;
        }

        fraction = (int) u1;
        resultCode = 0;

        long py = pointC.coordY + ((u1 * (pointD.coordY - pointC.coordY)) >> TrigTable.shift);
        long px = pointC.coordX + ((u1 * (pointD.coordX - pointC.coordX)) >> TrigTable.shift);
        return new Vec2((int) px, (int) py);
    }

    /**
     * Intersects the line through point along vectorDir with the line through
     * lineA whose normal is lineB.
     */
    public static Vec2 projectOntoLine(Vec2 lineA, Vec2 lineB, Vec2 point, Vec2 vectorDir) {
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
        long dx = (source.velocity.coordX - target.velocity.coordX);
        long dy = (source.velocity.coordY - target.velocity.coordY);
        Vec2 vec11 = new Vec2(
                target.impulse.coordX - source.impulse.coordX,
                target.impulse.coordY - source.impulse.coordY);
        long magnitudeV1V2 = new Vec2(
                source.velocity.coordX - target.velocity.coordX,
                source.velocity.coordY - target.velocity.coordY).length();

        long magnitudePositions = vec11.length();

        if (magnitudeV1V2 < magnitudePositions - (distance + distance)) {
            return false;
        }

        Vec2 v7 = new Vec2((int) dx, (int) dy);
        v7.normalize();

        long dot = 0;
        if (magnitudeV1V2 != 0)
            dot = Vec2.dot(v7, vec11);

        if (dot <= 0) {
            return false;
        }

        long term1 = (magnitudePositions * magnitudePositions - dot * dot) >> TrigTable.shift;

        long term2 = ((long) (distance + distance) * (distance + distance)) >> TrigTable.shift;

        if (term1 >= term2) {
            return false;
        }

        long sqrtArg = term2 - term1;

        if (sqrtArg < 0) {
            return false;
        }

        long sqrtVal = TrigTable.sqrt(sqrtArg << TrigTable.shift);
        long t = dot - (int) sqrtVal;

        if (magnitudeV1V2 < t) {
            return false;
        }

        fraction = (int) ((t << TrigTable.shift) / magnitudeV1V2);
        remainder = magnitudePositions - (distance + distance);
        return true;
    }

    /**
     * Resolves a collision between two bodies using the time of impact stored
     * in fraction: the normal components of the velocities are exchanged and
     * the target's resulting velocity is halved.
     */
    public static void resolveCollision(Body source, Body target, int distance, int deltaTime) {
        long radiusSquared = (long) (deltaTime + deltaTime) * (deltaTime + deltaTime);
        long radius = (deltaTime + deltaTime);

        for (int i = 0; i < 2; i++) {
            Body current;

            if (i == 0) {
                current = source;
            } else {
                current = target;
            }

            if (current.velocity.coordX == 0 && current.velocity.coordY == 0) {
                current.position.coordX = current.impulse.coordX;
                current.position.coordY = current.impulse.coordY;
            } else {
                if (current.velocity.coordX < 0) {
                    current.position.coordX = current.impulse.coordX -
                            (((-current.velocity.coordX) * fraction) >> TrigTable.shift);
                } else {
                    current.position.coordX = current.impulse.coordX +
                            ((current.velocity.coordX * fraction) >> TrigTable.shift);
                }

                if (current.velocity.coordY < 0) {
                    current.position.coordY = current.impulse.coordY -
                            (((-current.velocity.coordY) * fraction) >> TrigTable.shift);
                } else {
                    current.position.coordY = current.impulse.coordY +
                            ((current.velocity.coordY * fraction) >> TrigTable.shift);
                }
            }
        }

        long dx = target.position.coordX - source.position.coordX;
        long dy = target.position.coordY - source.position.coordY;

        long magnitude = (dx * dx) + (dy * dy);

        long normalX = (dx << TrigTable.shift) / radius;
        long normalY = (dy << TrigTable.shift) / radius;

        long tangentX = -normalY;
        long tangentY = normalX;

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
        int magS1 = (int) TrigTable.sqrtAlt(magSource);
        if (magS1 != 0) {
            dirX = (sourceX << TrigTable.shift) / magS1;
            dirY = (sourceY << TrigTable.shift) / magS1;
        } else {
            dirX = dirY = 0;
        }

        source.velocity.coordX = (int) ((dirX * magS1) >> TrigTable.shift);
        source.velocity.coordY = (int) ((dirY * magS1) >> TrigTable.shift);

        if (source.velocity.coordX == 0 && source.velocity.coordY == 0) {
            source.impulse.coordX = source.position.coordX;
            source.impulse.coordY = source.position.coordY;
        } else {
            if (source.velocity.coordX < 0) {
                source.impulse.coordX = source.position.coordX +
                        (((-source.velocity.coordX) * fraction) >> TrigTable.shift);
            } else {
                source.impulse.coordX = source.position.coordX -
                        ((source.velocity.coordX * fraction) >> TrigTable.shift);
            }

            if (source.velocity.coordY < 0) {
                source.impulse.coordY = source.position.coordY +
                        (((-source.velocity.coordY) * fraction) >> TrigTable.shift);
            } else {
                source.impulse.coordY = source.position.coordY -
                        ((source.velocity.coordY * fraction) >> TrigTable.shift);
            }
        }

        long magTarget = (targetX * targetX) + (targetY * targetY);
        int magS2 = (int) TrigTable.sqrtAlt(magTarget);
        if (magS2 != 0) {
            dirX = (targetX << TrigTable.shift) / magS2;
            dirY = (targetY << TrigTable.shift) / magS2;
        } else {
            dirX = dirY = 0;
        }

        target.velocity.coordX = (int) (((dirX * magS2) >> TrigTable.shift) >> 1);
        target.velocity.coordY = (int) (((dirY * magS2) >> TrigTable.shift) >> 1);

        if (target.velocity.coordX == 0 && target.velocity.coordY == 0) {
            target.impulse.coordX = target.position.coordX;
            target.impulse.coordY = target.position.coordY;
        } else {
            if (target.velocity.coordX < 0) {
                target.impulse.coordX = target.position.coordX +
                        (((-target.velocity.coordX) * fraction) >> TrigTable.shift);
            } else {
                target.impulse.coordX = target.position.coordX -
                        ((target.velocity.coordX * fraction) >> TrigTable.shift);
            }

            if (target.velocity.coordY < 0) {
                target.impulse.coordY = target.position.coordY +
                        (((-target.velocity.coordY) * fraction) >> TrigTable.shift);
            } else {
                target.impulse.coordY = target.position.coordY -
                        ((target.velocity.coordY * fraction) >> TrigTable.shift);
            }
        }
    }
}
