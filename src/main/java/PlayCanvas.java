/*
 * Runs a T9 pinyin typing race on a full-screen canvas. A thread started by startLoop ticks the
 * race clock, applies bombs and publishes progress in networked races, stores and uploads a
 * finished time, and repaints, sleeping 50 ms per pass. Meanwhile keyPressed moves between the
 * numbered states and paint draws the current one. Level texts and the syllable table are loaded
 * once into parallel arrays that findCandidates and pinyinOf search. In single play a cleared
 * level is checked against that level's top three in "ScoreRecode", and a paused race can be
 * written to and restored from "saveGame". leave ends the thread, and the next startLoop starts a
 * new one.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.rms.RecordStore;

/**
 * The race: the level text is typed in T9 pinyin. Digits 2-9 type letters, the candidates are the
 * syllables with those digits, '*' steps through them, left/right through their hanzi, select or
 * the left soft key confirms. state: 0 title, 6 racing, 7 paused, 3 level cleared, 4 name given,
 * 5 uploading, 10 upload answered, 100 ad form, 12 level over; networked: 8 results, 11 connection
 * lost.
 */
public final class PlayCanvas extends FullCanvas implements Runnable, CommandListener {

    /**
     * Keypad digit for each letter a to z, indexed by the letter minus 'a'. For "ni", n gives 6
     * and i gives 4, so its digits are "64".
     */
    private static final String T9 = "22233344455566677778889999";
    /**
     * Last level index is LEVELS-1, after which the end screen returns to the title; the ranking
     * store also seeds six records for each of these stages.
     */
    private static final int LEVELS = 12;

    private final Pinyin midlet;
    public boolean networked = false;
    public int state = 0;
    public boolean stopped = false;
    public String playerName = "";
    public boolean repaintNeeded = true;
    public int elapsedSeconds = 0;
    /** 0 to 11. */
    public int level = 0;
    /** The national rank of the uploaded time; 0 when the upload failed. */
    public int rankPosition = 0;
    public String adText = null;
    public String adUrl = null;
    public boolean showingPopup = false;
    public boolean popupOpen = false;
    /**
     * The state that state 10 moves to when confirmed.
     */
    public int nextState = 12;
    /** Set by the engine when new bomb rows arrived. */
    public boolean inMessage = false;

    /**
     * Non-blank trimmed lines of levels.txt, one text per level. It stays null until loadData
     * runs, and loadData uses that to build the tables only once.
     */
    private String[] levels;
    /**
     * syllables, syllableDigits and syllableHanzi are parallel: the same index gives a syllable,
     * its T9 digits and the hanzi it offers.
     */
    String[] syllables;
    private String[] syllableDigits;
    String[] syllableHanzi;
    String text = "";
    /** Characters of text typed so far. */
    int typed = 0;
    private final StringBuffer digits = new StringBuffer();
    /**
     * Indices into syllables whose digits match the typed digits. candidate indexes this array,
     * and hanziIndex indexes the chosen syllable's hanzi.
     */
    int[] candidates = new int[0];
    int candidate = 0;
    int hanziIndex = 0;
    /**
     * drawRace shows this in red until messageUntil, which is 1.5 s after showMessage.
     */
    private String message = "";
    private long messageUntil = 0;
    /** The ranking row a cleared level's time takes, or -1. */
    private int recordRow = -1;
    /**
     * Pause menu row: 0 resumes, 1 leaves for the menu, 2 quits the MIDlet.
     */
    private int pauseItem = 0;
    /**
     * Seat the next bomb goes to. It is -1 until startLevel picks a seat other than the local one.
     */
    private int target = -1;
    /**
     * Bombs left to throw in this race.
     */
    private int bombs = 3;
    private Form adForm = null;
    /**
     * The loop thread. run sets it back to null on exit, so startLoop can start another.
     */
    private Thread thread = null;
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Width of one hanzi in this font, used to space candidates and to centre two-character button
     * labels.
     */
    private final int hanziWidth = font.stringWidth("\u6211");

    public PlayCanvas(Pinyin midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
    }

    /** Single play opens on level 1's title; networked on the multiplayer title. */
    public final void startTitle() {
        loadData();
        startLevelText(0);
        state = 0;
        startLoop();
    }

    /** Multiplayer: the seats of the room that started, racing on level 1's text. */
    public final void startLevel(String name, String[] seatLabels, int playerCount, int seat, String playerId, String roomName) {
        loadData();
        playerName = name;
        RoomGame room = new RoomGame();
        // Exactly four labels are copied, so seatLabels needs at least four entries.
        for (int i = 0; i < 4; i++) {
            room.names[i] = seatLabels[i];
        }
        room.count = playerCount;
        room.localIndex = seat;
        room.playerId = playerId;
        room.roomId = roomName;
        midlet.engine.room = room;
        // Seat 0 aims first at seat 1 and any other seat at seat 0, so the first target is never
        // the local seat.
        target = seat == 0 ? 1 : 0;
        startLevelText(0);
    }

    public final void startLoad() {
        loadData();
        state = 6;
        startLoop();
    }

    /**
     * Opens the saved race paused and clears the save flag, so the title no longer offers it; or
     * level 1's title when there is none.
     */
    public final void resumeGame() {
        loadData();
        // Level 1's title is the fallback, kept when there is no record 2 or reading fails.
        startLevelText(0);
        state = 0;
        try {
            RecordStore store = RecordStore.openRecordStore("saveGame", true);
            // Record 2 holds "level,seconds,typed"; record 1 is the placeholder saveGame adds
            // first.
            if (store.getNumRecords() >= 2) {
                byte[] record = store.getRecord(2);
                String[] saved = LicenseStore.split(LicenseStore.decode(record, 0, record.length), ',');
                // startLevelText resets typed to 0, so typed is restored after it. For example,
                // "3,75,4" reopens level 4 at 01:15 with four characters done.
                startLevelText(Integer.parseInt(saved[0]));
                elapsedSeconds = Integer.parseInt(saved[1]);
                typed = Integer.parseInt(saved[2]);
                state = 7;
                midlet.saveGameFlag(false);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
        startLoop();
    }

    /** Writes level, elapsed seconds and typed count as record 2 of "saveGame". */
    public final void saveGame() {
        try {
            byte[] data = LicenseStore.encode(level + "," + elapsedSeconds + "," + typed);
            RecordStore store = RecordStore.openRecordStore("saveGame", true);
            // The placeholder record 1 makes the data land at record 2 in a new store, which is
            // where resumeGame reads it.
            if (store.getNumRecords() == 0) {
                store.addRecord(LicenseStore.encode("0"), 0, 1);
            }
            // Later saves overwrite record 2 instead of adding more records.
            if (store.getNumRecords() < 2) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(2, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public final void showAdForm() {
        adForm = new Form("Advertisement");
        if (midlet.engine.promoImage != null) {
            adForm.append(new ImageItem(null, midlet.engine.promoImage, 515, null));
        }
        if (adText != null && adText.length() > 0) {
            adForm.append(adText);
        }
        adForm.addCommand(new Command("\u786e\u5b9a", Command.OK, 1));
        adForm.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        adForm.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(adForm);
    }

    /** Both commands of the ad form count the ad (engine state 29) and go on to the rank. */
    public final void commandAction(Command c, Displayable d) {
        // Commands from any other screen are ignored.
        if (d == adForm) {
            adForm = null;
            popupOpen = false;
            midlet.engine.state = 29;
            midlet.engine.start();
            Display.getDisplay(midlet).setCurrent(this);
        }
    }

    private void startLoop() {
        stopped = false;
        // A loop still running is reused: clearing stopped keeps it going instead of starting a
        // second thread.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    private void leave() {
        // The loop sees this on its next pass, exits and clears thread.
        stopped = true;
    }

    public final void run() {
        long tick = System.currentTimeMillis();
        while (!stopped) {
            long now = System.currentTimeMillis();
            // The clock runs only while racing with characters left. Adding 1000 to tick, instead
            // of setting it to now, keeps the leftover milliseconds. Any other state pins tick to
            // now, so paused time is never counted.
            if (state == 6 && typed < text.length()) {
                if (now - tick >= 1000) {
                    elapsedSeconds++;
                    tick += 1000;
                }
            } else {
                tick = now;
            }
            if (networked && midlet.engine != null) {
                RoomGame room = midlet.engine.room;
                // New bomb rows are applied before progress is published, so the reported score
                // already reflects lost characters.
                if (inMessage) {
                    applyBombs(room);
                }
                // Publishes this seat's percentage and seconds into the shared room, where the
                // engine reads them.
                room.scores[room.localIndex] = progress();
                room.times[room.localIndex] = elapsedSeconds;
            }
            // upload moves the state to 5, so the time is stored and sent only once each time
            // state 4 is entered.
            if (state == 4) {
                insertRecord(level, elapsedSeconds, playerName);
                upload();
            }
            repaint();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
        thread = null;
    }

    /** The engine sends the time (state 28) and answers with state 10, or 100 for an ad. */
    private void upload() {
        // Reset first so that, unless the session supplies a rank, state 10 shows the failure
        // line.
        rankPosition = 0;
        showingPopup = true;
        state = 5;
        // A fresh session replaces midlet.engine before it starts with state 28.
        midlet.engine = new ServerSession(midlet);
        midlet.engine.state = 28;
        midlet.engine.start();
    }

    protected final void keyPressed(int key) {
        switch (state) {
        case 0:
            if (key == -5 || key == -6) {
                if (networked) {
                    leave();
                    midlet.showStartMenu();
                } else {
                    clearInput();
                    state = 6;
                }
            }
            break;
        case 6:
            raceKey(key);
            break;
        case 7:
            if (key == -1) {
                // Adding 2 modulo 3 moves up one row with wraparound, so row 0 goes to 2.
                pauseItem = (pauseItem + 2) % 3;
            } else if (key == -2) {
                pauseItem = (pauseItem + 1) % 3;
            } else if (key == -5 || key == -6) {
                if (pauseItem == 0) {
                    state = 6;
                } else if (pauseItem == 1) {
                    leave();
                    midlet.showMenuAtState();
                } else {
                    leave();
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                }
            }
            break;
        case 3:
            // With a record row, select opens name entry. Without one, or with -7, the level ends
            // at state 12.
            if ((key == -5 || key == -6) && recordRow >= 0) {
                midlet.showNameInput();
            } else if (key == -5 || key == -6 || key == -7) {
                state = 12;
            }
            break;
        case 10:
            if (key == -5 || key == -6) {
                state = nextState;
            }
            break;
        case 12:
            if (key == -5 || key == -6) {
                // An unverified licence ends play after any level. A verified one goes on until
                // the last level, then returns to the title.
                if (!LicenseStore.isVerified()) {
                    leave();
                    midlet.showPurchaseHelp();
                } else if (level >= LEVELS - 1) {
                    leave();
                    midlet.showTitle();
                } else {
                    // The clock restarts at 0 for the next level's title.
                    elapsedSeconds = 0;
                    startLevelText(level + 1);
                    state = 0;
                }
            } else if (key == -7) {
                leave();
                midlet.showTitle();
            }
            break;
        case 8:
            if (key == -5 || key == -6) {
                leave();
                midlet.showResultMenu();
            }
            break;
        case 11:
            if (key == -5 || key == -6) {
                leave();
                midlet.showTitle();
            }
            break;
        default:
            break;
        }
        // Skipped after leave, when another screen of the midlet has been asked for.
        if (!stopped) {
            repaint();
        }
    }

    private void raceKey(int key) {
        // Once the text is complete, keys do nothing; in networked play the race waits here.
        if (typed >= text.length()) {
            return;
        }
        // Keypad keys arrive as their character codes. At most six digits are kept, and candidates
        // are recomputed after each one.
        if (key >= '2' && key <= '9') {
            if (digits.length() < 6) {
                digits.append((char) key);
                findCandidates();
            }
        } else if (key == '*') {
            if (candidates.length > 0) {
                // '*' cycles syllables with wraparound and restarts at the first hanzi of the new
                // syllable.
                candidate = (candidate + 1) % candidates.length;
                hanziIndex = 0;
            }
        } else if (key == -3 || key == -4) {
            if (candidates.length > 0) {
                int n = syllableHanzi[candidates[candidate]].length();
                // -3 adds n-1 modulo n, one step back, and -4 adds one step forward. With four
                // hanzi, index 0 goes to 3 or to 1.
                hanziIndex = (hanziIndex + (key == -3 ? n - 1 : 1)) % n;
            }
        } else if (key == -5 || key == -6) {
            confirm();
        } else if (key == -7) {
            // -7 first deletes the last digit. With no digits it pauses single play; networked
            // play has no pause.
            if (digits.length() > 0) {
                digits.setLength(digits.length() - 1);
                findCandidates();
            } else if (!networked) {
                pauseItem = 0;
                state = 7;
            }
        } else if (networked && key == '#') {
            RoomGame room = midlet.engine.room;
            // Steps to the next seat, wrapping at count, and skips the local seat unless it is the
            // only one. With three seats and local seat 1, a target of 0 goes to 2.
            do {
                target = (target + 1) % room.count;
            } while (target == room.localIndex && room.count > 1);
        } else if (networked && key == '0') {
            RoomGame room = midlet.engine.room;
            // A bomb needs one left and a target that is another seat below count. It is counted
            // in bonus, and its seat digit is appended to bonusText for the engine to send.
            if (bombs > 0 && target >= 0 && target != room.localIndex && target < room.count) {
                bombs--;
                room.bonus++;
                room.bonusText.append(target);
                showMessage("\u70b8\u5f39\u6295\u5411 " + room.names[target]);
            }
        }
    }

    /** The chosen hanzi advances the text when it is the next one; any other clears the input. */
    private void confirm() {
        if (candidates.length == 0) {
            return;
        }
        // The chosen hanzi must equal the next text character exactly; another hanzi of the same
        // syllable counts as wrong.
        if (syllableHanzi[candidates[candidate]].charAt(hanziIndex) == text.charAt(typed)) {
            typed++;
            sound(AlertType.CONFIRMATION);
            // Only single play ends here. Networked play stays in state 6 with the text complete,
            // and drawRace shows the waiting line.
            if (typed == text.length() && !networked) {
                recordRow = findRecordRow(level, elapsedSeconds);
                state = 3;
            }
        } else {
            sound(AlertType.ERROR);
            showMessage("\u9519\u8bef!");
        }
        // Digits are cleared after either outcome, so each character is typed from scratch.
        clearInput();
    }

    /** Bomb rows frame..rowTotal-1 are new: each takes characters away from the typed text. */
    private void applyBombs(RoomGame room) {
        // New rows are read from index 0, counted as rowTotal minus frame and capped at four.
        // Frame 2 with rowTotal 5 applies rows 0 to 2.
        for (int j = 0; j < room.rowTotal - room.frame && j < 4; j++) {
            if (typed < text.length()) {
                // Losses clamp at 0 and are skipped once the text is complete, so a finished
                // player keeps the finish.
                typed = Math.max(0, typed - room.rowLosses[j]);
                showMessage(room.rowNames[j] + " \u7684\u70b8\u5f39! -" + room.rowLosses[j]);
                sound(AlertType.WARNING);
            }
        }
        // Marking every row as applied, even past four, stops any of them being applied again.
        room.frame = room.rowTotal;
        inMessage = false;
        clearInput();
    }

    private void sound(AlertType type) {
        if (midlet.isSoundOn()) {
            type.playSound(Display.getDisplay(midlet));
        }
    }

    private void showMessage(String text) {
        message = text;
        messageUntil = System.currentTimeMillis() + 1500;
    }

    private void clearInput() {
        digits.setLength(0);
        findCandidates();
    }

    private int progress() {
        // Integer percentage of the text typed, 0 for empty text; 7 of 20 gives 35.
        return text.length() == 0 ? 0 : typed * 100 / text.length();
    }

    private void startLevelText(int number) {
        level = number;
        text = levels[number];
        typed = 0;
        // Also clears digits and candidates, so no input carries over between levels.
        clearInput();
    }

    /** The syllables whose T9 digits are exactly the digits typed, in the order of pinyin.txt. */
    final void findCandidates() {
        Vector found = new Vector();
        String typedDigits = digits.toString();
        // Empty digits give no candidates. Matching uses the whole digit string, so "64" finds
        // "ni" but not "nin", whose digits are "646".
        for (int i = 0; typedDigits.length() > 0 && i < syllables.length; i++) {
            if (syllableDigits[i].equals(typedDigits)) {
                found.addElement(new Integer(i));
            }
        }
        candidates = new int[found.size()];
        for (int i = 0; i < candidates.length; i++) {
            candidates[i] = ((Integer) found.elementAt(i)).intValue();
        }
        // The selection goes back to the first syllable and first hanzi on every change of digits.
        candidate = 0;
        hanziIndex = 0;
    }

    /** A character's pinyin is the first syllable that lists it. */
    final String pinyinOf(char c) {
        for (int i = 0; i < syllables.length; i++) {
            if (syllableHanzi[i].indexOf(c) >= 0) {
                return syllables[i];
            }
        }
        // Characters no syllable lists get an empty hint.
        return "";
    }

    private void loadData() {
        // Runs once: if levels is set, the tables are already built.
        if (levels != null) {
            return;
        }
        levels = lines("/levels.txt");
        String[] entries = lines("/pinyin.txt");
        syllables = new String[entries.length];
        syllableDigits = new String[entries.length];
        syllableHanzi = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // Each entry is a syllable, a space, then its hanzi. The syllable's digits come from
            // T9 letter by letter.
            int space = entries[i].indexOf(' ');
            syllables[i] = entries[i].substring(0, space);
            syllableHanzi[i] = entries[i].substring(space + 1).trim();
            StringBuffer keys = new StringBuffer();
            for (int j = 0; j < syllables[i].length(); j++) {
                keys.append(T9.charAt(syllables[i].charAt(j) - 'a'));
            }
            syllableDigits[i] = keys.toString();
        }
    }

    private String[] lines(String resource) {
        Vector result = new Vector();
        try {
            InputStream in = getClass().getResourceAsStream(resource);
            // The resource is read as UTF-8 characters so the hanzi survive. It is split at '\n',
            // and trim also drops any '\r'.
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer all = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                all.append((char) c);
            }
            reader.close();
            String[] split = LicenseStore.split(all.toString(), '\n');
            for (int i = 0; i < split.length; i++) {
                // Blank lines are dropped; a read failure leaves an empty array.
                if (split[i].trim().length() > 0) {
                    result.addElement(split[i].trim());
                }
            }
        } catch (Exception e) {
        }
        String[] array = new String[result.size()];
        result.copyInto(array);
        return array;
    }

    /**
     * The ranking ("ScoreRecode"): stage s at records 6s+1..6s+6, (time, name) pairs, fastest
     * first. An empty store is seeded with the rows GameMenuCanvas seeds.
     */
    private String[] readRanking(RecordStore store, int stage) throws Exception {
        // A store with no records gets all twelve stages at once, 72 records, each stage seeded
        // with the same three times and names. This keeps record numbers in the 6s+1 layout.
        if (store.getNumRecords() <= 0) {
            String[] seed = new String[] {"120", "Jack", "180", "Sega", "300", "Jeson"};
            for (int i = 0; i < LEVELS * 6; i++) {
                byte[] data = LicenseStore.toBytes(seed[i % 6]);
                store.addRecord(data, 0, data.length);
            }
        }
        String[] rows = new String[6];
        for (int i = 0; i < 6; i++) {
            // Stage 2, for example, reads records 13 to 18. Even entries are times and odd entries
            // are names.
            byte[] data = store.getRecord(stage * 6 + i + 1);
            rows[i] = LicenseStore.fromBytes(data, 0, data.length);
        }
        return rows;
    }

    /** The row (0-2) that time takes in the stage's ranking, or -1 when it beats none. */
    final int findRecordRow(int stage, int time) {
        int row = -1;
        try {
            RecordStore store = RecordStore.openRecordStore("ScoreRecode", true);
            String[] rows = readRanking(store, stage);
            store.closeRecordStore();
            // Scanning from row 2 up ends on the highest row the time strictly beats. Against 120,
            // 180, 300, a time of 150 gives row 1, and 300 gives -1 because ties do not enter.
            for (int i = 2; i >= 0; i--) {
                if (time < Integer.parseInt(rows[i * 2])) {
                    row = i;
                }
            }
        } catch (Exception e) {
        }
        return row;
    }

    /** Puts (time, name) into the stage's ranking at its row; the slower rows move down. */
    final void insertRecord(int stage, int time, String name) {
        int row = findRecordRow(stage, time);
        if (row < 0) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("ScoreRecode", true);
            String[] rows = readRanking(store, stage);
            // From the bottom up, each row takes the pair above it, so the old third row drops
            // out. For row 1, row 2 copies row 1's pair before row 1 is overwritten.
            for (int i = 2; i > row; i--) {
                rows[i * 2] = rows[i * 2 - 2];
                rows[i * 2 + 1] = rows[i * 2 - 1];
            }
            rows[row * 2] = "" + time;
            rows[row * 2 + 1] = name;
            // All six records of the stage are rewritten.
            for (int i = 0; i < 6; i++) {
                byte[] data = LicenseStore.toBytes(rows[i]);
                store.setRecord(stage * 6 + i + 1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static String clock(int seconds) {
        int s = seconds % 60;
        // Minutes are padded to at least two digits and seconds are always two: 65 gives "01:05",
        // 600 gives "10:00".
        return (seconds / 60 < 10 ? "0" : "") + seconds / 60 + (s < 10 ? ":0" : ":") + s;
    }

    protected final void paint(Graphics g) {
        // Drawing assumes a 176 by 220 screen.
        g.setClip(0, 0, 176, 220);
        g.setFont(font);
        g.setColor(0x10304A);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xFFFFFF);
        // Full-screen states return early. State 100 draws nothing while the ad form is shown. The
        // race states fall through to drawRace and then an overlay.
        switch (state) {
        case 0:
            if (networked) {
                // Anchor 17 centres text on x with its top at y, 20 is top-left and 24 is
                // top-right.
                g.drawString("\u591a\u4eba\u6a21\u5f0f", 88, 60, 17);
                g.drawString("\u6309\u786e\u5b9a\u952e\u8fdb\u5165\u5927\u5385", 88, 100, 17);
            } else {
                g.drawString("\u7b2c " + (level + 1) + " \u5173", 88, 50, 17);
                g.drawString(text, 88, 80, 17);
                g.drawString("\u6309\u786e\u5b9a\u952e\u5f00\u59cb", 88, 120, 17);
            }
            drawButton(g, "\u786e\u5b9a", 0);
            return;
        case 8:
            RoomGame room = midlet.engine.room;
            g.drawString("\u6bd4\u8d5b\u7ed3\u679c", 88, 20, 17);
            // Ranked rows start at index 1, the way RoomGame fills them.
            for (int i = 1; i <= room.rankedCount; i++) {
                g.drawString(i + ". " + room.rankedNames[i] + "  " + clock(room.times[room.rankedIdx[i]]), 20, 30 + i * 20, 20);
            }
            drawButton(g, "\u786e\u5b9a", 0);
            return;
        case 11:
            g.drawString("\u7f51\u7edc\u8fde\u63a5\u4e2d\u65ad", 88, 90, 17);
            drawButton(g, "\u786e\u5b9a", 0);
            return;
        case 10:
            g.drawString(rankPosition > 0 ? "\u5168\u56fd\u6392\u540d: \u7b2c " + rankPosition + " \u540d" : "\u6210\u7ee9\u4e0a\u4f20\u5931\u8d25", 88, 90, 17);
            drawButton(g, "\u786e\u5b9a", 0);
            return;
        case 12:
            g.drawString("\u7b2c " + (level + 1) + " \u5173\u5b8c\u6210", 88, 70, 17);
            g.drawString(!LicenseStore.isVerified() ? "\u8bd5\u73a9\u7ed3\u675f" : level >= LEVELS - 1 ? "\u5168\u90e8\u5b8c\u6210" : "\u786e\u5b9a: \u4e0b\u4e00\u5173", 88, 100, 17);
            drawButton(g, "\u786e\u5b9a", 0);
            drawButton(g, "\u8fd4\u56de", 136);
            return;
        case 100:
            return;
        default:
            drawRace(g);
        }
        if (state == 7) {
            String[] items = new String[] {"\u7ee7\u7eed\u6e38\u620f", "\u83b7\u5f97\u5956\u52b1", "\u9000\u51fa\u6e38\u620f"};
            drawBox(g, 50, 90);
            for (int i = 0; i < 3; i++) {
                g.setColor(i == pauseItem ? 0xFFFF00 : 0xFFFFFF);
                g.drawString(items[i], 88, 60 + i * 25, 17);
            }
        } else if (state == 3) {
            drawBox(g, 50, 90);
            g.drawString("\u7528\u65f6 " + clock(elapsedSeconds), 88, 60, 17);
            g.drawString(recordRow >= 0 ? "\u65b0\u7eaa\u5f55! \u7b2c " + (recordRow + 1) + " \u540d" : "\u672a\u7834\u7eaa\u5f55", 88, 85, 17);
            g.drawString("\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", 88, 110, 17);
        } else if (showingPopup) {
            // The upload popup is drawn over the race while showingPopup is set, as in state 5.
            drawBox(g, 80, 40);
            g.drawString("\u6b63\u5728\u4e0a\u4f20\u6210\u7ee9...", 88, 92, 17);
        }
    }

    private void drawBox(Graphics g, int y, int height) {
        g.setColor(0x000000);
        g.fillRect(20, y, 136, height);
        g.setColor(0xFFFFFF);
        g.drawRect(20, y, 136, height);
    }

    private void drawRace(Graphics g) {
        g.drawString("\u7b2c " + (level + 1) + " \u5173", 4, 2, 20);
        g.drawString(clock(elapsedSeconds), 172, 2, 24);
        for (int i = 0; i < text.length(); i++) {
            int x = 4 + (i % 13) * 13;
            int y = 22 + (i / 13) * 16;
            // The next character to type gets a yellow frame, and typed characters are green.
            if (i == typed) {
                g.setColor(0xFFFF00);
                g.drawRect(x - 1, y - 1, 13, font.getHeight() + 1);
            } else {
                g.setColor(i < typed ? 0x66CC66 : 0xFFFFFF);
            }
            g.drawChar(text.charAt(i), x, y, 20);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(4, 56, 168, 6);
        // The filled width is 168 pixels times the percentage, so half typed fills 84.
        g.fillRect(4, 56, 168 * progress() / 100, 6);
        if (typed < text.length()) {
            // The hint is the pinyin of the next character, taken from the first syllable that
            // lists it.
            g.drawString("\u63d0\u793a: " + pinyinOf(text.charAt(typed)), 4, 66, 20);
            g.drawRect(4, 84, 168, 18);
            g.drawString(digits.toString(), 8, 86, 20);
            if (candidates.length > 0) {
                g.drawString(syllables[candidates[candidate]] + " (" + (candidate + 1) + "/" + candidates.length + ")", 168, 86, 24);
                String row = syllableHanzi[candidates[candidate]];
                for (int i = 0; i < row.length(); i++) {
                    // Candidate hanzi sit one character width plus 6 pixels apart, matching the
                    // selection frame.
                    int x = 8 + i * (hanziWidth + 6);
                    if (i == hanziIndex) {
                        g.setColor(0xFFFF00);
                        g.drawRect(x - 2, 105, hanziWidth + 3, font.getHeight() + 2);
                    }
                    g.setColor(0xFFFFFF);
                    g.drawChar(row.charAt(i), x, 107, 20);
                }
            }
        } else if (networked) {
            g.drawString("\u7b49\u5f85\u5176\u4ed6\u73a9\u5bb6...", 88, 90, 17);
        }
        if (System.currentTimeMillis() < messageUntil) {
            g.setColor(0xFF6060);
            g.drawString(message, 88, 126, 17);
        }
        // Each seat's bar is capped at 100%, and the bomb target's name is drawn in yellow.
        if (networked) {
            RoomGame room = midlet.engine.room;
            for (int i = 0; i < room.count; i++) {
                int y = 142 + i * 11;
                g.setColor(i == target ? 0xFFFF00 : 0xFFFFFF);
                g.drawString(room.names[i], 4, y - 2, 20);
                g.drawRect(60, y, 110, 6);
                g.fillRect(60, y, 110 * Math.min(100, room.scores[i]) / 100, 6);
            }
            g.setColor(0xFFFFFF);
            g.drawString("\u70b8\u5f39: " + bombs, 88, 190, 17);
        }
        drawButton(g, "\u786e\u5b9a", 0);
        if (state == 3) {
            drawButton(g, "\u8df3\u8fc7", 136);
        } else if (state == 6) {
            // The right soft label has one text while digits remain or in networked play and
            // another otherwise, matching raceKey's -7: delete a digit, or pause.
            drawButton(g, digits.length() > 0 || networked ? "\u5220\u9664" : "\u6682\u505c", 136);
        }
    }

    private void drawButton(Graphics g, String label, int x) {
        g.setColor(0);
        g.drawRect(x, 188, 41, 20);
        g.setColor(0x11516B);
        g.fillRect(x + 1, 189, 40, 19);
        g.setColor(0xFFFFFF);
        // The label is centred as if it were two characters wide.
        g.drawString(label, x + (40 - 2 * hanziWidth) / 2, 190, 20);
    }
}
