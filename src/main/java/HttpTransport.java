/*
 * Sends one HTTP request per call and follows temporary and permanent redirects by opening a fresh
 * connection to the new location. The reply stays open as a stream that callers fetch through
 * getReplyStream, and closeConnection releases it. The connection, the reply stream, the response
 * code and the cancelled flag are shared by all methods, so the setters must be called before
 * sendRequest. A caller must also finish reading a reply before sending again, because the next
 * request closes the previous stream.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTransport implements Transport
{
    private String authorization = null;
    private String contentType = "application/vnd.ms-sync.wbxml";
    private int responseCode = 0;
    private InputStream replyStream = null;
    private boolean cancelled = false;
    private HttpConnection connection = null;
    private EmailMIDlet midlet = null;

    /**
     * Send a request to the server and return the HTTP response code.
     * Returns 0 if the transport was cancelled.
     *
     * @param url the address to send the request to
     * @param cmd the HTTP method
     * @param data the request body, or null for none
     *
     * @return the HTTP response code
     */
    public final synchronized int sendRequest(String url, String cmd,
        String data)
    {
        // The public form takes the authorization and content type from the fields that
        // setAuthorization and setContentType store.
        return sendRequest(url, cmd, data, authorization, contentType);
    }

    private synchronized int sendRequest(String url, String cmd, String data,
        String authorization, String contentType)
    {
        // A non-empty authorization is logged as "<hidden>"; a null or empty one is printed as it
        // is.
        log("Sending request: url='" + url + "', method='" + cmd +
            "', postData='" + data + "', authorization='" +
            (((null != authorization) && !authorization.equals("")) ?
                "<hidden>" : authorization) +
            "', contentType='" + contentType + "'");

        OutputStream outps = null;

        // A value of 1 marks a request in progress until the real status is read; closeConnection
        // resets it to 0.
        responseCode = 1;
        connection = null;

        try
        {
            /* This loop will handle any redirects, else will only execute once.
            */

            for (;;)
            {
                // Each pass of the loop opens a new connection, because a redirect reassigns url
                // before the next pass.
                connection = (HttpConnection)Connector.open(url);

                if (null == connection)
                {
                    throw new IllegalStateException("Failed to open connection " +
                        url);
                }

                connection.setRequestProperty("Accept-Language", "en-us");
                connection.setRequestProperty("MS-ASProtocolVersion", "2.0");

                // For example, "PUT" goes out as a POST with an X-HTTP-Method-Override header of
                // "PUT".
                if (!"GET".equals(cmd) && !"POST".equals(cmd))
                {
                    /* Other methods are sent as POST with a method override
                     * header.
                     */

                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("X-HTTP-Method-Override",
                        cmd);
                }
                else
                {
                    connection.setRequestMethod(cmd);
                }

                if ((null != authorization) && !authorization.equals(""))
                {
                    connection.setRequestProperty("Authorization", authorization);
                }

                if (null != data)
                {
                    connection.setRequestProperty("Content-Type", contentType);
                    // Content-Length counts bytes in the platform's default encoding rather than
                    // characters, and those same bytes are written.
                    connection.setRequestProperty("Content-Length",
                        Integer.toString(data.getBytes().length));

                    outps = connection.openOutputStream();
                    outps.write(data.getBytes());

                    /* Close the stream now; a failure to close is only logged.
                    */

                    try
                    {
                        outps.close();
                    }
                    catch (IOException ioe)
                    {
                       log("Failed to close output for " + url + " due to " +
                            ioe);
                       ioe.printStackTrace();
                    }

                    outps = null;
                }

                // The cancel flag is checked only after the body has been sent and before the
                // reply is read.
                if (cancelled)
                {
                    return 0;
                }

                // The stream from the previous request is closed here, so any stream a caller
                // still holds stops working.
                if (null != replyStream)
                {
                    try
                    {
                        closeReplyStream();
                    }
                    catch (IOException ioe)
                    {
                        log("Failed to close ReplyStream for " + url +
                            " due to " + ioe);
                    }
                }

                replyStream = new DataInputStream(connection.openInputStream());
                // The input stream is opened before the status code is read, and the code is then
                // kept in responseCode for the redirect test.
                responseCode = connection.getResponseCode();

                if (!cancelled &&
                   ((responseCode == HttpConnection.HTTP_TEMP_REDIRECT) ||
                    (responseCode == HttpConnection.HTTP_MOVED_TEMP) ||
                    (responseCode == HttpConnection.HTTP_MOVED_PERM)))
                {
                    /* Get the new location; credentials are only sent on to
                     * the same scheme, host and port.
                     */

                    String previousUrl = url;
                    // The header name is matched in lower case. A missing header gives null, and
                    // originOf turns null into "", so the origins differ and the credentials are
                    // dropped.
                    url = connection.getHeaderField("location");

                    if (!originOf(previousUrl).equals(originOf(url)))
                    {
                        // This clears only the parameter, which hides the field, so later calls
                        // through the public sendRequest still send the stored authorization.
                        authorization = null;
                    }

                    // The old connection and reply are closed and responseCode becomes 0 before
                    // the loop opens the redirect target.
                    closeConnection();
                    log("Redirecting to " + url);
                }
                else
                {
                    return responseCode;
                }
            }
        }
        catch (IOException ioe)
        {
            // An I/O failure closes the reply stream and is rethrown unchecked, so callers get no
            // response code in that case.
            try
            {
                closeReplyStream();
            }
            catch (IOException ioex)
            {
                log("Failed to close ReplyStream for " + url +
                    " due to " + ioex);
            }

            ioe.printStackTrace();
            throw new RuntimeException("HTTP connection to " + url +
                " failed due to " + ioe);
        }
        finally
        {
            // outps is still non-null here only when the write failed before it was cleared.
            if (null != outps)
            {
                try
                {
                    outps.close();
                }
                catch (IOException ioex)
                {
                    try
                    {
                        closeReplyStream();
                    }
                    catch (IOException ioy)
                    {
                        log("Failed to close ReplyStream for " + url +
                            " due to " + ioy);
                    }

                    ioex.printStackTrace();
                }
            }
        }
    }

    private static String originOf(String url)
    {
        if (null == url)
        {
            return "";
        }

        int start = url.indexOf("://");

        if (start < 0)
        {
            return "";
        }

        int end = url.length();

        for (int i = start + 3; i < url.length(); i++)
        {
            char c = url.charAt(i);

            if ((c == '/') || (c == '?') || (c == '#'))
            {
                end = i;
                break;
            }
        }

        return url.substring(0, end).toLowerCase();
    }

    /**
     * Set authorization to be sent as an HTTP header to any requests.
     */
    public final void setAuthorization(String authorization)
    {
        this.authorization = authorization;
    }

    /**
     * Set the http content type
     */
    public final void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    /**
     * Get the reply stream.
     *
     * @return InputStream the reply stream
     */
    public final InputStream getReplyStream() throws IOException
    {
        return replyStream;
    }

    public final void closeConnection() throws IOException
    {
        // The reply stream is closed before the connection that produced it.
        closeReplyStream();

        if (connection != null)
        {
            connection.close();
            connection = null;
        }

        responseCode = 0;
    }

    private void closeReplyStream() throws IOException
    {
        if (replyStream != null)
        {
            replyStream.close();
            replyStream = null;
        }
    }

    /**
     * Cancel the transport.
     */
    public final void cancel()
    {
        // Nothing resets the flag, so after a cancel every later sendRequest sends its body and
        // then returns 0.
        cancelled = true;
    }

    /**
     * Log a debugging message
     *
     * @param message the message to log.
     */
    private void log(String message)
    {
        System.out.println(message);

        // Messages also go to the MIDlet's progress display whenever a MIDlet reference is set.
        if (null != midlet)
        {
            midlet.appendProgress(message);
        }
    }

    public final String getResponseMessage()
    {
        String responsemessage = "";

        // Gives "" when there is no open connection or when reading the message fails.
        if (null != connection)
        {
            try
            {
                responsemessage = connection.getResponseMessage();
            }
            catch (IOException ioe)
            {
                responsemessage = "";
            }
        }

        return responsemessage;
    }
}
