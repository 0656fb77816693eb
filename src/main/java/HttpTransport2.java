import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;
import javax.microedition.pki.CertificateException;

/**
 * This class provides methods to send and retrieve data over HTTP.
 */
public final class HttpTransport2 implements Transport {
    /**
     * authorization and contentType apply to every later sendRequest until changed. cancelled is
     * only ever set to true, so after cancel() each request still sends its body but returns 0
     * before opening the reply.
     */
    private String authorization = null;
    private String contentType = "application/vnd.ms-sync.wbxml";
    private int responseCode = 0;
    private InputStream replyStream = null;
    private boolean cancelled = false;
    private HttpsConnection connection = null;
    private EmailMIDlet listener = null;

    /**
     * Send the specified request to http server
     *
     * @param url         absolute URL to send to server
     * @param method      HTTP method to pass
     * @param requestBody body of the request
     * @return HTTP response code
     */
    public final synchronized int sendRequest(final String url, final String method, final String requestBody) {
        return performRequest(url, method, requestBody, authorization, contentType);
    }

    /**
     * Perform HTTP request and handle redirection.
     *
     * @param url            absolute url to open
     * @param method         HTTP method
     * @param requestBody    body of the resquest
     * @param authentication a value for the header "Authorization"
     * @param contentType    a value for the header "Content-Type"
     */
    private synchronized int performRequest(String url, final String method, final String requestBody,
                                            final String authentication, final String contentType) {
        // Follows 301, 302 and 307 responses by reopening the Location URL until another code
        // arrives. Returns the final response code, or 0 when cancelled. I/O and certificate
        // failures surface as RuntimeException.
        OutputStream os = null;
        String originHost = null;
        int originPort = -1;

        log("Sending request: url='" + url + "', method='" + method + "', postData='"
                + requestBody + "', authorization='" + (authentication == null ? "null" : "***") + "', contentType='"
                + contentType + "'");

        responseCode = 1;
        connection = null;

        try {
            // Initialize connection
            do {
                // The cast requires an https URL, because an http URL yields a connection that is
                // not an HttpsConnection and fails with ClassCastException.
                connection = (HttpsConnection) Connector.open(url);
                if (connection == null) {
                    throw new IllegalStateException("Failed to open connection " + url);
                }
                // The origin is set only on the first pass, so each redirect is compared against
                // the server first asked.
                if (originHost == null) {
                    originHost = connection.getHost();
                    originPort = connection.getPort();
                }

                // Set headers
                connection.setRequestProperty("Accept-Language", "en-us"); //$NON-NLS-1$ //$NON-NLS-2$
                if (System.getProperty("microedition.jtwi.version") == null) { //$NON-NLS-1$
                    // User-Agent is only set outside JTWI
                    connection.setRequestProperty("User-Agent", "Microsoft-Smartphone/3.0");
                }
                connection.setRequestProperty("MS-ASProtocolVersion", "2.0");

                if ("GET".equals(method) || "POST".equals(method)) {
                    connection.setRequestMethod(method);
                } else {
                    // Other methods are sent as POST with an override header
                    connection.setRequestMethod(HttpConnection.POST);
                    connection.setRequestProperty("X-HTTP-Method-Override", method);
                }

                // The host is compared case-insensitively and the port exactly, so a redirect to
                // another port of the same host drops the header.
                if (authentication != null && !authentication.equals("")
                        && originHost != null && originHost.equalsIgnoreCase(connection.getHost())
                        && originPort == connection.getPort()) {
                    // Credentials are only sent to the server the request was first addressed to
                    connection.setRequestProperty("Authorization", authentication);
                }

                if (requestBody != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setRequestProperty("Content-Length", Integer.toString(requestBody.getBytes().length));
                    os = connection.openOutputStream();
                    os.write(requestBody.getBytes());
                    try {
                        os.close();
                    } catch (IOException ioe) {
                        // Report the failure and go on, unless the certificate was rejected
                        log("Failed to close output for " + url + " due to " + ioe);
                        if (ioe instanceof CertificateException) {
                            final CertificateException ce = (CertificateException) ioe;
                            throw new RuntimeException("SSL certificate not accepted. Reason: " + ce.getReason()
                                    + ", certificate: " + ce.getCertificate());
                        }
                        ioe.printStackTrace();
                    }
                    // Cleared so that the finally block does not close the stream a second time.
                    os = null;
                }

                // Checked after the body is sent and before the reply is opened.
                if (cancelled) {
                    return 0;
                }

                // A reply stream left over from an earlier request is closed before it is
                // replaced.
                if (replyStream != null) {
                    try {
                        closeReplyStream();
                    } catch (IOException ioe) {
                        log("Failed to close ReplyStream for " + url + " due to " + ioe);
                    }
                }
                replyStream = new DataInputStream(connection.openInputStream());
                responseCode = connection.getResponseCode();

                if (cancelled
                        || (responseCode != HttpConnection.HTTP_TEMP_REDIRECT
                        && responseCode != HttpConnection.HTTP_MOVED_TEMP && responseCode != HttpConnection.HTTP_MOVED_PERM)) {
                    // No redirection necessary
                    break;
                }

                // The Location value is opened as the next absolute URL, with the same method,
                // headers and body.
                url = connection.getHeaderField("location");
                // Closed before reopening, so only one connection is held at a time.
                closeConnection();
                log("Redirecting to " + url);
            } while (true);
        } catch (CertificateException ce) {
            throw new RuntimeException("SSL certificate not accepted. Reason: " + ce.getReason() + ", certificate: "
                    + ce.getCertificate());
        } catch (IOException ioe) {
            try {
                closeReplyStream();
            } catch (IOException ioe2) {
                log("Failed to close ReplyStream for " + url + " due to " + ioe2);
            }
            // Log to stdout
            ioe.printStackTrace();
            throw new RuntimeException("HTTP connection to " + url + " failed due to " + ioe);
        } finally {
            if (os != null) {
                // Runs when an IOException was thrown but output stream is not yet closed
                try {
                    os.close();
                } catch (IOException ioe) {
                    try {
                        closeReplyStream();
                    } catch (IOException ioe2) {
                        log("Failed to close ReplyStream for " + url + " due to " + ioe2);
                    }
                    ioe.printStackTrace();
                }
            }
        }

        return responseCode;
    }

    /**
     * Set HTTP authorization header to pass
     * @param value a value for the header "Authorization"
     */
    public final void setAuthorization(String value) {
        authorization = value;
    }

    /**
     * Set HTTP Content-type to pass for HTTP POST request
     * @param value a value for the header "Content-Type"
     */
    public final void setContentType(String value) {
        contentType = value;
    }

    /**
     * @return input stream attached to the connection. Must be closed with {@link #closeConnection()} function.
     * @throws java.io.IOException in case of errors
     */
    public final InputStream getReplyStream() throws IOException {
        // Null before any request and after closeConnection.
        return replyStream;
    }

    /**
     * Close reply stream for the current transaction.
     */
    public final void closeConnection() throws IOException {
        // This also resets responseCode to 0.
        closeReplyStream();
        if (connection != null) {
            connection.close();
            connection = null;
        }
        responseCode = 0;
    }

    private void closeReplyStream() throws IOException {
        if (replyStream != null) {
            replyStream.close();
            replyStream = null;
        }
    }

    /**
     * Cancel long-running transfer
     */
    public final void cancel() {
        cancelled = true;
    }

    private void log(final String message) {
        System.out.println(message);
        if (listener != null) {
            listener.appendProgress(message);
        }
    }

    /**
     * @return textual description of last HTTP response code
     */
    public final String getResponseMessage() {
        // Empty when there is no open connection or the message cannot be read.
        String result = "";
        if (connection != null) {
            try {
                result = connection.getResponseMessage();
            } catch (IOException exception) {
                result = "";
            }
        }
        return result;
    }
}
