/*
 * Writes two small jars whose entry contents name their jar and entry, then merges them with a
 * behaviour that records each call and takes the source entry when there is one, else the
 * target's. It checks the order of calls and that the merged jar's contents follow that order,
 * with the source winning the shared entry.
 */
package com.bellano.util.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Merging two jars: every entry of the target jar, with the source jar's entry of the same name,
 * then the entries only the source jar has; the behaviour decides what is written for each.
 */
public class JarMergerTest
{
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Each entry's content is "jar:entry", e.g. "to.jar:a.class", so the merged jar shows where
	 * every entry came from.
	 */
	private File jar( String name, String... entries ) throws IOException
	{
		File file = temp.newFile( name );
		JarOutputStream out = new JarOutputStream( new FileOutputStream( file ) );
		for( String entry : entries )
		{
			out.putNextEntry( new JarEntry( entry ) );
			out.write( ( name + ":" + entry ).getBytes( StandardCharsets.UTF_8 ) );
			out.closeEntry();
		}
		out.close();
		return file;
	}

	@Test
	public void theSourceEntryWinsWhereTheBehaviourSaysSo() throws Exception
	{
		File from = jar( "from.jar", "b.class", "c.class" );
		File to = jar( "to.jar", "a.class", "b.class" );
		File result = new File( temp.getRoot(), "result.jar" );
		final List<String> calls = new ArrayList<String>();

		new JarMerger( new JarMerger.JarMergerBehaviour()
		{
			public MergeResult merge( JarEntry fromEntry, JarFile fromJar, JarEntry toEntry, JarFile toJar ) throws IOException
			{
				// A missing entry is recorded as "-".
				calls.add( ( fromEntry == null ? "-" : fromEntry.getName() ) + " " + ( toEntry == null ? "-" : toEntry.getName() ) );
				return fromEntry != null ? new MergeResult( fromEntry, fromJar.getInputStream( fromEntry ) )
					: new MergeResult( toEntry, toJar.getInputStream( toEntry ) );
			}
		} ).doMerge( from, to, result );

		// The target's entries come first in target order, each paired with the source entry of
		// the same name, and the source-only c.class comes last with no target.
		assertEquals( Arrays.asList( "- a.class", "b.class b.class", "c.class -" ), calls );
		List<String> contents = new ArrayList<String>();
		JarFile merged = new JarFile( result );
		for( Enumeration e = merged.entries(); e.hasMoreElements(); )
			contents.add( read( merged.getInputStream( (JarEntry) e.nextElement() ) ) );
		merged.close();
		// Entries are written in call order, and b.class holds the source's bytes.
		assertEquals( Arrays.asList( "to.jar:a.class", "from.jar:b.class", "from.jar:c.class" ), contents );
	}

	private static String read( InputStream in ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[ 256 ];
		// read returns -1 at the end of the stream, which ends the loop through the n > 0 test.
		for( int n; ( n = in.read( buffer ) ) > 0; )
			bytes.write( buffer, 0, n );
		in.close();
		return new String( bytes.toByteArray(), StandardCharsets.UTF_8 );
	}
}
