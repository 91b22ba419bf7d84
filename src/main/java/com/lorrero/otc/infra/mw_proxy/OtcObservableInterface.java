package com.lorrero.otc.infra.mw_proxy;

import java.util.List;

/**
 * The Observable interface represents an object that can be observed by
 * (implementing) Observer.
 *
 */
public interface OtcObservableInterface {

	/**
	 * Add an observer. The observer will be notified on the thread of the
	 * caller.
	 *
	 * @param observer
	 */
	public void addObserver(OtcObserver observer);

	/**
	 * Delete an observer. The observer will be notified on the thread of the
	 * caller.
	 *
	 * @param observer
	 */
	public void deleteObserver(OtcObserver observer);

	/**
	 * Get the observers of the observable.
	 */
	public List<OtcObserver> getObservers();
}
