package unnamed;

/** Anything the screen manager can show. */
public abstract class Displayable
{
}
