import static org.junit.Assert.*;

import java.net.ServerSocket;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SendAchievementsTest
{
	@Test
	public void achievementsAreSentFromTheirScreenAndAWaitForARefusingOrMissingServerIsCancelled() throws Exception
	{
		ScoreServer.start(18096);
		RemoteApiTest.sendThroughProxy(18096);
		GameScreen screen = Phone.start(false);
		// With an achievement pending, the send carries it as well as the lap record.
		RecordCache.setPendingAchievements(RecordCache.loadPendingAchievements() | 2);
		// a lap record on the last track is sent first
		RecordCache.saveLapTime(0, 15, 4321);
		// Track 15 is sent as sgd 16, matching bit 1 << 16, and its time negated: 4321 becomes
		// -4321.
		RecordCache.savePendingRecords(1 << 16);
		Phone.choose(3);
		Phone.waitFor(() -> GameView.state == 63, 3000);
		Phone.press(Phone.SOFT1);
		// the press that opens the name entry does not send it
		Phone.sleep(300);
		assertEquals(64, GameView.state);
		Phone.send();
		Phone.waitFor(() -> GameView.state == 63, 10000);
		assertEquals("[1]", ScoreServer.achievements.get("SampleStudio").toString());
		assertEquals(Integer.valueOf(-4321), ScoreServer.scores.get("80/16/SampleStudio"));
		// The pending record is cleared once the server has stored it.
		assertEquals(0, RecordCache.loadPendingRecords());

		// a score the server refuses: the sending screen waits until soft key 2 cancels it
		ServerSocket refusing = RemoteApiTest.answering(18098, "400");
		RemoteApiTest.sendThroughProxy(18098);
		RecordCache.savePendingRecords(1 << 16);
		Phone.press(Phone.SOFT1);
		Phone.waitFor(() -> GameView.state == 64, 3000);
		Phone.send();
		Phone.waitFor(() -> RemoteApi.resultCode == 400, 5000);
		Phone.press(Phone.SOFT2);
		Phone.waitFor(() -> GameView.state == 1, 3000);
		refusing.close();
		Phone.choose(3);
		Phone.waitFor(() -> GameView.state == 63, 3000);

		// no server: the sending screen waits until soft key 2 cancels it
		RemoteApiTest.sendThroughProxy(18097);
		Phone.press(Phone.SOFT1);
		Phone.waitFor(() -> GameView.state == 64, 3000);
		Phone.send();
		// State 97 is the waiting screen, and 2 s later it is still shown, so it does not give up
		// alone.
		Phone.waitFor(() -> GameView.state == 97, 3000);
		Phone.sleep(2000);
		assertEquals(97, GameView.state);
		Phone.press(Phone.SOFT2);
		Phone.waitFor(() -> GameView.state == 1, 3000);
		assertEquals(0, screen.screenMode);

		// the name entry's soft key bar draws its scroll arrows only where it has their icons
		SoftKeyBar.drawSoftKeysWithArrows(Image.createImage(176, 208).getGraphics(), null, 4, 5,
				new StringBuffer("OK"), new StringBuffer("DEL"), -1, 0xFFFFFF, true, true);
	}
}
