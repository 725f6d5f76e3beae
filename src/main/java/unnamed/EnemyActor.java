package unnamed;

public final class EnemyActor extends SpriteActor
{
    public int enemyType;
    public int health;
    public int power;
    public int stunTimer;
    public boolean touching;
    public boolean inContact;
    public boolean aggressive;

    public final void reset() {
    }

    public final void tick() {
    }

    public final void move() {
    }
}
