import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import lobby.LobbyServer;

/**
 * Starts Pinyin in MicroEmulator's Headless host with a fresh memory RMS, and acts as the user.
 * The lobby stand-in, when a test serves it, runs in-process on a free loopback port, and the
 * MIDlet's http:// requests reach it through the proxy setting, as with the README's start command.
 */
public abstract class Phone {
    protected Pinyin midlet;
    protected LobbyServer server;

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
        java.lang.reflect.Field multiplayer = GameMenuCanvas.class.getDeclaredField("multiplayer");
        multiplayer.setAccessible(true);
        multiplayer.setBoolean(null, false);
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Pinyin"});
        if (records == null) {
            records = new org.microemu.util.MemoryRecordStoreManager();
            records.init(MIDletBridge.getMicroEmulator());
        }
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(records);
        midlet = (Pinyin) MIDletBridge.getCurrentMIDlet();
        waitFor("the title menu", () -> midlet.messageScreen != null && current() == midlet.messageScreen);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected void serve(boolean ad) throws Exception {
        server = new LobbyServer(ad);
        proxy(server.start(0));
    }

    protected static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    /** A loopback port that nothing listens on: every request fails at once. */
    protected static void noServer() throws Exception {
        java.net.ServerSocket socket = new java.net.ServerSocket(0);
        socket.close();
        proxy(socket.getLocalPort());
    }

    /** What another phone asks the server. */
    protected static String ask(String request) throws Exception {
        java.io.InputStream in = new java.net.URL("http://lobby.example:8080//" + request + "&g=pr").openStream();
        String reply = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return reply;
    }

    /** Single play, cancel on the buy prompt: the trial race on level 1, started. */
    protected PlayCanvas trialRace() throws Exception {
        shown(GameMenuCanvas.class).keyPressed(-6);
        shown("\u8d2d\u4e70\u6e38\u620f");
        press("\u53d6\u6d88");
        PlayCanvas race = shown(PlayCanvas.class);
        race.keyPressed(-6);
        return race;
    }

    /** Multiplayer from the title: the multiplayer title's OK opens the lobby's tip page. */
    protected MainCanvas lobby() throws Exception {
        if (!(current() instanceof GameMenuCanvas)) {
            midlet.showTitle();
        }
        waitFor("the title menu", () -> current() == midlet.messageScreen);
        java.lang.reflect.Field selected = GameMenuCanvas.class.getDeclaredField("selected");
        selected.setAccessible(true);
        if (selected.getInt(midlet.messageScreen) == 0) {
            midlet.messageScreen.keyPressed(-4);
        }
        midlet.messageScreen.keyPressed(-6);
        shown("\u63d0\u793a\u4fe1\u606f");
        press("\u786e\u5b9a");
        shown(PlayCanvas.class).keyPressed(-6);
        return shown(MainCanvas.class);
    }

    /** From the tip page: the name (unless one is saved), then 登陆. */
    protected void enterName(MainCanvas m, String name) throws Exception {
        m.keyPressed(-6);
        if (m.cursor == 0) {
            m.keyPressed(-6);
            shown(TextBox.class).setString(name);
            press("\u786e\u5b9a");
        }
        m.keyPressed(-6);
    }

    protected MainCanvas login(String name) throws Exception {
        MainCanvas m = lobby();
        enterName(m, name);
        waitFor("the lobby", () -> m.state == 3 && engineRests());
        return m;
    }

    /**
     * The engine has taken its own next state after a reply (12 idle, 2 in a room). A key that
     * hands it a request sooner, as no user is quick enough to, is overwritten by that state.
     */
    protected boolean engineRests() {
        return midlet.engine.state == 12 || midlet.engine.state == 2;
    }

    /** Moves the cursor down row times and confirms. */
    protected static void choose(MainCanvas m, int row) {
        for (int i = 0; i < row; i++) {
            m.keyPressed(-2);
        }
        m.keyPressed(-6);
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
                Displayable shown = Display.getDisplay((javax.microedition.midlet.MIDlet) MIDletBridge.getCurrentMIDlet()).getCurrent();
                throw new AssertionError("timed out waiting for " + what + ", shown: " + shown
                        + (shown instanceof MainCanvas ? " in state " + ((MainCanvas) shown).state : ""));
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
