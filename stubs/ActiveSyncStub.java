import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import jakarta.mail.Address;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.kxml2.wap.InlineTextSerializer;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the Exchange server: a small ActiveSync 2.0 server on this machine for the phone's
 * FolderSync, GetItemEstimate, Sync, SendMail, SmartReply and SmartForward. The mailbox is a folder
 * of RFC 822 files (.eml), read again on each request; deleted messages move to its "deleted"
 * folder and sent ones are saved in its "sent" folder. Sync state is kept in memory.
 *
 * Usage: ActiveSyncStub --mailbox DIR --user USER --password PASSWORD [--domain DOMAIN]
 *        [--port 8080] [--https-port 8443] [--keystore target/stub-tls.p12]
 */
public final class ActiveSyncStub {
    static final String INBOX = "1";
    static final String KEYSTORE_PASSWORD = "changeit";

    static final String[] AIRSYNC = {"Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey",
        "ClientId", "ServerId", "Status", "Collection", "Class", "Version", "CollectionId", "GetChanges",
        "MoreAvailable", "WindowSize", "Commands", "Options", "FilterType", "Truncation", "RTFTruncation",
        "Conflict", "Collections", "ApplicationData", "DeletesAsMoves"};
    static final String[] EMAIL = {"Attachment", "Attachments", "AttName", "AttSize", "AttOid", "AttMethod",
        "AttRemoved", "Body", "BodySize", "BodyTruncated", "DateReceived", "DisplayName", "DisplayTo",
        "Importance", "MessageClass", "Subject", "Read", "To", "Cc", "From"};
    static final String[] ESTIMATE = {"GetItemEstimate", "Version", "Collections", "Collection", "Class",
        "CollectionId", "DateTime", "Estimate", "Response", "Status"};
    static final String[] FOLDERS = {"Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type",
        "Response", "Status", "ContentClass", "Changes", "Add", "Delete", "Update", "SyncKey", "FolderCreate",
        "FolderDelete", "FolderUpdate", "FolderSync", "Count", "Version"};

    private final Path mailbox;
    private final String credentials;
    private final Map<String, Set<String>> heldBySyncKey = new HashMap<>();
    private final Map<String, Boolean> read = new HashMap<>();
    private int nextSyncKey = 1;
    private HttpServer http;
    private HttpsServer https;

    ActiveSyncStub(Path mailbox, String user, String password, String domain) {
        this.mailbox = mailbox;
        this.credentials = (domain.isEmpty() ? "" : domain + "\\") + user + ":" + password;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--domain", "", "--port", "8080",
                "--https-port", "8443", "--keystore", "target/stub-tls.p12"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("--mailbox") || !options.containsKey("--user") || !options.containsKey("--password")) {
            System.err.println("usage: ActiveSyncStub --mailbox DIR --user USER --password PASSWORD [--domain DOMAIN]"
                    + " [--port 8080] [--https-port 8443] [--keystore target/stub-tls.p12]");
            System.exit(2);
        }
        ActiveSyncStub stub = new ActiveSyncStub(Path.of(options.get("--mailbox")), options.get("--user"),
                options.get("--password"), options.get("--domain"));
        stub.start(Integer.parseInt(options.get("--port")), Integer.parseInt(options.get("--https-port")),
                Path.of(options.get("--keystore")));
        System.out.println("ActiveSync stand-in: http on 127.0.0.1:" + stub.httpPort() + ", https on 127.0.0.1:"
                + stub.httpsPort() + ", mailbox " + stub.mailbox.toAbsolutePath());
    }

    /** Listens on loopback; port 0 takes a free one. The keystore is made on the first start. */
    void start(int httpPort, int httpsPort, Path keystore) throws Exception {
        Files.createDirectories(mailbox.resolve("deleted"));
        Files.createDirectories(mailbox.resolve("sent"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/Microsoft-Server-ActiveSync", this::handle);
        http.start();
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tlsContext(keystore)));
        https.createContext("/Microsoft-Server-ActiveSync", this::handle);
        https.start();
    }

    void stop() {
        http.stop(0);
        https.stop(0);
    }

    int httpPort() {
        return http.getAddress().getPort();
    }

    int httpsPort() {
        return https.getAddress().getPort();
    }

    /** A self-signed certificate for localhost and 127.0.0.1, made with the JDK's keytool. */
    static SSLContext tlsContext(Path keystore) throws Exception {
        if (!Files.exists(keystore)) {
            Files.createDirectories(keystore.toAbsolutePath().getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", KEYSTORE_PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keystore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString(
                    credentials.getBytes(StandardCharsets.ISO_8859_1)))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"ActiveSync\"");
                respond(exchange, 401, new byte[0]);
                return;
            }
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
            String cmd = query.getOrDefault("Cmd", "");
            switch (cmd) {
                case "FolderSync" -> respond(exchange, 200, folderSync(parse(request)));
                case "GetItemEstimate" -> respond(exchange, 200, estimate(parse(request)));
                case "Sync" -> respond(exchange, 200, sync(parse(request)));
                case "SendMail", "SmartReply", "SmartForward" -> respond(exchange, send(cmd, query, request), new byte[0]);
                default -> respond(exchange, 400, new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, new byte[0]);
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body.length > 0) {
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.ms-sync.wbxml");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private byte[] folderSync(Node request) throws IOException {
        Wbxml out = new Wbxml(7, FOLDERS);
        // FolderSync here always answers SyncKey 1 and lists the three folders only when the phone
        // sends key 0. A real Exchange server hands out a new key on each FolderSync and reports
        // folder changes since the key it was given.
        out.start("FolderSync").element("Status", "1").element("SyncKey", "1");
        if (request.text("SyncKey").equals("0")) {
            out.start("Changes").element("Count", "3");
            folder(out, INBOX, "Inbox", "2");
            folder(out, "2", "Deleted Items", "4");
            folder(out, "3", "Sent Items", "5");
            out.end("Changes");
        }
        return out.end("FolderSync").bytes();
    }

    private static void folder(Wbxml out, String id, String name, String type) throws IOException {
        out.start("Add").element("ServerId", id).element("ParentId", "0").element("DisplayName", name)
                .element("Type", type).end("Add");
    }

    private byte[] estimate(Node request) throws Exception {
        Node collection = request.child("Collections").child("Collection");
        Wbxml out = new Wbxml(6, ESTIMATE);
        out.start("GetItemEstimate").start("Response").element("Status", "1").start("Collection")
                .element("Class", "Email").element("CollectionId", collection.text("CollectionId"));
        Changes changes = changes(held(collection.text("SyncKey")), collection.text("FilterType"));
        out.element("Estimate", Integer.toString(changes.deletes.size() + changes.adds.size()));
        return out.end("Collection").end("Response").end("GetItemEstimate").bytes();
    }

    private byte[] sync(Node request) throws Exception {
        Wbxml out = new Wbxml(0, AIRSYNC).table(2, EMAIL);
        out.start("Sync").start("Collections");
        for (Node collection : request.child("Collections").all("Collection")) {
            String newKey = Integer.toString(nextSyncKey++);
            out.start("Collection").element("Class", "Email").element("SyncKey", newKey)
                    .element("CollectionId", collection.text("CollectionId")).element("Status", "1");
            Set<String> phone = held(collection.text("SyncKey"));
            if (!collection.text("SyncKey").equals("0") && INBOX.equals(collection.text("CollectionId"))) {
                syncInbox(collection, phone, out);
            }
            heldBySyncKey.put(newKey, phone);
            out.end("Collection");
        }
        return out.end("Collections").end("Sync").bytes();
    }

    /** Applies the phone's commands, then sends up to WindowSize adds and deletes and the fetches. */
    private void syncInbox(Node collection, Set<String> phone, Wbxml out) throws Exception {
        Map<String, Mail> inbox = inbox();
        List<String> fetches = new ArrayList<>();
        for (Node command : collection.child("Commands").children) {
            String id = command.text("ServerId");
            switch (command.name) {
                case "Delete" -> {
                    phone.remove(id);
                    if (inbox.containsKey(id)) {
                        Path file = inbox.remove(id).file;
                        Files.move(file, mailbox.resolve("deleted").resolve(file.getFileName()),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                case "Change" -> read.put(id, command.child("ApplicationData").text("Read").equals("1"));
                case "Fetch" -> fetches.add(id);
                default -> { }
            }
        }
        Node options = collection.child("Options");
        Changes changes = changes(phone, options.text("FilterType"));
        int window = collection.text("WindowSize").isEmpty() ? 100 : Integer.parseInt(collection.text("WindowSize"));
        if (changes.deletes.size() + changes.adds.size() > window) {
            out.start("MoreAvailable").end("MoreAvailable");
        }
        if (!changes.deletes.isEmpty() || !changes.adds.isEmpty()) {
            out.start("Commands");
            for (String id : changes.deletes) {
                if (window-- > 0) {
                    out.start("Delete").element("ServerId", id).end("Delete");
                    phone.remove(id);
                }
            }
            for (Mail mail : changes.adds) {
                if (window-- > 0) {
                    out.start("Add").element("ServerId", mail.id).start("ApplicationData");
                    mail.write(out, options.text("Truncation"), read.getOrDefault(mail.id, false));
                    out.end("ApplicationData").end("Add");
                    phone.add(mail.id);
                }
            }
            out.end("Commands");
        }
        if (!fetches.isEmpty()) {
            out.start("Responses");
            for (String id : fetches) {
                Mail mail = inbox.get(id);
                out.start("Fetch").element("ServerId", id).element("Status", mail == null ? "8" : "1");
                if (mail != null) {
                    out.start("ApplicationData").element("Body", mail.body).element("BodyTruncated", "0")
                            .end("ApplicationData");
                }
                out.end("Fetch");
            }
            out.end("Responses");
        }
    }

    private Set<String> held(String syncKey) {
        // A SyncKey this stub never issued, including any from before the stub restarted, gives an
        // empty set, so the phone is sent the whole inbox again. The protocol answers such a key
        // with Status 3 instead.
        return new LinkedHashSet<>(heldBySyncKey.getOrDefault(syncKey, Set.of()));
    }

    /** What the phone, holding these ServerIds, lacks or holds too many of under the date filter. */
    private Changes changes(Set<String> phone, String filterType) throws Exception {
        // FilterType 4 (two weeks) and 5 (one month) fall to the default here and filter nothing,
        // whereas the protocol defines them as date windows.
        int days = switch (filterType) {
            case "1" -> 1;
            case "2" -> 3;
            case "3" -> 7;
            default -> 0;
        };
        long since = days == 0 ? Long.MIN_VALUE : System.currentTimeMillis() - days * 86400000L;
        Changes changes = new Changes();
        Set<String> wanted = new LinkedHashSet<>();
        for (Mail mail : inbox().values()) {
            if (mail.date.getTime() >= since) {
                wanted.add(mail.id);
                if (!phone.contains(mail.id)) {
                    changes.adds.add(mail);
                }
            }
        }
        for (String id : phone) {
            if (!wanted.contains(id)) {
                changes.deletes.add(id);
            }
        }
        return changes;
    }

    static final class Changes {
        final List<String> deletes = new ArrayList<>();
        final List<Mail> adds = new ArrayList<>();
    }

    /** The inbox by ServerId: the number after the colon is fixed by the file's name. */
    private Map<String, Mail> inbox() throws Exception {
        Map<String, Mail> inbox = new LinkedHashMap<>();
        File[] files = mailbox.toFile().listFiles((dir, name) -> name.endsWith(".eml"));
        java.util.Arrays.sort(files);
        for (File file : files) {
            Mail mail = new Mail(file.toPath());
            inbox.put(mail.id, mail);
        }
        return inbox;
    }

    /** SendMail, SmartReply and SmartForward: saves the message in "sent", with the original below. */
    private int send(String cmd, Map<String, String> query, byte[] request) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(request));
        if (!cmd.equals("SendMail")) {
            Mail original = INBOX.equals(query.get("CollectionId")) ? inbox().get(query.get("ItemId")) : null;
            if (original == null) {
                return 500;
            }
            message.setText(Mail.text(message) + "\n\n-----Original Message-----\nFrom: " + original.from
                    + "\nSent: " + original.date + "\nTo: " + original.to + "\nSubject: " + original.subject
                    + "\n\n" + original.body);
            message.saveChanges();
        }
        if ("T".equals(query.get("SaveInSent"))) {
            File sent = mailbox.resolve("sent").resolve(System.currentTimeMillis() + "-" + nextSyncKey++ + ".eml").toFile();
            try (OutputStream file = new FileOutputStream(sent)) {
                message.writeTo(file);
            }
        }
        System.out.println("Sent: To: " + message.getHeader("To", ", ") + " Subject: " + message.getSubject());
        return 200;
    }

    /** One message file of the inbox. */
    static final class Mail {
        final Path file;
        final String id;
        final String from;
        final String to;
        final String cc;
        final String displayTo;
        final String subject;
        final Date date;
        final String importance;
        final String body;

        Mail(Path file) throws Exception {
            MimeMessage message;
            try (InputStream in = new FileInputStream(file.toFile())) {
                message = new MimeMessage(Session.getInstance(new Properties()), in);
            }
            this.file = file;
            id = INBOX + ":" + (file.getFileName().toString().hashCode() & Integer.MAX_VALUE);
            Address[] senders = message.getFrom();
            from = senders == null ? "" : display((InternetAddress) senders[0], true);
            to = header(message, "To");
            cc = header(message, "Cc");
            StringBuilder names = new StringBuilder();
            for (Address a : message.getRecipients(MimeMessage.RecipientType.TO) == null ? new Address[0]
                    : message.getRecipients(MimeMessage.RecipientType.TO)) {
                names.append(names.length() > 0 ? "; " : "").append(display((InternetAddress) a, false));
            }
            displayTo = names.toString();
            subject = message.getSubject() == null ? "" : message.getSubject();
            date = message.getSentDate() != null ? message.getSentDate() : new Date(file.toFile().lastModified());
            importance = switch (header(message, "Importance").toLowerCase()) {
                case "low" -> "0";
                case "high" -> "2";
                default -> "1";
            };
            body = text(message);
        }

        private static String header(MimeMessage message, String name) throws Exception {
            String value = message.getHeader(name, ", ");
            return value == null ? "" : value.trim();
        }

        private static String display(InternetAddress address, boolean withAddress) {
            if (address.getPersonal() == null) {
                return address.getAddress();
            }
            return withAddress ? "\"" + address.getPersonal() + "\" <" + address.getAddress() + ">" : address.getPersonal();
        }

        /** The first text/plain part of a message. */
        static String text(Part part) throws Exception {
            if (part.isMimeType("text/plain")) {
                return part.getContent().toString();
            }
            if (part.getContent() instanceof Multipart multipart) {
                for (int i = 0; i < multipart.getCount(); i++) {
                    String text = text(multipart.getBodyPart(i));
                    if (!text.isEmpty()) {
                        return text;
                    }
                }
            }
            return "";
        }

        /** The ApplicationData of an Add; Truncation 1, 2 and 4 cut the body at 500, 1000, 5000. */
        void write(Wbxml out, String truncation, boolean isRead) throws IOException {
            int limit = switch (truncation) {
                case "1" -> 500;
                case "2" -> 1000;
                case "4" -> 5000;
                default -> Integer.MAX_VALUE;
            };
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            out.element("To", to).element("Cc", cc).element("From", from).element("Subject", subject)
                    .element("DateReceived", utc.format(date)).element("DisplayTo", displayTo)
                    .element("Importance", importance).element("Read", isRead ? "1" : "0")
                    .element("Body", body.length() > limit ? body.substring(0, limit) : body)
                    .element("BodyTruncated", body.length() > limit ? "1" : "0");
        }
    }

    /** A WBXML document written with kxml2, on the code pages given. */
    static final class Wbxml {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final InlineTextSerializer serializer = new InlineTextSerializer();

        Wbxml(int page, String[] tags) throws IOException {
            table(page, tags);
            serializer.setOutput(bytes, "UTF-8");
            serializer.startDocument("UTF-8", null);
        }

        Wbxml table(int page, String[] tags) {
            serializer.setTagTable(page, tags);
            return this;
        }

        Wbxml start(String tag) throws IOException {
            serializer.startTag(null, tag);
            return this;
        }

        Wbxml end(String tag) throws IOException {
            serializer.endTag(null, tag);
            return this;
        }

        /** An element with text; an empty value is left out, as the phone reads no empty text. */
        Wbxml element(String tag, String text) throws IOException {
            if (!text.isEmpty()) {
                serializer.startTag(null, tag);
                serializer.text(text);
                serializer.endTag(null, tag);
            }
            return this;
        }

        byte[] bytes() throws IOException {
            serializer.endDocument();
            return bytes.toByteArray();
        }
    }

    /** A parsed WBXML request: each element with its text and children. */
    static final class Node {
        final String name;
        String text = "";
        final List<Node> children = new ArrayList<>();

        Node(String name) {
            this.name = name;
        }

        Node child(String tag) {
            for (Node child : children) {
                if (child.name.equals(tag)) {
                    return child;
                }
            }
            return new Node(tag);
        }

        List<Node> all(String tag) {
            List<Node> found = new ArrayList<>();
            for (Node child : children) {
                if (child.name.equals(tag)) {
                    found.add(child);
                }
            }
            return found;
        }

        String text(String tag) {
            return child(tag).text;
        }
    }

    static Node parse(byte[] request) throws Exception {
        WbxmlParser parser = new WbxmlParser();
        parser.setTagTable(0, AIRSYNC);
        parser.setTagTable(2, EMAIL);
        parser.setTagTable(6, ESTIMATE);
        parser.setTagTable(7, FOLDERS);
        parser.setInput(new ByteArrayInputStream(request), null);
        Deque<Node> open = new ArrayDeque<>();
        Node root = null;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                Node node = new Node(parser.getName());
                if (open.isEmpty()) {
                    root = node;
                } else {
                    open.peek().children.add(node);
                }
                open.push(node);
            } else if (event == XmlPullParser.TEXT) {
                open.peek().text += parser.getText();
            } else if (event == XmlPullParser.END_TAG) {
                open.pop();
            }
        }
        return root;
    }
}
