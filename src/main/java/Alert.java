/*
 * A notice whose changes are worth saving.
 */
public final class Alert
{
    /**
     * Set when the notice has changed since it was last saved.
     */
    public boolean changed;
}
