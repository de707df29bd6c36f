/*
 * Runs a background thread that drives a lobby, room and score client over HTTP, choosing each
 * action from the numeric state field that other screens set before or while the loop runs. Each
 * handled state makes at most one call to request, which returns the reply split into a String
 * array or a short error code, and checkResponse turns those codes into a failure count. Replies
 * go to the menu screen, the game screen or the RoomGame in room. Many cases then park the loop in
 * state 12, which no case handles, so it idles until another state is assigned. Player id and name
 * persist in one record store and a promotion code in another, and promotion images are fetched
 * into a byte buffer and decoded into promoImage.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so start can hand the session itself to a new thread. Every field below is
 * shared between that thread and the screens that read results or write state.
 */
public final class ServerSession implements Runnable
{
    /**
     * Owning midlet, through which the loop reaches menuScreen, gameScreen, engine and stage.
     */
    private final Pinyin midlet;
    /**
     * Time in ms when the previous loop pass ended; the pacing step at the bottom of the loop
     * measures against it.
     */
    private long lastPass;
    /**
     * Milliseconds gathered since the last poll in states 2 and 8. A poll fires once it exceeds
     * 6000, and the value is then reset to zero.
     */
    private int sinceRefresh;
    /**
     * Time of the last addition to sinceRefresh, so each pass adds only the time elapsed since
     * then.
     */
    private long lastTick;
    /**
     * Prefix for every request. initPromo replaces it with the promotion host and nothing here
     * sets it back, so later calls to request also go there.
     */
    private String baseUrl;
    /**
     * Kept in fields so closeConnection can release the connection and its stream from any exit of
     * request.
     */
    private StreamConnection connection;
    private InputStream input;
    private Thread thread;
    /**
     * Game state for the current room; state 8 and handleResponse read and update it.
     */
    public RoomGame room;
    /**
     * Cleared when run starts and set once the loop exits, so callers can tell the thread has
     * ended.
     */
    public boolean finished;
    /**
     * Selects what the next loop pass does. Values with no case, such as 12, make a pass do
     * nothing but sleep.
     */
    public short state;
    /**
     * Loop condition of run; cases clear it to end the thread after the current pass.
     */
    public boolean running;
    
    /**
     * Raised by checkResponse for each null or error-code reply. It is reset to zero after good
     * replies in states 1 and 4 and in handleResponse, and states 8 and 11 act once it passes 3.
     */
    public int failCount;
    /**
     * Starts as a one-element array holding an empty string, so readers never see null before the
     * first listing.
     */
    public String[] roomList;
    /**
     * Used only by the leaveroom request in state 9, so it must be assigned from outside before
     * that state runs.
     */
    public String profileId;
    /**
     * Room id sent by leaveroom in state 9. The other room requests use the menu's roomName
     * instead.
     */
    public String roomId;
    /**
     * Taken from new or login replies. No request built in this class sends it.
     */
    public String sessionToken;
    
    /**
     * Raw image bytes from downloadImage; only the first bufferSize bytes are decoded.
     */
    private byte[] downloadBuffer;
    private int bufferSize;
    /**
     * Fixed image URL loaded after a successful promotion fetch in state 13.
     */
    private String promoDataUrl;
    /**
     * Code kept in the saveID store. When it is non-empty, initPromo adds it as the c parameter.
     */
    private String promoCode;
    /**
     * Split reply of the last promotion request; index 0 becomes the new promoCode.
     */
    public String[] promoResponse;
    public Image promoImage;
    /**
     * Path built by initPromo and sent by state 13.
     */
    String promoRequest;
    public String imageDownloadUrl;
    /**
     * Advert id parsed from sign-in or score replies and sent back in the adc request of state 29.
     */
    public int promoId;
    /**
     * Present only while a room is being waited on. State 2 creates it and state 9 drops it.
     */
    Repainter repainter;
    /**
     * Loop flag of the Repainter thread; clearing it makes that thread exit within one 250 ms
     * sleep.
     */
    public boolean repainting;
    /**
     * Set by the Repainter thread as its last step, after repainting turned false.
     */
    public boolean repaintStopped;
    
    /**
     * Leaves state at its default 0, so a thread started without assigning state first signs the
     * player in.
     */
    public ServerSession(final Pinyin midlet) {
        this.baseUrl = "http://lobby.example:8080/";
        this.connection = null;
        this.input = null;
        this.thread = null;
        this.room = new RoomGame();
        this.finished = false;
        this.running = true;
        this.failCount = 0;
        this.roomList = new String[] { "" };
        this.sessionToken = "";
        this.promoDataUrl = "http://promo.example/j2me/promo.png";
        this.promoCode = "";
        this.promoId = 0;
        this.repainting = false;
        this.repaintStopped = false;
        this.midlet = midlet;
    }
    
    // Keeps the menu screen repainting while a room is being waited on.
    final class Repainter implements Runnable {
        Thread thread;
        
        Repainter() {
            this.thread = new Thread(this);
            this.thread.start();
        }
        
        @Override
        public final void run() {
            while (ServerSession.this.repainting) {
                ServerSession.this.midlet.menuScreen.repaint();
                try {
                    Thread.sleep(250L);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            ServerSession.this.repaintStopped = true;
        }
    }
    
    /**
     * Each call starts another thread that runs the same loop over the same fields.
     */
    public final void start() {
        this.running = true;
        (this.thread = new Thread(this)).start();
    }
    
    @Override
    public final void run() {
        this.lastPass = System.currentTimeMillis();
        this.lastTick = this.lastPass;
        this.finished = false;
        while (this.running) {
            switch (this.state) {
                // Signs the player in. An empty PY_RSTORE_MULTI store means no saved id, so the
                // new request registers one; otherwise login sends the saved id.
                case 0: {
                    boolean newPlayer = false;
                    boolean signedIn = false;
                    try {
                        final RecordStore store;
                        if ((store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).getNumRecords() == 0) {
                            newPlayer = true;
                        }
                        else {
                            newPlayer = false;
                        }
                        store.closeRecordStore();
                    }
                    catch (RecordStoreException ex) {}
                    if (newPlayer) {
                        final String[] reply;
                        // Reply layout for new: [0] is "1" on success, [1] is the new player id,
                        // [2] is the session token, and [3] to [8] are the optional advert fields.
                        if ((reply = this.request("new?name=" + this.urlEncode(this.midlet.menuScreen.playerName) + "&aID=" + this.midlet.stage + "&dAd=1&sW=176&sH=220&g=pr"))[0].compareTo("1") == 0) {
                            this.sessionToken = reply[2];
                            try {
                                final RecordStore store;
                                (store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).addRecord((this.midlet.menuScreen.savedId = reply[1].trim()).getBytes(), 0, this.midlet.menuScreen.savedId.getBytes().length);
                                final byte[] nameBytes;
                                store.addRecord(nameBytes = LicenseStore.encode(this.midlet.menuScreen.playerName), 0, nameBytes.length);
                                store.closeRecordStore();
                                signedIn = true;
                            }
                            catch (RecordStoreException ex2) {}
                        }
                        // More than 8 fields are needed because index 8 is read. When reply[3] is
                        // "1", fields 4 to 8 give the advert id, image host, image path, text and
                        // link.
                        if (reply.length > 8 && reply[3].compareTo("1") == 0 && signedIn) {
                            this.promoId = Integer.parseInt(reply[4]);
                            this.imageDownloadUrl = "http://" + reply[5].trim() + "/" + reply[6].trim();
                            this.midlet.menuScreen.advertText = reply[7];
                            this.midlet.menuScreen.gameUrl = reply[8];
                            if (this.imageDownloadUrl.length() > 0) {
                                this.loadPromoImage(this.imageDownloadUrl);
                            }
                            // The advert branch keeps running true and skips onConnectResult; the
                            // menu moves to state 30 and shows the advert instead.
                            this.midlet.menuScreen.state = 30;
                            this.state = 12;
                            this.midlet.menuScreen.showAdvert();
                            break;
                        }
                        // A failed sign-in stops the loop. A one-element reply is an error code
                        // from request, so only in that case is a non-empty error text passed to
                        // the menu.
                        this.running = signedIn;
                        String error;
                        if (!signedIn && reply.length == 1) {
                            error = "网络错误";
                        }
                        else {
                            error = "";
                        }
                        this.midlet.menuScreen.onConnectResult(signedIn, error);
                        this.state = 12;
                        break;
                    }
                    else {
                        final String[] reply;
                        // Login reply layout: [1] is the session token, [2] the advert flag and
                        // [3] to [7] the advert fields. These sit one index lower than in the new
                        // reply because no id comes back.
                        if ((reply = this.request("login?name=" + this.urlEncode(this.midlet.menuScreen.playerName) + "&pID=" + this.midlet.menuScreen.savedId.trim() + "&aID=" + this.midlet.stage + "&dAd=1&sW=176&sH=220&g=pr"))[0].compareTo("1") == 0) {
                            this.sessionToken = reply[1];
                            try {
                                final RecordStore store;
                                // With at least two records, record 2 holds the name and is
                                // overwritten. With a single record, the appended name becomes
                                // record 2.
                                if ((store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).getNumRecords() > 1) {
                                    final byte[] nameBytes;
                                    store.setRecord(2, nameBytes = LicenseStore.encode(this.midlet.menuScreen.playerName), 0, nameBytes.length);
                                }
                                else {
                                    final byte[] nameBytes;
                                    store.addRecord(nameBytes = LicenseStore.encode(this.midlet.menuScreen.playerName), 0, nameBytes.length);
                                }
                                signedIn = true;
                                store.closeRecordStore();
                            }
                            catch (RecordStoreException ex3) {}
                        }
                        // More than 7 fields are needed because index 7 is read.
                        if (reply.length > 7 && reply[2].compareTo("1") == 0 && signedIn) {
                            this.promoId = Integer.parseInt(reply[3]);
                            this.imageDownloadUrl = "http://" + reply[4].trim() + "/" + reply[5].trim();
                            this.midlet.menuScreen.advertText = reply[6];
                            this.midlet.menuScreen.gameUrl = reply[7];
                            if (this.imageDownloadUrl.length() > 0) {
                                this.loadPromoImage(this.imageDownloadUrl);
                            }
                            this.midlet.menuScreen.state = 30;
                            this.state = 12;
                            this.midlet.menuScreen.showAdvert();
                            break;
                        }
                        this.running = signedIn;
                        String error;
                        if (!signedIn && reply.length == 1) {
                            error = "网络错误";
                        }
                        else {
                            error = "";
                        }
                        this.midlet.menuScreen.onConnectResult(signedIn, error);
                        this.state = 12;
                        break;
                    }
                }
                // Creates a room named by the menu. On success the reply goes to handleCreateReply
                // and the loop moves to state 2 to poll it.
                case 1: {
                    try {
                        final String[] reply = this.request("create?rID=" + this.urlEncode(this.midlet.menuScreen.roomName) + "&pID=" + this.midlet.menuScreen.savedId + "&g=pr");
                        if (this.checkResponse(reply)) {
                            this.midlet.menuScreen.handleCreateReply(reply);
                            this.failCount = 0;
                            this.state = 2;
                            break;
                        }
                        // On an error reply the menu's refresh thread is stopped before the error
                        // state is set.
                        this.midlet.menuScreen.stopRefreshThread();
                        this.setConnectionError();
                        break;
                    }
                    catch (Exception ex4) {
                        this.running = false;
                        this.midlet.menuScreen.state = -1;
                        break;
                    }
                }
                // Waits in a room: time since the last pass is added to sinceRefresh, and about
                // every 6 s a qroom poll refreshes the menu. With 50 ms passes, about 120 passes
                // go by between polls.
                case 2: {
                    this.sinceRefresh += (int)(System.currentTimeMillis() - this.lastTick);
                    this.lastTick = System.currentTimeMillis();
                    // The Repainter is created once per wait and dropped in state 9, so repeated
                    // passes here do not start more threads.
                    if (this.repainter == null) {
                        this.repainter = new Repainter();
                        this.repaintStopped = false;
                        this.repainting = true;
                    }
                    if (this.sinceRefresh > 6000) {
                        try {
                            final String[] reply = this.request("qroom?rID=" + this.urlEncode(this.midlet.menuScreen.roomName) + "&pID=" + this.midlet.menuScreen.savedId + "&g=pr");
                            if (this.checkResponse(reply)) {
                                // Replies shorter than 12 fields are ignored rather than treated
                                // as errors, and failCount stays unchanged.
                                if (reply.length >= 12) {
                                    this.midlet.menuScreen.handleRoomReply(reply);
                                }
                            }
                            else {
                                this.setConnectionError();
                            }
                        }
                        catch (Exception ex5) {
                            this.running = false;
                            this.midlet.menuScreen.state = -1;
                        }
                        // Reset even when the poll failed, so the next attempt waits another 6 s.
                        this.sinceRefresh = 0;
                        break;
                    }
                    break;
                }
                // Fetches one page of rooms, with pageOffset selecting the set, keeps it in
                // roomList, and returns to idle on success or failure.
                case 3: {
                    try {
                        final String[] roomList = this.request("listrooms?pID=" + this.midlet.menuScreen.savedId + "&set=" + this.midlet.menuScreen.pageOffset + "&g=pr");
                        if (this.checkResponse(roomList)) {
                            this.roomList = roomList;
                            this.midlet.menuScreen.handleRoomList(roomList);
                        }
                        else {
                            this.setConnectionError();
                        }
                    }
                    catch (Exception ex6) {
                        this.running = false;
                        this.midlet.menuScreen.state = -1;
                    }
                    this.state = 12;
                    break;
                }
                // Joins the named room. A reply starting with "0" means joined, and the loop then
                // polls in state 2. Any other good reply sends both the menu and the loop to state
                // 12.
                case 4: {
                    try {
                        final String[] reply = this.request("joinroom?rID=" + this.urlEncode(this.midlet.menuScreen.roomName) + "&pID=" + this.midlet.menuScreen.savedId + "&g=pr");
                        if (this.checkResponse(reply)) {
                            if (reply[0].compareTo("0") == 0) {
                                this.midlet.menuScreen.handleRoomReply(reply);
                                this.failCount = 0;
                                this.state = 2;
                                break;
                            }
                            this.midlet.menuScreen.state = 12;
                            this.state = 12;
                            break;
                        }
                        else {
                            this.setConnectionError();
                            break;
                        }
                    }
                    catch (Exception ex7) {
                        this.running = false;
                        this.midlet.menuScreen.state = -1;
                        break;
                    }
                }
                // Ranking requests chosen by the menu cursor: 0 and 1 ask for the player's own
                // rank with t or w, and 2 and 3 for the top five. The last argument tells
                // handleRankings which of the four it got. Cursor values outside 0 to 3 send
                // nothing.
                case 6: {
                    try {
                        switch (this.midlet.menuScreen.cursor) {
                            case 0: {
                                this.midlet.menuScreen.handleRankings(this.request("myrank?pID=" + this.midlet.menuScreen.savedId + "&t=" + "t" + "&g=pr"), 1);
                                break;
                            }
                            case 1: {
                                this.midlet.menuScreen.handleRankings(this.request("myrank?pID=" + this.midlet.menuScreen.savedId + "&t=" + "w" + "&g=pr"), 2);
                                break;
                            }
                            case 2: {
                                this.midlet.menuScreen.handleRankings(this.request("top5?t=" + "t" + "&g=pr"), 3);
                                break;
                            }
                            case 3: {
                                this.midlet.menuScreen.handleRankings(this.request("top5?t=" + "w" + "&g=pr"), 4);
                                break;
                            }
                        }
                        this.state = 12;
                        break;
                    }
                    catch (Exception ex8) {
                        this.setConnectionError();
                        break;
                    }
                }
                // Tournament actions keyed by pendingAction 13 to 17, each sending a different s
                // code. Values 16 and 17 also send the URL-encoded email and password. Only 15
                // checks for a "fail" reply before handing it on.
                case 7: {
                    try {
                        switch (this.midlet.menuScreen.pendingAction) {
                            case 13: {
                                this.midlet.menuScreen.handleTournamentData(this.request("tourn?s=" + "c" + "&pID=" + this.midlet.menuScreen.savedId + "&g=pr"));
                                break;
                            }
                            case 14: {
                                this.midlet.menuScreen.handleTournamentData(this.request("tourn?s=" + "u" + "&pID=" + this.midlet.menuScreen.savedId + "&g=pr"));
                                break;
                            }
                            case 15: {
                                String[] reply;
                                if ((reply = this.request("tourn?s=" + "ud" + "&pID=" + this.midlet.menuScreen.savedId + "&tID=" + this.midlet.menuScreen.selectedRoom + "&g=pr"))[0].compareTo("fail") != 0) {
                                    this.midlet.menuScreen.handleTournamentData(reply);
                                    break;
                                }
                                this.setConnectionError();
                                break;
                            }
                            case 16: {
                                this.midlet.menuScreen.handleTournamentData(this.request("tourn?s=" + "r" + "&pID=" + this.midlet.menuScreen.savedId + "&e=" + this.urlEncode(this.midlet.menuScreen.email) + "&p=" + this.urlEncode(this.midlet.menuScreen.password) + "&g=pr"));
                                break;
                            }
                            case 17: {
                                this.midlet.menuScreen.handleTournamentData(this.request("tourn?s=" + "rr" + "&pID=" + this.midlet.menuScreen.savedId + "&e=" + this.urlEncode(this.midlet.menuScreen.email) + "&p=" + this.urlEncode(this.midlet.menuScreen.password) + "&g=pr"));
                                break;
                            }
                        }
                        this.state = 12;
                        break;
                    }
                    catch (Exception ex9) {
                        this.running = false;
                        this.midlet.menuScreen.state = -1;
                        break;
                    }
                }
                // Polls the running game. More than three failed replies end the game and the loop
                // and put the game screen in state 11.
                case 8: {
                    this.sinceRefresh += (int)(System.currentTimeMillis() - this.lastTick);
                    this.lastTick = System.currentTimeMillis();
                    if (this.failCount > 3) {
                        if (this.room != null) {
                            this.room.finished = true;
                        }
                        this.running = false;
                        this.midlet.gameScreen.state = 11;
                    }
                    if (!this.room.finished) {
                        this.sinceRefresh += (int)(System.currentTimeMillis() - this.lastTick);
                        this.lastTick = System.currentTimeMillis();
                        // While the local score is under 100, or once the finishing score has been
                        // sent, polls wait for the 6 s timer. When the score first reaches 100 and
                        // sent is false, the else branch reports it on this pass without waiting.
                        if (this.room.scores[this.room.localIndex] < 100 || this.room.sent) {
                            if (this.sinceRefresh > 6000) {
                                String[] reply;
                                // A pending bonus is attached with b and bp and then cleared, so
                                // each bonus goes out with one request only, even if that request
                                // fails.
                                if (this.room.bonus <= 0) {
                                    reply = this.request("qgame?pID=" + this.room.playerId + "&rID=" + this.urlEncode(this.room.roomId) + "&f=" + this.room.frame + "&d=" + this.room.scores[this.room.localIndex] + "&t=" + this.room.times[this.room.localIndex] + "&g=pr");
                                }
                                else {
                                    reply = this.request("qgame?pID=" + this.room.playerId + "&rID=" + this.urlEncode(this.room.roomId) + "&f=" + this.room.frame + "&d=" + this.room.scores[this.room.localIndex] + "&t=" + this.room.times[this.room.localIndex] + "&g=pr" + "&b=" + this.room.bonus + "&bp=" + this.room.bonusText);
                                    this.room.bonus = 0;
                                    this.room.bonusText = new StringBuffer();
                                }
                                // Failed replies only raise failCount; the failCount check above
                                // ends the game on a later pass.
                                if (this.checkResponse(reply)) {
                                    this.handleResponse(reply);
                                }
                                this.sinceRefresh = 0;
                                break;
                            }
                            break;
                        }
                        else {
                            final String[] reply = this.request("qgame?pID=" + this.room.playerId + "&rID=" + this.urlEncode(this.room.roomId) + "&f=" + this.room.frame + "&d=" + this.room.scores[this.room.localIndex] + "&t=" + this.room.times[this.room.localIndex] + "&g=pr");
                            if (this.checkResponse(reply)) {
                                this.handleResponse(reply);
                                // sent is set only on a good reply, so a failed final report is
                                // retried on the next pass.
                                this.room.sent = true;
                                break;
                            }
                            break;
                        }
                    }
                    else {
                        // Once the room reports finished, the loop idles.
                        this.state = 12;
                        break;
                    }
                }
                // Leaves the room using profileId and roomId rather than the menu fields. It stops
                // the Repainter by clearing repainting and reports success to the menu whatever
                // the reply was.
                case 9: {
                    try {
                        this.request("leaveroom?pID=" + this.profileId + "&rID=" + this.urlEncode(this.roomId) + "&g=pr");
                        if (this.repainter != null) {
                            this.repainting = false;
                            this.repainter.thread = null;
                            this.repainter = null;
                        }
                        this.midlet.menuScreen.onConnectResult(true, "");
                        this.state = 12;
                        break;
                    }
                    catch (Exception ex10) {
                        this.running = false;
                        this.midlet.menuScreen.state = -1;
                        break;
                    }
                }
                // Logs out and closes the menu. running is cleared first, so this is the last
                // pass.
                case 10: {
                    this.running = false;
                    try {
                        this.request("logout?pID=" + this.midlet.menuScreen.savedId + "&g=pr");
                        this.midlet.menuScreen.stopAndExit();
                        break;
                    }
                    catch (Exception ex11) {
                        this.running = false;
                        this.midlet.menuScreen.state = -1;
                        break;
                    }
                }
                // Asks the server to start the room and feeds a good reply to handleRoomReply. The
                // loop stays in state 11 and repeats the request every pass; once failCount passes
                // 3, setConnectionError moves it to state 12 after that pass's request.
                case 11: {
                    try {
                        if (this.failCount > 3) {
                            this.setConnectionError();
                        }
                        final String[] reply = this.request("startroom?rID=" + this.urlEncode(this.midlet.menuScreen.roomName) + "&pID=" + this.midlet.menuScreen.savedId + "&g=pr");
                        if (this.checkResponse(reply)) {
                            this.midlet.menuScreen.handleRoomReply(reply);
                            break;
                        }
                        break;
                    }
                    catch (Exception ex12) {
                        this.running = false;
                        this.midlet.menuScreen.state = -1;
                        break;
                    }
                }
                // Fetches a promotion. state is set to 12 first, so this runs once even if an
                // exception cuts it short. initPromo switches baseUrl to the promotion host and
                // builds promoRequest.
                case 13: {
                    try {
                        this.state = 12;
                        this.initPromo();
                        try {
                            this.promoResponse = this.request(this.promoRequest);
                            // On success the returned code is stored for the next fetch, the fixed
                            // promotion image is loaded and the menu enters state 19. On an error
                            // reply the menu shows the error text in state 20.
                            if (this.checkResponse(this.promoResponse)) {
                                this.promoCode = this.promoResponse[0];
                                this.savePromoId();
                                this.loadPromoImage(this.promoDataUrl);
                                this.midlet.menuScreen.stopRefreshThread();
                                this.midlet.menuScreen.state = 19;
                                this.midlet.menuScreen.repaint();
                            }
                            else {
                                this.midlet.menuScreen.errorText = "与服务器连接发生错误";
                                this.state = 12;
                                this.midlet.menuScreen.state = 20;
                            }
                            break;
                        }
                        catch (Exception ex13) {
                            break;
                        }
                    }
                    catch (Exception ex14) {
                        break;
                    }
                }
                // Submits the game score. Without a stored player id the request omits pID, and
                // the returned id and the name are saved as records 1 and 2. With a stored id, pID
                // is sent.
                case 28: {
                    boolean newPlayer = false;
                    String playerId = null;
                    try {
                        final RecordStore store;
                        if ((store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).getNumRecords() <= 0) {
                            newPlayer = true;
                        }
                        else {
                            newPlayer = false;
                            // Reads record 1 through LicenseStore.decode; a failure leaves
                            // playerId null, which also takes the first branch below.
                            playerId = LicenseStore.decode(store.getRecord(1), 0, store.getRecord(1).length);
                        }
                        store.closeRecordStore();
                    }
                    catch (Exception ex15) {
                        ex15.printStackTrace();
                    }
                    if (newPlayer || playerId == null) {
                        final String[] reply;
                        // Reply layout: [0] is "1" on success, [1] the player id, [2] the rank
                        // position, [3] the advert flag, and [4] to [8] the advert fields as in
                        // sign-in. A null reply fails the check instead of being indexed.
                        if ((reply = this.request("score?name=" + this.urlEncode(this.midlet.gameScreen.playerName) + "&score=" + this.midlet.gameScreen.elapsedSeconds + "&aID=" + this.midlet.stage + "&ln=" + this.midlet.gameScreen.level + "&dAd=1&sW=176&sH=220&g=pr")) != null && reply[0].compareTo("1") == 0) {
                            try {
                                final RecordStore store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);
                                final String newId = reply[1].trim();
                                store.addRecord(newId.getBytes(), 0, newId.getBytes().length);
                                final byte[] nameBytes;
                                store.addRecord(nameBytes = LicenseStore.encode(this.midlet.gameScreen.playerName), 0, nameBytes.length);
                                store.closeRecordStore();
                            }
                            catch (Exception ex16) {}
                            this.midlet.gameScreen.rankPosition = Integer.parseInt(reply[2]);
                            // With an advert, the game screen goes to state 100 and shows the ad
                            // form. Without one, it goes to state 10 with 12 queued next. Both
                            // paths stop the loop.
                            if (reply[3].compareTo("1") == 0) {
                                this.promoId = Integer.parseInt(reply[4]);
                                this.imageDownloadUrl = "http://" + reply[5].trim() + "/" + reply[6].trim();
                                this.midlet.gameScreen.adText = reply[7];
                                this.midlet.gameScreen.adUrl = reply[8];
                                if (this.imageDownloadUrl.length() > 0) {
                                    this.loadPromoImage(this.imageDownloadUrl);
                                }
                                this.midlet.gameScreen.showingPopup = false;
                                this.midlet.gameScreen.elapsedSeconds = 0;
                                this.midlet.gameScreen.popupOpen = true;
                                this.midlet.gameScreen.state = 100;
                                this.state = 12;
                                this.midlet.gameScreen.showAdForm();
                                this.running = false;
                                break;
                            }
                            this.midlet.gameScreen.showingPopup = false;
                            this.midlet.gameScreen.elapsedSeconds = 0;
                            this.midlet.gameScreen.state = 10;
                            this.midlet.gameScreen.nextState = 12;
                            this.midlet.gameScreen.repaintNeeded = true;
                            this.state = 12;
                            this.running = false;
                            break;
                        }
                        else {
                            // Any failed submission skips ranking and returns the game screen to
                            // state 10 in the same way.
                            this.running = false;
                            this.midlet.gameScreen.showingPopup = false;
                            this.midlet.gameScreen.elapsedSeconds = 0;
                            this.midlet.gameScreen.state = 10;
                            this.midlet.gameScreen.nextState = 12;
                            this.midlet.gameScreen.repaintNeeded = true;
                            break;
                        }
                    }
                    else {
                        final String[] reply;
                        if ((reply = this.request("score?name=" + this.urlEncode(this.midlet.gameScreen.playerName) + "&pID=" + playerId.trim() + "&aID=" + this.midlet.stage + "&score=" + this.midlet.gameScreen.elapsedSeconds + "&ln=" + this.midlet.gameScreen.level + "&dAd=1&sW=176&sH=220&g=pr")) != null && reply[0].compareTo("1") == 0) {
                            this.midlet.gameScreen.rankPosition = Integer.parseInt(reply[2]);
                            if (reply[3].compareTo("1") == 0) {
                                this.promoId = Integer.parseInt(reply[4]);
                                this.imageDownloadUrl = "http://" + reply[5].trim() + "/" + reply[6].trim();
                                this.midlet.gameScreen.adText = reply[7];
                                this.midlet.gameScreen.adUrl = reply[8];
                                if (this.imageDownloadUrl.length() > 0) {
                                    this.loadPromoImage(this.imageDownloadUrl);
                                }
                                this.midlet.gameScreen.showingPopup = false;
                                this.midlet.gameScreen.elapsedSeconds = 0;
                                this.midlet.gameScreen.popupOpen = true;
                                this.midlet.gameScreen.state = 100;
                                this.state = 12;
                                this.midlet.gameScreen.showAdForm();
                                this.running = false;
                                break;
                            }
                            this.midlet.gameScreen.showingPopup = false;
                            this.midlet.gameScreen.elapsedSeconds = 0;
                            this.midlet.gameScreen.state = 10;
                            this.midlet.gameScreen.nextState = 12;
                            this.midlet.gameScreen.repaintNeeded = true;
                            this.state = 12;
                            this.running = false;
                            break;
                        }
                        else {
                            this.running = false;
                            this.midlet.gameScreen.showingPopup = false;
                            this.midlet.gameScreen.elapsedSeconds = 0;
                            this.midlet.gameScreen.state = 10;
                            this.midlet.gameScreen.nextState = 12;
                            this.midlet.gameScreen.repaintNeeded = true;
                            break;
                        }
                    }
                }
                // Reports an advert click with adc, using promoId and the id read from record 1.
                // An unreadable store leaves the id empty.
                case 29: {
                    String playerId = "";
                    try {
                        final RecordStore store;
                        playerId = LicenseStore.decode((store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).getRecord(1), 0, store.getRecord(1).length);
                        store.closeRecordStore();
                    }
                    catch (Exception ex17) {
                        ex17.printStackTrace();
                    }
                    this.request("adc?adID=" + this.promoId + "&pID=" + playerId.trim() + "&g=pr");
                    // With no menu screen, the game screen is returned to state 10 and the loop
                    // stops. Otherwise the loop keeps running and the menu is told the connection
                    // is fine. Either way the engine's promotion image is dropped.
                    if (this.midlet.menuScreen == null) {
                        this.midlet.gameScreen.showingPopup = false;
                        if (this.midlet.engine.promoImage != null) {
                            this.midlet.engine.promoImage = null;
                        }
                        this.midlet.gameScreen.state = 10;
                        this.midlet.gameScreen.nextState = 12;
                        this.midlet.gameScreen.repaintNeeded = true;
                        this.running = false;
                        break;
                    }
                    this.running = true;
                    this.midlet.menuScreen.onConnectResult(true, "");
                    if (this.midlet.engine.promoImage != null) {
                        this.midlet.engine.promoImage = null;
                    }
                    this.state = 12;
                    break;
                }
            }
            // Limit the loop to one pass every 50 ms
            final int n;
            // If a pass took 20 ms, n is 20 and the thread sleeps 30 ms. Passes of 50 ms or more
            // do not sleep.
            if ((n = (int)(System.currentTimeMillis() - this.lastPass)) < 50) {
                try {
                    Thread.sleep(50 - n);
                }
                catch (InterruptedException ex18) {}
            }
            this.lastPass = System.currentTimeMillis();
        }
        // Set only after the loop has ended, so a caller polling finished knows no further request
        // will be sent.
        this.finished = true;
        System.gc();
    }
    
    // Sends a reply and splits the reply on '`'; on failure returns a one-element error code array.
    private String[] request(final String str) {
        // The URL is baseUrl, a slash and the path, opened read-only with timeout exceptions
        // enabled. Each error class maps to its own code (cnfe, iioe, ioe, se), and checkResponse
        // treats all four as failures. Other exceptions return null, which checkResponse also
        // rejects.
        final StringBuffer sb = new StringBuffer();
        // Stays "ioe" if Connector.open returns null.
        String[] array = { "ioe" };
        try {
            if ((this.connection = (StreamConnection)Connector.open(this.baseUrl + "/" + str, 1, true)) != null) {
                this.input = this.connection.openInputStream();
                final InputStreamReader inputStreamReader = new InputStreamReader(this.input, "UTF-8");
                int read;
                // Reads one UTF-8 character at a time until end of stream, so the whole body is
                // buffered before splitting.
                while ((read = inputStreamReader.read()) > -1) {
                    sb.append((char)read);
                }
                inputStreamReader.close();
                this.closeConnection();
                array = LicenseStore.split(sb.toString().trim(), '`');
            }
            return array;
        }
        catch (ConnectionNotFoundException ex) {
            this.closeConnection();
            return new String[] { "cnfe" };
        }
        catch (InterruptedIOException ex2) {
            this.closeConnection();
            return new String[] { "iioe" };
        }
        catch (IOException ex3) {
            this.closeConnection();
            return new String[] { "ioe" };
        }
        catch (SecurityException ex4) {
            this.closeConnection();
            return new String[] { "se" };
        }
        catch (Exception ex5) {
            return null;
        }
    }
    
    /**
     * Closes the stream before the connection and nulls each field, so a second call does nothing.
     * Close errors are ignored.
     */
    private void closeConnection() {
        try {
            if (this.input != null) {
                this.input.close();
                this.input = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        }
        catch (IOException ex) {}
    }
    
    /**
     * Handles game polls from state 8. "fail" and "timeout" leave everything unchanged, including
     * failCount. "0" means the game state changed: the RoomGame applies the whole reply and the
     * game screen goes to state 8. "1" carries progress for the other players.
     */
    private void handleResponse(final String[] array) {
        if (array[0].compareTo("fail") != 0 && array[0].compareTo("timeout") != 0) {
            this.failCount = 0;
            if (array[0].compareTo("0") == 0) {
                this.room.applyState(array);
                try {
                    this.midlet.gameScreen.state = 8;
                }
                catch (Exception ex) {}
                this.room.sent = true;
                return;
            }
            if (array[0].compareTo("1") != 0) {
                return;
            }
            try {
                // Each player takes three fields from index 1, with score and time at i*3+2 and
                // i*3+3, so player 2 reads indices 8 and 9. The local player's entries are
                // skipped.
                for (int i = 0; i < this.room.count; ++i) {
                    if (i != this.room.localIndex) {
                        this.room.scores[i] = Integer.parseInt(array[i * 3 + 2]);
                        this.room.times[i] = Integer.parseInt(array[i * 3 + 3]);
                        // A player is ranked the first time their score reaches 100. rankedCount
                        // is incremented before use, so the first finisher fills slot 1 and slot 0
                        // is not written here.
                        if (this.room.scores[i] >= 100 && !this.room.done[i]) {
                            this.room.done[i] = true;
                            ++this.room.rankedCount;
                            this.room.rankedNames[this.room.rankedCount] = this.room.names[i];
                            this.room.rankedIdx[this.room.rankedCount] = i;
                        }
                    }
                }
                // Index 13 gives how many new rows follow. Each row is four fields from index 14
                // (id, name, target and losses), so row 1 reads indices 18 to 21. Rows are written
                // from array slot 0 each time.
                this.room.newCount = Integer.parseInt(array[13]);
                if (this.room.newCount != 0) {
                    this.room.rowTotal += this.room.newCount;
                    if (this.room.rowTotal > 0) {
                        for (int j = 0; j < this.room.newCount; ++j) {
                            this.room.rowIds[j] = Integer.parseInt(array[14 + j * 4]);
                            this.room.rowNames[j] = array[15 + j * 4];
                            this.room.rowTargets[j] = Integer.parseInt(array[16 + j * 4]);
                            this.room.rowLosses[j] = Integer.parseInt(array[17 + j * 4]);
                        }
                        this.room.newCount = 0;
                        this.midlet.gameScreen.inMessage = true;
                    }
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    // Letters and digits pass through; everything else becomes an escaped "\\uXXXX" sequence.
    private String urlEncode(final String s) {
        // For example, "Ab c" becomes "Ab%5Cu0020c", and a character at 0x4E2D becomes %5Cu4e2d.
        // toHexString prints lowercase without padding, so the branches below add the leading
        // zeros. %5C is a percent-encoded backslash. A null input returns null.
        try {
            if (s == null) {
                return s;
            }
            final char[] array = new char[s.length()];
            s.getChars(0, s.length(), array, 0);
            final StringBuffer sb;
            (sb = new StringBuffer(array.length * 5)).setLength(0);
            for (int i = 0; i < array.length; ++i) {
                final char c;
                // The three pass-through ranges are A to Z, a to z and 0 to 9, each tested with
                // exclusive bounds on the neighbouring characters.
                if ((c = array[i]) > '@' && c < '[') {
                    sb.append(c);
                }
                else if (c > '`' && c < '{') {
                    sb.append(c);
                }
                else if (c > '/' && c < ':') {
                    sb.append(c);
                }
                else if (c < '\u0010') {
                    sb.append("%5Cu000" + Integer.toHexString(c));
                }
                else if (c < '\u0100') {
                    sb.append("%5Cu00" + Integer.toHexString(c));
                }
                else if (c < '\u1000') {
                    sb.append("%5Cu0" + Integer.toHexString(c));
                }
                else {
                    sb.append("%5Cu" + Integer.toHexString(c));
                }
            }
            return sb.toString();
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Only the transport codes and a literal "false" count as failures. "fail" and "timeout" pass
     * this check and are filtered later by handleResponse or by case 15. Every failure adds one to
     * failCount.
     */
    public final boolean checkResponse(final String[] array) {
        boolean b = true;
        if (array == null || array[0].compareTo("false") == 0 || array[0].compareTo("ioe") == 0 || array[0].compareTo("iioe") == 0 || array[0].compareTo("se") == 0 || array[0].compareTo("cnfe") == 0) {
            ++this.failCount;
            b = false;
        }
        return b;
    }
    
    /**
     * Shows the connection error text, idles the loop in state 12 and puts the menu in state -1.
     * running is not touched, so the thread keeps looping.
     */
    public final void setConnectionError() {
        this.midlet.menuScreen.errorText = "与服务器连接发生错误";
        this.state = 12;
        this.midlet.menuScreen.state = -1;
    }
    
    /**
     * Must run before promoRequest is used. loadPromoId fills promoCode from storage first, so a
     * saved code is sent.
     */
    public final void initPromo() {
        this.baseUrl = "http://promo.example/";
        this.loadPromoId();
        if (this.promoCode.length() > 0) {
            this.promoRequest = "j2me/promotion.aspx?c=" + this.urlEncode(this.promoCode);
        }
        else {
            this.promoRequest = "j2me/promotion.aspx";
        }
    }
    
    /**
     * Record 1 of the saveID store holds the code. It is added on the first save and overwritten
     * afterwards, and errors are ignored.
     */
    public final void savePromoId() {
        try {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore("saveID", true)).getNumRecords() <= 0) {
                store.addRecord(LicenseStore.encode(this.promoCode), 0, LicenseStore.encode(this.promoCode).length);
            }
            else {
                store.setRecord(1, LicenseStore.encode(this.promoCode), 0, LicenseStore.encode(this.promoCode).length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Leaves promoCode unchanged when the store is empty or cannot be read.
     */
    public final void loadPromoId() {
        try {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore("saveID", true)).getNumRecords() > 0) {
                this.promoCode = LicenseStore.decode(store.getRecord(1), 0, store.getRecord(1).length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Downloads into downloadBuffer and decodes bufferSize bytes. Any failure leaves promoImage as
     * it was, because clearImage resets only the buffer and its size.
     */
    public final void loadPromoImage(final String s) {
        try {
            this.clearImage();
            this.downloadImage(s);
            if (this.downloadBuffer != null && this.bufferSize > 0) {
                this.promoImage = Image.createImage(this.downloadBuffer, 0, this.bufferSize);
            }
        }
        catch (IOException ex) {}
        catch (Exception ex2) {}
        finally {
            // The buffer is freed only when imageDownloadUrl is set. A download from promoDataUrl
            // while imageDownloadUrl is null keeps the bytes in downloadBuffer.
            if (this.imageDownloadUrl != null && this.downloadBuffer != null) {
                this.downloadBuffer = null;
                this.imageDownloadUrl = null;
            }
        }
    }
    
    private void clearImage() {
        this.downloadBuffer = null;
        this.bufferSize = 0;
    }
    
    /**
     * getLength returns -1 when no length is given, and the bytes are then read one at a time
     * until end of stream. Otherwise readFully fills a buffer of exactly that length and throws if
     * the stream ends early.
     */
    private void downloadImage(final String name) throws IOException {
        final ContentConnection contentConnection = (ContentConnection)Connector.open(name);
        final DataInputStream dis = contentConnection.openDataInputStream();
        try {
            this.bufferSize = (int)contentConnection.getLength();
            if (this.bufferSize != -1) {
                dis.readFully(this.downloadBuffer = new byte[this.bufferSize]);
            }
            else {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int read;
                while ((read = dis.read()) != -1) {
                    bytes.write(read);
                    this.downloadBuffer = bytes.toByteArray();
                    bytes.close();
                }
                if (this.downloadBuffer != null) {
                    this.bufferSize = this.downloadBuffer.length;
                }
            }
        }
        finally {
            // The stream and connection are closed even when reading throws.
            if (dis != null) {
                dis.close();
            }
            if (contentConnection != null) {
                contentConnection.close();
            }
        }
    }
}
