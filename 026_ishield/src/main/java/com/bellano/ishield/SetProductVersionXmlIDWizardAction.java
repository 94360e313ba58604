/*
 * Adds an ID element holding a generated identifier to an installed ProductVersion.xml, unless the
 * file already has one. execute searches three locations under the install location in turn. The
 * last location depends on the version reported by the getmodulebimserverinformationwizardaction
 * bean. It reads the whole file through getXmlBody, inserts the element just before the closing
 * productversion tag, and rewrites the file with writeXml. build registers the helper classes
 * execute uses so they are packaged with the wizard.
 */
package com.bellano.ishield;

import com.bellano.util.OS;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class SetProductVersionXmlIDWizardAction extends WizardAction
{

	public void execute(WizardBeanEvent event)
	{

		// The install root is checked first. If the file is absent there, the TeamworkServer
		// subfolder is tried, and only then the versioned Server Modules folder.
		String productVersionXmlFilePath = resolveString("$P(absoluteInstallLocation)") + "/ProductVersion.xml";
		File file = new File(productVersionXmlFilePath);
		
		if (file.exists() == false) {
			productVersionXmlFilePath = resolveString("$P(absoluteInstallLocation)") + "/TeamworkServer/ProductVersion.xml";
			file = new File(productVersionXmlFilePath);

			if (file.exists() == false) {
				WizardBean mywizard = getWizardTree().findWizardBean("getmodulebimserverinformationwizardaction");

				if (mywizard == null) {
					return;
				}
				final GetModuleBIMServerInformationWizardAction getModuleBIMServerInformationWizardAction = (GetModuleBIMServerInformationWizardAction) mywizard;
				// For example, an install location of /opt/app and a thousand-form version of 2100
				// give /opt/app/Server Modules/2100/TeamworkServer/ProductVersion.xml.
				productVersionXmlFilePath = resolveString("$P(absoluteInstallLocation)") + "/Server Modules/" + getModuleBIMServerInformationWizardAction.getVersionThousandForm() + "/TeamworkServer/ProductVersion.xml";
				file = new File(productVersionXmlFilePath);
				if (file.exists() == false) {
					return;
				}
			}
		}
		
		String xmlBody = getXmlBody(productVersionXmlFilePath);
		// An empty body comes from either a read failure or an empty file, and both leave the file
		// untouched.
		if (xmlBody.length() == 0) {
			return;
		}
		
		// This separator follows the inserted element: CR LF normally, or a lone CR on macOS.
		String enter = "\r\n";
		if (OS.isMacOSX())
			enter = "\r";
		
		// Any existing <ID> substring stops the action, so running it again never adds a second
		// ID.
		if (xmlBody.indexOf("<ID>") != -1) {
			return;
		}
		
		final String beginning = "</productversion>";
		final int pos = xmlBody.indexOf(beginning);
		if (pos != -1) {
			
			MacAddressGUID macAddressGUID = new MacAddressGUID();
			String guid = macAddressGUID.getMacAddressGUID();
			// An empty MAC-based value falls back to a random GUID.
			if (guid.compareTo("") == 0) {
				final RandomGUID randomGUID = new RandomGUID(false);
				guid = randomGUID.toString();
			}
			// For example, "...<a/></productversion>" becomes "...<a/>
			// <ID>g</ID>\r\n</productversion>", so the new element sits inside the root just
			// before its closing tag.
			xmlBody = xmlBody.substring(0,pos) + "  <ID>" + guid + "</ID>" + enter + xmlBody.substring(pos);
			writeXml(productVersionXmlFilePath, xmlBody);
		}
	}
	
	/**
	 * Reads the file one char at a time using the platform default charset and returns its text,
	 * or "" on any IOException.
	 */
	private String getXmlBody(String path) {
		String temp = "";
		try {
			final StringBuffer buffer = new StringBuffer();
	        final FileInputStream fis = new FileInputStream(path);
	        final InputStreamReader isr = new InputStreamReader(fis);
	        Reader in = new BufferedReader(isr);
	        int ch;
	        while ((ch = in.read()) > -1) {
	        	buffer.append((char)ch);
	        }
	        in.close();
	        temp = buffer.toString();
	        return temp;
			
		} catch (final IOException ex) {
			return "";
		}
	}
	
	/**
	 * Overwrites the file with the body encoded in the platform default charset; an IOException is
	 * caught and nothing is reported.
	 */
	private void writeXml(String path, String body) {
		try {
			final File dest = new File(path);
			final FileOutputStream out = new FileOutputStream(dest);
			final byte[] bytes = body.getBytes();
			out.write(bytes,0,bytes.length);
			out.close();
			
		} catch (final IOException ex) {
		}
	}

	/**
	 * Registers the four classes that execute depends on. An IOException from the builder support
	 * is logged.
	 */
	public void build(WizardBuilderSupport support)
	{
		try {
            support.putClass((osClass == null
                    ? (osClass = classForName("com.bellano.util.OS")) : osClass).getName());
            support.putClass((randomGUIDClass == null
                    ? (randomGUIDClass = classForName("com.bellano.ishield.RandomGUID")) : randomGUIDClass).getName());
            support.putClass((macAddressGUIDClass == null
                    ? (macAddressGUIDClass = classForName("com.bellano.ishield.MacAddressGUID")) : macAddressGUIDClass).getName());
            support.putClass((getModuleBIMServerInformationWizardActionClass == null
                    ? (getModuleBIMServerInformationWizardActionClass = classForName("com.bellano.ishield.GetModuleBIMServerInformationWizardAction"))
                    : getModuleBIMServerInformationWizardActionClass).getName());
		} catch (final IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}
	
	// class references resolved lazily on first use and cached
	private static Class osClass;
	private static Class randomGUIDClass;
	private static Class macAddressGUIDClass;
	private static Class getModuleBIMServerInformationWizardActionClass;

    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError, so the lazy lookups in build need no
     * checked handling for it.
     */
    static Class classForName(final String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
