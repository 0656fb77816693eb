import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * The mailbox side of a test: the ActiveSync stand-in of stubs/ on free loopback ports, over a
 * folder of message files, and the phone's Server Settings pointed at it.
 */
final class Exchange {
    static final String USER = "alice";
    static final String PASSWORD = "secret";
    final Path mailbox;
    final ActiveSyncStub server;

    Exchange() throws Exception {
        mailbox = Files.createTempDirectory("mailbox");
        server = new ActiveSyncStub(mailbox, USER, PASSWORD, "CORP");
        server.start(0, 0, Path.of("target/stub-tls.p12"));
    }

    /** A message file received the given minutes ago. */
    Exchange add(String name, String subject, String body, int minutesAgo) throws Exception {
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
        Files.writeString(mailbox.resolve(name + ".eml"), "From: \"Bob Smith\" <bob@example.com>\r\n"
                + "To: \"Alice\" <alice@example.com>\r\nCc: carol@example.com\r\nSubject: " + subject + "\r\nDate: "
                + rfc822.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)) + "\r\n\r\n" + body + "\r\n");
        return this;
    }

    void remove(String name) throws Exception {
        Files.delete(mailbox.resolve(name + ".eml"));
    }

    /** The messages saved in the sent folder, oldest first. */
    String[] sent() throws Exception {
        File[] files = mailbox.resolve("sent").toFile().listFiles();
        Arrays.sort(files);
        String[] texts = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            texts[i] = Files.readString(files[i].toPath());
        }
        return texts;
    }

    /** Enters this server in Server Settings, as the user does, and returns to the inbox. */
    void configurePhone(boolean ssl) {
        Phone.select("Settings");
        Phone.choose("Server Settings");
        Phone.type("User", USER);
        Phone.type("Password", PASSWORD);
        Phone.check("Store password on device.", true);
        Phone.type("Domain", "CORP");
        Phone.type("Server", "127.0.0.1:" + (ssl ? server.httpsPort() : server.httpPort()));
        Phone.check("Use SSL", ssl);
        Phone.select("Back");
        Phone.select("Back");
        Phone.waitFor("Inbox");
    }

    /** Sync from the inbox, waiting until the sync has ended on the inbox, a message or an alert. */
    static void sync() {
        Phone.select("Sync");
        Phone.waitUntil(() -> Phone.get(Phone.midlet(), "syncTask") == null
                && Phone.screen() != Phone.get(Phone.midlet(), "progressForm"));
    }
}
