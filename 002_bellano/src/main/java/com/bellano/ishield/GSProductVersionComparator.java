/*
 * Orders and matches GSProductVersion objects. compare sorts by dotted version string, then build
 * number, then project build number, in ascending order or reversed by the constructor flag. The
 * two isSameProduct methods decide whether two versions describe the same product. Both need equal
 * code names, a compatible platform and a compatible language, then compare the preference
 * suffixes. The three-argument form compares them through equalPrefsPostFixs; the form with a
 * subtype list compares exact text after appending the matched subtype. Every argument must be a
 * GSProductVersion, and the matching methods call methods on the product type, platform, language
 * and suffix values they read, so those must be set.
 */
package com.bellano.ishield;

import java.util.Comparator;

public class GSProductVersionComparator implements Comparator
{
	/**
	 * true keeps natural order; false negates every result that compare returns.
	 */
	protected boolean m_ascending = true;

	public GSProductVersionComparator() 
	{
	    this( true );
	}
	
	public GSProductVersionComparator( boolean ascending ) 
	{
		m_ascending = ascending;
	}
	
	/**
	 * Orders by version string, then build number, then project build number. Both branches
	 * compare build number first: 100/3 vs 100/5 gives -1 (1 in descending order).
	 */
	public int compare( Object obj1, Object obj2 )
	{
		GSProductVersion version1 = (GSProductVersion)obj1;
		GSProductVersion version2 = (GSProductVersion)obj2;
		
		int cmpResult = 0;
		
		// The version string decides first; build numbers matter only when the version strings
		// tie. In descending mode, 1.2 against 1.10 returns 1.
		if( ( cmpResult = compareVersionStrings( version1.getVersionString(), version2.getVersionString() ) ) != 0 )
			return m_ascending ? cmpResult : -cmpResult;
		
		// ha egyiknek sincs projekt build szama, csak a build szam dont
		if( version1.getProjectBuildNumber() == 0 && version2.getProjectBuildNumber() == 0 ) 
		{
			cmpResult = compareBuildNumbers( version1.getBuildNumber(), version2.getBuildNumber() );
		}
		else 
		{
		    // Vegyes eset
	        if( ( cmpResult = compareBuildNumbers( version1.getBuildNumber(), version2.getBuildNumber() ) ) == 0 )
            	cmpResult = compareProjectBuildNumbers( version1.getProjectBuildNumber(), version2.getProjectBuildNumber() );
		}
		return m_ascending ? cmpResult : -cmpResult;
	}
	
	/**
	 * Passes the first test only with identical code names and product types (case-sensitive),
	 * platforms that are equal or where either side is "WIN3264" or "MAC3264", and languages that
	 * are equal or where either side is "GEN". A shared non-GEN language compares the suffixes
	 * directly; otherwise the language token is cut out of each suffix first. A non-empty
	 * countryFilter is applied only on that second path.
	 */
	public boolean isSameProduct( Object obj1, Object obj2, String countryFilter )
	{
		GSProductVersion version1 = (GSProductVersion)obj1;
		GSProductVersion version2 = (GSProductVersion)obj2;
		
		// Product Type, Platform es ID egyezest FONTOS ellenorizni!
		if( version1.getCodeName().compareTo( version2.getCodeName() ) == 0 && 
			version1.getProductType().compareTo( version2.getProductType() ) == 0 &&
			( version1.getPlatform().compareTo( version2.getPlatform() ) == 0 ||
			  version1.getPlatform().equals( "WIN3264" ) ||
			  version1.getPlatform().equals( "MAC3264" ) ||
			  version2.getPlatform().equals( "WIN3264" ) ||
			  version2.getPlatform().equals( "MAC3264" ) ) &&
			( version1.getLanguage().compareTo( "GEN" ) == 0 ||
			  version2.getLanguage().compareTo( "GEN" ) == 0 ||
			  version1.getLanguage().compareTo( version2.getLanguage() ) == 0 ) ) {
			
			// Taken only when both languages are the same and not "GEN". Every other pair that
			// passed the test above, such as GEN/DEU or DEU/GEN, takes the else branch.
			if( version1.getLanguage().compareTo( "GEN" ) != 0 &&
				version1.getLanguage().compareTo( version2.getLanguage() ) == 0 ) 
				{
					return equalPrefsPostFixs( version1.getShortVersionString() , version1.getPrefsPostFix(), version2.getPrefsPostFix() );
			} 
			else 
			{
				int posLanguage = 0;
				int posLanguageGen = 0;

				// a nyelvi jelolest kivesszuk a prefs post fix-bol (GEN eseten INT)
				String language = version1.getLanguage();
				posLanguageGen = language.compareTo( "GEN" );
				if( posLanguageGen == 0 )
					language = "INT";
				// Only the first occurrence of the token is removed, and the spaces around it
				// stay. Example: GEN with suffix "Pro INT v2" gives "Pro  v2", and DEU with "Pro
				// DEU R2" gives "Pro  R2". equalPrefsPostFixs then splits at the last space,
				// matches "Pro " with "Pro " and "v2" with "R2", and returns true.
				posLanguage = version1.getPrefsPostFix().indexOf( language );
				if( posLanguage == -1 )
					return false;
				String prefsPostFix1 = version1.getPrefsPostFix().substring( 0, posLanguage ) + 
									   version1.getPrefsPostFix().substring( posLanguage + language.length() );

				language = version2.getLanguage();
				posLanguageGen = language.compareTo( "GEN" );
				if( posLanguageGen == 0 )
					language = "INT";
				posLanguage = version2.getPrefsPostFix().indexOf( language );
				if( posLanguage == -1 )
					return false;
				String prefsPostFix2 = version2.getPrefsPostFix().substring( 0, posLanguage ) + 
				  					   version2.getPrefsPostFix().substring( posLanguage + language.length() );

				// An empty filter accepts any language. Otherwise version1's own language must
				// appear somewhere in the filter text; for a GEN version that means "GEN", not
				// "INT". version2's language is not checked against the filter.
				if( countryFilter.equals( "" ) ) 
					// Nem szurunk a tartomanyokra
					return equalPrefsPostFixs( version1.getShortVersionString() , prefsPostFix1, prefsPostFix2 );
				else 
					if( countryFilter.indexOf( version1.getLanguage() ) == -1 )
						return false;
					else 
						return equalPrefsPostFixs( version1.getShortVersionString() , prefsPostFix1, prefsPostFix2 );
			}
		}
		
		return false;
	}
	
	/**
	 * Works like the three-argument form, but version1's product type must appear in acSubTypes
	 * instead of equalling version2's, and version2's type is never read. The suffixes are
	 * compared exactly and case-sensitively rather than through equalPrefsPostFixs. Before that
	 * comparison, version2's suffix gets a space and the matched subtype appended, unless that
	 * subtype is "FULL".
	 */
	public boolean isSameProduct( Object obj1, Object obj2, String[] acSubTypes, String countryFilter )
	{
		GSProductVersion version1 = (GSProductVersion)obj1;
		GSProductVersion version2 = (GSProductVersion)obj2;
		
		// Product Type, Platform es ID egyezest FONTOS ellenorizni!
		
		int acSubTypesIndex;
		
		boolean equalProductType = false;
		// Stops at the first matching entry and leaves acSubTypesIndex on it. If none matches,
		// equalProductType stays false and the main test fails, so the index, then equal to
		// acSubTypes.length, is never used to read the array.
		for( acSubTypesIndex = 0; acSubTypesIndex < acSubTypes.length; acSubTypesIndex++ ) 
		{
			if( ( acSubTypes[acSubTypesIndex].compareTo( version1.getProductType() ) == 0 ) ) 
			{
				equalProductType = true;
				break;
			}
		}
		
		if( version1.getCodeName().compareTo( version2.getCodeName() ) == 0 && 
				equalProductType &&
			( version1.getPlatform().compareTo( version2.getPlatform() ) == 0 ||
			  version1.getPlatform().equals( "WIN3264" ) ||
			  version1.getPlatform().equals( "MAC3264" ) ||
			  version2.getPlatform().equals( "WIN3264" ) ||
			  version2.getPlatform().equals( "MAC3264" ) ) &&
			( version1.getLanguage().compareTo( "GEN" ) == 0 ||
			  version2.getLanguage().compareTo( "GEN" ) == 0 ||
			  version1.getLanguage().compareTo( version2.getLanguage() ) == 0 ) ) {
			
			if( version1.getLanguage().compareTo( "GEN" ) != 0 &&
				version1.getLanguage().compareTo( version2.getLanguage() ) == 0 ) 
				{
				String prefsPostFix1;
				String prefsPostFix2;
				
				prefsPostFix1 = version1.getPrefsPostFix();
				prefsPostFix2 = version2.getPrefsPostFix();
				// Example: version1 suffix "Pro R2 UPG", version2 suffix "Pro R2", matched subtype
				// "UPG". version2's suffix becomes "Pro R2 UPG" and the result is true. With
				// subtype "FULL" nothing is appended, and the suffixes must already be identical.
				if( acSubTypes[acSubTypesIndex].compareTo( "FULL" ) != 0 )
					prefsPostFix2 += " " + acSubTypes[acSubTypesIndex];
				if( prefsPostFix1.compareTo( prefsPostFix2 ) == 0 ) 
					return true;
				else
					return false;
			} 
			else 
			{
				int posLanguage = 0;
				int posLanguageGen = 0;

				String language = version1.getLanguage();
				posLanguageGen = language.compareTo( "GEN" );
				if( posLanguageGen == 0 )
					language = "INT";
				posLanguage = version1.getPrefsPostFix().indexOf( language );
				if( posLanguage == -1 )
					return false;
				String prefsPostFix1 = version1.getPrefsPostFix().substring( 0, posLanguage ) + 
									   version1.getPrefsPostFix().substring( posLanguage + language.length() );

				language = version2.getLanguage();
				posLanguageGen = language.compareTo( "GEN" );
				if( posLanguageGen == 0 )
					language = "INT";
				posLanguage = version2.getPrefsPostFix().indexOf( language );
				if( posLanguage == -1 )
					return false;
				String prefsPostFix2 = version2.getPrefsPostFix().substring( 0, posLanguage ) + 
				  					   version2.getPrefsPostFix().substring( posLanguage + language.length() );

				if( acSubTypes[acSubTypesIndex].compareTo( "FULL" ) != 0 )
					prefsPostFix2 += " " + acSubTypes[acSubTypesIndex];
				if( prefsPostFix1.compareTo( prefsPostFix2 ) == 0 ) 
					return true;
				else
					return false;
			}
		}
		
		return false;
	}

	/**
	 * Uses the same rules as GSProductVersion.equalPrefsPostFixs. Suffixes equal ignoring case
	 * match, and the empty-suffix rule applies for short version "9". Otherwise each suffix is
	 * split at its last space, and a leading lowercase "v" on one last word stands for "R".
	 * Example with short version "9": "" and "Pro R2" become equal before any split.
	 */
	public boolean equalPrefsPostFixs( String shortVersionString, String prefsPostFix1, String prefsPostFix2 )
	{
	    // 9-es verzional az ures prefs post fix a masikkal egyezonek szamit
	    if( shortVersionString.compareTo( "9" ) == 0 ) 
	    {
	        if( prefsPostFix1.length() == 0 )
	            prefsPostFix1 = prefsPostFix2;
	        else if( prefsPostFix2.length() == 0 )
	            prefsPostFix2 = prefsPostFix1;
	    }
	    
	    if( prefsPostFix1.equalsIgnoreCase( prefsPostFix2 ) )
	    {
	        return true;
	    }
	    
	    int pos = 0;
	    String prefsPostFix1FirstPart;
	    String prefsPostFix1LastPart;
	    String prefsPostFix2FirstPart;
	    String prefsPostFix2LastPart;
	    
	    pos = prefsPostFix1.lastIndexOf( ' ' );
	    if( pos == -1 )
	        return false;
	    prefsPostFix1FirstPart = prefsPostFix1.substring( 0, pos );
	    prefsPostFix1LastPart = prefsPostFix1.substring( pos + 1 );
	    
	    pos = prefsPostFix2.lastIndexOf( ' ' );
	    if( pos == -1 )
	        return false;
	    prefsPostFix2FirstPart = prefsPostFix2.substring( 0, pos );
	    prefsPostFix2LastPart = prefsPostFix2.substring( pos + 1 );
	    
	    if( !prefsPostFix1FirstPart.equalsIgnoreCase( prefsPostFix2FirstPart ) )
	        return false;
	    
	    // "v" elotag "R"-rel egyenerteku
	    if( prefsPostFix1LastPart.startsWith( "v" ) )
	    {
	        String prefsPostFixLastPartTemp = "R" + prefsPostFix1LastPart.substring( 1 );
	        return prefsPostFixLastPartTemp.equalsIgnoreCase( prefsPostFix2LastPart );
	    }
	    else if( prefsPostFix2LastPart.startsWith( "v" ) )
	    {
	        String prefsPostFixLastPartTemp = "R" + prefsPostFix2LastPart.substring( 1 );
	        return prefsPostFixLastPartTemp.equalsIgnoreCase( prefsPostFix1LastPart );
	    }
	    
	    return false;
	}
	
	/**
	 * Walks both strings one dot-separated segment at a time and parses each segment as an int. A
	 * segment that is empty, non-numeric or too large for an int counts as 0. Example: "10.2"
	 * against "10.10" ties on 10, then 2 < 10 gives -1; "1.beta" against "1" gives 0.
	 */
	private static final int compareVersionStrings( String version1, String version2 )
	{
		String v1 = version1;
		String v2 = version2;
		
		while( true )
		{
			int dotIndex1 = v1.indexOf( '.' );
			int dotIndex2 = v2.indexOf( '.' );
			
			int number1, number2;
			
			try 
			{
				number1 = Integer.parseInt( dotIndex1 != -1 ? v1.substring( 0, dotIndex1 ) : v1 );
			}
			catch( NumberFormatException nfex ) 
			{
				number1 = 0;		
			}

			try 
			{
				number2 = Integer.parseInt( dotIndex2 != -1 ? v2.substring( 0, dotIndex2 ) : v2 );
			}
			catch( NumberFormatException nfex ) 
			{
				number2 = 0;
			}
				
			if( number1 != number2 )
				return number1 < number2 ? -1 : 1;

			// A string that runs out of segments goes on with 0, so "10" equals "10.0" and is less
			// than "10.5".
			if( dotIndex1 == -1 && dotIndex2 == -1 )
				return 0;
			
			v1 = dotIndex1 == -1 ? "0" : v1.substring( dotIndex1 + 1 );
			v2 = dotIndex2 == -1 ? "0" : v2.substring( dotIndex2 + 1 );
		}
	}
	
	/**
	 * Maps the ordering to exactly -1, 0 or 1, which compare passes on or negates.
	 */
	private static final int compareBuildNumbers( int buildNumber1, int buildNumber2 )
	{
		if( buildNumber1 < buildNumber2 )
			return -1;
		else if( buildNumber1 > buildNumber2 )
			return 1;
		else
			return 0;	
	}
	
	/**
	 * Same -1/0/1 mapping, reached only when the build numbers tie and at least one project build
	 * number is non-zero.
	 */
	private static final int compareProjectBuildNumbers( int projectBuildNumber1, int projectBuildNumber2 )
	{
		if( projectBuildNumber1 < projectBuildNumber2 )
			return -1;
		else if( projectBuildNumber1 > projectBuildNumber2 )
			return 1;
		else
			return 0;
	}
}
