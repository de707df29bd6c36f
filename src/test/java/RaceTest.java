/*
 * Tests the single-player race: typing hanzi by T9 pinyin, the pause menu, saving on exit and
 * resuming, and the record table. The helper type enters one hanzi through the race's own key
 * handling and reads the candidate arrays the race keeps. stage reads the raw rows of one stage
 * out of the ScoreRecode record store, so each test can check what the game wrote. Tests begin
 * with trialRace, which starts the level-1 trial.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The single-player race, its pause menu, and the rules they rest on. */
public class RaceTest extends Phone {

    /** Types one hanzi as a player does: its pinyin's T9 digits, '*' to the syllable, right to the hanzi, select. */
    static void type(PlayCanvas race, char hanzi) {
        // The pinyin comes from the race's own table, so the helper follows whatever syllable the
        // game expects for this hanzi.
        String pinyin = race.pinyinOf(hanzi);
        for (int i = 0; i < pinyin.length(); i++) {
            // Each letter maps to its phone keypad digit through its offset from 'a'; for example
            // 'j' is offset 9, which gives '5', and 'i' is offset 8, which gives '4'.
            race.keyPressed("22233344455566677778889999".charAt(pinyin.charAt(i) - 'a'));
        }
        // '*' steps through the syllables that match the digits until the wanted pinyin is
        // current; the loop would not end if the pinyin were not among them.
        while (!race.syllables[race.candidates[race.candidate]].equals(pinyin)) {
            race.keyPressed('*');
        }
        // Right moves across the syllable's hanzi until the wanted one is at hanziIndex.
        while (race.syllableHanzi[race.candidates[race.candidate]].charAt(race.hanziIndex) != hanzi) {
            race.keyPressed(-4);
        }
        // Select commits that hanzi to the race.
        race.keyPressed(-5);
    }

    /**
     * Each stage owns six records, alternating time and name for three entries, and record IDs
     * start at 1, so stage s uses IDs 6s+1 to 6s+6; stage 11, for example, uses 67 to 72.
     */
    private static String[] stage(int stage) throws Exception {
        RecordStore store = RecordStore.openRecordStore("ScoreRecode", false);
        String[] rows = new String[6];
        for (int i = 0; i < 6; i++) {
            rows[i] = new String(store.getRecord(stage * 6 + i + 1), "UTF-8");
        }
        store.closeRecordStore();
        return rows;
    }

    @Test
    public void trialLevelRecordNameUploadFailureThenQuickBuy() throws Exception {
        // With no server listening, the upload fails at once and the rank comes back as 0.
        noServer();
        PlayCanvas race = trialRace();
        for (int i = 0; i < race.text.length(); i++) {
            type(race, race.text.charAt(i));
        }
        assertEquals(3, race.state);
        race.keyPressed(-6);
        TextBox name = shown(TextBox.class);
        // Confirming an empty name keeps the same text box on screen, so a name is required.
        press("\u786e\u5b9a");
        assertSame(name, current());
        name.setString("Tom");
        press("\u786e\u5b9a");
        waitFor("the upload's answer", () -> race.state == 10);
        assertEquals(0, race.rankPosition);
        // Row 1 of stage 0 is the name of its fastest entry, now Tom.
        assertEquals("Tom", stage(0)[1]);
        race.keyPressed(-6);
        assertEquals(12, race.state);
        // From state 12 the next soft-key press offers the quick-buy form, because this was a
        // trial.
        race.keyPressed(-6);
        shown("\u5feb\u901f\u8d2d\u4e70\u8bf4\u660e");
    }

    @Test
    public void pauseContinueAndRewards() throws Exception {
        PlayCanvas race = trialRace();
        // State 6 is the running race; the right soft key pauses it (state 7), and the left one
        // continues it.
        assertEquals(6, race.state);
        race.keyPressed(-7);
        assertEquals(7, race.state);
        race.keyPressed(-6);
        assertEquals(6, race.state);
        race.keyPressed(-7);
        race.keyPressed(-2);
        race.keyPressed(-6);
        // The pause menu's second row opens the rewards page, at the same state 18 the rewards
        // test starts from.
        assertEquals(18, shown(MainCanvas.class).state);
    }

    @Test
    public void exitMidRaceSavesAndContinueResumesPaused() throws Exception {
        PlayCanvas race = trialRace();
        type(race, race.text.charAt(0));
        race.keyPressed(-7);
        // Up then confirm on the pause menu exits, which saves the race and drops the game screen.
        race.keyPressed(-1);
        race.keyPressed(-6);
        assertNull(midlet.gameScreen);

        // The restarted MIDlet reuses the record stores that the exit wrote to.
        restart();
        midlet.messageScreen.keyPressed(-6);
        PlayCanvas resumed = shown(PlayCanvas.class);
        // The saved race comes back paused, with the one hanzi already typed.
        assertEquals(7, resumed.state);
        assertEquals(1, resumed.typed);
        resumed.keyPressed(-6);
        assertEquals(6, resumed.state);
        // Continuing the resumed race removes the saved game.
        assertFalse(midlet.hasSavedGame());
    }

    @Test
    public void t9CandidatesStarStepsAndWrongHanziClears() throws Exception {
        PlayCanvas race = trialRace();
        // Keys 5 and 4 match both ji and li; '1' between them leaves those two candidates.
        race.keyPressed('5');
        race.keyPressed('1');
        race.keyPressed('4');
        assertEquals(2, race.candidates.length);
        assertEquals("ji", race.syllables[race.candidates[race.candidate]]);
        race.keyPressed('*');
        assertEquals("li", race.syllables[race.candidates[race.candidate]]);
        race.keyPressed('*');
        // '*' wraps from the last candidate back to the first.
        assertEquals("ji", race.syllables[race.candidates[race.candidate]]);
        // The first right-soft-key press clears the pending input; after that, the right soft key
        // leads to the pause menu (state 7).
        race.keyPressed(-7);
        assertEquals(0, race.candidates.length);
        race.keyPressed(-7);
        race.keyPressed(-7);
        assertEquals(7, race.state);
        race.keyPressed(-6);

        race.keyPressed('9');
        race.keyPressed('6');
        // Left picks a hanzi other than the text's next one; selecting it counts nothing and
        // clears the input.
        race.keyPressed(-3);
        race.keyPressed(-5);
        assertEquals(0, race.typed);
        assertEquals(0, race.candidates.length);
        type(race, race.text.charAt(0));
        assertEquals(1, race.typed);
    }

    @Test
    public void recordsGoIntoTheirStageInTimeOrder() throws Exception {
        PlayCanvas race = trialRace();
        // Inserting 150 and 100 puts them in time order around Jack's 120, and 500, slower than
        // the three kept entries, is left out.
        race.insertRecord(11, 150, "A");
        race.insertRecord(11, 100, "B");
        race.insertRecord(11, 500, "C");
        assertEquals(2, race.findRecordRow(11, 120));
        assertArrayEquals(new String[] {"100", "B", "120", "Jack", "150", "A"}, stage(11));
        // Stage 10 keeps its own rows, so an insert touches only the stage it is given.
        assertArrayEquals(new String[] {"120", "Jack", "180", "Sega", "300", "Jeson"}, stage(10));
    }
}
