/*
 * Holds the play state of a tower-floor game and drives its scenes. Hero stats, keys, skill flags
 * and the floor number are statics that other screens read and write, while the instance owns the
 * map, the map objects and the scene machine. queueScene only records a target;
 * processPendingScene applies it and runs each scene's enter hooks, and render and handleInput
 * branch on the current scene. Floor changes go through scene 6, which stores the floor being left
 * and then loads the new one through initFloor and initMapObjects. Battles either hand off to
 * BattleScene or play on the map and finish in updateBattle, and stat changes show as rate-limited
 * popups.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain {

    // ── Mode routing ──────────────────────────────────────────────────────────
    public static int pendingScene = -1;
    /**
     * Mode asked for while scene 98 is open. Scene 1's render passes it back to switchMode and
     * then resets it to -1; only positive values are passed back.
     */
    private static int deferredMode = -1;
    /**
     * Set by switchMode when a mode change first has to wait for the busy dialog; a second
     * switchMode call made while this is set goes straight to the transform animation.
     */
    public static boolean hasPendingScene = false;

    // ── Toast / message popup stack (max 10) ─────────────────────────────────
    private static int[]     popupX;
    /**
     * The five popup arrays are parallel, with one entry per slot for ten slots. They stay null
     * until the first showMessage call, so updatePopups and scene 1's render both test for null
     * first.
     */
    private static int[]     popupY;
    private static boolean[] popupActive;
    private static String[]  popupMessages;
    private static int[]     popupAge;
    /**
     * FIFO of messages that arrived while a popup could not be shown yet; updatePopups takes one
     * from the front at a time.
     */
    private static Vector    messageQueue;
    /**
     * Number of updatePopups calls since the last popup was shown. showMessage shows a message
     * directly only once this has reached 6.
     */
    private static int       popupTick  = 0;
    /**
     * Set by every updatePopups call and cleared when a popup is shown. Before the first update it
     * is false, so the first messages of a session always go to the queue.
     */
    private static boolean   popupReady = false;

    // ── Current scene ─────────────────────────────────────────────────────────
    public static int scene;
    /**
     * Scene that was active before the last applied change. The enter hooks read it, and scene 6
     * reads it to tell a stair change from an arrival out of scene 100.
     */
    private int prevScene = -1;
    /**
     * Scene waiting to be applied; -1 means nothing is queued.
     */
    private int nextScene = -1;

    /**
     * Owning game object; its isBusy state gates input and events, and it runs the scripted
     * events.
     */
    Game app;

    // ── Map / world ───────────────────────────────────────────────────────────
    public MapView mapView;

    // ── Player hero ───────────────────────────────────────────────────────────
    public static Hero hero;

    // ── Player stats ──────────────────────────────────────────────────────────
    public static int yellowKeys;
    /**
     * The key counts and base stats are also changed directly by resetGame, updateBattle and the
     * constructor, and those paths show no popup. The setters below are the only ones that show
     * one.
     */
    public static int blueKeys;
    public static int redKeys;
    public static int life;
    public static int attack;
    public static int defense;
    /**
     * Hero movement mode; switchMode writes it only when the request is mode 3 or equals the
     * current mode.
     */
    public static int currentMode = 0;
    public static int gemCount;
    /**
     * Gold, experience and the counters next to it all feed the end-screen score in render case 7.
     */
    public static int gold;
    public static int artifacts;
    public static int experience;
    /**
     * Cleared by resetGame and never advanced in the code shown here.
     */
    public static int stepCount = 0;

    // Skill flags
    public static boolean teleportUnlocked   = true;
    /**
     * The fields start out true, but resetGame sets every skill flag to false. drawHud shows them
     * in slot order: first skill, view floor, teleport, fly.
     */
    public static boolean skillTwoUnlocked   = true;
    public static boolean skillOneUnlocked   = true;
    public static boolean flyUnlocked        = false;
    /**
     * While true the hero is drawn above all map objects, and the view-floor and teleport keys are
     * refused.
     */
    public static boolean flying             = false;
    public static boolean itemUnlocked       = false;

    // ── Scene hooks / floor banner ────────────────────────────────────────────
    private boolean skipFrame = true;
    /**
     * Counts the frames the floor banner has been shown; drawHud hides the banner once the count
     * passes 20, so it stays up for 21 frames.
     */
    private int bannerTimer = 0;
    /**
     * Built in processPendingScene when a floor transition ends: a fixed name on floor 0,
     * otherwise a prefix, the floor number and a suffix.
     */
    private String bannerText;

    // ── Skill / action animation ──────────────────────────────────────────────
    private static final int ACTION_MONSTER_MANUAL = 1;
    /**
     * Action ids passed to startAction. Only these three are ever stored in pendingAction.
     */
    private static final int ACTION_VIEW_FLOOR     = 3;
    private static final int ACTION_TELEPORT       = 7;

    /**
     * Action that updateAction carries out when its animation ends.
     */
    private int pendingAction;
    /**
     * While true, map input is ignored and updateAction draws or finishes the action.
     */
    private boolean actionActive = false;
    /**
     * Shared BattleScene.skillSprite while an action runs; set to null when the action ends.
     */
    private FrameSequence actionAnim;

    // ── Battle ────────────────────────────────────────────────────────────────
    /** If true, battles run in the battle scene; if false, they resolve on the map. */
    public static boolean battleOpen = true;
    /**
     * Created in the constructor and again in initFloor if it is still null; also used for every
     * battle prediction.
     */
    public BattleScene battle;

    // Mini-map cell size and blink counter
    private int tileSize    = 3;
    /**
     * Mini-map blink counter. Its parity picks the hero marker colour, and it is masked to 20 bits
     * so it never turns negative.
     */
    private int animFrame   = 0;
    private int attackCounter = 0;

    // Shared image banks (lazy-loaded)
    private static ImageBank miscSprites;
    /**
     * Each bank is loaded on its first getter call and stays cached in the static field.
     * releaseSprites calls release on the bank but keeps the reference.
     */
    public static ImageBank menuSprites;
    private static ImageBank headSprites;
    private static ImageBank npcSprites;
    private static ImageBank effectSprites;
    public static ImageBank itemSprites;
    private static ImageBank[] charSprites;

    // Battle resolved on the map
    private int battleMonster;
    /**
     * True while the on-map battle animation plays. handleInput returns at once while it is set,
     * so popups do not advance during that time either.
     */
    private boolean inBattle = false;
    /**
     * Cell of the fought monster in 1-based map coordinates; updateBattle clears that tile.
     * startBattle does not set these fields.
     */
    public int battleCellX;
    public int battleCellY;

    private static ImageBank uiSprites;

    /**
     * Frame of the opening frame animation that closes in on the hero. It runs while below 10 and
     * is reset to 0 by initFloor.
     */
    private int introFrame;
    /**
     * Index into bounceOffsets for the floor marker. It is wrapped back to 0 once it passes 3.
     */
    private int markerBounce;
    /**
     * When true, drawHud draws the ring and glow around the hero; event 73 turns it off.
     */
    public boolean showEffect;
    /**
     * Scene 4 cursor in map pixels. It starts 30 px above the hero when scene 4 is entered.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Cycles 0→1→2→0 on each frame a skill slot is highlighted, giving alpha 40, 70 and 100.
     */
    private int pulseFrame;
    /**
     * Cycles 0..5 in scene 4. Values 0–2 give the glow alpha 80, values 3–5 give alpha 40.
     */
    private int hoverFrame;
    /**
     * Scratch offset that each drawMapObject case sets before it uses it; no value carries over
     * between cases in a way that matters.
     */
    private int drawOffset;
    /**
     * One full bounce takes four frames: up one pixel, back, down one pixel, back.
     */
    public static final int[] bounceOffsets = {-1, 0, 1, 0};
    private int objectFrame;

    // ── Floor / transition state ──────────────────────────────────────────────
    public static int floor = 32;           // current floor number
    /**
     * Copy of Game.menuScreen.transitionFrame, taken at the start of each scene 6 frame.
     */
    private int transitionTick;
    /**
     * Set by enterFloor. It picks the stair direction and spawn A or B when the floor is loaded.
     */
    private boolean isGoingUp;
    /**
     * Makes sure the new floor loads only once per transition, on the first frame past tick 60.
     */
    private boolean floorLoaded;
    private boolean showBanner;
    /**
     * Indexed by floor - 32, so only floors 32–34 have an entry. It marks that a snapshot in
     * floor32/33/34Objects is waiting to be reapplied.
     */
    boolean[] floorVisited;

    /**
     * Effects drawn in y order against the hero in drawMapObjects; initFloor clears both and may
     * set monsterA again.
     */
    public Effect monsterA;
    public Effect monsterB;
    /**
     * Tile style for door and stair overlays, 0–3, picked in initFloor from the floor number.
     */
    private static int floorType = 0;

    // ── Map objects ───────────────────────────────────────────────────────────
    public MapObject[] mapObjects;
    /**
     * Snapshots made by saveFloorObjects. System.arraycopy copies the references, so each snapshot
     * shares its MapObject instances with mapObjects.
     */
    MapObject[] floor32Objects;
    MapObject[] floor33Objects;
    MapObject[] floor34Objects;
    /**
     * Number of filled slots in mapObjects; the draw loops go up to this value.
     */
    public int objectCount;
    /**
     * Slots in mapObjects of the cells with value 12 (spawn A), 13 (spawn B), 10 (exit A) and 11
     * (exit B), as found by initMapObjects.
     */
    private int spawnIndexA;
    private int spawnIndexB;
    private int exitIndexB;
    private int exitIndexA;
    /**
     * Prediction per object from when the floor was scanned: -1 for types below 100, otherwise
     * simulateBattle's result. The drawn outcome icon is recomputed every frame instead.
     */
    private int[] battleOutcomes;
    /**
     * Per-object frame counter. It starts at a random 0–3, advances once per
     * draw and is masked to 24 bits so it never turns negative.
     */
    private int[] objectTicks;
    /**
     * Frame state for each object's animated sprite; FrameSequence.step returns the next state.
     */
    private AnimState[] mapNpcAnim;

    // ── Geometry / boundary helpers ───────────────────────────────────────────
    public static int minCameraY;
    /**
     * Vertical camera bounds in map pixels, taken from the first and lowest value-14 cells. Scene
     * 4 clamps its cursor to them.
     */
    public static int maxCameraY;
    /**
     * startFound marks that the first value-14 cell has been seen. The cell fields give the
     * bounding rectangle that the mini-map draws.
     */
    private boolean startFound;
    private int startCellY;
    private int maxCellY;
    private int startCellX;
    private int maxCellX;

    /**
     * Set by the stat setters and cleared by logStatChanges once a map exists.
     */
    private static boolean statsChanged = false;
    private String statusText;
    private boolean statusFlag;
    private int statusValue;
    private static int[][] tileMarks;

    // ── Stat accessors ────────────────────────────────────────────────────────

    public static int getLife() {
        // Plain read with no side effect; the setter is the path that shows a popup.
        return life;
    }

    /**
     * The popup is built before the assignment because it shows the new value minus the old one.
     * For example, life 2000 and setLife(2300) appends 300 to the label. The dirty flag is set for
     * logStatChanges.
     */
    public static void setLife(int value) {
        showMessage(new StringBuffer().append("\u751f\u547d+").append(value - life).toString());
        life = value;
        statsChanged = true;
    }

    /**
     * Plain read; setAttack below shows the change as a popup.
     */
    public static int getAttack() {
        return attack;
    }

    /**
     * Same pattern as setLife: setAttack(60) with attack at 50 appends 10 to the label before
     * attack takes the new value.
     */
    public static void setAttack(int value) {
        showMessage(new StringBuffer().append("\u653b\u51fb+").append(value - attack).toString());
        attack = value;
        statsChanged = true;
    }

    /**
     * Plain read; setDefense below shows the change as a popup.
     */
    public static int getDefense() {
        return defense;
    }

    /**
     * Same pattern as setLife; the difference is worked out against the old defense before it is
     * overwritten.
     */
    public static void setDefense(int value) {
        showMessage(new StringBuffer().append("\u9632\u5fa1+").append(value - defense).toString());
        defense = value;
        statsChanged = true;
    }

    /** Switch the hero's movement mode and reload the matching walk animation. */
    public static void switchMode(int mode) {
        // Scene 98 is the system menu. The request is kept in deferredMode, and scene 1's render
        // passes it back here once that scene is drawn again.
        if (scene == 98) {
            deferredMode = mode;
            return;
        }
        // A change to a different mode other than 3 first raises the busy dialog and returns; the
        // request waits in pendingScene. When the same call comes again while hasPendingScene is
        // set, it goes on to the animation below. Mode 3, or the mode already active, is stored in
        // currentMode and also animated.
        if (mode != 3 && currentMode != mode) {
            if (!hasPendingScene) {
                pendingScene = mode;
                hasPendingScene = true;
                DialogPanel.showBusy(-1);
                return;
            }
        } else {
            currentMode = mode;
        }
        // Picks the walk animation to switch to once the transform ends. Direction 0 takes the up
        // set, 1 the down set, and 2 and 3 share the side set. While flying, BattleScene sprites
        // are used instead of the hero's own.
        Hero.transforming = true;
        switch (Hero.direction) {
            case 0:
                Hero.pendingAnim = flying ? BattleScene.getBackwardSprite() : Hero.pickUpAnim();
                break;
            case 1:
                Hero.pendingAnim = flying ? BattleScene.getForwardSprite() : Hero.pickDownAnim();
                break;
            case 2:
            case 3:
                Hero.pendingAnim = flying ? BattleScene.getRetreatSprite() : Hero.pickSideAnim();
                break;
            default:
                break;
        }
        Hero.transformStep = 0;
        // The shared victory sprite plays from frame 0. While Hero.currentAnim is that sprite,
        // handleInput's gate ignores all map input.
        Hero.currentAnim = BattleScene.victorySprite;
        Hero.currentAnim.frameIndex = 0;
        pendingScene = mode;
    }

    /** Show a floating message above the hero, or queue it if a popup was shown recently. */
    public static void showMessage(String message) {
        // The first call allocates all ten slots and the queue together, so the other methods can
        // test popupX or popupActive alone.
        if (popupX == null) {
            popupX = new int[10];
            popupY = new int[10];
            popupActive = new boolean[10];
            popupMessages = new String[10];
            popupAge = new int[10];
            messageQueue = new Vector<>();
        }
        // A new popup is shown only if updatePopups has run since the last one and six updates
        // have passed. So at most one popup starts every six updates, and any message arriving
        // sooner waits in the queue. Three setters called in one frame show one popup now and the
        // other two six and twelve updates later.
        if (popupReady && popupTick >= 6) {
            popupTick = 0;
            // Takes the first free slot; the start position is taken from the hero each time a
            // message is shown.
            for (int i = 0; i < 10; i++) {
                if (!popupActive[i]) {
                    popupActive[i] = true;
                    popupMessages[i] = message;
                    // Starts at the hero's screen x and 40 px above its screen y; updatePopups
                    // then moves it up 8 px per update.
                    popupX[i] = MapView.toScreenX(hero.pixelX);
                    popupY[i] = MapView.toScreenY(hero.pixelY) - 40;
                    popupAge[i] = 0;
                    popupReady = false;
                    return;
                }
            }
            // All slots busy: reuse the first one
            popupActive[0] = true;
            // All ten slots are busy, so slot 0's text and position are overwritten; its age is
            // left as it is.
            popupMessages[0] = message;
            popupX[0] = MapView.toScreenX(hero.pixelX);
            popupY[0] = MapView.toScreenY(hero.pixelY) - 40;
            popupReady = false;
            return;
        }
        // Also reached before the arrays have ever been updated, because popupReady starts false.
        messageQueue.addElement(message);
    }

    public static void setRedKeys(int value) {
        // The setters for the three key colours work like setLife, showing the difference before
        // the count is changed, but they do not set statsChanged.
        showMessage(new StringBuffer().append("\u7ea2\u94a5\u5319+").append(value - redKeys).toString());
        redKeys = value;
    }

    public static void setYellowKeys(int value) {
        showMessage(new StringBuffer().append("\u9ec4\u94a5\u5319+").append(value - yellowKeys).toString());
        yellowKeys = value;
    }

    public static void setBlueKeys(int value) {
        showMessage(new StringBuffer().append("\u84dd\u94a5\u5319+").append(value - blueKeys).toString());
        blueKeys = value;
    }

    /** Move popups upwards, expire old ones and show the next queued message. */
    private static void updatePopups() {
        // Nothing to move or release until showMessage has allocated the slots.
        if (popupActive == null) {
            return;
        }
        // Opens the gate for showMessage again; the tick test below still holds it back until six
        // updates have passed.
        popupReady = true;
        for (int i = 0; i < 10; i++) {
            if (popupActive[i]) {
                // Each update moves an active popup up 8 px. It is removed once its age passes 20,
                // after 21 updates and a rise of 168 px.
                popupY[i] -= 8;
                popupAge[i]++;
                if (popupAge[i] > 20) {
                    popupActive[i] = false;
                }
            }
        }
        // While fewer than six updates have passed since the last popup, queued messages stay
        // where they are.
        if (++popupTick < 6) {
            return;
        }
        // Passes only the oldest message to showMessage. The gate is open at this point, so it is
        // shown and the tick goes back to 0, which spaces queued messages six updates apart.
        if (0 < messageQueue.size()) {
            showMessage((String) messageQueue.elementAt(0));
            messageQueue.removeElementAt(0);
        }
    }

    // ── Constructor ───────────────────────────────────────────────────────────

    /** Entries of the game menu (scene 97), read by MenuScreen. */
    public String[] menuItems;

    /**
     * Menu entries read by MenuScreen for scene 97.
     */
    public GameMain(Game app) {
        menuItems = new String[] {"\u7ee7\u7eed\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5165", "\u5b58\u50a8\u8fdb\u5ea6",
                "\u5e2e\u52a9", "\u8fd4\u56de\u6e38\u620f"};
        introFrame = 0;
        markerBounce = 0;
        showEffect = false;
        pulseFrame = 0;
        hoverFrame = 0;
        objectFrame = 0;
        transitionTick = 0;
        floorLoaded = false;
        showBanner = false;
        // Clears the snapshot marks for floors 32–34.
        floorVisited = new boolean[3];
        startFound = false;
        statusText = "";
        statusFlag = false;
        statusValue = 0;
        this.app = app;
        // Starting stats: 2000 life, 10 attack, 10 defense. resetGame(false) sets the same values.
        attack  = 10;
        defense = 10;
        life    = 2000;
        // battle is always null at this point, so a BattleScene is always created here.
        if (battle == null) {
            battle = new BattleScene(this);
        }
        // Effects reach the game through this static back-reference.
        Effect.game = this;
    }

    // ── Scene transition helpers ──────────────────────────────────────────────

    /** Apply any queued scene change. Called each frame start. */
    public final void processPendingScene() {
        // A negative nextScene means nothing is queued. Clearing it below lets a later queueScene
        // take effect on the next call.
        if (nextScene < 0) return;

        // prevScene is recorded before the switch so the banner test and the exit and enter hooks
        // can tell where control came from.
        prevScene = scene;
        scene = nextScene;
        nextScene = -1;

        // Leaving the floor transition: show floor name banner
        if (prevScene == 6 && floor < 32) {
            // Only arrivals from scene 6 below floor 32 get a banner. Floor 0 gets a fixed name;
            // floor 5, for example, gets the prefix, 5 and the suffix.
            if (floor == 0) {
                bannerText = "\u9b54\u5854\u5927\u5385";        // 魔塔大厅
            } else {
                bannerText = new StringBuffer()
                    .append("\u9b54\u5854\u7b2c")               // 魔塔第
                    .append(floor)
                    .append("\u5c42")                           // 层
                    .toString();
            }
            // drawHud shows the banner and counts bannerTimer from 0.
            showBanner = true;
            bannerTimer = 0;
        }

        if (!skipFrame) { skipFrame = true; return; }

        // Exit effects from previous scene
        switch (prevScene) {
            // Leaving the map scene runs the game's map exit hook. Every other scene needs no exit
            // step.
            case 1: Game.leaveMapScene(); break;
            default: break;
        }

        // Clears the story cursor state so a new scene does not start with a stale cursor move.
        StoryScene.cursorActive = StoryScene.cursorMoved = false;

        // Enter effects for new scene
        switch (scene) {
            // The map scene runs the game's map entry hook and resets the menu screen state.
            case 1:
                Game.enterMapScene();
                Game.menuScreen.resetState();
                return;

            // The dialog page stops all sound and starts with its cursor on the first entry and
            // nothing confirmed.
            case 3:
                SoundManager.stopAll();
                Game.menuScreen.cursor = 0;
                Game.menuScreen.confirmed = false;
                return;

            // Scene 4 starts its free cursor 30 px above the hero in map pixels; render case 4
            // moves it from there.
            case 4:
                cursorX = hero.pixelX;
                cursorY = hero.pixelY - 30;
                return;

            // Scene 6 stops all sound and starts the menu screen's transition; render case 6 then
            // follows its frame count.
            case 6:
                SoundManager.stopAll();
                Game.menuScreen.startFloorTransition();
                return;

            // Menu pages 90–96 each open the matching MenuScreen page. 96 and 100 also reset the
            // menu state first.
            case 90: Game.menuScreen.openStatusPage(); break;
            case 91: Game.menuScreen.openItemPage(); return;
            case 92: Game.menuScreen.openEquipPage(); return;
            case 93: Game.menuScreen.openShopPage(); return;
            case 94: Game.menuScreen.openEnemyPage(); return;
            case 95: Game.menuScreen.openEnemyPage(); return;
            case 96: Game.menuScreen.resetState(); Game.menuScreen.openMonsterManual(); return;

            // The game menu and the system menu both stop all sound before opening.
            case 97:
                SoundManager.stopAll();
                Game.menuScreen.openGameMenu();
                return;

            case 98:
                SoundManager.stopAll();
                Game.menuScreen.openSystemMenu();
                return;

            // The teleport page also resets the menu state first. render case 6 later checks for
            // it through prevScene.
            case 100: Game.menuScreen.resetState(); Game.menuScreen.openTeleport(); return;
            default: break;
        }
    }

    /**
     * Reset all player stats and skill flags.
     * @param softReset true also drops the current map view
     */
    public final void resetGame(boolean softReset) {
        // Clears the three snapshot marks, so floors 32–34 load fresh the next time they are
        // entered.
        floorVisited = new boolean[3];
        if (softReset) {
            mapView = null;
        }
        // A soft reset starts stronger but with less life: 1200/50/50 instead of 2000/10/10.
        // Floor, popups and hero position are left as they are.
        life       = softReset ? 1200 : 2000;
        attack     = softReset ? 50 : 10;
        defense    = softReset ? 50 : 10;
        gemCount   = 0;
        experience = 0;
        gold       = 0;
        artifacts  = 0;
        stepCount  = 0;
        currentMode = 0;
        flying     = false;
        skillOneUnlocked = false;
        skillTwoUnlocked = false;
        flyUnlocked      = false;
        teleportUnlocked = false;
        itemUnlocked     = false;
        yellowKeys = 0;
        blueKeys   = 0;
        redKeys    = 0;
        // Resetting maxFloor to 0 means that afterwards only floor 0 passes the reached-floor test
        // that leads to restoreFloorState.
        MenuScreen.maxFloor = 0;
    }

    /** Queue a scene transition for next frame. */
    public final void queueScene(int targetScene) {
        // Only records the target; processPendingScene applies it later. A second call before then
        // replaces the first target.
        skipFrame = true;
        nextScene = targetScene;
    }

    // ── Skill / action animation ──────────────────────────────────────────────

    private void startAction(int actionId) {
        // Every action uses BattleScene.skillSprite, rewound to frame 0.
        this.pendingAction = actionId;
        actionAnim = BattleScene.skillSprite;
        actionAnim.frameIndex = 0;
        actionActive = true;
    }

    /** Update any running skill/teleport animation. Called each frame. */
    public final void updateAction() {
        // With no action running this returns at once; updateAction draws only while an action is
        // active.
        if (!actionActive) return;

        // Monster manual and teleport switch scene at once, without the animation. Only the
        // view-floor action gets past this switch to the animation.
        switch (pendingAction) {
            case ACTION_MONSTER_MANUAL:
                queueScene(96);
                actionAnim = null;
                actionActive = false;
                return;

            case ACTION_TELEPORT:
                queueScene(100);
                actionAnim = null;
                actionActive = false;
                return;

            default:
                break;
        }

        // Generic animated action: draw effect overlay, stop at end frame
        actionAnim.draw(MapView.toScreenX(hero.pixelX), MapView.toScreenY(hero.pixelY) - 5, 20, 0, -1);
        // On the last frame the action switches to its scene and clears its state; until then it
        // moves one frame forward per call.
        if (actionAnim.isAtEnd()) {
            switch (pendingAction) {
                case ACTION_MONSTER_MANUAL: queueScene(96); break;
                case ACTION_VIEW_FLOOR:     queueScene(4);  break;
                case ACTION_TELEPORT:       queueScene(100); break;
                default: break;
            }
            actionAnim = null;
            actionActive = false;
        } else {
            actionAnim.advanceFrame(); // next frame
        }
    }

    // ── Input handling ────────────────────────────────────────────────────────

    /** Read input and dispatch movement / skill key events. */
    public final void handleInput() {
        switch (scene) {
            case 1: {   // main map scene
                // On-map battles and running actions block all map input and also skip
                // updatePopups below.
                if (inBattle) return;
                if (actionActive) return;

                // Input is taken only when a hero exists, the app is idle (or a story exit is
                // waiting), no busy dialog is up, and the hero is not playing the transform
                // sprite.
                if (hero != null
                        && (!app.isBusy() || Game.storyScene.pendingExit)
                        && !DialogPanel.isBusy()
                        && (Hero.currentAnim == null
                            || !Hero.currentAnim.equals(BattleScene.victorySprite))) {

                    // While a prompt icon is showing, the hero keeps pushing in the direction it
                    // faces on every frame.
                    if (hero.promptIcon >= 0) {
                        hero.moveDir(Hero.direction);
                    }

                    // The hero is between tiles while its grid cell differs from its target cell.
                    // Turning and new commands are taken only when the two match.
                    boolean onTileCenter =
                            hero.gridX == hero.targetX
                            && hero.gridY == hero.targetY;

                    if (onTileCenter) {
                        // Turn towards a held direction key
                        if (Screen.keyCode == Screen.NO_KEY) {
                            // With no fresh press this frame, a held key still moves or turns the
                            // hero through moveDir. The code pairs below follow the same direction
                            // mapping as the press switch.
                            switch (Screen.heldKey) {
                                case -4:
                                case 54:
                                    hero.moveDir(3);
                                    break;
                                case -3:
                                case 52:
                                    hero.moveDir(2);
                                    break;
                                case -2:
                                case 56:
                                    hero.moveDir(1);
                                    break;
                                case -1:
                                case 50:
                                    hero.moveDir(0);
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Pressed keys: movement + commands
                        switch (Screen.keyCode) {
                            // The system menu opens only when the app is idle and the system
                            // button is on screen; MenuScreen.openTimer is set to 100 first.
                            case -7:    // right soft key
                                if (!app.isBusy()
                                        && Game.menuScreen.systemButton.isShown()) {
                                    MenuScreen.openTimer = 100;
                                    queueScene(98);
                                }
                                break;

                            // The game menu opens on the left soft key whenever the app is idle.
                            case -6:    // left soft key
                                if (!app.isBusy()) {
                                    queueScene(97);
                                }
                                break;

                            case -4:
                            case 54:    // Right
                                hero.tryMove(3, true);
                                break;

                            case -3:
                            case 52:    // Left
                                hero.tryMove(2, true);
                                break;

                            case -2:
                            case 56:    // Down
                                hero.tryMove(1, true);
                                break;

                            case -1:
                            case 50:    // Up
                                hero.tryMove(0, true);
                                break;

                            // Each skill key checks the app is idle and the skill is unlocked,
                            // plays background sound 8 and starts its action. A locked skill gives
                            // a story message instead.
                            case 49:    // Key '1' = first skill
                                if (!app.isBusy()) {
                                    if (skillOneUnlocked) {
                                        SoundManager.startBackground(8);
                                        startAction(ACTION_MONSTER_MANUAL);
                                    } else {
                                        StoryScene.showMessage(
                                            "\u6280\u80fd\u672a\u5f00\u542f\uff01",
                                            -1);
                                    }
                                }
                                break;

                            case 51:    // Key '3' = view floor
                                // View floor is refused while flying, before the busy and unlock
                                // checks.
                                if (flying) {
                                    StoryScene.showMessage(
                                        "\u98de\u884c\u72b6\u6001\u4e0d\u80fd\u4f7f\u7528"
                                        + "\u6b64\u6280\u80fd\uff01",
                                        -1);
                                } else if (!app.isBusy()) {
                                    if (skillTwoUnlocked) {
                                        SoundManager.startBackground(8);
                                        startAction(ACTION_VIEW_FLOOR);
                                    } else {
                                        StoryScene.showMessage(
                                            "\u6280\u80fd\u672a\u5f00\u542f\uff01",
                                            -1);
                                    }
                                }
                                break;

                            case 55:    // Key '7' = Teleport
                                // Teleport is refused while flying and on any floor above 26, so
                                // floors 27–34 never start it.
                                if (flying) {
                                    StoryScene.showMessage(
                                        "\u98de\u884c\u72b6\u6001\u4e0d\u80fd\u4f7f\u7528"
                                        + "\u6b64\u6280\u80fd\uff01",
                                        -1);
                                } else if (floor > 26) {
                                    StoryScene.showMessage(
                                        "\u6b64\u5904\u65e0\u6cd5\u4f7f\u7528"
                                        + "\u4f20\u9001\u6280\u80fd\uff01",
                                        -1);
                                } else if (!app.isBusy()) {
                                    if (teleportUnlocked) {
                                        SoundManager.startBackground(8);
                                        startAction(ACTION_TELEPORT);
                                    } else {
                                        StoryScene.showMessage(
                                            "\u6280\u80fd\u672a\u5f00\u542f\uff01",
                                            -1);
                                    }
                                }
                                break;

                            case 57:    // Key '9' = Toggle fly
                                // Flying can be toggled only while standing on tile 0 or tiles
                                // 10–13; initMapObjects treats 10–13 as exits and spawns.
                                switch (Hero.tileAt(hero.gridX, hero.gridY)) {
                                    case 0:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 13:
                                        // A locked fly skill gives the same story message as the
                                        // other skills.
                                        if (flyUnlocked) {
                                            if (!app.isBusy()) {
                                                SoundManager.startBackground(8);
                                            }

                                            if (!app.isBusy()) {
                                                SoundManager.startBackground(8);
                                            }

                                            // Toggling reloads the sprite and restarts the mode
                                            // animation at frame 0. While Hero.currentAnim is that
                                            // sprite, the input gate above blocks further
                                            // commands.
                                            flying = !flying;
                                            // refreshAnim reloads the hero sprite for the new
                                            // flying state before the transform sprite takes over.
                                            Hero.refreshAnim();
                                            Hero.currentAnim = BattleScene.victorySprite;
                                            Hero.currentAnim.frameIndex = 0;

                                            // Debug trace: current sprite and frame
                                            new StringBuffer()
                                                .append(Hero.currentAnim)
                                                .append(",")
                                                .append(Hero.currentAnim.frameIndex)
                                                .append("=\u52a8\u753b\u7d22\u5f1511")
                                                .toString();

                                            // Debug trace: last frame index
                                            new StringBuffer()
                                                .append(Hero.currentAnim.lastFrame())
                                                .append("\u6700\u5927"
                                                        + "\u7d22\u5f1511")
                                                .toString();
                                        } else {
                                            StoryScene.showMessage(
                                                "\u6280\u80fd\u672a\u5f00\u542f\uff01",
                                                -1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            default:
                                break;
                        }
                    }
                }
                // Runs on every scene-1 call that gets past the battle and action checks, even
                // when the input gate blocks movement, so popups keep moving while dialogs are
                // open.
                updatePopups();
                break;
            }
            default:
                break;
        }
    }

    // ── Stat change log ───────────────────────────────────────────────────────

    /** Log and clear the stat-change flag once a map is loaded. */
    public final void logStatChanges() {
        // Needs a loaded map as well as a dirty flag; changes made before a map exists stay
        // flagged until then.
        if (mapView != null && statsChanged) {
            System.out.println("updateBT ");
            statsChanged = false;
        }
    }

    // ── Mini-map rendering ────────────────────────────────────────────────────

    private void drawMap(Graphics g) {
        // The mini-map's top-left corner is moved left and up by the map's size in mini-map
        // pixels. With 13 columns and tileSize 3, mapOriginX is 240 - 39 = 201.
        int mapOriginX = 240 - mapView.data.columns * tileSize;
        int mapOriginY = 68 - mapView.data.rows * tileSize;

        // Clips to a 57×62 box starting one pixel right of the origin, so cells scrolled outside
        // it are cut off.
        g.setClip(
            240 - mapView.data.columns * tileSize + 1,
            mapOriginY,
            57, 62);

        // Scroll the mini-map around the hero (or the view cursor in scene 4)
        int appliedScrollX;
        // The marker cell (the hero, or the scene-4 cursor cell) is placed 26 px right of the
        // origin, then clamped. With mapOriginX 201 and the hero at gridX 2, raw is 201 - (6 - 26)
        // = 221, above the 205 limit, so 205 is used.
        int rawScrollX = mapOriginX
            - ((scene == 4 ? cursorX / mapView.data.tileWidth : hero.gridX)
                * tileSize - 26);
        // The upper clamp keeps the map from sliding more than 4 px right of its origin. The lower
        // clamp stops it at maxCellX * tileSize - 48 px to the left.
        if (rawScrollX > mapOriginX + 4) {
            appliedScrollX = mapOriginX + 4;
        } else if (rawScrollX < mapOriginX - (maxCellX * tileSize - 48)) {
            appliedScrollX = mapOriginX - (maxCellX * tileSize - 48);
        } else {
            appliedScrollX = rawScrollX;
        }

        int appliedScrollY;
        // The vertical scroll works the same way, with the marker placed 40 px below the origin
        // and a 55 px allowance at the far edge.
        int rawScrollY = mapOriginY
            - ((scene == 4 ? cursorY / mapView.data.tileHeight : hero.gridY)
                * tileSize - 40);
        if (rawScrollY > mapOriginY + 4) {
            appliedScrollY = mapOriginY + 4;
        } else if (rawScrollY < mapOriginY - (maxCellY * tileSize - 55)) {
            appliedScrollY = mapOriginY - (maxCellY * tileSize - 55);
        } else {
            appliedScrollY = rawScrollY;
        }

        // Found from the hero's pixel position, so in scene 4 the marker still shows the hero even
        // though the map scrolls to the cursor.
        int heroMapIdx = mapView.data.indexAt(hero.pixelX, hero.pixelY);

        // Walks all cells in row-major order. Cells outside the bounds rectangle from
        // initMapObjects are skipped.
        for (int i = 0; i < mapView.data.size; i++) {
            int row  = i / mapView.data.columns;
            int col  = i % mapView.data.columns;

            if (col < startCellX || col > maxCellX
                    || row < startCellY || row > maxCellY) {
                continue;
            }

            // The colour is picked from the cell value. -1 and 12–14 are drawn black; 0, 1–9,
            // 10–11, 20–42 and 100–255 each have their own colour. A value matching none of these
            // keeps the colour set before it.
            int cellVal = mapView.data.cellAttrA[i];

            // Choose tile colour by value
            switch (cellVal) {
                case -1:
                case 12: case 13: case 14:
                    g.setColor(0);
                    break;
                case 0:
                    g.setColor(5526873);
                    break;
                default:
                    // Screen.inRange is given both ends of each range, as in 1 to 9.
                    if (Screen.inRange(cellVal, 1, 9)) {
                        g.setColor(391685);
                        break;
                    }
                    if (Screen.inRange(cellVal, 10, 11)) {
                        g.setColor(175870);
                        break;
                    }
                    if (Screen.inRange(cellVal, 20, 42)) {
                        g.setColor(11428094);
                        break;
                    }
                    if (Screen.inRange(cellVal, 100, 255)) {
                        g.setColor(16580620);
                        break;
                    }
                    break;
            }

            // Each cell is a tileSize square placed by column and row from the clamped scroll.
            g.fillRect(
                appliedScrollX + col * tileSize,
                appliedScrollY + row * tileSize,
                tileSize, tileSize);

            // Hero position highlight (alternating colours)
            if (heroMapIdx == i) {
                // The hero marker switches colour on each call by the parity of animFrame and is
                // drawn one row above the hero's cell.
                g.setColor(animFrame % 2 == 0 ? 16505601 : 88429968);
                g.fillRect(
                    appliedScrollX + col * tileSize,
                    appliedScrollY + (row - 1) * tileSize,
                    tileSize, tileSize);
            }
        }

        // Counter masked to 20 bits so it never turns negative.
        animFrame++;
        animFrame &= 0x000FFFFF;

        // Draw map frame
        PanelSet.frameBank.getFrameImage(68);
        // The frame image is drawn 4 px above the mini-map origin, after the cells, so it covers
        // their edges.
        PanelSet.frameBank.drawFrameAt(mapOriginX, mapOriginY - 4, 20);

        // Resets the clip to the full 240×320 screen so later HUD drawing is not cut off.
        g.setClip(0, 0, 240, 320);
    }

    // ── Shared image bank loaders ──────────────────────────────────────────────

    public static ImageBank getEffectSprites() {
        // Each getter loads its bank on the first call and returns the cached bank after that.
        if (effectSprites == null) effectSprites = ImageBank.load("effect", -1);
        return effectSprites;
    }

    public static ImageBank getNpcSprites() {
        if (npcSprites == null) npcSprites = ImageBank.load("npc", -1);
        return npcSprites;
    }

    public static ImageBank getHeadSprites() {
        if (headSprites == null) headSprites = ImageBank.load("headimg", -1);
        return headSprites;
    }

    public static ImageBank getCharSprites(int index) {
        // Three slots, one per index, each loaded on demand under a name built from the prefix and
        // the two-digit index; an index outside 0–2 throws ArrayIndexOutOfBoundsException.
        if (charSprites == null) charSprites = new ImageBank[3];
        if (charSprites[index] == null) {
            charSprites[index] = ImageBank.load(
                new StringBuffer().append("chahua")
                    .append(BattleScene.twoDigit(index))
                    .toString(), -1);
        }
        return charSprites[index];
    }

    public static ImageBank getMiscSprites() {
        if (miscSprites == null) miscSprites = ImageBank.load("misc", -1);
        return miscSprites;
    }

    public static ImageBank getMenuSprites() {
        if (menuSprites == null) menuSprites = ImageBank.load("menu", -1);
        return menuSprites;
    }

    // ── Battle prediction ─────────────────────────────────────────────────────

    /** Whether the battle predictor allows fighting the monster on this tile. */
    public final boolean canFightMonster(int monsterTile) {
        // Maps the tile value to its DataTable row and asks the predictor using the hero's current
        // stats. Result 4 means the fight is refused, the same test startBattle uses.
        int idx = BattleScene.skillIndexOf(monsterTile);
        int result = battle.judgeOutcome(
            life,
            attack,
            defense,
            DataTable.monsterLife[idx],
            DataTable.monsterAttack[idx],
            DataTable.monsterDefense[idx],
            monsterTile);
        return result != 4;
    }

    /**
     * Plays the on-map battle animation; when it ends, deducts HP,
     * awards exp and gold and clears the monster's tile.
     */
    public final void updateBattle(int x, int y,
                                   int width, int height, int anchor) {
        // Does nothing unless startBattle took the on-map path.
        if (!inBattle) return;

        // Draws the current frame each call and moves one frame forward. The battle is resolved
        // only on the call that finds the sprite already on its last frame.
        BattleScene.battleSprite.draw(x, y, 20, 0, -1);
        if (!BattleScene.battleSprite.isAtEnd()) {
            BattleScene.battleSprite.advanceFrame();   // animation still playing
            return;
        }

        // Cleared before the rewards are handed out, so map input returns on the next frame.
        inBattle = false;

        // Deduct damage
        int lifeLoss = Game.menuScreen.predictDamage(battleMonster);
        // A negative predicted loss is treated as 0, so a battle never adds life.
        if (lifeLoss < 0) lifeLoss = 0;
        // life is changed directly and the popup is built from lifeLoss, so setLife's popup and
        // statsChanged are not triggered.
        life -= lifeLoss;
        showMessage(
            new StringBuffer().append("\u751f\u547d\u635f\u5931")
                .append(lifeLoss).toString());    // 生命损失

        // Award experience
        int newExp = experience + DataTable.monsterExp[battleMonster] * (MenuScreen.doubleExp ? 2 : 1);
        // Doubled experience, when set, multiplies the table value before it is added: a monster
        // worth 5 gives 10.
        showMessage(
            new StringBuffer().append("\u7ecf\u9a8c+")    // 经验+
                .append(newExp - experience).toString());
        experience = newExp;

        // Award gold
        int newGold = gold + DataTable.monsterGold[battleMonster];
        // Gold uses the table value as is, with no doubling.
        showMessage(
            new StringBuffer().append("\u91d1\u94b1+")    // 金钱+
                .append(newGold - gold).toString());
        gold = newGold;

        System.out.println(
            new StringBuffer().append("sb_cellx,sb_celly:")
                .append(battleCellX).append(",").append(battleCellY).toString());

        // Setting the tile to 0 removes the monster. drawMapObject then picks up the new type and
        // stops drawing it, and the cell no longer counts as a fight.
        Hero.setTile(battleCellX, battleCellY, 0);

        // Clears the pending move, and if a story event was waiting for this fight, resumes the
        // event before clearing its exit flag.
        Game.storyScene.pendingMove = false;
        if (Game.storyScene.pendingExit) {
            app.continueEvent();
            Game.storyScene.pendingExit = false;
        }
    }

    /**
     * Start a battle against the monster on this tile.
     * With battleOpen the battle scene is used; otherwise the battle
     * animation plays on the map and is resolved in updateBattle().
     */
    public final boolean startBattle(int monsterTile) {
        // Uses the same tile-to-index mapping and predictor call as canFightMonster and
        // simulateBattle.
        int index = BattleScene.skillIndexOf(monsterTile);
        System.out.println(
            new StringBuffer().append("start...").append(index).toString());

        int result = battle.judgeOutcome(
            life, attack, defense,
            DataTable.monsterLife[index],
            DataTable.monsterAttack[index],
            DataTable.monsterDefense[index],
            monsterTile);

        // A refused fight starts nothing and returns false, so the caller can treat the tile as
        // blocked.
        if (result == 4) return false;

        System.out.println(
            new StringBuffer().append(" GameMain.BattleOpen=")
                .append(battleOpen).toString());

        if (!battleOpen) {
            // Resolve on the map
            battleMonster = index;
            // The on-map path stores the monster index and rewinds the battle sprite; updateBattle
            // does the rest on later frames.
            inBattle = true;
            BattleScene.battleSprite.frameIndex = 0;
            return true;
        }

        // Battle scene
        battle.startBattle(
            life, attack, defense,
            DataTable.monsterLife[index],
            DataTable.monsterAttack[index],
            DataTable.monsterDefense[index],
            monsterTile);
        // The battle scene gets the hero's and monster's stats and becomes active on the next
        // processPendingScene.
        queueScene(2);
        return true;
    }

    /**
     * Predict the battle result for the monster on this tile without starting it.
     */
    public final int simulateBattle(int monsterTile) {
        // Same prediction as startBattle, but nothing is started. drawMapObject calls it every
        // frame for nearby monsters, so the icon follows the hero's current stats.
        int index = BattleScene.skillIndexOf(monsterTile);
        return battle.judgeOutcome(
            life, attack, defense,
            DataTable.monsterLife[index],
            DataTable.monsterAttack[index],
            DataTable.monsterDefense[index],
            monsterTile);
    }

    // ── Main game render loop ─────────────────────────────────────────────────

    /**
     * Per-frame render dispatcher for the current scene.
     *
     * @param g  the LCDUI Graphics context for this frame
     */
    public final void render(Graphics g) {
        // Each frame starts with the game's frame setup before the scene is drawn.
        Game.beginFrame();

        switch (scene) {

            // ── Initial floor load ────────────────────────────────────────────
            case 0:
                // Scene 0 loads the current floor with spawn A and queues the map scene.
                initFloor(true);
                queueScene(1);
                return;

            // ── Main exploration map ──────────────────────────────────────────
            case 1: {
                // Nothing is drawn until a floor has been loaded.
                if (mapView == null) return;

                // Draws the map from the top-left of the screen. The story cursor goes on top of
                // the map, below the popups and the HUD.
                Screen.setColor(0);
                mapView.setPosition(0, 0);

                StoryScene.drawCursor();

                // Render message popups
                if (popupActive != null) {
                    // Each text is drawn four times in black, offset one pixel in each direction,
                    // as an outline; the fill colour goes on top.
                    for (int i = 0; i < 10; i++) {
                        if (popupActive[i]) {
                            String text = popupMessages[i];
                            int x = popupX[i];
                            int y = popupY[i];
                            // Black outline
                            Screen.graphics.setColor(0);
                            // Anchor 33 centres the text horizontally on x, with y as its
                            // baseline.
                            Screen.graphics.drawString(text, x - 1, y, 33);
                            Screen.graphics.drawString(text, x + 1, y, 33);
                            Screen.graphics.drawString(text, x, y - 1, 33);
                            Screen.graphics.drawString(text, x, y + 1, 33);
                            Screen.graphics.setColor(16576057);
                            Screen.graphics.drawString(text, x, y, 33);
                            // Second colour over the lower half of the text
                            Screen.graphics.setClip(0, y - Screen.font.getHeight() / 2, 240,
                                    Screen.font.getHeight() / 2);
                            Screen.graphics.setColor(16030742);
                            Screen.graphics.drawString(text, x, y, 33);
                            Screen.graphics.setClip(0, 0, 240, 320);
                        }
                    }
                }

                // The HUD is drawn after the popups, so HUD images cover any popup that rises into
                // them.
                drawHud(g);
                // The hero is updated after drawing, so a move started this frame shows on the
                // next one.
                hero.update();

                // Animate map tiles
                if (mapView.animCounters != null) {
                    // Advances every map tile animation counter by one per frame, masked to 24
                    // bits so it never turns negative.
                    for (int i = 0; i < mapView.animCounters.length; i++) {
                        mapView.animCounters[i] = (mapView.animCounters[i] + 1) & 0x00FFFFFF;
                    }
                }

                // Mode change deferred while scene 98 was open
                if (deferredMode > 0) {
                    // The mode change held back while scene 98 was open is replayed here, once per
                    // request.
                    switchMode(deferredMode);
                    deferredMode = -1;
                }

                // Trigger the event on the hero's tile
                int heroTile = Hero.tileAt(hero.gridX, hero.gridY);
                // Only tiles that are not walls or monsters (-1, 0 and 10–13) can start the event
                // stored at that cell. useItem returns at once while the app is busy, so an event
                // already running is not started again each frame.
                if (heroTile == -1 || heroTile == 0
                        || heroTile == 10 || heroTile == 11
                        || heroTile == 12 || heroTile == 13) {
                    useItem(Hero.objectAt(hero.gridX, hero.gridY));
                }
                return;
            }

            // ── Battle scene ──────────────────────────────────────────────────
            case 2:
                // The battle scene does all of its own drawing.
                battle.drawScene(g);
                return;

            // ── Map with dialog page ──────────────────────────────────────────
            case 3: {
                Screen.setColor(0);
                // The dialog page is drawn over the map as it stands.
                mapView.setPosition(0, 0);
                Game.menuScreen.drawDialogPage(g);
                return;
            }

            // ── Free camera scroll ────────────────────────────────────────────
            case 4: {
                // Works on copies of the cursor position and writes them back after clamping.
                int cx = this.cursorX;
                int cy = this.cursorY;

                // Apply d-pad delta
                switch (Screen.heldKey) {
                    // A held key moves the cursor 8 px per frame in its direction, using the same
                    // key codes as movement in handleInput.
                    case -4: case 54: cx += 8; break;
                    case -3: case 52: cx -= 8; break;
                    case -2: case 56: cy += 8; break;
                    case -1: case 50: cy -= 8; break;
                    default: break;
                }

                // Clamp to map boundaries
                if (cx < mapView.minScroll + 16) {
                    // The cursor keeps 16 px inside the horizontal scroll bounds and the top
                    // bound, but can go right down to maxCameraY.
                    cx = mapView.minScroll + 16;
                }
                if (cx > mapView.maxScroll - 16) {
                    cx = mapView.maxScroll - 16;
                }
                if (cy < minCameraY + 16) {
                    cy = minCameraY + 16;
                }
                if (cy > maxCameraY) {
                    cy = maxCameraY;
                }

                this.cursorX = cx;
                this.cursorY = cy;

                // Auto-scroll map when cursor near edge
                if (MapView.toScreenX(cursorX) > 160) {
                    // The map scrolls 8 px once the cursor leaves the 80–160 px horizontal band or
                    // the 160–200 px vertical band on screen.
                    mapView.scrollHorizontal(8);
                } else if (MapView.toScreenX(cursorX) < 80) {
                    mapView.scrollHorizontal(-8);
                }

                if (MapView.toScreenY(cursorY) > 200) {
                    mapView.scrollVertical(8);
                } else if (MapView.toScreenY(cursorY) < 160) {
                    mapView.scrollVertical(-8);
                }

                // Draw scene
                Screen.setColor(0);
                // After any scroll the map is drawn again, then the cursor marker and its effects
                // on top.
                mapView.setPosition(0, 0);

                ImageDraw.drawImage(
                    PanelSet.markerBank.getFrameImage(49),
                    MapView.toScreenX(cursorX),
                    MapView.toScreenY(cursorY),
                    33, 0);

                // Fade in/out selection glow
                PanelSet.markerBank.getImageAt(125, (byte) -1,
                    80 - hoverFrame / 3 * 40);

                // Draws the glow frame loaded just above, whose alpha follows hoverFrame, 6 px
                // below the cursor.
                PanelSet.markerBank.drawFrameAt(
                    MapView.toScreenX(cursorX),
                    MapView.toScreenY(cursorY + 6),
                    33);

                // The ring and glow are centred on the cursor; the ring is 50 px wide and starts
                // 25 px left of it.
                Game.menuScreen.drawRing(
                    Screen.graphics,
                    MapView.toScreenX(cursorX - 25),
                    MapView.toScreenY(cursorY - 10),
                    50, true, 1);

                Game.menuScreen.drawGlow(
                    Screen.graphics,
                    MapView.toScreenX(cursorX),
                    MapView.toScreenY(cursorY - 25),
                    30, 1);

                // Moves the ring and glow animation forward once per frame, as drawHud does for
                // the hero.
                Game.menuScreen.advanceEffect();
                // hoverFrame runs 0..5 and wraps, so the glow switches alpha every three frames.
                hoverFrame++;
                if (hoverFrame > 5) {
                    hoverFrame = 0;
                }
                drawHud(g);

                // Animate map tiles
                if (mapView.animCounters != null) {
                    for (int i = 0; i < mapView.animCounters.length; i++) {
                        mapView.animCounters[i] = (mapView.animCounters[i] + 1) & 0x00FFFFFF;
                    }
                }

                // Back to main map
                if (Screen.keyCode == 51 || Screen.keyCode == -7) {
                    // Puts the camera back on the hero, with scroll deltas worked out from the
                    // current scroll so the hero sits 120 px from the left and 200 px from the
                    // top, then returns to the map scene.
                    mapView.scrollHorizontal(hero.pixelX - 120 - mapView.getScrollX());
                    mapView.scrollVertical(hero.pixelY - 200 - mapView.getScrollY());
                    queueScene(1);
                }
                return;
            }

            // ── New-floor transition ──────────────────────────────────────────
            case 6: {
                // The transition is driven by the menu screen's frame count, not by a counter of
                // its own. Each phase fires only on a tick where its condition holds.
                transitionTick = Game.menuScreen.transitionFrame;

                // On tick 5 the floor being left is saved and the floor number changes; on the
                // first tick past 60 the new floor loads; on tick 100 the map scene is queued.
                if (transitionTick == 5) {
                    // Leave the current floor
                    floorLoaded = false;
                    // All sprite banks are released before the floor changes; their getters hold
                    // on to the released bank objects.
                    releaseSprites();

                    // Coming from scene 100, the floor number is left unchanged and only reloaded
                    // on tick 60; stairs coming from any other scene step it by one.
                    if (prevScene != 100) {
                        if (isGoingUp) {
                            // Floors up to 31 are stored through Game.storeFloorState after the
                            // app's before-change hook. Floors 32–34 keep their objects through
                            // saveFloorObjects instead.
                            if (floor <= 31) {
                                app.beforeFloorChange();
                                Game.storeFloorState(0, floor);
                            } else {
                                saveFloorObjects();
                            }

                            // Floor 33 is skipped in both directions. Going up from 32 lands on
                            // 34, and going down from 34 lands on 32, so stair transitions never
                            // load 33.
                            if (++floor == 33) floor++;
                            // Set to 1 on every climb; story state 21 waits for this value.
                            ascending = 1;

                            // Only floors below 31 raise the highest reached floor, so reaching
                            // floor 31 or any of 32–34 leaves it unchanged.
                            if (floor < 31
                                    && MenuScreen.maxFloor < floor) {
                                MenuScreen.maxFloor = floor;
                            }
                        } else {
                            // Both directions store floors up to 31 in the game state; 32-34 take
                            // the snapshot path.
                            if (floor <= 31) {
                                app.beforeFloorChange();
                                Game.storeFloorState(0, floor);
                            } else {
                                saveFloorObjects();
                            }

                            // The floor > 0 guard keeps the lowest floor at 0 when going down from
                            // it.
                            if (floor > 0 && --floor == 33) {
                                // Stepping down from 34 first gives 33; this second decrement
                                // lands on 32.
                                floor--;
                            }
                        }
                    }
                } else if (transitionTick > 60 && !floorLoaded) {
                    // Mid-transition: load new floor data
                    floorLoaded = true;
                    // The new floor is built before any stored state is laid over it, so
                    // restoreFloorState or the snapshot loop overwrites the freshly scanned cells.
                    initFloor(isGoingUp);

                    // For floors up to 31, stored state is restored only if the floor is not above
                    // the highest reached floor; the after-load hook runs either way.
                    if (floor <= 31) {
                        if (MenuScreen.maxFloor >= floor) {
                            Game.restoreFloorState(0, floor);
                        }
                        app.afterFloorLoad();
                    } else if (floorVisited[floor - 32]) {
                        new MapObject();
                        switch (floor) {
                            case 32: {
                                MapObject mo;
                                // Writes each saved object's type back into the tile layer and
                                // reuses the saved object itself. The loop stops at the first
                                // saved entry with a coordinate at or below 0, or at the newly
                                // scanned objectCount.
                                for (int i = 0;
                                        i < objectCount
                                        && (mo = floor32Objects[i]).cellX > 0
                                        && mo.cellY > 0; i++) {
                                    setMapCell(mo.cellX, mo.cellY, mo.type);
                                    mapObjects[i] = mo;
                                }
                                break;
                            }
                            case 33: {
                                MapObject mo;
                                for (int i = 0;
                                        i < objectCount
                                        && (mo = floor33Objects[i]).cellX > 0
                                        && mo.cellY > 0; i++) {
                                    setMapCell(mo.cellX, mo.cellY, mo.type);
                                    mapObjects[i] = mo;
                                }
                                break;
                            }
                            case 34: {
                                MapObject mo;
                                for (int i = 0;
                                        i < objectCount
                                        && (mo = floor34Objects[i]).cellX > 0
                                        && mo.cellY > 0; i++) {
                                    setMapCell(mo.cellX, mo.cellY, mo.type);
                                    mapObjects[i] = mo;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else if (transitionTick == 100) {
                    // Tick 100 reaches this branch because floorLoaded is already true, so the
                    // load branch above is skipped.
                    queueScene(1);
                }

                // The transition overlay is drawn on every scene-6 frame, whatever the phase.
                Game.menuScreen.drawFloorTransition(Screen.graphics);
                return;
            }

            // ── End screen ────────────────────────────────────────────────────
            case 7: {
                // The ending screen is drawn each frame; the score is worked out only on the frame
                // the confirm key is pressed.
                Game.menuScreen.drawEnding(g);
                if (Screen.keyCode == 53 || Screen.keyCode == -5) {
                    // Life counts in hundreds, with the remainder dropped. For example, life 1050,
                    // attack 50, defense 50, gold 100, experience 30, maxFloor 5 and no other
                    // items give 10 + 10000 + 10000 + 2000 + 600 + 5000 = 27610.
                    int score = life / 100
                            + attack * 200
                            + defense * 200
                            + gold * 20
                            + experience * 20
                            + artifacts * 50
                            + yellowKeys * 5
                            + blueKeys * 10
                            + redKeys * 50
                            + MenuScreen.maxFloor * 1000
                            + gemCount * 10;
                    // Hands the score to the canvas result screen with two empty strings, then
                    // stops all sound.
                    Game.canvas.showResult(score, "", "");
                    SoundManager.stopAll();
                }
                return;
            }

            // ── Menu pages ────────────────────────────────────────────────────
            case 90:
                // The status page is the only page that draws the shared page background before
                // its content.
                Game.menuScreen.drawPageBackground(g);
                Game.menuScreen.drawStatusPage(g);
                break;

            case 91: Game.menuScreen.drawItemPage(g); return;

            case 92: Game.menuScreen.drawEquipPage(g); return;

            case 93: Game.menuScreen.drawShopPage(g); return;

            // Scenes 94 and 95 draw the same enemy page; 94 then updates it, and 95 scrolls it.
            case 94:
                Game.menuScreen.drawEnemyPage(g);
                Game.menuScreen.updateEnemyPage();
                return;

            case 95:
                Game.menuScreen.drawEnemyPage(g);
                Game.menuScreen.scrollEnemyPage();
                return;

            case 96: Game.menuScreen.drawMonsterManual(g); return;

            case 97: Game.menuScreen.drawGameMenu(g); return;

            case 98:
                // The system menu draws the page background, then updates the menu; this is also
                // the scene that holds mode changes in deferredMode.
                Game.menuScreen.drawPageBackground(g);
                Game.menuScreen.updateSystemMenu();
                return;

            case 100: Game.menuScreen.drawTeleport(g); return;

            default: break;
        }
    }

    public static ImageBank getUiSprites() {
        // Loaded once on first use and used for every fixed HUD image below.
        if (uiSprites == null) uiSprites = ImageBank.load("ui", -1);
        return uiSprites;
    }

    // ── HUD drawing ───────────────────────────────────────────────────────────

    private void drawHud(Graphics g) {
        // ── Intro frame closing in on the hero ────────────────────────────────
        if (introFrame < 10) {
            // The frame shrinks by 20 px per frame, from 200 to 20, centred on a point 30 px above
            // the hero. The other three corners reuse the same frame with different transform
            // codes, and the frame image switches between 114 and 115 on each step.
            int ballSize = 200 - 20 * introFrame;
            int bx = MapView.toScreenX(hero.pixelX - ballSize / 2);
            int by = MapView.toScreenY(hero.pixelY - ballSize / 2 - 30);
            int sparkle = (introFrame % 2 == 0) ? 114 : 115;

            PanelSet.markerBank.getFrameImage(sparkle);
            PanelSet.markerBank.drawFrameAt(bx, by, 20);
            PanelSet.markerBank.drawFrame(bx + ballSize, by, 24, 2);
            PanelSet.markerBank.drawFrame(bx, by + ballSize, 36, 6);
            PanelSet.markerBank.drawFrame(bx + ballSize, by + ballSize, 40, 3);
            introFrame++;
        }

        // ── Selection glow ring ────────────────────────────────────────────────
        if (showEffect) {
            Game.menuScreen.drawRing(g,
                MapView.toScreenX(hero.pixelX - 25),
                MapView.toScreenY(hero.pixelY - 25),
                50, true, 1);
            Game.menuScreen.drawGlow(g,
                MapView.toScreenX(hero.pixelX),
                MapView.toScreenY(hero.pixelY - 55),
                55, 1);
            Game.menuScreen.advanceEffect();
        }

        // ── Timed screen flash ────────────────────────────────────────────────
        switch (Hero.transformStep - 1) {
            // Hero.transformStep 5–9 flashes white at alpha 30, 50, 100, 30 and 50, peaking at step 7.
            case 4: case 7:
                // The peak frame uses the strongest white overlay, 100; the frames on either side
                // use 50 and 30.
                ImageDraw.fillAlpha(0, 0, 240, 320, 16777215, 30);
                break;
            case 5: case 8:
                ImageDraw.fillAlpha(0, 0, 240, 320, 16777215, 50);
                break;
            case 6:
                ImageDraw.fillAlpha(0, 0, 240, 320, 16777215, 100);
                break;
            default:
                break;
        }

        // Flying hero is drawn above the map objects
        if (flying) {
            // The flying hero is drawn here, after the map and its objects, so it appears above
            // them. drawMapObjects skips it while flying.
            hero.draw(MapView.toScreenX(hero.pixelX),
                   MapView.toScreenY(hero.pixelY));
        }

        // Touch input is checked here, in the middle of the HUD drawing, once per frame while the
        // HUD is drawn.
        Game.storyScene.updateTouch();

        // Bouncing marker over a fixed cell
        if (floor == 32 && !Game.flags[6] && Game.flags[5]) {
            // On floor 32, flags 5 and 6 decide whether a bouncing marker hangs over cell 229, a
            // fixed cell of that map. Its 0-based index becomes 1-based column and row before the
            // marker is placed.
            if (markerBounce > 3) markerBounce = 0;
            int cellCol = 229 % mapView.data.columns + 1;
            int cellRow = 229 / mapView.data.columns + 1;
            getMiscSprites().getFrameImage(20);
            // (col << 5) - 16 is the centre of a 32 px cell for a 1-based column; the marker is
            // drawn 28 px higher and bounces 3 px per offset step.
            getMiscSprites().drawFrame(
                MapView.toScreenX((cellCol << 5) - 16),
                MapView.toScreenY((cellRow << 5) - 16) - 28
                    + bounceOffsets[markerBounce] * 3,
                33, 5);
            markerBounce++;
        } else if (floor == 3 && !Game.flags[31]) {
            // Floor 3 shows the same marker over cell 357 until flag 31 is set, drawn only 10 px
            // above the cell.
            if (markerBounce > 3) markerBounce = 0;
            int cellCol = 357 % mapView.data.columns + 1;
            int cellRow = 357 / mapView.data.columns + 1;
            getMiscSprites().getFrameImage(20);
            getMiscSprites().drawFrame(
                MapView.toScreenX((cellCol << 5) - 16),
                MapView.toScreenY((cellRow << 5) - 16) - 10
                    + bounceOffsets[markerBounce] * 3,
                33, 5);
            markerBounce++;
        }

        // Floor name banner
        if (showBanner) {
            // A translucent black band five text lines tall sits behind the centred banner text.
            ImageDraw.fillAlpha(0, 80,
                240, TextPane.lineHeight(true, 5),
                0, 70);
            g.setColor(16777215);
            TextPane.drawStringEx(bannerText, 120, 82, 17, true);
            bannerTimer++;
            if (bannerTimer > 20) showBanner = false;
        }

        // ── Static HUD layout ─────────────────────────────────────────────────

        g.drawImage(getUiSprites().getFrameImage(24), 0, 0, 20);
        // The top bar images are drawn over each other at the origin, then the gem counter is
        // placed at its left edge.
        g.drawImage(getUiSprites().getFrameImage(8), 0, 0, 20);
        g.drawImage(getUiSprites().getFrameImage(15), 3, 62, 20);
        BattleScene.drawNumber(
            getUiSprites().getFrameImage(7),
            28, 64, gemCount,
            20, 10);

        // HP numeric display
        g.drawImage(getUiSprites().getFrameImage(16), 65, 8, 20);
        // Life is drawn as image digits beside its icon at the top of the HUD.
        BattleScene.drawNumber(
            getUiSprites().getFrameImage(17),
            80, 7, life,
            20, 10);

        // Floor number / tower name
        if (floor <= 30 && floor != 0) {
            // Floors 1–30 get a right-aligned number between two label images; the left image
            // moves 7 px further left per digit, so floor 12 places it at 240 - (24 + 14) = 202.
            // Floors 31–34 show no floor label at all.
            g.drawImage(getUiSprites().getFrameImage(6),
                240 - (24 + new StringBuffer().append("")
                    .append(floor).toString().length() * 7),
                66, 24);
            BattleScene.drawNumber(
                getUiSprites().getFrameImage(7),
                216, 68, floor,
                24, 10);
            g.drawImage(getUiSprites().getFrameImage(5), 230, 66, 24);

        } else if (floor == 0) {
            // Tower name, lower half redrawn in a second colour
            DataTable.drawOutlinedTextFlagged("\u9b54\u5854\u5927\u5385", 16636731,
                0, 230, 66, 24, true);
            // On floor 0 the name is drawn outlined, then the lower half of its line is drawn
            // again in a second colour inside a clip, the same two-tone effect as the popups.
            g.setClip(
                230 - TextPane.stringWidth(
                    "\u9b54\u5854\u5927\u5385", true),
                66 + (TextPane.lineHeight(true, 0) >> 1),
                TextPane.stringWidth("\u9b54\u5854\u5927\u5385", true),
                TextPane.lineHeight(true, 0) >> 1);
            g.setColor(16343054);
            TextPane.drawStringEx("\u9b54\u5854\u5927\u5385",
                230, 66, 24, true);
            g.setClip(0, 0, 240, 320);
        }
        // The mini-map is drawn here, after the top bar and before the key panel.
        drawMap(g);   // mini-map

        // Key panel frame
        g.drawImage(getUiSprites().getFrameImage(11), 68, 30, 20);
        // The right end of the key panel is the left end image drawn with a transform, and seven
        // 10 px middle pieces fill the gap between them.
        ImageDraw.drawImage(getUiSprites().getFrameImage(11), 148, 30, 20, 2);

        for (int i = 0; i < 7; i++) {
            g.drawImage(getUiSprites().getFrameImage(12),
                78 + i * 10, 30, 20);
        }

        g.drawImage(getUiSprites().getFrameImage(13), 69, 32, 20);
        g.drawImage(getUiSprites().getFrameImage(9), 99, 32, 20);
        g.drawImage(getUiSprites().getFrameImage(10), 129, 32, 20);

        // Key counts (yellow / blue / red)
        for (int i = 0; i < 3; i++) {
            // Each of the three key counts sits 30 px after the last (x 79, 109, 139), with a 5 px
            // prefix glyph cut from the digit strip before the number.
            ImageDraw.drawRegion(getUiSprites().getFrameImage(14),
                79 + i * 30, 40, 50, 0, 5, 7, 20);
            BattleScene.drawNumber(getUiSprites().getFrameImage(14),
                79 + i * 30 + 5, 40,
                i == 0 ? yellowKeys : i == 1 ? blueKeys : redKeys,
                20, 11);
        }

        // 4 skill slots (greyed out if locked)
        boolean[] skillUnlocked = {
            skillOneUnlocked,
            skillTwoUnlocked,
            teleportUnlocked,
            flyUnlocked
        };

        // Four skill slots, 25 px apart, are drawn from the bottom edge up; locked skills are
        // drawn with 100 passed to getImage instead of -1.
        for (int i = 0; i < 4; i++) {
            // Slot background box
            g.drawImage(getUiSprites().getFrameImage(23),
                70 + i * 25, 320, 36);

            // Pulsing highlight for the active skill
            if (i == 3 && flying) {
                // The fly slot pulses while flying and the view-floor slot pulses in scene 4, with
                // alpha 100 - (2 - pulseFrame) * 30. Only one of them pulses at a time in
                // practice, but both step the same pulseFrame.
                if (pulseFrame < 2) {
                    pulseFrame++;
                } else {
                    pulseFrame = 0;
                }
                PanelSet.markerBank.getImageAt(46,
                    (byte) -1,
                    100 - (2 - pulseFrame) * 30);
                PanelSet.markerBank.drawFrameAt(
                    70 + i * 25, 320, 36);
            } else if (i == 1
                    && scene == 4) {
                if (pulseFrame < 2) {
                    pulseFrame++;
                } else {
                    pulseFrame = 0;
                }
                PanelSet.markerBank.getImageAt(46,
                    (byte) -1,
                    100 - (2 - pulseFrame) * 30);
                PanelSet.markerBank.drawFrameAt(
                    70 + i * 25, 320, 36);
            }

            // Key digit and skill icon
            ImageDraw.drawRegion(getUiSprites().getFrameImage(22),
                75 + i * 25, 293,
                i * 6, 0, 6, 7, 20);
            // The skill icon is centred 12 px into its slot with anchor 3.
            g.drawImage(
                getUiSprites().getImage(i + 0,
                    (byte) (skillUnlocked[i] ? -1 : 100)),
                70 + i * 25 + 12, 308, 3);
        }

        // Outside scene 4 the left soft-key bar is drawn, and the right one only if the system
        // button is shown. Scene 4 draws a different right-hand image, matching its keys that
        // return to the map.
        if (scene != 4) {
            getUiSprites().getFrameImage(19);
            getUiSprites().getFrameImage(19).getHeight();
            getUiSprites().drawFrame(0, 320, 36, 2);
            getUiSprites().getFrameImage(18);
            getUiSprites().drawFrameAt(3, 318, 36);

            if (Game.menuScreen.systemButton.isShown()) {
                getUiSprites().getFrameImage(19).getHeight();
                ImageDraw.drawImage(getUiSprites().getFrameImage(19), 240, 320, 40, 0);
                g.drawImage(getUiSprites().getFrameImage(21), 237, 318, 40);
                return;
            }
        } else {
            ImageDraw.drawImage(getUiSprites().getFrameImage(19), 240, 320, 40, 0);
            g.drawImage(PanelSet.frameBank.getFrameImage(26), 230, 313, 40);
        }
    }

    // ── Map object drawing ────────────────────────────────────────────────────

    /** Draw map objects and special sprites behind and in front of the hero. */
    public final void drawMapObjects() {
        // Objects up to the hero's row
        for (int i = 0; i < objectCount; i++) {
            // cellY is 1-based while hero.pixelY / tileHeight is a 0-based row. Objects on the hero's
            // own row count as below and are drawn after the hero.
            if (mapObjects[i].cellY <= hero.pixelY / mapView.data.tileHeight) {
                // Every object on or above the hero's row is drawn before the hero, so sprites
                // further down the screen cover it.
                drawMapObject(i);
            }
        }

        // The two effects are split by pixel y instead of row: one at the hero's exact y is drawn
        // behind the hero.
        if (monsterA != null && monsterA.posY <= hero.pixelY) {
            monsterA.drawEffect();
        }
        if (monsterB != null && monsterB.posY <= hero.pixelY) {
            monsterB.drawEffect();
        }

        // A walking hero is drawn here, between the two object passes; drawHud draws a flying one
        // instead.
        if (!flying) {
            hero.draw(
                MapView.toScreenX(hero.pixelX),
                MapView.toScreenY(hero.pixelY));
        }

        if (monsterA != null && monsterA.posY > hero.pixelY) {
            monsterA.drawEffect();
        }
        if (monsterB != null && monsterB.posY > hero.pixelY) {
            monsterB.drawEffect();
        }

        // Objects below the hero's row
        for (int i = 0; i < objectCount; i++) {
            // Second pass: objects on rows below the hero are drawn over it.
            if (mapObjects[i].cellY > hero.pixelY / mapView.data.tileHeight) {
                drawMapObject(i);
            }
        }
    }

    /**
     * Draw a single map object.
     * Value ranges map to door/stair overlays, NPCs, item icons and monsters.
     */
    private void drawMapObject(int objIdx) {
        // Re-reads the tile every draw so objects follow tile changes. A tile cleared to 0 by a
        // battle or an event stops matching any case below and draws nothing.
        if (mapObjects[objIdx].type != Hero.tileAt(
                mapObjects[objIdx].cellX,
                mapObjects[objIdx].cellY)) {
            mapObjects[objIdx].type = Hero.tileAt(
                mapObjects[objIdx].cellX,
                mapObjects[objIdx].cellY);
        }

        // Once flag 59 is set, type-15 objects are cleared from the map
        if (Game.flags[59]
                && mapObjects[objIdx].type == 15) {
            // The tile is cleared here, but the stored type stays 15 until the next draw reads it
            // back, so the object is drawn one more time.
            Hero.setTile(
                mapObjects[objIdx].cellX,
                mapObjects[objIdx].cellY, 0);
        }

        // Door and stair overlays use the tile style. (cellX - 1) * tileWidth is the left edge of
        // a 1-based column, and (cellY - 2) * tileHeight is the top of the row above, so overlays
        // stand above their cell. With 32 px tiles and cellX 3 the left edge is 64.
        switch (mapObjects[objIdx].type) {

            case 1:
                // Styles 0 and 3 draw from the map's own tile bank; style 3 moves the overlay 2 px
                // right. Styles 1 and 2 use misc frames with their own offsets.
                if (floorType == 0 || floorType == 3) {
                    ImageBank tile = mapView.getElement(2, 0);
                    tile.getFrameImage(12);
                    tile.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2) - 1
                            + (floorType == 3 ? 2 : 0),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight + 4),
                        20, 2);
                    tile.drawFrameAt(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth
                                + mapView.data.tileWidth / 2 - 2) - 1
                            + (floorType == 3 ? 2 : 0),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight + 4),
                        20);
                }
                if (floorType == 1) {
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(7);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) - 5,
                        20, 2);
                    misc.getFrameImage(4);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight + 3) - 5,
                        20, 2);
                }
                if (floorType == 2) {
                    drawOffset = 2;
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(22);
                    misc.drawFrame(
                        drawOffset + MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2) - 4,
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) - 3,
                        20, 2);
                }
                break;

            // Type 3 uses a different misc frame per style; in style 1 the frame is drawn twice,
            // mirrored, with a centre piece between.
            case 3:
                if (floorType == 2) {
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(25);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2) - 9,
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 3,
                        20, 2);
                }
                if (floorType == 0 || floorType == 3) {
                    if (floorType == 0) {
                        drawOffset = 2;
                    } else {
                        drawOffset = 0;
                    }
                    ImageBank tile = mapView.getElement(2, 0);
                    tile.getFrameImage(15);
                    tile.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 5),
                        drawOffset + MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 4,
                        20, 2);
                }
                if (floorType == 1) {
                    drawOffset = -1;
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(1);
                    misc.drawFrame(
                        drawOffset + MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 11),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 15 - 9,
                        20, 0);
                    misc.drawFrame(
                        drawOffset + MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2 + 2),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 15 - 9,
                        20, 2);
                    misc.getFrameImage(0);
                    misc.drawFrame(
                        drawOffset + MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 4),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 15 - 9,
                        20, 0);
                }
                break;

            // Type 4 follows type 1's layout with different frames in each style.
            case 4:
                if (floorType == 1) {
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(7);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2) - 1,
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) - 5,
                        20, 2);
                    misc.getFrameImage(6);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2) - 1,
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight + 3) - 5,
                        20, 2);
                }
                if (floorType == 0 || floorType == 3) {
                    ImageBank tile = mapView.getElement(2, 0);
                    tile.getFrameImage(14);
                    tile.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2)
                            + (floorType == 3 ? 2 : 0),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight + 4),
                        20, 2);
                    tile.drawFrameAt(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth
                                + mapView.data.tileWidth / 2 - 2)
                            + (floorType == 3 ? 2 : 0),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight + 4),
                        20);
                }
                if (floorType == 2) {
                    drawOffset = 2;
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(23);
                    misc.drawFrame(
                        drawOffset + MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2) - 4,
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight),
                        20, 2);
                }
                break;

            // In style 0 and style 3 this draws the tile bank frame 17; style 3 draws it 8 px
            // higher than style 0.
            case 6: {
                if (floorType == 2) {
                    drawOffset = -12;
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(26);
                    misc.drawFrame(
                        drawOffset + MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 3,
                        20, 2);
                }
                if (floorType == 1) {
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(3);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 11),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 15 - 9,
                        20, 0);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2 + 2),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 15 - 9,
                        20, 2);
                    misc.getFrameImage(0);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 4),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 15 - 9,
                        20, 0);
                }
                if (floorType != 0 && floorType != 3) {
                    break;
                }
                if (floorType == 0) {
                    drawOffset = 0;
                } else {
                    drawOffset = -8;
                }
                ImageBank tile = mapView.getElement(2, 0);
                tile.getFrameImage(17);
                tile.drawFrame(
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 5),
                    drawOffset + MapView.toScreenY(
                        (mapObjects[objIdx].cellY - 2)
                            * mapView.data.tileHeight) + 4,
                    20, 2);
                break;
            }

            // Type 7 follows type 1's layout with different frames in each style.
            case 7:
                if (floorType == 1) {
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(7);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2) - 1,
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) - 5,
                        20, 2);
                    misc.getFrameImage(5);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2) - 1,
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight + 3) - 5,
                        20, 2);
                }
                if (floorType == 0 || floorType == 3) {
                    ImageBank tile = mapView.getElement(2, 0);
                    tile.getFrameImage(13);
                    tile.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2)
                            + (floorType == 3 ? 2 : 0),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight + 4),
                        20, 2);
                    tile.drawFrameAt(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth
                                + mapView.data.tileWidth / 2 - 2)
                            + (floorType == 3 ? 2 : 0),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight + 4),
                        20);
                }
                if (floorType == 2) {
                    drawOffset = 2;
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(21);
                    misc.drawFrame(
                        drawOffset + MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth - 2) - 4,
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight),
                        20, 2);
                }
                break;

            // Type 9 follows type 6's layout: mirrored misc frames in style 1, one misc frame in
            // style 2, and the tile bank frame 16 in styles 0 and 3.
            case 9: {
                if (floorType == 2) {
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(24);
                    misc.drawFrame(
                        MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 3,
                        20, 2);
                }
                if (floorType == 1) {
                    drawOffset = 2;
                    ImageBank misc = getMiscSprites();
                    misc.getFrameImage(2);
                    misc.drawFrame(
                        drawOffset + MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 11),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 15 - 9,
                        20, 0);
                    misc.drawFrame(
                        drawOffset + MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2 + 4),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 15 - 9,
                        20, 2);
                    misc.getFrameImage(0);
                    misc.drawFrame(
                        drawOffset + MapView.toScreenX(
                            (mapObjects[objIdx].cellX - 1)
                                * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 4),
                        MapView.toScreenY(
                            (mapObjects[objIdx].cellY - 2)
                                * mapView.data.tileHeight) + 15 - 9,
                        20, 0);
                }
                if (floorType != 0 && floorType != 3) {
                    break;
                }
                if (floorType == 0) {
                    drawOffset = 0;
                } else {
                    drawOffset = -8;
                }
                ImageBank tile = mapView.getElement(2, 0);
                tile.getFrameImage(16);
                tile.drawFrame(
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 5),
                    drawOffset + MapView.toScreenY(
                        (mapObjects[objIdx].cellY - 2)
                            * mapView.data.tileHeight) + 4,
                    20, 2);
                break;
            }

            case 15: {
                // Type 15 is drawn the same way in every style, with anchor 17 centring it
                // horizontally.
                ImageBank misc = getMiscSprites();
                misc.getFrameImage(31);
                misc.drawFrame(
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2),
                    MapView.toScreenY(
                        (mapObjects[objIdx].cellY - 2)
                            * mapView.data.tileHeight) + 3,
                    17, 2);
                break;
            }

            // ── NPCs: shadow plus npc sprite ──────────────────────────────────
            case 135: case 136: case 137: case 138: case 139:
            case 145: {
                // Every NPC and monster gets the same translucent shadow, 8 px above its cell's
                // bottom edge.
                Screen.graphics.drawImage(
                    getMiscSprites().getImageAt(34,
                        (byte) -1, 70),
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8) + 2,
                    3);
                ImageBank npcs = getNpcSprites();
                npcs.getFrameImage(6);
                // NPC frames stand on the bottom edge of their cell (anchor 33), a few pixels
                // lower or higher per frame.
                npcs.drawFrame(
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight) + 3,
                    33, 0);
                break;
            }

            case 141: {
                Screen.graphics.drawImage(
                    getMiscSprites().getImageAt(34,
                        (byte) -1, 70),
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8) + 2,
                    3);
                ImageBank npcs = getNpcSprites();
                npcs.getFrameImage(4);
                npcs.drawFrame(
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight) - 3,
                    33, 0);
                break;
            }

            case 142: {
                Screen.graphics.drawImage(
                    getMiscSprites().getImageAt(34,
                        (byte) -1, 70),
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8) + 2,
                    3);
                ImageBank npcs = getNpcSprites();
                npcs.getFrameImage(5);
                npcs.drawFrame(
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight) + 3,
                    33, 0);
                break;
            }

            // ── Animated sprite 49 ────────────────────────────────────────────
            case 143: {
                Screen.graphics.drawImage(
                    getMiscSprites().getImageAt(34,
                        (byte) -1, 70),
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8) + 2,
                    3);
                // Type 143 uses shared sprite 49 and keeps its own animation state per object.
                FrameSequence sprite =
                    (FrameSequence) BattleScene.spriteList.elementAt(49);
                sprite.draw(
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8) + 3,
                    20, 2, -1);
                mapNpcAnim[objIdx] =
                    sprite.step(mapNpcAnim[objIdx]);
                break;
            }

            case 144:
                // Type 144 is drawn as a bouncing item icon with the style-1 sparkle.
                drawBattleIcon(
                    getMiscSprites().getFrameImage(27),
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8),
                    1, objectTicks[objIdx] / 2, true);
                break;

            case 146: {
                Screen.graphics.drawImage(
                    getMiscSprites().getImageAt(34,
                        (byte) -1, 70),
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8) + 2,
                    3);
                ImageBank npcs = getNpcSprites();
                npcs.getFrameImage(1);
                npcs.drawFrame(
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight) + 3,
                    33, 0);
                break;
            }

            case 147: {
                Screen.graphics.drawImage(
                    getMiscSprites().getImageAt(34,
                        (byte) -1, 70),
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8) + 2,
                    3);
                ImageBank npcs = getNpcSprites();
                npcs.getFrameImage(2);
                npcs.drawFrame(
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight) + 3,
                    33, 0);
                break;
            }

            case 148: case 149: {
                Screen.graphics.drawImage(
                    getMiscSprites().getImageAt(34,
                        (byte) -1, 70),
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8) + 2,
                    3);
                ImageBank npcs = getNpcSprites();
                npcs.getFrameImage(3);
                npcs.drawFrame(
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth + mapView.data.tileWidth / 2) - 2,
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight) - 3,
                    33, 0);
                break;
            }

            default:
                break;
        }

        // ── Item icons (type 20–42) ────────────────────────────────────────────

        if (mapObjects[objIdx].type >= 20
                && mapObjects[objIdx].type < 43) {

            // Item frames are picked by type - 20; type 21 swaps in marker frame 49 by setting the
            // bank's image directly.
            if (mapObjects[objIdx].type == 21) {
                itemSprites.image =
                    PanelSet.markerBank.getFrameImage(49);
            } else {
                itemSprites.getFrameImage(
                    mapObjects[objIdx].type - 20);
            }

            // Types in this list get their sparkle drawn; the rest bounce with no sparkle. Types
            // 29 and 32 use sparkle style 1, all others style 3.
            if (mapObjects[objIdx].type == 20
                    || mapObjects[objIdx].type == 21
                    || mapObjects[objIdx].type == 26
                    || mapObjects[objIdx].type == 28
                    || mapObjects[objIdx].type == 29
                    || mapObjects[objIdx].type == 30
                    || mapObjects[objIdx].type == 32
                    || mapObjects[objIdx].type == 33
                    || mapObjects[objIdx].type == 34
                    || mapObjects[objIdx].type == 42
                    || mapObjects[objIdx].type == 43
                    || mapObjects[objIdx].type == 44
                    || mapObjects[objIdx].type == 45) {

                drawBattleIcon(
                    itemSprites.image,
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth
                            + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8),
                    mapObjects[objIdx].type != 29
                            && mapObjects[objIdx].type != 32
                        ? 3 : 1,
                    objectTicks[objIdx] / 2, true);
            } else {
                drawBattleIcon(
                    itemSprites.image,
                    MapView.toScreenX(
                        (mapObjects[objIdx].cellX - 1)
                            * mapView.data.tileWidth
                            + mapView.data.tileWidth / 2 - 2),
                    MapView.toScreenY(
                        mapObjects[objIdx].cellY * mapView.data.tileHeight - 8),
                    mapObjects[objIdx].type != 29
                            && mapObjects[objIdx].type != 32
                        ? 3 : 1,
                    objectTicks[objIdx] / 2, false);
            }
        }

        // ── Item icons (types 43–45) ──────────────────────────────────────────

        if (mapObjects[objIdx].type == 43) {
            // Types 43–45 sit outside the item range above and each draw a single icon with the
            // style-1 sparkle.
            drawBattleIcon(
                PanelSet.itemBank.getFrameImage(3),
                MapView.toScreenX(
                    (mapObjects[objIdx].cellX - 1)
                        * mapView.data.tileWidth
                        + mapView.data.tileWidth / 2 - 2),
                MapView.toScreenY(
                    mapObjects[objIdx].cellY * mapView.data.tileHeight - 8),
                1, objectTicks[objIdx] / 2, true);
        }

        if (mapObjects[objIdx].type == 44) {
            drawBattleIcon(
                PanelSet.itemBank.getFrameImage(4),
                MapView.toScreenX(
                    (mapObjects[objIdx].cellX - 1)
                        * mapView.data.tileWidth
                        + mapView.data.tileWidth / 2 - 2),
                MapView.toScreenY(
                    mapObjects[objIdx].cellY * mapView.data.tileHeight - 8),
                1, objectTicks[objIdx] / 2, true);
        }

        if (mapObjects[objIdx].type == 45) {
            drawBattleIcon(
                getMiscSprites().getFrameImage(28),
                MapView.toScreenX(
                    (mapObjects[objIdx].cellX - 1)
                        * mapView.data.tileWidth
                        + mapView.data.tileWidth / 2 - 2),
                MapView.toScreenY(
                    mapObjects[objIdx].cellY * mapView.data.tileHeight - 8),
                1, objectTicks[objIdx] / 2, true);
        }

        // NPC types only advance their frame counter
        if (mapObjects[objIdx].type >= 135
                && mapObjects[objIdx].type < 150) {
            // NPC types advance only their own frame counter and return here, which keeps them out
            // of the monster block below even though they are above 100.
            objectTicks[objIdx]++;
            objectTicks[objIdx] &= 0x00FFFFFF;
            return;
        }

        // ── Monsters (type 100+) ───────────────────────────────────────────────

        if (Game.flags[2]
                && mapObjects[objIdx].type >= 100) {
            // Monsters are drawn only once flag 2 is set. Each monster has two sprites in
            // BattleScene.spriteList, and the map uses the second: key 3 picks entry 7.
            int monsterKey =
                BattleScene.spriteIndexOf(mapObjects[objIdx].type);

            Screen.graphics.drawImage(
                getMiscSprites().getImageAt(34,
                    (byte) -1, 70),
                MapView.toScreenX(
                    (mapObjects[objIdx].cellX - 1)
                        * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                MapView.toScreenY(
                    mapObjects[objIdx].cellY * mapView.data.tileHeight - 8) + 2,
                3);

            FrameSequence monsterSprite =
                (FrameSequence) BattleScene.spriteList.elementAt(
                    (monsterKey << 1) + 1);

            monsterSprite.draw(
                MapView.toScreenX(
                    (mapObjects[objIdx].cellX - 1)
                        * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2),
                MapView.toScreenY(
                    mapObjects[objIdx].cellY * mapView.data.tileHeight - 8) + 3,
                20, 2, -1);

            // The returned state replaces the stored one, so each monster moves through its frames
            // on its own.
            mapNpcAnim[objIdx] =
                monsterSprite.step(mapNpcAnim[objIdx]);

            // Battle outcome icon above nearby monsters
            if (Math.abs(hero.gridX - mapObjects[objIdx].cellX) <= 3
                    && Math.abs(hero.gridY - mapObjects[objIdx].cellY) <= 3) {

                // Only monsters within three cells of the hero on both axes get an outcome icon
                // above them.
                int mx = MapView.toScreenX(
                    (mapObjects[objIdx].cellX - 1)
                        * mapView.data.tileWidth + mapView.data.tileWidth / 2 - 2);
                int my = MapView.toScreenY(
                    mapObjects[objIdx].cellY * mapView.data.tileHeight - 8);

                // Some monster keys get a different lift for the icon; all other keys get 50 px.
                int heightOffset;
                switch (monsterKey) {
                    case 4: case 10: case 27: case 31:
                        heightOffset = 30; break;
                    case 16:
                        heightOffset = 70; break;
                    case 17: case 18: case 19:
                        heightOffset = 100; break;
                    default:
                        heightOffset = 50; break;
                }

                // The icon bounces with the object's own tick, so icons near each other are out of
                // step.
                int bounceY = my - heightOffset
                    + bounceOffsets[objectTicks[objIdx] % 4];

                int outcome = simulateBattle(
                    mapObjects[objIdx].type);

                // Refused fights (4) use icon 10, result 3 uses icon 11, and every other result
                // uses icon 12.
                int iconIndex = outcome == 4 ? 10
                    : outcome == 3 ? 11 : 12;

                Screen.graphics.drawImage(
                    getMiscSprites().getFrameImage(iconIndex),
                    mx, bounceY, 33);
            }
        }

        // Ticks are masked to 24 bits so they never turn negative; objectFrame is masked to 20
        // bits.
        objectTicks[objIdx]++;
        objectTicks[objIdx] &= 0x00FFFFFF;
        objectFrame++;
        objectFrame &= 0x000FFFFF;
    }

    // ── Item icon renderer ────────────────────────────────────────────────────

    public static void drawBattleIcon(Image icon,
                                      int screenX, int screenY,
                                      int iconStyle, int frameIndex,
                                      boolean isActive) {
        // Shadow sprite
        Screen.graphics.drawImage(
            getMiscSprites().getImageAt(34, (byte) -1, 70),
            screenX, screenY, 3);

        // The icon is placed 20 px above the shadow and bounces with the same four-step offsets as
        // the other markers.
        int iconY = screenY - 20;

        // Bounce animation (up-down cycle)
        ImageDraw.drawImage(icon,
            screenX,
            iconY + bounceOffsets[frameIndex % 4] - 5,
            3, 0);

        // An inactive icon gets its shadow and its bounce, but no sparkle.
        if (!isActive) return;

        // Style 1 cycles effect frames 0–3, style 2 frames 4–7 and style 3 frames 8–10. Any other
        // style draws no sparkle.
        switch (iconStyle) {
            case 1:
                ImageDraw.drawImage(
                    getEffectSprites().getFrameImage(
                        0 + frameIndex % 4),
                    screenX, iconY, 3, 0);
                return;
            case 2:
                ImageDraw.drawImage(
                    getEffectSprites().getFrameImage(
                        4 + frameIndex % 4),
                    screenX, iconY, 3, 0);
                return;
            case 3:
                ImageDraw.drawImage(
                    getEffectSprites().getFrameImage(
                        8 + frameIndex % 3),
                    screenX, iconY, 3, 0);
                break;
            default:
                break;
        }
    }

    // ── Time formatting ───────────────────────────────────────────────────────

    /**
     * Format a second counter as "HH:MM:SS".
     * @param seconds  total seconds
     * @return  formatted time string
     */
    public final String formatTime(int seconds) {
        // For example, 3725 seconds gives sec 5 and min 62, so hr 1 and min 2, giving "01:02:05".
        // Hours are never wrapped, so 100 hours or more print three digits.
        int sec = seconds % 60;
        int min = seconds / 60;
        int hr  = min / 60;

        if (min > 59) min %= 60;

        return new StringBuffer()
            .append(twoDigits(hr))
            .append(":")
            .append(twoDigits(min))
            .append(":")
            .append(twoDigits(sec))
            .toString();
    }

    /**
     * Values below 10 get one leading zero; larger values are printed as they are.
     */
    private static String twoDigits(int i) {
        if (i < 10) {
            return new StringBuffer().append("0").append(i).toString();
        }
        return new StringBuffer().append(i).append("").toString();
    }

    // ── Floor loading / setup ─────────────────────────────────────────────────

    /**
     * Load and set up the current floor for play.
     * @param preferSpawnA  true = place the hero at spawn A, false = at spawn B
     */
    public final void initFloor(boolean preferSpawnA) {
        // A new floor always starts with the transform flag cleared.
        Hero.transforming = false;

        // Load item sprite bank if needed
        if (itemSprites == null) {
            // The item icon bank is loaded once and kept, unlike the banks that releaseSprites
            // releases each time.
            itemSprites = ImageBank.load(
                "itempics", -1);
        }

        // Both effects are cleared; the cellAttrB scan below may set monsterA again.
        monsterA  = null;
        monsterB  = null;

        // No menu entry carries over from the floor being left.
        Game.menuScreen.selectedEntry = null;

        this.mapView = new MapView(this);
        // At most 100 map objects fit. initMapObjects writes one slot per cell that is above 0 and
        // not 14.
        mapObjects = new MapObject[100];

        // Map data is loaded once into a static, and the 12 tile bank slots are created on demand.
        // Any exception here is only printed, and loading goes on.
        try {
            if (MapView.mapData == null) {
                MapView.mapData =
                    ImageBank.load("mapdata", 0);
            }
            if (MapView.tileBanks == null) {
                MapView.tileBanks =
                    new ImageBank[12];
            }
        } catch (Exception e) {
            System.out.println(
                "initMapBin error:mapdata");
        }

        mapView.setViewport(0, 0, 240, 320);
        // Objects, tiles and events for the floor are loaded at fixed offsets from the floor
        // number: floor 5 uses 40, 5 and 75.
        mapView.loadObjects(35 + floor);
        mapView.loadTiles(0 + floor);
        mapView.loadEvents(70 + floor);

        // The object scan needs the tile layer loaded just above, and it must finish before the
        // spawn lookup below.
        initMapObjects();

        new Grid(mapView.data.rows, mapView.data.columns);
        // The menu state is reset for the new floor.
        Game.menuScreen.resetState();

        // Select floor tile style
        floorType = floor >= 0 && floor <= 6 ? 0 : floor <= 12 ? 1 : floor <= 18 ? 2 : 3;
        // Style by floor: 0–6 style 0, 7–12 style 1, 13–18 style 2, above that style 3. Floors 27,
        // 28, 29 and 31–34 are then set by hand, so floor 20 keeps style 3 but floor 29 uses style
        // 2.
        if (floor == 28 || floor == 31 || floor == 32 || floor == 33 || floor == 34) {
            floorType = 1;
        }
        if (floor == 27) {
            floorType = 0;
        }
        if (floor == 29) {
            floorType = 2;
        }

        // Hero spawn
        hero = new Hero();
        // The hero is placed on spawn A or spawn B only if that slot holds an object; otherwise it
        // stays wherever new Hero() puts it.
        if (mapObjects[preferSpawnA
                ? spawnIndexA : spawnIndexB] != null) {
            hero.setPosition(
                mapObjects[preferSpawnA
                    ? spawnIndexA : spawnIndexB].cellX,
                mapObjects[preferSpawnA
                    ? spawnIndexA : spawnIndexB].cellY);

            // Floors 0 and 32 arrived at through spawn A always face up; every other arrival faces
            // away from the matching exit.
            if (!(floor == 0 || floor == 32)
                    || !preferSpawnA) {
                // Face away from the matching exit
                if (mapObjects[preferSpawnA
                        ? spawnIndexA : spawnIndexB] != null
                        && mapObjects[preferSpawnA
                            ? exitIndexA : exitIndexB] != null) {

                    // A spawn in a different column faces sideways: spawn x 5 with exit x 4 gives
                    // direction 3. In the same column, a spawn below the exit faces 1, otherwise
                    // 0.
                    int spawnX =
                        mapObjects[preferSpawnA
                            ? spawnIndexA : spawnIndexB].cellX;
                    int exitX =
                        mapObjects[preferSpawnA
                            ? exitIndexA : exitIndexB].cellX;

                    if (spawnX == exitX) {
                        if (mapObjects[preferSpawnA
                                ? spawnIndexA : spawnIndexB].cellY
                                > mapObjects[preferSpawnA
                                    ? exitIndexA : exitIndexB].cellY) {
                            Hero.direction = 1;
                        } else {
                            Hero.direction = 0;
                        }
                    } else {
                        if (spawnX > exitX) {
                            Hero.direction = 3;
                        } else {
                            Hero.direction = 2;
                        }
                    }
                }
            } else {
                Hero.direction = 0;
            }
        }

        // The camera is placed with the hero 120 px from the left and 200 px from the top, the
        // same view that scene 4 returns to.
        mapView.scrollHorizontal(hero.pixelX - 120);
        mapView.scrollVertical(hero.pixelY - 200);

        // Makes sure a battle scene exists through the static Game.main, which may not be this
        // instance.
        if (Game.main.battle == null) {
            Game.main.battle =
                new BattleScene(Game.main);
        }

        // Place the floor's special sprite (layer values 100–105)
        for (int row = 0; row < mapView.data.rows; row++) {
            // The first value from 100 to 105 in a row places an effect, centred in its 32 px
            // cell: column 3 gives x 112. break leaves only the column loop, so a later row with
            // such a value replaces monsterA. Values above 105 are skipped.
            for (int col = 0; col < mapView.data.columns; col++) {
                int cell =
                    mapView.data.cellAttrB[row * mapView.data.columns + col];
                if (cell >= 100) {
                    if (cell == 100) {
                        monsterA = new Effect(1);
                        monsterA.setPosition(
                            (col << 5) + 16, (row << 5) + 16);
                        break;
                    } else if (cell == 101) {
                        monsterA = new Effect(5);
                        monsterA.setPosition(
                            (col << 5) + 16, (row << 5) + 16);
                        break;
                    } else if (cell == 102) {
                        monsterA = new Effect(6);
                        monsterA.setPosition(
                            (col << 5) + 16, (row << 5) + 16);
                        break;
                    } else if (cell == 103) {
                        monsterA = new Effect(7);
                        monsterA.setPosition(
                            (col << 5) + 16, (row << 5) + 16);
                        break;
                    } else if (cell == 104) {
                        monsterA = new Effect(8);
                        monsterA.setPosition(
                            (col << 5) + 16, (row << 5) + 16);
                        break;
                    } else if (cell == 105) {
                        monsterA = new Effect(2);
                        monsterA.setPosition(
                            (col << 5) + 16, (row << 5) + 16);
                        break;
                    }
                }
            }
        }
        // Restarts the HUD's opening frame animation for the new floor.
        introFrame = 0;
    }

    /**
     * Schedule a floor transition.
     * @param goingUp  direction flag passed on to the floor change
     */
    public final void enterFloor(boolean goingUp) {
        // Only starts the transition; the floor change and load happen in render case 6 as the
        // menu's transition frames go by.
        queueScene(6);
        transitionTick = 0;
        this.isGoingUp = goingUp;
    }

    /**
     * Release all loaded sprite banks and battle scene assets.
     */
    public final void releaseSprites() {
        // Frees the shared panel banks, map data, tile banks and every cached sprite bank before a
        // floor change. Tile banks are also set to null so they load again for the next floor.
        PanelSet.frameBank.release();
        PanelSet.itemBank.release();
        PanelSet.sceneBank.release();
        PanelSet.fontBank.release();
        PanelSet.markerBank.release();
        PanelSet.dialogBank.release();

        if (MapView.mapData != null) {
            MapView.mapData.release();
        }

        if (MapView.tileBanks != null) {
            for (int i = 0; i < 12; i++) {
                if (MapView.tileBanks[i] != null) {
                    MapView.tileBanks[i].release(true);
                    MapView.tileBanks[i] = null;
                }
            }
        }
        if (effectSprites != null) {
            effectSprites.release();
        }
        if (headSprites != null) {
            headSprites.release();
        }
        if (itemSprites != null) {
            itemSprites.release();
        }
        if (menuSprites != null) {
            menuSprites.release();
        }
        if (miscSprites != null) {
            miscSprites.release();
        }
        if (npcSprites != null) {
            npcSprites.release();
        }
        if (uiSprites != null) {
            uiSprites.release();
        }
        if (charSprites != null) {
            for (int i = 0; i < 3; i++) {
                if (charSprites[i] != null) {
                    charSprites[i].release();
                }
            }
        }
        // BattleScene's NPC sprites are released last.
        BattleScene.releaseNpcSprites();
    }

    // ── Floor state persistence ───────────────────────────────────────────────

    private void saveFloorObjects() {
        // Only valid on floors 32–34, since floorVisited has three entries indexed by floor - 32.
        // Marking the floor makes scene 6 reapply the snapshot the next time the floor loads.
        if (!floorVisited[floor - 32]) {
            floorVisited[floor - 32] = true;
        }
        switch (floor) {
            case 32:
                // Each call replaces that floor's snapshot. The copy holds the same MapObject
                // references as mapObjects, so later changes to an object also show in the
                // snapshot.
                floor32Objects = new MapObject[mapObjects.length];
                System.arraycopy(
                    this.mapObjects, 0,
                    floor32Objects, 0,
                    mapObjects.length);
                return;
            case 33:
                floor33Objects = new MapObject[mapObjects.length];
                System.arraycopy(
                    this.mapObjects, 0,
                    floor33Objects, 0,
                    mapObjects.length);
                return;
            case 34:
                floor34Objects = new MapObject[mapObjects.length];
                System.arraycopy(
                    this.mapObjects, 0,
                    floor34Objects, 0,
                    mapObjects.length);
                break;
            default:
                break;
        }
    }

    /** Set the tile at 1-based map cell (x, y). */
    public final void setMapCell(int mapX, int mapY, int tileValue) {
        // Coordinates are 1-based and zero or negative ones are ignored. (3, 2) on a 13-column map
        // writes index 1 * 13 + 2 = 15.
        if (mapX <= 0 || mapY <= 0) return;
        mapX--;
        mapY--;
        mapView.data.cellAttrA[mapY * mapView.data.columns + mapX] = tileValue;
    }

    // ── Tile events ───────────────────────────────────────────────────────────

    /**
     * Start the event with this id if its conditions are met.
     * @return true if the event was started
     */
    public final boolean useItem(int itemKey) {
        // Nothing starts while the app is busy, and ids outside the flag table are refused, so
        // each check below can index Game.flags safely.
        if (app.isBusy()) return false;
        if (itemKey < 0)   return false;
        if (itemKey >= Game.flags.length) return false;

        // These six events are one-shot, each guarded by a different flag than its own id; once
        // that flag is set they return false.
        if (itemKey == 27) {
            if (!Game.flags[17]) {
                app.startEvent(itemKey, false);
                return true;
            }
            return false;
        }
        if (itemKey == 23) {
            if (!Game.flags[44]) {
                app.startEvent(itemKey, false);
                return true;
            }
            return false;
        }
        if (itemKey == 49) {
            if (!Game.flags[48]) {
                app.startEvent(itemKey, false);
                return true;
            }
            return false;
        }
        if (itemKey == 87) {
            if (!Game.flags[51]) {
                app.startEvent(itemKey, false);
                return true;
            }
            return false;
        }
        if (itemKey == 60) {
            if (!Game.flags[47]) {
                app.startEvent(itemKey, false);
                return true;
            }
            return false;
        }
        if (itemKey == 75) {
            if (!Game.flags[10]) {
                app.startEvent(itemKey, false);
                return true;
            }
            return false;
        }
        // Event locked behind another flag
        if (app.eventRequirements[itemKey] > 0
                && !Game.flags[app.eventRequirements[itemKey]]) {
            // An event with a positive requirement stays locked until the flag it names is set.
            return false;
        }
        // Event 69 is one-shot through flag 68, but it is checked only after its requirement has
        // passed.
        if (itemKey == 69) {
            if (!Game.flags[68]) {
                app.startEvent(itemKey, false);
                return true;
            }
            return false;
        }
        // Event not yet done
        if (!Game.flags[itemKey]) {
            // Starting event 16 first does a full reset to the default stats before the event
            // runs.
            if (itemKey == 16) {
                resetGame(false);
            }
            // Event 56 stays locked until the item skill is unlocked, even though its own flag is
            // still false.
            if (itemKey == 56 && !itemUnlocked) {
                return false;
            }

            // Event 6: remember this floor's objects
            if (itemKey == 6) {
                // Event 6 snapshots the floor's objects and marks itself done before it runs; the
                // snapshot needs a floor from 32 to 34.
                saveFloorObjects();
                Game.flags[itemKey] = true;
            }
            // Event 73: hide the hero effect
            if (itemKey == 73) {
                showEffect = false;
            }
            // Any other event that is not yet done starts here and reports true.
            app.startEvent(itemKey, false);
            return true;
        }

        // Already done: start its follow-up event, if any
        if (Game.followUpEvent(itemKey) >= 0) {
            // A finished event can chain to its follow-up, but the method still returns false.
            app.startEvent(Game.followUpEvent(itemKey), false);
        }
        return false;
    }

    /** Scan the map, index all map objects and find the camera bounds. */
    public final void initMapObjects() {
        // The per-object arrays are sized to mapObjects and rebuilt on each scan.
        battleOutcomes = new int[mapObjects.length];
        objectTicks    = new int[mapObjects.length];
        mapNpcAnim     = new AnimState[mapObjects.length];

        // Only the bottom bounds are reset here; the first value-14 cell sets the top and left
        // bounds again.
        startFound  = false;
        maxCameraY  = 0;
        maxCellY    = 0;
        objectCount = 0;

        // Scans cells in row-major order, so the first value-14 cell found is the top-left one in
        // reading order.
        for (int row = 0; row < mapView.data.rows; row++) {
            for (int col = 0; col < mapView.data.columns; col++) {
                int cellValue = mapView.data.cellAttrA[row * mapView.data.columns + col];

                // Each positive cell except 14 becomes a MapObject with 1-based coordinates; spawn
                // and exit cells also record their slot.
                if (cellValue > 0 && cellValue != 14) {
                    if (cellValue == 12) {
                        spawnIndexA = objectCount;
                    } else if (cellValue == 13) {
                        spawnIndexB = objectCount;
                    } else if (cellValue == 10) {
                        exitIndexA = objectCount;
                    } else if (cellValue == 11) {
                        exitIndexB = objectCount;
                    }

                    mapObjects[objectCount] = new MapObject();
                    mapObjects[objectCount].type = cellValue;
                    mapObjects[objectCount].cellX = col + 1;
                    mapObjects[objectCount].cellY = row + 1;

                    // Monsters (type 100 and up) get a prediction from the stats at load time;
                    // other objects get -1.
                    battleOutcomes[objectCount] =
                        cellValue < 100 ? -1 : simulateBattle(cellValue);

                    // Random start ticks keep the bobbing icons on a floor out of step.
                    objectTicks[objectCount] = Screen.random(0, 3);
                    mapNpcAnim[objectCount] =
                        new AnimState(this, 0, 0);

                    objectCount++;
                }

                // Tile 14 marks the camera bounds
                if (cellValue == 14) {
                    // The first value-14 cell gives the left and top bounds at its cell centre:
                    // column 1 with 32 px tiles gives 48. Rows are measured with tileWidth too.
                    if (!startFound) {
                        mapView.minScroll =
                            col * mapView.data.tileWidth + mapView.data.tileWidth / 2;
                        minCameraX = mapView.minScroll;
                        minCameraY =
                            row * mapView.data.tileWidth + mapView.data.tileWidth / 2;
                        startFound = true;
                        startCellX = col;
                        startCellY = row;
                    } else {
                        // Later value-14 cells only push the right and bottom bounds out, and
                        // record the cells used by the mini-map scroll clamp.
                        if (mapView.maxScroll
                                < col * mapView.data.tileWidth + mapView.data.tileWidth / 2) {
                            mapView.maxScroll =
                                col * mapView.data.tileWidth + mapView.data.tileWidth / 2;
                            maxCellX = col;
                        }
                        if (maxCameraY
                                < row * mapView.data.tileWidth + mapView.data.tileWidth / 2) {
                            maxCameraY =
                                row * mapView.data.tileWidth + mapView.data.tileWidth / 2;
                            maxCellY = row;
                        }
                    }
                }
            }
        }
    }

    /** Refresh the hero's sprite state. */
    public static void resetPlayer() {
        // Only asks Hero to reload its animation for the current state.
        Hero.refreshAnim();
    }

    /** Create the tile mark grid with every entry set to -1. */
    public static void initTileMarks(int width, int height) {
        // Indexed [x][y]; -1 marks a cell with no mark.
        tileMarks = new int[width][height];
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                tileMarks[x][y] = -1;
            }
        }
    }

    // ── Members the story scene, dialogs and effects reach under their own names ──

    /** Floor a scripted level change goes to; skipNext applies it. */
    public static int nextLevel;
    /** Left camera bound, set together with mapView.minScroll. */
    public static int minCameraX;
    /** Story state 21 waits until this is 1. */
    public static int ascending;
    public static boolean walkEnabled;

    /** Load GameMain.nextLevel, storing the old floor and restoring a reached one as scene 6 does. */
    public final void skipNext(boolean preferSpawnA) {
        // Does the same store and restore as scene 6, but jumps straight to nextLevel with no
        // transition and none of the floor 33 skipping. Floors 32–34 are not snapshotted here.
        if (floor <= 31) {
            Game.storeFloorState(0, floor);
        }
        floor = nextLevel;
        // maxFloor is raised before the restore test, so every floor below 31 goes through
        // restoreFloorState.
        if (floor < 31 && MenuScreen.maxFloor < floor) {
            MenuScreen.maxFloor = floor;
        }
        // Loads the floor with the chosen spawn, then lays any stored state over it.
        initFloor(preferSpawnA);
        if (floor <= 31 && MenuScreen.maxFloor >= floor) {
            Game.restoreFloorState(0, floor);
        }
    }
}
