/*
 * Runs the game canvas. While initializing, each painted frame runs one staged loading step,
 * chosen by the shared frame counter, and draws a progress bar; after 25 frames, painting passes
 * to the PlaybackController sequencer, which pads each frame to about 100 ms. update takes pointer
 * events from InputEventQueue and turns them into sequencer key flags by hit-testing fixed
 * rectangles, with the target set chosen by GameEngine.lastAction, highScore and gameState. A
 * press sets a flag and the release clears the matching one, and randomKeyFlag carries a randomly
 * chosen flag between the two. onStateChange stops or re-enables sound, suspends or resumes the
 * sequencer and saves scores, and the static suspended flag shows a pause screen until a resume
 * key is pressed.
 */
package unnamed;

/**
 * Most state is static so screens and the engine can read it through the class; instance holds the
 * most recently constructed canvas.
 */
public final class GameCanvas extends GameCanvas2
{

    public GameCanvas(MidletBase midlet)
    {
        super(midlet);
        GameCanvas.instance = this;
        // render takes initializing as the signal to run advanceLoading, and a counter of zero
        // starts the staged load from its first step.
        initializing = true;
        GameEngine.frameCounter = 0;
        phase = 0x1;
    }

    private static boolean inRect(int tx, int ty, int x, int y, int w, int h)
    {
        // Bounds are inclusive on both sides, so a width of w covers w + 1 pixels: x 10 with w 50
        // accepts 10 through 60.
        return(tx >= x && tx <= x + w && ty >= y && ty <= y + h);
    }

    // Runs one loading step per painted frame, selected by the frame counter.
    private void advanceLoading()
    {
        // Screen size is copied from the view on every loading frame, before any step that depends
        // on it; layoutButtons at counter 6 reads these values.
        GameEngine.screenWidth = (short)viewWidth;
        GameEngine.screenHeight = (short)viewHeight;

        // Nothing here changes phase, so this block runs on each loading frame while phase is 1;
        // the null test keeps the loading image from being fetched again.
        if(phase == 0x1)
        {
            if(loadingImage == null)

                loadingImage = RpResources.getImage(5120);

            RpResources.clearCache();
        }

        // Each step is keyed to one exact counter value, and render increments the counter after
        // this call, so each step runs once, for counters 4 through 9 and 11. Later steps use
        // objects made by earlier ones, so the order matters.
        if(GameEngine.frameCounter == 4)
        {
            // With pauseWhenHidden off, onStateChange does not set suspended when state 1 arrives.
            pauseWhenHidden = false;
            suspended = false;
            world = new GameEngine();
            sequencer = new PlaybackController();
            sequencer.init(5, world);
        }

        if(GameEngine.frameCounter == 5)
        {
            // Both sprite sets must exist before counter 6, which measures their heights.
            titleFrames = RpResources.getChunks(34816);
            menuFrames = RpResources.getChunks(19457);
        }

        if(GameEngine.frameCounter == 6)
        {
            // One renderer measures both glyph sets: the title set height goes to padding and the
            // menu set height to lineHeight, each cast to a byte.
            splash = new TextRenderer();
            splash.setGlyphs(titleFrames);
            GameEngine.padding = (byte)splash.getHeight();
            splash.setGlyphs(menuFrames);
            GameEngine.lineHeight = (byte)splash.getHeight();
            // Pointer input is enabled at the same step that lays out the button rectangles.
            InputEventQueue.setEnabled(true);
            layoutButtons();
        }

        if(GameEngine.frameCounter == 7)
        {
            textBlock = new TextLayout(this);
            // world.init needs the engine created at counter 4.
            world.init();
            renderer = new ScrollText(this);
            GameEngine.highScores.loadScores();
        }

        if(GameEngine.frameCounter == 8)
        {
            loadSounds();
            // The timer loops with a delay of 70 and must exist before counter 9 attaches it to
            // slot 0.
            timer = new Callback();
            timer.loop = true;
            timer.delay = 70L;
        }

        if(GameEngine.frameCounter == 9)
        {
            // Slot 0 gets the splash screen and the timer; slots 1 and 2 get none. checkResume and
            // onStateChange test these indexes through getActiveIndex.
            sequencer.setSlot(0x0, new SplashScreen(), timer);
            sequencer.setSlot(0x1, new SceneScreen(), null);
            sequencer.setSlot(0x2, new LevelScreen(), null);
        }

        // Counter 10 has no step. Setting running lets update poll input and lets render draw
        // through the sequencer once initializing is cleared at counter 25.
        if(GameEngine.frameCounter == 11)
        {
            sequencer.setPendingLoop(0x0, true);
            GameEngine.lastAction = 0x0;
            sceneReady = false;
            running = true;
        }
    }

    /**
     * Loads seven sound entries only where they are not already loaded, so repeat calls do no
     * extra work.
     */
    private void loadSounds()
    {
        if(sounds == null)
            sounds = new AudioPlayer(this, 7);
        // The base class reaches the same bank for its per-frame tick, pause and shutdown.
        audio = sounds;
        // Slots and resource ids do not run in the same order: slots 5 and 6 load 7174 and 7173.
        if(!sounds.isLoaded(0x0))
            sounds.load(0x0, 7171, 1, 0x1);
        if(!sounds.isLoaded(0x1))
            sounds.load(0x1, 7168, 1, 0x1);
        if(!sounds.isLoaded(0x2))
            sounds.load(0x2, 7169, 1, 0x1);
        if(!sounds.isLoaded(0x3))
            sounds.load(0x3, 7170, 1, 0x1);
        if(!sounds.isLoaded(0x4))
            sounds.load(0x4, 7172, 1, 0x1);
        if(!sounds.isLoaded(0x5))
            sounds.load(0x5, 7174, 1, 0x1);
        if(!sounds.isLoaded(0x6))
            sounds.load(0x6, 7173, 1, 0x1);
        // Clears the resource cache after the loads, as each loading frame also does.
        RpResources.clearCache();
    }

    /**
     * After a resume, restarts sound 0 only for slot 0 in state 3 or slot 1 on scene 0.
     */
    private void checkResume()
    {
        if(menuActive && !suspended)
        {
            // showCommand(0) plays sound 0 on channel 0 only when menuActive is set and that
            // channel is idle.
            if(sequencer.getActiveIndex() == 0x0)
                if(SplashScreen.state == 3)
                    showCommand((byte)0x0);
            if(sequencer.getActiveIndex() == 0x1)
                if(SceneScreen.currentScene == 0)
                    showCommand((byte)0x0);
        }
    }

    private static void layoutButtons()
    {
        // The arrays are rebuilt on every call, sized by buttonCount and indexed by the button
        // index fields; left, right, top-left and top-right all sit at the origin.
        buttonX = new int[buttonCount];
        buttonY = new int[buttonCount];

        buttonX[buttonLeft] = 0;
        buttonY[buttonLeft] = 0;

        buttonX[buttonRight] = 0;
        buttonY[buttonRight] = 0;

        buttonX[buttonPrimary] = 0;
        // Primary sits bottomMargin (32) above the bottom edge at the left; secondary sits
        // rightMargin (50) in from the right on the same row.
        buttonY[buttonPrimary] = GameEngine.screenHeight - bottomMargin;

        buttonX[buttonSecondary] = GameEngine.screenWidth - rightMargin;
        buttonY[buttonSecondary] = GameEngine.screenHeight - bottomMargin;

        buttonX[buttonTopLeft] = 0;
        buttonY[buttonTopLeft] = 0;

        buttonX[buttonTopRight] = 0;
        buttonY[buttonTopRight] = 0;

        // Digit keys form a grid around the horizontal centre: columns 55 apart starting 104 left
        // of centre, rows at y 133 and 188, and a row of three at y 243 shifted by half a step.
        // With 51-pixel inclusive hit boxes, neighbouring keys never overlap; on a 240-wide screen
        // the first key starts at x 16.
        buttonX[digitButton1] = GameEngine.screenWidth / 2 - 104;
        buttonY[digitButton1] = 133;
        buttonX[digitButton2] = GameEngine.screenWidth / 2 - 49;
        buttonY[digitButton2] = 133;
        buttonX[digitButton3] = GameEngine.screenWidth / 2 + 6;
        buttonY[digitButton3] = 133;
        buttonX[digitButton4] = GameEngine.screenWidth / 2 + 61;
        buttonY[digitButton4] = 133;
        buttonX[digitButton5] = GameEngine.screenWidth / 2 - 104;
        buttonY[digitButton5] = 188;
        buttonX[digitButton6] = GameEngine.screenWidth / 2 - 49;
        buttonY[digitButton6] = 188;
        buttonX[digitButton7] = GameEngine.screenWidth / 2 + 6;
        buttonY[digitButton7] = 188;
        buttonX[digitButton8] = GameEngine.screenWidth / 2 + 61;
        buttonY[digitButton8] = 188;
        buttonX[digitButton9] = GameEngine.screenWidth / 2 - 76;
        buttonY[digitButton9] = 243;
        buttonX[digitButton10] = GameEngine.screenWidth / 2 - 21;
        buttonY[digitButton10] = 243;
        buttonX[digitButton11] = GameEngine.screenWidth / 2 + 34;
        buttonY[digitButton11] = 243;
    }

    private static boolean hitButton(int tx, int ty, int i, int expand)
    {
        // expand grows the box by that many pixels on every side: with expand 20, a 50 by 50
        // button at (0, 0) accepts -20 through 70 on both axes.
        return inRect(tx, ty, buttonX[i] - expand, buttonY[i] - expand, buttonHitWidth + 2 * expand, buttonHitHeight + 2 * expand);
    }

    private static boolean hitSlot(int tx, int ty, int slotIndex)
    {
        // Each slot is a listWidth by listHeight row (240 by 20) at x listX and y
        // slotY[slotIndex].
        return inRect(tx, ty, GameCanvas.listX, slotY[slotIndex], listWidth, listHeight);
    }

    private static boolean hitMenuItem(int tx, int ty, int i)
    {
        // Every icon uses the size of LevelScreen sprite 0xa plus 6 pixels, whichever icon i is.
        return inRect(tx, ty, LevelScreen.iconX[i], LevelScreen.iconY[i], LevelScreen.sprites[0xa].width + 0x6, LevelScreen.sprites[0xa].height + 0x6);
    }

    private static boolean hitScreen(int tx, int ty)
    {
        return inRect(tx, ty, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
    }

    private static boolean hitAboveFooter(int tx, int ty)
    {
        // Covers the full width and all but the bottom 50 pixels, so presses on the soft-button
        // row, which starts 32 above the bottom, never match.
        return inRect(tx, ty, 0, 0, GameEngine.screenWidth, GameEngine.screenHeight - 50);
    }

    private static boolean hitTitleButton(int tx, int ty)
    {
        // These small boxes are placed from the horizontal centre: on a 240-wide screen this one
        // spans x 115 to 135 and y 8 to 23.
        return inRect(tx, ty, GameEngine.screenWidth / 2 - 5, 8, 20, 15);
    }

    private static boolean hitSecondButton(int tx, int ty)
    {
        return inRect(tx, ty, GameEngine.screenWidth / 2 - 5, 78, 20, 15);
    }

    private static boolean hitLowerButton(int tx, int ty)
    {
        return inRect(tx, ty, GameEngine.screenWidth / 2 - 20, 158, 25, 15);
    }

    private static boolean hitBottomButton(int tx, int ty)
    {
        return inRect(tx, ty, GameEngine.screenWidth / 2 - 20, 214, 25, 15);
    }

    private static boolean hitLeftMenu(int tx, int ty)
    {
        if(LevelScreen.panelFlip)
            return inRect(tx, ty, GameEngine.screenWidth / 2 - 30, 20, 35, 20);
        else
            return inRect(tx, ty, GameEngine.screenWidth / 2 - 30, 20, 35, 20);
    }

    private static boolean hitSecondMenu(int tx, int ty)
    {
        // Only this box moves with panelFlip, by one pixel in y; hitLeftMenu uses the same box
        // either way.
        if(LevelScreen.panelFlip)
            return inRect(tx, ty, GameEngine.screenWidth / 2 - 30, 74, 35, 20);
        else
            return inRect(tx, ty, GameEngine.screenWidth / 2 - 30, 73, 35, 20);
    }

    private static boolean hitRightUpper(int tx, int ty)
    {
        return inRect(tx, ty, GameEngine.screenWidth - 85, 110, 30, 25);
    }

    private static boolean hitRightLower(int tx, int ty)
    {
        return inRect(tx, ty, GameEngine.screenWidth - 85, 186, 30, 25);
    }

    private static boolean hitSideOne(int tx, int ty)
    {
        // Unlike the other boxes, these two use absolute x and y, not positions taken from the
        // screen width.
        return inRect(tx, ty, 115, 120, 20, 11);
    }

    private static boolean hitSideTwo(int tx, int ty)
    {
        return inRect(tx, ty, 115, 173, 20, 11);
    }

    private void handlePress(int tx, int ty)
    {
        // Presses are ignored while loading, suspended or inputLocked; the resume check at the end
        // runs outside this guard.
        if(!initializing && !suspended && !inputLocked)
        {
            // While the splash screen waits in state 3, a press anywhere sends flag 21 and moves
            // it to state 10, before any button is tested.
            if(SplashScreen.state == 3)
            {
                sequencer.setKeyFlag(21);
                SplashScreen.state = 0xa;
                return;
            }
            // The soft buttons are tested only when selectedLeft or selectedRight is not -1, and
            // they take priority over every target below.
            if(GameEngine.selectedLeft != -1)
                if(hitButton(tx, ty, buttonPrimary, 0x0))
                {
                    sequencer.setKeyFlag(27);
                    return;
                }
            if(GameEngine.selectedRight != -1)
                if(hitButton(tx, ty, buttonSecondary, 0x0))
                {
                    sequencer.setKeyFlag(29);
                    return;
                }
            // For lastAction 1 the targets depend on the highScore value; every test returns on
            // its first hit, so the earlier test wins where boxes overlap.
            if(GameEngine.lastAction == 1)
            {
                if(GameEngine.highScore == 0 || GameEngine.highScore == 1 || GameEngine.highScore == 7 || GameEngine.highScore == 0xa || GameEngine.highScore == 8 || GameEngine.highScore == 14)
                {
                    // The first matching row is stored in selectedSlot, and the press sends flag
                    // 27, the same flag as the primary button.
                    for(int slotIndex = 0; (slotIndex < slotY.length); slotIndex++)
                    {
                        if(hitSlot(tx, ty, slotIndex))
                        {
                            selectedSlot = slotIndex;
                            sequencer.setKeyFlag(27);
                            return;
                        }
                    }

                }
                if(GameEngine.highScore == 2 || GameEngine.highScore == 3)
                {
                    // Left and right both sit at the origin with identical boxes, so the left test
                    // always wins here and sends flag 1.
                    if(hitButton(tx, ty, buttonLeft, 0x14))
                    {
                        sequencer.setKeyFlag(1);
                        return;
                    }
                    if(hitButton(tx, ty, buttonRight, 0x14))
                    {
                        sequencer.setKeyFlag(6);
                        return;
                    }
                }
                if(GameEngine.highScore == 5)
                {
                    // Top-left and top-right also share the origin, so a hit always matches
                    // top-left first and sends flag 2.
                    if(hitButton(tx, ty, buttonTopLeft, 0xa))
                    {
                        sequencer.setKeyFlag(2);
                        return;
                    }
                    if(hitButton(tx, ty, buttonTopRight, 0xa))
                    {
                        sequencer.setKeyFlag(5);
                        return;
                    }
                }
                if(GameEngine.highScore == 11)
                {
                    // The order is reversed from the highScore 2 and 3 case, so the shared box
                    // sends flag 6 here.
                    if(hitButton(tx, ty, buttonRight, 0xa))
                    {

                        sequencer.setKeyFlag(6);
                        return;
                    }
                    if(hitButton(tx, ty, buttonLeft, 0xa))
                    {
                        sequencer.setKeyFlag(1);
                        return;
                    }
                }
            }
            if(GameEngine.lastAction == 2)
            {
                // Icons 2, 3 and 4 send flags 2, 5 and 21, select the matching weapon and set
                // selectionMade, which handleRelease clears.
                if(GameEngine.gameState == 8 || GameEngine.gameState == 4)
                {
                    if(hitButton(tx, ty, buttonPrimary, 0x0))
                    {
                        sequencer.setKeyFlag(27);
                        return;
                    }
                    if(hitMenuItem(tx, ty, 2))
                    {
                        sequencer.setKeyFlag(2);
                        LevelScreen.setWeapon(2);
                        selectionMade = true;
                        return;
                    }
                    if(hitMenuItem(tx, ty, 3))
                    {
                        sequencer.setKeyFlag(5);
                        LevelScreen.setWeapon(3);
                        selectionMade = true;
                        return;
                    }
                    if(hitMenuItem(tx, ty, 4))
                    {
                        sequencer.setKeyFlag(21);
                        LevelScreen.setWeapon(4);
                        selectionMade = true;
                        return;
                    }
                }
                if(GameEngine.gameState == 0x1c || GameEngine.gameState == 9)
                {
                    // A new random choice is drawn on every press in these states, even one that
                    // hits nothing.
                    randomChoice = GameEngine.randomRange(1, 4);
                    if(hitMenuItem(tx, ty, 2))
                    {
                        sequencer.setKeyFlag(2);
                        LevelScreen.setWeapon(2);
                        selectionMade = true;
                        return;
                    }
                    if(hitMenuItem(tx, ty, 3))
                    {
                        sequencer.setKeyFlag(5);
                        LevelScreen.setWeapon(3);
                        selectionMade = true;
                        return;
                    }
                    if(hitMenuItem(tx, ty, 4))
                    {
                        // Each random value maps to a key code, which is kept in randomKeyFlag so
                        // handleRelease can clear the same flag.
                        int keyFlag = 0;
                        // Values 1 to 4 map to flags 17, 19, 23 and 25; any other value leaves
                        // flag 0.
                        if(randomChoice == 1)
                            keyFlag = 17;
                        if(randomChoice == 2)
                            keyFlag = 19;
                        if(randomChoice == 3)
                            keyFlag = 23;
                        if(randomChoice == 4)
                        {
                            keyFlag = 25;
                        }
                        randomKeyFlag = keyFlag;
                        sequencer.setKeyFlag(keyFlag);
                        LevelScreen.setWeapon(4);
                        selectionMade = true;
                        return;
                    }
                    // A press above the footer that misses the icons sends flag 24.
                    if(hitAboveFooter(tx, ty))
                    {
                        sequencer.setKeyFlag(24);
                        selectionMade = true;
                        return;
                    }
                }
                if(GameEngine.gameState == 5)
                {
                    if(hitSideOne(tx, ty))
                    {

                        sequencer.setKeyFlag(1);
                        return;
                    }
                    if(hitSideTwo(tx, ty))
                    {
                        sequencer.setKeyFlag(6);
                        return;
                    }
                }
                if(GameEngine.gameState == 2)
                {
                    for(int slotIndex = 0; (slotIndex < slotY.length); slotIndex++)
                    {
                        if(hitSlot(tx, ty, slotIndex))
                        {
                            selectedSlot = slotIndex;
                            sequencer.setKeyFlag(27);
                            return;
                        }
                    }

                    // For menu 2 the side buttons are tested with no margin, after the slot rows
                    // have missed.
                    if(LevelScreen.menuId == 2)
                    {
                        if(hitButton(tx, ty, buttonLeft, 0x0))
                        {
                            sequencer.setKeyFlag(1);
                            return;
                        }
                        if(hitButton(tx, ty, buttonRight, 0x0))
                        {
                            sequencer.setKeyFlag(6);
                            return;
                        }
                    }
                }
                if(GameEngine.gameState == 0x1d)
                {
                    if(hitTitleButton(tx, ty))
                    {
                        sequencer.setKeyFlag(1);
                        return;
                    }
                    if(hitSecondButton(tx, ty))
                    {
                        sequencer.setKeyFlag(6);
                        return;
                    }
                }
                if(GameEngine.gameState == 0x1b)
                {
                    if(hitLowerButton(tx, ty))
                    {
                        sequencer.setKeyFlag(1);
                        return;
                    }
                    if(hitBottomButton(tx, ty))
                    {
                        sequencer.setKeyFlag(6);
                        return;
                    }
                }
                if(GameEngine.gameState == 7)
                {
                    if(hitLeftMenu(tx, ty))
                    {
                        sequencer.setKeyFlag(1);
                        return;
                    }
                    if(hitSecondMenu(tx, ty))
                    {
                        sequencer.setKeyFlag(6);
                        return;
                    }
                }
                if(GameEngine.gameState == 0x16)
                {
                    if(hitRightUpper(tx, ty))
                    {
                        sequencer.setKeyFlag(1);
                        return;
                    }
                    if(hitRightLower(tx, ty))
                    {
                        sequencer.setKeyFlag(6);
                        return;
                    }
                }
            }
            // The digit pad is checked whatever lastAction is, and its tests do not return. Keys
            // cannot overlap, so at most one sets pendingAction, which holds the button index
            // rather than the flag: digitButton1 (index 6) sends flag 17. Flags run 16 through 25,
            // then 3 for digitButton11.
            if(GameEngine.gameState == 0xf)
            {
                if(hitButton(tx, ty, digitButton10, 0x0))
                {
                    sequencer.setKeyFlag(16);
                    pendingAction = digitButton10;
                    actionPending = true;
                }
                if(hitButton(tx, ty, digitButton1, 0x0))
                {
                    sequencer.setKeyFlag(17);
                    pendingAction = digitButton1;
                    actionPending = true;
                }
                if(hitButton(tx, ty, digitButton2, 0x0))
                {
                    sequencer.setKeyFlag(18);
                    pendingAction = digitButton2;
                    actionPending = true;
                }
                if(hitButton(tx, ty, digitButton3, 0x0))
                {
                    sequencer.setKeyFlag(19);
                    pendingAction = digitButton3;
                    actionPending = true;
                }
                if(hitButton(tx, ty, digitButton4, 0x0))
                {
                    sequencer.setKeyFlag(20);
                    pendingAction = digitButton4;
                    actionPending = true;
                }
                if(hitButton(tx, ty, digitButton5, 0x0))
                {
                    sequencer.setKeyFlag(21);
                    pendingAction = digitButton5;
                    actionPending = true;
                }
                if(hitButton(tx, ty, digitButton6, 0x0))
                {
                    sequencer.setKeyFlag(22);
                    pendingAction = digitButton6;
                    actionPending = true;
                }
                if(hitButton(tx, ty, digitButton7, 0x0))
                {
                    sequencer.setKeyFlag(23);
                    pendingAction = digitButton7;
                    actionPending = true;
                }
                if(hitButton(tx, ty, digitButton8, 0x0))
                {
                    sequencer.setKeyFlag(24);
                    pendingAction = digitButton8;
                    actionPending = true;
                }
                if(hitButton(tx, ty, digitButton9, 0x0))
                {
                    sequencer.setKeyFlag(25);
                    pendingAction = digitButton9;
                    actionPending = true;
                }
                if(hitButton(tx, ty, digitButton11, 0x0))
                {
                    sequencer.setKeyFlag(3);
                    pendingAction = digitButton11;
                    actionPending = true;
                }
            }
        }
        // Leaving the pause screen happens only on a pointer press while key 21 or 8 is reported
        // down; the sequencer then resumes, and checkResume may restart sound.
        if(suspended)
            if(isKeyPressed((byte)21) || isKeyPressed((byte)0x8))
            {
                suspended = false;
                sequencer.resume();
                checkResume();
            }
    }

    private void handleRelease(int tx, int ty)
    {
        // A release clears both press markers first, with no loading or pause guard.
        selectionMade = false;
        actionPending = false;
        int state = 0;
        // The flag cleared for a soft button depends on GameEngine.swapped: unswapped, primary
        // clears 27 and secondary 29; swapped, the two trade.
        if(hitButton(tx, ty, buttonPrimary, 0x0))
        {
            state = 27;
            if(GameEngine.swapped)
                state = 29;
            sequencer.clearKeyFlag(state);
        }
        if(hitButton(tx, ty, buttonSecondary, 0x0))
        {
            state = 29;
            if(GameEngine.swapped)
                state = 27;
            sequencer.clearKeyFlag(state);
        }
        if(GameEngine.lastAction == 2)
        {
            if(GameEngine.gameState == 8 || GameEngine.gameState == 4)
            {
                if(hitMenuItem(tx, ty, 2))
                {
                    sequencer.clearKeyFlag(2);
                    return;
                }
                if(hitMenuItem(tx, ty, 3))
                {
                    sequencer.clearKeyFlag(5);
                    return;
                }
                if(hitMenuItem(tx, ty, 4))
                {
                    sequencer.clearKeyFlag(21);
                    return;
                }
                // A release elsewhere on screen clears state, which still holds the soft-button
                // flag chosen above, or 0 if neither button matched.
                if(hitScreen(tx, ty))
                {
                    sequencer.clearKeyFlag(state);
                    return;
                }
            }
            if(GameEngine.gameState == 0x1c || GameEngine.gameState == 9)
            {
                // Icon 4 is tested first and clears randomKeyFlag, the flag handlePress drew at
                // random for the press.
                if(hitMenuItem(tx, ty, 4))
                {
                    state = randomKeyFlag;
                    sequencer.clearKeyFlag(state);
                }
                else
                    if(hitMenuItem(tx, ty, 2))
                        sequencer.clearKeyFlag(2);
                    else
                        if(hitMenuItem(tx, ty, 3))
                            sequencer.clearKeyFlag(5);
                        else
                            if(hitAboveFooter(tx, ty))
                                sequencer.clearKeyFlag(24);
            }
        }
    }

    @Override
    public final void update()
    {

        getWidth();
        // Nothing is processed until loading step 11 sets running.
        if(running)
        {
            // While gameState is 16, key state is reset instead of read, and the pointer queue is
            // not polled.
            if(GameEngine.gameState != 16)
            {
                swapKeyState();
                // Key 15 goes straight to the sequencer as flag 15, with no hit test.
                if(isKeyPressed((byte)0xf))
                    sequencer.setKeyFlag(15);

                // At most one queued pointer event is handled per update: type 1 presses, type 2
                // only moves the stored pointer, and type 3 releases. pointerX and pointerY keep
                // the last position for every type.
                if(InputEventQueue.poll())
                {
                    switch(InputEventQueue.getCurrentType())
                    {
                    case 1:
                        pointerX = InputEventQueue.getCurrentX();
                        pointerY = InputEventQueue.getCurrentY();
                        handlePress(pointerX, pointerY);
                        break;
                    case 2:
                        pointerX = InputEventQueue.getCurrentX();
                        pointerY = InputEventQueue.getCurrentY();
                        break;
                    case 3:
                        pointerX = InputEventQueue.getCurrentX();
                        pointerY = InputEventQueue.getCurrentY();
                        handleRelease(pointerX, pointerY);
                        break;
                    default:
                        break;
                    }
                }
            }
            else
                resetKeyState();
        }
    }

    /**
     * Does nothing unless menuActive; creates the sound bank on first use and does not restart
     * channel 0 while it is playing.
     */
    public final void showCommand(byte sound)
    {
        if(menuActive)
        {
            if(sounds == null)
                loadSounds();
            if(!sounds.isPlaying(0x0))
            {

                // The bank is re-enabled before play because hideCommands and onStateChange
                // disable it.
                sounds.setEnabled(true);
                sounds.play(0x0, sound);
            }
        }
    }

    public final void hideCommands()
    {
        // Does nothing before the sound bank exists; the stop and disable match what onStateChange
        // does for state 1.
        if(sounds != null)
        {
            sounds.stop(-1);
            sounds.setEnabled(false);
        }
    }

    @Override
    public final void render(GraphicsContext g)
    {

        // The rotate message takes precedence over every other screen and skips loading, so the
        // frame counter does not advance while needRotate is set.
        if(needRotate)
        {

            int canvasW = getWidth();
            int canvasH = getHeight();
            g.setClip(0, 0, canvasW, canvasH);
            g.setColor(0x0);
            g.fillRect(0, 0, canvasW, canvasH);
            g.setColor(255, 255, 255);
            g.drawString("Please rotate the screen", canvasW >> 1, (canvasH >> 1) - 10, 0x11);
            g.drawString("to view this application", canvasW >> 1, (canvasH >> 1) + 15, 0x11);
            return;
        }
        if(!initializing)
        {
            if(suspended)
            {
                // Pause screen: a white fill and string 8 in the title glyph set, centred
                // horizontally at y (screenHeight - lineHeight) / 2.
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                splash.setGlyphs(titleFrames);
                splash.drawString(g, strings.getString(8), GameEngine.screenWidth >> 1, GameEngine.screenHeight - GameEngine.lineHeight >> 1, 0x11);
            }
            else
                if(running && !sceneReady)
                {
                    // sceneReady is cleared at loading step 11, so scenes are drawn here once
                    // running is set.
                    sequencer.update(g);
                    frameTime = GameEngine.sceneCache.frameTime;
                    // Pads each frame to about 100 ms: a frame time of 30 sleeps 70. Values of 0
                    // or less, or 100 and up, skip the sleep, and any exception from the sleep is
                    // ignored.
                    if(frameTime > 0 && frameTime < 100)
                    {
                        frameSleep = 100 - frameTime;
                        try
                        {
                            Thread.sleep(frameSleep);
                        }
                        catch(Exception ex)
                        {
                        }
                    }
                }
            return;
        }
        // The loading step runs before the counter increments, so the first painted frame runs the
        // step for counter 0.
        advanceLoading();
        g.setColor(0x0);
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        if(GameEngine.frameCounter < 100)
            GameEngine.frameCounter++;
        // Progress grows by four percent per frame over 25 frames: counter 12 gives 48. The cap of
        // 100 on the counter is never reached, because loading ends at 25.
        loadPercent = GameEngine.frameCounter * 100 / 25;
        if(loadPercent >= 100)
            loadPercent = 100;
        // The bar width rounds the screen width down to hundreds and adds 4: on a 240-wide screen
        // bw is 204 and bx is 18, with the bar 40 pixels above the bottom.
        int bw = GameEngine.screenWidth / 100 * 100 + 4;
        int bx = GameEngine.screenWidth - bw >> 1;
        int by = GameEngine.screenHeight - 30 - 10;
        g.setColor(0x414141);
        fillRoundRect(g, bx, by, bw, 0xf, 0xf, 0xf);
        g.setColor(0xffffff);
        fillRoundRect(g, bx + 1, by + 1, bw - 2, 0xd, 0xd, 0xd);
        g.setColor(0x380577);
        // The fill is bw / 100 * loadPercent wide, which is 200 at 100 percent on that screen and
        // fits inside the 202-pixel inner bar.
        fillRoundRect(g, bx + 2, by + 2, bw / 100 * loadPercent, 0xb, 0xb, 0xb);
        if(GameEngine.frameCounter >= 25)
        {
            // Clearing initializing switches render to the running path, and the counter restarts
            // at 0.
            initializing = false;
            GameEngine.frameCounter = 0;
        }
    }

    public final void drawLoadingBar(GraphicsContext g)
    {
        currentTime = System.currentTimeMillis();
        // The cell size is 4 percent of the screen width, fixed at the first call: 9 on a 240-wide
        // screen.
        if(progressCellSize == 0)
            progressCellSize = GameEngine.screenWidth * 4 / 100;
        // The background uses whatever colour g holds on entry; the colours below are set
        // afterwards.
        g.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
        g.setColor(255, 255, 255);
        // Centres dotTotal dots spaced two cells apart: with cell 9 and 5 dots, (240 - 90) / 2
        // gives a start of 75, with the first dot at 84.
        progressStartX = GameEngine.screenWidth - (progressCellSize << 1) * dotTotal >> 1;
        for(int i = 0; i < dotTotal; i++)
        {
            g.setColor(0x808080);
            g.fillRect(progressStartX + progressCellSize + (progressCellSize << 1) * i, (GameEngine.screenHeight >> 1) - progressCellSize, progressCellSize, progressCellSize);
        }

        // The first dotCount dots are redrawn white over the grey ones.
        for(int i = 0; i < dotCount; i++)
        {
            g.setColor(0xffffff);
            g.fillRect(progressStartX + progressCellSize + (progressCellSize << 1) * i, (GameEngine.screenHeight >> 1) - progressCellSize, progressCellSize, progressCellSize);
        }

        // Busy-waits until 200 ms have passed since the previous step.
        for(; currentTime - lastDotTime < 200L; currentTime = System.currentTimeMillis());
        // lastDotTime starts at 0, so the first call does not wait.
        lastDotTime = currentTime;
        dotCount++;
        // dotCount cycles 0 through dotTotal, so one step shows all five dots white before the
        // count wraps to none.
        if(dotCount == dotTotal + 1)
            dotCount = 0;
    }

    @Override
    public final void onStateChange(int state)
    {
        if(state == 0)
        {
            // State 0 forces orientation 2 and then makes the width the larger side, taking both
            // sizes from the view fields when the screen reports portrait.
            setOrientationAndWait(2);
            GameEngine.screenWidth = getScreenWidth();
            GameEngine.screenHeight = getScreenHeight();
            if(GameEngine.screenWidth < GameEngine.screenHeight)
            {
                GameEngine.screenWidth = viewHeight;
                GameEngine.screenHeight = viewWidth;
            }
        }
        else
            if(state == 1)
            {
                // State 1 silences sound and suspends the sequencer unless loading or in gameState
                // 16; it sets suspended only when pauseWhenHidden is on and slot 2 is not active.
                if(sounds != null)
                {
                    sounds.stop(-1);
                    sounds.setEnabled(false);
                }
                if(!initializing)
                    if(GameEngine.gameState != 16)
                        sequencer.suspend();
                if(pauseWhenHidden && !initializing)
                    if(GameEngine.gameState != 16)
                    {
                        suspended = true;
                        if(sequencer.getActiveIndex() == 0x2)
                            suspended = false;
                    }
            }
            else
                if(state == 2)
                {
                    // State 2 resets the frame delay and resumes the sequencer unless the pause
                    // screen is up, loading is running or gameState is 16.
                    resetFrameDelay();
                    if(!(suspended || initializing))
                        if(GameEngine.gameState != 16)
                            sequencer.resume();
                }
                else
                    if(state == 5)
                    {
                        if(sounds != null)
                            sounds.setEnabled(true);
                    }
                    else
                        if(state == 3)
                            GameEngine.highScores.saveScores();

        // The base class handler runs for every state, after the handling here.
        super.onStateChange(state);
    }
    public static GameCanvas instance;

    /**
     * Set to 1 by the constructor; advanceLoading fetches the loading image only while it is 1.
     */
    public static byte phase;

    private boolean pauseWhenHidden;

    /**
     * Static pause flag: while it is set, render shows the pause screen and handlePress ignores
     * all targets.
     */
    public static boolean suspended;

    /**
     * While set, handlePress ignores every target.
     */
    public static boolean inputLocked;

    public ScrollText renderer;

    public static TextRenderer splash;

    public static TextLayout textBlock;

    public GameEngine world;

    public static StringTable strings;

    private AudioPlayer sounds;

    public static GameImage loadingImage;

    public static Sprite[] menuFrames;

    public static Sprite[] titleFrames;

    /**
     * Y positions of the selectable list rows, tested in index order by handlePress.
     */
    public static int[] slotY;

    /**
     * Top-left corners of the hit buttons, filled by layoutButtons and indexed by the button index
     * fields.
     */
    public static int[] buttonX;

    public static int[] buttonY;

    /**
     * Set by an icon or footer press and cleared by any release.
     */
    public static boolean selectionMade;

    public static boolean menuActive;

    public static int pointerX;

    public static int pointerY;

    public static int selectedSlot;

    /**
     * Index of the last digit button pressed; a release clears actionPending but leaves this
     * value.
     */
    public static byte pendingAction;

    public static boolean actionPending;

    public int progressStartX;

    public int progressCellSize;

    public int loadPercent;

    public PlaybackController sequencer;

    /**
     * Flag sent by the last random icon-4 press, so its release clears the same flag.
     */
    public int randomKeyFlag;

    /**
     * While set, render shows only the rotate message.
     */
    public static boolean needRotate;

    public static int prevWidth = 0x0;

    public static int prevHeight = 0x0;

    /**
     * The scene cache's frame time, read after each drawn frame to size the sleep.
     */
    public int frameTime;

    public static int frameSleep = 0x0;

    /**
     * Number of dots drawn white by drawLoadingBar, cycling from 0 to dotTotal.
     */
    public int dotCount = 0x0;

    public long lastDotTime = 0L;

    public long currentTime = 0L;

    public int dotTotal = 0x5;

    public int randomChoice = 0x0;

    public static int rightMargin = 50;

    public static int bottomMargin = 32;

    public static int listX = 0x0;

    public static int listWidth = 240;

    public static int listHeight = 20;

    /**
     * Length of buttonX and buttonY; it must exceed the largest button index, 16.
     */
    public static int buttonCount = 17;

    /**
     * Indexes into buttonX and buttonY; the digit keys use 6 through 16.
     */
    public static byte buttonPrimary = 0x0;

    public static byte buttonSecondary = 0x1;

    public static byte buttonLeft = 0x2;

    public static byte buttonRight = 0x3;

    public static byte buttonTopLeft = 0x4;

    public static byte buttonTopRight = 0x5;

    public static byte digitButton1 = 0x6;

    public static byte digitButton2 = 0x7;

    public static byte digitButton3 = 0x8;

    public static byte digitButton4 = 0x9;

    public static byte digitButton5 = 0xa;

    public static byte digitButton6 = 0xb;

    public static byte digitButton7 = 0xc;

    public static byte digitButton8 = 0xd;

    public static byte digitButton9 = 0xe;

    public static byte digitButton10 = 0xf;

    public static byte digitButton11 = 0x10;

    /**
     * One hit box size shared by every button, before any expand margin.
     */
    public static int buttonHitWidth = 50;

    public static int buttonHitHeight = 50;

    /**
     * Set at loading step 11; update does nothing and render draws no scene until then.
     */
    public boolean running;

    /**
     * While set, render skips the sequencer even when running.
     */
    private boolean sceneReady;

    /**
     * True from construction until 25 loading frames have been painted.
     */
    public boolean initializing;

    /**
     * Looping callback attached to sequencer slot 0 at loading step 9.
     */
    public Callback timer;
}
