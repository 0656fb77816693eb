/*
 * JUnit tests that start the phone and a fresh Exchange helper before each test, fill the helper's
 * mailbox, drive the phone's screens through Phone (select, choose, type, check, key) and then
 * check the screen text, the Log screen or files in the mailbox folder. Most tests share one order
 * of steps: add messages, call configurePhone (with true only in the HTTPS test), run
 * Exchange.sync and wait for a screen text. Some checks reach into the app by field and method
 * names given as strings to Phone.get and Phone.call, such as syncTask, syncLog, inboxList and
 * selectedMessage, so those names must match the app. The last argument of add appears to be the
 * message's age in minutes, as 2 * 24 * 60 for "Two days old" shows, and the inbox lists the
 * newest first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Sync against the ActiveSync stand-in, and reading what it brings. */
public class SyncTest {
    /**
     * Built anew for each test in phoneAndServer; its server is stopped in stopServer after every
     * test.
     */
    private Exchange exchange;

    @Before
    public void phoneAndServer() throws Exception {
        exchange = new Exchange();
        Phone.start();
    }

    @After
    public void stopServer() {
        exchange.server.stop();
    }

    /**
     * Opens the Log screen, takes its text and goes Back, so the caller ends on the screen it
     * started from.
     */
    private static String logScreen() {
        Phone.select("Log");
        String log = Phone.waitFor("Log");
        Phone.select("Back");
        return log;
    }

    @Test
    public void syncFillsTheInboxInWindowsOfTwenty() throws Exception {
        // 25 messages is more than one window of twenty, so the sync must ask the server twice: 20
        // messages, then 5.
        for (int i = 1; i <= 25; i++) {
            exchange.add("m" + i, "Message " + i, "Hello " + i, i);
        }
        exchange.configurePhone(false);
        Exchange.sync();
        String inbox = Phone.waitFor("1/25");
        // "Message 1\n" includes the newline so that "Message 10" to "Message 19" cannot satisfy
        // the check.
        assertTrue(inbox, inbox.contains("Bob Smith") && inbox.contains("Message 1\n"));
        String log = logScreen();
        // Splitting on the phrase gives one more piece than it has matches: two requests give
        // three pieces, so 3 - 1 = 2.
        assertEquals(log, 2, log.split("Requesting updates").length - 1);
        assertTrue(log, log.contains("25 new or updated") && log.contains("Sync Complete"));
        // The first successful sync must have set firstUseTime in the app's settings.
        assertTrue(((Number) Phone.get(Phone.get(Phone.midlet(), "appSettings"), "firstUseTime")).longValue() > 0);
    }

    @Test
    public void stopBeforeTheFirstRequestEndsTheSync() throws Exception {
        exchange.add("a", "Alpha", "First", 1);
        exchange.configurePhone(false);
        // The sync thread waits on its log, so Stop lands while no request is open.
        Object log = Phone.get(Phone.midlet(), "syncLog");
        Thread stop;
        // Holding the log's lock stalls the sync thread at its first log write. Stop is pressed on
        // its own thread so that this thread keeps the lock until the task reports itself
        // cancelled. Only then does the sync go on, and it finds the task cancelled before it
        // sends any request.
        synchronized (log) {
            Phone.select("Sync");
            Object task = Phone.get(Phone.midlet(), "syncTask");
            stop = new Thread(() -> Phone.select("Stop"));
            stop.start();
            Phone.waitUntil(() -> (Boolean) Phone.call(task, "isCancelled"));
        }
        stop.join();
        Phone.waitUntil(() -> Phone.get(Phone.midlet(), "syncTask") == null);
        // An empty task on the event thread waits for the event thread to reach it before the
        // screen is read.
        Phone.onEventThread(() -> { });
        // After Stop the phone may already show the Inbox or still another screen, so Back is
        // pressed only in the second case.
        if (!Phone.shows().contains("Inbox")) {
            Phone.select("Back");
        }
        assertTrue(Phone.waitFor("Inbox").contains("<No Messages>"));
    }

    @Test
    public void syncOverHttps() throws Exception {
        exchange.add("m1", "Secure", "Over TLS", 1);
        // true makes the phone use the HTTPS port.
        exchange.configurePhone(true);
        Exchange.sync();
        Phone.waitFor("Secure");
    }

    @Test
    public void aWrongPasswordIsDeniedAndItsLogSurvivesARestart() throws Exception {
        exchange.configurePhone(false);
        Phone.select("Settings");
        Phone.choose("Server Settings");
        // A wrong password makes the server refuse the very first request, FolderSync, as the
        // error text shows.
        Phone.type("Password", "wrong");
        Phone.select("Back");
        Phone.select("Back");
        Exchange.sync();
        assertTrue(Phone.waitFor("Exception").contains(
                "FolderSync: Access to the Exchange Server was denied, please check your Server Settings"));
        Phone.select("OK");
        Phone.waitFor("Inbox");
        // The denial and "Sync Failed" must still be in the log after a restart, so the log is
        // kept across restarts.
        Phone.restart();
        String log = logScreen();
        assertTrue(log, log.contains("Access to the Exchange Server was denied") && log.contains("Sync Failed"));
    }

    @Test
    public void readDeleteAndMarksReachTheServer() throws Exception {
        exchange.add("a", "Alpha", "First", 1).add("b", "Beta", "Second", 2).add("c", "Gamma", "Third", 3);
        exchange.configurePhone(false);
        Exchange.sync();
        Phone.waitFor("1/3");
        assertTrue(Phone.commands().contains("Mark Read"));
        // The first item is Alpha, the newest. Marking it read turns the command into Mark Unread.
        Phone.select("Mark Read");
        assertTrue(Phone.commands().contains("Mark Unread"));
        // DOWN selects Beta. OK confirms the delete and the item leaves the list at once.
        Phone.key(Canvas.DOWN);
        Phone.select("Delete");
        Phone.select("OK");
        Phone.waitUntil(() -> !Phone.shows().contains("Beta"));
        // This sync sends the delete, and the server moves b.eml into its deleted folder.
        Exchange.sync();
        assertTrue(Files.exists(exchange.mailbox.resolve("deleted/b.eml")));
        // A second sync must not send the delete or the read mark again, so its log has no
        // "changed or deleted".
        Exchange.sync();
        assertFalse("purged and sent once", logScreen().contains("changed or deleted"));

        // a2 has age 0, so after the Reset it comes first and one DOWN lands on Alpha. Its subject
        // "Alpha copy" is why the later check looks for "Alpha\n".
        exchange.add("a2", "Alpha copy", "", 0);
        Phone.restart();
        Phone.select("Settings");
        Phone.choose("Reset");
        Phone.select("OK");
        Phone.select("Back");
        Phone.waitFor("<No Messages>");
        Exchange.sync();
        String inbox = Phone.waitFor("Gamma");
        assertTrue(inbox, inbox.contains("Alpha\n") && !inbox.contains("Beta"));
        Phone.key(Canvas.DOWN);
        // After Reset the phone has no local state, so Alpha can show as read only because the
        // server kept the mark.
        assertTrue("read on the server", Phone.commands().contains("Mark Unread"));
        // This unread mark is sent by the next sync, and then Reset and a fresh sync prove that
        // the server stored it.
        Phone.select("Mark Unread");
        Exchange.sync();
        Phone.select("Settings");
        Phone.choose("Reset");
        Phone.select("OK");
        Phone.select("Back");
        Exchange.sync();
        Phone.waitFor("Gamma");
        Phone.key(Canvas.DOWN);
        assertTrue("unread on the server", Phone.commands().contains("Mark Read"));
    }

    @Test
    public void deletingTheLastMessageAtTheTopOfAPage() throws Exception {
        // rowsPerScreen is read from the inbox list so that the messages fill exactly one page.
        int rows = (Integer) Phone.get(Phone.get(Phone.midlet(), "inboxList"), "rowsPerScreen");
        for (int i = 1; i <= rows; i++) {
            exchange.add("m" + i, "Message " + i, "Hello " + i, i);
        }
        exchange.configurePhone(false);
        Exchange.sync();
        Phone.waitFor("1/" + rows);
        // RIGHT moves the selection to the last item: with 5 rows the counter goes from 1/5 to
        // 5/5.
        Phone.key(Canvas.RIGHT);
        Phone.waitFor(rows + "/" + rows);
        Phone.select("Delete");
        Phone.select("OK");
        // Deleting the last item moves the selection up one row. With 5 rows the list reads 4/4
        // with "Message 4" selected.
        String inbox = Phone.waitFor((rows - 1) + "/" + (rows - 1));
        assertTrue(inbox, inbox.contains("Message " + (rows - 1) + "\n"));
    }

    @Test
    public void messagesAddedOrRemovedOnTheServerFollowAtTheNextSync() throws Exception {
        exchange.add("a", "Alpha", "First", 1).add("b", "Beta", "Second", 2);
        exchange.configurePhone(false);
        Exchange.sync();
        Phone.waitFor("Beta");
        exchange.remove("b");
        // Gamma has age 0, so it comes first. The counter 1/2 proves that Beta's removal reached
        // the phone.
        exchange.add("c", "Gamma", "Third", 0);
        Exchange.sync();
        String inbox = Phone.waitFor("Gamma");
        assertTrue(inbox, inbox.contains("Alpha") && !inbox.contains("Beta") && inbox.contains("1/2"));
    }

    @Test
    public void aMessageOpensScrollsAndIsMarkedRead() throws Exception {
        StringBuilder body = new StringBuilder();
        // Forty lines are more than one screen, so the message can be scrolled line by line and
        // page by page.
        for (int i = 1; i <= 40; i++) {
            body.append("Line ").append(i).append("\n");
        }
        exchange.add("a", "Long one", body.toString(), 1);
        exchange.configurePhone(false);
        Exchange.sync();
        Phone.waitFor("Long one");
        Phone.key(Canvas.FIRE);
        String message = Phone.waitFor("Subject: Long one");
        assertTrue(message, message.contains("To: Alice") && message.contains("Line 1\n"));
        Phone.key(Canvas.DOWN);
        assertFalse(Phone.shows().contains("Subject: Long one"));
        Phone.key(Canvas.UP);
        assertTrue(Phone.shows().contains("Subject: Long one"));
        Phone.key(Canvas.RIGHT);
        String page = Phone.shows();
        assertFalse(page, page.contains("Line 1\n"));
        Phone.key(Canvas.LEFT);
        assertTrue(Phone.shows().contains("Subject: Long one"));
        Phone.select("Back");
        Phone.waitFor("Inbox");
        // Opening the message marked it read, so the Inbox now offers Mark Unread.
        assertTrue(Phone.commands().contains("Mark Unread"));
    }

    @Test
    public void aCutBodyIsDownloadedWholeOrTheNoticeShown() throws Exception {
        // The bodies are 757 characters ("word " times 150 plus "THE END") and 600 characters,
        // long enough for the phone's first sync to get them cut.
        exchange.add("a", "Long", "word ".repeat(150) + "THE END", 1).add("b", "Gone", "x ".repeat(300), 2);
        exchange.configurePhone(false);
        Exchange.sync();
        Phone.waitFor("Long");
        Phone.key(Canvas.FIRE);
        Phone.waitFor("Subject: Long");
        assertFalse(Phone.shows().contains("THE END"));
        openRemainder();
        // When the whole body has arrived the message is shown again, this time without the
        // Download Remainder item.
        Phone.waitUntil(() -> Phone.shows().contains("Subject: Long") && !Phone.shows().contains("Download Remainder"));
        // Ten page presses reach the end of the 757-character body.
        for (int i = 0; i < 10; i++) {
            Phone.key(Canvas.RIGHT);
        }
        assertTrue(Phone.shows().contains("THE END"));

        Phone.select("Back");
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        Phone.waitFor("Subject: Gone");
        // The message is removed on the server before its remainder is fetched, so the fetch fails
        // and the phone shows its notice.
        exchange.remove("b");
        openRemainder();
        assertTrue(Phone.waitFor("Download Remainder").contains("cannot be downloaded"));
    }

    private static void openRemainder() {
        // Pages right, at most ten times, until the Download Remainder item is on screen. FIRE
        // then starts the fetch, and the helper waits for the sync task to end.
        for (int i = 0; i < 10 && !Phone.shows().contains("Download Remainder"); i++) {
            Phone.key(Canvas.RIGHT);
        }
        Phone.key(Canvas.FIRE);
        Phone.waitUntil(() -> Phone.get(Phone.midlet(), "syncTask") == null);
    }

    @Test
    public void emailOptionsAreSentAsTruncationAndFilterType() throws Exception {
        // The two-day-old message has a 1200-character body. The five-day-old one lies outside the
        // 3-day filter set below.
        exchange.add("new", "Two days old", "y".repeat(1200), 2 * 24 * 60).add("old", "Five days old", "z", 5 * 24 * 60);
        exchange.configurePhone(false);
        Phone.select("Settings");
        Phone.choose("Email Options");
        Phone.check("1000 characters", true);
        Phone.check("3 days", true);
        Phone.select("Back");
        Phone.select("Back");
        Exchange.sync();
        String inbox = Phone.waitFor("Two days old");
        assertFalse(inbox, inbox.contains("Five days old"));
        Phone.key(Canvas.FIRE);
        Phone.waitFor("Subject: Two days old");
        Object message = Phone.get(Phone.midlet(), "selectedMessage");
        // A 1200-character body cut at 1000 characters must give exactly 1000.
        assertEquals(1000, ((String) Phone.call(message, "getBody")).length());
    }

    @Test
    public void theTimeZoneSetIsUsedByTheList() throws Exception {
        exchange.add("a", "Timed", "At a known time", 0);
        exchange.configurePhone(false);
        Exchange.sync();
        Phone.waitFor("Timed");
        Phone.select("Settings");
        Phone.choose("Set TimeZone");
        Phone.waitFor("Set Time Zone");
        // The walk starts at America/New_York in the JVM's zone list. It presses DOWN once for
        // each zone whose raw offset is still minus five hours and stops on the first zone whose
        // raw offset differs.
        String[] zones = TimeZone.getAvailableIDs();
        int index = java.util.Arrays.asList(zones).indexOf("America/New_York");
        String zone = zones[index];
        while (TimeZone.getTimeZone(zone).getRawOffset() == -5 * 3600000) {
            Phone.key(Canvas.DOWN);
            zone = zones[++index];
        }
        Phone.select("OK");
        Phone.choose("Set TimeZone");
        // The third line of the dialog shows the chosen zone, with underscores shown as spaces.
        assertEquals(zone.replace('_', ' '), Phone.waitFor("Set Time Zone").split("\n")[2]);
        Phone.select("Cancel");
        Phone.select("Back");
        // The selected message's date, formatted as hours, minutes and AM/PM in the chosen zone,
        // must appear in its row.
        SimpleDateFormat hour = new SimpleDateFormat("hh:mma");
        hour.setTimeZone(TimeZone.getTimeZone(zone));
        Date received = (Date) Phone.call(Phone.call(Phone.get(Phone.midlet(), "inboxList"), "getSelectedItem"), "getDate");
        assertTrue(zone, Phone.waitFor("Timed").contains(hour.format(received)));
    }

    @Test
    public void changingTheMailboxAsksFirst() throws Exception {
        exchange.add("a", "Alpha", "First", 1);
        exchange.configurePhone(false);
        Exchange.sync();
        Phone.waitFor("Alpha");
        Phone.select("Settings");
        Phone.choose("Server Settings");
        // Changing the user asks first with "Mailbox Changing". Cancel keeps the messages, while
        // OK (below) empties the inbox.
        Phone.type("User", "someone");
        Phone.select("Back");
        Phone.waitFor("Mailbox Changing");
        Phone.select("Cancel");
        Phone.select("Back");
        Phone.waitFor("Alpha");
        Phone.select("Settings");
        Phone.choose("Server Settings");
        Phone.type("User", "someone");
        Phone.select("Back");
        Phone.select("OK");
        Phone.select("Back");
        Phone.waitFor("<No Messages>");
    }
}
