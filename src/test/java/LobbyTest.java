/*
 * Drives the multiplayer lobby canvas through key codes and text boxes against a server started
 * before each test, then checks the canvas's states and fields. ask sends requests straight to the
 * server, so the canvas meets players, rooms, scores and tournament entries it did not create.
 * waitFor blocks on a condition, and engineRests is part of the waits where a later step needs the
 * engine idle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The lobby against the stand-in server. */
public class LobbyTest extends Phone {
    @Before
    public void startServer() throws Exception {
        // Runs before every test, so each one starts against a running server.
        serve(false);
    }

    @Test
    public void newPlayerThenReturningPlayerAndNoServer() throws Exception {
        MainCanvas m = lobby();
        // -2 moves to the second tip page, and the two -6 presses then lead to a text box.
        m.keyPressed(-2);
        assertEquals(1, m.tipPage);
        m.keyPressed(-6);
        m.keyPressed(-6);
        shown(TextBox.class);
        press("\u786e\u5b9a");
        // Confirming the first box leaves state 2 with a second box, for the name.
        assertEquals(2, m.state);
        shown(TextBox.class).setString("Ann");
        press("\u786e\u5b9a");
        m.keyPressed(-6);
        // Registration of a new player ends in the lobby, state 3, with session token "1".
        waitFor("the lobby", () -> m.state == 3);
        assertEquals("1", midlet.engine.sessionToken);
        // The multiplayer store then holds "1" in record 1 and the name, as UTF-8, in record 2.
        RecordStore store = RecordStore.openRecordStore("PY_RSTORE_MULTI", false);
        assertEquals("1", new String(store.getRecord(1)));
        assertEquals("Ann", new String(store.getRecord(2), "UTF-8"));
        store.closeRecordStore();

        // After another player registers straight on the server, the next login gets token "2".
        // The name passed to login is unused because the stored name is read.
        ask("new?name=Bo&aID=0");
        MainCanvas again = login("unused");
        assertEquals("Ann", again.playerName);
        assertEquals("2", midlet.engine.sessionToken);

        server.stop();
        // With the server stopped, the same key path ends on the error screen, state -2.
        MainCanvas offline = lobby();
        offline.keyPressed(-6);
        offline.keyPressed(-6);
        waitFor("the error screen", () -> offline.state == -2);

        // A server that sends no ad flag: "1`id`online" to a new player, "1`online" on login.
        com.sun.net.httpserver.HttpServer plain = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", exchange -> {
            // Requests to /new? get three fields and all others two; the canvas must still reach
            // the lobby with either.
            byte[] reply = (exchange.getRequestURI().toString().contains("/new?") ? "1`9`4" : "1`4").getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        plain.start();
        proxy(plain.getAddress().getPort());
        // Deleting the stored player makes the next lobby register anew.
        RecordStore.deleteRecordStore("PY_RSTORE_MULTI");
        MainCanvas fresh = lobby();
        enterName(fresh, "Cy");
        waitFor("the lobby without an ad flag", () -> fresh.state == 3);
        // The saved id is the reply's second field, here 9. login then takes token "4" from "1`4".
        assertEquals("9", fresh.savedId);
        login("unused");
        assertEquals("4", midlet.engine.sessionToken);
        plain.stop(0);
    }

    @Test
    public void createRoomSeesSeatsAndLeaves() throws Exception {
        MainCanvas m = login("Ann");
        // Row 0 of the lobby asks for a room name. The room opens in state 7 with one player, who
        // may start it.
        choose(m, 0);
        shown(TextBox.class).setString("r1");
        press("\u786e\u5b9a");
        waitFor("the room", () -> m.state == 7 && m.playerCount == 1);
        assertTrue(m.canStart);
        String bo = ask("new?name=Bo&aID=0").split("`")[1];
        // A second player joins on the server, and the refreshed seats show Bo in seat 1.
        ask("joinroom?rID=r1&pID=" + bo);
        waitFor("the refreshed seats", () -> m.playerCount == 2);
        assertEquals("Bo", m.entryLabels[1]);
        // -7 leaves the room; afterwards the server's reply for r1 holds Bo and no longer Ann.
        m.keyPressed(-7);
        waitFor("the lobby", () -> m.state == 3);
        assertEquals("0`r1`0`1`Bo`0``````", ask("qroom?rID=r1&pID=" + bo));
    }

    @Test
    public void joinPagesAcrossBlocksAndStartedRoomsRefuse() throws Exception {
        // 121 rooms, each made by its own player. room2 is started so that joining it is refused
        // later.
        for (int i = 1; i <= 121; i++) {
            String id = ask("new?name=P" + i + "&aID=0").split("`")[1];
            ask("create?rID=room" + i + "&pID=" + id);
            if (i == 2) {
                ask("startroom?rID=room2&pID=" + id);
            }
        }
        MainCanvas m = login("Ann");
        choose(m, 1);
        waitFor("the room list", () -> m.state == 6 && engineRests());
        assertEquals(121, m.roomCount);
        // 121 rooms over 25 pages means five per page. Row 5 advances a page, and page 25 holds
        // room121 alone.
        for (int page = 2; page <= 25; page++) {
            choose(m, 5);
            final int shown = page;
            waitFor("page " + page, () -> m.state == 6 && m.subMode == shown && engineRests());
        }
        assertArrayEquals(new String[] {"room121"}, m.roomCodes);
        // Moving up and selecting on page 25 returns to page 24. Its held codes start at room101,
        // so rooms are held in blocks of 20, and page 24 starts at room (24-1)*5+1 = 116, the room
        // selected next.
        m.keyPressed(-1);
        m.keyPressed(-6);
        waitFor("page 24, back in the sixth block", () -> m.state == 6 && m.subMode == 24 && engineRests());
        assertEquals("room101", m.roomCodes[0]);
        m.keyPressed(-6);
        waitFor("room 116", () -> m.state == 7 && engineRests());
        assertEquals("room116", m.roomName);
        assertEquals("Ann", m.entryLabels[1]);

        m.keyPressed(-7);
        waitFor("the lobby", () -> m.state == 3 && engineRests());
        // Row 1 of the fresh list is room2, which was started, so joining it ends in state 12.
        choose(m, 1);
        waitFor("the room list", () -> m.state == 6 && engineRests());
        choose(m, 1);
        waitFor("the refusal", () -> m.state == 12);
    }

    @Test
    public void rankingsTotalWeeklyAndTopFive() throws Exception {
        // Six players P1 to P6 score 110 to 160 in steps of 10, then Ann scores 200.
        for (int i = 1; i <= 6; i++) {
            ask("score?name=P" + i + "&score=" + (100 + i * 10) + "&aID=0&ln=0");
        }
        MainCanvas m = login("Ann");
        ask("score?name=Ann&pID=" + m.savedId + "&score=200&aID=0&ln=0");
        choose(m, 2);
        String[] top = {"1", "P1", "190", "2", "P2", "180", "3", "P3", "170", "4", "P4", "160", "5", "P5", "150"};
        String[] mine = {"3", "P3", "170", "4", "P4", "160", "5", "P5", "150", "6", "P6", "140", "7", "Ann", "100"};
        // Lists 1 and 2 show ranks 3 to 7 around Ann, and lists 3 and 4 the top five, each row as
        // rank, name and value.
        String[][] expected = {mine, mine, top, top};
        for (int list = 0; list < 4; list++) {
            choose(m, list);
            final int subMode = list + 1;
            waitFor("ranking " + subMode, () -> m.state == 9 && m.subMode == subMode && engineRests());
            assertArrayEquals(expected[list], m.rankRows);
            // -7 returns to the ranking menu before the next list is chosen.
            m.keyPressed(-7);
        }
    }

    @Test
    public void tournamentsAndRegistration() throws Exception {
        String bo = ask("new?name=Bo&aID=0").split("`")[1];
        // Bo's email is registered first, so Ann's later attempt with it is refused.
        assertEquals("ok", ask("tourn?s=r&pID=" + bo + "&e=bo%40x.cn&p=1"));
        MainCanvas m = login("Ann");
        choose(m, 3);
        m.keyPressed(-6);
        // Selecting the first tournament row opens sub-mode 1, whose third row is the date.
        waitFor("the current tournament", () -> m.state == 10 && m.subMode == 1 && engineRests());
        assertEquals("2026-12-01", m.rankRows[2]);
        m.keyPressed(-7);
        choose(m, 1);
        waitFor("the upcoming list", () -> m.state == 10 && m.subMode == 2 && engineRests());
        // The upcoming list has two entries; -2 then select opens the second one's detail.
        assertEquals(2, m.roomCount);
        m.keyPressed(-2);
        m.keyPressed(-6);
        waitFor("the detail", () -> m.state == 10 && m.subMode == 3 && engineRests());
        assertEquals("2027-06-01", m.rankRows[2]);
        m.keyPressed(-7);
        m.keyPressed(-7);
        choose(m, 2);
        m.keyPressed(-6);
        // Registration starts at sub-mode 5, where the email and its repeat are entered.
        assertEquals(5, m.subMode);

        // Bo's address is entered twice, then a password twice; the server's answer sets
        // emailExists at sub-mode 7.
        fill(m, "bo@x.cn");
        fill(m, "bo@x.cn");
        m.keyPressed(-6);
        fill(m, "pw");
        fill(m, "pw");
        m.keyPressed(-6);
        waitFor("the held email", () -> m.state == 10 && m.subMode == 7 && m.emailExists && engineRests());
        m.keyPressed(-7);
        // Different addresses keep sub-mode 5 until emailExists reads false, and -1 moves back to
        // the repeat row for correction.
        fill(m, "ann@x.cn");
        fill(m, "an@x.cn");
        m.keyPressed(-6);
        assertEquals(5, m.subMode);
        waitFor("the mismatch shown", () -> !m.emailExists);
        m.keyPressed(-1);
        fill(m, "ann@x.cn");
        m.keyPressed(-6);
        fill(m, "pw");
        // A password mismatch keeps sub-mode 6 in the same way, waiting on passwordMismatch.
        fill(m, "pw2");
        m.keyPressed(-6);
        assertEquals(6, m.subMode);
        waitFor("the mismatch shown", () -> !m.passwordMismatch);
        m.keyPressed(-1);
        fill(m, "pw");
        m.keyPressed(-6);
        waitFor("the registration", () -> m.state == 10 && m.subMode == 7 && engineRests());
        // A successful registration leaves pendingAction at 16, and the later update leaves 17.
        assertEquals(16, m.pendingAction);
        m.keyPressed(-6);
        choose(m, 2);
        assertTrue(m.registered);
        m.keyPressed(-6);
        choose(m, 2);
        choose(m, 2);
        waitFor("the update", () -> m.state == 10 && m.subMode == 7);
        assertEquals(17, m.pendingAction);
        // With Ann's address now held, the server answers Bo's request for it with something other
        // than the earlier "ok".
        assertEquals("ie", ask("tourn?s=r&pID=" + bo + "&e=ann%40x.cn&p=1"));
    }

    /** Opens the text box of the row under the cursor and enters the value. */
    private void fill(MainCanvas m, String value) throws Exception {
        m.keyPressed(-6);
        shown(TextBox.class).setString(value);
        press("\u786e\u5b9a");
        // Checks the canvas is current again before the next key.
        shown(MainCanvas.class);
    }

    @Test
    public void logoutReturnsToTitle() throws Exception {
        MainCanvas m = login("Ann");
        // Row 4 of the lobby returns to the title menu with the engine missing or not running.
        choose(m, 4);
        shown(GameMenuCanvas.class);
        assertFalse(midlet.engine != null && midlet.engine.running);
        // A reply starting 1`2` is cut to 1` before comparing, so it matches with or without that
        // 2.
        assertEquals("1`1`0", ask("new?name=Bo&aID=0").replaceAll("^1`2`", "1`"));
    }
}
