package com.lorrero.otc.infra.mw_proxy;

/**
 * Observers are able to observe an observable and to get notified of the
 * observable internal states changes using callback methods. Observable
 * internal states will provide new values to observer using observer's
 * callbacks.
 * 
 * Note: observer does not declare any callback method. Observers can implement
 * observable's observer(s) callback interfaces in order to be able to make them
 * observer instances of the observable's observer(s) specified observer
 * interface.
 * 
 * Observer can't have "observableReference" field, because one often needs to
 * use same observer for several observables.
 * 
 */
public interface OtcObserver {
	/**
	 * This overloads Object.equals rather than overriding it. Collection lookups such as
	 * List.contains call equals(Object).
	 */
	public boolean equals(OtcObserver observer);
}
