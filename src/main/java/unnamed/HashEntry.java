/*
 * Singly linked chain node pairing an int key with a value.
 */
package unnamed;

public final class HashEntry {

  public int key;
  public Object value;
  public HashEntry next;
}
