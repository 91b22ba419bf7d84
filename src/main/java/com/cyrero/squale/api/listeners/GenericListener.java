/*
 * Holds a duplicate-free list of callbacks of type T, which subclasses iterate to notify each one.
 * Every method synchronizes on the instance, so additions and removals wait while a notification
 * is in progress.
 */
package com.cyrero.squale.api.listeners;

import android.util.Log;

import java.util.ArrayList;

public class GenericListener<T>  {

  private static final String TAG = "Squale" +  GenericListener.class.getSimpleName();

  public ArrayList<T> callbacks = new ArrayList<T>();

  /**
   * Null and already-present listeners are ignored, so each listener is notified once.
   */
  public synchronized void addListener(final T listener) {
    if(listener != null) {
      if(!callbacks.contains(listener)) {
        callbacks.add(listener);
      }
    }
  }

  public synchronized void removeListener(final T listener) {
    if(listener != null) {
      if(callbacks.contains(listener)) {
        callbacks.remove(listener);
      }
    }
  }

  public synchronized void removeAllListener() {
    callbacks.clear();
  }

  public synchronized void displayListener()  {
    Log.d(TAG, "displayListener :");
    if(callbacks.size() == 0) {
      Log.d(TAG, "callbacks is empty");
    }
    for (T cb: callbacks){
      Log.d(TAG, cb.toString());
    }
  }
}
