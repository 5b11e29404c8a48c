/*
 * Shows an inherited kart state on a scaled-down top view. moveTo() saves the pre-update position
 * in mapPosition, advances the kart with super.update(), turns frameIndex toward the new heading
 * and stores the step in delta. paintTile() then draws that frame relative to Camera and copies
 * mapPosition and delta into lastPosition and lastOffset. rotateOffsets() reuses frameIndex to
 * turn offset pairs, and checkCollisions() tests the position against a list of triples.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Radar extends Kart
{
	public static int cellSize = 8;
	public static int cellShift = 4;
	public static int spriteSize = 14;
	public static int zoomShift = 1;
	public static int iconSize = 4;
	
	public static final int[] sinTable = {0, 24, 48, 69, 90, 104, 118, 123, 128, 123, 118, 104, 90, 69, 48, 24, 0, -24, -48, -69, -90, -104, -118, -123, -128, -123, -118, -104, -90, -69, -48, -24};
	public static final int[] cosTable = {-128, -123, -118, -104, -90, -69, -48, -24, 0, 24, 48, 69, 90, 104, 118, 123, 128, 123, 118, 104, 90, 69, 48, 24, 0, -24, -48, -69, -90, -104, -118, -123};
	public static int HALF_CELL_SIZE_X = spriteSize / 2;
	public static int HALF_CELL_SIZE_Y = spriteSize / 2;
	
	public static final int scale = 10 << TrigTable.shift;
	public static int[] iconOffsetX = new int[] {-10, 7, -11, 6, -11, 2, -12, -1, -11, -3, -11, -5, -10, -8, -10, -9};
	public static int[] iconOffsetY = new int[] {9, 7, 8, 10, 7, 11, 4, 11, 2, 11, 0, 11, -3, 10, -6, 10};
	
	public int index;
	public int frameIndex = 0;
	public int targetAngle = 0;
	public Vec2 mapPosition = new Vec2();
	public int state;
	public int lastReset;
	public int factor = 1;
	public Vec2 lastPosition = new Vec2();
	public Vec2 lastOffset = new Vec2();
	public int offsetX = 0;
	public int offsetY = 0;
	public int aimDirection;
	public int fireTimer = 0;
	public int boostTimer = 0;
	public int enabled;
	public int lap;
	public int checkpoint;
	public int distance;
	public int rank;
	
	public Radar(int theIndex)
	{
		index = theIndex;
	}
	
	public void update()
	{
	}
	
	public int syncHeading(boolean theApplyInertia, boolean theJump)
	{
		// The heading read here is still the inherited field, because the local below is not yet
		// in scope; the result is a whole sector count.
		long val = (((heading * 180 / TrigTable.twoPiScaled) << TrigTable.shift) + 23040L) / 46080L; //23040 - halfdiv
		int heading = (int) val;
		
		if (theApplyInertia)
		{
			// Writing the sector back snaps the stored heading to an exact sector, dropping any
			// finer angle.
			this.heading = (int) ((((long) (heading * 46080)) * TrigTable.twoPiScaled / 180) >> TrigTable.shift);
		}
		
		// Turns the sector by half a turn and wraps it once into 0..31, so -3 becomes 13 and 20
		// becomes 4.
		heading += 16;
		
		if (heading > 31)
		{
			heading -= 32;
		}
		
		if (heading < 0)
		{
			heading += 32;
		}
		
		if (frameIndex != heading)
		{
			if (theJump)
			{
				frameIndex = heading;
			}
			else
			{
				// Steps one frame the shorter way round, and the block below takes one more step:
				// frameIndex 30 heading for 2 goes to 31, then 32, which the wrap below turns into
				// 0.
				int diff = frameIndex - heading;
				
				if (diff < 0 && diff > -16)
				{
					frameIndex++;
				}
				else if (diff < 0)
				{
					frameIndex--;
				}
				else if (diff > 0 && diff < 16)
				{
					frameIndex--;
				}
				else if (diff > 0)
				{
					frameIndex++;
				}
				
				if (frameIndex != heading)
				{
					diff = frameIndex - heading;
					
					if (diff < 0 && diff > -16)
					{
						frameIndex++;
					}
					else if (diff < 0)
					{
						frameIndex--;
					}
					else if (diff > 0 && diff < 16)
					{
						frameIndex--;
					}
					else if (diff > 0)
					{
						frameIndex++;
					}
				}
			}
			
			if (frameIndex < 0)
			{
				frameIndex += 32;
			}
			
			if (frameIndex >= 32)
			{
				frameIndex -= 32;
			}
		}
		
		return heading;
	}
	
	public void paintTile(Graphics theGraphics, Image theImageCar, Image theImageWeapon)
	{
		Vec2 pos = getOffset();
		pos.coordX -= (Camera.viewX + HALF_CELL_SIZE_X);
		pos.coordY -= (Camera.viewY + HALF_CELL_SIZE_Y);
		
		theGraphics.setClip(pos.coordX, pos.coordY, spriteSize, spriteSize);
		
		// Saving coords for weapon
		int x = pos.coordX;
		int y = pos.coordY;
		
		// The sheet holds 8 frames per row; with spriteSize 14, frameIndex 13 shifts it 70 left
		// and 14 up so that frame sits under the clip.
		pos.coordX -= (frameIndex & 0x7) * spriteSize;
		pos.coordY -= (frameIndex >> 3) * spriteSize;
		
		theGraphics.drawImage(theImageCar, pos.coordX, pos.coordY, Graphics.TOP | Graphics.LEFT);
		
		if (theImageWeapon != null)
		{
			x = x + ((spriteSize - iconSize) >> 1);
			y = y + ((spriteSize - iconSize) >> 1);
			theGraphics.setClip(x, y, iconSize, iconSize);
			theGraphics.drawImage(theImageWeapon, x, y, Graphics.TOP | Graphics.LEFT);
		}
		
		lastPosition.coordX = mapPosition.coordX;
		lastPosition.coordY = mapPosition.coordY;
		lastOffset.coordX = delta.coordX;
		lastOffset.coordY = delta.coordY;
	}
	
	public void paintIcon(Graphics theGraphics, Image theImage, int theBonusHeight)
	{
		Vec2 pos = getOffset();
		pos.coordX -= (Camera.viewX + HALF_CELL_SIZE_X);
		pos.coordY -= (Camera.viewY + HALF_CELL_SIZE_Y);
		
		// Places the icon 16 plus theBonusHeight above the sprite and 1 pixel left of it with
		// spriteSize 14 (plus 7, minus 8).
		pos.coordY -= 16 + theBonusHeight;
		pos.coordX += spriteSize >> 1;
		pos.coordX -= 8;
		
		theGraphics.setClip(pos.coordX, pos.coordY, spriteSize, spriteSize);
		theGraphics.drawImage(theImage, pos.coordX, pos.coordY, Graphics.TOP | Graphics.LEFT);
	}
	
	public Vec2 getOffset()
	{
		// With zoomShift 1 the result is half the unscaled units; a new Vec2 is built on each
		// call.
		return new Vec2((position.coordX >> zoomShift) >> TrigTable.shift, (position.coordY >> zoomShift) >> TrigTable.shift);
	}
	
	public void moveTo(int theTime)
	{
		// Saving first makes delta exactly this call's movement; super.update()'s result decides
		// whether the heading is snapped.
		mapPosition.coordX = position.coordX;
		mapPosition.coordY = position.coordY;
		syncHeading(super.update(theTime), false);
		
		delta.coordX = position.coordX - mapPosition.coordX;
		delta.coordY = position.coordY - mapPosition.coordY;
	}
	
	public int[] rotateOffsets(int[] theOffsets)
	{
		int[] returnCoords = new int[2];
		// frameIndex 10 reads indices 4 and 5 and yields x = -theOffsets[5], y = theOffsets[4].
		int offsetIndex = (frameIndex & 0x7) << 1;
		
		// Each block of 8 frames rotates the offset pair by a further quarter turn
		if (frameIndex < 8)
		{
			returnCoords[0] = theOffsets[offsetIndex++];
			returnCoords[1] = theOffsets[offsetIndex];
		}
		else if (frameIndex < 16)
		{
			returnCoords[1] = theOffsets[offsetIndex++];
			returnCoords[0] = -theOffsets[offsetIndex];
		}
		else if (frameIndex < 24)
		{
			returnCoords[0] = -theOffsets[offsetIndex++];
			returnCoords[1] = -theOffsets[offsetIndex];
		}
		else
		{
			returnCoords[1] = -theOffsets[offsetIndex++];
			returnCoords[0] = theOffsets[offsetIndex];
		}
		
		// The bias comes before the zoom shift, so with zoomShift 1 an x of 7 becomes (7 - 3) >> 1
		// = 2.
		returnCoords[0] -= 3;
		returnCoords[1] -= 4;
		
		returnCoords[0] = returnCoords[0] >> zoomShift;
		returnCoords[1] = returnCoords[1] >> zoomShift;  
		
		Vec2 pos = getOffset();
		returnCoords[0] += pos.coordX;
		returnCoords[1] += pos.coordY;
		
		return returnCoords;
	}
	
	public void reset()
	{
		lastReset = -1;
		startPosition.coordX = mapPosition.coordX;
		startPosition.coordY = mapPosition.coordY;
	}
	
	public void checkCollisions(ObjectList theCars)
	{		
		int x = (position.coordX >> TrigTable.shift);
		int y = (position.coordY >> TrigTable.shift);
		
		for (int i = theCars.size(); --i >= 0;)
		{
			IntTriple quad = (IntTriple) theCars.get(i);
			
			// Only triples with first 16 or less are tested, against centre second + 8, third + 8
			// in unzoomed units. A hit needs both distances within 11 (x 100 with second 85 gives
			// cX 7) and sets first to 80, so later checks skip the triple while it stays above 16.
			if (quad.first <= 16)
			{
				int cX = x - (quad.second + 8);
				int cY = y - (quad.third + 8);
				
				if (cX > -12 && cX < 12 && cY > -12 && cY < 12)
				{
					quad.first = 80;
					boostTimer = 20;
				}
			}
		}
	}
}
