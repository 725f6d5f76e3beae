/*
 * Holds a selection's start line, offset, length, text and index. reset returns it to empty: no
 * text, -1 for line and index, and zero offset and length.
 */
package unnamed;

public final class SelectionState
{
    public int startLine;
    public int startOffset;
    public int length;
    public String text;
    public int index;
    
    public SelectionState(final ListMenu listMenu) {
        this.text = null;
        this.reset();
    }
    
    public final void reset() {
        if (this.text != null) {
            this.text = null;
        }
        this.startLine = -1;
        this.index = -1;
        this.startOffset = 0;
        this.length = 0;
    }
}
