package com.bellano.ishield;

import java.util.Comparator;

/**
 * Compares product versions.
 */
public class GSProductVersionComparator implements Comparator {

  // *********************************************************
  // Protected variables
  // *********************************************************

  protected boolean m_ascending = true;


  // *********************************************************
  // Public methods
  // *********************************************************

  /**
   * Constructor.
   */
  public GSProductVersionComparator() {
    this(true);
  }


  /**
   * Constructor.
   * 
   * @param ascending <code>True</code> if the list is sorted in ascending order; <code>false</code> otherwise.
   */
  public GSProductVersionComparator(boolean ascending) {
    m_ascending = ascending;
  }


  /**
   * This method compares its two GSProductVersion arguments for order.
   * 
   * @param obj1 The first GSProductVersion to be compared.
   * @param obj2 The second GSProductVersion to be compared.
   * 
   * @return Returns -1 if (version of obj1 below version of obj2); returns 0 if (version of obj1 equals version of obj2); returns 1 if (version of obj1 above version of obj2). The sign is reversed in descending order.
   * 
   * @throws ClassCastException If both objects are not GSProductVersion instances.
   */
  public int compare(Object obj1, Object obj2) {
    // Anything other than GSProductVersion causes a ClassCastException.
    GSProductVersion version1 = (GSProductVersion)obj1;
    GSProductVersion version2 = (GSProductVersion)obj2;

    // Compare version numbers
    int cmpResult = 0;

    // Ordering goes version string first, then build number, then project build number.
    if((cmpResult = compareVersionStrings(version1.getVersionString(), version2.getVersionString())) != 0) {
      return m_ascending ? cmpResult : -cmpResult;
    }

    // When both project build numbers are 0, the last step would return 0 anyway. The build
    // comparison alone therefore gives the same result.
    if(version1.getProjectBuildNumber() == 0 && version2.getProjectBuildNumber() == 0) {
      cmpResult = compareBuildNumbers(version1.getBuildNumber(), version2.getBuildNumber());
      return m_ascending ? cmpResult : -cmpResult;
    }

    if((cmpResult = compareBuildNumbers(version1.getBuildNumber(), version2.getBuildNumber())) != 0) {
      return m_ascending ? cmpResult : -cmpResult;
    }
    cmpResult = compareProjectBuildNumbers(version1.getProjectBuildNumber(), version2.getProjectBuildNumber());
    return m_ascending ? cmpResult : -cmpResult;
  }


  /**
   * This method looks to two GSProductVersion objects to see if they are referring to the same AC version.
   * There are two allowed conditions:
   * a) pretty much the same everything just different language (GEN and INT are also different languages here)
   * or
   * b) everything the same, just different prefspostfix 
   * 
   * @param obj1 The first GSProductVersion to be compared.
   * @param obj2 The second GSProductVersion to be compared.
   * 
   * @return <code>True</code> if both the code name and the product type of the two objects equal and they are the same AC version .
   * 
   */
  public boolean isSameProduct(Object obj1, Object obj2, String countryFilter) {
    GSProductVersion version1 = (GSProductVersion)obj1;
    GSProductVersion version2 = (GSProductVersion)obj2;

    // not the same code name or product type => no way!
    if ((version1.getCodeName().compareTo (version2.getCodeName()) != 0) ||
        (version1.getProductType().compareTo (version2.getProductType()) != 0)) {
      return false;
    }

      // Platforms must match, unless either side is a combined WIN3264 or MAC3264 platform.
      if (version1.getPlatform().compareTo(version2.getPlatform()) == 0) {
      //same platform
    } else if (
        (version1.getPlatform().equals("WIN3264")) ||
        (version1.getPlatform().equals("MAC3264")) ||
        (version2.getPlatform().equals("WIN3264")) ||
        (version2.getPlatform().equals("MAC3264"))
    ) {
      // this is fine
    } else {
      // different platform is a big no no
      return false;
    }

    // no language in the two version
    if (version1.getLanguage().compareTo("GEN") == 0 || version2.getLanguage().compareTo("GEN") == 0) {
      // check is fine.
    } else if (version1.getLanguage().compareTo(version2.getLanguage()) == 0) {
      // check is fine.
    } else {
      // different languages
      return false;
    }

    // do we allow different languages?
    if (version1.getLanguage().compareTo("GEN") == 0 || version1.getLanguage().compareTo(version2.getLanguage()) != 0) {
      // yes
      // find the language in prefspostfix (like R8.1jVar Int)
      String language = version1.getLanguage();
      // A GEN language is looked up as "INT" in the postfix. Both are three characters long, so
      // the removal length below still fits. Example: postfix "X GER" with language GER becomes "X
      // ". A missing language token means not the same product.
      int posLanguage = version1.getPrefsPostFix().indexOf(language.compareTo("GEN")==0?"INT":language);
      if (posLanguage == -1) return false;
      String prefsPostFix1 = version1.getPrefsPostFix().substring(0, posLanguage) + version1.getPrefsPostFix().substring(posLanguage + language.length());
      language = version2.getLanguage();
      posLanguage = version2.getPrefsPostFix().indexOf(language.compareTo("GEN")==0?"INT":language);
      if (posLanguage == -1) return false;
      String prefsPostFix2 = version2.getPrefsPostFix().substring(0, posLanguage) + version2.getPrefsPostFix().substring(posLanguage + language.length());
      // the AC version number must not be different
      if (countryFilter.equals("")) {
        return equalPrefsPostFixs( version1.getShortVersionString(), prefsPostFix1, prefsPostFix2);
      }
      // with a country filter only the listed languages are accepted
      if (countryFilter.indexOf(version1.getLanguage()) == -1) {
        return false;
      }
      return equalPrefsPostFixs( version1.getShortVersionString(), prefsPostFix1, prefsPostFix2);
    } else {
      // no, not same language (which would be different - unless GEN is involved )
      // do the prefspostfix must be the same ('complete' version always has this form: R8.1j Var Int)
      return equalPrefsPostFixs ( version1.getShortVersionString(), version1.getPrefsPostFix(), version2.getPrefsPostFix() );
    }

  }

    /**
   * This method looks to two GSProductVersion objects to see if they are referring to the same AC version.
   * There are two allowed conditions:
   * a) atleast one of the country is GEN
   * or
   * b) countries are equals
   * 
   * @param obj1 The first GSProductVersion to be compared.
   * @param obj2 The second GSProductVersion to be compared.
   * @param acSubTypes The sub type (i.e. SUC,...) to be compared.
   * 
   * @return <code>True</code> if both the code name and the product type of the two objects equal and they are the same AC version .
   * 
   */
  public boolean isSameProduct(Object obj1, Object obj2, String[] acSubTypes, String countryFilter ) {
    // This overload checks only version1's product type against acSubTypes. Version2's product
    // type is not compared.
    GSProductVersion version1 = (GSProductVersion)obj1;
    GSProductVersion version2 = (GSProductVersion)obj2;

    boolean equalProductType = false;
    int acSubTypesIndex = 0;
    for (acSubTypesIndex = 0; acSubTypesIndex < acSubTypes.length; acSubTypesIndex++) {
      // check the version code 
      if (acSubTypes[acSubTypesIndex].compareTo (version1.getProductType()) == 0) {
        equalProductType = true;
        break;
      }
    }

    // not the same code name or not the same product type => no way!
    if ((version1.getCodeName().compareTo (version2.getCodeName()) != 0) ||
        (!equalProductType) ) {
      // Returning here whenever no subtype matched keeps acSubTypesIndex in range for the later
      // uses.
      return false;
    }

      if (version1.getPlatform().compareTo(version2.getPlatform()) == 0) {
      //same platform
    } else if (
        (version1.getPlatform().equals("WIN3264")) ||
        (version1.getPlatform().equals("MAC3264")) ||
        (version2.getPlatform().equals("WIN3264")) ||
        (version2.getPlatform().equals("MAC3264"))
    ) {
      // this is fine
    } else {
      // different platform is a big no no
      return false;
    }

    // no language in the two version
    if (version1.getLanguage().compareTo("GEN") == 0 || version2.getLanguage().compareTo("GEN") == 0) {
      // check is fine.
    } else if (version1.getLanguage().compareTo(version2.getLanguage()) == 0) {
      // check is fine.
    } else {
      // different languages
      return false;
    }

    // do we allow different languages?
    if (version1.getLanguage().compareTo("GEN") == 0 || version1.getLanguage().compareTo(version2.getLanguage()) != 0) {
      // yes
      // find the language in prefspostfix (like R8.1jVar Int)
      String language = version1.getLanguage();
      int posLanguage = version1.getPrefsPostFix().indexOf(language.compareTo("GEN")==0?"INT":language);
      if (posLanguage == -1) return false;
      String prefsPostFix1 = version1.getPrefsPostFix().substring(0, posLanguage) + version1.getPrefsPostFix().substring(posLanguage + language.length());
      language = version2.getLanguage();
      posLanguage = version2.getPrefsPostFix().indexOf(language.compareTo("GEN")==0?"INT":language);
      if (posLanguage == -1) return false;
      String prefsPostFix2 = version2.getPrefsPostFix().substring(0, posLanguage) + version2.getPrefsPostFix().substring(posLanguage + language.length());
      // the AC version number must not be different
      if (acSubTypes[acSubTypesIndex].compareTo("FULL") != 0) {
        prefsPostFix2 += " " + acSubTypes[acSubTypesIndex];
        return (prefsPostFix1.compareTo(prefsPostFix2) == 0 );
      }
      else {
        return (prefsPostFix1.compareTo(prefsPostFix2) == 0 );
      }
    } else {
      // no, not same language (which would be different - unless GEN is involved )
      // do the prefspostfix must be the same ('complete' version always has this form: R8.1j Var Int)
      String prefsPostFix1 = version1.getPrefsPostFix();
      String prefsPostFix2 = version2.getPrefsPostFix();
      if (acSubTypes[acSubTypesIndex].compareTo("FULL") != 0) {
        prefsPostFix2 += " " + acSubTypes[acSubTypesIndex];
        return (prefsPostFix1.compareTo(prefsPostFix2)==0);
      }
      else {
        return (prefsPostFix1.compareTo(prefsPostFix2)==0);
      }
    }

  }


  /**
   * Postfixes match if they are equal ignoring case. They also match if they agree up to the last
   * space and their last parts differ only by a leading lowercase "v" standing for "R". Example:
   * "X Var v8.1" matches "X Var r8.1".
   */
  public boolean equalPrefsPostFixs( String shortVersionString, String prefsPostFix1, String prefsPostFix2 ) {
    // for version 9 an empty postfix matches the other one
    if (shortVersionString.compareTo("9") == 0) {
      if (prefsPostFix1.length() == 0) {
        prefsPostFix1 = prefsPostFix2;
      }
      else if (prefsPostFix2.length() == 0) {
        prefsPostFix2 = prefsPostFix1;
      }
    }
    // if the two prefspostfis are identical everything is fine
    if (prefsPostFix1.equalsIgnoreCase( prefsPostFix2 )) {
      return true;
    }

    // find last part of postfix
    int pos = prefsPostFix1.lastIndexOf(' ');
    // A postfix without a space has no last part to compare, so only the exact match above can
    // succeed.
    if (pos == -1) return false;

    String prefsPostFix1FirstPart = prefsPostFix1.substring(0, pos);
    String prefsPostFix1LastPart = prefsPostFix1.substring(pos + 1);

    pos = prefsPostFix2.lastIndexOf(' ');
    if (pos == -1) return false;

    String prefsPostFix2FirstPart = prefsPostFix2.substring(0, pos);
    String prefsPostFix2LastPart = prefsPostFix2.substring(pos + 1);

    // if the two first parts are the same
    if (!prefsPostFix1FirstPart.equalsIgnoreCase(prefsPostFix2FirstPart)) return false;

    // check whether they are the same except the first character is different
    String prefsPostFixLastPartTemp;
    // Only a lowercase "v" is recognized, and version1's last part is tested first.
    if (prefsPostFix1LastPart.startsWith("v")) {
      prefsPostFixLastPartTemp = "R" + prefsPostFix1LastPart.substring(1);
      return (prefsPostFixLastPartTemp.equalsIgnoreCase(prefsPostFix2LastPart));
    }
    else if (prefsPostFix2LastPart.startsWith("v")) {
      prefsPostFixLastPartTemp ="R" + prefsPostFix2LastPart.substring(1);
      return (prefsPostFixLastPartTemp.equalsIgnoreCase(prefsPostFix1LastPart));
    }
    return false;
  }


  // *********************************************************
  // Private functions
  // *********************************************************

  /**
   * Compare two version numbers.
   * The format of the version number is dot-separated numbers.
   * 
   * @param s1 The first version number to be compared with the second one.
   * @param s2 The second version number to be compared with the first one.
   * 
   * @return -1 if the first version number below the second one; 0 if the first version number equal to the second one; 1 if the first version number above the second one;
   */
  private static final int compareVersionStrings(String s1, String s2) 
  {
    // Segments are compared numerically, and a non-numeric segment counts as 0, so "8.x" equals
    // "8.0". A string that runs out of segments goes on with 0, so "8.1" equals "8.1.0" and ranks
    // below "8.1.2".
    String v1 = s1;
    String v2 = s2;
    for(;;)
    {
      int i1 = v1.indexOf('.');
      int i2 = v2.indexOf('.');
      int n1, n2;
      try
      {
        n1 = Integer.parseInt(i1 != -1? v1.substring(0, i1) : v1);
      }
      catch(NumberFormatException nfex)
      {
        n1 = 0;
      }
      try
      {
        n2 = Integer.parseInt(i2 != -1? v2.substring(0, i2) : v2);
      }
      catch(NumberFormatException nfex)
      {
        n2 = 0;
      }
      if(n1 != n2) return (n1 < n2)? -1 : 1;
      if(i1 == -1 && i2 == -1) return 0;

      v1 = (i1 == -1)? "0" : v1.substring(i1 + 1);
      v2 = (i2 == -1)? "0" : v2.substring(i2 + 1);
    }
  }

  /**
   * Compare two build numbers.
   *
   * @param buildNumber1 The first build number to be compared with the second one. 
   * @param buildNumber2 The second build number to be compared with the first one.
   * 
   * @return -1 if the first build number below the second one; 0 if the first build number equal to the second one; 1 if the first build number above the second one;
   */
  private static final int compareBuildNumbers(int buildNumber1, int buildNumber2) {

    if(buildNumber1 < buildNumber2) {
      return -1;
    }
    else if (buildNumber1 > buildNumber2) {
      return 1;
    }
    return 0;
  }


  /**
   * Compare two project build numbers.
   *
   * @param projectBuildNumber1 The first project build number to be compared with the second one. 
   * @param projectBuildNumber2 The second project build number to be compared with the first one.
   * 
   * @return -1 if the first project build number below the second one; 0 if the first project build number equal to the second one; 1 if the first project build number above the second one;
   */
  private static final int compareProjectBuildNumbers(int projectBuildNumber1, int projectBuildNumber2) {

    if(projectBuildNumber1 < projectBuildNumber2) {
      return -1;
    }
    else if (projectBuildNumber1 > projectBuildNumber2) {
      return 1;
    }
    return 0;
  }
}
