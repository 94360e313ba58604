package com.bellano.ishield;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Start class of the installer archive in a Mac launcher bundle. OSXLauncherWriter makes it the
 * archive's Main-Class through replaceArchiveStartClass; the class the archive started before is
 * kept in the manifest attribute GS-Start-Class, and main hands on to it.
 */
public class GSWizardStarter
{
	private static final String START_CLASS = "GS-Start-Class";
	private static final String ENTRY = GSWizardStarter.class.getName().replace('.', '/') + ".class";

	/**
	 * Rewrites the archive with this class as its Main-Class and this class file inside it. An
	 * archive without a Main-Class, or one that already starts with this class, is left as it is.
	 */
	public static void replaceArchiveStartClass(File archive) throws IOException
	{
		JarFile jar = new JarFile(archive);
		File temp = new File(archive.getAbsolutePath() + ".tmp");
		try
		{
			Manifest manifest = jar.getManifest();
			String startClass = manifest == null ? null : manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
			if (startClass == null || startClass.equals(GSWizardStarter.class.getName()))
				return;

			manifest.getMainAttributes().putValue(START_CLASS, startClass);
			manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, GSWizardStarter.class.getName());

			JarOutputStream out = new JarOutputStream(new FileOutputStream(temp), manifest);
			try
			{
				byte[] buffer = new byte[16384];
				Enumeration entries = jar.entries();
				while (entries.hasMoreElements())
				{
					JarEntry entry = (JarEntry)entries.nextElement();
					// The manifest is written above; the starter class is written below.
					if (entry.getName().equalsIgnoreCase(JarFile.MANIFEST_NAME) || entry.getName().equals(ENTRY))
						continue;
					out.putNextEntry(new JarEntry(entry.getName()));
					copy(jar.getInputStream(entry), out, buffer);
				}
				out.putNextEntry(new JarEntry(ENTRY));
				copy(GSWizardStarter.class.getResourceAsStream("/" + ENTRY), out, buffer);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			jar.close();
		}

		if (!archive.delete() || !temp.renameTo(archive))
			throw new IOException("Failed to replace the start class of " + archive);
	}

	private static void copy(InputStream in, JarOutputStream out, byte[] buffer) throws IOException
	{
		try
		{
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Starts the class the archive this class was loaded from names in GS-Start-Class.
	 */
	public static void main(String[] args) throws Exception
	{
		File archive = new File(GSWizardStarter.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		JarFile jar = new JarFile(archive);
		String startClass;
		try
		{
			startClass = jar.getManifest().getMainAttributes().getValue(START_CLASS);
		}
		finally
		{
			jar.close();
		}
		Class.forName(startClass).getMethod("main", new Class[] { String[].class }).invoke(null, new Object[] { args });
	}
}
