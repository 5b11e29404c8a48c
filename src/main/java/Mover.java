/**
 * Moves a point by dx and dy on each update() and sets finished from a countdown: every
 * framePeriod calls, step is added to accumulator, and kind 0 finishes once it exceeds 48 while
 * other kinds finish at the first such tick.
 */
public class Mover
{
	public int x;
	public int y;
	public int dx;
	public int dy;
	public int anchorX;
	public int anchorY;
	public int frameCounter;
	public int framePeriod;
	public int accumulator;
	public int step;
	public int phase;
	public boolean finished;
	public int kind;
	
	public Mover(int theX, int theY, int theKind)
	{
		x = theX;
		y = theY;
		kind = theKind;
		dy = 0;
		dx = 0;
		framePeriod = 3;
		frameCounter = 3;
		step = 16;
		
		switch (kind)
		{
			case 0:			
				phase = 0;
				step = Radar.cellSize;
				accumulator = 0;
				frameCounter = 3;
				anchorX = Radar.cellSize;
				anchorY = Radar.cellSize;
				break;
				
			case 1:
				anchorX = Radar.cellShift;
				anchorY = Radar.cellShift;
				phase = Radar.cellSize;
				accumulator = 0;
				frameCounter = 100;
				break;
		}
		
		finished = false;
	}
	
	public boolean update()
	{
		frameCounter--;
		
		if (frameCounter == 0)
		{
			frameCounter = framePeriod;
			
			accumulator += step;
			
			switch (kind)
			{
				case 0:
					// With cellSize 8, ticks land on calls 3, 6, 9 and so on, so accumulator first
					// exceeds 48 at 56, on call 21; kind 1 counts down from 100 and finishes on
					// call 100.
					if (accumulator > 48)
					{
						finished = true;
					}
					break;
					
				case 1:
					finished = true;
					break;

				default:
					finished = true;
			}
		}
		
		x += dx;
		y += dy;
		
		return true;
	}
}
