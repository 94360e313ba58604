package com.bellano.archicad.studserialization;

import java.io.File;

public class GetEthernetCardAddress {
	/**
	 * load appropriate library
	 */
	static {
		final String LIBRARY_NAME = "GetEthernetJNI";

		String library_path = System.getProperty( "com.bellano.archicad.studserialization.library.path");

		if(library_path != null) {
			System.load(new File(library_path, System.mapLibraryName(LIBRARY_NAME)).getAbsolutePath());
		} else { 
			System.loadLibrary(LIBRARY_NAME);
		}
	}
	
	@SuppressWarnings("all")
	native byte[] getFirstImp();
	
	/**
	 * gets the first ethernet card address
	 * @return the address bytes from the native library
	 */
	public byte[] getAddress() {
		return getFirstImp();
	}
}
