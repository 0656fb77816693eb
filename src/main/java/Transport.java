import java.io.IOException;
import java.io.InputStream;

/**
 * Call order for each transaction: sendRequest, then read getReplyStream, then closeConnection to
 * release both the stream and the connection.
 */
public interface Transport {
    /**
     * Send the specified request to http server
     *
     * @param url         absolute URL to send to server
     * @param method      HTTP method to pass
     * @param requestBody body of the request
     * @return HTTP response code
     */
    int sendRequest(final String url, final String method, final String requestBody);

    /**
     * Set HTTP authorization header to pass
     */
    void setAuthorization(String value);

    /**
     * Set HTTP Content-type to pass for HTTP POST request
     */
    void setContentType(String value);

    /**
     * @return input stream attached to the connection. Must be closed with {@link #closeConnection()} function.
     * @throws java.io.IOException in case of errors
     */
    InputStream getReplyStream() throws IOException;

    /**
     * Close reply stream for the current transaction.
     */
    void closeConnection() throws IOException;

    /**
     * @return textual description of last HTTP response code
     */
    String getResponseMessage();

    /**
     * Asks the running or next transfer to stop. In HttpTransport2 this makes sendRequest return
     * 0.
     */
    void cancel();
}
