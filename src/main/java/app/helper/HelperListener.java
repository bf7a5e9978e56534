package app.helper;

/**
 * Receives the events of an {@link ActivityHelper}.
 */
public abstract class HelperListener {

    /**
     * Called once the helper has started.
     */
    public abstract void onReady();
}
