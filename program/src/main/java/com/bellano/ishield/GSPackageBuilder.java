package com.bellano.ishield;

import com.installshield.wizard.WizardBuilderSupport;

import java.io.IOException;

/**
 * Puts the classes that a package class names into the build, so the installer can load them at
 * install time. A package class (GSFileListCachePackage, GSDirectoryIteratorPackage) lists them in
 * its public static CLASSES array; each goes in with its nested classes.
 */
public class GSPackageBuilder
{
	/**
	 * Works for product actions too, whose ProductBuilderSupport is a WizardBuilderSupport. A name
	 * that is no package class fails with an IOException, as a class the builder cannot find does.
	 */
	public static void buildPackage(WizardBuilderSupport support, String packageClassName) throws IOException
	{
		Class[] classes;
		try
		{
			classes = (Class[]) Class.forName(packageClassName).getField("CLASSES").get(null);
		}
		catch (ReflectiveOperationException roex)
		{
			throw new IOException("Invalid package class: " + packageClassName + " (" + roex + ")");
		}

		for (int i = 0; i < classes.length; i++)
			putClass(support, classes[i]);
	}

	private static void putClass(WizardBuilderSupport support, Class c) throws IOException
	{
		support.putClass(c.getName());
		Class[] nestedClasses = c.getDeclaredClasses();
		for (int i = 0; i < nestedClasses.length; i++)
			putClass(support, nestedClasses[i]);
	}
}
