import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for a handset's http and https connections: a MicroEmulator extension, loaded with
 * "--impl HttpErrorBodyConnections". MicroEmulator's own connections throw from openInputStream
 * on a status of 400 or more; a MIDP handset returns the response body, so the MIDlet can read
 * the status of a 401 and answer it. These connections do that and nothing more.
 */
public class HttpErrorBodyConnections extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("http", this);
        ImplFactory.registerGCF("https", this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return name.startsWith("https:") ? new Https().openConnection(name, mode, timeouts)
                : new Http().openConnection(name, mode, timeouts);
    }

    /** The body of an error status, or an empty stream, where MicroEmulator would throw. */
    static InputStream errorBody(java.net.URLConnection cn, IOException thrown) throws IOException {
        HttpURLConnection http = (HttpURLConnection) cn;
        if (http.getResponseCode() < 400) {
            throw thrown;
        }
        InputStream body = http.getErrorStream();
        return body != null ? body : new ByteArrayInputStream(new byte[0]);
    }

    static final class Http extends org.microemu.cldc.http.Connection {
        public InputStream openInputStream() throws IOException {
            try {
                return super.openInputStream();
            } catch (IOException e) {
                return errorBody(cn, e);
            }
        }
    }

    static final class Https extends org.microemu.cldc.https.Connection {
        public InputStream openInputStream() throws IOException {
            try {
                return super.openInputStream();
            } catch (IOException e) {
                return errorBody(cn, e);
            }
        }
    }
}
