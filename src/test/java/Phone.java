/*
 * Acts as the user of the email MIDlet, which runs inside MicroEmulator's Headless runner started
 * on a background thread. start, restart and stopByHost control the MIDlet's life, and midletSeen
 * tracks the last instance launched so that a launch can wait for a new one. select, key, choose,
 * type and check each run their action on the display's event thread through onEventThread, which
 * then drains queued serial calls so the resulting screen change has landed. shows renders the
 * current screen as text, painting canvases into Recorder, and waitFor and waitUntil poll that
 * text for up to 30 seconds. get and call reach private fields and methods of the MIDlet and the
 * emulator by reflection.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The user's side of the phone: runs target/emailmidlet.jar in MicroEmulator's Headless, fires the
 * commands of the current screen, presses keys, types into forms and reads what the screen shows.
 */
final class Phone {
    /**
     * Path relative to the working directory, passed to Headless only on the first launch.
     */
    static final String JAR = "target/emailmidlet.jar";
    /**
     * The EmailMIDlet instance from the last launch; it stays null until the first launch and is
     * never reset, which tells start whether stores exist to delete.
     */
    private static Object midletSeen;

    private Phone() {
    }

    /** A new install: the MIDlet launched with no record stores. */
    static void start() throws Exception {
        // On the first call nothing has run yet; on later calls the running MIDlet is stopped
        // before its record stores are deleted, so launch starts with none.
        if (midletSeen != null) {
            stopByHost();
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        launch();
    }

    /** The MIDlet ended by the host, if it runs, and launched again with its record stores. */
    static void restart() throws Exception {
        stopByHost();
        launch();
    }

    private static void launch() {
        // Kept so the wait below passes only on a new instance, not on the one already seen.
        Object before = midletSeen;
        if (before == null) {
            // The first launch starts Headless on its own thread, so this method can go on to
            // poll; later launches reuse the emulator through Common.instance.initMIDlet.
            new Thread(() -> Headless.main(new String[] {"--impl", "HttpErrorBodyConnections", JAR})).start();
        } else {
            call(staticField("org.microemu.app.Common", "instance"), "initMIDlet", true);
        }
        // Waits for a current MIDlet that is non-null, differs from the previous one and is of
        // class EmailMIDlet.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != before
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("EmailMIDlet"));
        midletSeen = MIDletBridge.getCurrentMIDlet();
        // Waits past SplashCanvas, so callers start on the MIDlet's first real screen.
        waitUntil(() -> screen() != null && !screen().getClass().getName().equals("SplashCanvas"));
    }

    /** The host destroys the running MIDlet, as on a power-off, without the user's Exit. */
    static void stopByHost() throws Exception {
        // Acts only when the current MIDlet is the one launched here; if it has already ended, for
        // example through Exit, nothing is done.
        if (MIDletBridge.getCurrentMIDlet() == midletSeen) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
            MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext());
        }
    }

    static Object midlet() {
        return midletSeen;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
    }

    /**
     * Returns null while there is no MIDlet access or display, such as between launches; shows and
     * waitUntil rely on this.
     */
    static Displayable screen() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null || access.getDisplayAccess() == null ? null : access.getDisplayAccess().getCurrent();
    }

    /** Labels of the commands of the current screen. */
    static List<String> commands() {
        List<String> labels = new ArrayList<>();
        // getCommands is reached by reflection and read as a Vector of Command objects.
        for (Object c : (Vector<?>) call(screen(), "getCommands")) {
            labels.add(((Command) c).getLabel());
        }
        return labels;
    }

    /** Fires the command with this label on the current screen, as a soft key or menu entry. */
    static void select(String label) {
        // The screen is captured once, so commandAction receives the screen that owned the command
        // even if the screen changes before the event runs.
        Displayable current = screen();
        for (Object c : (Vector<?>) call(current, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                onEventThread(() -> display().commandAction((Command) c, current));
                return;
            }
        }
        // The failure message carries the screen text and the available command labels, to show
        // what was offered instead.
        throw new AssertionError("no command " + label + " on " + shows() + " " + commands());
    }

    /** Presses the key of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on the current canvas. */
    static void key(int gameAction) {
        // The key code is asked of the canvas, so a game action maps to whatever key this device
        // uses for it.
        int code = ((Canvas) screen()).getKeyCode(gameAction);
        onEventThread(() -> display().keyPressed(code));
    }

    /** Selects the row of an implicit list that starts with this text (after blanks). */
    static void choose(String row) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen();
        for (int i = 0; i < list.size(); i++) {
            // Rows are compared after trimming by prefix, and the first match wins.
            if (list.getString(i).trim().startsWith(row)) {
                // Selecting the row and then firing the list's select command, read from its
                // private selCommand field, mirrors what an implicit list does when a user picks a
                // row.
                list.setSelectedIndex(i, true);
                onEventThread(() -> display().commandAction((Command) get(list, "selCommand"), list));
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + shows());
    }

    /** Types into the text field of the current form whose label ends with this text. */
    static void type(String label, String text) {
        // item fails the test if no label matches; notifyStateChanged after setString lets the
        // form's state listener see the change as if it were typed.
        TextField field = (TextField) item(label);
        onEventThread(() -> {
            field.setString(text);
            field.notifyStateChanged();
        });
    }

    /** Sets the choice of the current form's choice groups that reads this text. */
    static void check(String choice, boolean selected) {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            // Each ChoiceGroup on the form is searched for an exact text match, and the first one
            // found is set.
            if (form.get(i) instanceof ChoiceGroup group) {
                for (int j = 0; j < group.size(); j++) {
                    if (group.getString(j).equals(choice)) {
                        int index = j;
                        onEventThread(() -> {
                            group.setSelectedIndex(index, selected);
                            group.notifyStateChanged();
                        });
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no choice " + choice + " in " + shows());
    }

    /** Runs a user's action where the phone runs it, then lets the screen changes it queued land. */
    static void onEventThread(Runnable action) {
        // The one-slot array carries a throwable out of the lambda, so it can be rethrown on the
        // test thread.
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        // callSerially queues the action behind any events already pending on the event thread.
        display().getDisplay().callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        try {
            done.await(30, TimeUnit.SECONDS);
            // An action may queue a key event, which queues the screen change: wait out both.
            for (int round = 0; round < 3; round++) {
                // Each round's latch counts down only after every serial call queued before it has
                // run, so three rounds let chained follow-up events finish.
                CountDownLatch settled = new CountDownLatch(1);
                display().getDisplay().callSerially(settled::countDown);
                settled.await(30, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Wraps the action's failure, so the test fails on its own thread with the original cause
        // attached.
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /**
     * Matches a label by its end after trimming, and the first match wins; for example, "Server"
     * matches a label reading "Server".
     */
    static Item item(String label) {
        Form form = (Form) screen();
        for (int i = 0; i < form.size(); i++) {
            String l = form.get(i).getLabel();
            if (l != null && l.trim().endsWith(label)) {
                return form.get(i);
            }
        }
        throw new AssertionError("no field " + label + " in " + shows());
    }

    /** All the text the current screen shows: its title, then its items or painted strings. */
    static String shows() {
        Displayable d = screen();
        StringBuilder text = new StringBuilder();
        if (d == null) {
            // No screen reads as empty text, so contains-checks simply fail and polling goes on.
            return "";
        }
        if (d.getTitle() != null) {
            text.append(d.getTitle()).append('\n');
        }
        // An alert adds its message after the title.
        if (d instanceof Alert alert) {
            text.append(alert.getString()).append('\n');
        } else if (d instanceof Form form) {
            for (int i = 0; i < form.size(); i++) {
                Item item = form.get(i);
                if (item.getLabel() != null) {
                    text.append(item.getLabel()).append(' ');
                }
                // Each item adds its label and a space, then its content, then a newline; an empty
                // Password field therefore reads "Password \n", which PhoneTest asserts.
                if (item instanceof StringItem s) {
                    text.append(s.getText());
                } else if (item instanceof TextField f) {
                    text.append(f.getString());
                } else if (item instanceof ChoiceGroup g) {
                    for (int j = 0; j < g.size(); j++) {
                        // Choices are marked "[x] " or "[ ] ", so tests can assert a setting such
                        // as "[x] 3 days".
                        text.append(g.isSelected(j) ? "[x] " : "[ ] ").append(g.getString(j)).append(' ');
                    }
                }
                text.append('\n');
            }
        } else if (d instanceof javax.microedition.lcdui.List list) {
            for (int i = 0; i < list.size(); i++) {
                text.append(list.getString(i)).append('\n');
            }
        } else if (d instanceof Canvas) {
            // A canvas has no items to read, so its paint method is called with Recorder, matched
            // on the exact Graphics parameter type, and the drawn strings are collected.
            Recorder g = new Recorder();
            call(d, "paint", new Class<?>[] {Graphics.class}, g);
            text.append(g.text);
        }
        return text.toString();
    }

    /** Waits until the current screen shows this text. */
    static String waitFor(String expected) {
        // The text is read again after the condition holds, so a screen that changed in between is
        // returned as it now stands.
        waitUntil(() -> shows().contains(expected));
        return shows();
    }

    /**
     * Polls every 50 ms for 30 seconds; an exception from the check counts as not yet and is kept
     * as the cause of the timeout.
     */
    static void waitUntil(Check check) {
        long end = System.currentTimeMillis() + 30000;
        Throwable last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (Throwable t) {
                last = t;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out; the screen shows: " + shows(), last);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** A private field of one of the MIDlet's objects. */
    static Object get(Object target, String name) {
        try {
            // Searches from the runtime class up through its superclasses, takes the first field
            // of that name and reads it even if it is private.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        return f.get(target);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no field " + name);
    }

    /**
     * Matches only by name and argument count, takes the first method found from the runtime class
     * upward, and ignores parameter types.
     */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    return invoke(m, target, args);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /**
     * Asks each class for the exact parameter types and moves to the superclass when the method is
     * not declared there.
     */
    private static Object call(Object target, String name, Class<?>[] types, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return invoke(c.getDeclaredMethod(name, types), target, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no method " + name);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            // Uses the cause when there is one, so an exception thrown inside the invoked method
            // is reported rather than its reflective wrapper.
            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * Reads a static field, even a private one, by class name; launch uses it for the emulator's
     * Common.instance.
     */
    private static Object staticField(String className, String name) {
        try {
            Field f = Class.forName(className).getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Graphics that keeps the strings a paint draws, one line per call. */
    static final class Recorder extends Graphics {
        final StringBuilder text = new StringBuilder();
        /**
         * The font is kept so paint code that sets a font and reads it back gets a real Font.
         */
        private Font font = Font.getDefaultFont();

        public void drawString(String s, int x, int y, int anchor) {
            text.append(s).append('\n');
        }

        public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
            // Appends the characters from offset for len characters; for example, ("Hello", 1, 3)
            // appends "ell".
            text.append(s, offset, offset + len).append('\n');
        }

        public void setFont(Font f) {
            font = f;
        }

        public Font getFont() {
            return font;
        }

        public void setColor(int rgb) {
        }

        public void setColor(int r, int g, int b) {
        }

        public void setClip(int x, int y, int w, int h) {
        }

        public void setStrokeStyle(int style) {
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void drawRect(int x, int y, int w, int h) {
        }

        public void drawLine(int x1, int y1, int x2, int y2) {
        }

        public void drawImage(Image img, int x, int y, int anchor) {
        }
    }
}
