package unnamed;

/**
 * One row of the rank list (rank tag).
 */
public final class RankEntry {
    public int rank;
    public String name;
    public int score;
}
