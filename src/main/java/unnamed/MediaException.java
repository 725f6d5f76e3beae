/*
 * Checked exception carrying a message, thrown by player start and stop.
 */
package unnamed;

public class MediaException extends Exception
{
    public MediaException(final String message) {
        super(message);
    }
}
