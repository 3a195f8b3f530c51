package unnamed;

/**
 * The data the game server sent last (GameLauncher.core): player, exchange, rank list, forum line.
 */
public final class NetConfig {
    public static String forumInfo = "";

    PlayerInfo player;
    ExchangeInfo exchange;
    RankEntry[] ranks = new RankEntry[0];

    public final PlayerInfo getPlayerInfo() {
        return player;
    }

    public final ExchangeInfo getExchangeInfo() {
        return exchange;
    }

    public final RankEntry[] getRankList() {
        return ranks;
    }

    public final String getForumInfo() {
        return forumInfo;
    }
}
