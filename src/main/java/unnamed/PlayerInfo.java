package unnamed;

/**
 * The logged-in player as the game server reports it (player tag).
 */
public final class PlayerInfo {
    public String userId;
    public String userName;
    public int points;
    public int coins;
    public int gems;
    /** 0 plain upload, 1 upload against the challenge of ExchangeInfo. */
    public int challengeMode;
}
