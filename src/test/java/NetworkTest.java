import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Score upload, ads and the rewards code against the stand-in server. */
public class NetworkTest extends Phone {
    /** The trial race of level 1 typed to its end and a name given for the record. */
    private PlayCanvas uploadRecord() throws Exception {
        // The race is typed one hanzi at a time through the same key presses a player would make.
        PlayCanvas race = trialRace();
        for (int i = 0; i < race.text.length(); i++) {
            RaceTest.type(race, race.text.charAt(i));
        }
        // Finishing the text leads to the record screen; the soft key opens the name box.
        race.keyPressed(-6);
        shown(TextBox.class).setString("Tom");
        press("\u786e\u5b9a");
        return race;
    }

    @Test
    public void uploadShowsTheRankTheServerComputed() throws Exception {
        serve(false);
        // Seeds the server with a record for another player whose score is 0, so that Tom's upload
        // has someone to compare against.
        ask("score?name=Fast&score=0&aID=0&ln=0");
        PlayCanvas race = uploadRecord();
        waitFor("the rank", () -> race.state == 10);
        // With the seeded score of 0, a race that took longer than 0 seconds ranks Tom second; if
        // elapsedSeconds is 0, the tie ranks him first.
        assertEquals(race.elapsedSeconds > 0 ? 2 : 1, race.rankPosition);
        race.keyPressed(-6);
        // Leaving the rank screen moves the race to state 12.
        assertEquals(12, race.state);
    }

    @Test
    public void uploadWithAnAdShowsTheAdFormThenTheRank() throws Exception {
        // With ads on, the server answers the upload with an advertisement before it sends the
        // rank.
        serve(true);
        PlayCanvas race = uploadRecord();
        shown("Advertisement");
        // The race sits in state 100 while the ad form is up, and the promotion image has already
        // been loaded.
        assertEquals(100, race.state);
        assertNotNull(midlet.engine.promoImage);
        // The upload's engine must have stopped before the ad is confirmed, so that confirming
        // starts the rank request on an idle engine.
        waitFor("the upload's engine to stop", () -> midlet.engine.finished);
        press("\u786e\u5b9a");
        waitFor("the rank", () -> race.state == 10 && race.rankPosition == 1);
        // The ad is counted on the server under the key "7", and only once.
        waitFor("the ad counted", () -> Integer.valueOf(1).equals(server.adCounts.get("7")));
    }

    @Test
    public void loginAdCountsAndReachesTheLobbyOrAsksToBrowse() throws Exception {
        serve(true);
        MainCanvas m = lobby();
        // The first login has no saved name, so enterName types it in.
        enterName(m, "Ann");
        shown("Advertisement");
        // The login's ad puts the lobby in state 30; confirming it goes on to the lobby in state
        // 3.
        assertEquals(30, m.state);
        press("\u786e\u5b9a");
        waitFor("the lobby", () -> m.state == 3);
        assertEquals(Integer.valueOf(1), server.adCounts.get("7"));

        // The second visit finds the name saved, so enterName skips the text box and goes straight
        // to login.
        MainCanvas again = lobby();
        enterName(again, "Ann");
        shown("Advertisement");
        java.util.List<String> urls = new java.util.Vector<String>();
        // Every text the emulator reports as a message is captured, so the test can tell whether a
        // browser request was made.
        org.microemu.app.ui.Message.addListener((level, title, text, thrown) -> urls.add(text));
        press("\u6d4f\u89c8");
        // The other command on the ad asks a question first (state 31); the right soft key
        // declines it and the login goes on to the lobby.
        assertEquals(31, again.state);
        again.keyPressed(-7);
        waitFor("the lobby", () -> again.state == 3);
        assertEquals("no browser request before the question is answered", 0, urls.size());
    }

    @Test
    public void rewardsGetAPromotionCodeAndKeepIt() throws Exception {
        serve(false);
        String code = null;
        // Two visits to the rewards page check that the code from the first visit is kept, not
        // replaced by a new one.
        for (int visit = 0; visit < 2; visit++) {
            midlet.showMenuAtState();
            MainCanvas m = shown(MainCanvas.class);
            // The menu opens at state 18; the soft key requests the promotion, and the reply is
            // shown in state 19.
            assertEquals(18, m.state);
            m.keyPressed(-6);
            waitFor("the promotion", () -> m.state == 19);
            String shown = midlet.engine.promoResponse[0];
            // On the first visit any code is accepted; on the second it must equal the first one.
            assertEquals(code == null ? shown : code, shown);
            code = shown;
            final String line = "CODE:" + code;
            // The code is drawn as the last line of the wrapped page.
            waitFor("the code drawn", () -> line.equals(m.lines.lastElement()));
            if (visit == 0) {
                // A word wider than a line is cut, and no character of the text is lost.
                String text = "\u8bf7\u767b\u9646 wapportalexamplepromotionpagewithaverylongaddress \u9886\u5956";
                // Wrapping runs on its own thread with a five-second join, so a wrap that never
                // ends fails the test instead of hanging it.
                Thread wrap = new Thread(() -> m.wrapMessage(text, "1"));
                wrap.start();
                wrap.join(5000);
                assertFalse("wrapping ends", wrap.isAlive());
                // Joining every line but the last must give back the whole text, so the long word
                // is split across lines and no character is lost.
                assertEquals(text, String.join("", m.lines.subList(0, m.lines.size() - 1)));
            }
            m.keyPressed(-7);
        }
    }
}
