/*
 * One score row: a name, emptied by clear, and its points.
 */
package unnamed;

public final class ScoreEntry
{
    public String playerName = "";
    public int points;

    public final void clear() {
        this.playerName = "";
        this.points = 0;
    }
}
