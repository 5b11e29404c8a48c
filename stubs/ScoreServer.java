import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's high-score server (www.server.example, which cannot be had here).
 * It takes RemoteApi's form posts on a port of this machine, keeps the scores by game, track
 * and player and the achievements by player, and answers 000 once a post is stored (400 when
 * it cannot be). The game reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 * Not part of the suite: java -cp target/classes ScoreServer PORT
 */
public class ScoreServer
{
	/** The best score by game, track and player: "gid/sgd/pid". */
	public static final Map<String, Integer> scores = new ConcurrentHashMap<String, Integer>();

	/** The achievement ids by player. */
	public static final Map<String, Set<String>> achievements = new ConcurrentHashMap<String, Set<String>>();

	/** The fields of the last post stored. */
	public static Map<String, String> last;

	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api.php", exchange -> {
			byte[] answer = (store(read(exchange.getRequestBody())) ? "000" : "400").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		return server;
	}

	private static Map<String, String> read(InputStream in) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read())
		{
			body.write(b);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				form.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return form;
	}

	private static synchronized boolean store(Map<String, String> form)
	{
		String pid = form.get("pid");
		if (pid == null || form.get("gid") == null || form.get("cid") == null || form.get("cpw") == null)
		{
			return false;
		}
		if ("scoreadd".equals(form.get("req")) && form.get("score") != null)
		{
			scores.merge(form.get("gid") + "/" + form.get("sgd") + "/" + pid, Integer.valueOf(form.get("score")), Math::max);
		}
		else if ("ach".equals(form.get("req")) && form.get("aid") != null)
		{
			Set<String> ids = achievements.computeIfAbsent(pid, player -> new TreeSet<String>());
			for (String aid : form.get("aid").split(";"))
			{
				if (!aid.isEmpty())
				{
					ids.add(aid);
				}
			}
		}
		else
		{
			return false;
		}
		last = form;
		return true;
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]));
	}
}
