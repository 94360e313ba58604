package com.bellano.ishield;

import com.installshield.product.wizardbeans.LicensePanel;
import com.installshield.util.FontDef;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/**
 * License panel whose text comes from getTextImpl, with added print fonts and header and footer
 * text.
 */
public class LicensePanelBellano extends LicensePanel
{
    private FontDef m_printHeaderFont = new FontDef("SansSerif", 0, 8);
    private String m_printHeaderText = "";
    private FontDef m_printFooterFont = new FontDef("SansSerif", 0, 8);
    private String m_printFooterText = "";
    private FontDef m_printFont = new FontDef("Monospaced", 0, 10);

	/** This method returns the content of the license text in plain text
	* This method is not part of the installshield API
	*/ 

	public String getLicenseTextHtmToPlain()
	{
		String			temp = getLicenseText();
		String			headerEndPattern = "<body";
		String			headerEndPatternEnd = ">";
		String			footerPattern = "</body";
		int 			pos;
		
		//     Remove header (up to and including body tag)!
		pos = temp.indexOf(headerEndPattern);
		// Without "<body" or its closing ">", the text is returned unchanged.
		if (pos == -1)
			return temp;

		pos = temp.indexOf(headerEndPatternEnd,pos);
		if (pos == -1)
			return temp;
	
		temp = temp.substring(pos + headerEndPatternEnd.length());
		
		//     Remove footer (from body close tag !
		pos = temp.indexOf(footerPattern);
		if (pos == -1)
			return temp;
	
		temp = temp.substring(0,pos);		
	
		//     remove ASCII linebreak 
	    temp = temp.replaceAll("\n",""); 
	
	    //     replace some tags html tags with compatible plain text
	
	    temp = temp.replaceAll("<p>","\n\n");
	    // Literal newlines were removed above, so output breaks come only from these tags. Tags
	    // match only in lowercase and without attributes; others such as "<P>" stay in the text.
	    temp = temp.replaceAll("<br>","\n");
	    temp = temp.replaceAll("<ul>","\n\n");
	    temp = temp.replaceAll("</ul>","\n");
	    temp = temp.replaceAll("<ol>","\n");
	    temp = temp.replaceAll("</ol>","\n");
	    temp = temp.replaceAll("<li>","\n");
	    temp = temp.replaceAll("<b>","");
	    temp = temp.replaceAll("</b>","");
	    temp = temp.replaceAll("<h2>","\n\n\n");
	    temp = temp.replaceAll("</h2>","\n\n");
	    temp = temp.replaceAll("<h3>","\n\n");
	    temp = temp.replaceAll("</h3>","\n\n");
	    
	    // For these two print fonts, "á" is replaced by plain "a".
	    if (getPrintFont().getName().equals("Osaka") || getPrintFont().getName().equals("BiauKai"))
	    	temp = temp.replaceAll("\u00e1","a");
	      
	    return temp;

	}

	/** This method returns the content of the license text
	* This method overrides the original method in the installshield API
	*/

	public String getLicenseText()
	{
		return getTextImpl();
	}			

	
	/** This method retrieves the print header font	*/
	
	public FontDef getPrintHeaderFont()
	{
		return m_printHeaderFont;
	}
	
	/** This method sets the print header font	*/
	
	public void setPrintHeaderFont(FontDef printHeaderFont)
	{
		m_printHeaderFont = printHeaderFont;
	}
	
	/** This method returns the print header text
    */
	
	public String getPrintHeaderText()
	{
		return m_printHeaderText;
	}						
	
	/** This method sets the print header text	*/
	
	public void setPrintHeaderText(String printHeaderText)
	{
		m_printHeaderText = printHeaderText;
	}					
	
	/** This method retrieves the print footer font	*/
	
	public FontDef getPrintFooterFont()
	{
		return m_printFooterFont;
	}
	
	/** This method sets the print footer font	*/
	
	public void setPrintFooterFont(FontDef printFooterFont)
	{
		m_printFooterFont = printFooterFont;
	}
	
	/** This method returns the print footer text
    */
	
	public String getPrintFooterText()
	{
		return m_printFooterText;
	}						
	
	/** This method sets the print footer text	*/
	
	public void setPrintFooterText(String printFooterText)
	{
		m_printFooterText = printFooterText;
	}					

	/** This method retrieves the print font	*/
	
	public FontDef getPrintFont()
	{
		return m_printFont;
	}
	
	/** This method sets the print font	*/
	
	public void setPrintFont(FontDef printFont)
	{
		m_printFont = printFont;
	}
	
	public void build(WizardBuilderSupport support)
	{
		super.build(support);
		try
		{
			// Put the classes LicensePanel and ApprovalPanelSwingImpl into the jar file
			support.putClass ("com.installshield.product.wizardbeans.LicensePanel");
			support.putClass ("com.installshield.wizardx.panels.ApprovalPanelSwingImpl");
		}
		catch (IOException ioex)
		{
			logEvent (this, "err", ioex);
		}
	}
	
}
