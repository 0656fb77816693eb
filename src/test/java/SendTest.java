import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

        Exchange.sync();
        Phone.select("Outbox");
        Phone.waitFor("<No Messages>");
        Phone.select("Back");
        Phone.select("Log");
        assertTrue(Phone.waitFor("Log").contains("Total Messages Sent: 4"));

        String[] sent = exchange.sent();
        assertEquals(4, sent.length);
        assertTrue(sent[0], sent[0].contains("Subject: RE:Lunch") && sent[0].contains("To: \"Bob Smith\" <bob@example.com>")
                && sent[0].contains("Yes, noon works.") && sent[0].contains("Sent: ")
                && sent[0].contains("-----Original Message-----") && sent[0].contains("Shall we meet at noon?"));
        assertTrue(sent[1], sent[1].contains("CC: carol@example.com") && sent[1].contains("See you all."));
        assertTrue(sent[2], sent[2].contains("Subject: FW:Lunch") && sent[2].contains("To: dave@example.com")
                && sent[2].contains("FYI") && sent[2].contains("Shall we meet at noon?"));
        assertTrue(sent[3], sent[3].contains("To: erin@example.com") && sent[3].contains("Plain news"));
    }

    @Test
    public void aReplyWhoseOriginalIsGoneIsStillSent() throws Exception {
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
