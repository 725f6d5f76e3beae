/*
 * Drives a fixed array of ActionSlot objects, of which at most one is active at a time. init must
 * run first, because every method does nothing while the array is null. Switching is deferred:
 * setPending records a target index and the next update performs the switch, and while a switch is
 * pending, key, resume and suspend calls are ignored. update is called each frame and does exactly
 * one of three jobs: the resumed handling, the pending switch, or the delay-timer check. The timer
 * keeps an absolute end time in milliseconds in delayEnd, and -1 means the timer is off.
 */
package unnamed;

public final class PlaybackController 
{
	private ActionSlot slots[] = null;

	private int activeIndex = -1;
	private int pendingIndex = -1;
	private boolean pendingRestart = false;
	private boolean resumed = false;
	private long delayEnd = -1;

	public PlaybackController() {
	}
	
	private void startTimer() {
		// The end time is absolute. With a delay of 500 started at time 1000, delayEnd is 1500.
		delayEnd = System.currentTimeMillis() + slots[activeIndex].settings.delay;
	}

	private void stopTimer() {
		delayEnd = -1;
	}

	// 重要方法:
	public final void setKeyFlag(final int key) {
		if (slots != null) {
			if (pendingIndex >= 0x0)
				return;
			if (activeIndex >= 0) {
				if (slots[activeIndex] != null) 
				{
					// Key codes count from 0x10, so key 0x10 sets bit 0 and key 0x12 sets bit 2.
					// Only keys 16 to 47 map to distinct bits, because Java takes int shift counts
					// modulo 32.
					slots[activeIndex].keyFlags |= (0x1 << ((key - (0x0010))));
					slots[activeIndex].onKeySet(key);
				}
			}
		}
	}

	public final void setSlot(final int index, final ActionSlot slot, final Callback callback) {
		if (slots == null) return;
		if (slot == null) return;
		if (index < 0x0) return;
		if (index >= slots.length) return;
		// A slot equal to the one already stored is left alone, so the callback is set only when a
		// slot is actually replaced.
		if (!slot.equals(slots[index])) {
			slots[index] = slot;
			if (callback != null) {
				slot.settings.setCallback(callback);
			}
		}
	}

	// This method should be called only once:
	public final void init(final int length, final Object game) {
		// Later calls do nothing even when given a different length. The controller and game are
		// stored statically on ActionSlot, so every slot shares them.
		if (slots == null) {
			ActionSlot.controller = this;
			ActionSlot.game = game;
			slots = new ActionSlot[length];
		}
	}

	public final int getActiveIndex() {
		if (slots != null) {
			if (activeIndex >= 0) {
				return activeIndex;
			}
		}
		return -1;
	}

	public final void setPending(final int index, final boolean toStart) 
	{
		// Overwrites any earlier request, so the last call made before update wins. toStart
		// decides whether the new slot is restarted and its timer armed.
		pendingIndex = index;
		pendingRestart = toStart;
	}
	public final void setPendingLoop(final int index, final boolean toStart) 
	{
		pendingIndex = index;
		pendingRestart = toStart;
	}
	/**
	 * 重大方法 Major Method
	 */
	public final void update(final GraphicsContext g) {
		if (slots != null) {
			// Handles only the active slot, and only when no switch is pending. Here
			// restartOnResume restarts the animation as well as the timer.
			if (resumed) {
				if (pendingIndex < 0x0) {
					if (activeIndex >= 0x0) {
						if (slots[activeIndex] != null) 
						{
							slots[activeIndex].resume(true);
							if (slots[activeIndex].settings.resetKeysOnStart) {
								slots[activeIndex].keyFlags = 0;
								slots[activeIndex].keysReset = true;
							}

							if (slots[activeIndex].settings.restartOnResume) {
								slots[activeIndex].restart(g);
								startTimer();
							}
						}
					}
				}
				resumed = false;
			}
			else if (pendingIndex >= 0) 
			// 切换到待定的槽
			{
				// The timer is stopped first so that the old slot's delay cannot expire on the new
				// slot.
				stopTimer();
				if (activeIndex >= 0) {
					if (slots[activeIndex] != null) {
						if (slots[activeIndex].settings.pauseOnSwitch) {
							slots[activeIndex].pause(false);
						}
						if (slots[activeIndex].settings.releaseOnSwitch) {
							slots[activeIndex] = null;
						}
					}
				}
				//  指定是否有效,因为这次改变
				if ((pendingIndex < slots.length) && (slots[pendingIndex] != null)) {
					// An index past the end of the array or an empty slot leaves activeIndex
					// unchanged, although the old slot may already have been paused or released.
					// The pending request is cleared either way.
					activeIndex = pendingIndex;
					if (slots[pendingIndex].settings.resetKeysOnStart) {
						slots[pendingIndex].keyFlags = 0;
						slots[pendingIndex].keysReset = true;
					}
					if (slots[pendingIndex].settings.pauseOnSwitch) {
						slots[pendingIndex].resume(false);
					}
					if (pendingRestart) {
						// Restart the animation:
						slots[pendingIndex].restart(g);
						startTimer();
					}
				}
				pendingIndex = -1;

			}
			else if (activeIndex >= 0) 
			// 动画播放循环,得到下一帧图像结束
			{
				// A negative delayEnd means the timer is off, so a slot that has no running delay
				// is left untouched.
				if (delayEnd >= 0) {
					long now = System.currentTimeMillis();
					// Compares by difference. With delayEnd at 1500, the delay expires at now =
					// 1501. A looping slot then restarts with a new end of 2001, and any other
					// slot turns the timer off so later frames skip it.
					if (delayEnd - now < 0x0) {
						if (slots[activeIndex].settings.loop) {
							// start again:
							slots[activeIndex].restart(g);
							startTimer();
						}
						else {
							stopTimer();
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike the resumed branch of update, restartOnResume here only re-arms the timer and does
	 * not restart the animation.
	 */
	public final void resume() {
		if (slots != null) {
			if (pendingIndex >= 0x0) return;
			if (activeIndex >= 0x0) {
				if (slots[activeIndex] != null) {
					slots[activeIndex].resume(true);
					if (slots[activeIndex].settings.resetKeysOnStart) {
						slots[activeIndex].keyFlags = 0;
						slots[activeIndex].keysReset = true;
					}
					if (slots[activeIndex].settings.restartOnResume) {
						startTimer();
					}
				}
			}
		}
	}

	public final void suspend() {
		if (slots != null) {
			if (pendingIndex >= 0x0) return;
			if (activeIndex >= 0x0) {
				if (slots[activeIndex] != null) {
					// The timer is stopped before pausing so the delay cannot run out while the
					// slot is suspended.
					stopTimer();
					slots[activeIndex].pause(true);
				}
			}
		}
	}

	public final void clearKeyFlag(final int key) {
		if (slots != null) {
			if (pendingIndex >= 0x0) return;
			if (activeIndex >= 0x0) {
				if (slots[activeIndex] != null) {
					// Clears the same bit that setKeyFlag sets for this key.
					slots[activeIndex].keyFlags &= (~(0x1 << (key - (0x0010))));
					slots[activeIndex].onKeyCleared(key);
				}
			}
		}
	}
}
