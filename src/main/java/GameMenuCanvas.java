/*
 * Runs the game's main menu on a full-screen Nokia canvas, where an integer screen code and a
 * selected index together decide what paint draws and how input is handled. keyPressed passes soft
 * keys, fire and up/down to handleCommand, which moves between menu screens, and uses left/right
 * or 4/6 to step selected through optionCounts for the current screen. Several items replace the
 * display with a Form built by showInfo or showCodeInput, and commandAction, keyed on the same
 * screen code, returns to this canvas or starts a purchase, a game or a verification. Slow work
 * runs on a worker thread whose run loop reacts to screen and pendingAction, so both fields are
 * written on the UI thread and read by the worker. Rankings live in a record store as 72 string
 * records, loaded into scoreData for drawRanking and deleted by clearScores.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable for the worker loop and CommandListener for the Forms it shows, and both
 * callbacks dispatch on screen.
 */
public final class GameMenuCanvas extends FullCanvas implements Runnable, CommandListener {

   /**
    * Set on the Graphics before labels are drawn, while the measurements in fontHeight and
    * hanziWidth come from font.
    */
   private Font menuFont;
   private final Pinyin midlet;
   /**
    * Index of the highlighted option within the current screen. Its meaning depends on screen, and
    * on screen 0 it runs from 0 to 7.
    */
   private int selected;
   /**
    * Set after the first confirm on the reset screen so that the next confirm only leaves, and
    * navigation is frozen meanwhile.
    */
   private boolean confirmingReset;
   /**
    * Ranking page shown on screen 4, kept in the range 0..11 by handleCommand.
    */
   private int stage;
   private RecordStore scoreStore;
   /**
    * Twelve groups of six slots, one group per stage, holding time, name, time, name, time, name.
    * It is null until loadScores runs and is dropped again when the ranking is left.
    */
   private String[] scoreData;
   /**
    * Number of options for each screen code used as an index. Each zero entry (4, 5, 7, 8, 9)
    * belongs to a screen that keyPressed excludes from stepping, so the modulo there never divides
    * by zero.
    */
   private final int[] optionCounts;
   /**
    * Codes 0 to 4, 6 to 9, 11 and 12 are drawn by paint. Codes 1, 5, 10, 13 to 17 and 21 are set
    * while a Form is current and read by commandAction, so code 1 serves both the settings menu
    * and a notice form.
    */
   public int screen;
   /**
    * Read by the worker loop at the start of every pass, and false ends run after the current
    * pass.
    */
   private boolean running;
   private Thread worker;
   /**
    * Replaced by every showInfo or showCodeInput call. commandAction compares commands by
    * identity, so only the current form's commands match.
    */
   private Command okCommand;
   private Command cancelCommand;
   private Form form;
   private StringItem infoItem;
   private TextField codeField;
   /**
    * Drawn centred on screen 12 and must be set before that screen is shown, since drawString does
    * not accept null.
    */
   public String message;
   /**
    * Work for the worker thread: 1 starts single-player, 2 starts multiplayer and 5 runs
    * authenticate. Each is reset to 0 once handled.
    */
   private short pendingAction;
   /**
    * noSavedGame hides the continue item; multiplayer is set when the last game started was
    * multiplayer. These are static, so they outlive this canvas and are shared with any later instance in the
    * same VM run.
    */
   private static boolean noSavedGame = false;
   private static boolean multiplayer = false;
   /**
    * Used only for measuring. It is the same system, plain, small font as menuFont, so the heights
    * agree.
    */
   Font font;
   int fontHeight;
   /**
    * Width of the single character measured here, used by drawButton to centre two-character
    * labels.
    */
   int hanziWidth;
   /**
    * Captured once in the constructor and used to centre text on screens 8, 11 and 12.
    */
   private final int screenWidth;
   private final int screenHeight;
   /**
    * While true, paint draws only the wait bar and none of the menu.
    */
   boolean loading;


   /**
    * Measures fonts and picks the starting selection only. It neither starts the worker nor opens
    * the record store.
    */
   public GameMenuCanvas(Pinyin midlet) {
      menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      selected = 0;
      confirmingReset = false;
      stage = 0;
      scoreStore = null;
      scoreData = null;
      // For example, screen 0 has 8 items, screens 1 to 3 have 2 each and screen 6 has 6.
      optionCounts = new int[] {8, 2, 2, 2, 0, 0, 6, 0, 0, 0};
      screen = 0;
      running = false;
      worker = null;
      okCommand = null;
      cancelCommand = null;
      form = null;
      infoItem = null;
      codeField = null;
      message = null;
      pendingAction = 0;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = font.getHeight();
      hanziWidth = font.stringWidth("\u6211");
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      loading = false;
      this.loading = false;
      this.midlet = midlet;
      // Makes the canvas cover the whole display, which the fixed 176 by 220 drawing coordinates
      // rely on.
      this.setFullScreenMode(true);
      // Starting selection: with a saved game the menu opens on index 2 (continue), without one on
      // index 0. After a multiplayer start, both open on index 1.
      if(midlet.hasSavedGame()) {
         this.screen = 0;
         noSavedGame = false;
         if(!multiplayer) {
            this.selected = 2;
         } else {
            this.selected = 1;
         }
      } else {
         this.screen = 0;
         noSavedGame = true;
         if(!multiplayer) {
            this.selected = 0;
         } else {
            this.selected = 1;
         }
      }

   }

   /**
    * Same rules as the constructor, but keeps midlet, worker and full-screen mode as they are.
    */
   public final void resetState() {
      this.selected = 0;
      this.stage = 0;
      this.screen = 0;
      this.running = false;
      this.pendingAction = 0;
      this.loading = false;
      if(this.midlet.hasSavedGame()) {
         noSavedGame = false;
         this.selected = multiplayer ? 1 : 2;
      } else {
         noSavedGame = true;
         this.selected = multiplayer ? 1 : 0;
      }
   }

   /**
    * Runs on the event thread. In this code, -5 and -6 confirm, -7 goes back or exits, -1 and -2
    * are up and down, and -3 and -4 are left and right.
    */
   public final void keyPressed(int key) {
      switch(key) {
      case -7:
      case -6:
      case -5:
      case -2:
      case -1:
         this.handleCommand(key);
      case -3:
      default:
         // The case labels above fall through to here. A soft key or the up/down arrow is handled
         // as a command first and then also tested as navigation. Left/right and 4/6 step the
         // selection only on screens with options, and not while confirmingReset is set.
         if((key == -3 || key == KEY_NUM4) && this.screen != 8 && this.screen != 12 && this.screen != 5 && this.screen != 4 && this.screen != 7 && this.screen != 9 && this.screen != 11 && !this.confirmingReset) {
            // On the main menu with 8 options, left from 0 gives (0 + 8 - 1) % 8 = 7, which wraps
            // to the last item.
            this.selected = (this.selected + this.optionCounts[this.screen] - 1) % this.optionCounts[this.screen];
            // Without a saved game the main menu never rests on index 2. Stepping back from 3 lands on 2,
            // which is moved on to 1.
            if(noSavedGame && this.selected == 2 && this.screen == 0) {
               this.selected = 1;
            }
         } else if((key == -4 || key == KEY_NUM6) && this.screen != 8 && this.screen != 12 && this.screen != 5 && this.screen != 4 && this.screen != 7 && this.screen != 9 && this.screen != 11 && !this.confirmingReset) {
            // Right from 7 gives 0. Without a saved game, right from 1 gives 2, which is moved on
            // to 3, so both directions skip the continue item.
            this.selected = (this.selected + 1) % this.optionCounts[this.screen];
            if(noSavedGame && this.selected == 2 && this.screen == 0) {
               this.selected = 3;
            }
         }

         // Repaints after every key, even one that neither branch changed.
         this.repaint();
      }
   }

   /**
    * Handles confirm, back and up/down for the current screen and selection, and screens not
    * listed here ignore the key. When a branch returns to a menu, it also restores the index of
    * the item that led away from it.
    */
   private void handleCommand(int key) {
      switch(this.screen) {
      case 0:
         // The right soft key on the main menu exits whatever is selected, and the inner switch
         // still runs afterwards.
         if(key == -7) {
            this.midlet.destroyApp(true);
            this.midlet.notifyDestroyed();
         }

         switch(this.selected) {
         case 0:
            if(key == -5 || key == -6) {
               // An unverified player first sees the notice on screen 16, where commandAction
               // either moves on to the purchase form or starts the game as a trial.
               if(!LicenseStore.isVerified()) {
                  this.screen = 16;
                  this.showInfo("\u8d2d\u4e70\u6e38\u620f", "\u63d0\u793a", "\u672c\u6e38\u620f\u8d44\u8d39\u4e3a8\u5143\u7ec8\u8eab\u3002\u7acb\u5373\u4e70\u9a8c\u8bc1\u7801\u8bf7\u70b9\u51fb\u201c\u786e\u5b9a\u201d\uff0c\u514d\u8d39\u8bd5\u73a9\u8bf7\u70b9\u51fb\u201c\u53d6\u6d88\u201d\u3002");
               } else {
                  // Order matters: loading and pendingAction are set before screen 9, and
                  // serviceRepaints draws the wait bar before the worker starts the game on its
                  // first pass.
                  this.loading = true;
                  this.pendingAction = 1;
                  this.screen = 9;
                  this.serviceRepaints();
                  this.startThread();
                  multiplayer = false;
               }
            }
            break;
         default:
            break;
         case 1:
            if(key == -5 || key == -6) {
               // Screen is set to 1 before the licence test so that the notice form's commands
               // reach commandAction case 1. The verified branch overwrites it with 9.
               this.screen = 1;
               if(!LicenseStore.isVerified()) {
                  // hasTried chooses between two notices, and commandAction case 1 tests it again
                  // to choose between sending the purchase message and starting a trial.
                  if(LicenseStore.hasTried()) {
                     this.showInfo("\u63d0\u793a\u4fe1\u606f", "\u4ecb\u7ecd", "\u60a8\u6ca1\u6709\u4ed8\u8d39\uff0c\u60a8\u5df2\u7ecf\u8bd5\u73a9\u8fc7\u4e00\u6b21\u3002\u8d2d\u4e70\u672c\u6e38\u620f\u60a8\u5c06\u6709\u673a\u4f1a\u83b7\u5f97\u7d22\u5c3cPS2\u4e00\u53f0\uff0c\u8bf7\u8d2d\u4e70\u9a8c\u8bc1\u7801\u3002\u672c\u6e38\u620f\u8d44\u8d39\u4e3a8\u5143\u7ec8\u8eab\u7545\u73a9\u3002\u70b9\u51fb\u786e\u5b9a\u76f4\u63a5\u8d2d\u4e70\u9a8c\u8bc1\u7801\u3002");
                  } else {
                     this.showInfo("\u63d0\u793a\u4fe1\u606f", "\u4ecb\u7ecd", "\u5728\u60a8\u6ca1\u6709\u4ed8\u8d39\u4e4b\u524d\uff0c\u60a8\u53ea\u80fd\u8bd5\u73a9\u4e00\u6b21\uff0c\u70b9\u51fb\u786e\u5b9a\u540e\u60a8\u5c06\u5f00\u59cb\u8bd5\u73a9\u3002\u8d2d\u4e70\u672c\u6e38\u620f\u60a8\u5c06\u6709\u673a\u4f1a\u83b7\u5f97\u7d22\u5c3cPS2\u4e00\u53f0\uff0c\u8bf7\u8d2d\u4e70\u9a8c\u8bc1\u7801\uff0c\u5728\u6e38\u620f\u4e3b\u83dc\u5355\u7684\u201c\u4e70\u9a8c\u8bc1\u7801\u201d\u4e2d\u8d2d\u4e70\u3002\u672c\u6e38\u620f\u8d44\u8d39\u4e3a8\u5143\u7ec8\u8eab\u7545\u73a9\u3002\u8bf7\u5728\u6e38\u620f\u4e3b\u83dc\u5355\u7684\u201c\u6e38\u620f\u9a8c\u8bc1\u201d\u4e2d\u8f93\u5165\u9a8c\u8bc1\u7801\uff0c\u5b8c\u6210\u9a8c\u8bc1\u3002");
                  }
               } else {
                  this.loading = true;
                  this.pendingAction = 2;
                  this.screen = 9;
                  this.serviceRepaints();
                  this.startThread();
                  multiplayer = true;
               }
            }
            break;
         case 2:
            if(key == -5 || key == -6) {
               // Sets screen 6 after resuming, the same value run sets after starting a new game.
               this.midlet.resumeGameScreen();
               this.screen = 6;
               multiplayer = false;
            }
            break;
         case 3:
            if(key == -5 || key == -6) {
               // Opens the purchase submenu on its first item.
               this.screen = 6;
               this.selected = 0;
            }
            break;
         case 4:
            if(key == -5 || key == -6) {
               this.screen = 1;
               this.selected = 0;
            }
            break;
         case 5:
            if(key == -5 || key == -6) {
               // The help form returns to the main menu on either command, through commandAction
               // case 5.
               this.screen = 5;
               this.showInfo("\u6e38\u620f\u5e2e\u52a9", "\u63d0\u793a", "1.\u6e38\u620f\u89c4\u5219\uff1a\u6700\u5148\u5230\u8fbe\u7ec8\u70b9\u8005\u83b7\u80dc\uff0c\u7531\u65f6\u95f4\u7684\u957f\u77ed\u51b3\u5b9a\u540d\u6b21\uff0c\u201c*\u201d \u5207\u6362\u62fc\u97f3\uff0c\u5de6\u53f3\u952e\u5207\u6362\u6c49\u5b57\u3002\u591a\u4eba\u6e38\u620f\u201c#\u201d\u9009\u62e9\u73a9\u5bb6,\u201c0\u201d\u6295\u63b7\u70b8\u5f39\u3002\n 2.\u6e38\u620f\u8d44\u8d39\uff1a\u672c\u6e38\u620f\u8d44\u8d39\u4e3a8\u5143\uff0c\u901a\u8fc7\u8d2d\u4e70\u9a8c\u8bc1\u7801\u7684\u65b9\u5f0f\u652f\u4ed8\uff0c\u8d2d\u4e70\u540e\u5728\u201c\u6e38\u620f\u9a8c\u8bc1\u201d\u83dc\u5355\u91cc\u9a8c\u8bc1\uff0c\u9a8c\u8bc1\u540e\u5c31\u53ef\u4ee5\u7ec8\u8eab\u7545\u73a9\u6e38\u620f\u4e86\u3002\n 3.\u5f00\u53d1\u5546\uff1aExample Studio \u793a\u4f8b\u5de5\u4f5c\u5ba4\u3002\n 4.\u7f51\u5740\uff1awww.studio.example \n 5.\u8fd0\u8425\u5546\uff1a\u793a\u4f8b\u516c\u53f8\u3002\n 6.\u7535\u8111\u5b98\u7f51\uff1ahttp://www.portal.example \n 7.\u624b\u673a\u5b98\u7f51\uff1ahttp://wap.portal.example \n 8.\u5ba2\u670d\u7535\u8bdd\uff1a010-55500001 \n 9.\u5ba2\u670d\u4f20\u771f\uff1a010-55500002 \n 10.\u5ba2\u670d\u4fe1\u7bb1\uff1aservice@operator.example");
            }
            break;
         case 6:
            if(key == -5 || key == -6) {
               // Screen 7 shows a text line while the worker loads the ranking and then moves to
               // screen 4.
               this.screen = 7;
               this.startThread();
            }
            break;
         case 7:
            if(key == -5 || key == -6) {
               this.midlet.destroyApp(true);
               this.midlet.notifyDestroyed();
            }
         }

         return;
      case 1:
         switch(this.selected) {
         case 0:
            if(key == -5 || key == -6) {
               this.screen = 2;
               this.selected = 0;
            } else if(key == -7) {
               // Back from settings returns to the main menu on index 4, the item that opened
               // settings.
               this.screen = 0;
               this.selected = 4;
            }
            break;
         case 1:
            if(key == -5 || key == -6) {
               this.screen = 3;
               this.selected = 0;
            } else if(key == -7) {
               this.screen = 0;
               this.selected = 4;
            }
         }

         return;
      case 2:
         switch(this.selected) {
         case 0:
            if(key == -5 || key == -6) {
               // Option 0 saves the flag as true and option 1 as false, and either one returns to
               // the main menu.
               this.midlet.saveSoundFlag(true);
               this.screen = 0;
               this.selected = 4;
            } else if(key == -7) {
               this.screen = 0;
               this.selected = 4;
            }
            break;
         case 1:
            if(key == -5 || key == -6) {
               this.midlet.saveSoundFlag(false);
               this.screen = 0;
               this.selected = 4;
            } else if(key == -7) {
               this.screen = 0;
               this.selected = 4;
            }
         }

         return;
      case 3:
         switch(this.selected) {
         case 0:
            // Option 0 leaves without deleting anything, whichever of the three keys is pressed.
            if(key == -5 || key == -6 || key == -7) {
               this.screen = 0;
               this.selected = 4;
            }
            break;
         case 1:
            if(key != -5 && key != -6) {
               if(key == -7) {
                  this.confirmingReset = false;
                  this.screen = 0;
                  this.selected = 4;
               }
            } else if(this.confirmingReset) {
               this.confirmingReset = false;
               this.screen = 0;
               this.selected = 4;
            } else {
               // The first confirm deletes the store and stays on this screen with confirmingReset
               // set. The next confirm or back only returns to the main menu. While
               // confirmingReset is true, left/right and 4/6 do not move the selection.
               this.clearScores();
               this.confirmingReset = true;
               this.screen = 3;
               this.selected = 1;
            }
         }

         return;
      case 4:
         if(key == -7) {
            // Leaving the ranking drops scoreData and stops the worker, so the ranking is reloaded
            // from the store next time. Index 6 is the ranking item.
            this.scoreData = null;
            this.screen = 0;
            this.selected = 6;
            this.stopThread();
            System.gc();
         }

         // Up and down page through the stages, clamped to 0..11, which match the twelve six-slot
         // groups in scoreData.
         if(key == -1 && this.stage > 0) {
            --this.stage;
         }

         if(key == -2 && this.stage < 11) {
            ++this.stage;
         }

         return;
      case 6:
         // For a verified player the first three items lead to screen 8 instead of a purchase or
         // code form.
         if(key == -6 || key == -5) {
            switch(this.selected) {
            case 0:
               if(!LicenseStore.isVerified()) {
                  this.screen = 17;
                  this.showInfo("\u5feb\u901f\u8d2d\u4e70\u8bf4\u660e", "\u63d0\u793a", "\u8bf7\u8d2d\u4e70\u9a8c\u8bc1\u7801\u3002\u672c\u6e38\u620f\u8d44\u8d39\u4e3a8\u5143\u7ec8\u8eab\u7545\u73a9\u3002\u9009\u62e9\u786e\u5b9a\u6309\u94ae\u5c06\u4f1a\u5173\u95ed\u6e38\u620f, \u8fdb\u5165\u624b\u673a\u6d4f\u89c8\u5668,\u9009\u62e9\u53d6\u6d88\u6309\u94ae\u5c06\u8fd4\u56de\u6e38\u620f\u3002");
               } else {
                  this.screen = 8;
               }
               break;
            case 1:
               if(!LicenseStore.isVerified()) {
                  this.screen = 15;
                  this.showInfo("\u8d2d\u4e70\u8bf4\u660e", "\u63d0\u793a", "\u8bf7\u8d2d\u4e70\u9a8c\u8bc1\u7801\u3002\u672c\u6e38\u620f\u8d44\u8d39\u4e3a8\u5143\u7ec8\u8eab\u7545\u73a9\u3002\u53d1\u90017\u5230555000000001\u8d2d\u4e70\u9a8c\u8bc1\u7801,\u70b9\u51fb\u53d6\u6d88\u514d\u8d39\u8bd5\u73a9\u3002");
               } else {
                  this.screen = 8;
               }
               break;
            case 2:
               if(!LicenseStore.isVerified()) {
                  this.screen = 10;
                  // The code form's commands are handled by commandAction case 10.
                  this.showCodeInput();
               } else {
                  this.screen = 8;
               }
               break;
            case 3:
               // Items 3 to 5 open their forms whether or not the player is verified.
               this.screen = 21;
               this.showInfo("\u94b1\u5305\u94b1\u5305\u5145\u503c", "\u63d0\u793a", "\u8bf7\u60a8\u767b\u9646 http://wap.portal.example/mw.jsp \u8fdb\u884c\u5145\u503c\u3002");
               break;
            case 4:
               this.screen = 13;
               this.showInfo("\u4e70\u9a8c\u8bc1\u7801\u5e2e\u52a9", "\u63d0\u793a", "1.\u9a8c\u8bc1\u7801\u662f\u901a\u8fc7\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\u7684\uff0c\u5982\u679c\u624b\u673a\u63d0\u793a\u60a8\u53d1\u9001\u77ed\u4fe1\uff0c\u8bf7\u786e\u5b9a\u3002\n 2.\u8d2d\u4e70\u9a8c\u8bc1\u7801\u540c\u65f6\u4f1a\u5f00\u901a\u624b\u673a\u94b1\u5305,\u5f00\u901a\u624b\u673a\u94b1\u5305\u662f\u514d\u8d39\u7684\u3002\u6240\u4ee5\u60a8\u53ef\u80fd\u4f1a\u6536\u5230\u77ed\u4fe1\u544a\u77e5\u60a8\u7684\u94b1\u5305\u5bc6\u7801\u3002\u8fd9\u6761\u77ed\u4fe1\u662f\u514d\u8d39\u7684\u3002\n 3.\u9a8c\u8bc1\u7801\u4f1a\u901a\u8fc7\u77ed\u4fe1\u901a\u77e5\u60a8\uff0c\u4e3a12\u4f4d\u3002\u60a8\u6536\u5230\u540e\u8bf7\u7528\u7b14\u6284\u4e0b\u6765\uff0c\u7136\u540e\u5230\u6e38\u620f\u9a8c\u8bc1\u4e2d\u8f93\u5165\u3002\n 4.\u5982\u679c\u60a8\u7684\u624b\u673a\u94b1\u5305\u91cc\u7684\u4f59\u989d\u4e0d\u8db3\u4ee5\u8d2d\u4e70\u8fd9\u4e2a\u6e38\u620f\u7684\u9a8c\u8bc1\u7801\uff0c\u8bf7\u5148\u4e3a\u94b1\u5305\u5145\u503c\u3002\u8bf7\u70b9\u51fb\u201c\u94b1\u5305\u5145\u503c\u201d\u6309\u94ae\u8fdb\u884c\u8054\u7f51\u5145\u503c\u3002\n 5.\u60a8\u8fd8\u53ef\u4ee5\u901a\u8fc7\u53d1\u77ed\u4fe1\u76f4\u63a5\u8d2d\u4e70\u9a8c\u8bc1\u7801\uff0c\u53d1\u90017\u5230555000000002\u3002\n 6.\u5982\u679c\u60a8\u70b9\u51fb\u786e\u5b9a\u8d2d\u4e70\u9a8c\u8bc1\u7801\u540e\u6ca1\u6709\u6536\u5230\u4efb\u4f55\u77ed\u4fe1\u56de\u590d\u3002\u53ef\u80fd\u662f\u56e0\u4e3a\u60a8\u6240\u5c5e\u5730\u533a\u7684\u77ed\u4fe1\u670d\u52a1\u51fa\u73b0\u6545\u969c\uff0c\u8bf7\u7528\u624b\u673a\u767b\u9646http://wap.portal.example,\u627e\u5230\u672c\u6e38\u620f\u7684\u4e13\u533a\u7684\u652f\u4ed8\u7cfb\u7edf\u91cc\u8d2d\u4e70\u3002");
               break;
            case 5:
               this.screen = 14;
               this.showInfo("\u6e38\u620f\u9a8c\u8bc1\u5e2e\u52a9", "\u63d0\u793a", "1.\u8f93\u5165\u6e38\u620f\u9a8c\u8bc1\u7801\u540e\uff0c\u5982\u679c\u624b\u673a\u63d0\u793a\u60a8\u8054\u7f51\uff0c\u8bf7\u70b9\u51fb\u786e\u5b9a\u3002\n 2.\u8054\u7f51\u8ba4\u8bc1\u8fc7\u7a0b\u4e2d\uff0c\u624b\u673a\u952e\u76d8\u662f\u65e0\u6cd5\u8fdb\u884c\u64cd\u4f5c\u7684\uff0c\u8bf7\u8010\u5fc3\u7b49\u5f85\u3002\n 3.\u5982\u679c\u8ba4\u8bc1\u5931\u8d25\u8bf7\u68c0\u67e5\u8ba4\u8bc1\u7801\u7684\u8f93\u5165\u662f\u5426\u6709\u8bef\u3002\n 4.\u4e00\u4e2a\u9a8c\u8bc1\u7801\u53ea\u80fd\u4f7f\u7528\u4e00\u6b21\uff0c\u591a\u6b21\u4f7f\u7528\u5c06\u65e0\u6548\u3002\n");
            }
         } else if(key == -7) {
            // Back returns to the main menu on index 3, the item that opened this submenu.
            this.screen = 0;
            this.selected = 3;
         }

         return;
      case 8:
         // Screens 8 and 12 return to the main menu on either soft key, while fire does nothing
         // here.
         if(key == -6 || key == -7) {
            this.screen = 0;
            this.selected = 0;
         }

         return;
      case 12:
         if(key == -6 || key == -7) {
            this.screen = 0;
            this.selected = 0;
         }
      // Case 12 falls into default, which only returns.
      default:
         return;
      }
   }

   /**
    * Anchor 17 is HCENTER|TOP and 20 is TOP|LEFT in Graphics. Most menu screens return straight
    * after drawing their label.
    */
   protected final void paint(Graphics g) {
      System.gc();
      if(this.loading) {
         // The wait bar uses fixed 176 by 220 coordinates rather than the measured size, with the
         // text centred on x 88.
         g.setClip(0, 0, 176, 220);
         g.setColor(0, 0, 0);
         g.fillRect(0, 100, 176, 24);
         g.setColor(255, 255, 255);
         g.drawString("\u8bf7\u7a0d\u7b49...", 88, 102, 17);
      } else {
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         // The arrows and label bar are filled with ARGB colours through DirectGraphics: -65536 is
         // opaque red for both triangles, and the bar gets a partly transparent white.
         DirectGraphics dg = DirectUtils.getDirectGraphics(g);
         // The left triangle points at x 27 and the right one at x 148, and the label bar spans x
         // 47 to 128 and y 161 to 180 between them.
         int[] leftArrowX = new int[] {27, 41, 41, 27};
         int[] leftArrowY = new int[] {169, 162, 176, 169};
         int[] rightArrowX = new int[] {148, 134, 134, 148};
         int[] rightArrowY = new int[] {169, 162, 176, 169};
         int[] barX = new int[] {47, 128, 128, 47};
         int[] barY = new int[] {161, 161, 180, 180};
         g.drawImage(this.midlet.image, 0, 0, 20);
         g.setColor(0);
         g.drawRect(46, 160, 83, 20);
         dg.fillPolygon(leftArrowX, 0, leftArrowY, 0, 4, -65536);
         dg.fillPolygon(rightArrowX, 0, rightArrowY, 0, 4, -65536);
         dg.fillPolygon(barX, 0, barY, 0, 4, -1291845633);
         g.setFont(this.menuFont);
         // The left button is always drawn at x 0. The right button at x 136 changes its label on
         // the main menu, where the right soft key exits.
         this.drawButton(g, "\u786e\u5b9a", 0);
         if(this.screen != 0) {
            this.drawButton(g, "\u8fd4\u56de", 136);
         } else {
            this.drawButton(g, "\u9000\u51fa", 136);
         }

         // setColor(255) takes 0xRRGGBB, so the option labels below are drawn in blue.
         g.setColor(255);
         switch(this.screen) {
         case 0:
            switch(this.selected) {
            case 0:
               // Centres the text in an 18-pixel band starting at y 162. With fontHeight 12 the
               // label sits at y 165, centred on x 88.
               g.drawString("\u5355\u4eba\u6a21\u5f0f", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 1:
               g.drawString("\u591a\u4eba\u6a21\u5f0f", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 2:
               g.drawString("\u7ee7\u7eed\u6e38\u620f", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 3:
               g.drawString("\u8d2d\u4e70\u6e38\u620f", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 4:
               g.drawString("\u6e38\u620f\u8bbe\u7f6e", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 5:
               g.drawString("\u6e38\u620f\u5e2e\u52a9", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 6:
               g.drawString("\u6392\u884c\u699c", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 7:
               g.drawString("\u9000\u51fa\u6e38\u620f", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            default:
               return;
            }
         case 1:
            switch(this.selected) {
            case 0:
               g.drawString("\u58f0\u97f3\u8bbe\u7f6e", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 1:
               g.drawString("\u6e05\u9664\u6392\u540d", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            default:
               return;
            }
         case 2:
            switch(this.selected) {
            case 0:
               g.drawString("\u5f00\u542f\u58f0\u97f3", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 1:
               g.drawString("\u5173\u95ed\u58f0\u97f3", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            default:
               return;
            }
         case 3:
            switch(this.selected) {
            case 0:
               g.drawString("\u5426", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 1:
               g.drawString("\u662f", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            default:
               return;
            }
         case 4:
            // drawRanking calls drawBackground, which repaints the image over the frame drawn
            // above.
            this.drawRanking(g);
            return;
         case 6:
            switch(this.selected) {
            case 0:
               g.drawString("\u5feb\u901f\u8d2d\u4e70", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 1:
               g.drawString("\u77ed\u4fe1\u8d2d\u4e70", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 2:
               g.drawString("\u6e38\u620f\u9a8c\u8bc1", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 3:
               g.drawString("\u94b1\u5305\u5145\u503c", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 4:
               g.drawString("\u8d2d\u4e70\u5e2e\u52a9", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            case 5:
               g.drawString("\u9a8c\u8bc1\u5e2e\u52a9", 88, 162 + (18 - this.fontHeight) / 2, 17);
               return;
            default:
               return;
            }
         case 7:
            this.drawLoading(g);
            return;
         case 8:
            // Screen 8 covers the frame with the dimmed background and then draws both buttons
            // again.
            this.drawBackground(g);
            g.setColor(255, 255, 255);
            g.drawString("\u60a8\u5df2\u7ecf\u8d2d\u4e70\u5e76\u9a8c\u8bc1\u8fc7\u4e86,", this.screenWidth / 2, 20, 17);
            g.drawString("\u4e0d\u9700\u8981\u518d\u8d2d\u4e70\u548c\u9a8c\u8bc1\u4e86.", this.screenWidth / 2, 40, 17);
            this.drawButton(g, "\u786e\u5b9a", 0);
            this.drawButton(g, "\u8fd4\u56de", 136);
            break;
         case 11:
            this.drawBackground(g);
            g.setColor(255, 255, 255);
            g.drawString("\u8bf7\u7a0d\u7b49\u6b63\u5728\u9a8c\u8bc1...", this.screenWidth / 2, this.screenHeight / 2, 17);
            return;
         case 12:
            this.drawBackground(g);
            g.setColor(255, 255, 255);
            // message must be non-null whenever screen is 12.
            g.drawString(this.message, this.screenWidth / 2, this.screenHeight / 2, 17);
            this.drawButton(g, "\u786e\u5b9a", 0);
            this.drawButton(g, "\u8fd4\u56de", 136);
         default:
            return;
         }
      }
   }

   /**
    * Deletes the whole ranking store. Errors, such as a store that does not exist yet, are only
    * printed.
    */
   private void clearScores() {
      try {
         // Uses the same store name that loadScores opens, so the next load recreates it with
         // defaults.
         RecordStore.deleteRecordStore("ScoreRecode");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Returns true only when the store is opened, filled or read, and closed without an exception.
    * On failure scoreData keeps whichever slots were already set, and on screen 7 run leaves the
    * screen unchanged, so it tries again on the next pass.
    */
   private boolean loadScores() {
      boolean result = false;
      this.scoreData = new String[72];

      try {
         // With createIfNecessary set to true, the first open creates an empty store, which then
         // takes the default branch.
         this.scoreStore = RecordStore.openRecordStore("ScoreRecode", true);
         int i;
         if(this.scoreStore.getNumRecords() <= 0) {
            // Fill every stage with the default ranking entries
            for(i = 0; i < 72; i += 6) {
               this.scoreData[i] = "120";
               this.scoreData[i + 1] = "Jack";
               this.scoreData[i + 2] = "180";
               this.scoreData[i + 3] = "Sega";
               this.scoreData[i + 4] = "300";
               this.scoreData[i + 5] = "Jeson";
               // Each slot is added as its own record in slot order, so in a new store the record
               // IDs 1 to 72 line up with slots 0 to 71.
               this.scoreStore.addRecord(LicenseStore.toBytes(this.scoreData[i]), 0, LicenseStore.toBytes(this.scoreData[i]).length);
               this.scoreStore.addRecord(LicenseStore.toBytes(this.scoreData[i + 1]), 0, LicenseStore.toBytes(this.scoreData[i + 1]).length);
               this.scoreStore.addRecord(LicenseStore.toBytes(this.scoreData[i + 2]), 0, LicenseStore.toBytes(this.scoreData[i + 2]).length);
               this.scoreStore.addRecord(LicenseStore.toBytes(this.scoreData[i + 3]), 0, LicenseStore.toBytes(this.scoreData[i + 3]).length);
               this.scoreStore.addRecord(LicenseStore.toBytes(this.scoreData[i + 4]), 0, LicenseStore.toBytes(this.scoreData[i + 4]).length);
               this.scoreStore.addRecord(LicenseStore.toBytes(this.scoreData[i + 5]), 0, LicenseStore.toBytes(this.scoreData[i + 5]).length);
            }
         } else {
            // Reads record i into slot i - 1. If any of IDs 1 to 72 is missing, getRecord throws
            // and the whole load fails.
            for(i = 1; i <= 72; ++i) {
               this.scoreData[i - 1] = LicenseStore.fromBytes(this.scoreStore.getRecord(i), 0, this.scoreStore.getRecord(i).length);
            }
         }

         this.scoreStore.closeRecordStore();
         result = true;
      } catch (Exception e) {
         try {
            // Closing is attempted even when the open itself failed, and any error from it is
            // ignored.
            this.scoreStore.closeRecordStore();
         } catch (Exception e2) {
            ;
         }
      }

      return result;
   }

   /**
    * Any exception, such as a failed image load or an unparsable time, ends the drawing early, but
    * the back button after the catch is still drawn.
    */
   private void drawRanking(Graphics g) {
      try {
         this.drawBackground(g);
         DirectGraphics dg = DirectUtils.getDirectGraphics(g);
         // The image is loaded again on every paint, and the worker repaints about 30 times a
         // second while the ranking is shown.
         Image image = Image.createImage("/pointer.png");
         g.setColor(16777215);
         // Shows the stage as 1-based, so stage 0 is labelled 1.
         g.drawString("\u7b2c " + (this.stage + 1) + " \u5173", 20, 25, 20);
         g.drawString("\u6392\u540d ", 40, 50, 17);
         g.drawString("\u65f6\u95f4", 75, 50, 17);
         g.drawString("\u59d3\u540d", 115, 50, 17);
         // The first slot of this stage's group: stage 2 starts at slot 12.
         int start = this.stage * 6;
         int timeInSeconds = 0;
         int i = start;

         // Each entry takes two slots: time in seconds, then name
         for(int rank = 1; i <= 4 + start; rank++) {
            g.drawString("" + rank, 38, 80 + (i - start) * 15, 17);
            String time = null;
            // Seconds become MM:SS, both zero-padded: 120 gives "02:00", 185 gives "03:05" and 600
            // gives "10:00".
            if((timeInSeconds = Integer.parseInt(this.scoreData[i])) % 60 < 10) {
               time = (timeInSeconds < 600 ? "0" : "") + timeInSeconds / 60 + ":" + "0" + timeInSeconds % 60;
            } else {
               // Seconds from 10 to 59 are printed unpadded, so 75 gives "01:15".
               time = (timeInSeconds < 600 ? "0" : "") + timeInSeconds / 60 + ":" + timeInSeconds % 60;
            }

            g.drawString(time, 75, 80 + (i - start) * 15, 17);
            g.drawString(this.scoreData[i + 1], 115, 80 + (i - start) * 15, 17);
            i += 2;
         }

         // DirectGraphics rotates the pointer by 270 for the bottom one and by 90 for the top one.
         // Stage 0 gets only the bottom pointer and stage 11 only the top one.
         if(this.stage == 0) {
            dg.drawImage(image, 88, 180, 17, 270);
         } else if(this.stage == 11) {
            dg.drawImage(image, 88, 10, 17, 90);
         } else {
            dg.drawImage(image, 88, 10, 17, 90);
            dg.drawImage(image, 88, 180, 17, 270);
         }
      } catch (Exception e) {
         ;
      }

      this.drawButton(g, "\u8fd4\u56de", 136);
   }

   private void drawLoading(Graphics g) {
      // Dims the background, then draws a centred text line at y 95.
      this.drawBackground(g);
      g.setColor(255, 255, 255);
      g.drawString("\u52a0\u8f7d\u4e2d...", 88, 95, 17);
   }

   /**
    * running is set before start so the new loop does not end on its first check. Each call
    * creates and starts a new thread.
    */
   public final void startThread() {
      this.running = true;
      this.worker = new Thread(this);
      this.worker.start();
   }

   public final void stopThread() {
      // The loop sees this at the start of its next pass, after finishing the current pass and its
      // sleep.
      this.running = false;
   }

   /**
    * Each pass acts on screen, repaints and sleeps 33 ms, which gives about 30 passes a second. It
    * returns once running is false.
    */
   public final void run() {
      while(true) {
         if(this.running) {
            switch(this.screen) {
            case 7:
               // On success the ranking screen takes over, and the worker keeps running and
               // repainting until the back key stops it.
               if(this.loadScores()) {
                  this.screen = 4;
               }
               break;
            case 9:
               // Action 1 calls startGameScreen and action 2 calls startGame. Both clear
               // pendingAction so that a later pass cannot start the game again.
               switch(this.pendingAction) {
               case 1:
                  this.midlet.startGameScreen();
                  this.pendingAction = 0;
                  this.screen = 6;
                  break;
               case 2:
                  this.midlet.startGame();
                  this.pendingAction = 0;
                  this.screen = 6;
               }

               // The ranking is loaded after the game action as well. The game has replaced this
               // canvas, so the worker ends after this pass.
               if(this.loadScores()) {
                  this.screen = 4;
               }
               this.stopThread();
               break;
            case 11:
               // pendingAction is cleared before authenticate runs so it is not called again on
               // later passes. The worker keeps repainting screen 11 after that.
               if(this.pendingAction == 5) {
                  this.pendingAction = 0;
                  this.midlet.authenticate();
               }
            }

            // Repaints on every pass, including passes where nothing changed.
            this.repaint();

            try {
               Thread.sleep(33L);
            } catch (InterruptedException e) {
               ;
            }
            continue;
         }

         return;
      }
   }

   /**
    * Draws a 41 by 20 outline at y 188, filled inside with 0x11516B. The label starts at x + (40 -
    * 2 * hanziWidth) / 2, so with hanziWidth 12 it starts 8 pixels in, and labels longer than two
    * characters are not centred.
    */
   public final void drawButton(Graphics g, String str, int x) {
      g.setColor(0);
      g.drawRect(x, 188, 41, 20);
      g.setColor(1134955);
      g.fillRect(x + 1, 189, 40, 19);
      g.setColor(16777215);
      g.drawString(str, x + (40 - 2 * this.hanziWidth) / 2, 190, 20);
   }

   public final void drawBackground(Graphics g) {
      DirectGraphics dg = DirectUtils.getDirectGraphics(g);
      int[] polygonX = new int[] {0, 0, 176, 176};
      int[] polygonY = new int[] {0, 220, 220, 0};
      g.drawImage(this.midlet.image, 0, 0, 20);
      // -1308622848 is an ARGB value with alpha but no colour, which dims the whole 176 by 220
      // image under the text drawn next.
      dg.fillPolygon(polygonX, 0, polygonY, 0, 4, -1308622848);
   }

   /**
    * Builds a new Form on each call with an OK and a Cancel command, listens to it and makes it
    * current. Callers set screen first so that commandAction can tell which form sent the command.
    */
   public final void showInfo(String name, String label, String text) {
      this.okCommand = null;
      this.cancelCommand = null;
      this.infoItem = null;
      this.form = null;
      this.form = new Form(name);
      this.infoItem = new StringItem(label, text);
      this.okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
      this.cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
      this.form.append(this.infoItem);
      this.form.addCommand(this.okCommand);
      this.form.addCommand(this.cancelCommand);
      this.form.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(this.form);
   }

   public final void showCodeInput() {
      this.okCommand = null;
      this.cancelCommand = null;
      this.codeField = null;
      this.form = null;
      this.form = new Form("\u6e38\u620f\u9a8c\u8bc1");
      // Accepts up to 20 digits.
      this.codeField = new TextField("\u8bf7\u5728\u8fd9\u91cc\u8f93\u5165\u60a8\u8d2d\u4e70\u7684\u9a8c\u8bc1\u7801", "", 20, TextField.NUMERIC);
      this.okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
      this.cancelCommand = new Command("\u53d6\u6d88", Command.CANCEL, 1);
      this.form.append(this.codeField);
      this.form.addCommand(this.okCommand);
      this.form.addCommand(this.cancelCommand);
      this.form.setCommandListener(this);
      Display.getDisplay(this.midlet).setCurrent(this.form);
   }

   /**
    * Dispatches on screen, which was set when the current form was shown. Screens with no case
    * here ignore the command.
    */
   public final void commandAction(Command c, Displayable d) {
      switch(this.screen) {
      case 1:
         if(!LicenseStore.isVerified()) {
            if(c == this.okCommand) {
               if(LicenseStore.hasTried()) {
                  // Once the trial has been used, OK sends the purchase message. An alert shows
                  // the result for 5000 ms, then the display returns to this canvas on the main
                  // menu.
                  if(this.midlet.sendSms("7", "555000000001")) {
                     Alert sentAlert = new Alert("提示信息", "发送成功!", null, AlertType.INFO);
                     sentAlert.setTimeout(5000);
                     this.screen = 0;
                     Display.getDisplay(this.midlet).setCurrent(sentAlert, this);
                  } else {
                     Alert failedAlert = new Alert("提示信息", "发送失败!", null, AlertType.INFO);
                     failedAlert.setTimeout(5000);
                     this.screen = 0;
                     Display.getDisplay(this.midlet).setCurrent(failedAlert, this);
                  }
               } else {
                  // A first trial start uses the same sequence as the verified multiplayer start
                  // in handleCommand.
                  this.loading = true;
                  this.pendingAction = 2;
                  this.screen = 9;
                  this.serviceRepaints();
                  this.startThread();
                  multiplayer = true;
               }
            } else if(c == this.cancelCommand) {
               // Cancel returns to the main menu on index 1, the item that opened the notice.
               this.screen = 0;
               this.selected = 1;
               Display.getDisplay(this.midlet).setCurrent(this);
            }
         }
         break;
      case 5:
         if(c == this.okCommand || c == this.cancelCommand) {
            this.screen = 0;
            Display.getDisplay(this.midlet).setCurrent(this);
         }
         break;
      case 10:
         if(c == this.okCommand) {
            // Stores the trimmed code on the midlet. Empty or all-space input does nothing, and
            // the form stays current.
            this.midlet.playerName = this.codeField.getString().trim();
            if(this.midlet.playerName.length() > 0) {
               // screen and pendingAction are set before the worker starts, so its first pass
               // calls authenticate.
               this.screen = 11;
               this.pendingAction = 5;
               this.startThread();
               Display.getDisplay(this.midlet).setCurrent(this);
            }
         } else if(c == this.cancelCommand) {
            // Cancel returns to the purchase submenu.
            this.screen = 6;
            Display.getDisplay(this.midlet).setCurrent(this);
         }
         break;
      case 13:
         if(c == this.okCommand || c == this.cancelCommand) {
            this.screen = 6;
            Display.getDisplay(this.midlet).setCurrent(this);
         }
         break;
      case 14:
         if(c == this.okCommand || c == this.cancelCommand) {
            this.screen = 6;
            Display.getDisplay(this.midlet).setCurrent(this);
         }
         break;
      case 15:
         if(c == this.okCommand) {
            // The result alert leads back to this canvas, which then shows the main menu.
            this.screen = 0;
            if(this.midlet.sendSms("7", "555000000001")) {
               Alert sentAlert = new Alert("提示信息", "发送成功!", null, AlertType.INFO);
               sentAlert.setTimeout(5000);
               this.screen = 0;
               Display.getDisplay(this.midlet).setCurrent(sentAlert, this);
            } else {
               Alert failedAlert = new Alert("提示信息", "发送失败!", null, AlertType.INFO);
               failedAlert.setTimeout(5000);
               this.screen = 0;
               Display.getDisplay(this.midlet).setCurrent(failedAlert, this);
            }
         } else if(c == this.cancelCommand) {
            this.screen = 6;
            Display.getDisplay(this.midlet).setCurrent(this);
         }
         break;
      case 16:
         if(c == this.okCommand) {
            // From the screen 16 notice, OK moves on to the purchase form on screen 15. Cancel
            // starts a single-player game through the same sequence handleCommand uses.
            this.screen = 15;
            this.showInfo("\u8d2d\u4e70\u8bf4\u660e", "\u63d0\u793a", "\u8bf7\u8d2d\u4e70\u9a8c\u8bc1\u7801\u3002\u672c\u6e38\u620f\u8d44\u8d39\u4e3a8\u5143\u7ec8\u8eab\u7545\u73a9\u3002\u70b9\u51fb\u786e\u5b9a\u76f4\u63a5\u8d2d\u4e70\u9a8c\u8bc1\u7801\u3002");
         } else if(c == this.cancelCommand) {
            this.loading = true;
            this.pendingAction = 1;
            this.screen = 9;
            this.serviceRepaints();
            this.startThread();
            multiplayer = false;
         }
         break;
      case 17:
         if(c == this.okCommand) {
            try {
               // Passes the page to the platform and then ends the app. If the request throws, the
               // exception is swallowed and the form stays current.
               this.midlet.platformRequest("http://wap.portal.example/payment/08A.jsp?cid=10&aid=YOUR_APP_ID&uid=YOUR_USER_ID");
               this.midlet.destroyApp(true);
               this.midlet.notifyDestroyed();
            } catch (Exception e) {
               ;
            }
         } else if(c == this.cancelCommand) {
            this.screen = 0;
            Display.getDisplay(this.midlet).setCurrent(this);
         }
         break;
      case 21:
         if(c == this.okCommand) {
            try {
               this.midlet.platformRequest("http://wap.portal.example/mw.jsp");
               this.midlet.destroyApp(true);
               this.midlet.notifyDestroyed();
            } catch (Exception e) {
               ;
            }
         } else if(c == this.cancelCommand) {
            // Cancel returns to the purchase submenu.
            this.screen = 6;
            Display.getDisplay(this.midlet).setCurrent(this);
         }
      }

   }
}
