package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The hub: the game canvas with the frame loop, the app state machine (2 logo, 5 loading,
 * 4 sound question, 13 title, 1 wipe, 0 in game), resource loading, the event runner that drives
 * ScriptVm, and the shared game objects.
 */
public class Game extends Canvas implements Runnable, DialogListener, ControllerListener {
    public static final int FRAME_MS = 60;

    public static int state = -1;
    public static int prevState = -1;

    /** The single GameMain. */
    public static GameMain main;
    /** The single StoryScene. */
    public static StoryScene storyScene;
    /** The single MenuScreen. */
    public static MenuScreen menuScreen;
    /** The text pack. */
    public static ImageBank gameText;
    /** Short item and skill texts (text pack entry 9). */
    public static TextPane texts;
    /** This canvas. */
    public static Game canvas;

    /** Event-done and story flags, indexed by event id. */
    public static boolean[] flags = new boolean[100];
    /** Set once the fly offer is bought. */
    public static boolean unlockEnabled;
    /** Live cell codes of each floor up to 31 that was left (null = never stored). */
    public static int[][] floorCells = new int[32][];

    /** Pairs of (event id, prerequisite flag). */
    private static final int[] REQUIREMENTS = {6, 5};
    /** Pairs of (event id, follow-up event id) for events already done. */
    private static final int[] FOLLOW_UPS = {5, 5, 7, 7};

    public static MIDlet midlet;


    /** Per event id: index of a prerequisite flag, 0 or less for none. */
    public int[] eventRequirements = new int[flags.length];
    /** Id of the running event. */
    public int currentMenu = -1;

    private ScriptVm vm;
    private boolean busy;
    private boolean stepPending;

    private LoadingScreen loadingScreen;
    private ImageLoader logo;
    private Image buffer;
    private Graphics bufferGraphics;
    private volatile boolean running;
    private volatile boolean paused;
    private volatile int pendingKey = Screen.NO_KEY;
    private Thread thread;

    public Game(MIDlet m) {
        midlet = m;
        canvas = this;
        Settings.load(m);
        controller = new GameController(m, Display.getDisplay(m), this, 0, 0, 0, 0, this,
                Integer.parseInt(GameConfig.channelCode), Integer.parseInt(GameConfig.channelVersion), Settings.urlMain);
        setFullScreenMode(true);
        buffer = Image.createImage(240, 320);
        bufferGraphics = buffer.getGraphics();
        Screen.graphics = bufferGraphics;
        for (int i = 0; i < REQUIREMENTS.length; i += 2) {
            eventRequirements[REQUIREMENTS[i]] = REQUIREMENTS[i + 1];
        }
        loadingScreen = new LoadingScreen(this);
        logo = new ImageLoader(this);
        changeState(2);
    }

    // ---- loop ----

    public void start() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        running = false;
        thread = null;
        SoundManager.stopAll();
    }

    public void run() {
        while (running) {
            long t = System.currentTimeMillis();
            synchronized (this) {
                frame();
            }
            repaint();
            serviceRepaints();
            long left = FRAME_MS - (System.currentTimeMillis() - t);
            try {
                Thread.sleep(left > 5 ? left : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /** One frame: input, logic and drawing into the off-screen buffer. */
    void frame() {
        Screen.graphics = bufferGraphics;
        bufferGraphics.setClip(0, 0, 240, 320);
        Screen.keyCode = pendingKey;
        pendingKey = Screen.NO_KEY;
        if (paused) {
            LoadingScreen.drawPaused();
            if (Screen.keyCode != Screen.NO_KEY) {
                resume();
            }
        } else {
            switch (state) {
            case 2:
                if (logo.draw(bufferGraphics)) {
                    changeState(5);
                }
                break;
            case 0:
                if (!netFrame(bufferGraphics)) {
                    gameFrame(bufferGraphics);
                }
                break;
            case 13:
                drawTitle(bufferGraphics);
                break;
            default:
                loadingScreen.render();
                break;
            }
        }
        if (Screen.heldKey != Screen.NO_KEY) {
            Screen.keyHoldTime++;
        }
        Screen.keyCode = Screen.NO_KEY;
    }

    private void gameFrame(Graphics g) {
        main.processPendingScene();
        main.handleInput();
        main.render(g);
        storyScene.updateAndDraw(g);
        DialogPanel.paint(g);
        if (busy && !stepPending) {
            vm.run();
            if (busy && vm.finished) {
                endEvent(true);
            }
        }
    }

    private int titleFrame;

    private void drawTitle(Graphics g) {
        storyScene.drawScene(g);
        g.setClip(0, 0, 240, 320);
        g.setFont(Screen.font);
        if ((titleFrame++ & 8) == 0) {
            g.setColor(0xffffff);
            g.drawString("\u6309\u4efb\u610f\u952e\u5f00\u59cb\u6e38\u620f", 120, 240, Graphics.TOP | Graphics.HCENTER);
        }
        drawLeftKey("\u5f00\u59cb", 0xffffff);
        if (Screen.keyCode != Screen.NO_KEY) {
            newGame();
            changeState(1);
        }
    }

    /** Starts a new game on the prologue floor 32. */
    public void newGame() {
        main.resetGame(false);
        for (int i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        for (int i = 0; i < floorCells.length; i++) {
            floorCells[i] = null;
        }
        MenuScreen.maxFloor = 0;
        MenuScreen.playSeconds = 0;
        MenuScreen.sessionStart = System.currentTimeMillis();
        GameMain.floor = 32;
        GameMain.scene = 0;
        busy = stepPending = false;
    }

    public void changeState(int s) {
        prevState = state;
        state = s;
        loadingScreen.releaseImage();
        loadingScreen.resetState();
        if (s == 13) {
            titleFrame = 0;
            storyScene.selectAnimation(1);
        }
    }

    // ---- input and notifications ----

    protected void keyPressed(int k) {
        pendingKey = k;
        Screen.press(k);
    }

    protected void keyReleased(int k) {
        Screen.release(k);
    }

    protected void pointerPressed(int x, int y) {
        pendingKey = 1001;
    }

    protected void hideNotify() {
        pause();
    }

    protected void showNotify() {
        if (paused) {
            resume();
        }
    }

    /** Shows the pause screen and silences the game. */
    public void pause() {
        if (!paused && state >= 0) {
            paused = true;
            SoundManager.hideNotify();
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            SoundManager.showNotify();
        }
    }

    public boolean isFocused() {
        return !paused;
    }

    // ---- loading ----

    /** Runs on a LoaderTask thread for steps 4, 14, ..., 114 of the loading bar. */
    public void loadResource(int step) {
        switch (step) {
        case 4:
            ScriptVm.initTables();
            vm = new ScriptVm(this);
            loadScript();
            break;
        case 14:
            DialogPanel.init(this);
            break;
        case 24:
            SoundManager.init();
            SoundManager.loadSounds(new int[] {3, 8, 11});
            break;
        case 34:
            gameText = ImageBank.load("text", 0);
            texts = new TextPane();
            texts.setText(gameText.getText(9));
            break;
        case 44:
            PanelSet.load();
            break;
        case 54:
            main = new GameMain(this);
            break;
        case 64:
            storyScene = new StoryScene(main);
            break;
        case 74:
            menuScreen = new MenuScreen();
            break;
        default:
            break;
        }
    }

    /** Reads /script (contract 4) into the VM. */
    private void loadScript() {
        try {
            InputStream in = getClass().getResourceAsStream("/script");
            DataInputStream dis = new DataInputStream(in);
            int n = dis.readUnsignedShort();
            short[] jumpTable = new short[n];
            for (int i = 0; i < n; i++) {
                jumpTable[i] = dis.readShort();
            }
            int len = dis.readInt();
            byte[] code = new byte[len];
            byte[] opcodes = new byte[len];
            byte[] operands = new byte[len];
            dis.readFully(code);
            dis.readFully(opcodes);
            dis.readFully(operands);
            dis.close();
            vm.load(0, jumpTable, code, opcodes, operands);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- event runner ----

    /** Starts script block id. */
    public void startEvent(int id, boolean unused) {
        currentMenu = id;
        vm.enterBlock(id);
        busy = true;
        stepPending = false;
    }

    public boolean isBusy() {
        return busy;
    }

    /** Pauses the script until the current story step ends. */
    public void beginStep() {
        stepPending = true;
    }

    public void finishStep() {
        stepPending = false;
    }

    /** Ends the running event and marks it done. */
    public void stopScript() {
        endEvent(true);
    }

    /** Aborts the running event without marking it done, so it can run again. */
    public void closeMenu() {
        endEvent(false);
    }

    /** Drops the running event before the script jumps to another one. */
    public void clearMenus() {
        endEvent(false);
    }

    /** Resumes the event that waited for a battle. */
    public void continueEvent() {
        finishStep();
    }

    /** Before a script opens the purchase page: the script ends there. */
    public void prepareMenu() {
        stopScript();
    }

    private void endEvent(boolean done) {
        if (done && busy && currentMenu >= 0 && currentMenu < flags.length) {
            flags[currentMenu] = true;
        }
        busy = false;
        stepPending = false;
    }

    public static int followUpEvent(int id) {
        for (int i = 0; i < FOLLOW_UPS.length; i += 2) {
            if (FOLLOW_UPS[i] == id) {
                return FOLLOW_UPS[i + 1];
            }
        }
        return -1;
    }

    // ---- hooks ----

    public static void beginFrame() {
        Screen.graphics.setClip(0, 0, 240, 320);
        Screen.graphics.setFont(Screen.font);
    }

    public static void enterMapScene() {
        SoundManager.playLoop(7);
    }

    public static void leaveMapScene() {
    }

    public void beforeFloorChange() {
    }

    public void afterFloorLoad() {
    }

    /** Keeps the live cell codes of a floor up to 31 when the hero leaves it. */
    public static void storeFloorState(int slot, int floor) {
        int[] cells = main.mapView.data.cellAttrA;
        int[] copy = new int[cells.length];
        System.arraycopy(cells, 0, copy, 0, cells.length);
        floorCells[floor] = copy;
    }

    /** Puts back the cell codes stored for a floor, if any. */
    public static void restoreFloorState(int slot, int floor) {
        int[] copy = floorCells[floor];
        int[] cells = main.mapView.data.cellAttrA;
        if (copy != null && copy.length == cells.length) {
            System.arraycopy(copy, 0, cells, 0, copy.length);
        }
    }

    public static void drawLeftKey(String label, int color) {
        drawKeyLabel(label, color, 3, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static void drawRightKey(String label, int color) {
        drawKeyLabel(label, color, 237, Graphics.RIGHT | Graphics.BOTTOM);
    }

    private static void drawKeyLabel(String label, int color, int x, int anchor) {
        Screen.graphics.setClip(0, 0, 240, 320);
        Screen.graphics.setColor(color);
        Screen.graphics.drawString(label, x, 320, anchor);
    }

    /** Help action of a mode-5 dialog. */
    public static void runAction(int id) {
    }

    // ---- payment and score (NET) ----

    /**
     * True while offer id of GameConfig is still to be bought: 0 the full version (the trial gate),
     * 1 the wings skill, 2 double experience; 3 (500 badges) can always be bought again.
     */
    public boolean isKeyHeld(int id) {
        switch (id) {
        case 0:
            return !AppConfig.paidFlag;
        case 1:
            return !unlockEnabled;
        case 2:
            return !MenuScreen.doubleExp;
        default:
            return true;
        }
    }

    /** The online SDK's controller (score upload, rank, forum, exchange); this is its ControllerListener. */
    public static GameController controller;
    /** 1 while a request waits for its first reply, 2 while the reply's text is shown. */
    private volatile int netWait;
    private volatile String netText;
    private int netScore;
    private boolean netStairs;

    /**
     * Shows the score and uploads it. At a chapter end (stairs) play goes on up the stairs once
     * the reply was shown; on the ending screen (scene 7) the screen stays.
     */
    public void showResult(int score, String uid, String key) {
        // No second upload while one runs or its reply shows (the key closing it reaches scene 7 too).
        if (netWait != 0) {
            return;
        }
        netScore = score;
        netStairs = GameMain.scene != 7;
        controller.uploadScore(score, uid, key, "");
    }

    /** Runs instead of the game frame while a request waits: shows the score, polls the timeout. */
    private boolean netFrame(Graphics g) {
        if (netWait == 1 && netText == null) {
            controller.checkTimeout();
        }
        String text = netText;
        if (netWait == 1 && text != null) {
            netText = null;
            netWait = 2;
            StoryScene.showMessage(text, -1);
        }
        if (netWait == 1) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(20, 130, 200, 60);
            g.setColor(0xffffff);
            g.setFont(Screen.font);
            if (netStairs || GameMain.scene == 7) {
                g.drawString("\u672c\u6b21\u5f97\u5206\uff1a" + netScore, 120, 138, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawString("\u8fde\u63a5\u670d\u52a1\u5668\u2026", 120, 162, Graphics.TOP | Graphics.HCENTER);
            return true;
        }
        if (netWait == 2 && !DialogPanel.isBusy()) {
            netWait = 0;
            if (netStairs) {
                netStairs = false;
                main.enterFloor(true);
            }
        }
        return false;
    }

    /** false: the SDK works, the game waits. */
    public void onToggle(boolean on) {
        netText = null;
        netWait = on ? 0 : 1;
    }

    public void onMessage(int kind, boolean isError, String text) {
        netText = text;
    }

    public void onItem(int type, TextEntry entry) {
        if (entry.text != null && entry.text.length() > 0) {
            netText = entry.text;
        }
    }

    // ---- DialogListener (DialogPanel) ----

    public void onMessagesShown() {
    }

    public void onDialogConfirmed() {
    }
}
