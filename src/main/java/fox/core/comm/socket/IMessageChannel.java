/*
 * Contract for a connection that sends encoded byte messages, passes received bytes to a listener,
 * exposes physical and logical addresses of both ends, and notifies connection-state listeners.
 */
package fox.core.comm.socket;

public interface IMessageChannel {
	void send(byte[] message) throws Exception;

	void setMessagetListener(IMessageListener listener);
	IMessageListener getMessageListener();

	String getLocalLogicalAddr();
	String getRemoteLogicalAddr();
	String getRemoteAddress();
	String getLocalAddress();
	boolean connect(String remoteAddress, int timeout) throws Exception;

	boolean isConnected();
	boolean disconnect();

	void addConnectionStateListener(int index, IConnectionStateListener listener);
	void addConnectionStateListener(IConnectionStateListener listener);
	void removeConnectionStateListener(IConnectionStateListener listener);
}
