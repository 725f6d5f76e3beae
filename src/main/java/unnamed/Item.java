/*
 * Holds a menu's selection, count and resource ids. The value -1 marks an unset id, or that no
 * choice is pending.
 */
package unnamed;

/** Per-menu state of a ListMenu. */
public final class Item
{
    public int count;
    public int titleId;
    public int iconId;
    public int extraId;
    public int scenePercent;
    public int sceneOptionId;
    public int selected;
    public int pending;

    public Item(final ListMenu menu) {
        this.reset();
    }

    /**
     * Back to no entries, the first entry selected, nothing pending and every id unset.
     */
    public final void reset() {
        this.selected = 0;
        this.pending = -1;
        this.titleId = -1;
        this.iconId = -1;
        this.extraId = -1;
        this.scenePercent = -1;
        this.sceneOptionId = -1;
        this.count = 0;
    }
}
