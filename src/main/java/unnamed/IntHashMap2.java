package unnamed;

/**
 * Open hashing table keyed by int; entries chain through HashEntry.next and there is no remove.
 */
public final class IntHashMap2 {

  private int count;
  private HashEntry[] buckets;
  private int threshold;


  public IntHashMap2(int initialCapacity) {
    // Ensure at least capacity 1
    initialCapacity = Math.max(1, initialCapacity);
    
    // Standard hash table initialization
    buckets = new HashEntry[initialCapacity];
    // Resize point is three quarters of capacity; for capacity 8 the threshold is 6.
    threshold = (initialCapacity * 3) >> 2;
  }

  /**
   * Grows to 2n+1 buckets, so 11 becomes 23, and relinks every existing entry in place.
   */
  private void rehash() {
    // Save old table state
    int oldCapacity = buckets.length;
    HashEntry[] oldTable = buckets;
    
    // Create new larger table (2x size + 1)
    int newCapacity = (oldCapacity * 2) + 1;
    HashEntry[] newTable = new HashEntry[newCapacity];
    
    // Update size threshold
    threshold = (newCapacity * 3) >> 2;
    
    // Assign the new table
    buckets = newTable;
    
    // Transfer entries from old table to new table
    for (int i = oldCapacity; i-- > 0; ) {
        // Process each hash chain in the old table
        HashEntry nextEntry;
        for (HashEntry entry = oldTable[i]; entry != null; entry = nextEntry) {
            HashEntry currentEntry = entry;
            nextEntry = entry.next;
            
            // Calculate new index with key masked to positive value
            int newIndex = (currentEntry.key & Integer.MAX_VALUE) % newCapacity;
            
            // Insert entry at the beginning of its new hash chain
            currentEntry.next = newTable[newIndex];
            newTable[newIndex] = currentEntry;
        }
    }
  }

  /**
   * Returns the previous value for an existing key, or null for a new key; a stored null value
   * reads the same as absent.
   */
  public final Object put(int key, Object value) {
    HashEntry[] table = buckets;
    
    // Calculate hash index
    int index = (key & Integer.MAX_VALUE) % table.length;
    HashEntry entry = table[index];

    // Check if key already exists
    Object previous;
    while (true) {
      if (entry == null) {
        // Check if we need to resize
        if (count >= threshold) {
          rehash();
          // After a resize, the local table copy is out of date, so the insert restarts against
          // the new buckets.
          previous = put(key, value);
          break;
        }

        // Create new entry
        entry = new HashEntry();
        entry.key = key;
        entry.value = value;
        entry.next = table[index];

        // Add entry to table
        table[index] = entry;
        count++;
        previous = null;
        break;
      }

      // Key exists - update value
      if (entry.key == key) {
        previous = entry.value;
        entry.value = value;
        break;
      }

      // Check next entry in chain
      entry = entry.next;
    }

    return previous;
  }

  /**
   * Returns null both for a missing key and for a key stored with a null value.
   */
  public final Object get(int key) {
    HashEntry[] table = buckets;
    HashEntry entry = table[(key & Integer.MAX_VALUE) % table.length];

    // Search for key in hash chain
    while (true) {
      if (entry == null) {
        return null;
      }

      // Return value if key found
      if (entry.key == key) {
        return entry.value;
      }

      entry = entry.next;
    }
  }
}
