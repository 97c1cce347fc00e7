package fox.core.comm.socket;

/**
 * Receives each frame that a channel reads, with the channel's remote address.
 */
public interface IMessageListener {
	/**
	 * Called once per frame. content holds that frame's bytes only.
	 */
	void handleMessage(String remoteAddress, byte[] content);
}
