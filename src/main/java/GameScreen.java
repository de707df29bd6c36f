/*
 * Drives a phone game's front menu on a full-screen canvas: arrow keys move a selection index
 * within the current page, select and soft keys act on it, and paint draws the chosen option's
 * label over a background image. A single int, state, picks the page, and optionCounts gives how
 * many options each of the first ten pages cycles through. Slow jobs (loading the ranking from a
 * record store, starting a game, verifying a code) are handed to a worker thread by setting state
 * and pendingAction, which run polls about every 33 ms. Text pages and the code-entry box are
 * shown as Forms whose commands come back through commandAction, which switches the display back
 * to this canvas.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends Canvas
    implements Runnable, CommandListener {

    private Font font = Font.getDefaultFont(); // 默认字体

    private Pinyin midlet;
    /**
     * Index of the option shown on the current page, kept between 0 and optionCounts[state] - 1 by
     * keyPressed.
     */
    private int selection = 0; // 菜单选项
    /**
     * While true, paint draws only the notice box, and the 4 and 6 keys no longer move the
     * selection.
     */
    private boolean rankCleared = false; // 排名清空提示标志
    /**
     * Ranking page from 0 to 11; page n reads scores[6n] through scores[6n + 5].
     */
    private int stage = 0; // 显示关卡排名

    /**
     * Opened and closed again within each loadScores call.
     */
    private RecordStore store = null;
    /**
     * Holds 72 entries, 6 per ranking page: even offsets are times in seconds, odd offsets are
     * names. Dropped when the ranking page is left.
     */
    private String[] scores = null;

    /**
     * Indexed by state. The zero entries belong to pages that keyPressed keeps out of arrow
     * movement, since its modulus by a zero count would throw.
     */
    private final int[] optionCounts = {
        8, // 主菜单选项数
        2, // 游戏设置选项数
        2, // 声音选项数
        2, // 清除排名选项数
        0, // 排行榜无菜单
        0, // 游戏帮助无菜单
        5, // 购买游戏选项数
        0, // 加载排行榜
        0, // 已购买并验证提示
        0  // 进入游戏
    };
    public int state = 0; // 当前状态：0-主菜单，1-游戏设置，2-声音设置, 3-清除排名, 4-排行榜, 5-游戏帮助, 6-购买游戏, 7-加载排行榜，8-已购买并验证，9-进入游戏, 10-输入验证码, 11-正在验证, 12-提示信息页面, 13-购买帮助, 14-验证帮助, 15-购买说明, 16-购买确认, 21-钱包充值
    /**
     * Loop condition of run; the worker exits after its current pass once this is cleared.
     */
    public boolean running = false;
    /**
     * Last worker started; startThread reuses it while it is still alive.
     */
    public Thread thread = null;

    /**
     * Field initializers run in textual order, so font is already set when these two are measured.
     * fontHeight centers text vertically in 20- and 22-pixel bands; chineseWidth lets drawButton
     * center a two-character label.
     */
    int fontHeight = font.getHeight(); // 字体高度
    int chineseWidth = font.stringWidth("我"); // 中文宽度

    /**
     * While true, paint shows only the wait box; it is set just before a game is started and
     * cleared by attachApp and reset.
     */
    boolean busy = false;
    /**
     * Set together with state before startThread so that run, on the worker thread, picks up the
     * job; run clears it once the job is done.
     */
    private int pendingAction; // 待处理行为：1-单人游戏，2-多人游戏，5-验证

    /**
     * Measured when the object is built, which is before attachApp switches to full-screen mode;
     * used only to center text on pages 8, 11 and 12.
     */
    private final int screenWidth = getWidth(); // 屏幕宽度
    private final int screenHeight = getHeight(); // 屏幕高度

    /**
     * okCommand and cancelCommand are replaced with each new form, and commandAction compares by
     * identity, so only the latest form's commands match.
     */
    private Command okCommand = null; // 确定命令
    private Command cancelCommand = null; // 取消命令
    private Form form = null; // 表单
    private StringItem textItem = null; // 文本项
    private TextField inputField = null; // 文本框
    /**
     * Nothing here assigns it; page 12 passes it straight to drawString, so it must be non-null
     * before that page is shown.
     */
    public String message = null; // 提示信息

    /**
     * All setup goes through attachApp, so a new canvas starts from the same state as one that is
     * reattached.
     */
    public GameScreen(Pinyin midlet) {
        attachApp(midlet);
    }

    /**
     * Sets up the menu for this midlet. With a saved game, noSavedGame is cleared so "continue" (2)
     * can be reached, and the cursor starts on it, or on multiplayer (1) if the last mode was
     * multiplayer. Without one, the cursor starts on single (0) or multiplayer (1).
     */
    public final void attachApp(Pinyin midlet) {
        selection = 0;
        stage = 0;
        state = 0;
        running = false;
        thread = null;
        pendingAction = 0;
        // The canvas covers the whole screen, so the soft-key labels are drawn by drawButton
        // rather than by the device.
        setFullScreenMode(true); // 全屏模式
        busy = false;
        this.midlet = midlet;
        // noSavedGame and multiplayer are static, so they outlive this instance: multiplayer still
        // holds the mode of the last game started here.
        if (midlet.hasSavedGame()) {
            state = 0;
            noSavedGame = false;
            if (!multiplayer) {
                selection = 2;
            } else {
                selection = 1;
            }
            return;
        }
        state = 0;
        noSavedGame = true;
        if (!multiplayer) {
            selection = 0;
        } else {
            selection = 1;
        }
    }

    /**
     * Repeats attachApp's resets and cursor choice but keeps midlet, thread and the full-screen
     * setting.
     */
    public final void reset() {
        selection = 0;
        stage = 0;
        state = 0;
        running = false;
        pendingAction = 0;
        busy = false;
        if (midlet.hasSavedGame()) {
            state = 0;
            noSavedGame = false;
            if (!multiplayer) {
                selection = 2;
            } else {
                selection = 1;
            }
            return;
        }
        state = 0;
        noSavedGame = true;
        if (!multiplayer) {
            selection = 0;
        } else {
            selection = 1;
        }
    }

    /**
     * Raw key codes are read as the code's own comments label them: -3 left, -4 right, -1 up, -2
     * down, while -5 and -6 confirm and -7 backs out or exits.
     */
    public final void keyPressed(int keyCode) {
        // -3 and -4 move the selection on the menus. The 4 and 6 keys also, but not while the
        // "cleared" notice is shown. Pages with no options ignore them all.
        if ((keyCode == -3 || (keyCode == Canvas.KEY_NUM4 && !rankCleared)) && state != 8 && state != 12
                && state != 5 && state != 4 && state != 7 && state != 9 && state != 11) { // 左键或4键
            // Adding count - 1 before the modulus keeps the result non-negative: on the main menu
            // (8 options) selection 0 gives (0 + 7) % 8 = 7, wrapping to the last option.
            selection = (selection + optionCounts[state] - 1) % optionCounts[state];
            System.out.println(noSavedGame);
            // While noSavedGame is set (attachApp sets it only when there is no saved game), index 2
            // is skipped. Left from 3 lands on 1, and right from 1 lands on 3.
            if (noSavedGame && (selection == 2) && (state == 0)) {
                selection = 1;
            }
        } else if ((keyCode == -4 || (keyCode == Canvas.KEY_NUM6 && !rankCleared)) && state != 8 && state != 12
                && state != 5 && state != 4 && state != 7 && state != 9 && state != 11) { // 右键或6键
            System.out.println(noSavedGame);
            // Wraps forward: on the main menu, 7 gives (7 + 1) % 8 = 0.
            selection = (selection + 1) % optionCounts[state];
            if (noSavedGame && (selection == 2) && (state == 0)) {
                selection = 3;
            }
        } else {
            // Only these codes are passed on; any other key, and left or right on a page without
            // options, just triggers the repaint below.
            switch (keyCode) {
                case -7: case -6: case -5: case -2: case -1: // 软键和导航键
                    handleCommandKey(keyCode);
                    break;
            }
        }
        repaint();
    }

    /**
     * Acts on the page given by state and, on menu pages, on selection. Backing out usually
     * restores selection to the entry that led to the page, so settings return with the cursor on
     * 4 and purchase with it on 3.
     */
    private void handleCommandKey(int key) {
        switch (state) {
            case 0: // 主菜单
                // Exit on the right soft key does not depend on selection; the switch below still
                // runs afterwards.
                if (key == -7) {
                    midlet.destroyApp(true); // 退出游戏
                    midlet.notifyDestroyed();
                }
                switch (selection) {
                    case 0: // 单人模式
                        if (key == -5 || key == -6) {
                            // Unverified players are sent to the midlet's purchase help instead of
                            // a game.
                            if (LicenseStore.isVerified()) {
                                // busy and state 9 are set, and serviceRepaints paints the wait
                                // box at once, before startThread hands pendingAction 1 to the
                                // worker.
                                busy = true;
                                pendingAction = 1; // 单人游戏
                                state = 9; // 进入游戏
                                serviceRepaints();
                                startThread();
                                multiplayer = false; // 单机模式
                            } else {
                                midlet.showPurchaseHelp();
                            }
                        }
                        break;
                    case 1: // 多人模式
                        if (key == -5 || key == -6) {
                            state = 1;
                            if (LicenseStore.isVerified()) {
                                busy = true;
                                pendingAction = 2; // 多人游戏
                                state = 9; // 进入游戏
                                serviceRepaints();
                                startThread();
                                multiplayer = true; // 多人模式
                            } else {
                                midlet.showPurchaseHelp();
                            }
                        }
                        break;
                    case 2: // 继续游戏
                        if (key == -5 || key == -6) {
                            // Leaves the canvas on page 6, the same page run sets after it starts
                            // a game.
                            midlet.resumeGameScreen(); // 继续游戏
                            state = 6;
                            multiplayer = false; // 单机模式
                        }
                        break;
                    case 3: // 购买游戏
                        if (key == -5 || key == -6) {
                            state = 6;
                            selection = 0;
                        }
                        break;
                    case 4: // 进入游戏设置菜单
                        if (key == -5 || key == -6) {
                            state = 1;
                            selection = 0;
                        }
                        break;
                    case 5: // 游戏帮助
                        if (key == -5 || key == -6) {
                            state = 5;
                            // state is set before the form is shown, so commandAction's case 5
                            // handles its commands and returns to the main menu with the cursor
                            // still on 5.
                            showAlert("游戏帮助", "提示", "1.游戏规则：最先到达终点者获胜，由时间的长短决定名次，“*” 切换拼音，左右键切换汉字。多人游戏“#”选择玩家,“0”投掷炸弹。\n 2.游戏资费：本游戏资费为2元，通过购买验证码的方式支付，购买后在“游戏验证”菜单里验证，验证后就可以终身畅玩游戏了。\n 3.开发商：Sample Works 样例工作室。\n 4.网址：www.developer.example \n 5.运营商：示例科技。\n 6.电脑官网：http://www.operator.example \n 7.手机官网：http://wap.operator.example \n 8.客服电话：010-55550100 \n 9.客服传真：010-55550101 \n 10.客服信箱：service@operator.example");
                        }
                        break;
                    case 6: // 排行榜
                        if (key == -5 || key == -6) {
                            // Page 7 shows the loading text while run calls loadScores, moving to
                            // page 4 once that succeeds.
                            state = 7;
                            startThread();
                        }
                        break;
                    case 7: // 退出游戏
                        if (key == -5 || key == -6) {
                            midlet.destroyApp(true); // 退出游戏
                            midlet.notifyDestroyed();
                        }
                        break;
                }
                break;
            case 1: // 游戏设置菜单
                switch (selection) {
                    case 0: // 进入声音设置菜单
                        if (key == -5 || key == -6) {
                            state = 2;
                            selection = 0;
                        } else if (key == -7) {
                            state = 0;
                            selection = 4;
                        }
                        break;
                    case 1: // 清除排名
                        if (key == -5 || key == -6) {
                            state = 3;
                            selection = 0;
                        } else if (key == -7) {
                            state = 0;
                            selection = 4;
                        }
                        break;
                }
                break;
            case 2: // 声音设置菜单
                switch (selection) {
                    case 0: // 开启声音
                        if (key == -5 || key == -6) {
                            // Either choice saves the flag through the midlet and returns to the
                            // main menu on the settings entry.
                            midlet.saveSoundFlag(true); // 开启声音
                            state = 0;
                            selection = 4;
                        } else if (key == -7) {
                            state = 0;
                            selection = 4;
                        }
                        break;
                    case 1: // 关闭声音
                        if (key == -5 || key == -6) {
                            midlet.saveSoundFlag(false); // 关闭声音
                            state = 0;
                            selection = 4;
                        } else if (key == -7) {
                            state = 0;
                            selection = 4;
                        }
                        break;
                }
                break;
            case 3: // 清除排名选择菜单
                switch (selection) {
                    case 0: // “否”
                        // "No" leaves without touching the stored ranking, whichever key is used.
                        if (key == -5 || key == -6 || key == -7) {
                            rankCleared = false;
                            state = 0;
                            selection = 4;
                        }
                        break;
                    case 1: // “是”
                        if (key == -5 || key == -6) {
                            // The first confirm on "yes" clears the store and stays on page 3 with
                            // the notice shown; a second confirm dismisses the notice and goes
                            // back.
                            if (rankCleared) {
                                rankCleared = false;
                                state = 0;
                                selection = 4;
                            } else {
                                clearScores();
                                rankCleared = true;
                                state = 3;
                                selection = 1;
                            }
                        } else if (key == -7) {
                            rankCleared = false;
                            state = 0;
                            selection = 4;
                        }
                        break;
                }
                break;
            case 4: // 排行榜
                // Leaving the ranking drops the loaded scores and stops the worker, which kept
                // looping (only repainting) while the page was shown; the cursor returns to the
                // ranking entry (6).
                if (key == -7) {
                    scores = null;
                    state = 0;
                    selection = 6;
                    stopThread();
                    System.gc();
                }
                if (key == -1) { // 上键
                    // Up and down keep stage within 0 to 11, matching 12 pages of 6 entries in 72
                    // scores.
                    if (stage > 0) {
                        stage--;
                    }
                    repaint();
                }
                if (key == -2) { // 下键
                    if (stage < 11) {
                        stage++;
                    }
                    repaint();
                }
                break;
            case 5: // 游戏帮助
                if (key == -7) {
                    state = 0;
                    selection = 5;
                }
                break;
            case 6: // 购买游戏
                if ((key == -6) || (key == -5)) {
                    switch (selection) {
                        case 0: // 短信购买
                            if (LicenseStore.isVerified()) {
                                // Both the purchase and the verify entries go to page 8 once
                                // verified; that page is left with -6 or -7.
                                state = 8; // 已购买已验证游戏
                            } else {
                                // Page 15 is a form; commandAction sends either of its commands
                                // back to page 6.
                                state = 15;
                                showAlert("购买说明", "提示", "请购买验证码。本游戏资费为2元终身畅玩。发送7到100000000001购买验证码。");
                            }
                            break;
                        case 1: // 游戏验证
                            if (LicenseStore.isVerified()) {
                                state = 8; // 已购买已验证游戏
                            } else {
                                state = 10;
                                // Page 10 is the code-entry form; its OK is handled in
                                // commandAction's case 10.
                                showCodeInput();
                            }
                            break;
                        case 2: // 钱包充值
                            state = 21;
                            showAlert("钱包钱包充值", "提示", "请您登陆 http://wap.operator.example/mw.jsp 进行充值。");
                            break;
                        case 3: // 购买验证码帮助
                            state = 13;
                            showAlert("买验证码帮助", "提示", "1.验证码是通过发送短信购买的，如果手机提示您发送短信，请确定。\n 2.购买验证码同时会开通手机钱包,开通手机钱包是免费的。所以您可能会收到短信告知您的钱包密码。这条短信是免费的。\n 3.验证码会通过短信通知您，为12位。您收到后请用笔抄下来，然后到游戏验证中输入。\n 4.如果您的手机钱包里的余额不足以购买这个游戏的验证码，请先为钱包充值。请点击“钱包充值”按钮进行联网充值。\n 5.您还可以通过发短信直接购买验证码，发送7到100000000002。\n 6.如果您点击确定购买验证码后没有收到任何短信回复。可能是因为您所属地区的短信服务出现故障，请用手机登陆http://wap.operator.example,找到本游戏的专区的支付系统里购买。");
                            break;
                        case 4: // 游戏验证帮助
                            state = 14;
                            showAlert("游戏验证帮助", "提示", "1.输入游戏验证码后，如果手机提示您联网，请点击确定。\n 2.联网认证过程中，手机键盘是无法进行操作的，请耐心等待。\n 3.如果认证失败请检查认证码的输入是否有误。\n 4.一个验证码只能使用一次，多次使用将无效。\n");
                            break;
                    }
                } else if (key == -7) {
                    state = 0;
                    selection = 3;
                }
                break;
            case 8: // 已验证已购买
                if ((key == -6) || (key == -7)) {
                    state = 0;
                    selection = 0;
                }
                break;
            case 12: // 提示信息
                // Pages 8 and 12 accept only -6 and -7 and both return to the main menu on its
                // first entry.
                if ((key == -6) || (key == -7)) {
                    state = 0;
                    selection = 0;
                }
                break;
        }
    }

    /**
     * Layout uses fixed coordinates for a 176 × 220 screen, with x = 88 as the horizontal center.
     */
    protected final void paint(Graphics g) {
        System.gc(); // 垃圾回收
        // The notice and wait boxes are drawn over what is already on screen, without the
        // background, and return before anything else is drawn.
        if (rankCleared) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 100, 176, 20);
            g.setColor(0, 0, 0);
            g.drawRect(0, 100, 176, 20);
            // Vertically centers the text in the 20-pixel box: with fontHeight 16, y = 100 + (20 -
            // 16) / 2 = 102.
            g.drawString("排名已清空", 88, 100 + (20 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (busy) {
            g.setColor(255, 255, 255);
            g.fillRect(0, 100, 176, 20);
            g.setColor(0, 0, 0);
            g.drawRect(0, 100, 176, 20);
            g.drawString("请稍等...", 88, 100 + (20 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        g.drawImage(midlet.image, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawButton(g, "确定", 0); // 确定
        if (state != 0) {
            // The right button reads "back" on every page except the main menu, where it reads
            // "exit".
            drawButton(g, "返回", 136);
        } else {
            drawButton(g, "退出", 136);
        }
        // Option labels are drawn in blue (0x0000FF).
        g.setColor(0xFF);
        // Pages with no case here, such as 5, 10 or 15, show only the background and the two
        // buttons.
        switch (state) {
            case 0: // 主菜单
                switch (selection) {
                    case 0:
                        // Labels sit in a 22-pixel band starting at y = 169, centered the same way
                        // as the boxes above.
                        g.drawString("单人模式", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        g.drawString("多人模式", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 2:
                        g.drawString("继续游戏", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 3:
                        g.drawString("购买游戏", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 4:
                        g.drawString("游戏设置", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 5:
                        g.drawString("游戏帮助", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 6:
                        g.drawString("排行榜", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 7:
                        g.drawString("退出游戏", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                }
                break;
            case 1:
                switch (selection) {
                    case 0:
                        g.drawString("声音设置", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        g.drawString("清除排名", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                }
                break;
            case 2:
                switch (selection) {
                    case 0:
                        g.drawString("开启声音", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        g.drawString("关闭声音", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                }
                break;
            case 3:
                switch (selection) {
                    case 0:
                        g.drawString("否", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        g.drawString("是", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                }
                break;
            case 4:
                // drawRanking paints the background again over the buttons and redraws the back
                // button itself.
                drawRanking(g);
                break;
            case 6:
                switch (selection) {
                    case 0:
                        g.drawString("短信购买", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 1:
                        g.drawString("游戏验证", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 2:
                        g.drawString("钱包充值", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 3:
                        g.drawString("购买帮助", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 4:
                        g.drawString("验证帮助", 88, 169 + (22 - fontHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                        break;
                }
                break;
            case 7:
                drawLoading(g);
                break;
            case 8:
                drawBackground(g);
                g.setColor(255, 255, 255);
                // Pages 8, 11 and 12 draw their text in white over a fresh background and then
                // redraw their own buttons.
                g.drawString("您已经购买并验证过了,", screenWidth / 2, 20, Graphics.TOP | Graphics.HCENTER);
                g.drawString("不需要再购买和验证了.", screenWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
                drawButton(g, "确定", 0);
                drawButton(g, "返回", 136);
                break;
            case 11:
                drawBackground(g);
                g.setColor(255, 255, 255);
                g.drawString("请稍等正在验证...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            case 12:
                drawBackground(g);
                g.setColor(255, 255, 255);
                g.drawString(message, screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                drawButton(g, "确定", 0);
                drawButton(g, "返回", 136);
                break;
        }
    }

    /**
     * Deleting the whole store makes the next loadScores find it empty and write defaults again.
     */
    private void clearScores() {
        try {
            // Exceptions, such as a store that does not exist yet, are only printed.
            RecordStore.deleteRecordStore("ScoreRecode");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the store was opened, read or filled, and closed without error. On
     * failure state stays 7, so run calls this again on its next pass.
     */
    private boolean loadScores() {
        boolean rankLoaded = false;
        scores = new String[72];
        try {
            // The second argument creates the store if it does not exist yet.
            store = RecordStore.openRecordStore("ScoreRecode", true);
            if (store.getNumRecords() <= 0) {
                // An empty store is filled with 72 defaults in order, a time of "0" then a name
                // for each slot, so record IDs 1 to 72 line up with scores[0] to scores[71].
                for (int j = 0; j < 72; j += 6) {
                    scores[j] = "0";
                    scores[j + 1] = "无";
                    scores[j + 2] = "0";
                    scores[j + 3] = "无";
                    scores[j + 4] = "0";
                    scores[j + 5] = "无";
                    // Each value is encoded through LicenseStore before storing; decode below
                    // reverses this when reading.
                    store.addRecord(LicenseStore.encode(scores[j]), 0, LicenseStore.encode(scores[j]).length);
                    store.addRecord(LicenseStore.encode(scores[j + 1]), 0, LicenseStore.encode(scores[j + 1]).length);
                    store.addRecord(LicenseStore.encode(scores[j + 2]), 0, LicenseStore.encode(scores[j + 2]).length);
                    store.addRecord(LicenseStore.encode(scores[j + 3]), 0, LicenseStore.encode(scores[j + 3]).length);
                    store.addRecord(LicenseStore.encode(scores[j + 4]), 0, LicenseStore.encode(scores[j + 4]).length);
                    store.addRecord(LicenseStore.encode(scores[j + 5]), 0, LicenseStore.encode(scores[j + 5]).length);
                }
            } else {
                // Reads record IDs 1 to 72 directly, relying on the order in which the defaults
                // were added.
                for (int k = 1; k <= 72; k++) {
                    scores[k - 1] = LicenseStore.decode(store.getRecord(k), 0, store.getRecord(k).length);
                }
            }
            store.closeRecordStore();
            rankLoaded = true;
        } catch (Exception e) {
            try {
                // A failure while closing here is ignored.
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return rankLoaded;
    }

    /**
     * Any exception while drawing, such as an unparsable time or scores still null, ends the
     * drawing early, but the back button below is still drawn.
     */
    private void drawRanking(Graphics g) {
        try {
            drawBackground(g);
            g.setColor(0xFFFFFF);
            // Pages are shown counting from 1.
            g.drawString("第 " + (stage + 1) + " 关", 20, 25, Graphics.TOP | Graphics.LEFT);
            g.drawString("排名 ", 40, 50, Graphics.TOP | Graphics.HCENTER);
            g.drawString("时间", 75, 50, Graphics.TOP | Graphics.HCENTER);
            g.drawString("姓名", 115, 50, Graphics.TOP | Graphics.HCENTER);
            // Page n starts at index 6n.
            int start = stage * 6;
            int rank = 1;
            String timeStr = null;
            // i takes start, start + 2 and start + 4, giving three rows. For stage 1 (start 6),
            // rows read times from 6, 8 and 10 and names from 7, 9 and 11, at y = 80, 110 and 140.
            for (int i = start; i <= start + 4;) {
                g.drawString("" + rank, 38, 80 + (i - start) * 15, Graphics.TOP | Graphics.HCENTER);
                int timeInSeconds = Integer.parseInt(scores[i]);
                // Seconds become minutes:seconds with a "0" before minutes under ten: 75 gives
                // "01:15", 7 gives "00:07" and 615 gives "10:15".
                if ((timeInSeconds % 60) < 10) {
                    timeStr = (timeInSeconds < 600 ? "0" : "") + (timeInSeconds / 60) + ":" + "0"
                        + (timeInSeconds % 60);
                } else {
                    timeStr = (timeInSeconds < 600 ? "0" : "") + (timeInSeconds / 60) + ":"
                        + (timeInSeconds % 60);
                }
                g.drawString(timeStr.toString(), 75, 80 + (i - start) * 15,
                    Graphics.TOP | Graphics.HCENTER);
                g.drawString(scores[i + 1], 115, 80 + (i - start) * 15,
                    Graphics.TOP | Graphics.HCENTER);
                i += 2;
                rank++;
            }
            // The clip shows only a 7×4 part of image at each spot. The first page gets only
            // the bottom arrow.
            if (stage == 0) {
                // Each clip shows only a 7 × 4 pixel area of the image; the full 176 × 220 clip is
                // restored after each draw.
                g.setClip(85, 180, 7, 4);
                g.drawImage(midlet.image, 70, 180, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 220);
            } else if (stage == 11) {
                g.setClip(85, 10, 7, 4);
                g.drawImage(midlet.image, 77, 10, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 220);
            } else {
                g.setClip(85, 10, 7, 4);
                g.drawImage(midlet.image, 77, 10, Graphics.TOP | Graphics.LEFT);
                g.setClip(85, 180, 7, 4);
                g.drawImage(midlet.image, 70, 180, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 176, 220);
            }
        } catch (Exception e) {
        }
        // Outside the try, so the back button is drawn even when the ranking fails to draw.
        drawButton(g, "返回", 136); // 返回
    }

    private void drawLoading(Graphics g) {
        drawBackground(g);
        g.setColor(255, 255, 255);
        g.drawString("加载中...", 88, 95, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * A worker that is still looping takes up the new state; a new one starts only when none is.
     */
    public final void startThread() {
        // running is set first so that a worker still inside its loop does not exit it.
        running = true;
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * The worker stops only after finishing its current pass and sleep.
     */
    public final void stopThread() {
        running = false;
    }

    /**
     * Each pass acts on state, repaints and sleeps about 33 ms, so roughly 30 passes a second.
     */
    public final void run() {
        while (running) {
            switch (state) {
                case 7: // 加载排行榜
                    if (loadScores()) {
                        state = 4;
                    }
                    break;
                case 9: // 进入游戏
                    // pendingAction 1 starts a single-player game through startGameScreen and 2 a
                    // multiplayer one through startGame; clearing it and moving to page 6 keeps
                    // the start from repeating on the next pass.
                    switch (pendingAction) {
                        case 1:
                            midlet.startGameScreen();
                            pendingAction = 0;
                            state = 6;
                            break;
                        case 2:
                            midlet.startGame();
                            pendingAction = 0;
                            state = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                case 11: // 正在验证
                    if (pendingAction == 5) {
                        // Cleared before authenticate, so a later pass never verifies the same code
                        // twice.
                        pendingAction = 0;
                        midlet.authenticate();
                    }
                    break;
            }
            repaint();
            try {
                Thread.sleep(33);
            } catch (InterruptedException e) {
            }
        }
    }

    private static boolean noSavedGame;
    private static boolean multiplayer;

    /**
     * Draws a 41 × 20 button along the bottom edge (y = 200). The text offset centers two Chinese
     * characters: with chineseWidth 12, x + (40 - 24) / 2 = x + 8.
     */
    public final void drawButton(Graphics g, String text, int x) {
        g.setColor(0);
        g.drawRect(x, 200, 41, 20); // 按钮显示区域
        g.setColor(0x11516B);
        g.fillRect(x + 1, 201, 40, 19); // 按钮显示区域
        g.setColor(0xFFFFFF);
        g.drawString(text, x + (40 - 2 * chineseWidth) / 2, 202, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawBackground(Graphics g) {
        g.drawImage(midlet.image, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Callers set state before calling this, and commandAction uses that state to decide what the
     * form's OK and cancel do.
     */
    public final void showAlert(String title, String header, String message) {
        okCommand = null;
        cancelCommand = null;
        textItem = null;
        form = null;
        form = new Form(title);
        textItem = new StringItem(header, message);
        okCommand = new Command("确定", Command.OK, 1);
        cancelCommand = new Command("取消", Command.BACK, 1);
        form.append(textItem);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this); // 信息窗口监听器
        Display.getDisplay(midlet).setCurrent(form);
    }

    /**
     * The field accepts up to 20 digits; commandAction's case 10 reads it.
     */
    public final void showCodeInput() {
        okCommand = null;
        cancelCommand = null;
        inputField = null;
        form = null;
        form = new Form("游戏验证");
        inputField = new TextField("请在这里输入您购买的验证码", "", 20, TextField.NUMERIC);
        okCommand = new Command("确定", Command.OK, 1);
        cancelCommand = new Command("取消", Command.BACK, 1);
        form.append(inputField);
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this); // 信息窗口监听器
        Display.getDisplay(midlet).setCurrent(form);
    }

    /**
     * Dispatches on the state that was set when the form was shown; states with no case here leave
     * the form in place.
     */
    public final void commandAction(Command c, Displayable d) {
        switch (state) {
            case 1: // 多人模式
                // Has an effect only when the game is not verified; otherwise the command does
                // nothing.
                if (!LicenseStore.isVerified()) {
                    if (c == okCommand) {
                        // If hasTried returns true, this goes back to the main menu; if
                        // false, it starts a multiplayer game the same way handleCommandKey does.
                        // Cancel returns with multiplayer selected.
                        if (LicenseStore.hasTried()) {
                            state = 0;
                            Display.getDisplay(midlet).setCurrent(this);
                            return;
                        } else {
                            busy = true;
                            pendingAction = 2; // 多人游戏
                            state = 9; // 进入游戏
                            serviceRepaints();
                            startThread();
                            multiplayer = true;
                        }
                    } else if (c == cancelCommand) {
                        state = 0;
                        selection = 1;
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                }
                break;
            case 5: // 游戏帮助
                if ((c == okCommand) || (c == cancelCommand)) {
                    state = 0;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            case 10: // 输入验证码
                if (c == okCommand) {
                    // The trimmed code is stored in the midlet's playerName; an empty entry leaves
                    // the form open.
                    midlet.playerName = inputField.getString().trim();
                    if (midlet.playerName.length() > 0) {
                        // Page 11 shows the wait text while run, seeing pendingAction 5, calls
                        // authenticate on the worker.
                        state = 11;
                        pendingAction = 5; // 验证
                        startThread();
                        Display.getDisplay(midlet).setCurrent(this);
                    }
                } else if (c == cancelCommand) {
                    state = 6;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            case 13: // 购买验证码帮助
                if ((c == okCommand) || (c == cancelCommand)) {
                    state = 6;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            case 14: // 游戏验证帮助
                if ((c == okCommand) || (c == cancelCommand)) {
                    state = 6;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            case 15: // 购买说明
                if ((c == okCommand) || (c == cancelCommand)) {
                    state = 6;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
            case 16: // 确定购买验证码
                // OK moves on to the purchase note (page 15); cancel starts a single-player game
                // the same way handleCommandKey does.
                if (c == okCommand) {
                    state = 15;
                    showAlert("购买说明", "提示", "请购买验证码。本游戏资费为2元终身畅玩。点击确定直接购买验证码。");
                } else if (c == cancelCommand) {
                    busy = true;
                    pendingAction = 1; // 单人游戏
                    state = 9; // 进入游戏
                    serviceRepaints();
                    startThread();
                    multiplayer = false; // 单机模式
                }
                break;
            case 21: // 钱包充值
                if ((c == okCommand) || (c == cancelCommand)) {
                    state = 6;
                    Display.getDisplay(midlet).setCurrent(this);
                }
                break;
        }
    }
}
