/**
 * Posts pid and aid as an "ach" request through a static RemoteApi set by the one-argument
 * constructor.
 */
public class AchievementReporter
{
	private static RemoteApi reporter;

	public AchievementReporter()
	{
	}

	public AchievementReporter(RemoteApi remoteApi)
	{
		reporter = remoteApi;
	}

	public static void submitAchievement(String pid, String aid)
	{
		String data = "pid=" + pid;
		data += "&aid=" + aid;
		reporter.submit(data, "ach", 7);
	}
}
