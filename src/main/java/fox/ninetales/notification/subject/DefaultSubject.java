/*
 * Keeps observers in a map from type string to list, changing it under a write lock and reading it
 * under a read lock. Notification copies the type's list while holding the read lock, releases the
 * lock, and only then calls each observer in registration order, either on the caller's thread or
 * on one new thread per call. An exception from one observer is logged and the remaining observers
 * are still called.
 */
package fox.ninetales.notification.subject;

import android.util.Log;

import fox.ninetales.notification.IObserver;
import fox.ninetales.notification.ISubject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 默认消息管理实现类
 * 
 */
public class DefaultSubject implements ISubject {

	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * Lists keep observers in add order; the same observer added twice is stored twice and
	 * notified twice.
	 */
	private Map<String, List<IObserver>> observerRegisters = new HashMap<String, List<IObserver>>();

	@Override
	public void addObserver(final String type, IObserver observer) {
		lock.writeLock().lock();
		try {
			List<IObserver> observerList = observerRegisters.get(type);
			if (observerList == null) {
				observerList = new LinkedList<IObserver>();
				observerRegisters.put(type, observerList);
			}
			observerList.add(observer);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void removeObserver(final String type) {
		lock.writeLock().lock();
		try {
			observerRegisters.remove(type);
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void removeObserver(final String type, IObserver observer) {
		lock.writeLock().lock();
		try {
			List<IObserver> observerList = observerRegisters.get(type);
			if (observerList != null) {
				int index = observerList.indexOf(observer);
				if (index != -1) {
					observerList.remove(index);
				}
				// Drop the emptied list so the map keeps no entry for a type with no observers.
				if (observerList.size() == 0) {
					observerRegisters.remove(type);
				}
			}
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	public void notifyObserver(final String type, Object message) {
		List<IObserver> observerList = null;
		lock.readLock().lock();
		try {
			List<IObserver> list = observerRegisters.get(type);
			if (list != null) {
				// Calling observers on this copy, outside the lock, lets an observer add or remove
				// observers from its callback without needing the write lock while this thread
				// holds a read lock.
				observerList = new ArrayList<IObserver>();
				observerList.addAll(list);
			}
		} finally {
			lock.readLock().unlock();
		}
		if (observerList != null) {
			for (int i = 0; i < observerList.size(); i++) {
				IObserver observer = observerList.get(i);
				try {
					observer.onMessage(type, message);
				} catch (Throwable e) {
					Log.e("fox", e.getMessage(), e);
				}
			}
		}
	}

	@Override
	public void asyncNotifyObserver(final String type, final Object message) {
		final List<IObserver> observerList = new ArrayList<IObserver>();
		lock.readLock().lock();
		try {
			List<IObserver> list = observerRegisters.get(type);
			if (list != null) {
				observerList.addAll(list);
			}
		} finally {
			lock.readLock().unlock();
		}

		// No thread is started when the type has no observers.
		if (observerList.size() > 0) {
			Thread notifyThread = new Thread() {
				public void run() {
					for (int i = 0; i < observerList.size(); i++) {
						IObserver observer = observerList.get(i);
						try {
							observer.onMessage(type, message);
						} catch (Throwable e) {
							Log.e("fox", e.getMessage(), e);
						}
					}
				};
			};
			notifyThread.start();
		}
	}
}
