package app.base;

/**
 * A media session that is started and closed with its activity.
 */
public interface MediaSession {

	/**
	 * Starts the media session.
	 */
	void start();

	/**
	 * Closes the media session.
	 */
	void close();

}
