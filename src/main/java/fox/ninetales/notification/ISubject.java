/*
 * Contract for registering observers per type string and delivering a message to them
 * synchronously or asynchronously.
 */
package fox.ninetales.notification;

public interface ISubject {
	public void addObserver(String type, IObserver observer);

	public void removeObserver(String type);

	public void removeObserver(String type, IObserver observer);

	public void notifyObserver(String type, Object message);

	public void asyncNotifyObserver(String type, Object message);
}
