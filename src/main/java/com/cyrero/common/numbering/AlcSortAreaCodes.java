/*
 * Collects one country's area codes from a resource bundle or a tab-separated text file, tracking
 * the longest code and the entry count, then sorts and prints them. The constructor loads from the
 * bundle named "a4980cnp_<cnp>_default". Call sort() before toString or getAreaCodes when sorted
 * output is wanted, since both read the list in its current order. main loads one country, sorts
 * it and warns wherever a code is a prefix of a later one.
 */
package com.cyrero.common.numbering;

import com.cyrero.common.numbering.logger.Logger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.Vector;

/**
 * Class to sort areas codes
 */
public class AlcSortAreaCodes {

  static Logger logger = Logger.getLogger(AlcSortAreaCodes.class.getName());
  /**
   * Longest trimmed code and number of entries added, shared by both loaders.
   */
  private int maxAreaCodeLength = 0;
  private int areaCodeCount     = 0;

  private class AreaCodeEntry {
    private String areaCode;
    private String description ;
    public AreaCodeEntry(String areaCode) {
      this.areaCode    = areaCode;
      this.description = "";
    }
    public AreaCodeEntry(String areaCode,String description) {
      this.areaCode    = areaCode;
      this.description = description;
    }
    public String getAreaCode() {return(areaCode);}
    public String getDescription() {return(description);}
    @Override
    public String toString() {
      return( (description.length()==0) ? areaCode : areaCode + " : " + description );
    }
  }

  /**
   * Holds entries in load order until sort() replaces it with a sorted vector.
   */
  private Vector areaCodes = new Vector();

  private void loadAreaCodes(String cnp) {

    if (logger.isDebugEnabled())
      logger.debug("loadAreaCodes");

    PropertyResourceBundle properties = null;

    // load property file containing area codes
    try {
      try {
        // A missing bundle is logged and leaves the list empty.
        properties = (PropertyResourceBundle)PropertyResourceBundle.getBundle("a4980cnp_"+cnp+"_default");
      } catch (MissingResourceException e) {
        if (logger.isDebugEnabled()) {
          logger.debug("Properties file not found : 'a4980cnp_"+cnp+"_default'");
        }
      }

      if (properties != null) {
        StringBuffer sbKey = new StringBuffer(8);
        sbKey.append("AC_0000");
        String key, val, cpt;
        for (int i =0; i < 9999; i++) {
          cpt = Integer.toString(i);
          // Zero-pads the counter into the key: for i=12, "12" replaces the last two characters,
          // giving "AC_0012"; keys must run contiguously from AC_0000, and at most 9999 are read.
          sbKey.replace(7-cpt.length(), 7, cpt);
          key = sbKey.toString();
          // a missing key ends the loading through the outer catch
          val = properties.getString(key).trim();
          if (val.length() > maxAreaCodeLength) {
            maxAreaCodeLength = val.length();
          }
          areaCodes.add(new AreaCodeEntry(val));
          areaCodeCount++;
        } //for
      }
    }catch(Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e);
        logger.debug("AlcCNP_" + cnp + " max length areacode : "+ maxAreaCodeLength+" nb area code : "+areaCodeCount);
      }
    } // outer try
  }

  private void loadAreaCodesFromTextFile(String file) {

    if (logger.isDebugEnabled())
      logger.debug("loadAreaCodesFromTextFile");

    try {

      BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
      String line;
      String [] st;
      int len;

      while ( (line = in.readLine()) != null) {
        st  = line.split("\t");
        len = st.length;
        // An empty line still splits into one empty column, and any first column under two
        // characters makes the substring below throw, which ends reading through the catch.
        if (len > 0) {
          // strip the first two characters of the code
          String val = st[0].substring(2).trim();
          if (val.length() > maxAreaCodeLength) {
            maxAreaCodeLength = val.length();
          }
          // For "xx30\tA\tB" the code is "30" and the description "B"; middle columns are dropped.
          if (len > 1) {
            // keep the last column as description
            areaCodes.add(new AreaCodeEntry(val,st[--len]));
          } else {
            areaCodes.add(new AreaCodeEntry(val));
          }
          areaCodeCount++;
        }
      }
      in.close();
    }catch(Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("File '"+file+"' : max length areacode : "+ maxAreaCodeLength+" nb area code : "+areaCodeCount);
      }
    } // outer try
  }
  /**
   * Sort area code list is alphabetical order
   */
  public void sort() {
    Vector results = new Vector();
    int    i, j;
    AreaCodeEntry entry;

    for (i = 0; i < areaCodes.size(); i++) {
      entry = (AreaCodeEntry)areaCodes.elementAt(i);
      for (j = 0; j < results.size(); j++) {
        // Insertion sort: each entry goes before the first element it is smaller than, so equal
        // codes keep load order; plain String order puts "100" before "20".
        if (entry.getAreaCode().compareTo( ((AreaCodeEntry)results.elementAt(j)).getAreaCode() ) >= 0 ) {
          continue;
        }
        break;
      }
      results.insertElementAt(entry, j);
    }
    areaCodes = results;
  }
  /**
   * Return sorted area codes as a string with a new line delimiter
   * between each entry :
   * <ul>
   * <li>areaCode</li>
   * <li>areaCode : description</li>
   * </ul>
   * @return sorted area code
   */
  @Override
  public String toString() {
    String result = new String();
    for (int i = 0; i < areaCodes.size(); i++) {
      // Each entry is rendered by AreaCodeEntry.toString and followed by a newline, the last one
      // too.
      result +=  (AreaCodeEntry)areaCodes.elementAt(i) + "\n" ;
    }
    return(result);
  }
  /**
   * Return sorted area cods as an array
   * @return sorted area codes
   */
  public AreaCodeEntry [] getAreaCodes() {
    return( (AreaCodeEntry [])areaCodes.toArray(new AreaCodeEntry[areaCodes.size()]));
  }
  /**
   * Constructor
   * @param cnp Country number
   */
  public AlcSortAreaCodes(String cnp) {
    loadAreaCodes(cnp);
  }
  public static void main(String[] args) {
    AlcSortAreaCodes sac = new AlcSortAreaCodes("49");
    sac.sort();
    System.out.println(sac);
    AreaCodeEntry [] list = sac.getAreaCodes();
    // In the sorted list, codes starting with list[i] follow it contiguously, so the inner loop
    // stops at the first that does not: "30", "301", "31" gives one warning.
    for (int i = 0; i < list.length - 1; i++) {
      for (int j = 1;
           i + j < list.length && list[i+j].getAreaCode().startsWith( list[i].getAreaCode());
           j++) {
        System.out.println( "Warning '" + list[i+j] + "' contains '" + list[i] + "'");
      }
    }
  }
}
