/*
 * Checks the parts of the MIDlet that need no server: the start screen, the trial period, server
 * and email settings, time zone, reset, help, about and exit. Each test begins from a new install
 * via Phone.start. Saving is checked with Phone.restart, which keeps the record stores. Some tests
 * change the MIDlet's saved state directly, through reflection or RecordStore, before restarting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs that need no server: start and trial, settings, help, log and exit. */
public class PhoneTest {

    @Before
    public void newInstall() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsTheEmptyInbox() {
        String inbox = Phone.waitFor("<No Messages>");
        assertTrue(inbox, inbox.contains("Inbox"));
        assertTrue(Phone.commands().containsAll(List.of("Sync", "New Email", "Outbox", "Drafts", "Settings", "Exit")));
    }

    @Test
    public void trialNoticeOnANewDayAndOnlyExitOnceExpired() throws Exception {
        // appSettings is read from the running MIDlet, and its changed times are saved before the
        // restart reads them.
        Object settings = Phone.get(Phone.midlet(), "appSettings");
        long day = 86400000L;
        // First use 10 days ago and last use a day ago: the notice is shown on this new day and
        // reads 80 days left.
        setTimes(settings, System.currentTimeMillis() - 10 * day, System.currentTimeMillis() - day);
        Phone.restart();
        assertTrue(Phone.waitFor("Trial Version"), Phone.shows().contains("will expire in 80 days"));
        Phone.select("OK");
        Phone.waitFor("<No Messages>");

        // A second restart on the same day goes straight to the inbox, with no notice.
        Phone.restart();
        Phone.waitFor("<No Messages>");

        // appSettings is read again because the restart created a new MIDlet instance; a first use
        // 91 days ago gives the expired screen, which offers only Exit.
        setTimes(Phone.get(Phone.midlet(), "appSettings"), System.currentTimeMillis() - 91 * day,
                System.currentTimeMillis());
        Phone.restart();
        Phone.waitFor("Trial Expired");
        assertEquals(List.of("Exit"), Phone.commands());
    }

    /** What a first sync and the last notice leave in the settings, saved as the MIDlet saves them. */
    private static void setTimes(Object settings, long firstUse, long lastUse) throws Exception {
        // firstUseTime is set through its field, lastUse through setLastUseTime, and saveQuietly
        // then writes both, so the next launch loads them.
        java.lang.reflect.Field first = settings.getClass().getDeclaredField("firstUseTime");
        first.setAccessible(true);
        first.setLong(settings, firstUse);
        Phone.call(settings, "setLastUseTime", lastUse);
        Phone.call(settings, "saveQuietly");
    }

    @Test
    public void serverSettingsAreSavedAndTheStoredPasswordKept() throws Exception {
        // The restart proves the settings were saved; "[ ] Use SSL" confirms that the unchecked
        // box stayed unchecked.
        enterServerSettings(true);
        Phone.restart();
        Phone.select("Settings");
        Phone.choose("Server Settings");
        String form = Phone.shows();
        for (String line : List.of("User bob", "Password pw1", "[x] Store password on device.", "Domain CORP",
                "Server mail.example.com", "[ ] Use SSL")) {
            assertTrue(form, form.contains(line));
        }
    }

    @Test
    public void aPasswordNotStoredIsGoneAfterARestart() throws Exception {
        enterServerSettings(false);
        Phone.restart();
        Phone.select("Settings");
        Phone.choose("Server Settings");
        String form = Phone.shows();
        // "Password \n" is the label followed by an empty field, so the password not stored is
        // gone after the restart.
        assertTrue(form, form.contains("User bob") && form.contains("Password \n"));
    }

    private static void enterServerSettings(boolean storePassword) {
        Phone.select("Settings");
        Phone.choose("Server Settings");
        Phone.type("User", "bob");
        Phone.type("Password", "pw1");
        Phone.check("Store password on device.", storePassword);
        Phone.type("Domain", "CORP");
        Phone.type("Server", "mail.example.com");
        Phone.check("Use SSL", false);
        Phone.select("Back");
        // Back from the form returns to the settings list, recognised by its Email Options row.
        Phone.waitFor("Email Options");
    }

    @Test
    public void incompleteSettingsAreAskedForThenTheCommandRuns() {
        Phone.select("New Email");
        Phone.waitFor("Your synchronization settings are incomplete.");
        // Cancel on the incomplete-settings prompt returns to the inbox without running New Email.
        Phone.select("Cancel");
        Phone.waitFor("<No Messages>");

        Phone.select("New Email");
        Phone.select("OK");
        String form = Phone.waitFor("Enter Information");
        assertTrue(form, form.contains("Your User has not been saved"));
        Phone.type("User", "bob");
        Phone.type("Password", "pw1");
        Phone.type("Server", "mail.example.com");
        Phone.select("Back");
        // After the missing fields are entered and Back is pressed, the New Email form that was
        // asked for opens.
        assertTrue(Phone.waitFor("New").contains("TO"));
    }

    @Test
    public void resetAfterSettingsEnteredOnlyThroughEnterInformation() throws Exception {
        Phone.select("New Email");
        Phone.select("OK");
        Phone.waitFor("Enter Information");
        Phone.type("User", "bob");
        Phone.type("Password", "pw1");
        Phone.type("Server", "mail.example.com");
        Phone.select("Back");
        Phone.type("SUBJ", "Kept as a draft");
        Phone.select("To Drafts");
        Phone.waitFor("Inbox");
        Phone.select("Settings");
        Phone.choose("Server Settings");
        // This edit is cancelled, so Reset must still find User bob, as the assertion below
        // checks.
        Phone.type("User", "someone");
        Phone.select("Cancel");
        Phone.choose("Reset");
        // Reset warns that the messages on the phone will be discarded; after OK, server settings
        // remain, and the draft saved above is gone from Drafts.
        Phone.waitFor("The messages on your phone will be discarded.");
        Phone.select("OK");
        Phone.waitFor("Email Options");
        Phone.choose("Server Settings");
        assertTrue("a cancelled edit is not saved", Phone.shows().contains("User bob"));
        Phone.select("Cancel");
        Phone.select("Back");
        Phone.select("Drafts");
        Phone.waitFor("<No Messages>");
    }

    @Test
    public void settingsThatCannotBeLoadedAreReportedAndDismissExits() throws Exception {
        RecordStore settings = RecordStore.openRecordStore("Settings", false);
        // Record 1 of the Settings store is overwritten with a single byte, so loading it on
        // restart fails with an error alert.
        settings.setRecord(1, new byte[] {0}, 0, 1);
        settings.closeRecordStore();
        Phone.restart();
        Object midlet = Phone.midlet();
        assertTrue(Phone.waitFor("Exception").contains("not enough data storage"));
        Phone.select("OK");
        // Dismissing that alert ends the MIDlet, shown by the current MIDlet no longer being the
        // one captured above.
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    @Test
    public void emailOptionsAreSaved() throws Exception {
        Phone.select("Settings");
        Phone.choose("Email Options");
        // Both choices are checked and Back is pressed before the restart, so the assertion reads
        // them as loaded from storage.
        Phone.check("1000 characters", true);
        Phone.check("3 days", true);
        Phone.select("Back");
        Phone.waitFor("Email Options");
        Phone.restart();
        Phone.select("Settings");
        Phone.choose("Email Options");
        String form = Phone.shows();
        assertTrue(form, form.contains("[x] 1000 characters") && form.contains("[x] 3 days"));
    }

    @Test
    public void timeZoneIsSavedWithOkAndKeptWithCancel() throws Exception {
        Phone.select("Settings");
        Phone.choose("Set TimeZone");
        String first = Phone.waitFor("Set Time Zone");
        assertTrue(first, first.contains("America/New York"));
        Phone.key(javax.microedition.lcdui.Canvas.DOWN);
        Phone.select("OK");
        Phone.waitFor("Email Options");
        Phone.choose("Set TimeZone");
        // The third line of the painted time zone screen is the one compared; DOWN then OK must
        // change it away from America/New York.
        String chosen = Phone.shows().split("\n")[2];
        assertFalse(chosen, chosen.equals("America/New York"));
        // DOWN then Cancel must leave the saved zone unchanged, so after a restart the same third
        // line is shown.
        Phone.key(javax.microedition.lcdui.Canvas.DOWN);
        Phone.select("Cancel");
        Phone.waitFor("Email Options");
        Phone.restart();
        Phone.select("Settings");
        Phone.choose("Set TimeZone");
        assertEquals(chosen, Phone.shows().split("\n")[2]);
    }

    @Test
    public void helpAboutAndMore() {
        // Help, About and its More screen are each reached and left with Back, ending on the
        // inbox.
        Phone.select("Help");
        assertTrue(Phone.waitFor("Help").contains("Tips"));
        Phone.select("Back");
        Phone.select("About");
        String about = Phone.waitFor("Version");
        assertTrue(about, about.contains("1.0.0") && about.contains("Demo"));
        Phone.select("More");
        assertTrue(Phone.waitFor("product support").contains("support.vendor.example"));
        Phone.select("Back");
        Phone.waitFor("<No Messages>");
    }

    @Test
    public void exitEndsTheMidlet() {
        // The instance is captured before Exit, so the wait can see it replaced.
        Object midlet = Phone.midlet();
        Phone.waitFor("<No Messages>");
        Phone.select("Exit");
        Phone.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
