/**
 * Fixed-point trigonometry at scale 4096. sin and cos double the angle and call computeSinCos,
 * which folds it onto the table range 0 to 180 and leaves both results in the static sinResult and
 * cosResult, so only one caller can use them at a time. sqrt is an integer Newton iteration.
 */
public class TrigTable
{
	public static int scale = 4096;
	public static int shift = 12;
	public static int twoPiScaled = 12868;
	public static int halfCircle = 180;
	
	public static int sinResult = 0;
	public static int cosResult = 0;
	
	public static int[] sineTable = new int[] 
	{ 
		0, 142, 286, 428, 572, 714, 857, 1000, 1143, 1285, 1428,
		1570, 1713, 1854, 1997, 2138, 2280, 2421, 2563, 2704, 2845,
		2985, 3126, 3266, 3406, 3546, 3686, 3824, 3964, 4102, 4240,
		4378, 4516, 4653, 4790, 4926, 5063, 5198, 5334, 5469, 5604,
		5737, 5871, 6004, 6137, 6269, 6401, 6533, 6663, 6794, 6924, 
		7053, 7182, 7310, 7438, 7565, 7691, 7817, 7943, 8067, 8191, 
		8315, 8438, 8560, 8682, 8803, 8923, 9042, 9161, 9279, 9397, 
		9514, 9630, 9745, 9860, 9973, 10086, 10199, 10310, 10421, 10531, 
		10640, 10748, 10856, 10963, 11068, 11173, 11278, 11381, 11483, 11585, 
		11685, 11785, 11884, 11982, 12079, 12175, 12270, 12365, 12458, 12550, 
		12642, 12732, 12822, 12910, 12998, 13084, 13170, 13254, 13338, 13420, 
		13502, 13582, 13662, 13740, 13818, 13894, 13969, 14043, 14116, 14188, 
		14259, 14329, 14398, 14466, 14532, 14598, 14662, 14725, 14787, 14848, 
		14908, 14967, 15025, 15081, 15136, 15190, 15243, 15295, 15346, 15395, 
		15444, 15491, 15537, 15582, 15625, 15668, 15709, 15749, 15788, 15825, 
		15862, 15897, 15931, 15964, 15995, 16025, 16055, 16082, 16109, 16135, 
		16159, 16182, 16204, 16224, 16243, 16261, 16278, 16294, 16308, 16321,
		16333, 16344, 16353, 16361, 16368, 16374, 16378, 16381, 16383, 16384
	};
	
	public static int cos(int angle) 
	{ 
		computeSinCos((angle << 1));
		return cosResult;
	}
	
	public static int sin(int angle) 
	{ 
		computeSinCos((angle << 1)); 
		return sinResult;
	}
	
	
	public static void computeSinCos(int angle)
	{
		// Doubled angles run from 0 to 720; one extra turn is subtracted once, and anything still
		// at 720 or above gives zero for both results.
		if (angle > 4 * halfCircle)
		{
			angle -= 4*halfCircle;
			if (angle >= 4 * halfCircle)
			{
				// More than one circle
				sinResult = 0;
				cosResult = 0;
				return;
			}
		}
		// Each branch maps the angle to an index from 0 to 180 and reads the cosine at 180 minus
		// that index; for 600, sin reads entry 120 and cos reads entry 60.
		if (angle >= 3 * halfCircle)
		{
			int ta = 0 - (angle - 4 * halfCircle);
			sinResult = sineTable[ta];
			ta = 0 - (ta - halfCircle);
			cosResult = sineTable[ta];
		}
		else if (angle >= 2 * halfCircle)
		{
			int ta = angle - 2 * halfCircle;
			sinResult = sineTable[ta];
			ta = 0 - (ta - halfCircle);
			cosResult = -sineTable[ta];
		}
		else if (angle >= halfCircle)
		{
			int ta = -(angle - 2 * halfCircle);
			sinResult = -sineTable[ta];
			ta = -(ta - halfCircle);
			cosResult = -sineTable[ta];
		}
		else if (angle < halfCircle)
		{
			// Below 180 the sine comes out negated and the cosine positive.
			sinResult = -sineTable[angle];
			int ta = -(angle - halfCircle);
			cosResult = sineTable[ta];
		}
	}
	
	public static long sqrt(long number) 
	{
		long returnVal = 0;
		if (number > 0)
		{
			long result = number;
			long last = 0;
	
			do
			{
				last = result;
				// This is a Newton step that stops once the estimate stops shrinking, e.g. 10 goes
				// 5, 3, 3 and returns 3; zero or negative input returns 0.
				result = (result + (number / result)) >> 1;
			}
			while ((result < last) && (result > 0));
	
			returnVal = result;
		}
	
		return returnVal;
	}
}
