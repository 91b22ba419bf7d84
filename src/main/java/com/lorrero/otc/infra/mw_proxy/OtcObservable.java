package com.lorrero.otc.infra.mw_proxy;

import com.lorrero.otc.common.tool.log.OLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observable allowing to add and delete observers. Add method or observers
 * (addObserver and deleteObserver) are synchronized, as a result several threads can safely manage their lists. Threads
 * notifying observers by browsing this list has "live" behavior therefore if an
 * observer is added or deleted during notification, this modification will be
 * reflected in the browsing. CopyOnWriteArrayList is used in order to achieve
 * that.
 * 
 * Note: some notifications are notified by the Observable (implementing this
 * interface) when observer's internal states are changed. Some Observable will
 * notify after some observers will be added, some other will notify after
 * observers have been deleted. Therefore when modifying the content of
 * observers, client should be aware about this behavior, if they don't want to
 * get notified against their will.
 */
public class OtcObservable implements OtcObservableInterface  {

	private final String LOG_TAG = this.getClass().getSimpleName();

	/** List of observers */
	private List<OtcObserver> observers = new CopyOnWriteArrayList<OtcObserver>();
	/** Observer of this observable, used to manage notification on change in observers list */
	private List<OtcMetaObserver> metaObservers = new CopyOnWriteArrayList<OtcObservable.OtcMetaObserver>();
	/**
	 * Add an observer. The observer will be notified on the thread of the
	 * caller.
	 * 
	 * @param observer
	 */
	public synchronized void addObserver(OtcMetaObserver observer) {
		if (observer == null) {
			throw new NullPointerException();
		}
		if (!metaObservers.contains(observer)) {
			metaObservers.add(observer);
		}
	}

	/**
	 * Add an observer. The observer will be notified on the thread of the
	 * caller.
	 * 
	 * @param observer
	 */
	@Override
	public synchronized void addObserver(OtcObserver observer) {
		// Null is rejected before the list is touched, so no meta-observer is ever told about a
		// null observer.
		if (observer == null) {
			throw new NullPointerException();
		}
		if (!observers.contains(observer)) {
			observers.add(observer);
			// Meta-observers are told only when the observer was actually added. They run on the
			// caller's thread while this lock is held.
			for (OtcMetaObserver meta : metaObservers) {
				meta.onAddObserver(observer);
			}
		}
	}

	/**
	 * Delete an observer. The observer will be notified on the thread of the
	 * caller.
	 * 
	 * @param observer
	 */
	public synchronized void deleteObserver(OtcMetaObserver observer) {
		// Removing a meta-observer sends no notification.
		metaObservers.remove(observer);
	}

	/**
	 * Delete an observer. The observer will be notified on the thread of the
	 * caller.
	 * 
	 * @param observer
	 */
	@Override
	public synchronized void deleteObserver(OtcObserver observer) {
		if (observers.remove(observer)) {
			// Meta-observers are told only when the observer was actually removed.
			for (OtcMetaObserver meta : metaObservers) {
				meta.onDeleteObserver(observer);
			}
		}
	}

	/**
	 * Get observers.
	 * 
	 * @return list
	 */
	@Override
	public List<OtcObserver> getObservers() {
		// Returns the backing list, not a copy. An iteration over it sees the elements that were
		// present when the iteration started.
		return observers;
	}

	@Override
	protected void finalize() throws Throwable {
		if (observers.size() > 0) {
			OLog.getLogger().warn(LOG_TAG, "<o> observable " + getClass().getSimpleName() + " has been removed while it was still referencing "
							+ observers.size() + " observer(s) : " + observers.toString());
		}
	}

	/**
	 * Meta observers can observe an observable in order to get notified when a
	 * change in observable's observers list occurs (add or delete). Observable
	 * implementing this interface will notify the meta-observers when observers
	 * list is modified (add or remove an observer). When this notification is
	 * set is unknown from client point of view (observable may notify
	 * observers after or before the observers list is modified).
	 */
	public interface OtcMetaObserver extends OtcObserver {
		
		/**
		 * This method is called when an observer has been added in the observable's observers list.
		 * This method should be a callback returning internal status update of the observable and providing the added observer.
		 * @param observer the observer that has just been added to the observable's list
		 */
		public void onAddObserver(OtcObserver observer);
		
		/**
		 * This method is called when an observer has been removed from the observable's observers list.
		 * This method should be a callback returning internal status update of the observable and providing the deleted observer
		 * @param observer the observer that has just been removed from the list
		 */
		public void onDeleteObserver(OtcObserver observer);
	}
}
