/*
 * Holds the identifying data of one product version: code name, full and short version strings,
 * build and project build numbers, plus an optional preferences suffix, language, product type and
 * platform. The setters guard the required parts: the code name and both version strings must be
 * non-empty, and the build numbers non-negative. The full constructor and clone both go through
 * those setters. equals compares the version strings and build numbers exactly, the code name
 * ignoring case, and the suffix through equalPrefsPostFixs; language, type and platform count only
 * when both sides set them. hashCode uses only parts that equals compares exactly, so equal
 * versions hash alike.
 */
package com.bellano.ishield;

import com.installshield.qjml.PropertyAccessible;

public class GSProductVersion implements Cloneable, PropertyAccessible
{
	private String m_codeName;
	private String m_prefsPostFix;
	private String m_versionString;
	private String m_shortVersionString;
	private int m_buildNumber;
	private int m_projectBuildNumber;	
	private String m_language;
	private String m_productType;
	private String m_platform;
	
	/**
	 * Leaves every field null or 0. equals and hashCode dereference the code name and version
	 * string, and clone passes them through the validating setters, so these must be set before
	 * any of the three is used.
	 */
	public GSProductVersion()
	{
	}
	
	public GSProductVersion( 
		String codeName,
		String prefsPostFix,
		String versionString,
		String shortVersionString,
		int buildNumber,
		int projectBuildNumber,	
		String language,
		String productType,
		String platform )
	{
		setCodeName( codeName );
		setPrefsPostFix( prefsPostFix );
		setVersionString( versionString );
		setShortVersionString( shortVersionString );
		setBuildNumber( buildNumber );
		setProjectBuildNumber( projectBuildNumber );
		setLanguage( language );
		setProductType( productType );
		setPlatform( platform );
	}

	public String getCodeName( )
	{
		return m_codeName;
	}
	
	public void setCodeName( String codeName )
	{
		// Rejects null and the empty string; equals relies on this when it calls equalsIgnoreCase
		// on m_codeName.
		if( codeName == null || codeName.length() == 0 )
			throw new IllegalArgumentException( "Invalid product code name." );
		m_codeName = codeName;
	}
	
	public String getPrefsPostFix( )
	{
		return m_prefsPostFix;
	}
	
	public void setPrefsPostFix( String prefsPostFix )
	{
		m_prefsPostFix = prefsPostFix;
	}
	
	public String getVersionString( )
	{
		return m_versionString;
	}
	
	public void setVersionString( String versionString )
	{
		if( versionString == null || versionString.length() == 0 )
			throw new IllegalArgumentException( "Invalid product version string." );
		m_versionString = versionString;
	}
	
	public String getShortVersionString( )
	{
		return m_shortVersionString;
	}
	
	public void setShortVersionString( String shortVersionString )
	{
		if( shortVersionString == null || shortVersionString.length() == 0 )
			throw new IllegalArgumentException( "Invalid product short version string." );
		m_shortVersionString = shortVersionString;
	}
	
	public int getBuildNumber( )
	{
		return m_buildNumber;
	}
	
	public void setBuildNumber( int buildNumber )
	{
		// Only negatives are rejected, so 0 is a valid build number.
		if( buildNumber < 0 )
			throw new IllegalArgumentException( "Invalid product build number." );
		m_buildNumber = buildNumber;
	}
	
	public int getProjectBuildNumber( )
	{
		return m_projectBuildNumber;
	}
	
	public void setProjectBuildNumber( int projectBuildNumber )
	{
		// 0 is allowed here too; GSProductVersionComparator gives a project build number of 0 on
		// both sides a case of its own.
		if( projectBuildNumber < 0 )
			throw new IllegalArgumentException( "Invalid product project build number." );
		m_projectBuildNumber = projectBuildNumber;
	}
	
	public String getLanguage( )
	{
		return m_language;
	}
	
	public void setLanguage( String language )
	{
		m_language = language;
	}
	
	public String getProductType( )
	{
		return m_productType;
	}
	
	public void setProductType( String productType )
	{
		m_productType = productType;
	}
	
	public String getPlatform( )
	{
		return m_platform;
	}
	
	public void setPlatform( String platform )
	{
		m_platform = platform;
	}
	
	/**
	 * A null suffix on either side matches only another null. When both suffixes are set,
	 * equalPrefsPostFixs decides using this object's short version string. The optional fields are
	 * compared ignoring case: language "DEU" against null still passes, while "DEU" against "ENU"
	 * returns false.
	 */
	public boolean equals( Object obj )
	{
		// azonos productvesion-t hasonlit ossze
		if( obj instanceof GSProductVersion ) 
		{
			GSProductVersion pv = (GSProductVersion)obj;
			if( m_codeName.equalsIgnoreCase( pv.m_codeName ) 
			    && ( m_prefsPostFix == null || pv.m_prefsPostFix == null ? m_prefsPostFix == pv.m_prefsPostFix : equalPrefsPostFixs( m_shortVersionString , m_prefsPostFix, pv.m_prefsPostFix ) )
			    && m_versionString.equals( pv.m_versionString )
			    && m_shortVersionString.equals( pv.m_shortVersionString )
			    && m_buildNumber == pv.m_buildNumber 
			    && m_projectBuildNumber == pv.m_projectBuildNumber )
			{
				// az opcionalis adatokat csak akkor hasonlitjuk, ha mindket oldalon meg vannak adva
				if( m_language != null && pv.m_language != null 
				    && !m_language.equalsIgnoreCase( pv.m_language ) )
				    return false; 
				if( m_productType != null && pv.m_productType != null 
				    && !m_productType.equalsIgnoreCase( pv.m_productType ) )
				    return false;
				if( m_platform != null && pv.m_platform != null 
				    && !m_platform.equalsIgnoreCase( pv.m_platform ) )
				    return false;
				
				return true;
			}
		}
	
		return false;
	}
	
	/**
	 * Both suffixes must be non-null. After the short-version "9" rule, suffixes that are equal
	 * ignoring case match. Otherwise each suffix is split at its last space, and the parts before
	 * that space must match ignoring case. The last words then match only if one of them starts
	 * with a lowercase "v" and, with that "v" replaced by "R", equals the other ignoring case.
	 * Example: "Pro v2" against "Pro R2" compares "R2" with "R2" and returns true; "Pro R2"
	 * against "Pro R3" returns false.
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
	    
	    // A suffix without a space cannot be split, so once the whole-string comparison above has
	    // failed the result is false.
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
	 * Adds the version string's hash to both build numbers; an int overflow simply wraps. The code
	 * name and the suffix are left out because equals compares them loosely.
	 */
	public int hashCode()
	{
		return m_versionString.hashCode() + m_buildNumber + m_projectBuildNumber;
	}
	
	/**
	 * The required fields are always printed; the four optional ones appear only when non-null.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "GSProductVersion : [" );
		sb.append( " code name = " );
		sb.append( m_codeName );
		sb.append( " version string = " );
		sb.append( m_versionString );
		sb.append( " short version string = " );
		sb.append( m_shortVersionString );
		sb.append( " build number = " );
		sb.append( m_buildNumber );
		sb.append( " project build number = " );
		sb.append( m_projectBuildNumber );
		if( m_language != null ) 
		{
			sb.append( " language = " );
			sb.append( m_language );
		}
		if( m_productType != null ) 
		{
			sb.append( " product type = " );
			sb.append( m_productType );
		}
		if( m_prefsPostFix != null ) 
		{
			sb.append( " prefs post fix = " );
			sb.append( m_prefsPostFix );
		}
		if( m_platform != null ) 
		{
			sb.append( " platform = " );
			sb.append( m_platform );
		}
		sb.append( "]" );
		return sb.toString();
	}
	
	/**
	 * Builds a new instance through the full constructor instead of Object.clone, so the copy is
	 * checked again by the setters. The String fields are shared, which is harmless because String
	 * is immutable.
	 */
	public Object clone()
	{
		return new GSProductVersion( 
				m_codeName,
				m_prefsPostFix,
				m_versionString,
				m_shortVersionString,
				m_buildNumber,
				m_projectBuildNumber,	
				m_language,
				m_productType,
				m_platform );
	}
}
