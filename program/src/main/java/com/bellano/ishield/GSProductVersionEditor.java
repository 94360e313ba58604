package com.bellano.ishield;

import java.beans.PropertyEditorSupport;

/**
 * Property editor of a GSProductVersion: the version as one line of text, its fields in the order
 * of the GSProductVersion constructor, separated by ';':
 * code name;prefs post fix;version string;short version string;build number;package number;project build number;language;product type;platform
 * for example "Demo;;13.0 R1;13;3000". The fields from the build number on may be left out
 * (numbers are then 0); an empty language, product type or platform matches any.
 */
public class GSProductVersionEditor extends PropertyEditorSupport
{
	/**
	 * An empty text gives no version. A missing code name, version string or short version
	 * string, or a number that is not one, throws IllegalArgumentException (a
	 * NumberFormatException is one).
	 */
	public void setAsText( String text ) throws IllegalArgumentException
	{
		if( text == null || text.trim().length() == 0 )
		{
			setValue( null );
			return;
		}

		String[] fields = new String[10];
		String[] given = text.split( ";", -1 );
		for( int i = 0; i < fields.length; i++ )
			fields[i] = i < given.length ? given[i].trim() : "";

		setValue( new GSProductVersion( fields[0], fields[1], fields[2], fields[3], number( fields[4] ), number( fields[5] ), number( fields[6] ),
			field( fields[7] ), field( fields[8] ), field( fields[9] ) ) );
	}

	private static int number( String field )
	{
		return field.length() == 0 ? 0 : Integer.parseInt( field );
	}

	private static String field( String field )
	{
		return field.length() == 0 ? null : field;
	}
}
