/*
 * Unchecked exception whose message quotes the rejected country code, optionally followed by " : "
 * and a detail text, so callers need not declare it.
 */
package com.cyrero.common.numbering;

/**
 * Exception thrown when an unsupported country code is used.
 */
public class AlcUnsupportedCountryException extends RuntimeException{
  private static final long serialVersionUID = 2463684043178551021L;

  
  public AlcUnsupportedCountryException(String makeupName) {
    super("Country code '"+makeupName+"' is not supported");
  }
  public AlcUnsupportedCountryException(String makeupName, String errorMsg) {
    super("Country code '"+makeupName+"' is not supported : "+errorMsg);
  }
  
}
