import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Pinyin extends MIDlet implements CommandListener 
{
	public int stage = 0;
	public String playerName=null;
	public PlayCanvas gameScreen;
	public GameMenuCanvas messageScreen;
	public ServerSession engine;
	public MainCanvas menuScreen;
	
	public Image image=null;

	protected final void startApp() throws MIDletStateChangeException {
   		Display.getDisplay(this).getCurrent();
		showSplash();								//Show splash screen
	}
	protected final void pauseApp() {}
	protected final void destroyApp(boolean unconditional) {
		try{
			if(gameScreen!=null && !(gameScreen.networked)){				//If there is no networking
				if((gameScreen.state==6)||(gameScreen.state==7)){
					gameScreen.saveGame();
					 saveGameFlag(true);
				}
				gameScreen.stopped = true;								//Stop game
			}
			clearScreens();												//Clear all screens
			gameScreen=null;
		} catch(Exception e) {}
	}

	public final void startGame() { //开始游戏的调用
		clearScreens();													//Clear all screens
		gameScreen = null;
		gameScreen = new PlayCanvas(this);								//Create the game screen
		gameScreen.networked = true;								//Networked mode
		gameScreen.startTitle();										//Start game
		Display.getDisplay(this).setCurrent(gameScreen);				//Show game screen
	}

	public final void showStartMenu() {									//Show the start menu
		try{
			clearScreens();												//Clear all screens
			gameScreen=null;
			System.gc();

			loadImage(1);

			menuScreen = new MainCanvas(this);		//Create the menu screen
			engine = new ServerSession(this);      			//Create the data handler

			engine.state = 12;											//Change the state
			engine.start();												//Start the data handler
			Display.getDisplay(this).setCurrent(menuScreen);//Show the menu screen
		} catch(Exception e) {}
	}
	public final void showMenuAtState() {							//Shows state screen from paused game
		try{
			clearScreens();												//Clear all screens
			gameScreen=null;
			System.gc();

			loadImage(1);

			menuScreen=new MainCanvas(this);					//Create the menu screen
			engine = new ServerSession(this);					//Create data handler

			menuScreen.state=18;										//Set screen type to in game
			engine.state = 12;											//Change state
			engine.start();												//Start data handler
			Display.getDisplay(this).setCurrent(menuScreen);			//Show menu screen
		} catch(Exception e) {}
	}

	public final void startGameFrom(String background, String[] levelsdesc, int currlev, int time, String pk1, String pk2) {
		clearScreens();													//Clear all screens
		menuScreen=null;
		System.gc();

		gameScreen = new PlayCanvas(this);								//Create game screen
		gameScreen.networked = true;									//Networked mode
		gameScreen.startLevel(background, levelsdesc, currlev, time, pk1, pk2);	//Start game
		gameScreen.startLoad();											//Load the pictures and run the machine
		Display.getDisplay(this).setCurrent(gameScreen);				//Show the game screen
	}

	public final void showMenu() {								//Show the menu screen
		System.gc();
		gameScreen=null;
		menuScreen=new MainCanvas(this);
		loadImage(1);
		menuScreen.loadSavedPlayer();									//Load the saved player
	}
	public final void showResultMenu(){
		try{
			gameScreen=null;
			menuScreen = new MainCanvas(this);		//Create menu screen
			loadImage(1);
			menuScreen.loadSavedPlayer();
			engine.running=true;
			menuScreen.onConnectResult(true,"");
			Display.getDisplay(this).setCurrent(menuScreen);//Show menu screen
			System.gc();
		} catch(Exception e) {}
	}
	final void startGameScreen() {		//Show the play screen
		clearScreens();												//Clear all screens
		gameScreen=null;
		System.gc();

		gameScreen = new PlayCanvas(this);			//Create the game screen
		gameScreen.startTitle();									//Start the title
		Display.getDisplay(this).setCurrent(gameScreen);			//Show the game screen
	}
	final void resumeGameScreen() {		//Resumes game from the menu
		clearScreens();												//Clear all screens
		gameScreen=null;
		System.gc();

		gameScreen = new PlayCanvas(this);			//Create the game screen
		gameScreen.resumeGame();									//Resume previous game
		Display.getDisplay(this).setCurrent(gameScreen);			//Show the game screen
	}
	public final void commandAction(Command c, Displayable s) {		//Check the user's input on the name screen
		if(c == this.okCommand && s == this.nameInput) {	//Pressed enter start game
			if(this.nameInput.getString().length() > 0) {			//Check the name is not empty
				gameScreen.playerName = this.nameInput.getString();	//save name
				gameScreen.state = 4;									//Change state
				Display.getDisplay(this).setCurrent(gameScreen);		//Show game screen
			}
		} else if(c == this.backCommand && s == this.nameInput) {//Pressed the back button cancel name screen
			gameScreen.state = 3;									//Change state
			gameScreen.repaintNeeded = true;							//Repaint game screen
			Display.getDisplay(this).setCurrent(gameScreen);			//Show game screen
		}
	}
	public TextBox nameInput;
	private Command okCommand, backCommand;
		public final void showNameInput() {										//Show the name input screen
		nameInput = new TextBox("请输入您的姓名:", "",4, TextField.ANY);			//Create user input screen
		this.okCommand = new Command("确定", Command.OK,1);				//Create enter command
		this.backCommand = new Command("返回", Command.BACK,1);			//Create back command
		this.nameInput.addCommand(this.okCommand);									//Add enter command to user input screen
		this.nameInput.addCommand(this.backCommand);								//Add back command to user input screen
		this.nameInput.setCommandListener(this);									//Listen to commands on name input screen
		Display.getDisplay(this).setCurrent(this.nameInput);							//Show user input screen
	}
	//显示logo界面
	public final void showSplash() {							//Show loading screen
		clearScreens();												//Clear all screens
		SplashCanvas splashScreen = new SplashCanvas(this);
		loadImage(0);//loading the splash
		splashScreen.startTimer();									//Start counting down
		Display.getDisplay(this).setCurrent(splashScreen);			//Show loading screen
	}

	public final void showTitleFromLobby() {
		gameScreen = null;
		image=null;
		engine=null;
		menuScreen=null;
		System.gc();
		
		this.loadImage(1);
		messageScreen = new GameMenuCanvas(this);
		Display.getDisplay(this).setCurrent(messageScreen);
	}

	//显示游戏起始菜单
	public final void showTitle() {								//Show the title screen
		clearScreens();												//Clear all screens
		gameScreen=null;
		engine=null;
		menuScreen=null;
		System.gc();

		messageScreen = new GameMenuCanvas(this);
		this.loadImage(1);
		Display.getDisplay(this).setCurrent(messageScreen);			//Show title screen
	}

	//Image loading and free screen functions

	public final void loadImage(int img){
		try{
			if(img==0){
				image = Image.createImage ("/splash.png");
			} else if(img==1){
				image = Image.createImage ("/title.png");
			} else if(img==2){
				image = Image.createImage ("/gamezero.png");
			}
		} catch(IOException ie) {}
	}
	public final void clearScreens() {								//Free all screens to save memory
		messageScreen = null;
		image=null;
	}

	//Saving and loading functions
	public final boolean hasSavedGame() {						//Loads state from RMS
		RecordStore recordStore = null;
		String strValue="0";
		boolean b = false;
		try{
			recordStore = RecordStore.openRecordStore("saveGame", true);
			if(recordStore.getNumRecords() <= 0){
				recordStore.addRecord(LicenseStore.encode(strValue),0, strValue.getBytes().length);
			}else{
				strValue = LicenseStore.decode( recordStore.getRecord(1),0, recordStore.getRecord(1).length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
			System.gc();
			if(strValue.compareTo("1")==0){
				b = true;
			}else if(strValue.compareTo("0")==0){
				b = false;
			}
		} catch(Exception e) {
		}
		return b;
	}
	public final void saveGameFlag(boolean value) {						//Saves state to RMS
		RecordStore recordStore = null;
		try{
			recordStore = RecordStore.openRecordStore("saveGame", true);
			if(value){
				recordStore.setRecord(1, LicenseStore.encode("1"),0, LicenseStore.encode("1").length);
			}else{
				recordStore.setRecord(1, LicenseStore.encode("0"),0, LicenseStore.encode("0").length);
			}
		} catch(Exception e) {
		}
	}

	public final void saveSoundFlag(boolean value) {						//Saves state to RMS
		RecordStore recordStore = null;
		String strValue="1";
		try{
			recordStore = RecordStore.openRecordStore("SoundRs", true);
			if(recordStore.getNumRecords() <= 0){
				recordStore.addRecord(LicenseStore.encode(strValue),0, strValue.getBytes().length);
			}
			if(value){
				recordStore.setRecord(1, LicenseStore.encode("1"),0, LicenseStore.encode("1").length);
			}else{
				recordStore.setRecord(1, LicenseStore.encode("0"),0, LicenseStore.encode("0").length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch(Exception e) {
		}
	}

	public final boolean isSoundOn() {						//Loads state from RMS
		RecordStore recordStore = null;
		String strValue="1";
		boolean b = true;
		try{
			recordStore = RecordStore.openRecordStore("SoundRs", true);
			if(recordStore.getNumRecords() <= 0){
				recordStore.addRecord(LicenseStore.encode(strValue),0, strValue.getBytes().length);
			}else{
				strValue = LicenseStore.decode( recordStore.getRecord(1),0, recordStore.getRecord(1).length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch(Exception e) {
		}
		if(strValue.compareTo("0")==0){
			b = false;
		}
		return b;
	}

	public final boolean sendSms(String str,String phoneno){
		boolean b = true;
		MessageConnection clientConn = null;
		try{
			clientConn = (MessageConnection)Connector.open("sms://+86" + phoneno);

			TextMessage txtMsg = (TextMessage) clientConn.newMessage(MessageConnection.TEXT_MESSAGE);
			txtMsg.setPayloadText(str);
			clientConn.send(txtMsg);
		}catch(Exception ex){
			b = false;
		}finally{
			try{
				if(clientConn != null) clientConn.close();
			}catch(Exception ex){}
		}
		return b;
	}
	public final void authenticate(){
		handinfo.auth.a autheInfo = new handinfo.auth.a(){
			public final String a() {
				return "Handinfo";
			}

			public final String b() {
				return "YOUR_PRODUCT_ID";
			}

			public final String c() {
				return "YOUR_CHANNEL_ID";
			}

			public final String d() {
				return playerName;
			}
		};
		handinfo.auth.client.a clienta = (handinfo.auth.client.a) handinfo.auth.client.a.a();
		clienta.a("wap.example/spi/auth/auth1.jsp");
		clienta.a(1);
		handinfo.auth.client.c authresult = null;
		try {
			authresult = clienta.a(autheInfo);
		} catch (Exception ex) {
		}
		if (authresult != null && authresult.a() == 0) // 成功
		{
			if(this.messageScreen!=null){
				this.messageScreen.resetState();
				LicenseStore.saveLicense();
				this.messageScreen.message="验证成功,游戏愉快!";
				this.messageScreen.screen=12;
				this.messageScreen.repaint();
			}
		} else if (authresult != null && authresult.a() == -1) // 验证码错误
		{
			if(this.messageScreen!=null){
				this.messageScreen.resetState();
				this.messageScreen.message="验证码有误请重新输入";
				this.messageScreen.screen=12;
				this.messageScreen.repaint();
			}
		} else // 验证失败
		{
			if(this.messageScreen!=null){
				this.messageScreen.resetState();
				this.messageScreen.message="计费验证失败!";
				this.messageScreen.screen=12;
				this.messageScreen.repaint();
			}
		}
	}
	public final void showPurchaseHelp() {
		clearScreens();
		messageScreen=new GameMenuCanvas(this);
		messageScreen.screen=17;
		loadImage(1);
		messageScreen.showInfo("快速购买说明","提示","请购买验证码。本游戏资费为8元终身畅玩。选择确定按钮将会关闭游戏, 进入手机浏览器,选择取消按钮将返回游戏。");
	}
	
}
