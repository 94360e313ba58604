package com.bellano.util;

import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JarImageLoader {
	/**
	 * The single instance only supplies a Class for getResourceAsStream, so resources are found
	 * through this class's loader.
	 */
	private static JarImageLoader loader;

	static {
		JarImageLoader.loader = new JarImageLoader();
	}

	// Private constructor to prevent the object to be instantiated.
	private JarImageLoader() {
	}

	// Tries to load and return an image from a package in a jar archive.
	// parameters: 'packagePath', the package name in dotted form wherein <code>imageFileName</code>
	//                            resides in.
	//             'imageFileName', the file name of the image.
	// returns: the loaded <code>Image</code> if the operation was successful, <code>null</code> otherwise.
	// throws: 'NullPointerException' if <code>packagePath</code> is <code>null</code>.
	// error: undefined if <code>packagePath</code> is a path with the slash '/' separator.
	public static Image loadJarImage(String packagePath, String imageFileName) {
		StringBuffer buff = new StringBuffer();

		// The leading slash makes the path absolute, so "com.app.icons" and "open.gif" become
		// "/com/app/icons/open.gif".
		buff.append("/");
		buff.append(packagePath.replace('.', '/'));
		buff.append("/");
		buff.append(imageFileName);

		InputStream is = loader.getClass().getResourceAsStream(buff.toString());

		if(is == null)
			return null;

		ByteArrayOutputStream bos;
		int ch;

		try {
			bos = new ByteArrayOutputStream();
			while((ch = is.read()) != -1) {
				bos.write(ch);
			}
			bos.flush();
			bos.close();
		}
		catch(IOException e) {
			// A read failure returns null, the same as a missing resource.
			return null;
		}
		finally {
			try {
				is.close();
			}
			catch(IOException e) {
			}
		}

		Image image;


		image = Toolkit.getDefaultToolkit()
				.createImage(bos.toByteArray());

		// preloads the image to check the validity of the operation.
		MediaTracker tracker = new MediaTracker(new Label());
		tracker.addImage(image, 0);
		try {
			tracker.waitForAll();
		}
		catch(InterruptedException e) {
			// An interrupted wait returns null instead of a partly loaded image.
			return null;
		}

		return image;
	}
}
