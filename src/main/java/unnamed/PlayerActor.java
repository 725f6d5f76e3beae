package unnamed;

/**
 * The hero. Walks on the map and the walks (state 14 across, 15 up, 16 down; the camera follows
 * them) and fights (guard 8, attacks 9 to 12, paid for with power); LevelScreen sets the hit
 * reactions 3 and 4 and the KO 13.
 */
public final class PlayerActor extends SpriteActor
{
    private static final int SPEED = 12;

    public int health = 100;
    public int power = 100;
    public boolean leftHeld;
    public boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;
    private int stage;

    /** Stands still facing right, the box the size of the first frame; fights start on the left. */
    public final void setStage(final int currentStage) {
        this.stage = currentStage;
        this.axis = 0;
        this.setState((byte)0, false);
        this.boxWidth = this.bounds.width = this.sprites.animations[0].frames[0].width;
        this.boxHeight = this.bounds.height = this.sprites.animations[0].frames[0].height;
        // Fights (stage 2 and up) start 60 from the left, and walks start at 75.
        this.bounds.x = currentStage >= 2 ? 60 : 75;
        // A fight places the actors by their feet.
        this.bounds.y = currentStage >= 2 ? GameEngine.screenHeight - 40 : 0;
    }

    public final void onKey(final int key) {
        switch (key) {
            // Key codes come in pairs; 2 and 20 both walk left.
            case 2:
            case 20:
                // Left and right clear each other, so only the latest one holds.
                this.leftHeld = true;
                this.rightHeld = false;
                break;
            case 5:
            case 22:
                this.rightHeld = true;
                this.leftHeld = false;
                break;
            case 1:
            case 18:
                // Up and down do not clear each other; move checks up first.
                this.upHeld = true;
                break;
            case 6:
            case 24:
                // In a fight, a tap on the screen guards.
                if (this.stage >= 2) {
                    // A guard costs nothing; the attacks cost 2, 2, 4 and 6 power.
                    this.act(8, 0);
                }
                else {
                    this.downHeld = true;
                }
                break;
            case 17:
                this.act(9, 2);
                break;
            case 19:
                this.act(10, 2);
                break;
            case 23:
                this.act(11, 4);
                break;
            case 25:
                this.act(12, 6);
                break;
            default:
                break;
        }
    }

    /** Starts a guard or an attack from standing or walking, if there is power for it. */
    private void act(final int state, final int cost) {
        // Only from standing (0) or walking (14 and up), so nothing interrupts an attack, guard or
        // reaction.
        if ((this.state == 0 || this.state >= 14) && this.power >= cost) {
            this.power -= cost;
            this.setState((byte)state, this.facingLeft);
        }
    }

    public final void releaseKeys() {
        this.leftHeld = false;
        this.rightHeld = false;
        this.upHeld = false;
        this.downHeld = false;
    }

    /** Counts the level time and plays the animation; guards, attacks and reactions play once. */
    public final void tick() {
        // Level time is counted per character id in GameEngine.timers.
        ++GameEngine.timers[GameEngine.character];
        // Power comes back at 1 per tick up to 100; a 6-cost attack is made good after 6 ticks.
        if (this.power < 100) {
            ++this.power;
        }
        this.nextFrame();
    }

    public final void move() {
        if (this.state == 0 || this.state >= 14) {
            // Left or right wins over up or down, so there is no diagonal walking.
            if (this.leftHeld || this.rightHeld) {
                // The state is set again only on a change of state or direction, so the walk
                // animation does not restart every tick.
                if (this.state != 14 || this.facingLeft != this.leftHeld) {
                    this.setState((byte)14, this.leftHeld);
                }
                this.bounds.x += this.leftHeld ? -SPEED : SPEED;
            }
            else if (this.upHeld || this.downHeld) {
                if (this.state != (this.upHeld ? 15 : 16)) {
                    this.setState((byte)(this.upHeld ? 15 : 16), this.facingLeft);
                }
                this.bounds.y += this.upHeld ? -SPEED : SPEED;
            }
            else if (this.state != 0) {
                this.setState((byte)0, this.facingLeft);
            }
        }
        // Runs in every state, so the actor also stays inside its bounds during attacks.
        this.applyFrameDelta();
        this.updatePosition();
        this.clampToBounds();
    }
}
