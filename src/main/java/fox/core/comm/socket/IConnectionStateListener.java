package fox.core.comm.socket;

/**
 * Told when a channel connects, disconnects or fails; data is the cause of an EXCEPTION.
 */
public interface IConnectionStateListener {
	/**
	 * data is typed Object, so check its type before casting it.
	 */
	void onMessage(ConnectionState state, String address, Object data);
}
