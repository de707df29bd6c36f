import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** A two-seat race; seat 1 is another phone that speaks the lobby protocol. */
public class MultiplayerTest extends Phone {
    /**
     * Bo's player ID as the server issued it; every later request made for Bo carries it as pID.
     */
    private String bo;

    /** Ann creates r1, Bo joins, Ann starts: Ann's race on seat 0. */
    private PlayCanvas startRace() throws Exception {
        serve(false);
        MainCanvas m = login("Ann");
        m.keyPressed(-6);
        shown(TextBox.class).setString("r1");
        press("\u786e\u5b9a");
        waitFor("the room", () -> m.state == 7);
        // The reply's fields are split on backticks, and the second field is the new player's ID.
        bo = ask("new?name=Bo&aID=0").split("`")[1];
        ask("joinroom?rID=r1&pID=" + bo);
        // Bo joins on the server only, so the test waits until Ann's side has seen the second seat
        // before pressing start.
        waitFor("Bo's seat", () -> m.playerCount == 2);
        m.keyPressed(-6);
        PlayCanvas race = shown(PlayCanvas.class);
        assertTrue(race.networked);
        // Starting a networked race marks the trial as used in the license store.
        assertTrue(LicenseStore.hasTried());
        return race;
    }

    @Test
    public void bombsProgressRankingAndBackToTheLobby() throws Exception {
        final PlayCanvas race = startRace();
        final RoomGame room = midlet.engine.room;
        assertEquals(2, room.count);
        // Ann types two hanzi first, so that Bo's bomb has progress to take back.
        RaceTest.type(race, race.text.charAt(0));
        RaceTest.type(race, race.text.charAt(1));
        // Bo reports progress 10 and one bomb; after it arrives Ann's typed count falls from 2 to
        // 1, and seat 1's score reads 10.
        ask("qgame?pID=" + bo + "&rID=r1&f=0&d=10&t=5&b=1&bp=0");
        waitFor("Bo's bomb", () -> room.frame == 1);
        assertEquals(1, race.typed);
        assertEquals(10, room.scores[1]);
        // Key '0' fires Ann's bomb; the room's bonus drops to 0 once the request carrying it has
        // gone out.
        race.keyPressed('0');
        waitFor("Ann's bomb sent", () -> room.bonus == 0);
        // Bo's next poll must return the room as the server now holds it, with Bo's progress and
        // time first and Ann's entry last.
        assertTrue(ask("qgame?pID=" + bo + "&rID=r1&f=0&d=20&t=9").endsWith("`Bo`20`9``0`0``0`0`1`0`Ann`1`1"));
        // Typing resumes from race.typed rather than from 0, because the bomb moved the position
        // back.
        while (race.typed < race.text.length()) {
            RaceTest.type(race, race.text.charAt(race.typed));
        }
        waitFor("Ann's finish sent", () -> room.sent);
        // Bo finishes only after Ann's finish is sent, with time 900, so Ann is ranked first and
        // Bo second.
        ask("qgame?pID=" + bo + "&rID=r1&f=1&d=100&t=900");
        waitFor("the results", () -> race.state == 8);
        assertEquals(2, room.rankedCount);
        // rankedNames is read from index 1, so index 1 holds the winner.
        assertEquals("Ann", room.rankedNames[1]);
        assertEquals("Bo", room.rankedNames[2]);
        race.keyPressed(-6);
        waitFor("the lobby", () -> current() instanceof MainCanvas && ((MainCanvas) current()).state == 3);
    }

    @Test
    public void lostConnectionShowsTheErrorThenTheTitle() throws Exception {
        PlayCanvas race = startRace();
        server.stop();
        waitFor("the lost connection", () -> race.state == 11);
        // From the error screen the soft key leads to the title menu, not back to the lobby.
        race.keyPressed(-6);
        shown(GameMenuCanvas.class);
    }
}
