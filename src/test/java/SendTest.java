/*
 * Checks Reply, Reply All and Forward, and that the outbox is sent at the next Sync. Before each
 * test, a server from Exchange is started over a temporary mailbox holding one message, "Lunch",
 * and the phone is configured without SSL and synced. Sent messages are read back from the
 * mailbox's sent folder and checked for recipients, subject prefixes, quoted originals and a
 * current Date header. The server is stopped after each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Reply, Reply All and Forward, and the outbox sent at Sync. */
public class SendTest {
    private Exchange exchange;

    @Before
    public void syncedInbox() throws Exception {
        exchange = new Exchange();
        exchange.add("a", "Lunch", "Shall we meet at noon?", 1);
        Phone.start();
        exchange.configurePhone(false);
        Exchange.sync();
        Phone.waitFor("Lunch");
    }

    @After
    public void stopServer() {
        exchange.server.stop();
    }

    /**
     * FIRE opens the selected message, which must be Lunch; a null to keeps the TO that the
     * command filled in, and Send returns to the inbox.
     */
    private static void answer(String command, String to, String text) {
        Phone.key(Canvas.FIRE);
        Phone.waitFor("Subject: Lunch");
        Phone.select(command);
        Phone.waitFor("SUBJ");
        if (to != null) {
            Phone.type("TO", to);
        }
        Phone.type("MSG", text);
        Phone.select("Send");
        Phone.waitFor("Inbox");
    }

    @Test
    public void repliesAndForwardsAreFilledQuotedAndSent() throws Exception {
        Phone.key(Canvas.FIRE);
        Phone.waitFor("Subject: Lunch");
        // Reply All fills the TO with the sender and the Cc address, and the subject with
        // "RE:Lunch".
        Phone.select("Reply All");
        String replyAll = Phone.waitFor("Reply All");
        assertTrue(replyAll, replyAll.contains("RE:Lunch") && replyAll.contains("\"Bob Smith\" <bob@example.com>,")
                && replyAll.contains("carol@example.com"));
        Phone.select("Back");
        Phone.waitFor("Inbox");

        answer("Reply", null, "Yes, noon works.");
        answer("Reply All", null, "See you all.");
        answer("Forward", "dave@example.com", "FYI");
        Phone.select("New Email");
        Phone.type("TO", "erin@example.com");
        Phone.type("SUBJ", "Hello");
        Phone.type("MSG", "Plain news");
        Phone.select("Send");
        Phone.waitFor("Inbox");

        // One sync sends all four queued messages: the outbox is then empty and the log counts 4.
        Exchange.sync();
        Phone.select("Outbox");
        Phone.waitFor("<No Messages>");
        Phone.select("Back");
        Phone.select("Log");
        assertTrue(Phone.waitFor("Log").contains("Total Messages Sent: 4"));

        // The outbox is sent newest first, as it lists them.
        String[] sent = exchange.sent();
        assertEquals(4, sent.length);
        // A reply quotes the original below "-----Original Message-----", with a Sent: line, after
        // the new text.
        assertTrue(sent[3], sent[3].contains("Subject: RE:Lunch") && sent[3].contains("To: \"Bob Smith\" <bob@example.com>")
                && sent[3].contains("Yes, noon works.") && sent[3].contains("Sent: ")
                && sent[3].contains("-----Original Message-----") && sent[3].contains("Shall we meet at noon?"));
        assertTrue(sent[2], sent[2].contains("CC: carol@example.com") && sent[2].contains("See you all."));
        assertTrue(sent[1], sent[1].contains("Subject: FW:Lunch") && sent[1].contains("To: dave@example.com")
                && sent[1].contains("FYI") && sent[1].contains("Shall we meet at noon?"));
        assertTrue(sent[0], sent[0].contains("To: erin@example.com") && sent[0].contains("Plain news"));
        // Each Date header is parsed with full day and month names and must lie within 10 minutes
        // of now.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEEE, d MMMM yyyy H:mm:ss Z", Locale.US);
        for (String message : sent) {
            // The date runs from just after "Date: " to the next CRLF.
            String date = message.substring(message.indexOf("Date: ") + 6, message.indexOf("\r\n", message.indexOf("Date: ")));
            long off = Math.abs(rfc822.parse(date).getTime() - System.currentTimeMillis());
            assertTrue(date, off < 10 * 60000);
        }
    }

    @Test
    public void aReplyKeptInDraftsQuotesItsOriginal() throws Exception {
        // The new message, received 0 minutes ago, is listed above Lunch, so DOWN is needed to
        // select Lunch.
        exchange.add("b", "Dinner", "Tonight?", 0);
        Exchange.sync();
        Phone.waitFor("Dinner");
        Phone.key(Canvas.DOWN);
        Phone.key(Canvas.FIRE);
        Phone.waitFor("Subject: Lunch");
        Phone.select("Reply");
        Phone.type("MSG", "Later");
        Phone.select("To Drafts");
        Phone.waitFor("Inbox");
        Phone.key(Canvas.UP);
        Phone.select("Drafts");
        Phone.waitFor("RE:Lunch");
        Phone.key(Canvas.FIRE);
        Phone.select("Send");
        Phone.select("Back");
        Exchange.sync();
        String[] sent = exchange.sent();
        assertEquals(1, sent.length);
        // "Subject: Lunch" comes from the quoted header, and the absence of "Dinner" shows that
        // the draft quotes the message it answered.
        assertTrue(sent[0], sent[0].contains("Later") && sent[0].contains("Subject: Lunch") && !sent[0].contains("Dinner"));
    }

    @Test
    public void aReplyWhoseOriginalIsGoneIsStillSent() throws Exception {
        // The reply is queued, then its original is removed from the mailbox before the sync; it
        // must still be sent, and the log counts one.
        answer("Reply", null, "Late answer");
        exchange.remove("a");
        Exchange.sync();
        Phone.select("Log");
        assertTrue(Phone.waitFor("Log").contains("Total Messages Sent: 1"));
        String[] sent = exchange.sent();
        assertEquals(1, sent.length);
        assertTrue(sent[0], sent[0].contains("Late answer") && sent[0].contains("Subject: RE:Lunch"));
    }
}
