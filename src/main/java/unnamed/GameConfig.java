/*
 * Holds static text and number tables for the title screens, the SMS payment flow, help texts and
 * stage codes. The payment-related arrays, helpTexts, stageCodes and stageIds each hold four
 * entries, matching smsCount.
 */
package unnamed;

public final class GameConfig {

    /**
     * Three title screens of three lines each.
     */
    public static String[][] titleLines = {
            {"辉煌数十年的格", "斗游戏始祖官方", "正版火热来袭！"},
            {"愤怒小鸟华丽", "变身QQ企鹅！", "正式登陆QQ游戏"},
            {"哆啦A梦古巴比", "伦探险！神奇道", "具对抗终极邪恶"}
    };

    public static String[] sendingStatus = {"发送中", "发送中", "发送中", "发送中"};

    /**
     * All four entries hold the same success message, and payFailMessages likewise repeats one
     * retry prompt.
     */
    public static String[] paySuccessMessages = new String[] {
            "恭喜，您已成功付费，付费结果已保存！",
            "恭喜，您已成功付费，付费结果已保存！",
            "恭喜，您已成功付费，付费结果已保存！",
            "恭喜，您已成功付费，付费结果已保存！"
    };

    public static String[] payFailMessages = new String[] {
            "很遗憾，付费失败！是否重试？", "很遗憾，付费失败！是否重试？",
            "很遗憾，付费失败！是否重试？", "很遗憾，付费失败！是否重试？"
    };

    public static String[] smsNumbers = new String[] {
            "10600000000000",
            "10600000000000",
            "10600000000000",
            "10600000000000"
    };

    /**
     * Comma-separated command templates in which only the third field differs between entries.
     */
    public static String[] smsCommands = new String[] {
            "YX,APP_ID,4,CHECK_CODE,CHANNEL_ID",

            "YX,APP_ID,3,CHECK_CODE,CHANNEL_ID",

            "YX,APP_ID,1,CHECK_CODE,CHANNEL_ID",

            "YX,APP_ID,2,CHECK_CODE,CHANNEL_ID"
    };

    public static int[] smsPriceSteps = new int[] {4, 2, 2, 2};

    public static int[] smsPriceLevels = new int[] {2, 1, 1, 1};

    /**
     * Only the last of the four entries is false.
     */
    public static boolean[] smsFlags = new boolean[] {
                    true, true, true, false
    };

    /**
     * Kept equal to the four-entry length of the SMS arrays above.
     */
    public static int smsCount = 4;

    public static String[] helpTexts = {
            "莱恩能救出恋人萨琳娜吗？突现人间的魔塔隐藏有什么秘密？是否激活正式版游戏，继续冒险旅程？",
            "开启技能恶魔之翼。展开魔之翅膀，不受阻隔的闯荡魔塔世界。",
            "开启双倍经验功能。每次打怪都能获取双倍经验。让你闯荡魔塔，事半功倍。",
            "获得500徽章。可用来在便捷商店购买魔神套装或换取金币。"
    };

    public static String channelCode = "64";

    public static String channelVersion = "112";

    public static String processId = "Z600";

    public static String[] stageCodes = {"01", "03", "13", "06"};

    public static String[] stageIds = {"01", "02", "03", "04"};

    public static String[][] gameTitles = {
            {"双截龙II", "双截龙II"},
            {"愤怒的企鹅2", "愤怒的企鹅2"},
            {"哆啦A梦-道具大作战", "道具大作战"}
    };

    public static boolean debugEnabled = true;

}
