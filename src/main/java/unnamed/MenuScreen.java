package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * In-game pages of the map game: the game menu (scene 97) and its pages 90-95, help (scene 3),
 * the monster manual (96), teleport (100), the floor transition (6), the ending (7), the battle
 * reward screen, the effects drawn around the hero, and the save and load of the whole game in a
 * RecordStore. The story also uses it, as Game.menuScreen, for the level-change transition, the
 * speaker header of story dialogs and the key hint of script op 96.
 */
public final class MenuScreen {

    // ── State shared with GameMain / BattleScene / ScriptVm ───────────────────
    /** Highest floor reached below 31. */
    public static int maxFloor;
    /** Experience doubles while set (purchase offer 2). */
    public static boolean doubleExp;
    /** Life the hero lost in the last scene battle. */
    public static int rewardDamage;
    /** Released by DialogPanel.clearState when a mode-5 dialog closes. */
    public static ImageBank fontHolder;

    public int cursor;
    public boolean confirmed;
    /** Floor transition counter (scene 6): 0, 5, 10 ... 100 and on. */
    public int transitionFrame;
    public Object selectedEntry;
    public boolean fadingOut;
    public boolean rewardShown;
    /** Level-change transition counter of the story (Game.menuScreen). */
    public int progress;

    // scene 98: purchase page (NET)
    public static int openTimer;
    // scene 98: purchase page (NET)
    public static int maxFloorPerPage;
    // scene 98: purchase page (NET)
    public static int selectedItem;
    // script op 96: the key hint over the purchase page
    public static int keyX, keyY, keyW, keyH, gridKey;
    // scene 98: purchase page (NET)
    public SystemButton systemButton = new SystemButton();

    // scene 98: purchase page (NET)
    public static final class SystemButton {
        public boolean shown = true;

        public boolean isShown() {
            return shown;
        }
    }

    // scene 98: purchase page (NET)
    /** 0 the offer list, 1 buy this offer?, 2 sending, 3 paid, 4 not paid: retry? */
    private int payState;
    private int payOffer;
    /** Opened by the right soft key: the list of all offers; else (script, gate) one offer. */
    private boolean payList;

    /**
     * The right soft key (openTimer 100) opens the list of GameConfig's offers; a script (op 91:
     * offer maxFloorPerPage, answer selectedItem) or a purchase already running opens one offer.
     */
    public void openSystemMenu() {
        payList = openTimer > 0;
        payOffer = payList ? 0 : Math.max(0, Math.min(GameConfig.smsCount - 1, maxFloorPerPage));
        payState = PurchaseTask.isRunning ? 2 : payList ? 0 : 1;
        if (PurchaseTask.isRunning) {
            payOffer = PurchaseTask.offer;
        }
    }

    // scene 98: purchase page (NET)
    public void updateSystemMenu() {
        Graphics g = Screen.graphics;
        if (openTimer > 0) {
            openTimer -= 25;
        }
        int top = 40 + openTimer;
        drawTitle("\u5546\u57ce");
        int i = payOffer;
        String price = "\u8d44\u8d39" + GameConfig.smsPriceSteps[i] + "\u5143\uff08" + GameConfig.smsPriceLevels[i]
                + "\u6761\u77ed\u4fe1\uff09";
        if (payState == 0) {
            for (int n = 0; n < GameConfig.smsCount; n++) {
                int y = top + n * 26;
                if (n == payOffer) {
                    g.setColor(13820668);
                    g.drawRect(10, y - 2, 219, 24);
                }
                text(TextUtils.clipToWidth(GameConfig.helpTexts[n], 150, Screen.font), 16, y, 20, 16777215);
                text(Game.canvas.isKeyHeld(n) ? GameConfig.smsPriceSteps[n] + "\u5143" : "\u5df2\u5f00\u901a", 224, y, 24,
                        16636731);
            }
            drawWrapped(g, GameConfig.helpTexts[i], 16, top + 4 * 26 + 10, 208);
            drawSoftKeys("\u8d2d\u4e70", "\u8fd4\u56de");
        } else {
            drawWrapped(g, payState == 1 ? GameConfig.helpTexts[i] : payState == 2 ? GameConfig.sendingStatus[i]
                    : payState == 3 ? GameConfig.paySuccessMessages[i] : GameConfig.payFailMessages[i], 16, top, 208);
            if (payState == 1) {
                text(price, 16, top + 150, 20, 16636731);
            }
            if (payState == 1 || payState == 4) {
                text("\u662f", 80, 240, Graphics.TOP | Graphics.HCENTER, selectedItem == 0 ? 16636731 : 16777215);
                text("\u5426", 160, 240, Graphics.TOP | Graphics.HCENTER, selectedItem == 1 ? 16636731 : 16777215);
                drawSoftKeys("\u662f", "\u5426");
            } else if (payState == 3) {
                drawSoftKeys("\u786e\u5b9a", null);
            }
        }
        if (openTimer > 0) {
            return;
        }
        int k = Screen.keyCode;
        switch (payState) {
        case 0:
            if (upKey() && payOffer > 0) {
                payOffer--;
            } else if (downKey() && payOffer < GameConfig.smsCount - 1) {
                payOffer++;
            } else if (okKey() && Game.canvas.isKeyHeld(payOffer)) {
                selectedItem = 0;
                payState = 1;
            } else if (backKey()) {
                closeSystemMenu();
            }
            break;
        case 1:
        case 4:
            if (k == -3 || k == 52 || k == -4 || k == 54) {
                selectedItem = 1 - selectedItem;
            } else if (k == -6 || ((k == -5 || k == 53) && selectedItem == 0)) {
                if (!Game.canvas.isKeyHeld(i)) {
                    payState = 3;
                } else {
                    PurchaseTask.start(i);
                    payState = 2;
                }
            } else if (backKey() || k == -5 || k == 53) {
                leaveOffer();
            }
            break;
        case 2:
            if (!PurchaseTask.isRunning) {
                if (PurchaseTask.result == 1) {
                    PurchaseTask.apply(i);
                    saveGame();
                    payState = 3;
                } else {
                    selectedItem = 0;
                    payState = 4;
                }
            }
            break;
        default:
            if (okKey() || backKey()) {
                leaveOffer();
            }
            break;
        }
    }

    /** Back from one offer: to the offer list when the page was opened on it, else to the map. */
    private void leaveOffer() {
        if (payList) {
            payState = 0;
        } else {
            closeSystemMenu();
        }
    }

    private void closeSystemMenu() {
        maxFloorPerPage = 0;
        selectedItem = 0;
        openTimer = 0;
        Game.main.queueScene(1);
    }

    // ── Game menu ─────────────────────────────────────────────────────────────
    /** The info pages 90-94, listed in the game menu after GameMain's first entry (继续游戏). */
    private static final String[] PAGE_ITEMS = {
        "\u72b6\u6001", "\u7269\u54c1", "\u88c5\u5907",     // 状态 物品 装备
        "\u5546\u5e97", "\u654c\u4eba"                      // 商店 敌人
    };
    /** Scene each entry opens: 1 map, 90-94 pages, 3 help; -1 load, -2 save. */
    private static final int[] MENU_SCENES = {1, 90, 91, 92, 93, 94, -1, -2, 3, 1};

    private static final String[] HELP_LINES = {
        "\u65b9\u5411\u952e\u62162/4/6/8\uff1a\u884c\u8d70",     // 方向键或2/4/6/8：行走
        "\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355",       // 左软键：游戏菜单
        "1\uff1a\u602a\u7269\u624b\u518c",                       // 1：怪物手册
        "3\uff1a\u67e5\u770b\u697c\u5c42",                       // 3：查看楼层
        "7\uff1a\u697c\u5c42\u4f20\u9001",                       // 7：楼层传送
        "9\uff1a\u98de\u884c",                                   // 9：飞行
        "\u649e\u5411\u602a\u7269\u5373\u53ef\u6218\u6597\uff0c", // 撞向怪物即可战斗，
        "\u6253\u4e0d\u8fc7\u7684\u602a\u7269\u4e0d\u80fd\u6311\u6218\u3002", // 打不过的怪物不能挑战。
        "\u94a5\u5319\u6253\u5f00\u540c\u8272\u7684\u95e8\u3002", // 钥匙打开同色的门。
        "\u5fbd\u7ae0\u53ef\u5728\u4fbf\u6377\u5546\u5e97",       // 徽章可在便捷商店
        "\u8d2d\u4e70\u9b54\u795e\u5957\u88c5\u6216\u6362\u53d6\u91d1\u5e01\u3002" // 购买魔神套装或换取金币。
    };

    /** Item page: tile codes whose itempics frame (code - 20) is shown, and the names. */
    private static final int[] ITEM_TILES = {40, 41, 39, 26, 27, 34, 21, 20, 42, 45};
    private static final String[] ITEM_NAMES = {
        "\u9ec4\u94a5\u5319", "\u84dd\u94a5\u5319", "\u7ea2\u94a5\u5319",  // 黄钥匙 蓝钥匙 红钥匙
        "\u7b49\u7ea7", "\u5fbd\u7ae0",                                      // 等级 徽章
        "\u602a\u7269\u624b\u518c", "\u900f\u89c6\u4e4b\u773c",             // 怪物手册 透视之眼
        "\u4f20\u9001\u4e4b\u7ffc", "\u98de\u884c\u4e4b\u7fbd",             // 传送之翼 飞行之羽
        "\u795e\u79d8\u94a5\u5319"                                       // 神秘钥匙
    };
    /** Texts (Game.texts line) of the skill items, -1 for none. */
    private static final int[] ITEM_TEXTS = {-1, -1, -1, -1, -1, 11, 2, 0, 3, 6};

    /** Shop: the demon suit costs SUIT_PRICE badges; GOLD_PRICE badges buy GOLD_AMOUNT gold. */
    private static final int SUIT_PRICE = 500;
    private static final int GOLD_PRICE = 10;
    private static final int GOLD_AMOUNT = 100;

    private static final String STORE_NAME = "save";
    private static final int SAVE_VERSION = 2;

    private int menuCursor;
    private String[] menuItems;
    private int pageCursor;
    private int pageScroll;
    private int pageSlide;
    private int[] rows = new int[0];
    private int[] rowTiles = new int[0];
    private int rowCount;
    private int teleportFloor;
    private int effectFrame;
    private int rewardTick;
    private int rewardRow;

    /** Play time in seconds before the current session, and when the session started. */
    static int playSeconds;
    static long sessionStart = System.currentTimeMillis();

    public MenuScreen() {
    }

    /** Page state is reset on entering the map, the manual, teleport and on floor loads. */
    public void resetState() {
        menuCursor = 0;
        pageCursor = 0;
        pageScroll = 0;
        cursor = 0;
        confirmed = false;
    }

    // ── Text helpers ──────────────────────────────────────────────────────────

    private static void text(String s, int x, int y, int anchor, int color) {
        DataTable.drawOutlinedText(s, color, 0, x, y, anchor);
    }

    private static boolean backKey() {
        return Screen.keyCode == -7;
    }

    private static boolean okKey() {
        return Screen.keyCode == 53 || Screen.keyCode == -5 || Screen.keyCode == -6;
    }

    private static boolean upKey() {
        return Screen.keyCode == -1 || Screen.keyCode == 50;
    }

    private static boolean downKey() {
        return Screen.keyCode == -2 || Screen.keyCode == 56;
    }

    private static String stat(String name, int value) {
        return new StringBuffer().append(name).append(value).toString();
    }

    private static void drawSoftKeys(String left, String right) {
        if (left != null) {
            Game.drawLeftKey(left, 16777215);
        }
        if (right != null) {
            Game.drawRightKey(right, 16777215);
        }
    }

    private static void drawTitle(String title) {
        text(title, 120, 8, Graphics.TOP | Graphics.HCENTER, 16636731);
    }

    // ── Page background ───────────────────────────────────────────────────────

    public void drawPageBackground(Graphics g) {
        Screen.setColor(0);
        g.drawImage(GameMain.getMenuSprites().getFrameImage(0), 0, 0, 20);
        ImageDraw.fillAlpha(4, 4, 232, 292, 2631463, 70);
        g.setColor(13820668);
        g.drawRect(4, 4, 231, 291);
        g.setFont(Screen.font);
    }

    // ── Scene 97: game menu ───────────────────────────────────────────────────

    /** 继续游戏, the five pages, then 读取进入, 存储进度, 帮助, 返回游戏 (GameMain.menuItems). */
    public void openGameMenu() {
        String[] items = Game.main.menuItems;
        menuItems = new String[items.length + PAGE_ITEMS.length];
        menuItems[0] = items[0];
        System.arraycopy(PAGE_ITEMS, 0, menuItems, 1, PAGE_ITEMS.length);
        System.arraycopy(items, 1, menuItems, 1 + PAGE_ITEMS.length, items.length - 1);
    }

    public void drawGameMenu(Graphics g) {
        drawPageBackground(g);
        drawTitle("\u6e38\u620f\u83dc\u5355");   // 游戏菜单
        for (int i = 0; i < menuItems.length; i++) {
            int y = 40 + i * 25;
            if (i == menuCursor) {
                ImageDraw.fillAlpha(50, y - 2, 140, 22, 16636731, 40);
            }
            text(menuItems[i], 120, y, Graphics.TOP | Graphics.HCENTER,
                    i == menuCursor ? 16777215 : 13820668);
        }
        drawSoftKeys("\u786e\u5b9a", "\u8fd4\u56de");   // 确定 返回
        if (DialogPanel.isBusy()) {
            return;
        }
        if (upKey()) {
            menuCursor = Screen.wrapPrevious(menuCursor, menuItems.length, true);
        } else if (downKey()) {
            menuCursor = Screen.wrapNext(menuCursor, menuItems.length, true);
        } else if (backKey()) {
            Game.main.queueScene(1);
        } else if (okKey()) {
            int target = MENU_SCENES[menuCursor];
            if (target == -1) {
                if (loadGame()) {
                    DialogPanel.showMessage("\u8bfb\u53d6\u6210\u529f\uff01");      // 读取成功！
                } else {
                    DialogPanel.showMessage("\u6ca1\u6709\u5b58\u6863\uff01");      // 没有存档！
                }
            } else if (target == -2) {
                DialogPanel.showMessage(saveGame()
                        ? "\u5b58\u50a8\u6210\u529f\uff01"                          // 存储成功！
                        : "\u5b58\u50a8\u5931\u8d25\uff01");                        // 存储失败！
            } else {
                pageCursor = 0;
                pageScroll = 0;
                Game.main.queueScene(target);
            }
        }
    }

    /** Every info page returns to the game menu with the right soft key or 5/fire. */
    private void pageBackKeys() {
        if (!DialogPanel.isBusy() && (backKey() || Screen.keyCode == 53 || Screen.keyCode == -5)) {
            Game.main.queueScene(97);
        }
    }

    // ── Scene 3: help over the map ────────────────────────────────────────────

    public void drawDialogPage(Graphics g) {
        int lh = Screen.lineHeight + 2;
        int visible = 240 / lh;
        ImageDraw.fillAlpha(10, 20, 220, 270, 0, 75);
        g.setColor(13820668);
        g.drawRect(10, 20, 219, 269);
        text("\u5e2e\u52a9", 120, 26, Graphics.TOP | Graphics.HCENTER, 16636731);   // 帮助
        for (int i = 0; i < visible && cursor + i < HELP_LINES.length; i++) {
            text(HELP_LINES[cursor + i], 20, 50 + i * lh, 20, 16777215);
        }
        drawSoftKeys(null, "\u8fd4\u56de");
        if (upKey() && cursor > 0) {
            cursor--;
        } else if (downKey() && cursor + visible < HELP_LINES.length) {
            cursor++;
        } else if (backKey() || Screen.keyCode == 53 || Screen.keyCode == -5) {
            confirmed = true;
            Game.main.queueScene(97);
        }
    }

    // ── Scene 90: status ──────────────────────────────────────────────────────

    public void openStatusPage() {
    }

    public void drawStatusPage(Graphics g) {
        drawTitle("\u72b6\u6001");   // 状态
        String[] lines = {
            stat("\u7b49\u7ea7  ", GameMain.gemCount),              // 等级
            stat("\u751f\u547d  ", GameMain.life),                  // 生命
            stat("\u653b\u51fb  ", GameMain.attack),                // 攻击
            stat("\u9632\u5fa1  ", GameMain.defense),               // 防御
            stat("\u91d1\u5e01  ", GameMain.gold),                  // 金币
            stat("\u7ecf\u9a8c  ", GameMain.experience),            // 经验
            stat("\u5fbd\u7ae0  ", GameMain.artifacts),             // 徽章
            stat("\u9ec4\u94a5\u5319  ", GameMain.yellowKeys),      // 黄钥匙
            stat("\u84dd\u94a5\u5319  ", GameMain.blueKeys),        // 蓝钥匙
            stat("\u7ea2\u94a5\u5319  ", GameMain.redKeys),         // 红钥匙
            GameMain.floor > 31 ? "\u697c\u5c42  --"
                    : stat("\u697c\u5c42  ", GameMain.floor),       // 楼层
            stat("\u6700\u9ad8\u697c\u5c42  ", maxFloor),           // 最高楼层
            "\u65f6\u95f4  " + Game.main.formatTime(playTime())     // 时间
        };
        for (int i = 0; i < lines.length; i++) {
            text(lines[i], 30, 36 + i * 20, 20, 16777215);
        }
        drawSoftKeys(null, "\u8fd4\u56de");
        pageBackKeys();
    }

    /** Seconds played in this game, over all sessions. */
    private static int playTime() {
        return playSeconds + (int) ((System.currentTimeMillis() - sessionStart) / 1000);
    }

    // ── Scene 91: items ───────────────────────────────────────────────────────

    public void openItemPage() {
        pageCursor = 0;
    }

    private static int itemCount(int i) {
        switch (i) {
            case 0: return GameMain.yellowKeys;
            case 1: return GameMain.blueKeys;
            case 2: return GameMain.redKeys;
            case 3: return GameMain.gemCount;
            case 4: return GameMain.artifacts;
            case 5: return GameMain.skillOneUnlocked ? 1 : 0;
            case 6: return GameMain.skillTwoUnlocked ? 1 : 0;
            case 7: return GameMain.teleportUnlocked ? 1 : 0;
            case 8: return GameMain.flyUnlocked ? 1 : 0;
            default: return GameMain.itemUnlocked ? 1 : 0;
        }
    }

    public void drawItemPage(Graphics g) {
        drawPageBackground(g);
        drawTitle("\u7269\u54c1");   // 物品
        // Only the items the hero holds are listed.
        int[] shown = new int[ITEM_TILES.length];
        int n = 0;
        for (int i = 0; i < ITEM_TILES.length; i++) {
            if (itemCount(i) > 0) {
                shown[n++] = i;
            }
        }
        if (pageCursor >= n) {
            pageCursor = n > 0 ? n - 1 : 0;
        }
        for (int k = 0; k < n; k++) {
            int i = shown[k];
            int y = 36 + k * 24;
            if (k == pageCursor) {
                ImageDraw.fillAlpha(14, y - 2, 212, 24, 16636731, 40);
            }
            g.drawImage(GameMain.itemSprites.getFrameImage(ITEM_TILES[i] - 20), 30, y + 10, Graphics.VCENTER | Graphics.HCENTER);
            text(ITEM_NAMES[i], 50, y, 20, 16777215);
            if (i < 5) {
                text(stat("x", itemCount(i)), 210, y, Graphics.TOP | Graphics.RIGHT, 16777215);
            }
        }
        if (n > 0 && ITEM_TEXTS[shown[pageCursor]] >= 0) {
            String s = Game.texts.getLine(ITEM_TEXTS[shown[pageCursor]]);
            drawWrapped(g, s, 14, 280 - 2 * Screen.lineHeight, 212);
        }
        drawSoftKeys(null, "\u8fd4\u56de");
        if (upKey() && pageCursor > 0) {
            pageCursor--;
        } else if (downKey() && pageCursor < n - 1) {
            pageCursor++;
        }
        pageBackKeys();
    }

    /** Draws s in rows of at most width pixels. */
    private static void drawWrapped(Graphics g, String s, int x, int y, int width) {
        if (s == null) {
            return;
        }
        // wrapByWidth keeps lines narrower than its limit: width + 1 allows exactly width pixels.
        String[] lines = TextUtils.wrapByWidth(s, Screen.font, width + 1);
        for (int i = 0; lines != null && i < lines.length; i++) {
            text(lines[i], x, y + i * Screen.lineHeight, 20, 16777215);
        }
    }

    // ── Scene 92: equipment ───────────────────────────────────────────────────

    public void openEquipPage() {
    }

    /** Weapon tiles by GameMain.stepCount and armour tiles by currentMode (1-3), with their texts. */
    private static final int[] WEAPON_TILES = {29, 43, 32};
    private static final int[] WEAPON_TEXTS = {4, 7, 9};
    private static final int[] ARMOUR_TILES = {30, 44, 33};
    private static final int[] ARMOUR_TEXTS = {5, 8, 10};

    public void drawEquipPage(Graphics g) {
        drawPageBackground(g);
        drawTitle("\u88c5\u5907");   // 装备
        Hero.pickDownAnim().draw(120, 90, 33, 0, -1);
        Hero.pickDownAnim().advanceFrame();
        text(stat("\u653b\u51fb  ", GameMain.attack), 60, 100, 20, 16777215);
        text(stat("\u9632\u5fa1  ", GameMain.defense), 60, 120, 20, 16777215);
        drawEquipSlot(g, "\u6b66\u5668", GameMain.stepCount, WEAPON_TILES, WEAPON_TEXTS, 150);   // 武器
        drawEquipSlot(g, "\u9632\u5177", GameMain.currentMode, ARMOUR_TILES, ARMOUR_TEXTS, 215); // 防具
        drawSoftKeys(null, "\u8fd4\u56de");
        pageBackKeys();
    }

    private static void drawEquipSlot(Graphics g, String name, int level, int[] tiles, int[] texts, int y) {
        text(name, 20, y, 20, 16636731);
        g.setColor(13820668);
        g.drawRect(20, y + 20, 32, 32);
        if (level >= 1 && level <= 3) {
            g.drawImage(GameMain.itemSprites.getFrameImage(tiles[level - 1] - 20), 36, y + 36,
                    Graphics.VCENTER | Graphics.HCENTER);
            drawWrapped(g, Game.texts.getLine(texts[level - 1]), 60, y + 20, 166);
        } else {
            text("\u65e0", 60, y + 28, 20, 13820668);   // 无
        }
    }

    // ── Scene 93: shop (badges) ───────────────────────────────────────────────

    public void openShopPage() {
        pageCursor = 0;
    }

    public void drawShopPage(Graphics g) {
        drawPageBackground(g);
        drawTitle("\u4fbf\u6377\u5546\u5e97");   // 便捷商店
        text(stat("\u5fbd\u7ae0  ", GameMain.artifacts), 20, 36, 20, 16777215);
        text(stat("\u91d1\u5e01  ", GameMain.gold), 130, 36, 20, 16777215);
        String[] offers = {
            stat("\u9b54\u795e\u5957\u88c5  \u5fbd\u7ae0", SUIT_PRICE),            // 魔神套装  徽章500
            new StringBuffer().append(GOLD_AMOUNT).append("\u91d1\u5e01  \u5fbd\u7ae0") // 100金币  徽章10
                    .append(GOLD_PRICE).toString()
        };
        for (int i = 0; i < offers.length; i++) {
            int y = 80 + i * 40;
            if (i == pageCursor) {
                ImageDraw.fillAlpha(14, y - 6, 212, 30, 16636731, 40);
            }
            text(offers[i], 120, y, Graphics.TOP | Graphics.HCENTER, 16777215);
        }
        text("\u653b\u51fb+500 \u9632\u5fa1+500", 120, 180, Graphics.TOP | Graphics.HCENTER, 13820668); // 攻击+500 防御+500
        drawSoftKeys("\u8d2d\u4e70", "\u8fd4\u56de");   // 购买 返回
        if (DialogPanel.isBusy()) {
            return;
        }
        if (upKey() || downKey()) {
            pageCursor = 1 - pageCursor;
        } else if (okKey()) {
            buy(pageCursor);
        } else if (backKey()) {
            Game.main.queueScene(97);
        }
    }

    /** Spends badges on offer i: 0 the demon suit, 1 gold. */
    private static void buy(int i) {
        int price = i == 0 ? SUIT_PRICE : GOLD_PRICE;
        if (i == 0 && GameMain.stepCount == 1 && GameMain.currentMode == 1) {
            DialogPanel.showMessage("\u5df2\u7ecf\u62e5\u6709\uff01");   // 已经拥有！
            return;
        }
        if (GameMain.artifacts < price) {
            DialogPanel.showMessage("\u5fbd\u7ae0\u4e0d\u8db3\uff01");   // 徽章不足！
            return;
        }
        GameMain.artifacts -= price;
        if (i == 0) {
            // The suit is the weapon of tile 29 and the armour of tile 30.
            GameMain.setAttack(GameMain.getAttack() + 500);
            GameMain.stepCount = 1;
            GameMain.setDefense(GameMain.getDefense() + 500);
            GameMain.switchMode(1);
            if (!DialogPanel.isBusy()) {
                DialogPanel.showMessage("\u8d2d\u4e70\u6210\u529f\uff01");   // 购买成功！
            }
        } else {
            GameMain.gold += GOLD_AMOUNT;
            DialogPanel.showMessage("\u8d2d\u4e70\u6210\u529f\uff01");
        }
    }

    // ── Scenes 94/95: enemies ─────────────────────────────────────────────────

    /** Scene 94 slides the page in, then scene 95 scrolls it. */
    public void openEnemyPage() {
        if (GameMain.scene == 94) {
            pageSlide = 240;
            pageScroll = 0;
        }
        rowCount = 0;
        rows = new int[DataTable.ids.length];
        rowTiles = new int[DataTable.ids.length];
        for (int r = 0; r < DataTable.ids.length; r++) {
            int id = DataTable.ids[r];
            if (id >= 100 && !(id >= 135 && id < 150)) {
                rows[rowCount] = r;
                rowTiles[rowCount++] = id;
            }
        }
    }

    private static final int ENTRY_HEIGHT = 66;

    /** One monster: sprite, name, stats and the damage the hero would take now. */
    private void drawMonsterEntry(Graphics g, int row, int tile, int x, int y) {
        ImageDraw.fillAlpha(x + 8, y, 224, ENTRY_HEIGHT - 4, 0, 50);
        FrameSequence anim = (FrameSequence) BattleScene.spriteList.elementAt(
                (BattleScene.spriteIndexOf(tile) << 1) + 1);
        anim.draw(x + 32, y + 50, 20, 0, -1);
        text(DataTable.labels[row], x + 60, y + 2, 20, 16636731);
        text(new StringBuffer().append("\u751f\u547d").append(DataTable.monsterLife[row])   // 生命
                .append(" \u653b\u51fb").append(DataTable.monsterAttack[row]).toString(),  // 攻击
                x + 60, y + 22, 20, 16777215);
        text(new StringBuffer().append("\u9632\u5fa1").append(DataTable.monsterDefense[row]) // 防御
                .append(" \u91d1").append(DataTable.monsterGold[row])                        // 金
                .append(" \u7ecf").append(DataTable.monsterExp[row]).toString(),             // 经
                x + 60, y + 42, 20, 16777215);
        String loss;
        if (Game.main.simulateBattle(tile) == 4) {
            loss = "\u65e0\u6cd5\u6218\u80dc";   // 无法战胜
        } else {
            int d = predictDamage(row);
            loss = stat("\u635f", d < 0 ? 0 : d);   // 损
        }
        text(loss, x + 228, y + 2, Graphics.TOP | Graphics.RIGHT, 16505601);
    }

    public void drawEnemyPage(Graphics g) {
        drawPageBackground(g);
        drawTitle("\u654c\u4eba");   // 敌人
        int perPage = 4;
        for (int i = 0; i < perPage && pageScroll + i < rowCount; i++) {
            drawMonsterEntry(g, rows[pageScroll + i], rowTiles[pageScroll + i], pageSlide, 32 + i * ENTRY_HEIGHT);
        }
        if (rowCount == 0) {
            text("\u65e0", 120, 120, Graphics.TOP | Graphics.HCENTER, 13820668);
        }
        drawSoftKeys(null, "\u8fd4\u56de");
    }

    /** Scene 94: the page slides in from the right, then scene 95 takes the keys. */
    public void updateEnemyPage() {
        pageSlide -= 48;
        if (pageSlide <= 0) {
            pageSlide = 0;
            Game.main.queueScene(95);
        }
        if (backKey()) {
            Game.main.queueScene(97);
        }
    }

    /** Scene 95: up/down scroll one monster. */
    public void scrollEnemyPage() {
        if (upKey() && pageScroll > 0) {
            pageScroll--;
        } else if (downKey() && pageScroll + 4 < rowCount) {
            pageScroll++;
        }
        pageBackKeys();
    }

    // ── Scene 96: monster manual (skill 1) ────────────────────────────────────

    /** Lists each kind of monster standing on this floor once. */
    public void openMonsterManual() {
        pageSlide = 0;
        GameMain m = Game.main;
        rows = new int[m.objectCount];
        rowTiles = new int[m.objectCount];
        rowCount = 0;
        for (int i = 0; i < m.objectCount; i++) {
            int tile = Hero.tileAt(m.mapObjects[i].cellX, m.mapObjects[i].cellY);
            if (tile < 100 || (tile >= 135 && tile < 150)) {
                continue;
            }
            int row = BattleScene.skillIndexOf(tile);
            boolean known = false;
            for (int k = 0; k < rowCount; k++) {
                known |= rows[k] == row;
            }
            if (!known) {
                rows[rowCount] = row;
                rowTiles[rowCount++] = tile;
            }
        }
    }

    public void drawMonsterManual(Graphics g) {
        drawPageBackground(g);
        drawTitle("\u602a\u7269\u624b\u518c");   // 怪物手册
        for (int i = 0; i < 4 && pageScroll + i < rowCount; i++) {
            drawMonsterEntry(g, rows[pageScroll + i], rowTiles[pageScroll + i], 0, 32 + i * ENTRY_HEIGHT);
        }
        if (rowCount == 0) {
            text("\u672c\u5c42\u6ca1\u6709\u602a\u7269", 120, 120, Graphics.TOP | Graphics.HCENTER, 13820668); // 本层没有怪物
        }
        drawSoftKeys(null, "\u8fd4\u56de");
        if (upKey() && pageScroll > 0) {
            pageScroll--;
        } else if (downKey() && pageScroll + 4 < rowCount) {
            pageScroll++;
        } else if (backKey() || Screen.keyCode == 49 || Screen.keyCode == 53 || Screen.keyCode == -5) {
            Game.main.queueScene(1);
        }
    }

    /**
     * Life the hero loses against monster row now: the damage BattleScene.judgeOutcome predicts.
     * Below zero when the monster cannot hurt the hero; callers clamp it.
     */
    public int predictDamage(int row) {
        int hit = GameMain.attack - DataTable.monsterDefense[row];
        if (hit <= 0) {
            return GameMain.life;
        }
        int hits = DataTable.monsterLife[row] / hit;
        if (DataTable.monsterLife[row] % hit > 0) {
            hits++;
        }
        int damage = (hits - 1) * (DataTable.monsterAttack[row] - GameMain.defense);
        int speed = DataTable.speeds[row];
        return damage + (speed >= 0 ? speed : GameMain.life / -speed);
    }

    // ── Scene 100: teleport (skill 7) ─────────────────────────────────────────

    public void openTeleport() {
        teleportFloor = GameMain.floor <= maxFloor ? GameMain.floor : maxFloor;
    }

    private static String floorName(int f) {
        return f == 0 ? "\u9b54\u5854\u5927\u5385"   // 魔塔大厅
                : new StringBuffer().append("\u9b54\u5854\u7b2c").append(f).append("\u5c42").toString();
    }

    public void drawTeleport(Graphics g) {
        drawPageBackground(g);
        drawTitle("\u697c\u5c42\u4f20\u9001");   // 楼层传送
        // Floors 0 .. maxFloor, nine at a time around the chosen one.
        int first = teleportFloor - 4;
        if (first > maxFloor - 8) {
            first = maxFloor - 8;
        }
        if (first < 0) {
            first = 0;
        }
        for (int i = 0; i < 9 && first + i <= maxFloor; i++) {
            int f = first + i;
            int y = 40 + i * 26;
            if (f == teleportFloor) {
                ImageDraw.fillAlpha(50, y - 2, 140, 22, 16636731, 40);
            }
            text(floorName(f), 120, y, Graphics.TOP | Graphics.HCENTER,
                    f == GameMain.floor ? 13820668 : 16777215);
        }
        drawSoftKeys("\u4f20\u9001", "\u8fd4\u56de");   // 传送 返回
        if (upKey() || Screen.keyCode == -3 || Screen.keyCode == 52) {
            teleportFloor = teleportFloor > 0 ? teleportFloor - 1 : maxFloor;
        } else if (downKey() || Screen.keyCode == -4 || Screen.keyCode == 54) {
            teleportFloor = teleportFloor < maxFloor ? teleportFloor + 1 : 0;
        } else if (backKey()) {
            Game.main.queueScene(1);
        } else if (okKey()) {
            teleport(teleportFloor);
        }
    }

    /** Stores the floor the hero leaves, then loads floor f through the floor transition. */
    private static void teleport(int f) {
        GameMain m = Game.main;
        if (f == GameMain.floor) {
            m.queueScene(1);
            return;
        }
        m.app.beforeFloorChange();
        Game.storeFloorState(0, GameMain.floor);
        boolean up = f > GameMain.floor;
        GameMain.floor = f;
        m.enterFloor(up);
    }

    // ── Scene 6: floor transition (also the story's level change) ─────────────

    public void startFloorTransition() {
        transitionFrame = 0;
    }

    /** Black bars close over the old floor, the floor name shows, then scene 1 returns at 100. */
    public void drawFloorTransition(Graphics g) {
        drawCurtain(g, transitionFrame, false);
        transitionFrame += 5;
    }

    public void begin() {
        progress = 0;
    }

    /** The story's level change: bars close to 50 and open again to 100. */
    public void draw(Graphics g) {
        if (progress <= 100) {
            drawCurtain(g, progress, true);
        }
        progress += 5;
    }

    private static void drawCurtain(Graphics g, int t, boolean reopen) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        if (t <= 50 || reopen) {
            int h = (t <= 50 ? t : 100 - t) * 160 / 50;
            g.fillRect(0, 0, 240, h);
            g.fillRect(0, 320 - h, 240, h);
            return;
        }
        g.fillRect(0, 0, 240, 320);
        if (GameMain.floor <= 31) {
            text(floorName(GameMain.floor), 120, 150, Graphics.TOP | Graphics.HCENTER, 16777215);
        }
    }

    // ── Scene 7: ending ───────────────────────────────────────────────────────

    public void drawEnding(Graphics g) {
        Screen.setColor(0);
        g.drawImage(GameMain.getMenuSprites().getFrameImage(0), 0, 0, 20);
        text("\u606d\u559c\u60a8\uff0c\u6e38\u620f\u5df2\u901a\u5173\uff01", 120, 110, Graphics.TOP | Graphics.HCENTER, 16636731); // 恭喜您，游戏已通关！
        text(stat("\u7b49\u7ea7 ", GameMain.gemCount), 120, 150, Graphics.TOP | Graphics.HCENTER, 16777215);
        text("\u65f6\u95f4 " + Game.main.formatTime(playTime()), 120, 175, Graphics.TOP | Graphics.HCENTER, 16777215);
        drawSoftKeys("\u786e\u5b9a", null);
    }

    // ── Effects around the hero / the view cursor ─────────────────────────────

    /** An ellipse of width size at (x, y) with a bright arc turning step*30 degrees a frame. */
    public void drawRing(Graphics g, int x, int y, int size, boolean bright, int step) {
        int h = size * 2 / 5;
        g.setColor(bright ? 16636731 : 13820668);
        g.drawArc(x, y, size, h, 0, 360);
        g.setColor(16777215);
        g.drawArc(x, y, size, h, effectFrame * step * 30 % 360, 90);
        g.drawArc(x + 1, y + 1, size - 2, h - 2, effectFrame * step * 30 % 360, 90);
    }

    /** A column of light size pixels high under (x, y), with sparks rising through it. */
    public void drawGlow(Graphics g, int x, int y, int size, int step) {
        int w = 12 + effectFrame % 3 * 2;
        ImageDraw.fillAlpha(x - w / 2, y, w, size, 16636731, 30);
        g.setColor(16777215);
        for (int i = 0; i < 3; i++) {
            int sy = y + size - (effectFrame * step * 4 + i * size / 3) % size;
            g.fillRect(x - 6 + i * 5, sy, 2, 2);
        }
    }

    public void advanceEffect() {
        effectFrame = (effectFrame + 1) & 0x00FFFFFF;
    }

    // ── Story dialog header and the key hint of script op 96 ─────────────────

    /** The story dialog box along the bottom, with the speaker's name over its left or right end. */
    public void drawHeader(Graphics g, int x, int y, boolean framed, String speaker, boolean left) {
        int boxH = 20 + 2 * Screen.lineHeight;
        ImageDraw.fillAlpha(x, y + 320 - boxH, 240, boxH, 0, 70);
        if (framed) {
            g.setColor(13820668);
            g.drawRect(x, y + 320 - boxH, 239, boxH - 1);
        }
        if (speaker != null && speaker.length() > 0) {
            int w = Screen.font.stringWidth(speaker) + 12;
            int nx = left ? x + 4 : x + 236 - w;
            int ny = y + 320 - boxH - Screen.lineHeight - 4;
            ImageDraw.fillAlpha(nx, ny, w, Screen.lineHeight + 4, 2631463, 85);
            text(speaker, nx + 6, ny + 2, 20, 16636731);
        }
        g.setFont(Screen.font);
    }

    /** The key hint of script op 96: a blinking frame around keyX/keyY/keyW/keyH. */
    public void update() {
        Graphics g = Screen.graphics;
        effectFrame = (effectFrame + 1) & 0x00FFFFFF;
        g.setClip(0, 0, 240, 320);
        g.setColor((effectFrame & 4) == 0 ? 16636731 : 16777215);
        g.drawRect(keyX, keyY, keyW, keyH);
        g.drawRect(keyX - 1, keyY - 1, keyW + 2, keyH + 2);
        if (gridKey > 0) {
            text(stat("", gridKey), keyX + keyW / 2, keyY + keyH + 2, Graphics.TOP | Graphics.HCENTER, 16777215);
        }
    }

    /** Mode-5 dialog body. Nothing in the game opens a mode-5 dialog, so there is nothing to draw. */
    public static void update(int mode) {
    }

    // ── Battle reward screen ──────────────────────────────────────────────────

    /** Called each frame of BattleScene state 2; fadingOut once the panel is in place. */
    public void drawRewardScreen(Graphics g, int slot) {
        if (!rewardShown) {
            rewardShown = true;
            fadingOut = false;
            rewardTick = 0;
            rewardRow = slot;
        }
        int h = rewardTick < 6 ? rewardTick * 20 : 120;
        ImageDraw.fillAlpha(20, 160 - h / 2, 200, h, 0, 70);
        if (rewardTick >= 6) {
            fadingOut = true;
            int row = rewardRow;
            text("\u6218\u6597\u80dc\u5229", 120, 108, Graphics.TOP | Graphics.HCENTER, 16636731);   // 战斗胜利
            text(DataTable.labels[row], 120, 130, Graphics.TOP | Graphics.HCENTER, 16777215);
            text(stat("\u751f\u547d\u635f\u5931 ", rewardDamage), 120, 150, Graphics.TOP | Graphics.HCENTER, 16777215); // 生命损失
            text(stat("\u7ecf\u9a8c +", DataTable.monsterExp[row] * (doubleExp ? 2 : 1)), 120, 170,
                    Graphics.TOP | Graphics.HCENTER, 16777215);                                      // 经验
            text(stat("\u91d1\u94b1 +", DataTable.monsterGold[row]), 120, 190,
                    Graphics.TOP | Graphics.HCENTER, 16777215);                                      // 金钱
        }
        rewardTick++;
    }

    /** Adds the gold and experience of the beaten monster (row == sprite slot). */
    public void applyReward() {
        int row = rewardRow;
        GameMain.showMessage(stat("\u751f\u547d\u635f\u5931", rewardDamage));   // 生命损失
        int exp = DataTable.monsterExp[row] * (doubleExp ? 2 : 1);
        GameMain.showMessage(stat("\u7ecf\u9a8c+", exp));
        GameMain.experience += exp;
        GameMain.showMessage(stat("\u91d1\u94b1+", DataTable.monsterGold[row]));
        GameMain.gold += DataTable.monsterGold[row];
    }

    /** Attack/defense number of the battle scene, right-aligned at x, at most digits digits. */
    public static void drawStatValue(Graphics g, int value, int x, int y, int digits) {
        int max = 1;
        for (int i = 0; i < digits; i++) {
            max *= 10;
        }
        if (value < 0) {
            value = 0;
        }
        if (value >= max) {
            value = max - 1;
        }
        BattleScene.drawNumber(PanelSet.dialogPanel.getFrameImage(54), x, y, value, 24, 10);
    }

    // ── Save / load (RecordStore) ─────────────────────────────────────────────

    /** Writes the whole game to the record store; true when it was written. */
    public boolean saveGame() {
        GameMain m = Game.main;
        if (m.mapView == null || GameMain.hero == null) {
            return false;
        }
        try {
            if (GameMain.floor <= 31) {
                Game.storeFloorState(0, GameMain.floor);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SAVE_VERSION);
            out.writeInt(GameMain.floor);
            out.writeInt(GameMain.hero.gridX);
            out.writeInt(GameMain.hero.gridY);
            out.writeInt(Hero.direction);
            out.writeBoolean(GameMain.flying);
            out.writeInt(GameMain.currentMode);
            int[] stats = {
                GameMain.life, GameMain.attack, GameMain.defense, GameMain.gold, GameMain.experience,
                GameMain.artifacts, GameMain.gemCount, GameMain.stepCount,
                GameMain.yellowKeys, GameMain.blueKeys, GameMain.redKeys
            };
            for (int i = 0; i < stats.length; i++) {
                out.writeInt(stats[i]);
            }
            out.writeBoolean(GameMain.skillOneUnlocked);
            out.writeBoolean(GameMain.skillTwoUnlocked);
            out.writeBoolean(GameMain.teleportUnlocked);
            out.writeBoolean(GameMain.flyUnlocked);
            out.writeBoolean(GameMain.itemUnlocked);
            out.writeShort(Game.flags.length);
            for (int i = 0; i < Game.flags.length; i++) {
                out.writeBoolean(Game.flags[i]);
            }
            out.writeInt(maxFloor);
            out.writeBoolean(doubleExp);
            out.writeBoolean(AppConfig.paidFlag);
            out.writeBoolean(Game.unlockEnabled);
            out.writeBoolean(m.showEffect);
            out.writeInt(playTime());
            out.writeShort(Game.floorCells.length);
            for (int f = 0; f < Game.floorCells.length; f++) {
                writeCells(out, Game.floorCells[f]);
            }
            writeCells(out, m.mapView.data.cellAttrA);
            // The prologue floors 32-34 keep their state as MapObject snapshots, not in Game.floorCells.
            for (int f = 0; f < 3; f++) {
                out.writeBoolean(m.floorVisited[f]);
                writeObjects(out, f == 0 ? m.floor32Objects : f == 1 ? m.floor33Objects : m.floor34Objects);
            }
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void writeCells(DataOutputStream out, int[] cells) throws java.io.IOException {
        if (cells == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(cells.length);
        for (int i = 0; i < cells.length; i++) {
            out.writeShort(cells[i]);
        }
    }

    private static int[] readCells(DataInputStream in) throws java.io.IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        int[] cells = new int[n];
        for (int i = 0; i < n; i++) {
            cells[i] = in.readShort();
        }
        return cells;
    }

    private static void writeObjects(DataOutputStream out, MapObject[] objects) throws java.io.IOException {
        out.writeInt(objects == null ? -1 : objects.length);
        for (int i = 0; objects != null && i < objects.length; i++) {
            MapObject mo = objects[i] == null ? new MapObject() : objects[i];
            out.writeShort(mo.type);
            out.writeShort(mo.cellX);
            out.writeShort(mo.cellY);
        }
    }

    private static MapObject[] readObjects(DataInputStream in) throws java.io.IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        MapObject[] objects = new MapObject[n];
        for (int i = 0; i < n; i++) {
            objects[i] = new MapObject();
            objects[i].type = in.readShort();
            objects[i].cellX = in.readShort();
            objects[i].cellY = in.readShort();
        }
        return objects;
    }

    /** The saved record, or null when there is none. */
    private static byte[] readRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Reads the saved game back and puts the hero where it was; false when there is none. */
    public boolean loadGame() {
        byte[] data = readRecord();
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            if (in.readInt() != SAVE_VERSION) {
                return false;
            }
            GameMain m = Game.main;
            // Clears the prologue floor snapshots and every skill before the saved values return.
            m.resetGame(false);
            int floor = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            int dir = in.readInt();
            GameMain.flying = in.readBoolean();
            GameMain.currentMode = in.readInt();
            GameMain.life = in.readInt();
            GameMain.attack = in.readInt();
            GameMain.defense = in.readInt();
            GameMain.gold = in.readInt();
            GameMain.experience = in.readInt();
            GameMain.artifacts = in.readInt();
            GameMain.gemCount = in.readInt();
            GameMain.stepCount = in.readInt();
            GameMain.yellowKeys = in.readInt();
            GameMain.blueKeys = in.readInt();
            GameMain.redKeys = in.readInt();
            GameMain.skillOneUnlocked = in.readBoolean();
            GameMain.skillTwoUnlocked = in.readBoolean();
            GameMain.teleportUnlocked = in.readBoolean();
            GameMain.flyUnlocked = in.readBoolean();
            GameMain.itemUnlocked = in.readBoolean();
            int n = in.readShort();
            for (int i = 0; i < n; i++) {
                boolean b = in.readBoolean();
                if (i < Game.flags.length) {
                    Game.flags[i] = b;
                }
            }
            maxFloor = in.readInt();
            // Purchases stay bought: a save made before one does not take it back.
            doubleExp |= in.readBoolean();
            AppConfig.paidFlag |= in.readBoolean();
            Game.unlockEnabled |= in.readBoolean();
            GameMain.flyUnlocked |= Game.unlockEnabled;
            m.showEffect = in.readBoolean();
            playSeconds = in.readInt();
            sessionStart = System.currentTimeMillis();
            n = in.readShort();
            for (int f = 0; f < n; f++) {
                int[] cells = readCells(in);
                if (f < Game.floorCells.length) {
                    Game.floorCells[f] = cells;
                }
            }
            int[] current = readCells(in);
            boolean[] visited = new boolean[3];
            MapObject[][] snapshots = new MapObject[3][];
            for (int f = 0; f < 3; f++) {
                visited[f] = in.readBoolean();
                snapshots[f] = readObjects(in);
            }
            in.close();

            GameMain.pendingScene = GameMain.currentMode;
            GameMain.hasPendingScene = false;
            if (m.mapView != null) {
                m.releaseSprites();
            }
            GameMain.floor = floor;
            m.initFloor(true);
            m.floorVisited = visited;
            m.floor32Objects = snapshots[0];
            m.floor33Objects = snapshots[1];
            m.floor34Objects = snapshots[2];
            int[] cells = m.mapView.data.cellAttrA;
            if (current != null && current.length == cells.length) {
                System.arraycopy(current, 0, cells, 0, cells.length);
            }
            GameMain.hero.setPosition(x, y);
            Hero.direction = dir;
            Hero.refreshAnim();
            m.mapView.scrollHorizontal(GameMain.hero.pixelX - 120 - m.mapView.getScrollX());
            m.mapView.scrollVertical(GameMain.hero.pixelY - 200 - m.mapView.getScrollY());
            m.queueScene(1);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
