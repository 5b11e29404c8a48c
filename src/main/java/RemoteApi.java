/*
 * Sends form-encoded POST requests to a fixed HTTP endpoint from one background worker thread and
 * exposes each reply through static fields. submit checks that a client id, password and game id
 * are set, builds the request body, starts the worker if needed and sets state to 2. The worker
 * polls state every 100 ms and sends the request whenever it finds 2. A non-empty reply sets state
 * 1 and fills response and resultCode; a connection or I/O failure sets state 0 with resultCode 2.
 * Every field is static, so all instances share one request, one worker and one connection.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * State Machine for remote HTTP api.
 */
public class RemoteApi implements Runnable
{
    //
    //--- resultCode
    //   0 : typical
    //  -1 : malformed response
    //   2 : http error
    // 100 : gid missing
    // 101 : cid missing
    // 102 : cpw missing

    /** Response payload from the server. */
    public static String response = "";

    /** Request mode; -2 parses a server flag and token from raw responses. */
    public static int mode;

    /** Result code of the last request. */
    public static int resultCode;

    /** Game id, -99 when not set. */
    private static int gameId = -99;

    /** Optional sgd parameter, sent when not negative. */
    private static int sgd = -99;

    /** Client id */
    private static int clientId = -99;

    /** Flag parsed from raw responses in mode -2. */
    private static int serverFlag = 0;

    /** token from server  */
    private static String serverToken = null;

    /** Time of the last communication with the server. */
    private static long lastActivity;

    /** Client password. */
    private static String password = "";

    /** Current state of API interactions. */
    public static int state;

    /** Extra data appended to requests when not empty. */
    private static String dump = "";

    /** API version currently speaking. */
    private static String version = "22";

    /**
     * Sets state back to 0 and closes any open connection and streams, ignoring errors on close.
     * The worker thread keeps running and idles in state 0.
     */
    public static void reset()
    {
        state = 0;

        mode = 0;
        try
        {
            if (connection != null)
                connection.close();
            connection = null;
        }
        catch (IOException ioe) 
        {}
        try
        {
            if (input != null)
                input.close();
            input = null;
        }
        catch (IOException ioe) 
        {}
        try
        {
            if (output != null)
                output.close();
            output = null;
        }
        catch (IOException ioe) 
        {}
        retrying = false;
    }

    /** API url. */
    private static String url = "http://www.server.example/api.php";

    /** Raw message returned from server. */
    private static String rawResponse;

    /**
     *  Class worker thread for a remote server call.
     */
    private static Thread worker = null;

    /** HTTP connection to the api */
    private static HttpConnection connection = null;

    private static DataInputStream input = null;

    private static DataOutputStream output = null;

    //
    //--- Object state
    private static String requestBody;

    private static boolean retrying;

    public static void setGameId(int id)
    {
        gameId = id;
    }

    public static void setSgd(int newSgd)
    {
        sgd = newSgd;
    }

    public static void setClientId(int id)
    {
        clientId = id;
    }

    public static void setPassword(String newPassword)
    {
        password = newPassword;
    }

    /**
     * worker and running are static, so creating any instance drops the current worker reference,
     * and setting running to false makes an existing worker leave its loop after its current pass.
     */
    public RemoteApi()
    {
        worker = null;
        running = false;
        
        return;
    }

    
    private static boolean running;

    public boolean submit(String postData, String request, int newMode)
    {
        // State 2 means a request is in flight, so a second submit is refused and resultCode is
        // left unchanged.
        if (state == 2)
            return false;

        // The checks run in this order (client id, then password, then game id), so only the first
        // missing value is reported.
        if (clientId == -99)
        {
            resultCode = 101;
            return false;
        }

        if (password.length() == 0)
        {
            resultCode = 102;
            return false;
        }

        if (gameId == -99)
        {
            resultCode = 100;
            return false;
        }

        // The body is the caller's postData followed by gid, cid, cpw, sgd only when it is
        // non-negative, rxv with the version, dump when set, and finally req. Example: postData
        // "a=1", ids 5 and 7, password "pw" and request "top" with no sgd or dump give
        // a=1&gid=5&cid=7&cpw=pw&rxv=22&req=top.
        requestBody = postData;
        requestBody += "&gid="+gameId;
        requestBody += "&cid="+clientId;
        requestBody += "&cpw="+password;
        if (sgd >= 0)
            requestBody += "&sgd="+sgd;
        requestBody += "&rxv="+version;
        if (dump != "")
        {
            requestBody += "&dump="+dump;
        }
        requestBody += "&req="+request;

        // startWorker sets state to 0, so state has to be set to 2 after it. The worker acts only
        // when a later poll finds 2.
        startWorker();
        resultCode = 0;

        state = 2;
        // rawMode is true only for mode -2. It makes the worker keep the whole reply instead of
        // splitting off a status code.
        rawMode = newMode == -2;
        lastActivity = System.currentTimeMillis();

        mode = newMode;

        return true;
    }

    private static boolean rawMode;
    
    /**
     * The worker leaves its loop after its current pass and clears worker, so a later startWorker
     * creates a new thread.
     */
    public void stop()
    {
        running = false;
    }

    public void startWorker()
    {
        // A live worker is reused; in both branches state starts at 0.
        if (worker == null)
        {
            worker = new Thread(this);
            state = 0;            
            worker.start();
            
            return;
        }
        state = 0;        
        return;
    }
    
    /**
     * Worker loop; performs the pending request while state is 2.
     */
    public void run()
    {
        running = true;
        
        while (running)
        {
            // States 0 and 1 idle and 2 sends the request. State 3, set on timeout, matches no
            // case and so idles as well.
            switch(state)
            {
                case 0:
                    break;

                case 1:                    
                    break;

                case 2:
                    int ch;
                    StringBuffer _sb = new StringBuffer();
                    rawResponse = "";
                    retrying = true;
                    resultCode = 0;

                    // The finally block sets retrying to false on every pass, so each request is
                    // attempted once, and a failure is reported rather than retried.
                    while (retrying)
                    {
                        try
                        {
                            // Any exception from opening, writing or reading goes to the outer
                            // catch, which sets resultCode 2 and state 0.
                            connection = (HttpConnection) Connector.open(url);
                            connection.setRequestMethod(HttpConnection.POST);
                            connection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                            output = connection.openDataOutputStream();
                            output.write(requestBody.getBytes());
                            output.close();
                            lastActivity = System.currentTimeMillis();

                            input = new DataInputStream(connection.openInputStream());

                            // Reads to end of stream and refreshes lastActivity on every byte.
                            while ((ch = input.read()) != -1)
                            {
                                _sb.append((char) ch);

                                lastActivity = System.currentTimeMillis();
                            }

                            rawResponse = _sb.toString();
                            
                            try
                            {
                                if (rawResponse != "")
                                {
                                    // state becomes 1 before parsing, so a malformed reply still
                                    // ends in state 1, with resultCode -1.
                                    state = 1;
                                    
                                    if (!rawMode)
                                    {
                                        // The first three characters carry the status code (four
                                        // when the reply is exactly four characters long), and the
                                        // payload starts at index 4. Example: "200 done" gives
                                        // resultCode 200 and response "done". A reply shorter than
                                        // three characters, or one with a non-numeric prefix,
                                        // throws and is caught as -1.
                                        if (rawResponse.length() > 3)
                                            response = rawResponse.substring(4,rawResponse.length());
                                        if (rawResponse.length() == 4)
                                            resultCode = Integer.parseInt(rawResponse.substring(0,4).trim());
                                        else
                                            resultCode = Integer.parseInt(rawResponse.substring(0,3).trim());
                                    }
                                    else
                                    {
                                        response = rawResponse;
                                        resultCode = 0;
                                        
                                        // Mode -2: parse a server flag and token
                                        if (mode == -2)
                                        {
                                            // Expects "flag;token;...". Example: "1;abc;x" sets
                                            // serverFlag to 1, cuts response to "abc;x" and sets
                                            // serverToken to "abc". With flag 0, response keeps
                                            // the whole reply and serverToken is unchanged. A
                                            // missing ';' makes substring throw, which is reported
                                            // as -1.
                                            int p = response.indexOf(';',0);
                                            serverFlag = Integer.parseInt(response.substring(0,p));
                                            if (serverFlag != 0)
                                            {
                                                response = response.substring(p+1);
                                                p = response.indexOf(';',0);
                                                serverToken = response.substring(0,p);
                                            }
                                        }                                            
                                    }
                                }
                                else
                                {
                                    resultCode = 2;
                                }
                            }
                            catch (Exception e)
                            {
                                // Malformed response
                                resultCode = -1;
                            }
                        }
                        catch (Exception e)
                        {
                            resultCode = 2;
                            state = 0;
                            retrying = false;
                        }
                        finally
                        {
                            // The connection and streams are closed and set to null after every
                            // attempt, successful or not.
                            lastActivity = System.currentTimeMillis();
                            try
                            {
                                if (connection != null)
                                    connection.close();
                                connection = null;
                            }
                            catch (IOException ioe)
                            {
                            }
                            try
                            {
                                if (input != null)
                                    input.close();
                                input = null;
                            }
                            catch (IOException ioe)
                            {
                            }
                            try
                            {
                                if (output != null)
                                    output.close();
                                output = null;
                            }
                            catch (IOException ioe)
                            {
                            }

                            retrying = false;
                        }

                        if (((System.currentTimeMillis()) - lastActivity) > 9000)
                        {
                            state = 3;
                            retrying = false;
                        }
                    }

                    break;
            }

            // Idle between polls
                try 
                {
                    // The loop sleeps 100 ms after every pass, so a new request can wait up to
                    // about that long before it is sent.
                    Thread.sleep(100);
                }
                catch (InterruptedException ie) 
                {
                }
        }

        // Cleared on exit so that startWorker can create a new thread.
        worker = null;        
    }
}
