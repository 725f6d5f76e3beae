/*
 * Runs a vertical menu system. A pool of SelectionState slots holds label string ids and per-entry
 * targets, one Item per menu id holds its selection, count, title and soft-key data, and a window
 * of up to 8 rows maps each row to a slot. allocate must run before any other public method,
 * because the arrays and scroll bounds stay null until it does. setEntriesWithIcons loads labels,
 * layout and setEntries compute row positions from lineHeight and screen size, moveUp and moveDown
 * shift the selection and window, and paint or paintItem draw the current menu.
 */
package unnamed;

public final class ListMenu {

  public int slotCount;
  public int itemCount;
  public GameEngine parent;
  public GameCanvas canvas;
  public SelectionState[] slots;
  public Item[] items;
  public int visibleCount;
  /**
   * visibleIndices[row] is the slot shown at that row, or -1 for none; cursorPositions[row].y is
   * the y at which that row is drawn.
   */
  public int[] visibleIndices;
  public Point[] cursorPositions;
  /**
   * Menu area computed by layout; setEntries offsets rows by its x and y, and paint and paintItem
   * overwrite its y with 30.
   */
  public Bounds scroll;
  public int mode;
  public int maxVisible;
  /**
   * Right shift applied to spacing to get the gap between rows in layout: 1 halves it on screens
   * taller than 220 pixels, and 2 quarters it otherwise.
   */
  public int lineShift;
  public static int titleY;
  public static int titleHeight;
  /**
   * Loaded by the first instance and then reused by all later ones.
   */
  public static GameImage borderImage;
  public static GameImage selectorImage;
  public static int markerSize;


  public ListMenu(GameEngine parent) {
    canvas = GameCanvas.instance;
    this.parent = parent;
    slots = null;
    items = null;
    visibleIndices = null;
    cursorPositions = null;
    mode = 0;
    maxVisible = 8;
    if (borderImage == null) {
        borderImage = RpResources.getImage(4099);
    }
    if (selectorImage == null) {
        selectorImage = RpResources.getImage(4098);
    }
    if (GameEngine.screenHeight > 220) {
        lineShift = 1;
    } else {
        lineShift = 2;
    }
    reset();
    markerSize = 5;
  }

  /**
   * Requires allocate to have run. It resets all maxVisible rows, so maxVisible must not exceed
   * the 8 allocated entries, which setMaxVisible enforces.
   */
  private void clearVisible() {
    for (int i = maxVisible - 1; i >= 0; --i) {
      visibleIndices[i] = -1;
      cursorPositions[i].set(-1, -1);
    }
    visibleCount = 0;
  }

  /**
   * Maps row i to slot i for the first min(maxVisible, slotCount) rows and leaves any later rows
   * as they were.
   */
  private void fillVisible() {
    for (int i = 0; i < maxVisible && i < slotCount; ++i) {
      visibleIndices[i] = i;
    }
  }

  /**
   * Walks the arrays using the old maxVisible, slotCount and itemCount, so allocate calls it
   * before overwriting those counts.
   */
  private void destroy() {
    if (visibleIndices != null) {
      visibleIndices = null;
    }
    if (cursorPositions != null) {
      for (int i = maxVisible - 1; i >= 0; --i) {
        cursorPositions[i] = null;
      }
      cursorPositions = null;
    }
    if (slots != null) {
      for (int i = slotCount - 1; i >= 0; --i) {
        if (slots[i] != null) {
          slots[i] = null;
        }
      }
      slots = null;
    }
    if (items != null) {
      for (int i = itemCount - 1; i >= 0; --i) {
        if (items[i] != null) {
          items[i] = null;
        }
      }
      items = null;
    }
  }

  /**
   * From the constructor every array is still null, so it only zeroes visibleCount; after allocate
   * it also resets each slot and item, which then must all be non-null.
   */
  private void reset() {
    if (visibleIndices != null) {
      clearVisible();
    }
    visibleCount = 0;
    if (slots != null) {
      for (int i = slotCount - 1; i >= 0; --i) {
        slots[i].reset();
      }
    }
    if (items != null) {
      for (int i = itemCount - 1; i >= 0; --i) {
        items[i].reset();
      }
    }
  }

  /**
   * A zero count for either argument returns without touching the existing arrays. Otherwise
   * everything is rebuilt with 8 rows, and GameCanvas.slotY is replaced by a fresh 8-entry array
   * that setEntries fills.
   */
  public final void allocate(int slotCount, int itemCount) {
    if (slotCount == 0 || itemCount == 0) {
      return;
    }
    destroy();
    scroll = new Bounds();
    maxVisible = 8;
    visibleIndices = new int[maxVisible];
    cursorPositions = new Point[maxVisible];
    GameCanvas.slotY = new int[maxVisible];
    for (int i = maxVisible - 1; i >= 0; --i) {
      cursorPositions[i] = new Point();
    }
    this.slotCount = slotCount;
    slots = new SelectionState[slotCount];
    for (int i = slotCount - 1; i >= 0; --i) {
      slots[i] = new SelectionState(this);
    }
    this.itemCount = itemCount;
    items = new Item[itemCount];
    for (int i = itemCount - 1; i >= 0; --i) {
      items[i] = new Item(this);
    }
    reset();
  }

  
  /**
   * Positions rows only in mode 0, stepping y by 7/4 of spacing using shifts. With lineHeight 13,
   * spacing is 14, the first row sits at scroll.y + 3 and each next row 7 + 3 + 14 = 24 lower.
   * Entries marked -1 in entryIds are subtracted from both the item count and visibleCount.
   */
  public final void setEntries(int itemIndex, int[] entryIds, int entryCount) {
    fillVisible();
    items[itemIndex].count = entryCount;
    // The clamp comes after the item has taken the full count, so the item can report more entries
    // than the at most maxVisible rows that get positioned.
    if (entryCount > maxVisible) {
      entryCount = maxVisible;
    }
    if (itemIndex < 0 || itemIndex >= itemCount) {
      return;
    }
    if (entryCount <= 0 || entryCount > slotCount) {
      return;
    }
    // Rounds lineHeight up to an even number: 13 gives 14.
    int spacing = parent.lineHeight + (parent.lineHeight % 2 != 0 ? 1 : 0);
    int hiddenCount = 0;
    if (entryIds != null) {
      int i = 0;
      // Only the first entryCount ids are scanned, after the clamp, and a null entryIds hides
      // nothing.
      while (i < entryCount) {
        if (entryIds[i] == -1) {
            ++hiddenCount;
        }
        ++i;
      }
    }
    final int shownCount = entryCount - hiddenCount;
    items[itemIndex].count -= hiddenCount;
    switch (mode) {
      case 0: {
        visibleCount = shownCount;
        int i = 0;
        int x = parent.screenWidth - 30 + scroll.x;
        int y = (spacing >> 2) + scroll.y;
        while (i < shownCount) {
          // startOffset and length hold each row's x and y here; the y is also copied to
          // GameCanvas.slotY and to cursorPositions, which the paint methods read.
          slots[i].startOffset = x;
          slots[i].length = y;
          GameCanvas.listX = parent.screenWidth >> 2;
          GameCanvas.slotY[i] = slots[i].length;
          cursorPositions[i].y = slots[i].length;
          y += (spacing >> 1) + (spacing >> 2) + spacing;
          ++i;
        }
        break;
      }
    }
  }

  /**
   * Packs the non-hidden ids into consecutive slots. A null labelIds marks every slot as -2, which
   * means empty.
   */
  public final void setEntriesWithIcons(int itemIndex, int[] labelIds, int[] targetIds, int titleIndex, int titleStringIdx, int entryCount, int defaultTarget, int extraTarget, int scenePercent, int sceneOptionId) {
    if (itemIndex < 0 || itemIndex >= itemCount) {
      return;
    }
    // Every slot is reset before loading, so a slot whose entry has no matching targetIds element
    // keeps what SelectionState.reset leaves.
    clearVisible();
    for (int i = 0; i < slotCount; ++i) {
      slots[i].reset();
    }
    items[itemIndex].titleId = titleIndex;
    items[itemIndex].scenePercent = scenePercent;
    items[itemIndex].sceneOptionId = sceneOptionId;
    int hiddenCount = 0;
    if (labelIds != null) {
      int slot = 0;
      // Example: labelIds {5, -1, 7} puts 5 in slot 0 and 7 in slot 1, and the item count becomes
      // 3 - 1 = 2.
      for (int i = 0; i < entryCount; ++i) {
          if (labelIds[i] != -1) {
            slots[slot].startLine = labelIds[i];
            if (targetIds != null && i < targetIds.length) {
              slots[slot].index = targetIds[i];
            }
            ++slot;
            // Once past the last slot the index sticks there, so further ids overwrite the last
            // slot instead of running off the array.
            if (slot >= slots.length) {
                slot = slots.length - 1;
            }
          } else {
              ++hiddenCount;
        }
      }
    } else {
      for (int i = slotCount - 1; i >= 0; --i) {
        slots[i].startLine = -2;
      }
    }
    if (labelIds != null) {
      items[itemIndex].count = entryCount - hiddenCount;
    } else {
      items[itemIndex].count = 0;
    }
    // The selection is kept across refreshes only while it stays within the new shown count.
    if (items[itemIndex].selected < 0 || items[itemIndex].selected >= items[itemIndex].count) {
      items[itemIndex].selected = 0;
    }
    items[itemIndex].iconId = defaultTarget;
    items[itemIndex].extraId = extraTarget;
  }


  /**
   * Sizes the scroll area for count rows, capped at maxVisible, and centers it vertically. Example
   * with lineHeight 13, lineShift 1 and 3 rows: spacing 14, gap 7, height 2 * 7 + 14 + 3 * 14 =
   * 70, limited to screenHeight minus a margin of 24; on a 220-pixel screen y is (220 - 70) >> 1 =
   * 75.
   */
  public final void layout(int count) {
    scroll.reset();
    if (count > maxVisible) {
      count = maxVisible;
    }
    int spacing = parent.lineHeight + (parent.lineHeight % 2 != 0 ? 1 : 0);
    int gap = spacing >> lineShift;
    // Height kept outside the menu: lineHeight rounded down to even, then doubled.
    int margin = (parent.lineHeight % 2 != 0 ? parent.lineHeight - 1 : parent.lineHeight) * 2;
    if (margin % 2 != 0) {
        --margin;
    }
    scroll.x = 0;
    scroll.width = parent.screenWidth;
    scroll.height = (count - 1) * gap + (spacing + count * spacing);
    if (scroll.height > parent.screenHeight - margin) {
      scroll.height = parent.screenHeight - margin;
    }
    if (scroll.height % 2 != 0) {
        --scroll.height;
    }
    // Shift binds looser than minus, so this is (screenHeight - height) / 2.
    scroll.y = parent.screenHeight - scroll.height >> 1;
  }
  /**
   * Menu 1 ignores navigation while there are no high scores, and any mode but 0 ignores it as
   * well. Moving past the last entry wraps the selection to 0 and returns the window to the top.
   */
  public final void moveDown(int menuId) {
    if (menuId == 1 && !GameEngine.highScores.hasScores()) {
      return;
    }
    if (mode != 0) {
        return;
    }
    if (items[menuId].selected < -1 + items[menuId].count) {
      ++items[menuId].selected;
      // When the selection passes the last shown row, the window slides so the selection becomes
      // the bottom row: with visibleCount 4 and selection 4, first is 1 and the four shown rows
      // hold slots 1 to 4.
      if (items[menuId].selected > visibleIndices[visibleCount - 1]) {
        final int first = items[menuId].selected - (visibleCount - 1);
        for (int i = 0; i < maxVisible; ++i) {
          if (first + i < items[menuId].count) {
            visibleIndices[i] = first + i;
          } else {
            visibleIndices[i] = -1;
          }
        }
      }
    } else {
      items[menuId].selected = 0;
      // With no entries the wrap leaves the window as it was.
      if (items[menuId].count > 0) {
         fillVisible();
      }
    }
  }

  /**
   * Same guards as moveDown. Going above entry 0 wraps to the last entry only when there is more
   * than one entry.
   */
  public final void moveUp(final int menuId) {
    if (menuId == 1 && !GameEngine.highScores.hasScores()) {
      return;
    }
    if (mode != 0) {
        return;
    }
    if (items[menuId].selected > 0) {
      --items[menuId].selected;
      // Scrolling up puts the new selection in the top row.
      if (items[menuId].selected < visibleIndices[0]) {
        final int first = items[menuId].selected;
        for (int i = 0; i < maxVisible; ++i) {
          if (first + i < items[menuId].count) {
            visibleIndices[i] = first + i;
          } else {
            visibleIndices[i] = -1;
          }
        }
      }
    } else if (items[menuId].count > 1) {
      items[menuId].selected = items[menuId].count - 1;
      // Wrapping to the end refills all maxVisible rows backward from the last entry: with 10
      // entries and 8 rows, rows 0 to 7 get slots 2 to 9.
      if (items[menuId].selected > visibleCount - 1) {
        final int last = items[menuId].selected;
        for (int i = maxVisible - 1, index = last; i >= 0; --i, --index) {
          visibleIndices[i] = index;
        }
      }
    }
  }

  /**
   * Agrees with getIcon: true exactly when getIcon would return something other than -1.
   */
  public final boolean hasSecondary(int menuId) {
    return slots[items[menuId].selected].index != -1 || items[menuId].iconId != -1;
  }

  public final boolean hasExtra(int menuId) {
    return items[menuId].extraId != -1;
  }

  /**
   * The selected slot's own target takes priority over the menu-wide iconId; the result is -1 when
   * neither is set.
   */
  public final int getIcon(int menuId) {
    return slots[items[menuId].selected].index != -1 ? slots[items[menuId].selected].index : (items[menuId].iconId != -1 ? items[menuId].iconId : -1);
  }

  public final int getExtra(int menuId) {
    return items[menuId].extraId != -1 ? items[menuId].extraId : -1;
  }

  /**
   * Larger values are ignored because the row arrays hold 8 entries; allocate sets this back to 8.
   */
  public final void setMaxVisible(int count) {
    if (count <= 8) {
      maxVisible = count;
    }
  }

  /**
   * Only 0 and 1 are accepted; navigation and row positioning run only in mode 0.
   */
  public final void setMode(int newMode) {
    if (newMode >= 2 || newMode < 0) {
        return;
    }
    mode = newMode;
  }

  /**
   * Draws a black background and a one-pixel line near the top and bottom, each made by clipping
   * borderImage to a 1-pixel strip. It then draws menu-specific content and finally the soft keys
   * from the item's scene data. Menu 2 draws its title and the renderer's centered content, menus
   * 1 and 3 a panel with the text block, and every other id the list rows.
   */
  public final void paint(GraphicsContext g, int menuId) {
    if (menuId == -1) {
      return;
    }
    g.setColor(0x0);
    g.fillRect(0, 0, parent.screenWidth, parent.screenHeight);
    g.setClip(0, parent.lineHeight + 1, parent.screenWidth, 1);
    GameCanvas2.drawImageAligned(g, borderImage, 0, parent.lineHeight, 20);
    g.setClip(0, parent.screenHeight - parent.lineHeight, parent.screenWidth, 1);
    GameCanvas2.drawImageAligned(g, borderImage, 0, parent.screenHeight - parent.lineHeight - 1, 20);
    g.setClip(0, 0, parent.screenWidth, parent.screenHeight);
    if (menuId == 2) {
        // Fixes the content top for this menu, overriding whatever layout set.
        scroll.y = 30;
      if (items[menuId].titleId != -1) {
        GameCanvas.splash.setGlyphs(GameCanvas.menuFrames);
        GameCanvas.splash.drawString(g, GameCanvas.strings.getString(items[menuId].titleId), parent.screenWidth >> 1, 8, 17);
      }
      canvas.renderer.drawCentered(g, scroll.y + (parent.lineHeight << 1) + 5, true);
      g.setClip(0, 0, parent.screenWidth, parent.screenHeight);
    } else if (menuId == 1 || menuId == 3) {
      parent.drawPanel(g, 0, titleY - markerSize - 2, parent.screenWidth, titleHeight + (markerSize << 2));
      GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
      GameCanvas.textBlock.drawText(g, markerSize, titleY + 5, 17);
    } else {
      GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
      GameCanvas.splash.getHeight();
      g.fillRect(0, 0, parent.screenWidth, parent.screenHeight);
      g.setClip(0, parent.lineHeight + 1, parent.screenWidth, 1);
      GameCanvas2.drawImageAligned(g, borderImage, 0, parent.lineHeight, 20);
      g.setClip(0, parent.screenHeight - parent.lineHeight, parent.screenWidth, 1);
      GameCanvas2.drawImageAligned(g, borderImage, 0, parent.screenHeight - parent.lineHeight - 1, 20);
      g.setClip(0, 0, parent.screenWidth, parent.screenHeight);
      // A slot 0 left at -2 with no text is the empty marker set by setEntriesWithIcons for null
      // labels, so no rows are drawn.
      int shown = visibleCount;
      if (slots[0].startLine == -2 && slots[0].text == null) {
         shown = 0;
      }
      // Drawing stops at the first row with no slot or with a slot whose label is -1, and rows
      // whose label is -2 are skipped.
      for (int row = 0; row < shown && visibleIndices[row] != -1 && slots[visibleIndices[row]].startLine != -1; ++row) {
         int slot = visibleIndices[row];
        GameCanvas.splash.setGlyphs(GameCanvas.menuFrames);
        if (slots[slot].startLine == -2 && slots[slot].text != null) {
          continue;
        }
        if (slots[slot].startLine == -1) {
            continue;
        }
        if (slots[slot].startLine == -2) continue;
        // The selection lines are drawn before the label, so the text lands on top of them.
        if (items[menuId].selected == slot) {
          g.setClip(0, cursorPositions[row].y - 5, parent.screenWidth, 1);
          GameCanvas2.drawImageAligned(g, borderImage, parent.screenWidth >> 1, cursorPositions[row].y - 5, 17);
          g.setClip(0, cursorPositions[row].y + parent.lineHeight - 8, parent.screenWidth, 1);
          GameCanvas2.drawImageAligned(g, borderImage, parent.screenWidth >> 1, cursorPositions[row].y + parent.lineHeight - 8, 17);
          g.setClip(0, 0, parent.screenWidth, parent.screenHeight);
        }
        final String label = GameCanvas.strings.getString(slots[slot].startLine);
        GameCanvas.splash.drawString(g, label, parent.screenWidth >> 1, cursorPositions[row].y, 17);
      }
    }

    parent.drawSoftKeys(items[menuId].scenePercent, items[menuId].sceneOptionId, g, true);
    g.setClip(0, 0, parent.screenWidth, parent.screenHeight);
  }

  /**
   * As in paint, menuId -1 draws nothing.
   */
  public final void paintItem(GraphicsContext g, int menuId) {
    if (menuId == -1) {
      return;
    }
    // The content top is fixed at 30 for every menu here, overriding layout.
    scroll.y = 30;
    if (items[menuId].titleId != -1) {
      g.setClip(0, 0, parent.screenWidth, parent.screenHeight);
      GameCanvas.splash.setGlyphs(GameCanvas.menuFrames);
      GameCanvas.splash.drawString(g, GameCanvas.strings.getString(items[menuId].titleId), parent.screenWidth >> 1, 8, 17);
    }
    // Menus 2, 3 and 11 draw the renderer's centered content, menus 4, 9 and 12 the text block,
    // and every other id the list rows.
    if (menuId == 2 || menuId == 3 || menuId == 11) {
      scroll.y = 30;
      canvas.renderer.drawCentered(g, scroll.y + (parent.lineHeight << 1) + 5, true);
      g.setClip(0, 0, parent.screenWidth, parent.screenHeight);
    } else if (menuId == 4 || menuId == 9 || menuId == 12) {
      GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
      GameCanvas.textBlock.drawText(g, 0, titleY, 17);
    } else {
      // Publishes the current selection to the parent before drawing.
      parent.menuStart = items[menuId].selected;
      int shown = visibleCount;
      if (slots[0].startLine == -2 && slots[0].text == null) {
         shown = 0;
      }
      for (int row = 0; row < shown && visibleIndices[row] != -1 && slots[visibleIndices[row]].startLine != -1; ++row) {
        int slot = visibleIndices[row];
        GameCanvas.splash.setGlyphs(GameCanvas.menuFrames);
        if (slots[slot].startLine == -2 && slots[slot].text != null) {
          continue;
        }
        if (slots[slot].startLine == -1) {
            continue;
        }
        if (slots[slot].startLine == -2) continue;
        final String label = GameCanvas.strings.getString(slots[slot].startLine);
        GameCanvas.splash.drawString(g, label, parent.screenWidth >> 1, cursorPositions[row].y, 17);
        // Here the label is drawn first, then the SceneScreen.backImage lines, then the label
        // again so it stays above the lines.
        if (items[menuId].selected == slot) {
          g.setClip(0, cursorPositions[row].y - 5, parent.screenWidth, 1);
          GameCanvas2.drawImageAligned(g, SceneScreen.backImage, parent.screenWidth >> 1, cursorPositions[row].y - 5, 17);
          g.setClip(0, cursorPositions[row].y + parent.lineHeight - 8, parent.screenWidth, 1);
          GameCanvas2.drawImageAligned(g, SceneScreen.backImage, parent.screenWidth >> 1, cursorPositions[row].y + parent.lineHeight - 8, 17);
          g.setClip(0, 0, parent.screenWidth, parent.screenHeight);
          GameCanvas.splash.drawString(g, label, parent.screenWidth >> 1, cursorPositions[row].y, 17);
        }
        if (menuId == 7 && slot == 1 && GameEngine.running) {
          // Shift binds looser than minus, so x is (screenWidth - image width) / 4, and y is a
          // quarter of the image height above the row.
          GameCanvas2.drawImageAligned(g, selectorImage, parent.screenWidth - selectorImage.getWidth() >> 2, cursorPositions[row].y - (selectorImage.getHeight() >> 2), 20);
        }
      }
    }
    parent.drawSoftKeys(items[menuId].scenePercent, items[menuId].sceneOptionId, g, true);
  }

}
