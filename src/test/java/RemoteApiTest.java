/*
 * Exercises RemoteApi on its own. submit refuses with codes 101, 102 and 100 until the client id,
 * password and game id are set. A post then goes through the HTTP proxy settings to ScoreServer,
 * and every field it stored is checked. Finally a bare socket server feeds back a malformed
 * answer, then an answer read in raw mode.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class RemoteApiTest
{
	static void sendThroughProxy(int port)
	{
		// Points Java's HTTP proxy at a local port, so requests for any host reach the server
		// listening there.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
	}

	static void waitForAnswer()
	{
		// The tests take RemoteApi.state 1 to mean the request has finished, whatever the answer.
		Phone.waitFor(() -> RemoteApi.state == 1, 10000);
	}

	/** A server on this machine that gives each post in turn one of the answers. */
	static ServerSocket answering(int port, String... answers) throws Exception
	{
		ServerSocket server = new ServerSocket(port);
		new Thread(() -> {
			for (String answer : answers)
			{
				// Each accept serves the next answer; the request gets one read of up to 4096
				// bytes and is not parsed.
				try (Socket socket = server.accept())
				{
					socket.getInputStream().read(new byte[4096]);
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + answer.length() + "\r\n\r\n" + answer).getBytes());
					out.flush();
				}
				catch (Exception e)
				{
				}
			}
		}).start();
		return server;
	}

	@Test
	public void refusesUntilClientPasswordAndGameAreSetSendsTheFormAndReadsTheAnswer() throws Exception
	{
		RemoteApi api = new RemoteApi();
		new ScoreReporter(api);
		assertFalse(api.submit("pid=ACE", "scoreadd", 1));
		assertEquals(101, RemoteApi.resultCode);
		RemoteApi.setClientId(2);
		assertFalse(api.submit("pid=ACE", "scoreadd", 1));
		assertEquals(102, RemoteApi.resultCode);
		RemoteApi.setPassword("GAME_KEY");
		assertFalse(api.submit("pid=ACE", "scoreadd", 1));
		assertEquals(100, RemoteApi.resultCode);
		RemoteApi.setGameId(80);

		ScoreServer.start(18093);
		sendThroughProxy(18093);
		RemoteApi.setSgd(3);
		ScoreReporter.submitScore("ACE", -1234, "0.06.17");
		waitForAnswer();
		assertEquals(0, RemoteApi.resultCode);
		assertEquals("{cid=2, cpw=GAME_KEY, gid=80, pid=ACE, req=scoreadd, rxv=22, score=-1234, scp=0.06.17, sgd=3}",
				new java.util.TreeMap<String, String>(ScoreServer.last).toString());
		assertEquals(Integer.valueOf(-1234), ScoreServer.scores.get("80/3/ACE"));
		RemoteApi.reset();

		// an answer without a result code is malformed: -1
		ServerSocket server = answering(18094, "OK", "1;AB;");
		sendThroughProxy(18094);
		new AchievementReporter(api);
		AchievementReporter.submitAchievement("ACE", "1;");
		waitForAnswer();
		assertEquals(-1, RemoteApi.resultCode);

		// mode -2 reads the answer raw: a server flag, then a token
		RemoteApi.reset();
		api.submit("pid=ACE", "ach", -2);
		waitForAnswer();
		assertEquals(0, RemoteApi.resultCode);
		assertEquals("AB;", RemoteApi.response);
		api.stop();
		server.close();
	}
}
