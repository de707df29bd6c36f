import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Pinyin in MicroEmulator's Headless host with a fresh memory RMS, and acts as the user. */
public abstract class Phone {
    protected Pinyin midlet;

    @Before
    public void startMidlet() throws Exception {
        start(null);
    }

    /** Starts the MIDlet again, as the host does, on the record stores the last one left. */
    protected void restart() throws Exception {
        start(MIDletBridge.getRecordStoreManager());
    }

    private void start(org.microemu.RecordStoreManager records) throws Exception {
        // The title menu's static flags outlive a MIDlet in one VM; each test starts as a new phone.
        java.lang.reflect.Field trialUsed = GameMenuCanvas.class.getDeclaredField("trialUsed");
        trialUsed.setAccessible(true);
        trialUsed.setBoolean(null, false);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Pinyin"});
        if (records == null) {
            records = new org.microemu.util.MemoryRecordStoreManager();
            records.init(MIDletBridge.getMicroEmulator());
        }
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
        midlet = (Pinyin) MIDletBridge.getCurrentMIDlet();
        waitFor("the title menu", () -> midlet.messageScreen != null && current() == midlet.messageScreen);
    }

    protected Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 45000;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + ", shown: " + Display.getDisplay((javax.microedition.midlet.MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent());
            }
            Thread.sleep(20);
        }
    }

    /** Waits until a displayable of this type is shown, and gives it. */
    protected <T> T shown(final Class<T> type) throws Exception {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Waits until the form or text box with this title is shown. */
    protected void shown(final String title) throws Exception {
        waitFor(title, () -> title.equals(current().getTitle()));
    }

    protected static boolean storeExists(String name) {
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        return stores != null && java.util.Arrays.asList(stores).contains(name);
    }

    /** Presses the command with this label on the form or text box shown now. */
    protected void press(String label) throws Exception {
        Displayable shown = current();
        for (Object c : (Vector<?>) call(shown, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) call(shown, "getCommandListener")).commandAction((Command) c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown);
    }

    private static Object call(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(d);
    }
}
