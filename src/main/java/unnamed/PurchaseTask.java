package unnamed;

/**
 * Buys offer i of GameConfig by SMS on its own thread: smsPriceLevels[i] messages of
 * smsCommands[i] to the JAD service number (else smsNumbers[i]). The purchase page (scene 98)
 * shows sendingStatus while it runs and then the result; the page applies a paid offer.
 */
public final class PurchaseTask implements Runnable, ActionHandler {
    public static boolean isRunning;
    /** Offer being bought or last bought. */
    public static int offer;
    /** 0 while running, 1 paid, 2 not paid. */
    public static int result;

    private int sent;

    /** Starts buying offer i and opens the purchase page on it. */
    public static void start(int i) {
        // An offer bought already (see Game.isKeyHeld) is not sent again.
        if (isRunning || !Game.canvas.isKeyHeld(i)) {
            return;
        }
        isRunning = true;
        offer = i;
        result = 0;
        if (GameMain.scene != 98) {
            MenuScreen.maxFloorPerPage = i;
            Game.main.queueScene(98);
        }
        new Thread(new PurchaseTask()).start();
    }

    public void run() {
        int i = offer;
        boolean ok = false;
        try {
            NetConfigReader sender = new NetConfigReader(this);
            sender.readAppProperties(Game.midlet);
            String number = sender.address != null ? sender.address : GameConfig.smsNumbers[i];
            String command = GameConfig.smsCommands[i];
            if (sender.text != null) {
                command = replace(command, "APP_ID", sender.text);
            }
            command = replace(replace(command, "CHECK_CODE", GameConfig.stageCodes[i]), "CHANNEL_ID", GameConfig.channelCode);
            String price = GameConfig.smsPriceSteps[i] + "\u5143";
            sender.recordEvent(GameConfig.stageIds[i], price);
            int count = GameConfig.smsPriceLevels[i];
            for (int n = 0; n < count && sent == n; n++) {
                sender.send(n, number, command);
            }
            ok = sent == count;
            sender.recordEventCode(ok ? 0 : -1, GameConfig.stageIds[i], price);
        } catch (Exception e) {
            ok = false;
        }
        result = ok ? 1 : 2;
        isRunning = false;
    }

    public void onAction(int id, boolean ok) {
        if (ok) {
            sent++;
        }
    }

    /** The effect of a paid offer. */
    public static void apply(int i) {
        switch (i) {
            case 0:
                AppConfig.paidFlag = true;
                break;
            case 1:
                Game.unlockEnabled = true;
                GameMain.flyUnlocked = true;
                break;
            case 2:
                MenuScreen.doubleExp = true;
                break;
            default:
                GameMain.artifacts += 500;
                break;
        }
    }

    private static String replace(String s, String key, String value) {
        int at = s.indexOf(key);
        return at < 0 ? s : s.substring(0, at) + value + s.substring(at + key.length());
    }
}
