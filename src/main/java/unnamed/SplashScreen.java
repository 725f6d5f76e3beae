/*
 * Runs the startup sequence as a small state machine in the static state byte. Logo states 2 and 1
 * each stay until summed frame deltas reach duration, state 4 shows a two-choice prompt, and state
 * 3 shows the title with a blinking prompt. restart draws the current state each frame and
 * advances the timed ones, and onKeySet handles key choices. Every state change calls pause(false)
 * then resume(false), so the previous state's images are dropped and the new state's images are
 * loaded.
 */
package unnamed;

import main.BodyguardMIDlet;

public final class SplashScreen extends ActionSlot
{
    public GameCanvas display;
    /**
     * Static and zero by default, so it stays 0 when neither flag is set; restart and onKeySet
     * have no case for 0.
     */
    public static byte state;
    public GameEngine game;
    public int duration;
    public int elapsed;
    public GameImage logoImage;
    public GameImage secondImage;
    public GameImage thirdImage;
    public static int frameCounter;
    public static int frameLimit;
    
    public SplashScreen() {
        // Compared against the sum of sceneCache.frameDelta values in the timed logo states.
        this.duration = 3600;
        this.display = GameCanvas.instance;
        settings.loop = true;
        settings.delay = 70;
        this.elapsed = 0;
        this.game = (GameEngine)this.getEngine();
        // Only one of the two flags has to be non-null to get in here; an absent logoEnabled counts
        // as "false", and jumpLogoEnabled is read when logoEnabled is "false".
        if (BodyguardMIDlet.logoEnabled != null || BodyguardMIDlet.jumpLogoEnabled != null) {
            final String logoEnabled = BodyguardMIDlet.logoEnabled != null ? BodyguardMIDlet.logoEnabled : "false";
            if (logoEnabled.equals("true")) {
                SplashScreen.state = 2;
            }
            else if (logoEnabled.equals("false") && BodyguardMIDlet.jumpLogoEnabled.equals("true")) {
                SplashScreen.state = 1;
            }
            else if (logoEnabled.equals("false") && BodyguardMIDlet.jumpLogoEnabled.equals("false")) {
                SplashScreen.state = 4;
            }
        }
    }
    
    @Override
    public final void onKeySet(final int key) {
        // Key 15 pauses the app and requests canvas state 3 whatever the splash state is; the
        // switch below still runs afterwards.
        if (key == 15) {
            BodyguardMIDlet.getInstance().paused = true;
            this.display.running = false;
            this.display.requestState(3);
        }
        switch (SplashScreen.state) {
            case 3: {
                switch (key) {
                    case 21: {
                        // In the title state, key 21 leaves the splash through switchTo(1, true)
                        // and records lastAction 1.
                        this.switchTo(1, true);
                        GameEngine.lastAction = 1;
                        this.display.hideCommands();
                        this.display.showCommand((byte)0);
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (key) {
                    // Both choices lead to the title state; they differ in soundMenuId and menuActive,
                    // and only key 27 starts track 0 here.
                    case 29: {
                        GameCanvas.menuActive = false;
                        GameEngine.soundMenuId = 11;
                        this.elapsed = 0;
                        SplashScreen.state = 3;
                        this.pause(false);
                        this.resume(false);
                        break;
                    }
                    case 27: {
                        GameEngine.soundMenuId = 10;
                        GameCanvas.menuActive = true;
                        this.elapsed = 0;
                        SplashScreen.state = 3;
                        this.pause(false);
                        this.resume(false);
                        this.display.showCommand((byte)0);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public final void restart(final GraphicsContext graphics) {
        switch (SplashScreen.state) {
            case 1: {
                GameEngine.sceneCache.update();
                // Deltas above 1000 are not counted, so one long gap, for example 5000, does not
                // cut the logo short.
                if (GameEngine.sceneCache.frameDelta <= 1000) {
                    this.elapsed += GameEngine.sceneCache.frameDelta;
                }
                // For example, at 70 per frame, 51 frames sum to 3570 and 52 frames to 3640, so
                // the 52nd frame ends the logo.
                if (this.elapsed >= this.duration) {
                    this.elapsed = 0;
                    SplashScreen.state = 4;
                    this.pause(false);
                    this.resume(false);
                    // Returns without drawing, so the frame that changes state paints nothing.
                    return;
                }
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                GameCanvas2.drawImageAligned(graphics, this.logoImage, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
                break;
            }
            case 2: {
                GameEngine.sceneCache.update();
                if (GameEngine.sceneCache.frameDelta <= 1000) {
                    this.elapsed += GameEngine.sceneCache.frameDelta;
                }
                if (this.elapsed >= this.duration) {
                    this.elapsed = 0;
                    // jumpLogoEnabled picks logo 1 or skips straight to the prompt. Any other
                    // value keeps state 2, but elapsed is already 0, so the logo shows for another
                    // full duration.
                    if (BodyguardMIDlet.jumpLogoEnabled.equals("true")) {
                        SplashScreen.state = 1;
                    }
                    else if (BodyguardMIDlet.jumpLogoEnabled.equals("false")) {
                        SplashScreen.state = 4;
                    }
                    this.pause(false);
                    this.resume(false);
                    break;
                }
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                GameCanvas2.drawImageAligned(graphics, this.logoImage, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
                break;
            }
            case 4: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
                // The prompt text is entry 9 of the string table, drawn one line height above the
                // centre.
                GameCanvas.splash.drawString(graphics, GameCanvas.strings.getString(9), GameEngine.screenWidth >> 1, (GameEngine.screenHeight >> 1) - GameEngine.lineHeight, 17);
                this.game.drawSoftKeys(2, 3, graphics, false);
                break;
            }
            case 3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameEngine.screenWidth, GameEngine.screenHeight);
                GameCanvas2.drawImageAligned(graphics, this.logoImage, GameEngine.screenWidth >> 1, GameEngine.screenHeight >> 1, 3);
                // The counter takes values 1 to 20 and then 0, a 21-frame cycle at frameLimit 20;
                // values 10 to 20 show the prompt, 11 frames of each cycle.
                if (SplashScreen.frameCounter < SplashScreen.frameLimit) {
                    ++SplashScreen.frameCounter;
                }
                else {
                    SplashScreen.frameCounter = 0;
                }
                // Blink the prompt: visible during the second half of each cycle
                if (SplashScreen.frameCounter >= SplashScreen.frameLimit >> 1) {
                    GameCanvas.splash.setGlyphs(GameCanvas.titleFrames);
                    GameCanvas.splash.drawString(graphics, "Tap to Continue", GameEngine.screenWidth >> 1, GameEngine.screenHeight - GameEngine.lineHeight + 3, 17);
                    break;
                }
                break;
            }
        }
    }
    
    @Override
    public final void pause(final boolean suspend) {
        // Only pause(false), as used on state changes, drops the images; pause(true) keeps them.
        if (!suspend) {
            if (this.logoImage != null) {
                this.logoImage = null;
            }
            if (this.secondImage != null) {
                this.secondImage = null;
            }
            if (this.thirdImage != null) {
                this.thirdImage = null;
            }
            if (GameCanvas.loadingImage != null) {
                GameCanvas.loadingImage = null;
            }
        }
    }
    
    @Override
    public final void resume(final boolean resumed) {
        // Runs on every resume, before the timed states read frameDelta again.
        GameEngine.sceneCache.reset();
        // Only images still missing for the current state are loaded, and the resource cache is
        // cleared after each load; state 4 loads no images.
        if (!resumed) {
            if (SplashScreen.state == 1) {
                if (this.logoImage == null) {
                    this.logoImage = RpResources.getImage(1026);
                }
                RpResources.clearCache();
            }
            else if (SplashScreen.state == 2) {
                if (this.logoImage == null) {
                    this.logoImage = RpResources.getImage(5120);
                }
                RpResources.clearCache();
            }
            else if (SplashScreen.state == 4 || SplashScreen.state == 3) {
                if (SplashScreen.state == 3) {
                    if (this.logoImage == null) {
                        this.logoImage = RpResources.getImage(3073);
                    }
                    if (this.secondImage == null) {
                        this.secondImage = RpResources.getImage(1027);
                    }
                    if (this.thirdImage == null) {
                        this.thirdImage = RpResources.getImage(3072);
                    }
                }
                RpResources.clearCache();
            }
        }
    }
    
    static {
        // Sets the blink cycle: the counter starts at 0 and wraps after reaching 20.
        SplashScreen.frameCounter = 0;
        SplashScreen.frameLimit = 20;
    }
}
