/*
 * States a channel reports to an IConnectionStateListener.
 */
package fox.core.comm.socket;

/**
 * 连接状态
 */
public enum ConnectionState {
	CONNECTED, DISCONNECTED, EXCEPTION
}
