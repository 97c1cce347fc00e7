/*
 * Hands out one shared DefaultSubject, created lazily on first call; the null check repeats after
 * taking the lock so racing first callers create it once.
 */
package fox.ninetales.notification;

import fox.ninetales.notification.subject.DefaultSubject;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NotificationManager {

	private static Lock lock = new ReentrantLock();
	private static ISubject subject = null;

	public static ISubject getSubject() {
		if (subject == null) {
			lock.lock();
			try {
				if (subject == null) {
					subject = new DefaultSubject();
				}
			} finally {
				lock.unlock();
			}
		}
		return subject;
	}

}
