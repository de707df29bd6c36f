/*
 * Walks the title menu the way a user would, with the directional and soft keys: single play on an
 * unverified copy, the multiplayer tip, the buy menu and its verification, the settings, help,
 * ranking, and exit. Each test reaches a screen by key presses counted from the menu's starting
 * item, then checks the menu's screen number, the displayed form's title, or what the action left
 * behind: SMS sent through the emulator, license state, sound flag, or the score store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The title menu, from the splash on. */
public class TitleMenuTest extends Phone {

    private GameMenuCanvas menu() throws Exception {
        // Waits for the title canvas, so each call also checks that the menu is the current screen
        // again.
        return shown(GameMenuCanvas.class);
    }

    @Test
    public void singlePlayUnverifiedOffersSmsOrTrial() throws Exception {
        menu().keyPressed(-6);
        // Single play on an unverified copy first asks to buy.
        shown("\u8d2d\u4e70\u6e38\u620f");
        press("\u786e\u5b9a");
        shown("\u8d2d\u4e70\u8bf4\u660e");
        // The size is taken before pressing, so the check reads exactly the message this press
        // sent.
        int sent = org.microemu.cldc.sms.Connection.SENT.size();
        press("\u786e\u5b9a");
        // Confirming the purchase sends one SMS to the number and body shown here and returns to
        // the title.
        assertEquals("+86555000000001 7", org.microemu.cldc.sms.Connection.SENT.get(sent));
        GameMenuCanvas title = menu();
        title.keyPressed(-6);
        shown("\u8d2d\u4e70\u6e38\u620f");
        // Cancelling the buy prompt starts the trial race offline, in its opening state 0.
        press("\u53d6\u6d88");
        PlayCanvas race = shown(PlayCanvas.class);
        assertFalse(race.networked);
        assertEquals(0, race.state);
        java.lang.reflect.Field worker = GameMenuCanvas.class.getDeclaredField("worker");
        worker.setAccessible(true);
        Thread started = (Thread) worker.get(title);
        // The title's worker thread must end once the game has started, rather than keep running
        // behind it.
        waitFor("the title's worker to end with the game started", () -> !started.isAlive());
    }

    @Test
    public void multiplayerFirstTryOpensLobbyThenAsksToBuy() throws Exception {
        // Right moves the selection to multiplayer.
        menu().keyPressed(-4);
        menu().keyPressed(-6);
        shown("\u63d0\u793a\u4fe1\u606f");
        press("\u786e\u5b9a");
        PlayCanvas race = shown(PlayCanvas.class);
        assertTrue(race.networked);
        race.keyPressed(-6);
        // The first networked start lands on the lobby's tip page, state 0.
        assertEquals(0, shown(MainCanvas.class).state);

        // With the trial used and a license activated, the title's next multiplayer choice goes
        // through the tip again.
        LicenseStore.activateLicense();
        midlet.showTitle();
        menu().keyPressed(-6);
        shown("\u63d0\u793a\u4fe1\u606f");
        // Cancelling the tip returns to the menu without sending anything.
        press("\u53d6\u6d88");
        menu().keyPressed(-6);
        shown("\u63d0\u793a\u4fe1\u606f");
        int sent = org.microemu.cldc.sms.Connection.SENT.size();
        press("\u786e\u5b9a");
        // Confirming the tip this time sends exactly one SMS instead of opening the lobby.
        assertEquals(sent + 1, org.microemu.cldc.sms.Connection.SENT.size());
    }

    @Test
    public void buyMenuHelpQuickBuyAndRefusedCode() throws Exception {
        GameMenuCanvas menu = menu();
        menu.keyPressed(-4);
        menu.keyPressed(-4);
        menu.keyPressed(-6);
        // The third item opens the buy menu, screen 6.
        assertEquals(6, menu.screen);
        menu.keyPressed(-4);
        menu.keyPressed(-4);
        menu.keyPressed(-6);
        shown("\u6e38\u620f\u9a8c\u8bc1");
        press("\u786e\u5b9a");
        // Confirming the verification form moves on to code entry, screen 10.
        assertEquals(10, menu.screen);
        ((TextField) ((Form) current()).get(0)).setString("123456");
        // A code the game does not accept leads to the refusal on screen 12, and the copy stays
        // unverified.
        press("\u786e\u5b9a");
        waitFor("the refusal", () -> menu.screen == 12);
        assertEquals("\u9a8c\u8bc1\u7801\u6709\u8bef\u8bf7\u91cd\u65b0\u8f93\u5165", menu.message);
        assertFalse(LicenseStore.isVerified());
        // Left dismisses the refusal.
        menu.keyPressed(-3);

        // After going back, the same two-right path reopens the buy menu, and four more rights
        // reach its help entry.
        menu.keyPressed(-7);
        menu.keyPressed(-4);
        menu.keyPressed(-4);
        menu.keyPressed(-6);
        menu.keyPressed(-4);
        menu.keyPressed(-4);
        menu.keyPressed(-4);
        menu.keyPressed(-4);
        menu.keyPressed(-6);
        shown("\u4e70\u9a8c\u8bc1\u7801\u5e2e\u52a9");
        press("\u786e\u5b9a");
        // Confirming the help form returns to the buy menu, not the title.
        assertEquals(6, menu.screen);
        menu.keyPressed(-4);
        menu.keyPressed(-4);
        menu.keyPressed(-6);
        shown("\u5feb\u901f\u8d2d\u4e70\u8bf4\u660e");
        press("\u786e\u5b9a");
        // Confirming the quick-buy form ends the MIDlet, which clears the title screen.
        assertNull(midlet.messageScreen);
    }

    @Test
    public void soundOffAndClearRanking() throws Exception {
        GameMenuCanvas menu = menu();
        for (int i = 0; i < 3; i++) {
            menu.keyPressed(-4);
        }
        // The fourth item opens the settings; the key presses that follow switch sound off.
        menu.keyPressed(-6);
        menu.keyPressed(-6);
        menu.keyPressed(-4);
        menu.keyPressed(-6);
        assertFalse(midlet.isSoundOn());

        // Creates the score store so that the clear-ranking path has something to delete.
        javax.microedition.rms.RecordStore.openRecordStore("ScoreRecode", true).closeRecordStore();
        menu.keyPressed(-6);
        menu.keyPressed(-4);
        menu.keyPressed(-6);
        menu.keyPressed(-4);
        menu.keyPressed(-6);
        // The clear-ranking choice deletes the whole store, not just its records.
        assertFalse(storeExists("ScoreRecode"));
    }

    @Test
    public void helpFormReturnsToMenu() throws Exception {
        GameMenuCanvas menu = menu();
        for (int i = 0; i < 4; i++) {
            menu.keyPressed(-4);
        }
        menu.keyPressed(-6);
        // The fifth item opens the help form; confirming it returns to the same menu instance on
        // screen 0.
        shown("\u6e38\u620f\u5e2e\u52a9");
        press("\u786e\u5b9a");
        assertEquals(0, menu.screen);
        assertEquals(menu, shown(GameMenuCanvas.class));
    }

    @Test
    public void rankingPagesTwelveStages() throws Exception {
        GameMenuCanvas menu = menu();
        // Left twice wraps the selection backwards to the ranking item.
        menu.keyPressed(-3);
        menu.keyPressed(-3);
        menu.keyPressed(-6);
        waitFor("the ranking", () -> menu.screen == 4);
        menu.keyPressed(-3);
        // Thirteen down presses, one more than the twelve stages, followed by an up, page through
        // the ranking without failing; the right soft key then returns to screen 0.
        for (int i = 0; i < 13; i++) {
            menu.keyPressed(-2);
        }
        menu.keyPressed(-1);
        menu.keyPressed(-7);
        assertEquals(0, menu.screen);
    }

    @Test
    public void rightKeyExits() throws Exception {
        // The right soft key on the title exits the MIDlet.
        menu().keyPressed(-7);
        assertNull(midlet.messageScreen);
    }
}
