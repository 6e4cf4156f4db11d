/*
 * Stand-in for the portal service's feedback pings, an outside service that is not rebuilt
 * here: it counts the pings and keeps the request flag.
 */
public final class DeviceFeedback
{
    private static DeviceFeedback instance;
    /**
     * Set when the game asks the service for feedback.
     */
    public boolean requested;
    private int pings;

    public static DeviceFeedback getInstance() {
        if (instance == null) {
            instance = new DeviceFeedback();
        }
        return instance;
    }

    public static void ping() {
        getInstance().pings++;
    }

    public void cancel() {
        requested = false;
    }
}
