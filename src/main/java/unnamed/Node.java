/*
 * Linked-list entry holding an int key, an object value and the next entry.
 */
package unnamed;

public final class Node
{

    public Node()
    {
    }
    public Object value;

    public int key;

    public Node next;
}
