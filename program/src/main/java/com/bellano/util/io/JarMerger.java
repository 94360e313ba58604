/*
 * Merges two jar files into a new one, letting a pluggable behaviour decide what each output entry
 * is and what bytes it holds. doMerge indexes the source jar's entries by name, then walks the
 * target jar, pairing each target entry with the same-named source entry or null, and hands every
 * pair to the delegate. Source-only entries follow with no target. The result file is deleted if
 * the merge does not finish.
 */
package com.bellano.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class JarMerger {
	
	public interface JarMergerBehaviour {
		class MergeResult {
			InputStream stream;
			JarEntry entry;
			
			public MergeResult(JarEntry inentry, InputStream instream) {
				this.stream = instream;
				this.entry = inentry;
			}
			public InputStream getInputStream() {
				return stream;
			}
			public JarEntry getJarEntry() {
				return entry;
			}	
		}
		/**
		 * fromEntry is null when the name exists only in the target jar, while toEntry and toJar
		 * are both null when it exists only in the source jar.
		 */
		MergeResult merge(JarEntry fromEntry, JarFile fromJar, JarEntry toEntry, JarFile toJar) throws IOException;
	}

	private static void writeJarEntry(JarEntry je, InputStream is, JarOutputStream jos) throws IOException {
        try {
        jos.putNextEntry(je);
        byte[] buffer = new byte[2048];
        int read = 0;
        while ((read = is.read(buffer)) >= 0) {
        	jos.write(buffer, 0, read);
        }
        jos.closeEntry();
        } finally {
        	// The returned stream is closed here even if copying fails, but the shared output
        	// stream is left open.
        	is.close();
        }
    }
    
	private static void writeJarEntry(JarEntry je, JarFile jarFile, JarOutputStream jos) throws IOException {
		writeJarEntry(je, jarFile.getInputStream(je), jos);
	}
	
    JarMergerBehaviour delegate;
	 
	private void processEntry( JarEntry fromEntry, JarFile fromJar,
			JarEntry toentry, JarFile toJar, JarOutputStream jos ) throws IOException {

		JarMergerBehaviour.MergeResult result = delegate.merge(fromEntry, fromJar, toentry, toJar);
		writeJarEntry(result.getJarEntry(), result.getInputStream(), jos);
	}
	
	 public JarMerger(JarMergerBehaviour indelegate) { 
		 delegate = indelegate;
	 }
	 
	 public void doMerge(File from, File to, File result) throws IOException {
		 JarFile fromJar = new JarFile(from);
		 JarFile toJar = null;
		 JarOutputStream jos = null;
		 try {
		 toJar = new JarFile(to);
		 jos = new JarOutputStream(new FileOutputStream(result));

		 HashMap fromItems = new HashMap();
		 Enumeration fromentries = fromJar.entries();
		 while(fromentries.hasMoreElements()) {
			 JarEntry entry = (JarEntry) fromentries.nextElement();
			 fromItems.put(entry.getName(), entry);
		 }
		 
		 Enumeration toentries = toJar.entries();
		 while(toentries.hasMoreElements()) {
			 JarEntry toentry = (JarEntry) toentries.nextElement();
			 String name = toentry.getName();			 
			 JarEntry fromentry = (JarEntry) fromItems.get(name);
			 if(fromentry != null) {
				 // Removing each matched name leaves only source-only entries in the map for the
				 // second pass.
				 fromItems.remove(name);
			 }
			 processEntry(fromentry, fromJar, toentry, toJar, jos);
		 }

		// entries present only in the source jar
		Iterator fromonly = fromItems.values().iterator(); 
		// These come after all target entries, in the map's unspecified order.
		while(fromonly.hasNext()) {
			JarEntry fromentry = (JarEntry) fromonly.next();
			processEntry(fromentry, fromJar, null, null, jos);			
		}

		jos.close();
		// Clearing jos marks success, so the finally block keeps the result file.
		jos = null;
		 } finally {
			 if (jos != null) {
				 // a merge that failed leaves no result file behind
				 try { jos.close(); } catch (IOException e) { }
				 result.delete();
			 }
			 try {
				 if (toJar != null) {
					 toJar.close();
				 }
			 } finally {
				 // Nested finally ensures fromJar is closed even when closing toJar throws.
				 fromJar.close();
			 }
		 }
	 }
}
