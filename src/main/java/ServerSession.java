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

public final class ServerSession implements Runnable
{
    private final Pinyin engine;
    private long t0;
    private int tick;
    private long tick_prev;
    private String addr;
    private StreamConnection connection;
    private InputStream cis_data;
    private Thread thread;
    public RoomGame room;
    public boolean finished;
    public short state;
    public boolean running;
    
    public int failCount;
    public String[] roomList;
    public String profileId;
    public String roomId;
    public String sessionToken;
    
    private byte[] downloadBuffer;
    private int bufferSize;
    private String promoDataUrl;
    private String promoCode;
    public String[] promoResponse;
    public Image promoImage;
    String promoRequest;
    public String imageDownloadUrl;
    public int promoId;
    Repainter repainter;
    public boolean repainting;
    public boolean repaint_stopped;
    
    public ServerSession(final Pinyin engine) {
        this.addr = "http://lobby.example:8080/";
        this.connection = null;
        this.cis_data = null;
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
        this.repaint_stopped = false;
        this.engine = engine;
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
                ServerSession.this.engine.menuScreen.repaint();
                try {
                    Thread.sleep(250L);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            ServerSession.this.repaint_stopped = true;
        }
    }
    
    public final void start() {
        this.running = true;
        (this.thread = new Thread(this)).start();
    }
    
    @Override
    public final void run() {
        this.t0 = System.currentTimeMillis();
        this.tick_prev = this.t0;
        this.finished = false;
        while (this.running) {
            switch (this.state) {
                case 0: {
                    boolean flag = false;
                    boolean flag2 = false;
                    try {
                        final RecordStore open;
                        if ((open = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).getNumRecords() == 0) {
                            flag = true;
                        }
                        else {
                            flag = false;
                        }
                        open.closeRecordStore();
                    }
                    catch (RecordStoreException ex) {}
                    if (flag) {
                        final String[] request;
                        if ((request = this.request("new?name=" + this.urlEncode(this.engine.menuScreen.playerName) + "&aID=" + this.engine.stage + "&dAd=1&sW=176&sH=220&g=pr"))[0].compareTo("1") == 0) {
                            this.sessionToken = request[2];
                            try {
                                final RecordStore open2;
                                (open2 = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).addRecord((this.engine.menuScreen.savedId = request[1].trim()).getBytes(), 0, this.engine.menuScreen.savedId.getBytes().length);
                                final byte[] encode;
                                open2.addRecord(encode = LicenseStore.encode(this.engine.menuScreen.playerName), 0, encode.length);
                                open2.closeRecordStore();
                                flag2 = true;
                            }
                            catch (RecordStoreException ex2) {}
                        }
                        if (request.length > 8 && request[3].compareTo("1") == 0 && flag2) {
                            this.promoId = Integer.parseInt(request[4].toString());
                            this.imageDownloadUrl = "http://" + request[5].toString().trim() + "/" + request[6].toString().trim();
                            this.engine.menuScreen.advertText = request[7].toString();
                            this.engine.menuScreen.gameUrl = request[8].toString();
                            if (this.imageDownloadUrl.length() > 0) {
                                this.loadPromoImage(this.imageDownloadUrl);
                            }
                            this.engine.menuScreen.state = 30;
                            this.state = 12;
                            this.engine.menuScreen.showAdvert();
                            break;
                        }
                        this.running = flag2;
                        String onConnectResult;
                        if (!flag2 && request.length == 1) {
                            onConnectResult = "网络错误";
                        }
                        else {
                            onConnectResult = "";
                        }
                        this.engine.menuScreen.onConnectResult(flag2, onConnectResult);
                        this.state = 12;
                        break;
                    }
                    else {
                        final String[] request2;
                        if ((request2 = this.request("login?name=" + this.urlEncode(this.engine.menuScreen.playerName) + "&pID=" + this.engine.menuScreen.savedId.trim() + "&aID=" + this.engine.stage + "&dAd=1&sW=176&sH=220&g=pr"))[0].compareTo("1") == 0) {
                            this.sessionToken = request2[1];
                            try {
                                final RecordStore open3;
                                if ((open3 = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).getNumRecords() > 1) {
                                    final byte[] encode2;
                                    open3.setRecord(2, encode2 = LicenseStore.encode(this.engine.menuScreen.playerName), 0, encode2.length);
                                }
                                else {
                                    final byte[] encode3;
                                    open3.addRecord(encode3 = LicenseStore.encode(this.engine.menuScreen.playerName), 0, encode3.length);
                                }
                                flag2 = true;
                                open3.closeRecordStore();
                            }
                            catch (RecordStoreException ex3) {}
                        }
                        if (request2.length > 7 && request2[2].compareTo("1") == 0 && flag2) {
                            this.promoId = Integer.parseInt(request2[3].toString());
                            this.imageDownloadUrl = "http://" + request2[4].toString().trim() + "/" + request2[5].toString().trim();
                            this.engine.menuScreen.advertText = request2[6].toString();
                            this.engine.menuScreen.gameUrl = request2[7].toString();
                            if (this.imageDownloadUrl.length() > 0) {
                                this.loadPromoImage(this.imageDownloadUrl);
                            }
                            this.engine.menuScreen.state = 30;
                            this.state = 12;
                            this.engine.menuScreen.showAdvert();
                            break;
                        }
                        this.running = flag2;
                        String onConnectResult2;
                        if (!flag2 && request2.length == 1) {
                            onConnectResult2 = "网络错误";
                        }
                        else {
                            onConnectResult2 = "";
                        }
                        this.engine.menuScreen.onConnectResult(flag2, onConnectResult2);
                        this.state = 12;
                        break;
                    }
                }
                case 1: {
                    try {
                        final String[] request3 = this.request("create?rID=" + this.urlEncode(this.engine.menuScreen.roomName) + "&pID=" + this.engine.menuScreen.savedId + "&g=pr");
                        if (this.checkResponse(request3)) {
                            this.engine.menuScreen.handleRoomListReply(request3);
                            this.failCount = 0;
                            this.state = 2;
                            break;
                        }
                        this.engine.menuScreen.stopRefreshThread();
                        this.setConnectionError();
                        break;
                    }
                    catch (Exception ex4) {
                        this.running = false;
                        this.engine.menuScreen.state = -1;
                        break;
                    }
                }
                case 2: {
                    this.tick += (int)(System.currentTimeMillis() - this.tick_prev);
                    this.tick_prev = System.currentTimeMillis();
                    if (this.repainter == null) {
                        this.repainter = new Repainter();
                        this.repaint_stopped = false;
                        this.repainting = true;
                    }
                    if (this.tick > 6000) {
                        try {
                            final String[] request4 = this.request("qroom?rID=" + this.urlEncode(this.engine.menuScreen.roomName) + "&pID=" + this.engine.menuScreen.savedId + "&g=pr");
                            if (this.checkResponse(request4)) {
                                if (request4.length >= 12) {
                                    this.engine.menuScreen.handleLoginReply(request4);
                                }
                            }
                            else {
                                this.setConnectionError();
                            }
                        }
                        catch (Exception ex5) {
                            this.running = false;
                            this.engine.menuScreen.state = -1;
                        }
                        this.tick = 0;
                        break;
                    }
                    break;
                }
                case 3: {
                    try {
                        final String[] roomList = this.request("listrooms?pID=" + this.engine.menuScreen.savedId + "&set=" + this.engine.menuScreen.pageOffset + "&g=pr");
                        if (this.checkResponse(roomList)) {
                            this.roomList = roomList;
                            this.engine.menuScreen.handleRoomList(roomList);
                        }
                        else {
                            this.setConnectionError();
                        }
                    }
                    catch (Exception ex6) {
                        this.running = false;
                        this.engine.menuScreen.state = -1;
                    }
                    this.state = 12;
                    break;
                }
                case 4: {
                    try {
                        final String[] request5 = this.request("joinroom?rID=" + this.urlEncode(this.engine.menuScreen.roomName) + "&pID=" + this.engine.menuScreen.savedId + "&g=pr");
                        if (this.checkResponse(request5)) {
                            if (request5[0].compareTo("0") == 0) {
                                this.engine.menuScreen.handleLoginReply(request5);
                                this.failCount = 0;
                                this.state = 2;
                                break;
                            }
                            this.engine.menuScreen.state = 12;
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
                        this.engine.menuScreen.state = -1;
                        break;
                    }
                }
                case 6: {
                    try {
                        switch (this.engine.menuScreen.cursor) {
                            case 0: {
                                this.engine.menuScreen.handleRankings(this.request("myrank?pID=" + this.engine.menuScreen.savedId + "&t=" + "t" + "&g=pr"), 1);
                                break;
                            }
                            case 1: {
                                this.engine.menuScreen.handleRankings(this.request("myrank?pID=" + this.engine.menuScreen.savedId + "&t=" + "w" + "&g=pr"), 2);
                                break;
                            }
                            case 2: {
                                this.engine.menuScreen.handleRankings(this.request("top5?t=" + "t" + "&g=pr"), 3);
                                break;
                            }
                            case 3: {
                                this.engine.menuScreen.handleRankings(this.request("top5?t=" + "w" + "&g=pr"), 4);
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
                case 7: {
                    try {
                        switch (this.engine.menuScreen.pendingAction) {
                            case 13: {
                                this.engine.menuScreen.handleTournamentData(this.request("tourn?s=" + "c" + "&pID=" + this.engine.menuScreen.savedId + "&g=pr"));
                                break;
                            }
                            case 14: {
                                this.engine.menuScreen.handleTournamentData(this.request("tourn?s=" + "u" + "&pID=" + this.engine.menuScreen.savedId + "&g=pr"));
                                break;
                            }
                            case 15: {
                                String[] request6;
                                if ((request6 = this.request("tourn?s=" + "ud" + "&pID=" + this.engine.menuScreen.savedId + "&tID=" + this.engine.menuScreen.selectedRoom + "&g=pr"))[0].compareTo("fail") != 0) {
                                    this.engine.menuScreen.handleTournamentData(request6);
                                    break;
                                }
                                this.setConnectionError();
                                break;
                            }
                            case 16: {
                                this.engine.menuScreen.handleTournamentData(this.request("tourn?s=" + "r" + "&pID=" + this.engine.menuScreen.savedId + "&e=" + this.urlEncode(this.engine.menuScreen.email) + "&p=" + this.urlEncode(this.engine.menuScreen.password) + "&g=pr"));
                                break;
                            }
                            case 17: {
                                this.engine.menuScreen.handleTournamentData(this.request("tourn?s=" + "rr" + "&pID=" + this.engine.menuScreen.savedId + "&e=" + this.urlEncode(this.engine.menuScreen.email) + "&p=" + this.urlEncode(this.engine.menuScreen.password) + "&g=pr"));
                                break;
                            }
                        }
                        this.state = 12;
                        break;
                    }
                    catch (Exception ex9) {
                        this.running = false;
                        this.engine.menuScreen.state = -1;
                        break;
                    }
                }
                case 8: {
                    this.tick += (int)(System.currentTimeMillis() - this.tick_prev);
                    this.tick_prev = System.currentTimeMillis();
                    if (this.failCount > 3) {
                        if (this.room != null) {
                            this.room.finished = true;
                        }
                        this.running = false;
                        this.engine.gameScreen.state = 11;
                    }
                    if (!this.room.finished) {
                        this.tick += (int)(System.currentTimeMillis() - this.tick_prev);
                        this.tick_prev = System.currentTimeMillis();
                        if (this.room.scores[this.room.localIndex] < 100 || this.room.sent) {
                            if (this.tick > 6000) {
                                String[] request7;
                                if (this.room.bonus <= 0) {
                                    request7 = this.request("qgame?pID=" + this.room.playerId + "&rID=" + this.urlEncode(this.room.roomId) + "&f=" + this.room.frame + "&d=" + this.room.scores[this.room.localIndex] + "&t=" + this.room.times[this.room.localIndex] + "&g=pr");
                                }
                                else {
                                    request7 = this.request("qgame?pID=" + this.room.playerId + "&rID=" + this.urlEncode(this.room.roomId) + "&f=" + this.room.frame + "&d=" + this.room.scores[this.room.localIndex] + "&t=" + this.room.times[this.room.localIndex] + "&g=pr" + "&b=" + this.room.bonus + "&bp=" + this.room.bonusText);
                                    this.room.bonus = 0;
                                    this.room.bonusText = new StringBuffer();
                                }
                                if (this.checkResponse(request7)) {
                                    this.handleResponse(request7);
                                }
                                this.tick = 0;
                                break;
                            }
                            break;
                        }
                        else {
                            final String[] request8 = this.request("qgame?pID=" + this.room.playerId + "&rID=" + this.urlEncode(this.room.roomId) + "&f=" + this.room.frame + "&d=" + this.room.scores[this.room.localIndex] + "&t=" + this.room.times[this.room.localIndex] + "&g=pr");
                            if (this.checkResponse(request8)) {
                                this.handleResponse(request8);
                                this.room.sent = true;
                                break;
                            }
                            break;
                        }
                    }
                    else {
                        this.state = 12;
                        break;
                    }
                }
                case 9: {
                    try {
                        this.request("leaveroom?pID=" + this.profileId + "&rID=" + this.urlEncode(this.roomId) + "&g=pr");
                        if (this.repainter != null) {
                            this.repainting = false;
                            this.repainter.thread = null;
                            this.repainter = null;
                        }
                        this.engine.menuScreen.onConnectResult(true, "");
                        this.state = 12;
                        break;
                    }
                    catch (Exception ex10) {
                        this.running = false;
                        this.engine.menuScreen.state = -1;
                        break;
                    }
                }
                case 10: {
                    this.running = false;
                    try {
                        this.request("logout?pID=" + this.engine.menuScreen.savedId + "&g=pr");
                        this.engine.menuScreen.stopAndExit();
                        break;
                    }
                    catch (Exception ex11) {
                        this.running = false;
                        this.engine.menuScreen.state = -1;
                        break;
                    }
                }
                case 11: {
                    try {
                        if (this.failCount > 3) {
                            this.setConnectionError();
                        }
                        final String[] request9 = this.request("startroom?rID=" + this.urlEncode(this.engine.menuScreen.roomName) + "&pID=" + this.engine.menuScreen.savedId + "&g=pr");
                        if (this.checkResponse(request9)) {
                            this.engine.menuScreen.handleLoginReply(request9);
                            break;
                        }
                        break;
                    }
                    catch (Exception ex12) {
                        this.running = false;
                        this.engine.menuScreen.state = -1;
                        break;
                    }
                }
                case 13: {
                    try {
                        this.state = 12;
                        this.initPromo();
                        try {
                            this.promoResponse = this.request(this.promoRequest);
                            if (this.checkResponse(this.promoResponse)) {
                                this.promoCode = this.promoResponse[0];
                                this.savePromoId();
                                this.loadPromoImage(this.promoDataUrl);
                                this.engine.menuScreen.stopRefreshThread();
                                this.engine.menuScreen.state = 19;
                                this.engine.menuScreen.repaint();
                            }
                            else {
                                this.engine.menuScreen.errorText = "与服务器连接发生错误";
                                this.state = 12;
                                this.engine.menuScreen.state = 20;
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
                case 28: {
                    boolean b = false;
                    String s = null;
                    try {
                        final RecordStore open4;
                        if ((open4 = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).getNumRecords() <= 0) {
                            b = true;
                        }
                        else {
                            b = false;
                            s = LicenseStore.decode(open4.getRecord(1), 0, open4.getRecord(1).length);
                        }
                        open4.closeRecordStore();
                    }
                    catch (Exception ex15) {
                        ex15.printStackTrace();
                    }
                    if (b || s == null) {
                        final String[] request10;
                        if ((request10 = this.request("score?name=" + this.urlEncode(this.engine.gameScreen.playerName) + "&score=" + this.engine.gameScreen.elapsedSeconds + "&aID=" + this.engine.stage + "&ln=" + this.engine.gameScreen.level + "&dAd=1&sW=176&sH=220&g=pr")) != null && request10[0].compareTo("1") == 0) {
                            try {
                                final RecordStore open5 = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);
                                final String newId = request10[1].trim();
                                open5.addRecord(newId.getBytes(), 0, newId.getBytes().length);
                                final byte[] encode4;
                                open5.addRecord(encode4 = LicenseStore.encode(this.engine.gameScreen.playerName), 0, encode4.length);
                                open5.closeRecordStore();
                            }
                            catch (Exception ex16) {}
                            this.engine.gameScreen.rankPosition = Integer.parseInt(request10[2]);
                            if (request10[3].compareTo("1") == 0) {
                                this.promoId = Integer.parseInt(request10[4].toString());
                                this.imageDownloadUrl = "http://" + request10[5].toString().trim() + "/" + request10[6].toString().trim();
                                this.engine.gameScreen.adText = request10[7].toString();
                                this.engine.gameScreen.adUrl = request10[8].toString();
                                if (this.imageDownloadUrl.length() > 0) {
                                    this.loadPromoImage(this.imageDownloadUrl);
                                }
                                this.engine.gameScreen.showingPopup = false;
                                this.engine.gameScreen.elapsedSeconds = 0;
                                this.engine.gameScreen.popupOpen = true;
                                this.engine.gameScreen.state = 100;
                                this.state = 12;
                                this.engine.gameScreen.showAdForm();
                                this.running = false;
                                break;
                            }
                            this.engine.gameScreen.showingPopup = false;
                            this.engine.gameScreen.elapsedSeconds = 0;
                            this.engine.gameScreen.state = 10;
                            this.engine.gameScreen.nextState = 12;
                            this.engine.gameScreen.repaintNeeded = true;
                            this.state = 12;
                            this.running = false;
                            break;
                        }
                        else {
                            this.running = false;
                            this.engine.gameScreen.showingPopup = false;
                            this.engine.gameScreen.elapsedSeconds = 0;
                            this.engine.gameScreen.state = 10;
                            this.engine.gameScreen.nextState = 12;
                            this.engine.gameScreen.repaintNeeded = true;
                            break;
                        }
                    }
                    else {
                        final String[] request11;
                        if ((request11 = this.request("score?name=" + this.urlEncode(this.engine.gameScreen.playerName) + "&pID=" + s.trim() + "&aID=" + this.engine.stage + "&score=" + this.engine.gameScreen.elapsedSeconds + "&ln=" + this.engine.gameScreen.level + "&dAd=1&sW=176&sH=220&g=pr")) != null && request11[0].compareTo("1") == 0) {
                            this.engine.gameScreen.rankPosition = Integer.parseInt(request11[2]);
                            if (request11[3].compareTo("1") == 0) {
                                this.promoId = Integer.parseInt(request11[4].toString());
                                this.imageDownloadUrl = "http://" + request11[5].toString().trim() + "/" + request11[6].toString().trim();
                                this.engine.gameScreen.adText = request11[7].toString();
                                this.engine.gameScreen.adUrl = request11[8].toString();
                                if (this.imageDownloadUrl.length() > 0) {
                                    this.loadPromoImage(this.imageDownloadUrl);
                                }
                                this.engine.gameScreen.showingPopup = false;
                                this.engine.gameScreen.elapsedSeconds = 0;
                                this.engine.gameScreen.popupOpen = true;
                                this.engine.gameScreen.state = 100;
                                this.state = 12;
                                this.engine.gameScreen.showAdForm();
                                this.running = false;
                                break;
                            }
                            this.engine.gameScreen.showingPopup = false;
                            this.engine.gameScreen.elapsedSeconds = 0;
                            this.engine.gameScreen.state = 10;
                            this.engine.gameScreen.nextState = 12;
                            this.engine.gameScreen.repaintNeeded = true;
                            this.state = 12;
                            this.running = false;
                            break;
                        }
                        else {
                            this.running = false;
                            this.engine.gameScreen.showingPopup = false;
                            this.engine.gameScreen.elapsedSeconds = 0;
                            this.engine.gameScreen.state = 10;
                            this.engine.gameScreen.nextState = 12;
                            this.engine.gameScreen.repaintNeeded = true;
                            break;
                        }
                    }
                }
                case 29: {
                    String s2 = "";
                    try {
                        final RecordStore open6;
                        s2 = LicenseStore.decode((open6 = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).getRecord(1), 0, open6.getRecord(1).length);
                        open6.closeRecordStore();
                    }
                    catch (Exception ex17) {
                        ex17.printStackTrace();
                    }
                    this.request("adc?adID=" + this.promoId + "&pID=" + s2.trim() + "&g=pr");
                    if (this.engine.menuScreen == null) {
                        this.engine.gameScreen.showingPopup = false;
                        if (this.engine.engine.promoImage != null) {
                            this.engine.engine.promoImage = null;
                        }
                        this.engine.gameScreen.state = 10;
                        this.engine.gameScreen.nextState = 12;
                        this.engine.gameScreen.repaintNeeded = true;
                        this.running = false;
                        break;
                    }
                    this.running = true;
                    this.engine.menuScreen.onConnectResult(true, "");
                    if (this.engine.engine.promoImage != null) {
                        this.engine.engine.promoImage = null;
                    }
                    this.state = 12;
                    break;
                }
            }
            // Limit the loop to one pass every 50 ms
            final int n;
            if ((n = (int)(System.currentTimeMillis() - this.t0)) < 50) {
                try {
                    Thread.sleep(50 - n);
                }
                catch (InterruptedException ex18) {}
            }
            this.t0 = System.currentTimeMillis();
        }
        this.finished = true;
        System.gc();
    }
    
    // Sends a request and splits the reply on '`'; on failure returns a one-element error code array.
    private String[] request(final String str) {
        final StringBuffer sb = new StringBuffer();
        String[] array = { "ioe" };
        try {
            if ((this.connection = (StreamConnection)Connector.open(this.addr + "/" + str, 1, true)) != null) {
                final int n = 0;
                this.cis_data = this.connection.openInputStream();
                final InputStreamReader inputStreamReader = new InputStreamReader(this.cis_data, "UTF-8");
                int read;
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
    
    private void closeConnection() {
        try {
            if (this.cis_data != null) {
                this.cis_data.close();
                this.cis_data = null;
            }
            if (this.connection != null) {
                this.connection.close();
                this.connection = null;
            }
        }
        catch (IOException ex) {}
    }
    
    private void handleResponse(final String[] array) {
        if (array[0].compareTo("fail") != 0 && array[0].compareTo("timeout") != 0) {
            this.failCount = 0;
            if (array[0].compareTo("0") == 0) {
                this.room.applyState(array);
                try {
                    this.engine.gameScreen.state = 8;
                }
                catch (Exception ex) {}
                this.room.sent = true;
                return;
            }
            if (array[0].compareTo("1") != 0) {
                return;
            }
            try {
                for (int i = 0; i < this.room.count; ++i) {
                    if (i != this.room.localIndex) {
                        this.room.scores[i] = Integer.parseInt(array[i * 3 + 2]);
                        this.room.times[i] = Integer.parseInt(array[i * 3 + 3]);
                        if (this.room.scores[i] >= 100 && !this.room.done[i]) {
                            this.room.done[i] = true;
                            ++this.room.rankedCount;
                            this.room.rankedNames[this.room.rankedCount] = this.room.names[i];
                            this.room.rankedIdx[this.room.rankedCount] = i;
                        }
                    }
                }
                this.room.newCount = Integer.parseInt(array[13]);
                if (this.room.newCount != 0) {
                    this.room.rowTotal += this.room.newCount;
                    if (this.room.rowTotal > 0) {
                        for (int j = 0; j < this.room.newCount; ++j) {
                            this.room.rowIds[j] = Integer.parseInt(array[14 + j * 4]);
                            this.room.rowNames[j] = array[15 + j * 4];
                            this.room.rowScoreA[j] = Integer.parseInt(array[16 + j * 4]);
                            this.room.rowScoreB[j] = Integer.parseInt(array[17 + j * 4]);
                        }
                        this.room.newCount = 0;
                        this.engine.gameScreen.inMessage = true;
                    }
                }
            }
            catch (Exception ex2) {}
        }
    }
    
    // Letters and digits pass through; everything else becomes an escaped "\\uXXXX" sequence.
    private String urlEncode(final String s) {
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
    
    public final boolean checkResponse(final String[] array) {
        boolean b = true;
        if (array == null || array[0].compareTo("false") == 0 || array[0].compareTo("ioe") == 0 || array[0].compareTo("iioe") == 0 || array[0].compareTo("se") == 0 || array[0].compareTo("cnfe") == 0) {
            ++this.failCount;
            b = false;
        }
        return b;
    }
    
    public final void setConnectionError() {
        this.engine.menuScreen.errorText = "与服务器连接发生错误";
        this.state = 12;
        this.engine.menuScreen.state = -1;
    }
    
    public final void initPromo() {
        this.addr = "http://promo.example/";
        this.loadPromoId();
        if (this.promoCode.length() > 0) {
            this.promoRequest = "j2me/promotion.aspx?c=" + this.urlEncode(this.promoCode);
        }
        else {
            this.promoRequest = "j2me/promotion.aspx";
        }
    }
    
    public final void savePromoId() {
        try {
            final RecordStore open;
            if ((open = RecordStore.openRecordStore("saveID", true)).getNumRecords() <= 0) {
                open.addRecord(LicenseStore.encode(this.promoCode), 0, LicenseStore.encode(this.promoCode).length);
            }
            else {
                open.setRecord(1, LicenseStore.encode(this.promoCode), 0, LicenseStore.encode(this.promoCode).length);
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    public final void loadPromoId() {
        try {
            final RecordStore open;
            if ((open = RecordStore.openRecordStore("saveID", true)).getNumRecords() > 0) {
                this.promoCode = LicenseStore.decode(open.getRecord(1), 0, open.getRecord(1).length);
            }
            open.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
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
    
    private void downloadImage(final String name) throws IOException {
        final ContentConnection contentConnection = (ContentConnection)Connector.open(name);
        final DataInputStream dataInputStream;
        final DataInputStream dis = dataInputStream = contentConnection.openDataInputStream();
        try {
            this.bufferSize = (int)contentConnection.getLength();
            if (this.bufferSize != -1) {
                dataInputStream.readFully(this.downloadBuffer = new byte[this.bufferSize]);
            }
            else {
                final ByteArrayOutputStream byteArrayOutputStream;
                final ByteArrayOutputStream bb = byteArrayOutputStream = new ByteArrayOutputStream();
                int read;
                while ((read = dis.read()) != -1) {
                    byteArrayOutputStream.write(read);
                    this.downloadBuffer = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                }
                if (this.downloadBuffer != null) {
                    this.bufferSize = this.downloadBuffer.length;
                }
            }
        }
        finally {
            if (dis != null) {
                dataInputStream.close();
            }
            if (contentConnection != null) {
                contentConnection.close();
            }
        }
    }
}
