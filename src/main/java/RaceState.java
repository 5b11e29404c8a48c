/**
 * Race-wide state shared between the screens.
 */
public class RaceState
{
	/** Last race event; startRace is preceded by a reset to -1. */
	public static int lastEvent = -1;
}
