/*
 * Contract for a sound player: state query, start, stop, close, level and tasks.
 */
package unnamed;

public interface Player
{
    int getState();

    void start() throws MediaException;

    void stop() throws MediaException;

    void close();

    void setLevel(int count);

    long runTask(long time) throws MediaException;
}
