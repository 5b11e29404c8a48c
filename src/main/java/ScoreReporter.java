/**
 * Sends scores through a static RemoteApi set by the one-argument constructor and reads fields
 * from its semicolon-separated response.
 */
public class ScoreReporter
{
	private static RemoteApi reporter;
	private static int scoreIndex = 0;

	public ScoreReporter()
	{
	}

	public ScoreReporter(RemoteApi remoteApi)
	{
		reporter = remoteApi;
	}

	public static void submitScore(String pid, int score, String stats)
	{
		String data = "pid=" + pid;
		data += "&score=" + Integer.toString(score);
		data += "&scp=" + stats;
		reporter.submit(data, "scoreadd", 1);
	}

	/**
	 * Returns field 2 * index + 1, counting semicolons from position 5; index 0 gives the text
	 * between the first two semicolons found there.
	 */
	public static String getToken(int index)
	{
		int i, start = 4;
		int next = 0;

		for (i = 0; i < index; i++)
		{
			next = reporter.response.indexOf(';', start + 1);
			start = reporter.response.indexOf(';', next + 1);
		}


		next = reporter.response.indexOf(';', start + 1);
		start = reporter.response.indexOf(';', next + 1);

		return reporter.response.substring(next + 1, start);
	}

	/**
	 * Returns field 2 * index; index 0 takes everything before the first semicolon after position
	 * 1, including position 0.
	 */
	public static String getTokenBefore(int index)
	{
		int i, start = 0;
		int next = 0;

		for (i = 0; i < index; i++)
		{
			next = reporter.response.indexOf(';', start + 1);
			start = reporter.response.indexOf(';', next + 1);
		}

		next = reporter.response.indexOf(';', start + 1);

		if (i == 0)
			return reporter.response.substring(start, next);
		return reporter.response.substring(start + 1, next);
	}
}
