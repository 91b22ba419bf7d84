/*
 * Holds the component's version and build constants; running main prints them in one sentence
 * framed by blank lines, so a packaged jar can report its build.
 */
package com.cyrero.common.numbering;

/**
 * Holds the version of the Numbering component.
 */
public  final class  AlcVersion { 
public  static final String VERSION = "1.1.001.001";
public  static final String DATE    = "July 18 2014";

/*----------------------------------------------------------------------------------------------*/
public static void main(String[] args)
  { 

System.out.println("\nThis jar file contains 'Numbering' component classes v" + 
                   VERSION + " produced " + DATE +"\n");   
} 
}
