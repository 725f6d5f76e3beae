/*
 * Maps int keys to objects by separate chaining: a key's bucket is its value with the sign bit
 * cleared, modulo the table length, and each bucket is a singly linked list of Node with new nodes
 * pushed at the head. put grows the table to twice its size plus one once count reaches three
 * quarters of the capacity, and get walks a single chain; nothing is ever removed.
 */
package unnamed;

public final class IntHashMap {
  private int count;
  private Node[] buckets;
  private int threshold;
  
  public IntHashMap(int initialCapacity)
    {
      // Capacity is at least 1 so the modulo never divides by zero; capacity 16 gives threshold
      // 12, and capacity 1 gives 0, so the first insert grows the table to 3.
      int cap = Math.max(1, initialCapacity);
      buckets = new Node[cap];
      threshold = (cap * 3 >> 2);
    }

	/**
	 * Moves the existing nodes into the larger table, relinking each one at the head of its new
	 * chain without creating new nodes.
	 */
	private void rehash() {
	    int oldCap = buckets.length;
	    Node[] oldData = buckets;
	    
	    int newCapacity = oldCap * 2 + 1;
	    Node[] newData = new Node[newCapacity];
	    threshold = (newCapacity * 3) >> 2;
	    buckets = newData;
	    
	    while (oldCap-- > 0)
	    {	  	        
	        Node next;
	        for (Node node = oldData[oldCap]; node != null; node = next)
	        {
	            next = node.next;
	            
	            // The mask keeps the index non-negative for negative keys: -1 becomes 2147483647
	            // before the modulo.
	            int newIndex = (node.key & 0x7FFFFFFF) % newCapacity;
	            node.next = newData[newIndex];
	            newData[newIndex] = node;
	        }
	    }
	}

	public final Object put(int key, Object value) {
	    Node[] data = buckets;
	    int index = (key & 0x7FFFFFFF) % data.length;
	    
	    for (Node node = data[index]; node != null; node = node.next)
	    {
	        if (node.key != key) 
	        	continue;
	        Object ret = node.value;
	        node.value = value;
	        return ret;
	    }
        
	    // The capacity check runs only for keys not already present; after growing, put retries so
	    // that the index is recomputed against the new table.
	    if (count >= threshold)
	    {	      
	      rehash();
	      return put(key, value);
	    }
	    
	    Node entry = new Node();
	    entry.key = key;
	    entry.value = value;
	    entry.next = data[index];
	    data[index] = entry;
	    count += 1;
	    return null;
	  }
  
  /**
   * Returns null both for a missing key and for a key stored with a null value.
   */
  public final Object get(int key)
  {
    Node[] data = buckets;
    for (Node node = data[((key & 0x7FFFFFFF) % data.length)]; node != null; node = node.next) {
      if (node.key != key) {
        continue;
      }
      return node.value;
    }
    return null;
  }
}
