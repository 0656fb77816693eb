/*
 * Drives the email MIDlet through Phone to check composing. It covers the TO, subject and body
 * checks on Send, saving and reopening drafts, and editing and deleting outbox entries. It also
 * covers what a host pause or destroy keeps of a message that is open at the time. Each test
 * starts from a new install whose server settings are filled in by the @Before method, so New
 * Email opens the message form directly. Each step is followed by waiting for text on the screen,
 * because Phone's commands take effect on the emulator's event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** New email, drafts, the outbox list, and what pause and destroy keep of an open message. */
public class ComposeTest {

    /**
     * Phone.start deletes the record stores of any earlier test's MIDlet, so only User, Password
     * and Server are set here. The two Backs leave Server Settings and then the settings list, and
     * the wait confirms that the empty inbox is showing before the test acts.
     */
    @Before
    public void configuredPhone() throws Exception {
        Phone.start();
        Phone.select("Settings");
        Phone.choose("Server Settings");
        Phone.type("User", "bob");
        Phone.type("Password", "pw1");
        Phone.type("Server", "mail.example.com");
        Phone.select("Back");
        Phone.select("Back");
        Phone.waitFor("<No Messages>");
    }

    /**
     * Waits for the "New" title so the form exists before typing; Phone.type finds each field by
     * the end of its label.
     */
    private static void compose(String to, String subject, String body) {
        Phone.select("New Email");
        Phone.waitFor("New");
        Phone.type("TO", to);
        Phone.type("SUBJ", subject);
        Phone.type("MSG", body);
    }

    @Test
    public void newEmailIsCheckedThenQueuedToTheOutbox() {
        // An empty TO is a critical alert whose only command is Back, and it is checked before the
        // subject.
        compose("", "Hello", "Body");
        Phone.select("Send");
        assertTrue(Phone.waitFor("Critical Alert").contains("No TO Address"));
        assertEquals(List.of("Back"), Phone.commands());
        Phone.select("Back");
        Phone.waitFor("SUBJ");
        // Two addresses separated by ';' are listed in the outbox joined by ',', as the last
        // assertion expects.
        Phone.type("TO", "carol@example.com;dave@example.com");
        Phone.type("SUBJ", "");
        // An empty subject only warns, and OK on that warning still queues the message and returns
        // to the inbox.
        Phone.select("Send");
        assertTrue(Phone.waitFor("Warning").contains("No Subject"));
        Phone.select("OK");
        Phone.waitFor("<No Messages>");
        Phone.select("Outbox");
        assertTrue(Phone.waitFor("Outbox").contains("carol@example.com,dave@example.com"));
    }

    @Test
    public void aMissingBodyWarnsAndBackReturnsToTheMessage() {
        // A missing body also only warns, and Back returns to the form with the subject kept.
        compose("carol@example.com", "Hello", "");
        Phone.select("Send");
        assertTrue(Phone.waitFor("Warning").contains("No Message"));
        Phone.select("Back");
        assertTrue(Phone.waitFor("SUBJ").contains("Hello"));
    }

    @Test
    public void draftsAreSavedReopenedEditedSentAndDeleted() {
        // Three ways to leave a new message: To Drafts saves it, Back then Yes saves it, and Back
        // then No discards it, so "Third" must not be listed.
        compose("carol@example.com", "First", "One");
        Phone.select("To Drafts");
        Phone.waitFor("<No Messages>");
        compose("dave@example.com", "Second", "Two");
        Phone.select("Back");
        Phone.waitFor("Save To Drafts");
        Phone.select("Yes");
        Phone.waitFor("<No Messages>");
        compose("erin@example.com", "Third", "Three");
        Phone.select("Back");
        Phone.select("No");
        Phone.waitFor("<No Messages>");

        Phone.select("Drafts");
        String drafts = Phone.waitFor("Second");
        assertTrue("newest first: " + drafts, drafts.indexOf("Second") < drafts.indexOf("First") && !drafts.contains("Third"));
        // DOWN moves to the second row, "First", and Delete removes it only after OK; waitUntil is
        // used because the list keeps its title.
        Phone.key(Canvas.DOWN);
        Phone.select("Delete");
        Phone.waitFor("OK to delete this message?");
        Phone.select("OK");
        Phone.waitUntil(() -> !Phone.shows().contains("First"));

        // FIRE opens the one remaining draft, "Second"; a reopened draft no longer offers To
        // Drafts.
        Phone.key(Canvas.FIRE);
        Phone.waitFor("SUBJ");
        assertFalse(Phone.commands().contains("To Drafts"));
        Phone.type("SUBJ", "Second edited");
        // Back from an edited draft keeps the edit and lists it under its new subject without
        // asking.
        Phone.select("Back");
        Phone.waitFor("Second edited");
        Phone.key(Canvas.FIRE);
        Phone.select("Send");
        // Sending the draft empties the drafts list, so Back is needed to reach the inbox before
        // opening the Outbox.
        Phone.waitFor("<No Messages>");
        Phone.select("Back");
        Phone.select("Outbox");
        assertTrue(Phone.waitFor("Outbox").contains("Second edited"));
    }

    @Test
    public void theFirstOkIsTakenAfterAFailedSyncAndAfterYesOnSaveToDrafts() throws Exception {
        // Binding port 0 and closing the socket at once yields a local port with nothing
        // listening, so the sync below must fail with "Unable to communicate".
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Phone.select("Settings");
        Phone.choose("Server Settings");
        Phone.type("Server", "localhost:" + closedPort);
        Phone.select("Back");
        Phone.select("Back");
        Exchange.sync();
        assertTrue(Phone.waitFor("Exception").contains("Unable to communicate"));
        // This OK on the failed-sync alert must be taken; the Time Zone OK below must then also
        // return to the settings list.
        Phone.select("OK");
        Phone.select("Settings");
        Phone.choose("Set TimeZone");
        Phone.waitFor("Set Time Zone");
        Phone.select("OK");
        Phone.waitFor("Email Options");
        Phone.select("Back");

        // After Yes on Save To Drafts, a second message is left open while the host pauses and
        // resumes the MIDlet, and the "Message Saved" alert's OK must return to the inbox.
        compose("carol@example.com", "Kept", "Text");
        Phone.select("Back");
        Phone.select("Yes");
        compose("dave@example.com", "Paused", "Text");
        // pauseApp then startApp through MIDletBridge act as the host does, with no command from
        // the user.
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        Phone.waitFor("Message Saved");
        Phone.select("OK");
        Phone.waitFor("<No Messages>");
    }

    @Test
    public void outboxItemsAreEditedWithoutSendAndDeletedAfterConfirmation() {
        compose("carol@example.com", "Queued", "Text");
        Phone.select("Send");
        Phone.waitFor("<No Messages>");
        Phone.select("Outbox");
        Phone.waitFor("Queued");
        Phone.key(Canvas.FIRE);
        Phone.waitFor("SUBJ");
        // An opened outbox item offers only Back, so it can be edited but not sent from here.
        assertEquals(List.of("Back"), Phone.commands());
        Phone.type("SUBJ", "Queued again");
        Phone.select("Back");
        Phone.waitFor("Queued again");
        // Cancel on the delete confirmation keeps the item listed, and only OK removes it.
        Phone.select("Delete");
        Phone.select("Cancel");
        Phone.waitFor("Queued again");
        Phone.select("Delete");
        Phone.select("OK");
        Phone.waitFor("<No Messages>");
    }

    @Test
    public void aMessageOpenWhenTheHostDestroysTheMidletIsKeptInDrafts() throws Exception {
        compose("carol@example.com", "Unfinished", "Half");
        // restart destroys the MIDlet as the host would and relaunches it with its record stores,
        // so the open message must reappear as a saved draft.
        Phone.restart();
        assertTrue(Phone.waitFor("Message Saved").contains("Drafts"));
        Phone.select("OK");
        Phone.waitFor("Inbox");
        Phone.select("Drafts");
        Phone.waitFor("Unfinished");
    }

    @Test
    public void anOutboxMessageOpenWhenTheHostPausesIsKeptInTheOutbox() throws Exception {
        compose("carol@example.com", "Queued", "Text");
        Phone.select("Send");
        Phone.select("Outbox");
        Phone.waitFor("Queued");
        Phone.key(Canvas.FIRE);
        Phone.type("SUBJ", "Queued and paused");
        // The runner thread object is read before the pause so the test can later wait on that
        // same thread to end.
        Thread runner = (Thread) Phone.get(Phone.midlet(), "runner");
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(Phone.waitFor("Message Saved").contains("Outbox"));
        // Waits for that thread to finish before dismissing the alert, so the outbox is read after
        // the save is complete.
        Phone.waitUntil(() -> !runner.isAlive());
        Phone.select("OK");
        Phone.select("Outbox");
        String outbox = Phone.waitFor("Queued and paused");
        // "Queued\n" would be the unedited subject on a line of its own; its absence shows that
        // the pause replaced the item rather than adding a copy.
        assertFalse(outbox, outbox.contains("Queued\n"));
    }
}
