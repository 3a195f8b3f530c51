package unnamed;

/**
 * The current challenge / exchange data of the game server (exchange tag).
 */
public final class ExchangeInfo {
    public String challengeId = "";
    public int challengeScore;
}
