/*
 * Runs the lobby of a networked multiplayer mode on a full-screen Nokia canvas: a numeric state
 * field decides what keyPressed does with each key and what paint draws, and commandAction takes
 * over while a TextBox or the advert Form is on screen. Choices that need the server set state 8,
 * put a request code into midlet.engine.state and start a thread that repaints the connecting dots
 * about every 30 ms. The public handle methods and onConnectResult take the replies, stop that
 * thread and switch to the screen that shows them. Fields such as cursor, subMode, roomCount and
 * rankRows are shared by several screens and mean different things in each. The player's id and
 * name come from the PY_RSTORE_MULTI record store, and the tournament email is kept in
 * PY_RSTORE_TOURN.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Serves as its own CommandListener for every TextBox and the advert Form it shows, and as the
 * Runnable behind the repaint thread, so key input, command input and the animation loop all act
 * on the same fields.
 */
public final class MainCanvas extends FullCanvas implements CommandListener, Runnable {
  private final Pinyin midlet;
  /**
   * Loaded last in the constructor, so an IOException on any of the four loads leaves it null. It
   * is the selection pointer on every menu and, rotated by DirectGraphics, the page arrow on the
   * tip screen.
   */
  private Image cursorImage = null;
  private int cursorX;
  private int cursorY;
  private TextBox textBox;
  /**
   * The same two Command instances are added to every TextBox and to the advert Form;
   * commandAction tells them apart by reference, so new instances would not be recognised.
   */
  private Command okCommand = new Command("确定", Command.OK, 1);
  private Command backCommand = new Command("返回", Command.BACK, 1);
  private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  /**
   * Selects the screen: keyPressed, commandAction and paint each switch on it. 8 is the connecting
   * animation while a request runs; 2, 4 and 30 mean a TextBox or Form is showing; -2, -1, 11 and
   * 20 show a message with a Back button; the other values are menus and lists.
   */
  public short state;
  /**
   * Code set by activateItem before a tournament request (13 to 17) and read back in
   * handleTournamentData to decide how to store the reply; 14 marks a list reply and 16 or 17 a
   * registration reply.
   */
  public short pendingAction;
  
  public String playerName = "";
  /**
   * Player labels for the four slots of the latest room reply; paint shows the first playerCount
   * of them and startGame hands all four on.
   */
  public String[] entryLabels = new String[4];
  /**
   * Entries of the block of at most 20 rooms fetched last (see pageOffset). roomCodes also holds
   * tournament codes on the tournament list.
   */
  public String[] roomLabels;
  public String[] roomCodes;
  /**
   * Reply strings shared by the rankings screen (five rows of three strings) and the tournament
   * screens (fixed fields or code and name pairs), so its layout depends on which request filled
   * it last.
   */
  public String[] rankRows;
  public String[] tournamentNames;
  public String selectedRoom;
  public String email = "";
  public String emailConfirm = "";
  public String password = "";
  public String passwordConfirm = "";
  
  public boolean registered = false;
  /**
   * Set when the two typed email addresses differ and when a registration reply starts with "ie".
   * Painting subMode 5 and Back from subMode 7 clear it, and while it is set the left soft key
   * does nothing in state 10.
   */
  public boolean emailExists = false;
  /**
   * Set by a password mismatch; painted once on subMode 6 and then cleared, and it blocks the left
   * soft key until that paint happens.
   */
  public boolean passwordMismatch = false;
  
  /**
   * Total rooms reported by the server on the room list, but the number of listed tournaments in
   * state 10 subMode 2.
   */
  public int roomCount = 0;
  /**
   * Meaning depends on state: in 6 it is the 1-based page of five rooms, in 9 the ranking kind
   * with 0 as the menu, and in 10 the tournament sub-screen 0 to 7.
   */
  public int subMode = 1;
  /**
   * Index of the block of 20 rooms held in roomCodes and roomLabels; block b covers pages 4b + 1
   * to 4b + 4, so block 1 holds pages 5 to 8.
   */
  public int pageOffset = 0;
  public int playerCount;
  /**
   * Third entry of a room reply; 0 sets canStart, which shows the Start button in state 7 and lets
   * the left soft key start the game.
   */
  public int hostStatus;
  /**
   * Identifier read from record 1 of PY_RSTORE_MULTI; the room reply handlers copy it to the
   * engine as profileId and startGame passes it on.
   */
  public String savedId = "";
  public String roomName = "";
  public boolean canStart;
  /**
   * Selected row of the current screen; its range differs per state, and resetView puts it back to
   * 0.
   */
  public int cursor = 0;
  
  /**
   * Repaint hints: in states 3 and 8 the background image is drawn only while bgDirty is set, and
   * in state 8 the overlay only while contentDirty is set, so animation frames can redraw just the
   * dots. idleDirty is only checked by the state 3 key handler.
   */
  public boolean idleDirty = true;
  public boolean bgDirty = true;
  public boolean contentDirty = true;
  
  /**
   * Connecting animation: colorHistory[k] holds colour code k + 1 once step k has run, colorRow
   * holds the six codes drawn left to right, and colorIndex is the current step, -1 before the
   * first frame.
   */
  private int[] colorHistory = new int[]{0, 0, 0, 0, 0, 0};
  private int[] colorRow = new int[]{0, 0, 0, 0, 0, 0};
  private int colorIndex = -1;
  /**
   * Repaint thread made by startRefreshThread; running is its loop condition, and
   * stopRefreshThread clears it.
   */
  private Thread worker;
  private boolean running = false;
  /**
   * Cleared when a main menu row is chosen and set by the first room reply, so only that first
   * reply stops the repaint thread and enters state 7; later replies just update the room.
   */
  private boolean connecting = false;
  /**
   * Message shown on the -2, -1 and 20 screens; onConnectResult fills it for state -2.
   */
  public String errorText = "";
  /**
   * On the first animation frame after colorIndex starts counting, this forces the background and
   * overlay to be redrawn and asks for another paint.
   */
  public boolean firstFrame = true;
  /**
   * Wrapped advert lines built by wrapMessage. scroll counts 20-pixel rows scrolled, and
   * layoutPending makes drawAdScroll rebuild the lines once.
   */
  public Vector lines;
  public int scroll = 0;
  public boolean layoutPending = true;
  /**
   * Geometry worked out by drawAdScroll: extraRows is the promo image height in 20-pixel rows,
   * rounded up, and contentHeight is the text height in pixels.
   */
  int scrollBarHeight = 0;
  int contentHeight = 0;
  int extraRows = 0;
  Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  /**
   * Width of one CJK glyph in the small font; drawButton uses twice this to centre two-character
   * labels.
   */
  int chineseCharWidth;
  /**
   * Sprite sheets chosen by pickImage for avatar tiles 0 to 11, cut into 21 or 45 pixel wide cells
   * by drawClipped.
   */
  Image tileSheetA;
  Image tileSheetB;
  Image tileSheetC;
  Image iconImage;
  
  /**
   * Avatar animation frame for state 7. Both fields advance once per paint and reset when they
   * pass 3, so the frames passed to drawTile run 1, 2, 3, 0.
   */
  int animOffset;
  int animStep;

  /**
   * advertText and gameUrl feed showAdvert; a gameUrl longer than seven characters adds the browse
   * command, and state 31 opens it.
   */
  public String advertText = null;
  public String gameUrl = null;
  public Form adForm = null;
  private Command browseCommand = null;
  /**
   * Page of the two-page tip screen in state 0, kept between 0 and 1 by the arrow keys.
   */
  public int tipPage = 0;
  private final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  /**
   * Starts on the tip screen (state 0) in full-screen mode, then loads the sheets and the pointer.
   * The four loads share one try block, so a failure skips every load after it.
   */
  public MainCanvas(Pinyin pinyin) {
	  
    this.labelFont.getHeight();
    // Measured once here; drawButton needs it to centre each label.
    this.chineseCharWidth = this.labelFont.stringWidth("我");
    this.midlet = pinyin;
    this.setFullScreenMode(true);
    this.state = 0;
    try {
        this.tileSheetA = Image.createImage("/001.png");
        this.tileSheetB = Image.createImage("/002.png");
        this.tileSheetC = Image.createImage("/004.png");
        this.cursorImage = Image.createImage("/pointer.png");
    } catch (IOException ex) {}
  }

  /**
   * Marks every part of the screen for redraw and moves the selection to row 0; called whenever a
   * screen is left, so the next screen starts with a full redraw.
   */
  private void resetView() {
      this.bgDirty = true;
      this.contentDirty = true;
      this.idleDirty = true;
      this.cursor = 0;
  }

  /**
   * Raw key codes -6 and -7 are the FullCanvas left and right soft keys, drawn as the buttons at x
   * 0 and x 136; arrows and fire come in as game actions. Each case may switch state and start the
   * repaint thread with a request code in midlet.engine.state, and every key ends in one repaint.
   */
  public final void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      switch (this.state) {
          case -2: {
              if (keyCode == -7) {
                  this.midlet.showTitleFromLobby();
                  break;
              }
              break;
          }
          case -1: {
              if (keyCode == -7) {
                  this.resetView();
                  this.midlet.showTitle();
                  break;
              }
              break;
          }
          case 0: {
              // Raw codes -1 and -2 are the FullCanvas up and down arrow keys; they move between
              // the two tip pages without wrapping.
              switch (keyCode) {
                  case -2: {
                      if (this.tipPage >= 1) break;
                      ++this.tipPage;
                      break;
                  }
                  case -1: {
                      if (this.tipPage <= 0) break;
                      --this.tipPage;
                      break;
                  }
                  default: {
                      break;
                  }
              }
              switch (keyCode) {
                  case -7: {
                      this.resetView();
                      this.midlet.showTitleFromLobby();
                      break;
                  }
                  // The left soft key leaves the tips for the name screen and preloads the saved
                  // id (record 1) and name (record 2). With a saved name the cursor starts on the
                  // login row; an empty store or an empty name record leaves it on the name field.
                  // Record store errors are ignored and the old values stay.
                  case -6: {
                      this.cursor = 0;
                      this.state = 1;
                      try {
                          RecordStore store;
                          if ((store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true)).getNumRecords() == 0) {
                              this.cursor = 0;
                          } else {
                              this.savedId = new String(store.getRecord(1));
                              byte[] record;
                              if ((record = store.getRecord(2)).length > 0) {
                                  this.playerName = LicenseStore.fromBytes(record, 0, record.length);
                                  this.cursor = 1;
                              } else {
                                  this.playerName = "";
                                  this.cursor = 0;
                              }
                          }
                          store.closeRecordStore();
                      } catch (RecordStoreException e) {}
                      break;
                  }
              }
              break;
          }
          case 1: {
              // On the name screen row 0 is the name field and row 1 the login row. An arrow key
              // only reaches row 1 when a name exists, and from row 1 either arrow goes back to
              // row 0.
              if (keyCode != -6 && gameAction != FIRE) {
                  if (keyCode == -7) {
                      this.resetView();
                      this.state = 0;
                      break;
                  }
                  if (gameAction == DOWN) {
                      if (this.cursor == 0 && this.playerName.compareTo("") != 0) {
                          this.cursor = 1;
                          break;
                      }
                      if (this.cursor != 1) break;
                      this.cursor = 0;
                      break;
                  }
                  if (gameAction != UP) break;
                  if (this.cursor == 1) {
                      this.cursor = 0;
                      break;
                  }
                  if (this.cursor != 0 || this.playerName.compareTo("") == 0) break;
                  this.cursor = 1;
                  break;
              }
              // Row 0 opens a TextBox for a name of up to 4 characters, and state 2 holds until
              // commandAction returns. Row 1 starts the connecting animation and sends engine
              // request 0.
              if (this.cursor == 0) {
                  this.state = 2;
                  this.showTextBox("请输入姓名:", this.playerName, 4, TextField.ANY);
                  break;
              }
            	 this.startRefreshThread();
                 this.state = 8;
                 this.midlet.engine.state = 0;
              break;
          }
          // Main menu with five rows, 0 to 4. Rows 0, 1 and 4 lead to the room-name box or to
          // state 8 with a request code, while rows 2 and 3 open the ranking and tournament menus
          // with no request.
          case 3: {
              switch (keyCode) {
                  case -6: {
                      this.connecting = false;
                      switch (this.cursor) {
                          case 0: {
                              this.askRoomName();
                              break;
                          }
                          case 1: {
                              this.bgDirty = true;
                              // The room list starts on page 1 of block 0, and the request is code
                              // 3.
                              this.pageOffset = 0;
                              this.startRefreshThread();
                              this.state = 8;
                              this.midlet.engine.state = 3;
                              this.subMode = 1;
                              break;
                          }
                          case 2: {
                              this.state = 9;
                              this.cursor = 0;
                              this.subMode = 0;
                              break;
                          }
                          case 3: {
                              this.state = 10;
                              this.cursor = 0;
                              this.subMode = 0;
                              break;
                          }
                          case 4: {
                              this.bgDirty = true;
                              this.startRefreshThread();
                              this.state = 8;
                              this.midlet.engine.state = 10;
                              break;
                          }
                      }
                  }
              }
              switch (gameAction) {
                  case UP: {
                      if (this.cursor <= 0) break;
                      --this.cursor;
                      this.contentDirty = true;
                      this.bgDirty = true;
                      break;
                  }
                  case DOWN: {
                      // Up and down stop at the first and last rows without wrapping.
                      if (this.cursor >= 4) break;
                      ++this.cursor;
                      this.contentDirty = true;
                      this.bgDirty = true;
                      break;
                  }
                  // Any other key on an idle menu marks the whole screen for redraw, since the
                  // state 3 paint only draws the background while bgDirty is set.
                  default: {
                      if (this.state != 3 || this.idleDirty || this.bgDirty) break;
                      this.resetView();
                      break;
                  }
              }
              break;
          }
          // Room list: subMode is the page of five rooms. cursor 1 to 5 picks a room, 0 is the row
          // that goes back a page and 6 the row that goes forward. The right soft key leaves with
          // request 9.
          case 6: {
              switch (keyCode) {
                  case -7: {
                      this.resetView();
                      this.midlet.engine.state = 9;
                      this.startRefreshThread();
                      this.state = 8;
                      break;
                  }
                  case -6: {
                      this.bgDirty = true;
                      this.contentDirty = true;
                      if (this.roomCount <= 0) break;
                      // Paging inside a block only changes subMode; crossing a block edge fetches
                      // the neighbouring block first. Back from page 5: 5 % 4 is 1, so pageOffset
                      // becomes 5 / 4 - 1 = 0 and page 4 shows after the fetch. Forward from page
                      // 4: 4 % 4 is 0, so pageOffset becomes 1 and page 5 follows.
                      if (this.cursor == 0) {
                          if (this.subMode % 4 == 1) {
                              this.pageOffset = this.subMode / 4 - 1;
                              this.startRefreshThread();
                              this.state = 8;
                              this.midlet.engine.state = 3;
                              --this.subMode;
                              this.cursor = 1;
                              break;
                          }
                          --this.subMode;
                          this.cursor = 1;
                          break;
                      }
                      if (this.cursor == 6) {
                          if (this.subMode % 4 == 0) {
                              this.pageOffset = this.subMode / 4;
                              this.startRefreshThread();
                              this.state = 8;
                              this.midlet.engine.state = 3;
                              ++this.subMode;
                              this.cursor = 1;
                              break;
                          }
                          ++this.subMode;
                          this.cursor = 1;
                          break;
                      }
                      this.startRefreshThread();
                      this.state = 8;
                      // Turns page and row into an index inside the loaded block. Page 6, row 2,
                      // block 1 gives (6 - 1) * 5 - 20 + 1 = 6, which is the 27th room overall.
                      this.roomName = this.roomCodes[(this.subMode - 1) * 5 - this.pageOffset * 20 + (this.cursor - 1)];
                      this.midlet.engine.state = 4;
                      break;
                  }
              }
              switch (gameAction) {
                  case UP: {
                      // Up from the top wraps to the last row of this page. That is the last room
                      // when this page holds the remaining rooms (12 rooms on page 3 give row 12 -
                      // 10 = 2), otherwise the forward row 6. Row 1 counts as the top only on page
                      // 1, where no back row exists.
                      if (this.cursor == 0 || this.cursor == 1 && this.subMode == 1) {
                          if (this.subMode * 5 >= this.roomCount) {
                              this.cursor = this.roomCount - (this.subMode - 1) * 5;
                              break;
                          }
                          this.cursor = 6;
                          break;
                      }
                      --this.cursor;
                      break;
                  }
                  // Down wraps from the last row to back row 0, or to row 1 on page 1. The last
                  // row is 6 when more rooms follow, otherwise the row of the last room.
                  case DOWN: {
                      if (this.subMode * 5 < this.roomCount) {
                          if (this.cursor == 6) {
                              if (this.subMode == 1) {
                                  this.cursor = 1;
                                  break;
                              }
                              this.cursor = 0;
                              break;
                          }
                          ++this.cursor;
                          break;
                      }
                      if (this.cursor == this.roomCount - (this.subMode - 1) * 5) {
                          if (this.subMode == 1) {
                              this.cursor = 1;
                              break;
                          }
                          this.cursor = 0;
                          break;
                      }
                      ++this.cursor;
                      break;
                  }
              }
              break;
          }
          // Waiting room: the right soft key sends request 9. The left soft key stops the engine's
          // repainter and then sends request 11 only if canStart is set.
          case 7: {
              switch (keyCode) {
                  case -7: {
                      this.resetView();
                      this.midlet.engine.state = 9;
                      this.startRefreshThread();
                      this.state = 8;
                      break;
                  }
                  case -6: {
                      this.bgDirty = true;
                      this.contentDirty = true;
                      this.midlet.engine.repainting = false;
                      if (this.midlet.engine.repainter != null) {
                          this.midlet.engine.repainter = null;
                      }
                      if (!this.canStart) break;
                      this.startRefreshThread();
                      this.state = 8;
                      this.midlet.engine.state = 11;
                      break;
                  }
              }
              break;
          }
          // Ranking menu with four wrapping rows. A list screen (subMode above 0) ignores arrows
          // and the left soft key, and Back from a list returns to the menu instead of state 3.
          case 9: {
              switch (keyCode) {
                  case -7: {
                      this.resetView();
                      if (this.subMode == 0) {
                          this.state = 3;
                          this.cursor = 0;
                          break;
                      }
                      this.subMode = 0;
                      break;
                  }
                  case -6: {
                      if (this.subMode != 0) break;
                      this.startRefreshThread();
                      this.state = 8;
                      this.midlet.engine.state = 6;
                      break;
                  }
              }
              switch (gameAction) {
                  case UP: {
                      if (this.subMode != 0) break;
                      if (this.cursor == 0) {
                          this.cursor = 3;
                          break;
                      }
                      --this.cursor;
                      break;
                  }
                  case DOWN: {
                      if (this.subMode != 0) break;
                      if (this.cursor == 3) {
                          this.cursor = 0;
                          break;
                      }
                      ++this.cursor;
                      break;
                  }
              }
              break;
          }
          // Back inside the tournament screens: 1, 2 and 4 return to the menu, 3 returns to the
          // list in 2, 5 and 6 step back one screen, and 7 returns to email entry only once
          // emailExists is set.
          case 10: {
              switch (keyCode) {
                  case -7: {
                      this.resetView();
                      if (this.subMode == 0) {
                          this.state = 3;
                          this.cursor = 0;
                          break;
                      }
                      if (this.subMode == 1 || this.subMode == 2 || this.subMode == 4) {
                          this.subMode = 0;
                          break;
                      }
                      if (this.subMode == 7) {
                          if (!this.emailExists) break;
                          this.subMode = 5;
                          this.cursor = 0;
                          this.emailExists = false;
                          break;
                      }
                      --this.subMode;
                      break;
                  }
                  case -6: {
                      this.contentDirty = true;
                      // The left soft key does nothing on info screens 1 and 3, or while a
                      // mismatch message is still waiting to be painted.
                      if (this.subMode == 1 || this.subMode == 3 || this.emailExists || this.passwordMismatch) break;
                      this.activateItem();
                      break;
                  }
              }
              switch (gameAction) {
                  case UP: {
                      // Screens 0, 4, 5 and 6 have three wrapping rows. Screen 2 wraps over the
                      // roomCount listed tournaments and ignores the arrows when that list is
                      // empty.
                      if (this.subMode == 0 || this.subMode == 4 || this.subMode == 5 || this.subMode == 6) {
                          if (this.cursor == 0) {
                              this.cursor = 2;
                              break;
                          }
                          --this.cursor;
                          break;
                      }
                      if (this.subMode != 2 || this.roomCount <= 0) break;
                      if (this.cursor == 0) {
                          this.cursor = this.roomCount - 1;
                          break;
                      }
                      --this.cursor;
                      break;
                  }
                  case DOWN: {
                      if (this.subMode == 0 || this.subMode == 4 || this.subMode == 5 || this.subMode == 6) {
                          if (this.cursor == 2) {
                              this.cursor = 0;
                              break;
                          }
                          ++this.cursor;
                          break;
                      }
                      if (this.subMode != 2 || this.roomCount <= 0) break;
                      if (this.cursor == this.roomCount - 1) {
                          this.cursor = 0;
                          break;
                      }
                      ++this.cursor;
                      break;
                  }
              }
              break;
          }
          case 11: {
              // The right soft key stops the engine loop and returns to the title screen.
              if (keyCode != -7) break;
              this.midlet.engine.running = false;
              this.resetView();
              this.midlet.showTitle();
              break;
          }
          case 12: {
              // Either soft key leaves by asking for the room list again with request 3.
              if (keyCode != -6 && keyCode != -7) break;
              this.resetView();
              this.midlet.engine.state = 3;
              this.startRefreshThread();
              this.state = 8;
              break;
          }
          case 18: {
              // The left soft key or fire sends request 13; the right soft key stops the engine
              // and returns to the lobby title.
              if (keyCode != -6 && gameAction != FIRE) {
                  if (keyCode != -7) break;
                  this.midlet.engine.running = false;
                  System.out.println(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() + " = - 7");
                  this.midlet.showTitleFromLobby();
                  break;
              }
              this.startRefreshThread();
              this.state = 8;
              this.midlet.engine.state = 13;
              break;
          }
          // Advert viewer: arrows scroll by one 20-pixel row, and down stops at lines.size().
          // Leaving drops the promo image and response.
          case 19: {
              if (keyCode == -7) {
                  this.midlet.engine.promoImage = null;
                  this.midlet.engine.promoResponse = null;
                  this.midlet.engine.running = false;
                  this.midlet.showTitleFromLobby();
                  break;
              }
              if (gameAction == UP) {
                  if (this.scroll <= 0) break;
                  --this.scroll;
                  break;
              }
              if (gameAction != DOWN || this.scroll >= this.lines.size()) break;
              ++this.scroll;
              break;
          }
          case 20: {
              if (keyCode != -7) break;
              this.midlet.engine.running = false;
              this.midlet.showTitleFromLobby();
              break;
          }
          // Confirming hands gameUrl to the platform browser through platformRequest and then ends
          // the MIDlet; the right soft key instead resumes with request 29.
          case 31: {
              switch (keyCode) {
                  case -7: {
                      this.startRefreshThread();
                      this.state = 8;
                      this.contentDirty = true;
                      this.midlet.engine.state = 29;
                      this.midlet.engine.running = true;
                      break;
                  }
                  case -6: {
                      try {
                          System.out.println("GO TO wml = " + this.gameUrl);
                          this.midlet.platformRequest(this.gameUrl);
                          this.midlet.destroyApp(true);
                          this.midlet.notifyDestroyed();
                      }
                      catch (Exception e) {
                          e.printStackTrace();
                      }
                      break;
                  }
              }
              break;
          }
      }
      this.repaint();
  }

  /**
   * Handles TextBox and Form commands. Which field gets the text depends on the state set before
   * the box was shown, and most branches put this canvas back on the display.
   */
  public final void commandAction(Command command, Displayable displayable) {
      switch (this.state) {
          case 2: {
              if (command == this.okCommand) {
                  // An empty name leaves the TextBox on screen, so the user has to type a name or
                  // press Back.
                  if (this.textBox.getString().length() > 0) {
                      this.playerName = this.textBox.getString();
                      this.state = 1;
                      if (this.playerName.length() > 0) {
                          this.cursor = 1;
                      } else {
                          this.cursor = 0;
                      }
                      Display.getDisplay(this.midlet).setCurrent(this);
                  }
              } else if (command == this.backCommand) {
                  this.state = 1;
                  if (this.playerName.length() > 0) {
                      this.cursor = 1;
                  } else {
                      this.cursor = 0;
                  }
                  Display.getDisplay(this.midlet).setCurrent(this);
              }
              break;
          }
          case 4: {
              // A non-empty room name sends request 1 from the connecting screen; Back returns to
              // the main menu.
              if (command == this.okCommand) {
                  if (this.textBox.getString().length() > 0) {
                      this.bgDirty = true;
                      this.roomName = this.textBox.getString();
                      this.cursor = 0;
                      this.startRefreshThread();
                      this.state = 8;
                      this.midlet.engine.state = 1;
                      Display.getDisplay(this.midlet).setCurrent(this);
                  }
              } else if (command == this.backCommand) {
                  this.resetView();
                  this.state = 3;
                  this.cursor = 0;
                  Display.getDisplay(this.midlet).setCurrent(this);
              }
              break;
          }
          case 10: {
              // Email and password boxes: the text goes into the field of the row that opened the
              // box, and the cursor moves to the next row, ending on confirm row 2. Back keeps the
              // old value.
              if (command == this.okCommand) {
                  switch (this.subMode) {
                      case 5: {
                          if (this.cursor == 0) {
                              this.email = this.textBox.getString();
                              this.cursor = 1;
                              Display.getDisplay(this.midlet).setCurrent(this);
                              break;
                          }
                          if (this.cursor != 1) break;
                          this.emailConfirm = this.textBox.getString();
                          this.cursor = 2;
                          Display.getDisplay(this.midlet).setCurrent(this);
                          break;
                      }
                      case 6: {
                          if (this.cursor == 0) {
                              this.password = this.textBox.getString();
                              this.cursor = 1;
                              Display.getDisplay(this.midlet).setCurrent(this);
                              break;
                          }
                          if (this.cursor != 1) break;
                          this.passwordConfirm = this.textBox.getString();
                          this.cursor = 2;
                          Display.getDisplay(this.midlet).setCurrent(this);
                          break;
                      }
                  }
              } else if (command == this.backCommand) {
                  Display.getDisplay(this.midlet).setCurrent(this);
              }
              break;
          }
          case 30: {
              // OK and Back both resume the engine with request 29 behind the connecting screen.
              // The browse command, present only with a long enough gameUrl, leads to the state 31
              // confirmation instead.
              if (command == this.okCommand) {
                  this.startRefreshThread();
                  this.state = 8;
                  this.contentDirty = true;
                  this.bgDirty = true;
                  this.midlet.engine.state = 29;
                  this.midlet.engine.running = true;
                  this.adForm = null;
                  Display.getDisplay(this.midlet).setCurrent(this);
              } else if (command == this.backCommand) {
                  this.startRefreshThread();
                  this.state = 8;
                  this.contentDirty = true;
                  this.bgDirty = true;
                  this.midlet.engine.state = 29;
                  this.midlet.engine.running = true;
                  this.adForm = null;
                  Display.getDisplay(this.midlet).setCurrent(this);
              } else if (command == this.browseCommand) {
                  this.state = 31;
                  this.midlet.engine.promoImage = null;
                  this.adForm = null;
                  this.browseCommand = null;
                  Display.getDisplay(this.midlet).setCurrent(this);
              }
              break;
          }
      }
      this.repaint();
  }

  /**
   * Draws the background, a dark overlay and then the current screen, and runs System.gc after
   * each paint.
   */
  public final void paint(Graphics g) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
      g.setFont(this.smallFont);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      // translucent overlay covering the screen
      int[] polygonX = new int[]{0, 0, 176, 176};
      int[] polygonY = new int[]{0, 220, 220, 0};
      // State 3 draws the background only while bgDirty is set and leaves the flag set. State 8
      // clears both flags after drawing, so later animation frames repaint only the dots.
      if (this.state == 3) {
          if (this.bgDirty) {
              try {
                  g.drawImage(this.midlet.image, 0, 0, 20);
              }
              catch (Exception e) {
                  e.printStackTrace();
              }
              // The colour is ARGB 0xB2000000 for DirectGraphics, black with partial alpha, over a
              // fixed 176 by 220 rectangle.
              directGraphics.fillPolygon(polygonX, 0, polygonY, 0, 4, -1308622848);
          }
      } else if (this.state == 8) {
          if (this.bgDirty) {
              g.drawImage(this.midlet.image, 0, 0, 20);
              this.bgDirty = false;
          }
          if (this.contentDirty) {
              directGraphics.fillPolygon(polygonX, 0, polygonY, 0, 4, -1308622848);
              this.contentDirty = false;
          }
      } else {
          // Other screens redraw everything and set bgDirty, so the first paint after returning to
          // state 3 or 8 includes the background.
          this.bgDirty = true;
          g.drawImage(this.midlet.image, 0, 0, 20);
          directGraphics.fillPolygon(polygonX, 0, polygonY, 0, 4, -1308622848);
      }
      switch (this.state) {
          case -2: {
              g.setColor(0xFFFFFF);
              // Anchor 17 is TOP|HCENTER at x 88, the centre of the 176-pixel screen; anchor 20 is
              // TOP|LEFT.
              g.drawString("\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u65b0\u8fde\u63a5", 88, 20, 17);
              g.drawString(this.errorText, 4, 38, 20);
              this.drawButton(g, "返回", 136);
              break;
          }
          case -1: {
              g.setColor(0xFFFFFF);
              g.drawString("\u7f51\u7edc\u9519\u8bef\uff01", 88, 20, 17);
              g.drawString(this.errorText, 4, 38, 20);
              this.drawButton(g, "返回", 136);
              break;
          }
          case 0: {
              DirectGraphics tipGraphics = DirectUtils.getDirectGraphics(g);
              g.setColor(0xFFFFFF);
              switch (this.tipPage) {
                  case 0: {
                      g.drawString("\u53cb\u60c5\u63d0\u793a", 88, 30, 17);
                      g.drawString("\u4e3a\u4e86\u8282\u7701\u60a8\u5728\u591a\u4eba", 88, 65, 17);
                      g.drawString("\u6e38\u620f\u8fc7\u7a0b\u4e2d\u7684\u6d41\u91cf", 88, 100, 17);
                      g.drawString("\u8d39\u7528\uff0c\u5efa\u8bae\u60a8\u4f7f\u7528", 88, 135, 17);
                      // DirectGraphics rotates the pointer by 270 degrees here and by 90 on page
                      // 1, so it serves as the arrow toward the other page.
                      tipGraphics.drawImage(this.cursorImage, 88, 180, 17, 270);
                      break;
                  }
                  case 1: {
                      tipGraphics.drawImage(this.cursorImage, 88, 5, 17, 90);
                      g.drawString("GPRS\u5305\u6708\u5957\u9910\u4e1a\u52a1", 88, 30, 17);
                      g.drawString("\u6536\u8d39\u8be6\u60c5\u8bf7\u54a8\u8be2\u4e2d", 88, 65, 17);
                      g.drawString("\u56fd\u79fb\u52a81860\u70ed\u7ebf", 88, 100, 17);
                      break;
                  }
              }
              this.drawButton(g, "确定", -1);
              this.drawButton(g, "返回", 136);
              break;
          }
          case 1: {
              g.setColor(0);
              g.fillRect(20, 54, 91, 20);
              g.setColor(0xFFFFFF);
              g.drawString("\u8bf7\u8f93\u5165\u59d3\u540d:", 20, 30, 20);
              g.drawRect(20, 54, 91, 20);
              g.drawString(this.playerName, 23, 56, 20);
              g.drawString("\u767b\u9646", 20, 78, 20);
              this.cursorX = 14;
              // The pointer sits beside the name box for cursor 0 (y 35) or beside the login row
              // for cursor 1 (y 83).
              this.cursorY = this.cursor * 48 + 35;
              g.drawImage(this.cursorImage, this.cursorX, this.cursorY, 20);
              this.drawButton(g, "确定", 0);
              this.drawButton(g, "返回", 136);
              break;
          }
          case 3: {
              try {
                  this.cursorX = 55;
                  // Rows are 20 pixels apart from y 50 and the pointer sits 4 pixels lower, so
                  // cursor 2 lands at y 94 beside the third row at y 90.
                  this.cursorY = this.cursor * 20 + 54;
                  g.drawImage(this.cursorImage, this.cursorX, this.cursorY, 20);
                  g.setColor(0xFF, 0xFF, 0xFF);
                  g.drawString("在线人数： " + this.midlet.engine.sessionToken, 88, 12, 17);
                  g.drawString("创建游戏 ", 65, 50, 20);
                  g.drawString("加入游戏 ", 65, 70, 20);
                  g.drawString("排行榜", 65, 90, 20);
                  g.drawString("竞赛查询", 65, 110, 20);
                  g.drawString("退出游戏 ", 65, 130, 20);
                  this.drawButton(g, "确定", 0);
              }
              catch (Exception e) {
              }
              break;
          }
          case 6: {
              g.setColor(0xFFFFFF);
              if (this.roomCount == 0) {
                  g.drawString("\u76ee\u524d\u6ca1\u6709\u623f\u95f4.", 88, 95, 17);
              } else {
                  if (this.subMode == 1) {
                      g.drawString("\u6240\u6709\u7684\u623f\u95f4: " + this.roomCount, 88, 20, 17);
                  } else {
                      g.drawString("返回", 11, 6, 20);
                  }
                  int shown;
                  // Rows on this page: the remaining rooms on the last page, otherwise 5. For
                  // example, 12 rooms on page 3 give 12 - 10 = 2 rows.
                  if (this.subMode * 5 >= this.roomCount) {
                      shown = this.roomCount - (this.subMode - 1) * 5;
                  } else {
                      shown = 5;
                  }
                  for (int i = 0; i < shown; ++i) {
                      // The global index modulo 20 gives the row inside the loaded block: page 6
                      // row 0 is room 26 overall (index 25), stored at 25 % 20 = 5.
                      g.drawString(i + (this.subMode - 1) * 5 + 1 + ": " + this.roomLabels[(i + (this.subMode - 1) * 5) % 20], 11, i * 24 + 40, 20);
                  }
                  if (shown == 5) {
                      g.drawString("下一步", 11, 160, 20);
                  }
                  this.drawButton(g, "确定", 0);
                  // Pointer y is 20 + cursor * 24: row 1 sits at 44 beside the first room at 40,
                  // and row 6 at 164 beside the forward label at 160.
                  g.drawImage(this.cursorImage, 5, 20 + this.cursor * 24, 20);
              }
              this.drawButton(g, "返回", 136);
              // Checks the engine's last room reply on each paint. A first entry "ioe", or one
              // whose characters 1 to 3 are "xml", counts as a failure; any other first entry of 4
              // or more characters stops the engine and shows state -1. Four counted failures also
              // switch to -1 and reset the count.
              if (this.midlet.engine.roomList.length >= 1) {
                  if (this.midlet.engine.roomList[0].compareTo("ioe") == 0) {
                      ++this.midlet.engine.failCount;
                  } else if (this.midlet.engine.roomList[0].length() >= 4) {
                      if (this.midlet.engine.roomList[0].substring(1, 4).compareTo("xml") == 0) {
                          ++this.midlet.engine.failCount;
                      } else {
                          this.midlet.engine.running = false;
                          this.state = -1;
                      }
                  }
              }
              if (this.midlet.engine.failCount < 4) break;
              this.midlet.engine.failCount = 0;
              this.state = -1;
              this.midlet.engine.running = false;
              this.repaint();
              break;
          }
          case 7: {
              g.setColor(0xFFFFFF);
              g.drawString(this.roomName, 20, 25, 20);
              // Advances the avatar frame once per paint, so the animation speed follows the
              // repaint rate.
              ++this.animOffset;
              ++this.animStep;
              if (this.animStep > 3) {
                  this.animStep = 0;
                  this.animOffset = 0;
              }
              // Each occupied slot gets a colour swatch at the right and, when the reply carried
              // an avatar id, that avatar at x 105; the empty slots up to four show only their
              // number.
              for (int i = 0; i < this.playerCount; ++i) {
                  switch (i) {
                      case 0: {
                          g.setColor(244, 129, 255);
                          g.fillRect(150, 60, 20, 10);
                          break;
                      }
                      case 1: {
                          g.setColor(0, 0, 255);
                          g.fillRect(150, 90, 20, 10);
                          break;
                      }
                      case 2: {
                          g.setColor(255, 0, 0);
                          g.fillRect(150, 120, 20, 10);
                          break;
                      }
                      case 3: {
                          g.setColor(255, 255, 0);
                          g.fillRect(150, 150, 20, 10);
                          break;
                      }
                  }
                  g.setColor(0xFFFFFF);
                  g.drawString(i + 1 + ": " + this.entryLabels[i], 20, i * 30 + 50, 20);
                  if (this.midlet.engine.room.avatarIds[i].length() <= 0) continue;
                  // The avatar id string is parsed as a tile index for drawTile, together with the
                  // current frame and a 12-pixel left shift that only the wide tiles use.
                  this.drawTile(g, Integer.parseInt(this.midlet.engine.room.avatarIds[i]), this.iconImage, 105, i * 30 + 50, this.animOffset, 12);
              }
              for (int i = this.playerCount; i < 4; ++i) {
                  g.setColor(0xFFFFFF);
                  g.drawString(i + 1 + ": ", 20, i * 30 + 50, 20);
              }
              this.drawButton(g, "返回", 136);
              if (!this.canStart) break;
              this.drawButton(g, "开始", 0);
              break;
          }
          case 8: {
              // connecting animation: advance one colored dot per frame
              if (this.colorIndex >= 0) {
                  if (this.firstFrame) {
                      this.bgDirty = true;
                      this.contentDirty = true;
                      this.firstFrame = false;
                      this.repaint();
                  }
                  if (this.colorIndex < 6) {
                      // Java evaluates the array index before the increment, so this stores
                      // colorIndex + 1 at the old colorIndex and then moves on.
                      this.colorHistory[this.colorIndex] = ++this.colorIndex;
                      this.drawConnecting(this.colorIndex - 1, g);
                  } else {
                      this.colorIndex = 1;
                      this.colorRow[5] = 4;
                      this.drawConnecting(this.colorIndex - 1, g);
                  }
              } else {
                  // The first frame only sets step 0 and draws with colorHistory[0] still at its
                  // initial code.
                  this.colorIndex = 0;
                  this.drawConnecting(this.colorIndex, g);
              }
              break;
          }
          case 9: {
              g.setColor(0xFFFFFF);
              switch (this.subMode) {
                  case 0: {
                      g.drawString("1. \u603b\u6392\u540d", 40, 60, 20);
                      g.drawString("2. \u672c\u5468\u5468\u6392\u540d", 40, 84, 20);
                      g.drawString("3. \u603b\u7684\u524d5\u540d", 40, 108, 20);
                      g.drawString("4. \u672c\u5468\u524d5\u540d", 40, 132, 20);
                      g.drawImage(this.cursorImage, 34, this.cursor * 24 + 65, 20);
                      this.drawButton(g, "确定", 0);
                      this.drawButton(g, "返回", 136);
                      break;
                  }
                  default: {
                      switch (this.subMode) {
                          case 1: {
                              g.drawString("\u603b\u6392\u540d", 88, 8, 17);
                              break;
                          }
                          case 2: {
                              g.drawString("\u672c\u5468\u6392\u540d", 88, 8, 17);
                              break;
                          }
                          case 3: {
                              g.drawString("\u73a9\u5bb6\u524d5\u540d", 88, 8, 17);
                              break;
                          }
                          case 4: {
                              g.drawString("\u672c\u5468\u524d5\u540d", 88, 8, 17);
                              break;
                          }
                      }
                      // Five rows of three strings at indices 0, 3, 6, 9 and 12, joined with ". "
                      // and " - ". A row whose first string is empty is skipped, so the reply
                      // needs at least 15 entries.
                      for (int i = 0; i < 15; i += 3) {
                          if (this.rankRows[i].compareTo("") == 0) continue;
                          g.drawString(this.rankRows[i] + ". " + this.rankRows[i + 1] + " - " + this.rankRows[i + 2], 30, i / 3 * 24 + 50, 20);
                      }
                      this.drawButton(g, "返回", 136);
                  }
              }
              break;
          }
          case 10: {
              g.setColor(0xFFFFFF);
              switch (this.subMode) {
                  case 0: {
                      g.drawString("1. \u5f53\u524d\u7ade\u8d5b", 30, 60, 20);
                      g.drawString("2. \u5373\u5c06\u6765\u4e34\u7684\u7ade\u8d5b", 30, 84, 20);
                      g.drawString("3. \u6ce8\u518c", 30, 108, 20);
                      g.drawImage(this.cursorImage, 24, this.cursor * 24 + 65, 20);
                      this.drawButton(g, "确定", 0);
                      this.drawButton(g, "返回", 136);
                      break;
                  }
                  case 1: 
                  case 3: {
                      // Info screens 1 and 3 show rankRows[0] to [3] as four lines, and the last
                      // two carry fixed prefixes.
                      g.drawString(this.rankRows[0], 1, 8, 20);
                      g.drawString(this.rankRows[1], 1, 38, 20);
                      g.drawString("\u5f00\u59cb:" + this.rankRows[2], 1, 68, 20);
                      g.drawString("\u7ed3\u675f:" + this.rankRows[3], 1, 98, 20);
                      g.drawString("\u66f4\u591a\u7684\u8be6\u7ec6\u8d44\u6599: ", 88, 128, 17);
                      g.drawString("www.portal.example", 88, 158, 17);
                      this.drawButton(g, "返回", 136);
                      break;
                  }
                  case 2: {
                      g.drawString("\u5373\u5c06\u6765\u4e34\u7684\u7ade\u8d5b", 88, 20, 17);
                      // A first entry of "none" shows a fixed message in place of the list.
                      // Otherwise roomCount tournaments are listed 30 pixels apart, with the
                      // pointer 3 pixels below each row.
                      if (this.rankRows[0].compareTo("none") == 0) {
                          if (this.rankRows[0].compareTo("none") == 0) {
                              g.drawString("\u7ade\u8d5b\u5c1a\u672a\u5f00\u59cb", 88, 70, 17);
                              g.drawString("\u5177\u4f53\u5f00\u8d5b\u65f6\u95f4", 88, 95, 17);
                              g.drawString("\u656c\u8bf7\u5173\u6ce8\uff1a", 88, 120, 17);
                              g.drawString("www.portal.example", 88, 145, 17);
                          }
                      } else {
                          for (int i = 0; i < this.roomCount; ++i) {
                              g.drawString(i + 1 + ": " + this.tournamentNames[i], 10, i * 30 + 52, 20);
                          }
                          g.drawImage(this.cursorImage, 4, this.cursor * 30 + 55, 20);
                          this.drawButton(g, "确定", 0);
                      }
                      this.drawButton(g, "返回", 136);
                      break;
                  }
                  case 4: {
                      g.setFont(this.smallFont);
                      // Registered and unregistered players see different headings. The pointer
                      // stays on one fixed row, and the left soft key goes straight to email entry
                      // through activateItem.
                      if (this.registered) {
                          g.drawString("\u5df2\u6ce8\u518c", 15, 12, 20);
                          g.drawString("\u6539\u53d8\u4fe1\u606f ", 15, 36, 20);
                          g.drawString("\u5982\u679c\u8981\u53c2\u52a0\u7ade\u8d5b\u548c", 88, 65, 17);
                          g.drawString("\u83b7\u5f97\u5956\u54c1\uff0c\u8bf7\u5148\u6ce8", 88, 90, 17);
                          g.drawString("\u518c\uff0c\u8be6\u60c5\u8bf7\u8bbf\u95ee\uff1a", 88, 115, 17);
                          g.drawString("www.portal.example", 88, 140, 17);
                      } else {
                          g.drawString("\u6ce8\u518c\u4fe1\u606f", 10, 36, 20);
                          g.drawString("\u5982\u679c\u8981\u53c2\u52a0\u7ade\u8d5b\u548c", 88, 65, 17);
                          g.drawString("\u83b7\u5f97\u5956\u54c1\uff0c\u8bf7\u5148\u6ce8", 88, 90, 17);
                          g.drawString("\u518c\uff0c\u8be6\u60c5\u8bf7\u8bbf\u95ee\uff1a", 88, 115, 17);
                          g.drawString("www.portal.example", 88, 140, 17);
                      }
                      g.drawImage(this.cursorImage, 5, 41, 20);
                      this.drawButton(g, "确定", -1);
                      this.drawButton(g, "返回", 136);
                      break;
                  }
                  case 5: {
                      // The message is drawn on one paint only, and clearing the flag also lets
                      // the left soft key work again.
                      if (this.emailExists) {
                          g.setColor(0xFFFFFF);
                          g.drawString("Email\u5730\u5740\u4e0d\u5339\u914d", 20, 140, 20);
                          this.emailExists = false;
                      }
                      g.setColor(0);
                      g.fillRect(21, 44, 110, 24);
                      g.fillRect(21, 87, 110, 24);
                      g.setColor(0xFFFFFF);
                      g.drawString("\u8bf7\u8f93\u5165Email\u5730\u5740:", 20, 24, 20);
                      g.drawRect(20, 44, 111, 24);
                      g.drawString("\u6548\u9a8cEmail\u5730\u5740:", 20, 72, 20);
                      g.drawRect(20, 92, 111, 24);
                      // truncate long addresses with up to three dots
                      int dots = 0;
                      StringBuffer emailText = new StringBuffer();
                      char[] emailChars = this.email.toCharArray();
                      // Each character is appended while the text so far is at most 90 pixels
                      // wide. After that, each further character adds a dot until three have been
                      // added, and the rest is dropped.
                      for (int i = 0; i < this.email.length(); ++i) {
                          if (this.smallFont.stringWidth(emailText.toString()) > 90) {
                              if (dots++ >= 3) continue;
                              emailText.append('.');
                              continue;
                          }
                          emailText.append(emailChars[i]);
                      }
                      g.drawString(emailText.toString(), 24, 46, 20);
                      dots = 0;
                      StringBuffer confirmText = new StringBuffer();
                      char[] confirmChars = this.emailConfirm.toCharArray();
                      for (int i = 0; i < this.emailConfirm.length(); ++i) {
                          if (this.smallFont.stringWidth(confirmText.toString()) > 90) {
                              if (dots++ >= 3) continue;
                              confirmText.append('.');
                              continue;
                          }
                          confirmText.append(confirmChars[i]);
                      }
                      g.drawString(confirmText.toString(), 24, 94, 20);
                      g.drawString("下一步", 20, 120, 20);
                      if (this.cursor == 2) {
                          this.cursorY = 125;
                      } else {
                          this.cursorY = 29 + this.cursor * 48;
                      }
                      g.drawImage(this.cursorImage, 10, this.cursorY, 20);
                      this.drawButton(g, "确定", 0);
                      this.drawButton(g, "返回", 136);
                      break;
                  }
                  case 6: {
                      if (this.passwordMismatch) {
                          g.setColor(0xFFFFFF);
                          g.drawString("\u5bc6\u7801\u4e0d\u5339\u914d", 20, 140, 20);
                          this.passwordMismatch = false;
                      }
                      g.setColor(0);
                      g.fillRect(21, 40, 110, 24);
                      g.fillRect(21, 74, 110, 24);
                      g.setColor(0xFFFFFF);
                      g.drawString("\u8bf7\u8f93\u5165\u5bc6\u7801:", 20, 24, 20);
                      g.drawRect(20, 40, 111, 24);
                      g.drawString("\u6548\u9a8c\u5bc6\u7801:", 20, 72, 20);
                      g.drawRect(20, 88, 111, 24);
                      // The mask has a fixed length whatever the password length, so it only shows
                      // that a value exists.
                      if (this.password.length() > 0) {
                          g.drawString("*********", 24, 46, 20);
                      }
                      if (this.passwordConfirm.length() > 0) {
                          g.drawString("*********", 24, 94, 20);
                      }
                      g.drawString("下一步", 20, 120, 20);
                      // The pointer sits at y 29, 77 or 125 for the two fields and the confirm
                      // row.
                      switch (this.cursor) {
                          case 0: {
                              this.cursorY = 29;
                              break;
                          }
                          case 1: {
                              this.cursorY = 77;
                              break;
                          }
                          case 2: {
                              this.cursorY = 125;
                              break;
                          }
                      }
                      g.drawImage(this.cursorImage, 10, this.cursorY, 20);
                      this.drawButton(g, "确定", 0);
                      this.drawButton(g, "返回", 136);
                      break;
                  }
                  case 7: {
                      g.setFont(this.smallFont);
                      if (this.emailExists) {
                          g.setFont(this.largeFont);
                          g.drawString("Email\u5730\u5740\u5df2\u5b58\u5728", 88, 30, 17);
                          g.setFont(this.smallFont);
                          g.drawString("\u6ce8\u518c\u4fe1\u606f\u8be6\u60c5\u8bf7\u67e5\u8be2", 88, 80, 17);
                          g.drawString("www.portal.example", 88, 110, 17);
                          this.drawButton(g, "确定", -1);
                          this.drawButton(g, "返回", 136);
                          break;
                      }
                      g.setFont(this.largeFont);
                      g.drawString("\u6ce8\u518c\u6210\u529f", 88, 30, 17);
                      g.setFont(this.smallFont);
                      g.drawString("\u6ce8\u518c\u4fe1\u606f\u8be6\u60c5\u8bf7\u67e5\u8be2", 88, 80, 17);
                      g.drawString("www.portal.example", 88, 110, 17);
                      this.drawButton(g, "确定", -1);
                      break;
                  }
              }
              break;
          }
          case 11: {
              g.setColor(0xFFFFFF);
              g.drawString("\u8fde\u63a5\u8d85\u65f6\u9519\u8bef\uff01", 88, 20, 17);
              this.drawButton(g, "返回", 136);
              break;
          }
          case 12: {
              g.setColor(0xFFFFFF);
              g.drawString("\u6e38\u620f\u5df2\u7ecf\u8fd0\u884c\uff01", 88, 20, 17);
              this.drawButton(g, "确定", 0);
              this.drawButton(g, "返回", 136);
              break;
          }
          case 18: {
              this.drawGprsPrompt(g);
              break;
          }
          case 19: {
              this.drawAdScroll(g);
              break;
          }
          case 20: {
              g.setColor(0xFFFFFF);
              g.drawString("连接失败，请重新连接", 88, 20, 17);
              g.drawString(this.errorText, 88, 44, 17);
              this.drawButton(g, "返回", 136);
              break;
          }
          case 31: {
              g.setColor(0xFF, 0xFF, 0xFF);
              g.drawString("您确定要浏览信息吗？", 3, 20, 20);
              g.drawString("选择确定按钮将会关闭", 3, 36, 20);
              g.drawString("游戏进入手机浏览器", 3, 52, 20);
              this.drawButton(g, "确定", 0);
              this.drawButton(g, "取消", 136);
          }
      }
      System.gc();
  }

  /**
   * Maps avatar tile 0 to 11 to a sheet and a start cell, then draws cell column + frame through
   * drawClipped. Narrow tiles use 21 by 30 cells and show frame 3 as frame 1, so the 1, 2, 3, 0
   * cycle plays 1, 2, 1, 0. Tiles 4 and 5 use 45-pixel cells with two frames and are drawn shift
   * pixels further left. Any other tile draws nothing.
   */
  private void drawTile(Graphics graphics, int tile, Image image, int x, int y, int frame, int shift) {
      // Start cells are three apart: on sheet A tiles 0 to 3 start at 0, 3, 6 and 9 and tile 6 at
      // 12, and on sheet B tiles 7 to 11 start at 0, 3, 6, 9 and 12.
      int column = 3 * tile;
      image = this.pickImage(tile, image);
      switch (tile) {
          case 0: {
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x, y, 21, 30, 0, frame);
              break;
          }
          case 1: {
              column = 3 * tile;
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x, y, 21, 30, column, frame);
              break;
          }
          case 2: {
              column = 3 * tile;
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x, y, 21, 30, column, frame);
              break;
          }
          case 3: {
              column = 3 * tile;
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x, y, 21, 30, column, frame);
              break;
          }
          case 4: {
              if (frame == 2) {
                  frame = 0;
              }
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x - shift, y, 45, 30, 0, frame);
              break;
          }
          case 5: {
              if (frame == 2) {
                  frame = 0;
              }
              if (frame == 3) {
                  frame = 1;
              }
              // Tile 5 starts at cell 2 of sheet C, just after tile 4's two frames, so frame 1 of
              // tile 5 is drawn with the sheet at x - shift - 135.
              this.drawClipped(graphics, image, x - shift, y, 45, 30, 2, frame);
              break;
          }
          case 6: {
              column = 3 * (tile - 2);
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x, y, 21, 30, column, frame);
              break;
          }
          case 7: {
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x, y, 21, 30, 0, frame);
              break;
          }
          case 8: {
              column = 3 * (tile - 7);
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x, y, 21, 30, column, frame);
              break;
          }
          case 9: {
              column = 3 * (tile - 7);
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x, y, 21, 30, column, frame);
              break;
          }
          case 10: {
              column = 3 * (tile - 7);
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x, y, 21, 30, column, frame);
              break;
          }
          case 11: {
              column = 3 * (tile - 7);
              if (frame == 3) {
                  frame = 1;
              }
              this.drawClipped(graphics, image, x, y, 21, 30, column, frame);
          }
      }
  }

  private void drawClipped(Graphics g, Image image, int x, int y, int width, int height, int column, int frame) {
      g.setClip(x, y, width, height);
      // Clips to a single cell that is width wide at (x, y). The sheet is then shifted left so that
      // cell (column + frame) lands inside the clip. Example: column 6, frame 1, width 21 draws the
      // sheet at x - 147. The full-screen clip is restored afterwards so later drawing is not cut
      // off.
      g.drawImage(image, x - (column + frame) * width, y, 20);
      g.setClip(0, 0, this.getWidth(), this.getHeight());
  }

  /**
   * Builds a Form with the promo image, the advert text and the commands, and shows it over the
   * canvas. The Form reports to commandAction, which acts on it only in state 30.
   */
  public final void showAdvert() {
      this.adForm = new Form("Advertisement");
      this.browseCommand = new Command("浏览", Command.BACK, 1);
      if (this.midlet.engine.promoImage != null) {
          // Layout 515 is LAYOUT_NEWLINE_AFTER (512) plus LAYOUT_CENTER (3).
          this.adForm.append(new ImageItem(null, this.midlet.engine.promoImage, 515, null));
      }
      if (this.advertText != null && this.advertText.length() > 0) {
          this.adForm.append(this.midlet.menuScreen.advertText);
      }
      // With gameUrl null or at most seven characters long the Form gets Back, otherwise the
      // browse command; OK is added in both cases.
      if (this.gameUrl == null || this.gameUrl.length() <= 7) {
          this.adForm.addCommand(this.backCommand);
      } else {
          this.adForm.addCommand(this.browseCommand);
      }
      this.adForm.addCommand(this.okCommand);
      this.adForm.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(this.adForm);
  }

  /**
   * Draws the promo image and the wrapped text as one column moved up 20 pixels per scroll step,
   * then a scroll bar in the rightmost five pixels and the exit button.
   */
  private void drawAdScroll(Graphics g) {
      g.setColor(0xFFFFFF);
      int n = 0;
      int n2 = this.midlet.engine.promoImage.getHeight();
      int n3 = this.midlet.engine.promoImage.getWidth();
      if (this.layoutPending) {
          // Image height in 20-pixel rows, rounded up: a 45-pixel image gives 3.
          if (n2 % 20 != 0) {
              this.extraRows = n2 / 20 + 1;
          } else {
              this.extraRows = n2 / 20;
          }
          // promoResponse[1] is the text to wrap, and promoResponse[0] becomes the code line
          // appended after it.
          this.wrapMessage(this.midlet.engine.promoResponse[1], this.midlet.engine.promoResponse[0]);
          this.contentHeight = this.lines.size() * 20;
          this.layoutPending = false;
      }
      g.drawImage(this.midlet.engine.promoImage, (this.getWidth() - n3) / 2, 2 - this.scroll * 20, 20);
      for (int i = 0; i < this.lines.size(); ++i) {
          // Line k is drawn at image height + 20 + 20k - 20 * scroll, so the text starts just
          // below the image.
          g.drawString(this.lines.elementAt(i).toString(), 4, n2 - this.scroll * 20 + 20 + n * 20, 20);
          ++n;
      }
      // Bar length and step scale with the total rows n. With 3 image rows and 15 lines, n = 18
      // gives a 90-pixel bar and a 10-pixel step per scroll. wrapMessage adds at least the code
      // line, so n is at least 1.
      n = this.extraRows + this.lines.size();
      this.scrollBarHeight = 1620 / n;
      n3 = 180 / n;
      // The bar follows scroll only while the content is taller than the 180-pixel area and the
      // bar still fits below its offset; otherwise it is pinned to the bottom.
      if (this.contentHeight + n2 > 180 && 180 - this.scroll * n3 > this.scrollBarHeight) {
          g.setColor(0);
          g.fillRect(170, 0, 5, 180);
          g.setColor(0xCCCCCC);
          g.fillRect(171, this.scroll * n3, 3, this.scrollBarHeight);
      } else {
          g.setColor(0);
          g.fillRect(170, 0, 5, 180);
          g.setColor(0xCCCCCC);
          g.fillRect(171, 180 - this.scrollBarHeight, 3, this.scrollBarHeight);
      }
      this.drawButton(g, "退出", 136);
  }

  /**
   * Returns sheet A for tiles 0 to 3 and 6, sheet C for 4 and 5, and sheet B for 7 to 11; any
   * other value keeps the image passed in.
   */
  private Image pickImage(int tile, Image image) {
      try {
          switch (tile) {
              case 0: 
              case 1: 
              case 2: 
              case 3: 
              case 6: {
                  image = this.tileSheetA;
                  break;
              }
              case 4: 
              case 5: {
                  image = this.tileSheetC;
                  break;
              }
              case 7: 
              case 8: 
              case 9: 
              case 10: 
              case 11: {
                  image = this.tileSheetB;
              }
          }
      }
      catch (Exception e) {
      }
      return image;
  }

  /**
   * Repaints about every 30 ms while running is true: a pass whose repaint call took 12 ms sleeps
   * the remaining 18 ms. repaint only queues a paint, so the loop paces requests, not finished
   * frames.
   */
  public final void run() {
      long l = System.currentTimeMillis();
      while (this.running) {
          this.repaint();
          int n;
          if ((n = (int)(System.currentTimeMillis() - l)) < 30) {
              try {
                  Thread.sleep(30 - n);
              }
              catch (Exception e) {
                  e.printStackTrace();
              }
          }
          l = System.currentTimeMillis();
      }
  }

  /**
   * Draws a 41 by 21 soft-key button at y 188, with the text offset by (40 - 2 * chineseCharWidth)
   * / 2. With 12-pixel glyphs a two-character label starts 8 pixels in. Callers pass x 0 or -1 for
   * the left key and 136 for the right.
   */
  public final void drawButton(Graphics g, String text, int x) {
      g.setColor(0);
      g.drawRect(x, 188, 41, 20);
      g.setColor(0x11516B);
      g.fillRect(x + 1, 189, 40, 19);
      g.setColor(0xFFFFFF);
      g.drawString(text, x + (40 - 2 * this.chineseCharWidth) / 2, 190, 20);
  }

  /**
   * Opens a TextBox of up to 4 characters for the new room's name; commandAction reads it in state
   * 4.
   */
  private void askRoomName() {
      this.state = 4;
      this.showTextBox("请输入房间名称:", "", 4, TextField.ANY);
  }

  /**
   * Carries out the left soft key on the tournament screens according to subMode. Network choices
   * set pendingAction, send engine request 7 and move subMode to the screen that will show the
   * reply; local choices only move between screens.
   */
  private void activateItem() {
      switch (this.subMode) {
          case 0: {
              switch (this.cursor) {
                  // Menu row 0 asks with code 13 and shows the reply in subMode 1. Row 1 asks with
                  // code 14 for the list in subMode 2. Row 2 reads the stored email from
                  // PY_RSTORE_TOURN to decide whether the player counts as registered, then opens
                  // subMode 4.
                  case 0: {
                      this.startRefreshThread();
                      this.state = 8;
                      this.pendingAction = 13;
                      this.midlet.engine.state = 7;
                      this.subMode = 1;
                      break;
                  }
                  case 1: {
                      this.startRefreshThread();
                      this.state = 8;
                      this.pendingAction = 14;
                      this.midlet.engine.state = 7;
                      this.subMode = 2;
                      this.cursor = 0;
                      break;
                  }
                  case 2: {
                      try {
                          RecordStore store;
                          if ((store = RecordStore.openRecordStore("PY_RSTORE_TOURN", true)).getNumRecords() == 0) {
                              this.registered = false;
                          } else {
                              this.email = new String(store.getRecord(1));
                              this.emailConfirm = this.email;
                              this.registered = true;
                          }
                          store.closeRecordStore();
                      }
                      catch (RecordStoreException e) {
                      }
                      this.subMode = 4;
                      break;
                  }
              }
              break;
          }
          case 2: {
              if (this.roomCount <= 0) break;
              // Remembers the chosen tournament's code, then requests its details with code 15 for
              // subMode 3.
              this.selectedRoom = this.roomCodes[this.cursor];
              this.pendingAction = 15;
              this.startRefreshThread();
              this.state = 8;
              this.pendingAction = 15;
              this.midlet.engine.state = 7;
              this.subMode = 3;
              break;
          }
          case 4: {
              this.subMode = 5;
              this.cursor = 0;
              break;
          }
          case 5: {
              switch (this.cursor) {
                  case 0: {
                      // An email address of at most 50 characters.
                      this.showTextBox("请输入Email地址:", this.email, 50, TextField.EMAILADDR);
                      break;
                  }
                  case 1: {
                      this.showTextBox("效验Email地址:", this.emailConfirm, 50, TextField.EMAILADDR);
                      break;
                  }
                  case 2: {
                      // Confirming needs at least one address. Unequal addresses set emailExists
                      // for the mismatch message, and equal ones move on to password entry; an
                      // empty and a non-empty address count as unequal.
                      if (this.email.length() <= 0 && this.emailConfirm.length() <= 0) break;
                      if (this.email.compareTo(this.emailConfirm) != 0) {
                          this.emailExists = true;
                          break;
                      }
                      this.subMode = 6;
                      this.cursor = 0;
                      break;
                  }
              }
              break;
          }
          case 6: {
              switch (this.cursor) {
                  case 0: {
                      // A password of at most 8 characters.
                      this.textBox = new TextBox("请输入密码:", this.password, 8, TextField.PASSWORD);
                      this.textBox.addCommand(this.okCommand);
                      this.textBox.addCommand(this.backCommand);
                      this.textBox.setCommandListener(this);
                      Display.getDisplay(this.midlet).setCurrent(this.textBox);
                      break;
                  }
                  case 1: {
                      this.textBox = new TextBox("效验密码:", this.passwordConfirm, 8, TextField.PASSWORD);
                      this.textBox.addCommand(this.okCommand);
                      this.textBox.addCommand(this.backCommand);
                      this.textBox.setCommandListener(this);
                      Display.getDisplay(this.midlet).setCurrent(this.textBox);
                      break;
                  }
                  case 2: {
                      if (this.password.length() <= 0 && this.passwordConfirm.length() <= 0) break;
                      if (this.password.compareTo(this.passwordConfirm) != 0) {
                          this.passwordMismatch = true;
                          break;
                      }
                      // A registered player sends an update (17) and anyone else a new
                      // registration (16); handleTournamentData then overwrites record 1 or adds a
                      // record.
                      if (this.registered) {
                          this.pendingAction = 17;
                      } else {
                          this.pendingAction = 16;
                      }
                      this.startRefreshThread();
                      this.state = 8;
                      this.midlet.engine.state = 7;
                      this.subMode = 7;
                      this.cursor = 0;
                      this.emailExists = false;
                      break;
                  }
              }
              break;
          }
          case 7: {
              this.subMode = 0;
              this.cursor = 0;
              break;
          }
      }
  }

  /**
   * Copies colorHistory[n] down to colorHistory[0] into colorRow from the left, leaving later
   * slots as they were. It then draws six 10-pixel dots 12 pixels apart from x 53, each coloured
   * by its code 0 to 6, with the captions above and below.
   */
  private void drawConnecting(int n, Graphics g) {
      System.gc();
      g.setClip(0, 0, this.getWidth(), this.getHeight());
      int n2 = 0;
      for (int i = n; i >= 0; --i) {
          this.colorRow[n2++] = this.colorHistory[i];
      }
      for (int i = 0; i < 6; ++i) {
          switch (this.colorRow[i]) {
              case 0: {
                  g.setColor(255, 255, 255);
                  break;
              }
              case 1: {
                  g.setColor(225, 0, 225);
                  break;
              }
              case 2: {
                  g.setColor(255, 255, 0);
                  break;
              }
              case 3: {
                  g.setColor(0, 255, 0);
                  break;
              }
              case 4: {
                  g.setColor(255, 0, 0);
                  break;
              }
              case 5: {
                  g.setColor(0, 0, 255);
                  break;
              }
              case 6: {
                  g.setColor(125, 125, 125);
                  break;
              }
          }
          g.fillRoundRect(53 + i * 12, 80, 10, 10, 5, 5);
          g.setColor(0xFFFFFF);
          g.setFont(this.smallFont);
          g.drawString("连接中...", 88, 60, 17);
          g.drawString("浏览全国排行榜请访问", 88, 100, 17);
          g.drawString("www.portal.example", 88, 120, 17);
      }
  }

  /**
   * Ends the wait for a connect request. A null message stops the engine and puts the midlet's
   * menuScreen into state -2. A message with ok goes to the main menu and shows this canvas again;
   * without ok it shows the message on the -2 screen.
   */
  public final void onConnectResult(boolean ok, String message) {
      this.stopRefreshThread();
      if (message != null) {
          if (!ok) {
              this.state = -2;
              this.errorText = message;
          } else {
              this.resetView();
              this.state = 3;
              Display.getDisplay(this.midlet).setCurrent(this);
          }
      } else {
          this.midlet.engine.running = false;
          this.midlet.menuScreen.state = -2;
      }
      this.repaint();
  }

  public final void stopAndExit() {
      // Stops the repaint thread before returning to the lobby title.
      this.stopRefreshThread();
      this.midlet.showTitleFromLobby();
  }

  /**
   * Reply layout: [0] status, [1] room name, [2] hostStatus, [3] player count, then a label and an
   * avatar id for each slot at 4 + 2i and 5 + 2i. Slot 2 uses [8] and [9], so the reply needs 12
   * entries. Status "0" updates the waiting room, "1" starts the game, and any other status only
   * records the ids.
   */
  public final void handleRoomReply(String[] reply) {
      this.midlet.engine.profileId = this.savedId;
      this.midlet.engine.roomId = this.roomName;
      if (!this.connecting) {
          this.stopRefreshThread();
          this.state = 7;
          this.connecting = true;
      }
      if (reply[0].compareTo("0") == 0) {
          this.roomName = reply[1];
          for (int i = 0; i < 4; ++i) {
              this.entryLabels[i] = reply[2 * i + 4];
              this.midlet.engine.room.avatarIds[i] = reply[2 * i + 5];
          }
          this.hostStatus = Integer.parseInt(reply[2]);
          if (this.hostStatus == 0) {
              this.canStart = true;
          } else {
              this.canStart = false;
          }
          this.playerCount = Integer.parseInt(reply[3]);
          this.repaint();
      } else if (reply[0].compareTo("1") == 0) {
          // On status "1" the license is activated if needed and the engine's repainter is stopped
          // before the game starts; startGame also stops this canvas's thread.
          if (!LicenseStore.isLicensed()) {
              LicenseStore.activateLicense();
          }
          this.midlet.engine.repainting = false;
          if (this.midlet.engine.repainter != null) {
              this.midlet.engine.repainter = null;
          }
          this.roomName = reply[1];
          for (int i = 0; i < 4; ++i) {
              this.entryLabels[i] = reply[2 * i + 4];
          }
          this.hostStatus = Integer.parseInt(reply[2]);
          this.playerCount = Integer.parseInt(reply[3]);
          this.midlet.engine.state = 8;
          this.startGame();
      }
  }

  /**
   * Same flow as handleRoomReply, but the labels are packed without avatar ids.
   */
  public final void handleCreateReply(String[] reply) {
      // Slot i's label is at [i + 4], so the four labels need 8 entries, and status "1" skips the
      // license and repainter steps that handleRoomReply takes.
      this.midlet.engine.profileId = this.savedId;
      this.midlet.engine.roomId = this.roomName;
      if (!this.connecting) {
          this.stopRefreshThread();
          this.state = 7;
          this.connecting = true;
      }
      if (reply[0].compareTo("0") == 0) {
          this.roomName = reply[1];
          for (int i = 0; i < 4; ++i) {
              this.entryLabels[i] = reply[i + 4];
          }
          this.hostStatus = Integer.parseInt(reply[2]);
          if (this.hostStatus == 0) {
              this.canStart = true;
          } else {
              this.canStart = false;
          }
          this.playerCount = Integer.parseInt(reply[3]);
          this.repaint();
      } else if (reply[0].compareTo("1") == 0) {
          this.roomName = reply[1];
          for (int i = 0; i < 4; ++i) {
              this.entryLabels[i] = reply[i + 4];
          }
          this.hostStatus = Integer.parseInt(reply[2]);
          this.playerCount = Integer.parseInt(reply[3]);
          this.midlet.engine.state = 8;
          this.startGame();
      }
  }

  /**
   * A one-element list means no rooms, and a first entry "timeout" shows state -1. Otherwise [0]
   * is the total, and room i reads [2i + 1] as its player count out of 4 and [2i + 2] as its code.
   * Only this block is read: 27 rooms in block 1 give 27 - 20 = 7 entries, capped at 20.
   */
  public final void handleRoomList(String[] roomList) {
      this.stopRefreshThread();
      this.state = 6;
      if (roomList.length == 1) {
          this.roomCount = 0;
      } else if (roomList[0].compareTo("timeout") == 0) {
          this.state = -1;
      } else {
          this.roomCount = Integer.parseInt(roomList[0]);
          int shown = this.roomCount - this.pageOffset * 20;
          if (shown > 20) {
              shown = 20;
          }
          this.roomLabels = new String[shown];
          this.roomCodes = new String[shown];
          for (int i = 0; i < shown; ++i) {
              this.roomCodes[i] = roomList[(i + 1) * 2];
              this.roomLabels[i] = "[" + roomList[i * 2 + 1] + "/4] - " + roomList[(i + 1) * 2];
          }
          // The cursor starts on the first room row.
          this.cursor = 1;
      }
      this.repaint();
  }

  public final void startGame() {
      // Passes the player and room data to the midlet, then stops the repaint thread.
      this.midlet.startGameFrom(this.playerName, this.entryLabels, this.playerCount, this.hostStatus, this.savedId, this.roomName);
      this.stopRefreshThread();
  }

  /**
   * Reads the saved id and name from PY_RSTORE_MULTI without changing the screen. Any
   * RecordStoreException, including one for a missing record, ends the read early and is ignored.
   */
  public final void loadSavedPlayer() {
      try {
          RecordStore store = RecordStore.openRecordStore("PY_RSTORE_MULTI", true);
          this.savedId = new String(store.getRecord(1));
          byte[] record;
          if ((record = store.getRecord(2)).length > 0) {
              this.playerName = LicenseStore.fromBytes(record, 0, record.length);
          } else {
              this.playerName = "";
          }
          store.closeRecordStore();
      }
      catch (RecordStoreException e) {
      }
  }

  /**
   * A one-element result is an error. mode becomes subMode and chooses the ranking title.
   */
  public final void handleRankings(String[] rows, int mode) {
      // A usable reply goes into rankRows for the state 9 list. A null reply stops the engine and
      // moves the midlet's menuScreen to state -1.
      this.stopRefreshThread();
      if (rows != null) {
          this.subMode = mode;
          if (rows.length == 1) {
              this.state = -1;
          } else {
              this.rankRows = rows;
              this.state = 9;
          }
      } else {
          this.midlet.engine.running = false;
          this.midlet.menuScreen.state = -1;
      }
      this.repaint();
  }

  /**
   * Stores a tournament reply according to the screen and code that asked for it. For subMode 1 it
   * is the info page, and a single entry means an error. Other screens accept any reply except a
   * first "ioe": list replies (code 14) become code and name pairs unless the first entry is
   * "none" or "fail", and registration replies (16, 17) save the email unless the reply starts
   * with "ie".
   */
  public final void handleTournamentData(String[] rows) {
      this.stopRefreshThread();
      if (rows != null) {
          if (this.subMode == 1) {
              if (rows.length == 1) {
                  this.state = -1;
              } else {
                  this.rankRows = rows;
                  this.state = 10;
              }
          } else if (this.subMode != 1 && rows[0].compareTo("ioe") != 0) {
              this.rankRows = rows;
              if (this.pendingAction == 14) {
                  if (this.rankRows[0].compareTo("none") == 0 || this.rankRows[0].compareTo("fail") == 0) {
                      this.roomCount = 0;
                  } else {
                      // rows.length / 2 rounds down, so an unpaired last entry is ignored; 5
                      // entries give 2 tournaments.
                      this.roomCount = rows.length / 2;
                      this.roomCodes = new String[this.roomCount];
                      this.tournamentNames = new String[this.roomCount];
                      for (int i = 0; i < this.roomCount; ++i) {
                          this.roomCodes[i] = rows[i * 2];
                          this.tournamentNames[i] = rows[i * 2 + 1];
                      }
                  }
              } else if (this.pendingAction == 16 || this.pendingAction == 17) {
                  if (this.rankRows[0].compareTo("ie") == 0) {
                      this.emailExists = true;
                  } else {
                      try {
                          RecordStore recordStore = RecordStore.openRecordStore("PY_RSTORE_TOURN", true);
                          // A new registration adds the email as a new record, and an update
                          // overwrites record 1. Errors are ignored, so the screen still moves to
                          // state 10.
                          if (!this.registered) {
                              recordStore.addRecord(this.email.getBytes(), 0, this.email.getBytes().length);
                          } else {
                              recordStore.setRecord(1, this.email.getBytes(), 0, this.email.getBytes().length);
                          }
                          recordStore.closeRecordStore();
                      }
                      catch (RecordStoreException e) {
                      }
                  }
              }
              this.state = 10;
          } else if (rows[0].compareTo("ioe") == 0 || rows[0].compareTo("fail") == 0) {
              this.midlet.engine.running = false;
              this.state = -1;
          }
      } else {
          this.midlet.engine.running = false;
          this.midlet.menuScreen.state = -1;
      }
      this.repaint();
  }

  /**
   * Replaces textBox with a new box that carries the shared OK and Back commands and shows it.
   * commandAction reads the text from this field, so only the latest box is read.
   */
  public final void showTextBox(String text, String initialInput, int maxSize, int constraints) {
      this.textBox = new TextBox(text, initialInput, maxSize, constraints);
      this.textBox.addCommand(this.okCommand);
      this.textBox.addCommand(this.backCommand);
      this.textBox.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(this.textBox);
  }

  /**
   * Starts a new repaint thread that runs run(); the thread ends at its next loop check once
   * stopRefreshThread clears running.
   */
  public final void startRefreshThread() {
      this.worker = new Thread(this);
      this.running = true;
      this.worker.start();
  }

  public final void stopRefreshThread() {
      this.running = false;
      this.worker = null;
  }

  /**
   * Screen 18: a three-line prompt with a confirm button on the left and an exit button on the
   * right, matching the state 18 key handling.
   */
  private void drawGprsPrompt(Graphics graphics) {
      graphics.setColor(0xFFFFFF);
      graphics.drawString("需要开通GPRS服", 88, 50, 17);
      graphics.drawString("务才能获得奖励 ", 88, 70, 17);
      graphics.drawString("是否进行连接？ ", 88, 90, 17);
      this.drawButton(graphics, "确定", 0);
      this.drawButton(graphics, "退出", 136);
  }

  // Splits text into lines of at most 160 pixels, not breaking inside a Latin word that fits on
  // a line.
  public final void wrapMessage(String text, String code)
  {
    // The Vector is created once and cleared on later calls, so lines holds only the last call's
    // result.
    if (this.lines == null)
      this.lines = new Vector();
    else {
      this.lines.removeAllElements();
    }
    // Texts shorter than ten characters (length * 16 below 160, e.g. 9 * 16 = 144) are not
    // measured and form one line.
    if (text.length() * 16 >= 160) {
      Font font = Font.getDefaultFont();
      StringBuffer buffer = new StringBuffer();
      int count = 0; int lineWidth = 0;
      try {
        for (int j = 0; j < text.length(); )
        {
          // Characters are added one at a time, and the line is emitted as soon as the running
          // width passes 160. The character that overflowed stays on that line unless the
          // Latin-word branch removes it.
          lineWidth += font.charWidth(text.charAt(j));
          buffer.append(text.charAt(j));
          count++;
          if (lineWidth > 160) {
            lineWidth = 0;
            // When a line overflows in the middle of a Latin word, the letters already taken from
            // that word are removed. j is set back so the word is scanned again from its start on
            // the next line. A word that fills the whole line is cut where it overflows instead.
            if (isLetter(text.charAt(j)) == 1) {
              int m = j;
              // Example: with "ab cde" in the buffer and the overflow at "e", the loop and the
              // deletion after it remove e, d and c. "ab " is emitted, and scanning resumes at
              // "c".
              while (count > 1 && isLetter(text.charAt(m - 1)) == 1) {
                buffer.deleteCharAt(count - 1);
                m--; count--;
              }
              buffer.deleteCharAt(count - 1);
              if (count > 1) {
                j = m - 1;
              } else {
                // When the word began at the start of the line, the removed letters up to j are
                // put back and j steps back one, so the overflowing letter starts the next line.
                buffer.append(text.substring(m, j));
                count = buffer.length();
                j--;
              }
            }
            this.lines.addElement(buffer.toString());
            // StringBuffer clamps the end index count + 1 to the buffer length, so this empties
            // the buffer.
            buffer.delete(0, count + 1);
            count = 0;
          }
          j++;
        }
        // Leftover characters become the last line; an exception stops wrapping and keeps the
        // lines built so far.
        if (buffer.length() > 0)
          this.lines.addElement(buffer.toString());
      }
      catch (Exception e) {
      }
    }
    else {
      this.lines.addElement(text);
    }
    // The code line goes last, so every call leaves at least one entry in lines.
    this.lines.addElement("CODE:" + code);
  }

  /**
   * Returns 1 for ASCII A to Z and a to z and 0 otherwise, so CJK characters never count as word
   * letters and lines may break between any of them.
   */
  public final int isLetter(char paramChar) {
    return (paramChar >= 'A') && (paramChar <= 'Z') ? 1 : ((paramChar >= 'a') && (paramChar <= 'z')) ? 1 : 0;
  }
}
