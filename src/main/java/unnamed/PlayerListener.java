/*
 * Callback for player events: the player, an event name and optional data.
 */
package unnamed;

public interface PlayerListener
{
    void playerUpdate(Player player, String event, Object data);
}
