package com.cyrero.common.numbering;

/**
 * A type-safe enumeration. The private constructor allows only the five constants below, so values
 * can be compared with ==.
 */
public final class AlcEnumOrigin {

  // This set of constants constitute the pool of available constant values.
  public static final AlcEnumOrigin ANY       = new AlcEnumOrigin("Any");
  public static final AlcEnumOrigin PRIVATE   = new AlcEnumOrigin("Private");
  public static final AlcEnumOrigin PUBLIC    = new AlcEnumOrigin("Public");
  public static final AlcEnumOrigin NATIONAL   = new AlcEnumOrigin("National");
  public static final AlcEnumOrigin INTERNATIONAL  = new AlcEnumOrigin("International");

  private final String name;

// This is the one-and-only constructor.
  private AlcEnumOrigin(String name) {
    this.name = name;
  }

  @Override
  public String toString() {
    return name;
  }

}// end of AlcEnumOrigin
