package com.bellano.ishield;

import com.installshield.qjml.PropertyAccessible;

/**
 * Class that holds the version, build number and project build number of a BELLANO product.
 */
public class GSProductVersion implements Cloneable, PropertyAccessible
{
	/**
	 * Code name, version string and short version string are never null once set through the
	 * setters. The numeric fields are never negative.
	 */
	private String m_codeName;
	private String m_prefsPostFix;
	private String m_versionString; // full version string (for example: "8.0 PLUS RC2", "8.0 Release 1")
	private String m_shortVersionString; // short version string (for example: "8.0", "8")
	private int m_buildNumber;
	private int m_packageNumber;
	private int m_projectBuildNumber;
	private String m_language;
	private String m_productType;
	private String m_platform;

	/**
	 * All fields stay null or 0 until set, while equals and hashCode dereference the required
	 * strings.
	 */
	public GSProductVersion()
	{
	}
	
	public GSProductVersion(String codeName, String prefsPostFix, String versionString, String shortVersionString, int buildNumber, int projectBuildNumber, String language, String productType, String platform)
	{
		setCodeName(codeName);
		setPrefsPostFix(prefsPostFix);
		setVersionString(versionString);
		setShortVersionString(shortVersionString);
		setBuildNumber(buildNumber);
		// This constructor always sets the package number to 0.
		setPackageNumber(0);
		setProjectBuildNumber(projectBuildNumber);
		setLanguage(language);
		setProductType(productType);
		setPlatform(platform);
	}

	public GSProductVersion(String codeName, String prefsPostFix, String versionString, String shortVersionString, int buildNumber, int packageNumber, int projectBuildNumber, String language, String productType, String platform)
	{
		setCodeName(codeName);
		setPrefsPostFix(prefsPostFix);
		setVersionString(versionString);
		setShortVersionString(shortVersionString);
		setBuildNumber(buildNumber);
		setPackageNumber(packageNumber);
		setProjectBuildNumber(projectBuildNumber);
		setLanguage(language);
		setProductType(productType);
		setPlatform(platform);
	}

	public String getCodeName()
	{
		return m_codeName;
	}
	
	/**
	 * Code name, version string and short version string must be non-null and non-empty; an
	 * IllegalArgumentException is thrown otherwise.
	 */
	public void setCodeName(String codeName)
	{
		if (codeName == null || codeName.length() == 0)
			throw new IllegalArgumentException("Invalid product code name.");
		
		m_codeName = codeName;
	}
	
	public String getPrefsPostFix()
	{
		return m_prefsPostFix;
	}
	
	public void setPrefsPostFix(String prefsPostFix)
	{
		m_prefsPostFix = prefsPostFix;
	}

	public String getVersionString()
	{
		return m_versionString;
	}
	
	public void setVersionString(String versionString)
	{
		if (versionString == null || versionString.length() == 0)
			throw new IllegalArgumentException("Invalid product version string.");
		
		m_versionString = versionString;
	}
	
	public String getShortVersionString()
	{
		return m_shortVersionString;
	}
	
	public void setShortVersionString(String shortVersionString)
	{
		if (shortVersionString == null || shortVersionString.length() == 0)
			throw new IllegalArgumentException("Invalid product short version string.");
		
		m_shortVersionString = shortVersionString;
	}
	
	public int getBuildNumber()
	{
		return m_buildNumber;
	}
	
	public void setBuildNumber(int buildNumber)
	{
		if (buildNumber < 0)
			throw new IllegalArgumentException("Invalid product build number.");
		
		m_buildNumber = buildNumber;
	}

	public int getPackageNumber()
	{
		return m_packageNumber;
	}
	
	public void setPackageNumber(int packageNumber)
	{
		if (packageNumber < 0)
			throw new IllegalArgumentException("Invalid product package number.");
		
		m_packageNumber = packageNumber;
	}

	public int getProjectBuildNumber()
	{
		return m_projectBuildNumber;
	}
	
	public void setProjectBuildNumber(int projectBuildNumber)
	{
		if (projectBuildNumber < 0)
			throw new IllegalArgumentException("Invalid product project build number.");
		
		m_projectBuildNumber = projectBuildNumber;
	}
	
	public String getLanguage()
	{
		return m_language;
	}
	
	public void setLanguage(String language)
	{
		m_language = language;
	}
	
	public String getProductType()
	{
		return m_productType;
	}
	
	public void setProductType(String productType)
	{
		m_productType = productType;
	}
	
	public String getPlatform()
	{
		return m_platform;
	}

	public void setPlatform(String platform)
	{
		m_platform = platform;
	}

	public boolean equals(Object obj)
	{
		// The code name is compared ignoring case, but both version strings are compared exactly.
		// Only this object's short version string decides the special rule for prefs post fixes.
		if (obj instanceof GSProductVersion)
		{
			GSProductVersion pv = (GSProductVersion)obj;
			if (m_codeName.equalsIgnoreCase(pv.m_codeName) &&
				equalPrefsPostFixs(m_shortVersionString, m_prefsPostFix, pv.m_prefsPostFix) &&
				m_versionString.equals(pv.m_versionString) &&
				m_shortVersionString.equals(pv.m_shortVersionString) &&
				m_buildNumber == pv.m_buildNumber &&
				m_packageNumber == pv.m_packageNumber &&
				m_projectBuildNumber == pv.m_projectBuildNumber)
			{
				// a product of this specific language, product type or platform should match for a product of exactly this language, product type or platform
				if (m_language != null && pv.m_language != null && !m_language.equalsIgnoreCase(pv.m_language))
					return false;
				
				if (m_productType != null && pv.m_productType != null && !m_productType.equalsIgnoreCase(pv.m_productType))
					return false;
				
				if (m_platform != null && pv.m_platform != null && !m_platform.equalsIgnoreCase(pv.m_platform))
					return false;
				
				return true;
			}
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Check if prefsPostFix1 and prefsPostFix2 are logically equal.
	 * An empty prefs post fix matches the other one only for short version 9.
	 * @param shortVersionString short version string
	 * @param prefsPostFix1 first prefs post fix to compare with the second one
	 * @param prefsPostFix2 second pref post fix to compare with the first one
	 * @return true if prefsPostFix1 and prefsPostFix2 are logically equal, false otherwise
	 */
	public boolean equalPrefsPostFixs(String shortVersionString, String prefsPostFix1, String prefsPostFix2)
	{
		if (prefsPostFix1 == null || prefsPostFix2 == null)
			return prefsPostFix1 == prefsPostFix2;
		// for short version 9 an empty prefs postfix is overridden by the other, non-empty one
		if (shortVersionString.compareTo("9") == 0) {
			// For short version "9", an empty post fix takes the other side's value, so "" matches
			// "A B" there. For other short versions "" matches only "".
			if (prefsPostFix1.length() == 0) {
				prefsPostFix1 = prefsPostFix2;
			} else if (prefsPostFix2.length() == 0) {
				prefsPostFix2 = prefsPostFix1;
			}
		}
		if (prefsPostFix1.equalsIgnoreCase(prefsPostFix2))
			return true;
		
		// a last part starting with 'v' matches the same last part starting with 'R'
		 
		// split first post fix
		int pos = prefsPostFix1.lastIndexOf(' ');
		if (pos == -1)
			return false;
		String prefsPostFix1FirstPart = prefsPostFix1.substring(0, pos);
		String prefsPostFix1LastPart = prefsPostFix1.substring(pos + 1);
		
		// split second post fix
		pos = prefsPostFix2.lastIndexOf(' ');
		if (pos == -1)
			return false;
		String prefsPostFix2FirstPart = prefsPostFix2.substring(0, pos);
		String prefsPostFix2LastPart = prefsPostFix2.substring(pos + 1);
		
		// compare first parts
		if (!prefsPostFix1FirstPart.equalsIgnoreCase(prefsPostFix2FirstPart))
			return false;
		
		// compare last parts
		if (prefsPostFix1LastPart.substring(0, 1).equals("v")) {
			String prefsPostFixLastPartTemp = "R" + prefsPostFix1LastPart.substring(1); // change 'v' to 'R'
			return prefsPostFixLastPartTemp.equalsIgnoreCase(prefsPostFix2LastPart);
		} else if (prefsPostFix2LastPart.substring(0, 1).equals("v")) {
			String prefsPostFixLastPartTemp = "R" + prefsPostFix2LastPart.substring(1); // change 'v' to 'R'
			return prefsPostFixLastPartTemp.equalsIgnoreCase(prefsPostFix1LastPart);
		} else {
			return false;
		}
	}
	
	public int hashCode()
	{
		// Only fields compared exactly in equals are used. The case-insensitive fields and the
		// null-wildcard fields are left out, so versions that are equal always share a hash code.
		return m_versionString.hashCode() + m_buildNumber + m_projectBuildNumber;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("GSProductVersion : [");
		sb.append(" code name = ");
		sb.append(m_codeName);
		sb.append(" version string = ");
		sb.append(m_versionString);
		sb.append(" short version string = ");
		sb.append(m_shortVersionString);
		sb.append(" build number = ");
		sb.append(m_buildNumber);
		sb.append(" package number = ");
		sb.append(m_packageNumber);
		sb.append(" project build number = ");
		sb.append(m_projectBuildNumber);
		// Optional fields appear in the text only when they are set.
		if (m_language != null)
		{
			sb.append(" language = ");
			sb.append(m_language);
		}
		if (m_productType != null)
		{
			sb.append(" product type = ");
			sb.append(m_productType);
		}
		if (m_prefsPostFix != null)
		{
			sb.append(" prefs post fix = ");
			sb.append(m_prefsPostFix);
		}
		if (m_platform != null)
		{
			sb.append(" platform = ");
			sb.append(m_platform);
		}
		sb.append("]");
		return sb.toString();
	}
	
	public Object clone()
	{
		// Cloning goes through the validating constructor. An instance built with the no-arg
		// constructor therefore throws IllegalArgumentException here.
		return new GSProductVersion(m_codeName, m_prefsPostFix, m_versionString, m_shortVersionString, m_buildNumber, m_packageNumber, m_projectBuildNumber, m_language, m_productType, m_platform);
	}
}
