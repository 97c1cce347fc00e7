/*
 * Callback contract that receives each delivered message with its type string.
 */
package fox.ninetales.notification;

/**
 * 消息观察者
 */
public interface IObserver {
	public void onMessage(String type, Object message);
}
