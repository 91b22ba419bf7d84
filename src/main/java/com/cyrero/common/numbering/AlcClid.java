/*
 * Pairs a telephone number with an AlcEnumOrigin value. The default constructor and setNumber keep
 * the number non-null by using an empty string, while the two-argument constructor and setOrigin
 * store their arguments unchanged, null included.
 */
package com.cyrero.common.numbering;

public class AlcClid {

  private String number;
  private AlcEnumOrigin origin;

  public AlcClid() {
      number = "";
      origin = AlcEnumOrigin.ANY;        
  }
    

  public AlcClid(String number, AlcEnumOrigin origin) {
      this.number = number;
      this.origin = origin;        
  }
  
    public void setNumber (String value) {
        if (value != null) {
            this.number = value;        
        } else {
            this.number = "";          
        }
    }  

 	public void setOrigin (AlcEnumOrigin value) {
        this.origin = value;            
  }

    public String getNumber () {
        return this.number;
    }

    public AlcEnumOrigin getOrigin () {
        return this.origin;
    }
    
} // end of AlcClid class
