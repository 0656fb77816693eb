/*
 * Runs a mobile email client as a MIDlet with three local message stores: inbox, outbox and
 * drafts. startApp starts two threads. One paints a splash canvas; the other waits for that first
 * paint (the ready flag) and then calls initialize, which builds the commands, loads the settings
 * and log, and opens the stores. Most navigation then goes through the two commandAction callbacks
 * and handleSelect. They switch among the message lists, the message view, compose screens,
 * settings forms and id-tagged alerts, using shared state: currentView, currentMessage,
 * selectedMessage, composeForm and alert. Syncing runs on its own thread, which reports through
 * appendProgress, setErrorMessage, markRemainderFailed and onSyncFinished.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

/**
 * The Displayable form of commandAction handles screen commands. The Item form is registered on
 * downloadItem. itemStateChanged copies compose form edits into currentMessage.
 */
public class EmailMIDlet extends MIDlet implements CommandListener, Runnable, ItemCommandListener, ItemStateListener {

    private Display display;
    /**
     * Set only at the end of a successful first setup in initialize. It guards that one-time
     * setup, keeps the splash thread alive until setup is done, and tells destroyApp whether the
     * stores exist to be closed.
     */
    private boolean initialized;
    /**
     * Set true by SplashCanvas.paint through setReady and cleared by pauseApp. run spins on it, so
     * initialize starts only after the splash has painted.
     */
    private boolean ready;

    /**
     * All commands are created once in initialize and compared by identity in commandAction, so
     * every screen must add these same instances.
     */
    private Command exitCommand;
    private Command syncCommand;
    private Command settingsCommand;
    private Command outboxCommand;
    /**
     * Two Mark Unread instances exist so the message view (priority 5) and the inbox list
     * (priority 3) can each carry one. Both mark the inbox list's selected message unread.
     */
    private Command markUnreadMsgCommand;
    private Command markUnreadListCommand;
    private Command markReadCommand;

    private Command stopCommand;
    private Command logCommand;
    private Command backCommand;
    private Command deleteCommand;
    private Command downloadCommand;
    private Command selectCommand;

    private Command okCommand;
    private Command cancelCommand;
    private Command yesCommand;
    private Command noCommand;

    private Command helpCommand;
    private Command aboutCommand;
    private Command moreCommand;
    private Command newEmailCommand;
    private Command sendCommand;
    private Command replyCommand;
    private Command forwardCommand;
    private Command replyAllCommand;
    private Command draftsCommand;
    private Command toDraftsCommand;
    /**
     * Holds Sync or New Email when the settings were found incomplete. Back on the short Enter
     * Information form replays it through commandAction.
     */
    private Command pendingCommand = null;

    /**
     * The id-tagged alert currently awaiting an answer. The OK, Cancel, Back, Yes and No handlers
     * switch on its id and then set it to null. The three notices with id 1010 are shown without
     * being stored here.
     */
    private IdAlert alert;

    private Form logForm;
    /**
     * Built lazily by showProgress and then reused for every sync.
     */
    private Form progressForm;
    /**
     * Rebuilt by each showServerSettings call. Its title tells the full Server Settings form apart
     * from the short Enter Information form.
     */
    private Form serverForm;
    private Form prefsForm;

    /**
     * The server form controls below are replaced each time the form is rebuilt. A null userField
     * makes saveServerSettings skip copying them.
     */
    private ChoiceGroup passwordStoreGroup;
    private ChoiceGroup sslGroup;
    private TextField serverField;
    /**
     * Single-field editor opened from the compose field view. Back on it writes its text into the
     * field it was opened for.
     */
    private ComposeForm2 fieldEditor;
    private TextField userField;
    private TextField domainField;
    private TextField passwordField;
    private MessageCanvas messageView;
    /**
     * Label of the single checkbox in passwordStoreGroup. Its state is saved through
     * setPasswordStored.
     */
    static final String passwordNotice = "Store " + "Password".toLowerCase() + " on device.";

    /**
     * Only records the display and clears flags. Commands, settings and stores come later, from
     * initialize on the runner thread.
     */
    public EmailMIDlet() {

        display = Display.getDisplay(this);
        initialized = false;
        ready = false;
        errorMessage = null;

        // The application starts in the inbox view, so Back, Cancel and Delete return to the inbox
        // until another list is opened.
        currentView = VIEW_INBOX;
        ignoreCommands = false;
    }
    /**
     * Set when the remainder of a message could not be downloaded.
     */
    private boolean remainderFailed;

    /**
     * The message list shown in the main view.
     */
    private static final int VIEW_INBOX = 0;
    /**
     * currentView decides which store Delete and Back act on, where Send returns, and which
     * compose commands showComposeScreen removes.
     */
    private static final int VIEW_OUTBOX = 1;
    private static final int VIEW_DRAFTS = 2;
    private int currentView;
    /**
     * The thread started by startApp. run keeps looping while this field still refers to it, so
     * pauseApp and destroyApp end that thread by setting the field to null.
     */
    private Thread runner;
    /**
     * Thread that shows the splash canvas and yields until initialized becomes true.
     */
    private Thread splashThread;

    /**
     * Busy-waits, yielding, until the splash canvas has painted and called setReady, so
     * initialization and its first screen follow the visible splash.
     */
    public void run() {
        while (!ready) {
            Thread.yield();
        }
        initialize();

        // After initialization this thread stays in a yielding loop and does no further work. It
        // ends once pauseApp or destroyApp lets it go, as each resume starts a new one.
        while (runner == Thread.currentThread()) {
            // The loop has no work in it; it only keeps the thread alive until runner changes.
            Thread.yield();
        }
    } // end run()
    /**
     * Shared with AppSettings and each sync thread. The log screen shows its text, and
     * appendProgress and setErrorMessage add lines to it.
     */
    private Logger syncLog;

    /**
     * Initializes the application once the splash screen has been painted.
     * The commands, settings and stores are created only on the first call.
     */
    protected final void initialize() {
        if (!initialized) {
            replyCommand = new Command("Reply", Command.SCREEN, 1);
            replyAllCommand = new Command("Reply All", Command.SCREEN, 2);
            forwardCommand = new Command("Forward", Command.SCREEN, 3);
            toDraftsCommand = new Command("To Drafts", "Send To Drafts", Command.SCREEN, 4);
            markUnreadMsgCommand = new Command("Mark Unread", "Mark as Unread", Command.SCREEN, 5);

            sendCommand = new Command("Send", Command.SCREEN, 0);
            exitCommand = new Command("Exit", Command.EXIT, 0);
            deleteCommand = new Command("Delete", Command.SCREEN, 0);
            syncCommand = new Command("Sync", "Sync Now", Command.SCREEN, 1);
            newEmailCommand = new Command("New Email", Command.SCREEN, 2);
            markReadCommand = new Command("Mark Read", "Mark as Read", Command.SCREEN, 3);
            markUnreadListCommand = new Command("Mark Unread", "Mark as Unread", Command.SCREEN, 3);
            outboxCommand = new Command("Outbox", "Outbox", Command.SCREEN, 4);
            draftsCommand = new Command("Drafts", "Drafts", Command.SCREEN, 5);
            settingsCommand = new Command("Settings", Command.SCREEN, 6);
            logCommand = new Command("Log", "View Log", Command.SCREEN, 7);
            helpCommand = new Command("Help", "Help", Command.SCREEN, 8);
            aboutCommand = new Command("About", "About RoadSync", Command.SCREEN, 9);
            stopCommand = new Command("Stop", Command.STOP, 0);
            backCommand = new Command("Back", Command.BACK, 0);
            selectCommand = new Command("Select", Command.SCREEN, 0);
            downloadCommand = new Command("Download", Command.ITEM, 0);
            okCommand = new Command("OK", Command.OK, 0);
            cancelCommand = new Command("Cancel", Command.CANCEL, 0);
            yesCommand = new Command("Yes", Command.OK, 0);
            noCommand = new Command("No", Command.CANCEL, 0);
            moreCommand = new Command("More", Command.SCREEN, 1);

            logForm = new Form("RoadSync Log");
            logForm.addCommand(backCommand);
            logItem = new StringItem(null, "");
            progressItem = new StringItem(null, "");
            progressItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            // A hyperlink whose default command reaches commandAction(Command, Item), which always
            // starts a remainder download.
            downloadItem = new StringItem(null, "Download Remainder", Item.HYPERLINK);
            downloadItem.setDefaultCommand(downloadCommand);
            downloadItem.setItemCommandListener(this);
            logForm.append(logItem);
            logForm.setCommandListener(this);

            // The log is created and loaded first because AppSettings receives it in its
            // constructor.
            syncLog = new Logger();
            syncLog.loadLog();
            appSettings = new AppSettings(this, this, syncLog, "Settings");
            appSettings.ensureStore();
            // A failed load returns before initialized is set, so the next call repeats the
            // one-time setup from the start.
            boolean success = appSettings.loadState();
            if (!success) {
                errorMessage = "Sorry, there is not enough data storage to proceed." ;
                showException() ;
                return;
            }
            String newFilter;
            // While the stored registration is Demo, a Regi property in the application descriptor
            // replaces it when present.
            if (appSettings.getRegistration().equals("Demo")) {
                if ((newFilter = getAppProperty("Regi")) != null) {
                    appSettings.setRegistration(newFilter);
                }
            }

            // Only the inbox store receives the settings. Outbox and drafts get null.
            inbox = new MessageStore("Inbox", appSettings);
            outbox = new MessageStore("Outbox", null);
            drafts = new MessageStore("Drafts", null);
            initialized = true;
        }
        // Runs on every call, including each resume, because pauseApp closes all three stores.
        try {
            inbox.open(true);
            outbox.open(true);
            drafts.open(true);
            // Entries are loaded into memory for the outbox and drafts here, but not for the
            // inbox.
            outbox.loadEntries();
            drafts.loadEntries();

        } catch (RecordStoreException e) {
            errorMessage = e.toString();
            showException();
            return;
        } catch (Exception e) {
            errorMessage = e.toString();
            showException();
            return;
        }

        // No message is open or being composed right after a start or resume.
        selectedMessage = null;
        currentMessage = null;
        // An expired trial shows only the expiry form, whose sole command is Exit, and the lists
        // are never built. A Trial Version notice stays on screen until its OK shows the inbox.
        boolean trialNotice = false;
        if (isDemo()) {
            if (isTrialExpired()) {
                showTrialExpired();
                return;
            }

            // showTrialVersion also saves the current time as the last use time before showing its
            // notice.
            if (appSettings.isNewDay()) {
                showTrialVersion();
                trialNotice = true;
            }
        }

        // Creating these lists here gives draftsList and outboxList values before showOutbox or
        // showDrafts first runs.
        draftsList = new MessageListCanvas(drafts, this, VIEW_DRAFTS);
        outboxList = new MessageListCanvas(outbox, this, VIEW_OUTBOX);
        // The saved message notice records what pauseApp or destroyApp saved: 1 means a draft, 2
        // means an outbox message. The notice is shown once and the value reset to 0. Any other
        // value just shows the inbox.
        if (appSettings.getSavedMessageNotice() > 0) {
            // Example: after a draft was saved on pause, the value is 1, so the Drafts notice
            // shows and its OK leads to the inbox.
            if (appSettings.getSavedMessageNotice() == 1) {
                showDraftSaved();
            } else if (appSettings.getSavedMessageNotice() == 2) {
                showOutboxSaved();
            } else {
                showInbox();
            }
            // Reset and saved so the notice appears only on the first start after the save.
            appSettings.setSavedMessageNotice(0);
            appSettings.saveQuietly();
        } 
        else if (!trialNotice) {
            showInbox();
    }
    } // end initialize()

    /**
     * Set by startSync and cleared by onSyncFinished. pauseApp and the Stop command cancel it.
     */
    private ActiveSyncThread syncTask;
    /**
     * Non-null while a compose screen is open. pauseApp and destroyApp take it as the sign that
     * unsent work must be saved, and each list show clears it.
     */
    private ComposeForm composeForm;
    private List settingsList;
    /**
     * Rebuilt by showTimeZone. handleAlertOk and handleAlertCancel compare the current displayable
     * with it, and saveTimeZone clears it after a successful save.
     */
    private TimeZoneListCanvas timeZoneForm;

    /**
     * Runs on first start and on each resume. It starts the splash thread and a runner thread, and
     * the runner initializes only after the splash has painted.
     */
    protected void startApp() {

        splashThread = new Thread(new Runnable() {

            private SplashCanvas splash;

            public final void run() {
                // The splash title is built from the MIDlet-Version application property.
                splash = new SplashCanvas(EmailMIDlet.this, "RoadSync " + getAppProperty("MIDlet-Version"),
                        "\u00a9 2004-2006", "");
                display.setCurrent(splash);
                // serviceRepaints makes the pending paint happen now, and paint is what sets ready
                // and releases the runner thread.
                splash.repaint();
                splash.serviceRepaints();
                // On a resume, initialized is already true, so this thread ends right after the
                // splash is shown.
                while (!initialized) {
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } // end while (!initialized)
            } // end run()
        });

        splashThread.start();
        runner = new Thread(this);
        runner.start();
    } // end startApp()

    /**
     * Saves an open compose screen, stops a running sync and closes the stores.
     */
    protected void pauseApp() {
        if (composeForm != null) {
            try {
                if (composeForm.getDirty() || currentView == VIEW_INBOX) {

                    // The old record id is read before saving, so the original can be deleted once
                    // its copy is stored. The date is stamped to the moment of saving.
                    int recordId = currentMessage.getRecordId();
                    currentMessage.setDate(new Date(System.currentTimeMillis()));
                    // create new message from current

                    if (currentView == VIEW_OUTBOX) {
                        // Changes to an outbox message stay in the outbox; everything else goes to
                        // drafts. Saving before deleting means a failed save leaves the original
                        // record in place.
                        if (!saveOutbox(new MessageRecord(currentMessage))) {
                            // A failed save has already shown an exception alert. Returning here
                            // also skips cancelling the sync and closing the stores.
                            return;
                        }
                        outboxList.removeSelected();
                        outbox.deleteRecordById(recordId);
                        // initialize reads this value on the next start and shows the Outbox saved
                        // notice.
                        appSettings.setSavedMessageNotice(2);
                    } else {
                        if (!saveDraft(new MessageRecord(currentMessage))) {
                            return;
                        }
                        // A draft being edited is replaced by its new copy. A compose started from
                        // the inbox has no old record to delete.
                        if (currentView == VIEW_DRAFTS) {
                            draftsList.removeSelected();
                            drafts.deleteRecordById(recordId);
                        }
                        // initialize reads this value on the next start and shows the Drafts saved
                        // notice.
                        appSettings.setSavedMessageNotice(1);

                    }

                    // Persists the notice value; saveQuietly reports failure only through its
                    // return value.
                    appSettings.saveQuietly();
                }
            } catch (RecordStoreException e) {
                errorMessage = e.toString();
                showException();
                return;
            } catch (RuntimeException e) {
                errorMessage = e.toString();
                showException();
                return;
            }
        }

        if (syncTask != null) {
            syncTask.cancel();
        }
        // Clearing runner lets run's loop end. Clearing ready makes the next runner wait for a
        // fresh splash paint.
        splashThread = null;
        runner = null;
        ready = false;
        try {
            inbox.close();
            outbox.close();
            drafts.close();
            // With composeForm cleared, a following destroyApp finds nothing to save again.
            composeForm = null;
        } catch (Exception e) {
            // Any close failure is rethrown unchecked with only the original message text kept.
            throw new RuntimeException(e.toString());
        }
    } // end pauseApp()

    /**
     * Saves an open compose screen and closes the stores.
     * @param unconditional
     **/
    protected void destroyApp(boolean unconditional) {
        // Cleared first so the runner thread's yielding loop ends whatever happens below.
        runner = null;
        if (composeForm != null) {
            try {
                // Follows the same save rules as pauseApp. An edited screen, or any compose opened
                // from the inbox view, is kept as an outbox or draft record.
                if (composeForm.getDirty() || currentView == VIEW_INBOX) {
                    
                    int recordId = currentMessage.getRecordId();
                    currentMessage.setDate(new Date(System.currentTimeMillis()));
                    // create new message from current

                    if (currentView == VIEW_OUTBOX) {
                        // On a failed save the method returns with the stores still open and the
                        // exception alert showing.
                        if (!saveOutbox(new MessageRecord(currentMessage))) {
                            return;
                        }
                        outboxList.removeSelected();
                        outbox.deleteRecordById(recordId);
                        appSettings.setSavedMessageNotice(2);
                    } else {
                        if (!saveDraft(new MessageRecord(currentMessage))) {
                            return;
                        }
                        if (currentView == VIEW_DRAFTS) {
                            draftsList.removeSelected();
                            drafts.deleteRecordById(recordId);
                        }
                        appSettings.setSavedMessageNotice(1);

                    }

                    appSettings.saveQuietly();
                }
            } catch (RecordStoreException e) {
                errorMessage = e.toString();
                showException();
                return;
            } catch (RuntimeException e) {
                errorMessage = e.toString();
                showException();
                return;
            }

            // Cleared only after a successful save or when nothing needed saving.
            composeForm = null;
        }
        try {
            // The stores exist only once initialize has created them.
            if (initialized) {
                // The stores exist only once the first setup has finished.
                inbox.close();
                outbox.close();
                drafts.close();
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    } // end destroyApp(boolean)

    /**
     * Empties the inbox by closing it, deleting its record store and reopening it with create set,
     * then points the inbox list at the empty store. An open error is only recorded through
     * setErrorMessage, not shown.
     */
    private void reloadInbox() {
        inbox.close();
        inbox.deleteStore();

        try {
            inbox.open(true);
        } catch (Exception e) {
            setErrorMessage(e.toString());
        }
        inboxList.setStore(inbox);
    }

    /**
     * Empties the outbox store and reloads its in-memory entries, as initialize does. The outbox
     * list is rebuilt the next time showOutbox runs.
     */
    private void reloadOutbox() {
        outbox.close();
        outbox.deleteStore();
        try {
            outbox.open(true);
            outbox.loadEntries();
        } catch (Exception e) {
            setErrorMessage(e.toString());
        }
    }

    /**
     * Empties the drafts store in the same way. The drafts list is rebuilt the next time
     * showDrafts runs.
     */
    private void reloadDrafts() {
        drafts.close();
        drafts.deleteStore();
        try {
            drafts.open(true);
            drafts.loadEntries();
        } catch (Exception e) {
            setErrorMessage(e.toString());
        }
    }

    /**
     * Builds a fresh list each time, so it reflects the store's current entries. Delete is offered
     * only when there is something to delete.
     */
    private void showOutbox() {
        currentView = VIEW_OUTBOX;
        outboxList = new MessageListCanvas(outbox, this, VIEW_OUTBOX);
        outboxList.addCommand(backCommand);
        outboxList.addCommand(deleteCommand);
        outboxList.setCommandListener(this);
        if (outboxList.getItemCount() == 0) {
            outboxList.removeCommand(deleteCommand);
        }
        outboxList.repaint();
        currentMessage = null;
        selectedMessage = null;
        // Leaving compose this way clears composeForm, so pauseApp no longer saves that screen.
        composeForm = null;
        Display.getDisplay(this).setCurrent(outboxList);
    }

    /**
     * Drafts counterpart of showOutbox. Selecting an entry goes through handleSelect, which
     * reopens it for editing.
     */
    private void showDrafts() {
        currentView = VIEW_DRAFTS;
        draftsList = new MessageListCanvas(drafts, this, VIEW_DRAFTS);
        draftsList.addCommand(backCommand);
        draftsList.addCommand(deleteCommand);
        draftsList.setCommandListener(this);
        if (draftsList.getItemCount() == 0) {
            draftsList.removeCommand(deleteCommand);
        }
        draftsList.repaint();
        currentMessage = null;
        selectedMessage = null;
        composeForm = null;
        Display.getDisplay(this).setCurrent(draftsList);
    }

    /**
     * Displays the inbox list
     * recreate as necessary
     */
    private void showInbox() {
        currentView = VIEW_INBOX;
        // The inbox list is built once and reused. Its commands are added again on every call, and
        // addCommand has no effect for a command the screen already has.
        if (inboxList == null) {
            inboxList = new MessageListCanvas(inbox, this, VIEW_INBOX);
            inboxList.setTimeZone(appSettings.getTimeZoneId());
        }
        inboxList.addCommand(newEmailCommand);
        inboxList.addCommand(exitCommand);
        inboxList.addCommand(syncCommand);
        inboxList.addCommand(outboxCommand);
        inboxList.addCommand(draftsCommand);
        inboxList.addCommand(settingsCommand);
        inboxList.addCommand(logCommand);
        inboxList.addCommand(helpCommand);
        inboxList.addCommand(aboutCommand);
        inboxList.setCommandListener(this);

        // Delete appears only when the list has items, e.g. after the last message is deleted it
        // is removed again.
        if (inboxList.getItemCount() == 0) {
            inboxList.removeCommand(deleteCommand);
        } else {
            inboxList.addCommand(deleteCommand);
        }
        inboxList.repaint();
        currentMessage = null;
        selectedMessage = null;
        composeForm = null;
        Display.getDisplay(this).setCurrent(inboxList);
        // Forced because setCurrent may switch screens later, so the on-screen check in
        // updateReadCommands could still fail here.
        updateReadCommands(true);
    } // end showInbox()

    /**
     * A message is marked read when showMessage opens it. A read message shows Mark Unread, an
     * unread one shows Mark Read, and with no selection both are removed. Without
     * force nothing changes unless the inbox list is on screen.
     */
    public final void updateReadCommands(boolean force) {
        if (!(force || Display.getDisplay(this).getCurrent() == inboxList)) {
            return;
        }

        // Picks Mark Read or Mark Unread from the read flag of the list's current selection.
        MessageRecord mr = inboxList.getSelectedItem(); // get selected
        if (mr != null) {
            if (mr.isRead()) {
                inboxList.removeCommand(markReadCommand);
                inboxList.addCommand(markUnreadListCommand);
            } else {
                inboxList.removeCommand(markUnreadListCommand);
                inboxList.addCommand(markReadCommand);
            }
        } else {
            inboxList.removeCommand(markReadCommand);
            inboxList.removeCommand(markUnreadListCommand);
        }
    }

    private void showTrialExpired() {
        // The trial expiry form offers only Exit, which reaches commandAction's exit branch.
        Form trialForm = new Form("Trial Expired");
        final StringItem infoMessage = new StringItem(null,
                "The RoadSync application has expired. To purchase this product, please visit\n" +
                "www.vendor.example/RoadSync\n" +
                "or call\n" +
                "+1(555)555-0100");
        infoMessage.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
        trialForm.append(infoMessage);
        trialForm.addCommand(exitCommand);
        trialForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(trialForm);
    }

    private void showTrialVersion() {

        // The current time is saved as the last use time before the notice is built.
        appSettings.setLastUseTime(System.currentTimeMillis());
        appSettings.saveQuietly();
        Form trialForm = new Form("Trial Version");

        StringBuffer infoBuff = new StringBuffer(256);
        infoBuff.append("The RoadSync application will expire ");

        // Whole days are counted by integer division. With 1.5 days left the text says 1 day, and
        // with less than a day left it says today.
        long days = daysRemaining();

        if (days == 0) {
            infoBuff.append("today. ");
        } else {
            infoBuff.append("in ");
            infoBuff.append(Long.toString(days));
            if (days == 1) {
                infoBuff.append(" day. ");
            } else {
                infoBuff.append(" days. ");
            }
        }

        infoBuff.append(
                "To purchase this product, please visit\n" +
                "www.vendor.example/RoadSync\n" +
                "or call\n" +
                "+1(555)555-0100");

        final StringItem infoMessage = new StringItem(null, infoBuff.toString());

        infoMessage.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
        trialForm.append(infoMessage);
        trialForm.addCommand(okCommand);
        trialForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(trialForm);
    }

    private void showLog() {
        // The log text is refreshed each time the log screen opens, so it includes lines added
        // since it was last shown.
        logItem.setText(syncLog.getLog());
        display.setCurrent(logForm);
    }

    private void showPreferences() {
        // Built once per run. Later calls show the same form, with the user's last choices still
        // selected.
        if (prefsForm == null) {
            prefsForm = new Form("Preferences");
            maxSizeGroup = new ChoiceGroup("Maximum Size", ChoiceGroup.EXCLUSIVE);
            prefsForm.append(maxSizeGroup);
            maxSizeGroup.append("500 characters", null);
            maxSizeGroup.append("1000 characters", null);
            maxSizeGroup.append("5000 characters", null);
            // Stored truncation 1 selects the first choice, 2 the second, and any other value the
            // last. saveEmailOptions writes back 1, 2 or 4. parseInt throws on text that is not a
            // number.
            switch (Integer.parseInt(appSettings.getTruncation())) {
                case 1:
                    maxSizeGroup.setSelectedIndex(0, true);
                    break;
                case 2:
                    maxSizeGroup.setSelectedIndex(1, true);
                    break;
                default:
                    maxSizeGroup.setSelectedIndex(2, true);
                    break;
            }
            dateRangeGroup = new ChoiceGroup("Date Range", ChoiceGroup.EXCLUSIVE);
            prefsForm.append(dateRangeGroup);
            dateRangeGroup.append("1 day", null);
            dateRangeGroup.append("3 days", null);
            dateRangeGroup.append("1 week", null);
            // Filter type 1 and 2 select the first two ranges, and any other value selects the
            // week. saveEmailOptions writes the index plus one, so 3 for a week.
            switch (Integer.parseInt(appSettings.getFilterType())) {
                case 1:
                    dateRangeGroup.setSelectedIndex(0, true);
                    break;
                case 2:
                    dateRangeGroup.setSelectedIndex(1, true);
                    break;
                default:
                    dateRangeGroup.setSelectedIndex(2, true);
                    break;
            }
            prefsForm.addCommand(backCommand);
            prefsForm.setCommandListener(this);
        }
        display.setCurrent(prefsForm);
    }

    private void showAbout() {
        String appProperty = getAppProperty("Regi");
        // Reads the Regi descriptor property, not the stored registration. A missing or empty
        // property shows Demo.
        String regLabel = appProperty != null && appProperty.length() != 0
                ? "Reg#: " + getAppProperty("Regi") : "Demo";
        Form aboutForm = new Form(null);
        try {
            // A missing or unreadable icon only leaves the image out of the form.
            Image icon = Image.createImage("/rs128100.png");
            aboutForm.append(new ImageItem(null, icon, ImageItem.LAYOUT_NEWLINE_AFTER | ImageItem.LAYOUT_CENTER, null));
        } catch (Exception e) {
        }
        StringItem siteItem = new StringItem(null, "www.vendor.example");
        siteItem.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        aboutForm.append(siteItem);
        StringItem copyrightItem = new StringItem(null, "\u00a9 2004-2006");
        copyrightItem.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        aboutForm.append(copyrightItem);
        StringItem versionItem = new StringItem("Version: ", getAppProperty("MIDlet-Version"));
        versionItem.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        aboutForm.append(versionItem);
        StringItem regItem = new StringItem(null, regLabel);
        regItem.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
        aboutForm.append(regItem);
        // More opens the support form, and Back returns to the inbox.
        aboutForm.addCommand(moreCommand);
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        display.setCurrent(aboutForm);
    }

    private void showSupport() {
        Form supportForm = new Form(null);
        supportForm.append(new StringItem(null,
                "For more information visit the RoadSync web site at\nwww.vendor.example/roadsync\n\nFor product support visit\nsupport.vendor.example\nor\ncall 1-555-555-0100"));
        supportForm.addCommand(backCommand);
        supportForm.setCommandListener(this);
        display.setCurrent(supportForm);
    }

    private void showTimeZone() {
        // A new canvas is made each time. OK saves the chosen zone through handleAlertOk, and
        // Cancel returns to the settings list.
        timeZoneForm = new TimeZoneListCanvas(this, appSettings, "Set Time Zone");
        timeZoneForm.addCommand(okCommand);
        timeZoneForm.addCommand(cancelCommand);
        timeZoneForm.setCommandListener(this);
        display.setCurrent(timeZoneForm);
    }

    private void showHelp() {
        Form helpForm = new Form("Help");
        helpForm.append(new StringItem(null,
                "Instantly access your corporate Exchange e-mail on your smartphone.  RoadSync allows you to read, delete, and efficiently manage all your important Outlook e-mail securely.\n\nTips\n- If you cannot connect, verify that a data connection is available and that you can access the internet on your phone.\n\n- Your password within the RoadSync Server Settings is case sensitive.\n\n- If your settings do not seem to work, please visit http://www.vendor.example/rstest to test the same settings using our online support tools.\n\n- If you are experiencing a problem with the RoadSync application you may find that turning your phone off and then back on, or resetting RoadSync from the main menu resolves the issue.\n\n- For further help using and setting up RoadSync, please visit:\nwww.vendor.example/roadhelp"));
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        display.setCurrent(helpForm);
    }

    /**
     * Only Back is offered, so a missing recipient cannot be accepted. Back reaches
     * handleBackCommand, which returns ids 1007 to 1009 to the compose screen.
     */
    private void showCriticalAlert(String text, int alertId) {
        // The id comes from validateCompose and encodes the compose type.
        alert = new IdAlert("Critical Alert", text, null, AlertType.ERROR, alertId);
        alert.addCommand(backCommand);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    /**
     * OK sends anyway: handleAlertOk maps ids 1007, 1008 and 1009 to the outbox save for that
     * compose type. Back returns to the compose screen.
     */
    private void showWarningAlert(String text, int alertId) {
        alert = new IdAlert("Warning", text, null, AlertType.INFO, alertId);
        alert.addCommand(okCommand);
        alert.addCommand(backCommand);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    /**
     * Shown when Sync or New Email finds the settings incomplete, after the caller has set
     * pendingCommand. OK opens the short server form, and Cancel returns to the inbox.
     */
    private void showSettingsIncomplete() {
        alert = new IdAlert("Settings Incomplete", "Your synchronization settings are incomplete.", null, AlertType.INFO, 1001);
        alert.addCommand(cancelCommand);
        alert.addCommand(okCommand);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    private void showDownloadFailed() {
        // Shown by showNextMessage when a sync reported through markRemainderFailed. Its OK leads
        // to the inbox.
        Alert notice = new IdAlert("Download Remainder",
                "Sorry, the remainder of the message cannot be downloaded.\n\nPerhaps it has been deleted from the server.",
                null, AlertType.INFO, 1010);
        notice.addCommand(okCommand);
        notice.setTimeout(Alert.FOREVER);
        notice.setCommandListener(this);
        display.setCurrent(notice);
    }

    private void showSaveToDrafts() {
        // Shown by Back on an edited compose screen opened from the inbox view. Yes stores a
        // timestamped copy in drafts, and No drops it; both then show the inbox.
        alert = new IdAlert("Save To Drafts",
                "Would you like to send this message to your drafts folder?\n\nPress YES to save this message to drafts. Press NO\n\nto return to your inbox.",
                null, AlertType.INFO, 1011);
        alert.addCommand(yesCommand);
        alert.addCommand(noCommand);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    private void showDraftSaved() {
        // initialize shows this once after pauseApp or destroyApp saved a draft.
        Alert notice = new IdAlert("Message Saved", "The Message Your Were Working On Has\n\nBeen Saved To Your Drafts Folder.",
                null, AlertType.INFO, 1010);
        notice.addCommand(okCommand);
        notice.setTimeout(Alert.FOREVER);
        notice.setCommandListener(this);
        display.setCurrent(notice);
    }

    private void showOutboxSaved() {
        // initialize shows this once after pauseApp or destroyApp saved an outbox message.
        Alert notice = new IdAlert("Message Saved", "The Message Your Were Working On Has\n\nBeen Saved To Your Outbox.", null,
                AlertType.INFO, 1010);
        notice.addCommand(okCommand);
        notice.setTimeout(Alert.FOREVER);
        notice.setCommandListener(this);
        display.setCurrent(notice);
    }

    private void showMailboxChanging() {
        // Shown by Back on the full server form when the account details changed and the inbox
        // holds messages. OK saves the settings and empties the stores; Cancel returns to the
        // settings list.
        alert = new IdAlert("Mailbox Changing",
                "You have selected a new mailbox.\n\nIf you proceed, the messages on your phone will be discarded. Your Inbox will synchronize with the new mailbox the next time you synchronize with the server.\n\nPress OK to proceed",
                null, AlertType.INFO, 1004);
        alert.addCommand(okCommand);
        alert.addCommand(cancelCommand);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    private void showResetConfirm() {
        // OK keeps the settings but zeroes the sync keys and empties all three stores. Cancel
        // returns to the settings list.
        alert = new IdAlert("Reset RoadSync",
                "The messages on your phone will be discarded.\n\nYour Inbox will be restored the next time you synchronize with the server.\n\nPress OK to proceed.",
                null, AlertType.INFO, 1006);
        alert.addCommand(okCommand);
        alert.addCommand(cancelCommand);
        alert.setTimeout(Alert.FOREVER);
        alert.setCommandListener(this);
        display.setCurrent(alert);
    }

    private void showException() {
        // errorMessage is cleared once placed in the alert. This matters because onSyncFinished
        // treats any non-null errorMessage as a failed sync.
        alert = new IdAlert("Exception", errorMessage, null, AlertType.ERROR, 1002);
        errorMessage = null;
        // Dismissing reaches the DISMISS_COMMAND branch of commandAction, which exits when setup
        // never completed.
        alert.addCommand(Alert.DISMISS_COMMAND);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
        alert.setCommandListener(this);
    }

    private void showDeleteConfirm() {
        // OK deletes from the store named by currentView. It uses selectedMessage when a message
        // is open, otherwise the list's current selection.
        alert = new IdAlert("Confirm Deletion", "OK to delete this message?", null, AlertType.CONFIRMATION, 1003);
        alert.addCommand(okCommand);
        alert.addCommand(cancelCommand);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
        alert.setCommandListener(this);
    }

    /**
     * Reads the two preference choice groups, so it works only after showPreferences has built
     * them. A failed save is shown as an exception alert.
     */
    public final void saveEmailOptions() {
        String newTruncation;
        String newFilter;


        // Index 0 stores 1, index 1 stores 2, and any other index stores 4.
        switch (maxSizeGroup.getSelectedIndex()) {
            case 0:
                newTruncation = "1";
                break;
            case 1:
                newTruncation = "2";
                break;
            default:
                newTruncation = "4";
                break;
        }
        appSettings.setTruncation(newTruncation);

        // Indexes 0, 1 and 2 become filter types 1, 2 and 3.
        newFilter = Integer.toString(1 + dateRangeGroup.getSelectedIndex());
        appSettings.setFilterType(newFilter);
        if (!appSettings.saveQuietly()) {
            errorMessage = "Sorry, there is not enough space available to save your Email Options.  Please delete some messages and try again";
            showException();
        }
    }

    /**
     * Reopens an inbox record by id. On failure the error is recorded, selectedMessage becomes
     * null, and showNextMessage falls back to the inbox.
     */
    private MessageRecord loadMessage(int msgId) {
        MessageRecord message = null;
        Exception error = null;
        try {
            message = inbox.openRecord(msgId);
        } catch (Exception e) {
            error = e;
        }
        if (error != null) {
            setErrorMessage(error.toString());
        }
        selectedMessage = message;
        return message;
    }

    /**
     * Builds a new message view for the given record and passes it the body-truncated flag.
     */
    private void showMessage(MessageRecord message) {
        // The heading lines show the subject and the recipients' display names.
        messageView = new MessageCanvas("Subject: " + message.getSubject(),
                "To: " + message.getDisplayTo(), message.getBody(), message.isBodyTruncated(),
                this, display);
        if (messageView != null) {
            // Opening a message marks it read.
            inbox.setRead(message, true);
            messageView.addCommand(backCommand);
            messageView.addCommand(deleteCommand);
            messageView.addCommand(replyCommand);
            messageView.addCommand(replyAllCommand);
            messageView.addCommand(forwardCommand);
            messageView.addCommand(markUnreadMsgCommand);
            messageView.setCommandListener(this);
            display.setCurrent(messageView);
        }
    }

    /**
     * With useDomain false the domain is not copied, since the short form has no domain field. The
     * reset path sets userField to null, so only the current settings object is saved.
     */
    private void saveServerSettings(boolean useDomain) {
        if (userField != null) {
            appSettings.setUserName(userField.getString());
            appSettings.setPassword(passwordField.getString());
            // Index 0 is the single Store password checkbox, and the same holds for the Use SSL
            // group.
            appSettings.setPasswordStored(passwordStoreGroup.isSelected(0));
            appSettings.setServerUrl(serverField.getString());
            appSettings.setSslEnabled(sslGroup.isSelected(0));
            if (useDomain) {
                appSettings.setDomain(domainField.getString());
            }
        }
        if (!appSettings.saveQuietly()) {
            errorMessage = "Sorry, there is not enough space available to save your Server Settings.  Please delete some messages and try again";
            showException();
        }
    }

    /**
     * Dispatches screen commands by comparing identity with the fields created in initialize.
     */
    public void commandAction(Command command, Displayable displayable) {
        // toggleIgnore arms a one-shot skip: the next command is swallowed and the flag is
        // cleared.
        if (ignoreCommands) {
            ignoreCommands = !ignoreCommands;
            return;
        }
        if (command == exitCommand) {
            // destroyApp saves any open compose screen before the MIDlet ends.
            destroyApp(true);
            notifyDestroyed();
        } else if (command == syncCommand) {
            // Remembered here so Back on the short server form can run the sync once the settings
            // are entered.
            if (!appSettings.isConfigured()) {
                pendingCommand = command;
                showSettingsIncomplete();
            } else {
                startSync();
            }
        } else if (command == selectCommand) {
            handleSettingsSelection();
        } else if (command == outboxCommand) {
            showOutbox();
        } else if (command == draftsCommand) {
            showDrafts();
        } else if (command == settingsCommand) {
            showSettingsList();
        } else if (command == backCommand) {
            handleBackCommand(displayable);
        } else if (command == stopCommand) {
            // Cancels the running sync and shows the log. onSyncFinished clears syncTask when the
            // sync ends.
            syncTask.cancel();
            showLog();
        } else if (command == logCommand) {
            showLog();
        } else if (command == deleteCommand) {
            showDeleteConfirm();
        } else if (command == okCommand) {
            handleAlertOk(displayable);
        } else if (command == cancelCommand) {

            handleAlertCancel(displayable);
        } else if (command == yesCommand) {
            // Yes and No act only on the Save To Drafts prompt, id 1011.
            if (alert != null) {
                switch (alert.getAlertId()) {
                    case 1011:
                        // The date is stamped before a copy is taken, so the stored draft carries
                        // the save time.
                        currentMessage.setDate(new Date(System.currentTimeMillis()));
                        saveDraft(new MessageRecord(currentMessage));
                        showInbox();
                        break;
                }
                alert = null;
                return;
            }
        } else if (command == noCommand) {
            if (alert != null) {
                switch (alert.getAlertId()) {
                    case 1011:
                        showInbox();
                        break;
                }
                alert = null;
                return;
            }
        } else if (command == Alert.DISMISS_COMMAND) {
            alert = null;
            // An exception shown before initialization finished, or before the inbox list was
            // built, exits the application when dismissed.
            if (!initialized || inboxList == null) {
                destroyApp(true);
                notifyDestroyed();
                return;
            }
            // Goes back to the message that was open, or to the inbox.
            showNextMessage();
        } else if (command == aboutCommand) {
            showAbout();
        } else if (command == moreCommand) {
            showSupport();
        } else if (command == helpCommand) {
            showHelp();
        } else if (command == replyCommand) {
            // Compose types: 0 new, 1 forward, 2 reply, 3 reply all.
            startCompose(2);
        } else if (command == newEmailCommand) {
            if (appSettings.isConfigured()) {
                startCompose(0);
            } else {
                pendingCommand = command;
                showSettingsIncomplete();
            }
        } else if (command == forwardCommand) {
            startCompose(1);
        } else if (command == replyAllCommand) {
            startCompose(3);
        } // sent message function
        else if (command == toDraftsCommand) {
            // Stores a timestamped copy of the compose screen's message in drafts, then shows the
            // inbox.
            currentMessage.setDate(new Date(System.currentTimeMillis()));
            saveDraft(new MessageRecord(currentMessage));
            showInbox();
        } else if (command == sendCommand) {

            // Only acts when the command came from the compose form.
            sendComposed(displayable);
        }
        else if (command == markReadCommand) {
            markMessage(true);
        } else if (command == markUnreadListCommand) {
            markMessage(false);
        } else if (command == markUnreadMsgCommand) {
            markMessage(false);
        }
    } // end commandAction(Command,Displayable)

    /**
     * Uses the inbox list's selected item, also for Mark Unread in the message view. The list and
     * its commands are refreshed only while the list is on screen.
     */
    private void markMessage(boolean read) {
        MessageRecord mr = inboxList.getSelectedItem(); // get selected
        if (mr != null) {
            inbox.setRead(mr, read);
            if (Display.getDisplay(this).getCurrent() == inboxList) {
                inboxList.repaint();
                updateReadCommands(false);
            }
        }
    }

    /**
     * With an alert, Cancel acts by id. Without one, the time zone canvas and the full server form
     * return to settings, and every other screen, including the short Enter Information form,
     * returns to the inbox.
     */
    private void handleAlertCancel(Displayable displayable) {
        if (alert != null) {
            switch (alert.getAlertId()) {
                case 1001:
                    showInbox();
                    break;
                case 1003:
                    // A cancelled delete returns to the list of whichever store the message came
                    // from.
                    if (currentView == VIEW_OUTBOX) {
                        showOutbox();
                    } else if (currentView == VIEW_INBOX) {
                        showInbox();
                    } else if (currentView == VIEW_DRAFTS) {
                        showDrafts();
                    }
                    break;
                case 1004:
                case 1006:
                    showSettingsList();
                    break;
            }
            alert = null;
            return;
        }
        if (displayable == timeZoneForm) {
            showSettingsList();
            return;
        }
        if (displayable == serverForm && serverForm.getTitle().equals("Server Settings")) {
            showSettingsList();
            return;
        }

        showInbox();
    } // end handleAlertCancel(Displayable)

    /**
     * Indexes follow the append order in showSettingsList: server, email options, time zone,
     * reset.
     */
    private void handleSettingsSelection() {
        switch (settingsList.getSelectedIndex()) {
            case 0:
                showServerSettings(true);
                break;
            case 1:
                showPreferences();
                break;
            case 2:
                showTimeZone();
                break;
            case 3:
                showResetConfirm();
                break;


        }
    }

    /**
     * Copies the compose form into currentMessage, validates it, and saves it to the outbox with
     * the method for its compose type. Only replies, types 2 and 3, get the original message
     * quoted. A non-empty validation result means an alert is showing and nothing was saved yet;
     * OK on it saves later.
     */
    private void sendComposed(Displayable displayable) {
        if (displayable == composeForm) {

            String errString = "";

            if (currentMessage.getComposeType() == 2 || currentMessage.getComposeType() == 3) {

                currentMessage.setTo(composeForm.getTo());
                currentMessage.setCc(composeForm.getCc());
                currentMessage.setSubject(composeForm.getSubject());
                currentMessage.setBody(composeForm.getMessage());
                errString = validateCompose();
                // A failed save returns with the exception alert on screen and the draft
                // untouched.
                if (errString.equals("") && !saveQuotedToOutbox()) {
                    return;
                }
            } else if (currentMessage.getComposeType() == 0) {
                currentMessage.setTo(composeForm.getTo());
                currentMessage.setCc(composeForm.getCc());
                currentMessage.setSubject(composeForm.getSubject());
                currentMessage.setBody(composeForm.getMessage());
                errString = validateCompose();
                if (errString.equals("") && !queueToOutbox()) {
                    return;
                }
            } else if (currentMessage.getComposeType() == 1) {
                currentMessage.setTo(composeForm.getTo());
                currentMessage.setCc(composeForm.getCc());
                currentMessage.setSubject(composeForm.getSubject());
                currentMessage.setBody(composeForm.getMessage());
                errString = validateCompose();
                if (errString.equals("") && !queueToOutboxNow()) {
                    return;
                }
            }

            // After a successful save, a message sent from the drafts view is removed from drafts.
            if (errString.equals("")) {
                if (currentView == VIEW_DRAFTS) {
                    // delete the item if sent!
                    try {

                        // The record id comes from the entry at the list's selected index, not
                        // from currentMessage.
                        int recordId = drafts.readEntry(draftsList.getSelectedIndex()).getRecordId();
                        draftsList.removeSelected();
                        drafts.deleteRecordById(recordId);

                    } catch (RecordStoreException e) {
                        errorMessage = e.toString();
                        showException();
                        return;
                    } catch (RuntimeException e) {
                        errorMessage = e.toString();
                        showException();
                        return;
                    } catch (IOException e) {
                        errorMessage = e.toString();
                        showException();
                        return;
                    }
                    showDrafts();
                } else {

                    showInbox();
                }
            }
        }
    } // end sendComposed()

    /**
     * On settings forms Back saves and leaves. On compose it saves edits or asks about them. On
     * the field editor it applies the edit, and on validation alerts it returns to compose.
     */
    private void handleBackCommand(Displayable displayable) {
        if (displayable == serverForm) {
            if (serverForm.getTitle().equals("Server Settings")) {
                String newPassword = passwordField.getString();
                String newUsername = userField.getString();
                String newDomain = domainField.getString();
                String newUrl = serverField.getString();
                // Changing the account while the inbox holds messages needs confirmation first,
                // because confirming empties the stores.
                if (appSettings.isChanged(newUsername, newPassword, newDomain, newUrl) && inbox.getIdCount() > 0) {
                    showMailboxChanging();
                    return;
                }
                saveServerSettings(true);
                showSettingsList();
            } else {
                // The short form saves without a domain and replays the command that found the
                // settings incomplete. Without a pending command the form stays on screen.
                saveServerSettings(false);
                if (pendingCommand != null) {
                    commandAction(pendingCommand, Display.getDisplay(this).
                            getCurrent());
                }
            }
        } else if (displayable == prefsForm) {
            // Saves the email options and returns to the settings list.
            saveEmailOptions();
            showSettingsList();
        } else if (displayable == composeForm) {
            try {
                if (currentView == VIEW_DRAFTS) {
                    // An edited draft is stored as a new record before the old one is removed from
                    // the list and deleted by id. An unedited draft is left alone.
                    if (composeForm.getDirty()) {
                        currentMessage.setDate(new Date(System.currentTimeMillis()));
                        int recordId = currentMessage.getRecordId();
                        // create new message from current
                        MessageRecord composed = new MessageRecord(currentMessage);
                        drafts.putRecord(composed, false, true);
                        draftsList.removeSelected();
                        drafts.deleteRecordById(recordId);
                    }
                    showDrafts();
                } 
                else if (currentView == VIEW_OUTBOX) {
                    // The outbox is handled the same way, with the edit saved as a new outbox
                    // record.
                    if (composeForm.getDirty()) {
                        currentMessage.setDate(new Date(System.currentTimeMillis()));
                        int recordId = currentMessage.getRecordId();
                        // create new message from current
                        MessageRecord composed = new MessageRecord(currentMessage);
                        outbox.putRecord(composed, false, true);
                        outboxList.removeSelected();
                        outbox.deleteRecordById(recordId);
                    }
                    showOutbox();
                } 
                else {

                    // An edited compose screen from the inbox view asks whether to keep it as a
                    // draft; an unedited one is dropped.
                    if (composeForm.getDirty()) {
                        showSaveToDrafts();
                    } else {

                        showInbox();
                    }

                }

            } 
            catch (RecordStoreException e) {
                
                errorMessage = e.toString();
                showException();
                return;
            } 
            catch (RuntimeException e) {
                errorMessage = e.toString();
                showException();
                return;
            } 
            catch (IOException e) {
                errorMessage = e.toString();
                showException();
                return;
            }
        } 
        else if (displayable == fieldEditor) {
            // Field types: 0 to, 1 cc, 2 subject, 3 body. A field is rewritten only when its text
            // changed.
            int fieldIndex = fieldEditor.getFieldType();
            String data = fieldEditor.getText();

            switch (fieldIndex) {
                case 0:
                    // Example: if To changes from a@x to a@x;b@y, currentMessage and the compose
                    // field view both take the new text.
                    if (!data.equals(currentMessage.getTo())) {
                        currentMessage.setTo(data);
                        // New recipients also refresh the display to value, derived by
                        // truncateSegments(data, 3).
                        currentMessage.setDisplayTo(MessageRecord.truncateSegments(data, 3));
                        composeOptions.setTo(data);
                    }
                    break;
                case 1:
                    if (!data.equals(currentMessage.getCc())) {
                        currentMessage.setCc(data);
                        composeOptions.setCc(data);
                    }
                    break;
                case 2:
                    if (!data.equals(currentMessage.getSubject())) {
                        currentMessage.setSubject(data);
                        composeOptions.setSubject(data);
                    }
                    break;
                case 3:
                    if (!data.equals(currentMessage.getBody())) {
                        currentMessage.setBody(data);
                        composeOptions.setMessage(data);
                    }
                    break;

            }
            // Returns to the existing compose form after the edit.
            showComposeScreen();
        } 
        else if (alert != null) {

            // Back on a missing-recipient or warning alert returns to the compose screen without
            // saving.
            switch (alert.getAlertId()) {
                case 1007:
                case 1008:
                case 1009:
                    showComposeScreen();
                    break;
            }

            alert = null;
        } 
        else {
            // Back on any other screen, such as the log, help or message view, returns to the
            // inbox.
            showInbox();
        }
    } // end handleBackCommand(Displayable)

    /**
     * OK acts by alert id when an alert is stored. Otherwise it saves the time zone when on that
     * canvas, or shows the inbox.
     */
    private void handleAlertOk(Displayable displayable) {
        if (alert != null) {
            switch (alert.getAlertId()) {
                case 1001:
                    showServerSettings(false);
                    break;
                case 1003:
                    try {

                        int recordId;
                        if (currentView == VIEW_OUTBOX) {
                            // With a message open, selectedMessage names the record. From the
                            // list, the id comes from the entry at the selected index.
                            if (selectedMessage == null) {
                                recordId = outbox.readEntry(outboxList.getSelectedIndex()).getRecordId();
                            } else {
                                recordId = selectedMessage.getRecordId();
                            }
                            outboxList.removeSelected();
                            outbox.deleteRecordById(recordId);
                            showOutbox();
                        } else if (currentView == VIEW_INBOX) {
                            int nextIndex;
                            if (selectedMessage == null) {
                                nextIndex = inboxList.getSelectedIndex();
                            } else {
                                // The inbox deletes by position, so an open message's index is
                                // found from its record id and selected before removal.
                                nextIndex = inbox.indexOfRecordId(selectedMessage.getRecordId());
                            }

                            inboxList.setSelectedIndex(nextIndex);
                            inboxList.removeSelected();

                            inbox.deleteRecordAt(nextIndex);
                            showInbox();
                        } else if (currentView == VIEW_DRAFTS) {

                            if (selectedMessage == null) {
                                recordId = drafts.readEntry(draftsList.getSelectedIndex()).getRecordId();
                            } else {
                                recordId = selectedMessage.getRecordId();
                            }

                            draftsList.removeSelected();

                            drafts.deleteRecordById(recordId);
                            showDrafts();
                        }

                    } catch (RecordStoreException e) {
                        errorMessage = e.toString();
                        showException();
                        return;
                    } catch (RuntimeException e) {
                        errorMessage = e.toString();
                        showException();
                        return;
                    } catch (IOException e) {
                        errorMessage = e.toString();
                        showException();
                        return;
                    }

                    break;
                case 1004:
                case 1006:
                    // Mailbox change and reset both zero the folder sync key and sync key, save the
                    // settings and empty all three stores. Only a mailbox change saves the server
                    // form; a reset drops a form left unsaved, so the settings are saved as they are.
                    appSettings.setFolderSyncKey("0");
                    appSettings.setSyncKey("0");
                    if (alert.getAlertId() == 1006) {
                        userField = null;
                    }
                    // Reset passes false and has already nulled userField, so only the current
                    // settings, with the zeroed keys, are saved.
                    saveServerSettings(alert.getAlertId() == 1004);
                    reloadInbox();
                    reloadOutbox();
                    reloadDrafts();
                    showSettingsList();
                    break;
                // OK on a missing-subject or missing-body warning sends anyway, using the save
                // that matches the compose type.
                case 1007:
                    if (queueToOutbox()) {
                        showInbox();
                    }
                    break;
                case 1008:
                    if (saveQuotedToOutbox()) {
                        showInbox();
                    }
                    break;
                case 1009:
                    if (queueToOutboxNow()) {
                        showInbox();
                    }
                    break;
                // The saved and download-failed notices all lead to the inbox.
                case 1010:
                    showInbox();
                    break;
            }

            alert = null;
        } // end if (alert != null)
        else if (displayable == timeZoneForm) {
            // Saving also returns to the settings list, unless the save fails.
            String tid = timeZoneForm.getSelectedZoneId();
            saveTimeZone(tid);
        } else {
            showInbox();

        }
    } // end handleAlertOk(Displayable)

    /**
     * Checks the composed message and shows an alert when the recipient,
     * subject or body is missing. Returns the alert text, or an empty string.
     */
    private String validateCompose() {
        String errorMessage = "";
        // Replies map to 1008, new messages to 1007 and forwards to 1009. handleAlertOk later uses
        // the id to pick the save.
        int alertId = -1;
        int composeType = currentMessage.getComposeType();
        if (composeType == 2 || composeType == 3) {
            alertId = 1008;
        } else if (composeType == 0) {
            alertId = 1007;
        } else if (composeType == 1) {
            alertId = 1009;
        }
        // A Cc alone passes the recipient check. Semicolons become commas, so a@x;b@y becomes
        // a@x,b@y, and the display To value is recomputed from the result.
        if ((currentMessage.getTo().length() > 0) || (currentMessage.getCc().length() > 0)) {
            currentMessage.setTo(currentMessage.getTo().replace(';', ','));
            currentMessage.setDisplayTo(MessageRecord.truncateSegments(currentMessage.getTo(), 3));
        } else {
            errorMessage = "Error: No TO Address was entered.\n" +
                    "Press Back to Enter a TO Address.\n";
            showCriticalAlert(errorMessage, alertId);
        }
        // Checks stop at the first failure, so at most one alert shows, and the subject is checked
        // before the body.
        if (currentMessage.getCc().length() > 0 && errorMessage.equals("")) {
            currentMessage.setCc(currentMessage.getCc().replace(';', ','));
        }

        if ((currentMessage.getSubject().length() == 0) && (errorMessage.equals(""))) {
            errorMessage = "Warning: No Subject was entered.\n" +
                    "Press Ok to Proceed or Press Back to Enter a Subject.\n";
            showWarningAlert(errorMessage, alertId);

        }
        // An empty body is allowed for forwards, id 1009, but warned about otherwise.
        if ((currentMessage.getBody().length() == 0) && (errorMessage.equals("")) && (alertId != 1009)) {
            errorMessage = "Warning: No Message was entered.\n" +
                    "Press Ok to Proceed or Press Back to Enter a Message.\n";
            showWarningAlert(errorMessage, alertId);


        }
        return errorMessage;
    } // end validateCompose()

    
    /**
     * Callers pass a copy of currentMessage, so later edits to currentMessage do not change the
     * stored draft.
     */
    private boolean saveDraft(MessageRecord draft) {
        // A failure shows an exception alert and returns false.
        try {
            drafts.putRecord(draft, false, true);
        } catch (RecordStoreException e) {
            errorMessage = e.toString();
            showException();
            return false;
        } catch (IOException e) {
            errorMessage = e.toString();
            showException();
            return false;
        }
        return true;
    }

    /**
     * Outbox counterpart of saveDraft. A failure shows an exception alert and returns false.
     */
    private boolean saveOutbox(MessageRecord message) {
        try {
            outbox.putRecord(message, false, true);
        } catch (RecordStoreException e) {
            errorMessage = e.toString();
            showException();
            return false;
        } catch (IOException e) {
            errorMessage = e.toString();
            showException();
            return false;
        }
        return true;
    }

    /**
     * For types 1 to 3, copies the inbox list's selected message into currentMessage; type 0
     * starts empty. The body is then cleared and the compose screen opened.
     */
    private void startCompose(int composeType) {
        String prompt = "";
        if (composeType == 3 || composeType == 2) {
            currentMessage = new MessageRecord(inboxList.getSelectedItem());
            String reString = currentMessage.getSubject();
            // RE: is added only if it appears nowhere in the subject: Lunch becomes RE:Lunch, and
            // Fwd RE:Lunch stays as it is. The check is case-sensitive.
            if (reString.indexOf("RE:") < 0) {
                reString = "RE:" + reString;
            }
            currentMessage.setSubject(reString);
            if (composeType == 3) {
                // Reply All puts the sender ahead of the original recipients, so from a@x and to
                // b@y gives a@x,b@y, and keeps the Cc. Reply sends to the sender only and clears
                // the Cc.
                currentMessage.setTo(currentMessage.getFrom() + "," + currentMessage.getTo());
                currentMessage.setDisplayTo(MessageRecord.truncateSegments(currentMessage.getTo(), 3));
                prompt = "Reply All";
            } else {

                currentMessage.setTo(currentMessage.getFrom());
                currentMessage.setDisplayTo(MessageRecord.truncateSegments(currentMessage.getTo(), 3));
                currentMessage.setCc("");
                prompt = "Reply";
            }
        } else if (composeType == 1) {
            currentMessage = new MessageRecord(inboxList.getSelectedItem());
            String fwString = currentMessage.getSubject();
            prompt = "Forward";
            // FW: is added only if it appears nowhere in the subject. A forward starts with no
            // recipients.
            if (fwString.indexOf("FW:") < 0) {
                fwString = "FW:" + fwString;
            }

            currentMessage.setSubject(fwString);
            currentMessage.setCc("");
            currentMessage.setTo("");
        } else if (composeType == 0) {
            currentMessage = new MessageRecord();
            prompt = "New";
        }
        // The body is cleared for every type. For replies, saveQuotedToOutbox appends the original
        // at send time.
        currentMessage.setBody("");
        currentMessage.setComposeType(composeType);
        openCompose(prompt);
    } // startCompose(int)

    /**
     * createCompose runs only while composeOptions is null; otherwise the existing composeForm is
     * shown again.
     */
    private void openCompose(String prompt) {

        if (composeOptions == null) {
            createCompose(prompt);
        }

        showComposeScreen();
    }

    private void createCompose(String title) {

        // The form is prefilled from currentMessage. showComposeScreen then removes the commands
        // that do not fit the current view.
        composeForm = new ComposeForm(this, title, currentMessage.getTo(), currentMessage.getCc(), currentMessage.getSubject(), currentMessage.getBody());
        composeForm.addCommand(backCommand);
        composeForm.addCommand(sendCommand);
        composeForm.addCommand(toDraftsCommand);
        composeForm.setCommandListener(this);

    }

    private void showComposeScreen() {
        // A message reopened from the outbox can only be edited, and Back saves the edit. A draft
        // cannot be sent to drafts again.
        if (currentView == VIEW_OUTBOX) {
            composeForm.removeCommand(sendCommand);
            composeForm.removeCommand(toDraftsCommand);
        }
        if (currentView == VIEW_DRAFTS) {
            composeForm.removeCommand(toDraftsCommand);
        }
        Display.getDisplay(this).setCurrent(composeForm);
    }

    /**
     * Appends a quoted header block to the reply body, stamps the date and stores a copy in the
     * outbox. It returns false after showing an exception alert.
     */
    private boolean saveQuotedToOutbox() {

        MessageRecord original;
        StringBuffer quoted = null;
        // Quotes the inbox message replied to, found by the server id the reply keeps. If it has
        // left the inbox, the reply's own copy of its fields is quoted.
        try {
            original = inbox.findRecord(currentMessage.getServerId());
        } catch (Exception e) {
            original = null;
        }
        if (original == null) {
            original = currentMessage;
        }
        // Example: body Thanks becomes Thanks, a blank line, -----Original Message-----, then
        // From, Sent, To, an optional CC and Subject lines.
        quoted = new StringBuffer(currentMessage.getBody());
        String to = null;

        quoted.append("\n");
        quoted.append("\n");
        quoted.append("-----Original Message-----");
        quoted.append("\n");
        quoted.append("From: ");
        quoted.append(original.getFrom());
        quoted.append("\n");
        quoted.append("Sent: ");
        // The sent time is formatted in the configured time zone.
        quoted.append(original.formatDate(appSettings.getTimeZoneId()));
        quoted.append("\n");
        quoted.append("To: ");
        to = original.getTo();
        // An empty To falls back to the display to value. The CC line is added only when the cc
        // is non-empty.
        if (to.equals("")) {
            // Falls back to the display To value when the original has no To address.
            to = original.getDisplayTo();
        }
        quoted.append(to);
        quoted.append("\n");
        if (!original.getCc().equals("")) {
            quoted.append("CC: ");
            quoted.append(original.getCc());
            quoted.append("\n");
        }
        quoted.append("Subject: ");
        quoted.append(original.getSubject());
        quoted.append("\n");

        // The quoted text replaces the body in currentMessage itself, not only in the stored copy.
        currentMessage.setBody(quoted.toString());
        currentMessage.setDate(new Date(System.currentTimeMillis()));

        try {

            outbox.putRecord(new MessageRecord(currentMessage), false, true);
        } catch (RecordStoreException e) {
            errorMessage = e.toString();
            showException();
            return false;
        } catch (IOException e) {
            errorMessage = e.toString();
            showException();
            return false;
        }
        return true;
    }

    /**
     * Used for new messages. It timestamps currentMessage and stores a copy in the outbox,
     * returning false after an exception alert.
     */
    private boolean queueToOutbox() {
        try {
            currentMessage.setDate(new Date(System.currentTimeMillis()));

            outbox.putRecord(new MessageRecord(currentMessage), false, true);
        } catch (RecordStoreException e) {
            errorMessage = e.toString();
            showException();
            return false;
        } catch (IOException e) {
            errorMessage = e.toString();
            showException();
            return false;
        }
        return true;
    }

    /**
     * Used for forwards. It takes the same steps as queueToOutbox.
     */
    private boolean queueToOutboxNow() {
        try {
            currentMessage.setDate(new Date(System.currentTimeMillis()));
            outbox.putRecord(new MessageRecord(currentMessage), false, true);
        } catch (RecordStoreException e) {
            errorMessage = e.toString();
            showException();
            return false;
        } catch (IOException e) {
            errorMessage = e.toString();
            showException();
            return false;
        }
        return true;
    }

    /**
     * Shows the progress form, clears the remainder-failure flag and starts a sync thread. The
     * thread is given the outbox only when the outbox has entries.
     */
    private void startSync() {
        showProgress();
        remainderFailed = false;
        if (outbox.getEntryCount() > 0) {

            syncTask = new ActiveSyncThread(appSettings, this, syncLog, inbox, outbox);
        } else {
            syncTask = new ActiveSyncThread(appSettings, this, syncLog, inbox);
        }
        syncTask.start();
    }

    /**
     * Runs after a successful sync or a dismissed exception. It points the inbox list at the store
     * and reopens the open message by record id, so its contents are reread. A pending download
     * failure is shown once instead.
     */
    private void showNextMessage() {
        inboxList.setStore(inbox);
        if (selectedMessage != null) {
            if (remainderFailed) {
                remainderFailed = false;
                showDownloadFailed();
                return;
            }
            // If the record cannot be reopened, the inbox list is shown instead.
            selectedMessage = loadMessage(selectedMessage.getRecordId());
            if (selectedMessage != null) {
                showMessage(selectedMessage);
                return;
            }
        }
        showInbox();
    } // end showNextMessage()

    /**
     * Registered only on downloadItem, so any item command starts the remainder download.
     */
    public void commandAction(Command command, Item selected) {
        downloadRemainder();
    } // end commandAction(Command,Item)

    /**
     * Marks the open message as the inbox's pending record and runs a normal sync. onSyncFinished
     * then reopens it through showNextMessage.
     */
    public final void downloadRemainder() {
        inbox.setPendingRecord(selectedMessage);
        startSync();
    }

    private boolean isDemo() {
        return (appSettings.getRegistration().equals("Demo"));
    }

    /**
     * Counts whole days from now to 23:59:59 local time on the day 90 days after first use, and
     * returns 0 when no first use is recorded. With first use at noon on day 0, at noon on day 89
     * the gap is about 1.5 days, giving 1.
     */
    private long daysRemaining() {
        long timeFirstUse = appSettings.getFirstUseTime();
        if (timeFirstUse == 0) {
            return 0;
        }
        final long MS_PER_DAY = 86400000;
        final long TRIAL_PERIOD = 90 * MS_PER_DAY;
        Date expires = new Date(timeFirstUse + TRIAL_PERIOD);
        Calendar expiration = Calendar.getInstance();
        expiration.setTime(expires);
        expiration.set(Calendar.HOUR_OF_DAY, 23);
        expiration.set(Calendar.MINUTE, 59);
        expiration.set(Calendar.SECOND, 59);

        Date expiryDate = expiration.getTime();
        long diff = expiryDate.getTime() - System.currentTimeMillis();

        long daysRemaining = (diff / MS_PER_DAY);
        return daysRemaining;
    }

    /**
     * Uses the same expiry moment as daysRemaining: expired once now is past 23:59:59 on that day.
     * With no first use recorded it never expires.
     */
    private boolean isTrialExpired() {
        long timeFirstUse = appSettings.getFirstUseTime();
        if (timeFirstUse == 0) {
            return false;
        }
        final long MS_PER_DAY = 86400000;
        final long TRIAL_PERIOD = 90 * MS_PER_DAY;
        Date expires = new Date(timeFirstUse + TRIAL_PERIOD);
        Calendar expiration = Calendar.getInstance();
        expiration.setTime(expires);
        expiration.set(Calendar.HOUR_OF_DAY, 23);
        expiration.set(Calendar.MINUTE, 59);
        expiration.set(Calendar.SECOND, 59);

        Date expiryDate = expiration.getTime();
        long diff = expiryDate.getTime() - System.currentTimeMillis();

        boolean isTrialExpired = (diff < 0);
        return isTrialExpired;
    }

    /**
     * Called when a sync ends. A non-null errorMessage marks failure and is shown, which also
     * clears it. Only a successful sync calls markFirstUse and saves the settings.
     */
    public final void onSyncFinished() {
        if (errorMessage != null) {
            syncLog.appendLine("Sync Failed");
            syncLog.saveLog();
            showException();
        } else {
            syncLog.appendLine("Sync Complete");
            appSettings.markFirstUse();
            appSettings.saveQuietly();
            showNextMessage();
        }
        syncTask = null;
    }

    /**
     * Records the error for onSyncFinished and the log, but shows nothing itself.
     */
    public final void setErrorMessage(String message) {
        this.errorMessage = message;
        syncLog.appendLine(message);
    }

    /**
     * Each call replaces the single progress line on screen, while the log keeps every line.
     */
    public final void appendProgress(String message) {
        syncLog.appendLine(message);
        progressItem.setText(message + "\n");
    }

    /**
     * Acts on the current screen. On the inbox it opens the message; on the compose field view it
     * edits the focused field; on drafts or outbox it reopens the message for editing. Any other
     * screen shows the inbox.
     */
    public final void handleSelect() {
        String category = "";
        if (Display.getDisplay(this).getCurrent() == inboxList) {

            selectedMessage = inboxList.getSelectedItem();
            if (selectedMessage != null) {
                showMessage(selectedMessage);
            }
        } else if (Display.getDisplay(this).getCurrent() == composeOptions) {
            int fieldType = -1;
            String data = "";
            // The field count picks the editor title: 2 Reply, 3 Reply All, 1 Forward, 0 New.
            if (composeOptions.getFieldCount() == 2) {
                category = "Reply";
            } else if (composeOptions.getFieldCount() == 3) {
                category = "Reply All";
            } else if (composeOptions.getFieldCount() == 1) {
                category = "Forward";
            } else if (composeOptions.getFieldCount() == 0) {
                category = "New";
            }
            // Focus indices match the field types handleBackCommand reads back from the field
            // editor.
            if (composeOptions.getFocusIndex() == 0) {
                // Focus 0 to 3 open To, Cc, Subject and Body. Any other focus opens the editor
                // with type -1 and empty text.
                data = currentMessage.getTo();
                fieldType = 0;
            } else if (composeOptions.getFocusIndex() == 1) {
                data = currentMessage.getCc();
                fieldType = 1;
            } else if (composeOptions.getFocusIndex() == 2) {
                data = currentMessage.getSubject();
                fieldType = 2;
            } else if (composeOptions.getFocusIndex() == 3) {
                data = currentMessage.getBody();
                fieldType = 3;
            }

            showFieldEditor(category, fieldType, data);
        } else if (Display.getDisplay(this).getCurrent() == outboxList || Display.getDisplay(this).getCurrent() == draftsList) {
            if (Display.getDisplay(this).getCurrent() == draftsList) {
                // Editing works on the stored entry itself. Back and Send store a copy and then
                // delete the original by record id.
                currentMessage = draftsList.getSelectedItem();
                selectedMessage = draftsList.getSelectedItem();
            } else {
                currentMessage = outboxList.getSelectedItem();
                selectedMessage = outboxList.getSelectedItem();
            }
            // The category comes from the stored compose type, matching the prompts used by
            // startCompose.
            if (currentMessage.getComposeType() == 2) {
                // Stored compose types 0 to 3 give the prompts New, Forward, Reply and Reply All,
                // the same ones startCompose uses.
                category = "Reply";
            } else if (currentMessage.getComposeType() == 3) {
                category = "Reply All";
            } else if (currentMessage.getComposeType() == 1) {
                category = "Forward";
            } else if (currentMessage.getComposeType() == 0) {
                category = "New";
            }
            openCompose(category);
        } else {
            showInbox();
        }
    } // end handleSelect()

    /**
     * Toggles whether the next command is ignored.
     */
    public final void toggleIgnore() {
        ignoreCommands = !ignoreCommands;
    }

    /**
     * Stores the selected time zone and returns to the settings list.
     */
    public final void saveTimeZone(String timeZone) {
        appSettings.setTimeZoneId(timeZone);
        // The inbox list takes the new zone even when saving the settings fails.
        inboxList.setTimeZone(timeZone);
        if (!appSettings.saveQuietly()) {
            errorMessage = "Sorry, there is not enough space available to save your Server Settings.  Please delete some messages and try again";
            showException();
        } else {

            // timeZoneForm is cleared only after a successful save, so on failure it still matches
            // for OK and Cancel.
            timeZoneForm = null;
            showSettingsList();
        }
    }

    /**
     * Flags that the remainder of the selected message could not be downloaded.
     */
    public final void markRemainderFailed() {
        remainderFailed = true;
    }

    /**
     * On any item change, copies every compose field into currentMessage and marks the form dirty.
     * That flag later decides whether Back, pauseApp and destroyApp save the message.
     */
    public void itemStateChanged(Item select) {
        System.out.println("item change");
        currentMessage.setTo(composeForm.getTo());
        currentMessage.setDisplayTo(MessageRecord.truncateSegments(currentMessage.getTo(), 3));
        currentMessage.setCc(composeForm.getCc());
        currentMessage.setSubject(composeForm.getSubject());
        currentMessage.setBody(composeForm.getMessage());
        composeForm.setDirty(true);
    }

    private void showSettingsList() {
        // Rebuilt on each call. selectCommand is the implicit select command, so choosing an entry
        // reaches handleSettingsSelection.
        settingsList = new List("Settings", List.IMPLICIT);
        settingsList.append(" Server Settings", null);
        settingsList.append(" Email Options", null);
        settingsList.append(" Set TimeZone", null);
        settingsList.append(" Reset RoadSync", null);

        settingsList.addCommand(backCommand);
        settingsList.addCommand(selectCommand);
        settingsList.setSelectCommand(selectCommand);
        settingsList.setCommandListener(this);
        Display.getDisplay(this).setCurrent(settingsList);
    } // end showSettingsList()

    /**
     * fullForm true builds the full Server Settings form with a domain. False builds the short
     * Enter Information form used when sync or compose found settings incomplete, labelling each
     * missing value.
     */
    private void showServerSettings(boolean fullForm) {

        String password = appSettings.getPassword();
        String username = appSettings.getUserName();
        String url = appSettings.getServerUrl();

        serverForm = new Form("Server Settings");

        // Each text field has a 32-character maximum; MIDP's TextField constructor rejects a
        // longer initial value.
        userField = new TextField("User", username, 32, TextField.NON_PREDICTIVE);


        passwordField = new TextField("Password", password, 32,
                TextField.NON_PREDICTIVE | TextField.PASSWORD);

        passwordStoreGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        passwordStoreGroup.append(passwordNotice, null);
        passwordStoreGroup.setSelectedIndex(0, appSettings.isPasswordStored());
        serverForm.append(userField);
        serverForm.append(passwordField);
        serverForm.append(passwordStoreGroup);
        serverField = new TextField("Server", url, 32, TextField.NON_PREDICTIVE | TextField.URL);
        sslGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        sslGroup.append("Use SSL", null);
        sslGroup.setSelectedIndex(0, appSettings.isSslEnabled());
        if (fullForm) {


            // Only the full form has a domain field, and only it passes useDomain true to
            // saveServerSettings.
            domainField = new TextField("Domain", appSettings.getDomain(), 32, TextField.NON_PREDICTIVE);
            serverForm.append(domainField);
            serverForm.append(serverField);
            serverForm.append(sslGroup);
        } else {
            if (username.length() == 0) {
                userField.setLabel("Your User has not been saved.  Please enter it here:\n\nUser");
            }
            if (password.length() == 0) {
                passwordField.setLabel("Your Password has not been saved.  Please enter it here:\n\nPassword");
            }

            serverForm.append(serverField);
            if (url.length() == 0) {
                serverField.setLabel("Your Server has not been saved.  Please enter it here:\n\nServer");
                // Focus requests run server, then password, then user, so when several values are
                // missing the user field, requested last, is the one focused.
                display.setCurrentItem(serverField);
            }

            if (password.length() == 0) {
                display.setCurrentItem(passwordField);
            }
            if (username.length() == 0) {
                display.setCurrentItem(userField);
            }
            serverForm.append(sslGroup);
            // handleBackCommand and handleAlertCancel test this title to tell the two modes apart.
            serverForm.setTitle("Enter Information");
        }
        serverForm.addCommand(backCommand);
        serverForm.addCommand(cancelCommand);
        serverForm.setCommandListener(this);
        Display.getDisplay(this).setCurrent(serverForm);
    } // end showServerSettings()
    /**
     * Created by showPreferences and read by saveEmailOptions, so the options can be saved only
     * after the form has been shown.
     */
    private ChoiceGroup maxSizeGroup;
    private ChoiceGroup dateRangeGroup;

    private void showProgress() {

        // The gauge runs with no fixed end. progressItem is the line appendProgress rewrites.
        if (progressForm == null) {
            progressForm = new Form(null);
            progressForm.addCommand(stopCommand);
            Gauge gauge = new Gauge(null, false, Gauge.INDEFINITE,
                    Gauge.CONTINUOUS_RUNNING);
            gauge.setLayout(Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER);
            progressForm.append(gauge);
            progressForm.append(progressItem);
            ImageItem imageItem = null;
            try {
                Image icon = Image.createImage("/rs128100.png");
                imageItem = new ImageItem(null, icon, ImageItem.LAYOUT_NEWLINE_AFTER | ImageItem.LAYOUT_CENTER, null);
                progressForm.append(imageItem);
            } catch (Exception e) {
            }
            progressForm.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(progressForm);
    }

    /**
     * Compose field view read by handleSelect. handleBackCommand writes field editor results back
     * into it.
     */
    private MessageViewCanvas composeOptions;
    private StringItem progressItem;
    private StringItem logItem;
    private StringItem downloadItem;
    /**
     * Pending error text. Failures and setErrorMessage set it, showException consumes and clears
     * it, and onSyncFinished reads it as the sync result.
     */
    private String errorMessage;
    private AppSettings appSettings;
    private MessageStore inbox;
    private MessageStore outbox;
    private MessageStore drafts;
    private MessageListCanvas inboxList;
    private MessageListCanvas outboxList;
    private MessageListCanvas draftsList;
    /**
     * selectedMessage is the message open in the view or chosen for deletion. currentMessage is
     * the one being composed or edited. Each list show clears both.
     */
    private MessageRecord selectedMessage;
    private MessageRecord currentMessage;

    /**
     * fieldIndex travels with the editor, and handleBackCommand reads it back to pick which field
     * of currentMessage receives the text.
     */
    private void showFieldEditor(String prompt, int fieldIndex, String data) {
        fieldEditor = new ComposeForm2(prompt, fieldIndex, data);
        fieldEditor.addTextField();
        fieldEditor.addCommand(backCommand);
        fieldEditor.setCommandListener(this);
        Display.getDisplay(this).setCurrent(fieldEditor);
    }
    /**
     * Toggled by toggleIgnore and checked at the top of commandAction.
     */
    private boolean ignoreCommands;

    /**
     * Static so the splash canvas can set the private ready flag. It returns the value it set.
     */
    static boolean setReady(EmailMIDlet midlet, boolean value) {
        midlet.ready = value;
        return value;
    }
}
