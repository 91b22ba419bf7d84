/*
 * Represents one entry of a conversation history: either a plain log line with a given time, or an
 * instant message copied from an IMItem together with its sender.
 */
package com.lorrero.otc.infra.data_model;

import android.text.format.Time;

public class IMHistoryLog {
  private String log;
  private Time time;  
  private Contact sender;
  /**
   * True only for entries built from an IMItem; toString then includes the sender.
   */
  boolean  im;
  
  public IMHistoryLog (String log, Time time ) {
    this.log = log;
    this.time = time;
    this.sender = null;
    this.im = false;
  }
  
  public IMHistoryLog (IMItem imItem) {
    this.log = imItem.getMessage();
    this.time = new Time();
    // The IMItem date must be a decimal count of milliseconds since the epoch; otherwise
    // Long.parseLong throws NumberFormatException.
    this.time.set(Long.parseLong(imItem.getDate()));
    this.sender = imItem.getSender();
    this.im = true;
  }

  /**
   * @return the log
   */
  public String getLog() {
    return log;
  }

  /**
   * @param log the log to set
   */
  public void setLog(String log) {
    this.log = log;
  }

  /**
   * @return the time
   */
  public Time getTime() {
    return time;
  }

  /**
   * @param time the time to set
   */
  public void setTime(Time time) {
    this.time = time;
  }
  
  /**
   * @return the sender
   */
  public Contact getSender() {
    return sender;
  }

  /**
   * @param sender the sender to set
   */
  public void setSender(Contact sender) {
    this.sender = sender;
  }

  /**
   * @return the im
   */
  public boolean isIM() {
    return im;
  }
  
  @Override
  public String toString() {
    if (im) {
      return "[IMHistoryLog: Sender: "+ this.sender.toString()+  "im: " + log +"]";
    } else {
      return  "[IMHistoryLog: log: " + log +"]";
    }
  }
  
  @Override
  public boolean equals(Object obj) {
    if ( this == obj ) {
      return true;
    }
    if ( obj == null ) {
      return false;
    }
    if ( ! (obj instanceof IMHistoryLog )) {
      return false;
    } else {
      IMHistoryLog other = (IMHistoryLog)obj;
      if (!this.getLog().equals(other.getLog()) ||
          Time.compare(this.getTime(), other.getTime()) != 0 )
        return false;
    }
    return true;
  }





}
