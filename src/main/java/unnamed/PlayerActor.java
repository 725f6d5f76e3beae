package unnamed;

public final class PlayerActor extends SpriteActor
{
    public int health;
    public int power;
    public boolean leftHeld;
    public boolean rightHeld;

    public final void setStage(final int currentStage) {
    }

    public final void onKey(final int key) {
    }

    public final void releaseKeys() {
    }

    public final void tick() {
    }

    public final void move() {
    }
}
