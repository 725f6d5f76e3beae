package unnamed;

/**
 * A fight's opponent, acting by itself: it walks in the way it faces and turns at the arena's
 * edges until the player is within reach, then attacks or, while the player attacks, guards.
 * LevelScreen sets the hit reactions 3 and 4 and the KO 13.
 */
public final class EnemyActor extends SpriteActor
{
    private static final int SPEED = 8;

    public int enemyType;
    public int health;
    public int power;
    /** Ticks since the last hit reaction. */
    public int stunTimer;
    public boolean touching;
    public boolean inContact;
    public boolean aggressive;

    /** Full health and power, standing on the side it faces from. */
    public final void reset() {
        this.health = 100;
        this.power = 100;
        this.stunTimer = 0;
        this.axis = 0;
        this.setState((byte)0, this.facingLeft);
        // The box takes the first frame of animation 0, so the sprite set must contain one.
        this.boxWidth = this.bounds.width = this.sprites.animations[0].frames[0].width;
        this.boxHeight = this.bounds.height = this.sprites.animations[0].frames[0].height;
        // Facing left, it starts 60 from the right edge, otherwise 60 from the left; a width of
        // 480 with a box of 40 gives x 380.
        this.bounds.x = this.facingLeft ? GameEngine.screenWidth - 60 - this.boxWidth : 60;
    }

    public final void tick() {
        // The timer restarts on every tick that reaction 3 or 4 plays, so it counts from the
        // reaction's end.
        this.stunTimer = this.state == 3 || this.state == 4 ? 0 : this.stunTimer + 1;
        if (this.power < 100) {
            ++this.power;
        }
        this.nextFrame();
    }

    public final void move() {
        if (this.state == 0 || this.state == 14) {
            if (this.touching) {
                final int roll = GameEngine.randomRange(0, 5);
                // An aggressive enemy guards (8) on rolls below 2; roll 5 attacks only with at
                // least 6 power, the most any attack costs.
                if (this.aggressive && roll < 2) {
                    this.setState((byte)8, this.facingLeft);
                }
                else if (roll == 5 && this.power >= 6) {
                    final int attack = GameEngine.randomRange(9, 12);
                    // Attacks 9 and 10 cost 2, 11 costs 4 and 12 costs 6, as they do for the
                    // player.
                    this.power -= attack < 11 ? 2 : attack == 11 ? 4 : 6;
                    this.setState((byte)attack, this.facingLeft);
                }
                else if (this.state != 0) {
                    this.setState((byte)0, this.facingLeft);
                }
            }
            else {
                if (this.state != 14) {
                    this.setState((byte)14, this.facingLeft);
                }
                this.bounds.x += this.facingLeft ? -SPEED : SPEED;
                // Turning at either edge of moveArea keeps the walk inside it; the right edge
                // allows for the box width.
                if (this.bounds.x <= this.moveArea.x || this.bounds.x >= this.moveArea.x + this.moveArea.width - this.boxWidth) {
                    this.facingLeft = !this.facingLeft;
                }
            }
        }
        // Runs in every state, so attacks and reactions also move the enemy and stay clamped.
        this.applyFrameDelta();
        this.updatePosition();
        this.clampToBounds();
    }
}
