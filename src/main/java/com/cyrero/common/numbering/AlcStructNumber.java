package com.cyrero.common.numbering;

/**
 * Class representing the structure of an international number.
 * It contains an area code (can be null), a local number and a flag indicating
 * if the number is a mobile. 
 */
public class AlcStructNumber {
  
  /**
   * No field is validated. areaCode is null when the number has none.
   */
  private String    areaCode;
  private String  local;
  private boolean mobile;
  
  /**
   * Constructor without parameter
   */
  public AlcStructNumber() {
    setAreaCode(null);
    setLocal(null);
    setMobile(false);
  }
  /**
   * Constructor with all fields initialization
   * @param areaCode
   * @param local
   * @param mobile
   */
  public AlcStructNumber(String areaCode,String local, boolean mobile) {
    setAreaCode(areaCode);
    setLocal(local);
    setMobile(mobile);    
  }
  /**
   * Get area code
   * @return area code
   */
  public String getAreaCode() {
    return(areaCode);
  }
  /**
   * Set area code
   * @param areaCode
   */
  public void setAreaCode(String areaCode) {
    this.areaCode = areaCode;
  }
  /**
   * Get local part
   * @return the local part
   */
  public String getLocal() {
    return(local);
  }
  /**
   * Set local part
   * @param local
   */
  public void setLocal(String local) {
    this.local = local;
  }  
  /**
   * Return the value of mobile
   * @return the value of mobile
   */
  public boolean isMobile() {
    return(mobile);
  }
  /**
   * Set mobile indicator with "mobile".
   * 
   * @param mobile
   */
  public void setMobile(boolean mobile) {
    this.mobile = mobile;
  }

  /**
   * Dump entity values with the format : {@code areaCode/local/true|false}
   * 
   * @return area/local/(true|false)
   */
  public String dump() {
    // Null fields print as "null", e.g. "null/1234567/false".
    return(this.areaCode+"/"+this.local+"/"+this.mobile);
  }
}
