package com.lorrero.otc.infra.data_model;

public class IMItem {
  private String date;
  private String message;
  private Contact sender;

  /**
   * Starts with empty strings and an empty Contact, so isEmpty() and toString() need no null
   * checks.
   */
  public IMItem () {
    this.date = "";
    this.message = "";
    this.sender = new Contact();
  }
  
  public IMItem (Contact sender, String date, String message) {
    this.sender = sender;
    this.date = date;
    this.message = message;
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
   * @return the date
   */
  public String getDate() {
    return date;
  }
  /**
   * @param date the date to set
   */
  public void setDate(String date) {
    this.date = date;
  }
  /**
   * @return the message
   */
  public String getMessage() {
    return message;
  }
  /**
   * @param message the message to set
   */
  public void setMessage(String message) {
    this.message = message;
  }
  
  /**
   * Always true.
   */
  public boolean isValid() {
    return true;
  }

  @Override
  public String toString() {
    return "[IMItem :Date :" + this.date.toString() + 
           " message: " + this.message + "]";
  }
  
  /**
   * Empty only when date, message and sender are all empty. Items built with null fields throw
   * here.
   */
  public boolean isEmpty() {
    return (date.isEmpty() && message.isEmpty() && sender.isEmpty()); 
  }
}
