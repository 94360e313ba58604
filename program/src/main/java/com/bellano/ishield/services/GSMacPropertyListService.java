/*
 * Reads a macOS property list by running /usr/bin/defaults read on a temp copy of it, turns the
 * text that command prints into an XML property list, writes that to a new temp file and returns
 * it wrapped in a GSMacPropertyList. The conversion is one pass over the output: tokens end at
 * spaces, semicolons, commas, tabs and line breaks or run between quotes, braces become dict,
 * parentheses array, and every other token a key or string. convertUnicodeEscape decodes \U
 * escapes in each token, scanning with the NORMAL, ESCAPE and UNICODE_ESCAPE states.
 */
package com.bellano.ishield.services;

import com.bellano.ishield.GSService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.LinkedList;

/**
 * This service provides functionality to open a property list file.
 *
 */
public class GSMacPropertyListService extends GSService
{
	// For ISService
	public static final String	NAME = GSMacPropertyListService.class.getName();
	/**
	 * States of the convertUnicodeEscape scanner.
	 */
	public static final int		NORMAL			= 1;
	public static final int		ESCAPE			= 2;
	public static final int		UNICODE_ESCAPE	= 3;

	private File m_homeDirectory;
	
	/**
	 * Initialise the service.
	 *
	 * @param homeDirectory		home directory of the service
	 */
	public void init(File homeDirectory)
	{
		m_homeDirectory = homeDirectory;
	}

	/**
	 * Opens the specified property list file and creates a <code>GSMacPropertyList</code>
	 * instance from the file.
	 * 
	 * @param propertyListFile	property list file to be opened
	 * @return an GSMacPropertyList object created from the file
	 * @throws IOException
	 * @throws IllegalArgumentException	if propertyListFile is not specified
	 */
	public GSMacPropertyList openPropertyList(String propertyListFile) throws IOException
	{
		if (propertyListFile == null || propertyListFile.length() == 0)
		{
			throw new IllegalArgumentException("Invalid property list file.");
		}
		else
		{
			File file = new File(propertyListFile);
			if (!file.exists() || !file.isFile())
			{
				throw new IllegalArgumentException("Invalid property list file. The specified file doesn't exist or not a file.");
			}
			else
			{
				// Get the contents
				String output = "";
				Process p = null;
				
				// The copy is deleted after conversion; its path loses the .plist suffix because
				// defaults read takes the file path without that extension.
				File tempCopy = File.createTempFile("plist",".plist");
				copyFile(propertyListFile, tempCopy.getAbsolutePath());
				String filePath = tempCopy.getAbsolutePath();
				if (filePath.endsWith(".plist"))
					filePath = filePath.substring(0, filePath.length() - 6);

				try
				{
					p = Runtime.getRuntime().exec(new String[] { "/usr/bin/defaults", "read", filePath });
					// Output is decoded as UTF-8 and kept line by line with newlines restored; a
					// read error ends reading with what was collected so far.
					BufferedReader input		= new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF8"));

					String line;
					while ((line = input.readLine()) != null)
					{
						output = output + line;
						output = output + "\n";
					}
					input.close();
				} catch (IOException ioex) {}
				
				if (p != null)
				{
					try
					{	
						// Waits for defaults to exit so it is finished before the temp copy is
						// deleted.
						p.waitFor();
					} catch (InterruptedException iex) {}
				}
				
				// Convert to XML file
				output	= output.trim();
				String	xml		= "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
				xml		= xml + "\n";
				xml		= xml + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">";
				xml		= xml + "\n";
				xml		= xml + "<plist version=\"1.0\">";
				xml		= xml + "\n";
				
				// Find words
				int length		= output.length();
				int pos			= 0;
				int level		= 0;
				boolean keyToWrite	= true;
				boolean inArray		= false;
				// inArray of each enclosing '{' or '(', innermost last, brought back when it closes.
				LinkedList<Boolean> outerInArray = new LinkedList<Boolean>();
				// Example: the output { Name = "My App"; List = ( a, b ); } gives <dict>,
				// <key>Name</key>, <string>My App</string>, <key>List</key>, an <array> with
				// <string>a</string> and <string>b</string>, then </array> and </dict>, each line
				// indented by one tab per level.
				while (pos < length)
				{
					String word = "";
					
					// Quoted string?
					if (output.substring(pos, pos + 1).equals("\""))
					{
						// Skips the opening quote; the loop then runs to the next quote that has
						// no backslash one or two characters before it.
						pos++;
						for ( 	; pos<length && 
								  (!output.substring(pos, pos + 1).equals("\"") ||
								  output.substring(pos - 1, pos + 0).equals("\\") ||
								  output.substring(pos - 2, pos - 1).equals("\\"));
								pos++)
						{
							// A quote after two backslashes stays in the token, with the two
							// backslashes already added replaced by the text &quot.
							if (output.substring(pos, pos + 1).equals("\"") &&
								output.substring(pos - 1, pos + 0).equals("\\") &&
								output.substring(pos - 2, pos - 1).equals("\\"))
							{
								word = word.substring(0, word.length() - 2) + "&quot";
							} else
							{
								word = word + output.substring(pos, pos + 1);
							}
						}
						// Steps past the closing quote.
						pos++;
					} else
					{
						for (	; pos<length && !output.substring(pos, pos + 1).equals(" ") &&
										!output.substring(pos, pos + 1).equals(";") &&
										!output.substring(pos, pos + 1).equals(",") &&
										!output.substring(pos, pos + 1).equals("\t") &&
										!output.substring(pos, pos + 1).equals("\r") &&
										!output.substring(pos, pos + 1).equals("\n");
								pos++)
							word = word + output.substring(pos, pos + 1);
					}
					
					// Skip separators
					
					for ( 	; pos<length && (output.substring(pos, pos + 1).equals(" ") ||
							output.substring(pos, pos + 1).equals(";") ||
							output.substring(pos, pos + 1).equals(",") ||
							output.substring(pos, pos + 1).equals("\t") ||
							output.substring(pos, pos + 1).equals("\r") ||
							output.substring(pos, pos + 1).equals("\n")); pos++)
						;

					// Drops a backslash directly before U, so a doubled one becomes single:
					// \\U00e9 turns into \U00e9, which convertUnicodeEscape then decodes to é;
					// ampersands are escaped for XML before that decoding.
					word = word.replaceAll("\\\\U", "U");
					word = word.replaceAll("&", "&amp;");
					word = convertUnicodeEscape(word);
					
					if (word.equals("{"))
					{
						// Dictionary start
						for (int i=0; i<level; i++)
							xml = xml + "	";
						xml = xml + "<dict>\n";
						level++;
						keyToWrite = true;
						outerInArray.addLast(inArray);
						inArray = false;
					} else if (word.equals("}"))
					{
						// Dictionary end
						level--;
						for (int i=0; i<level; i++)
							xml = xml + "	";
						xml = xml + "</dict>\n";
						keyToWrite = true;
						// pollLast returns null on an empty stack, which leaves inArray false.
						inArray = Boolean.TRUE.equals(outerInArray.pollLast());
					} else if (word.equals("("))
					{
						// Array start
						for (int i=0; i<level; i++)
							xml = xml + "	";
						xml = xml + "<array>\n";
						level++;
						outerInArray.addLast(inArray);
						inArray = true;
					} else if (word.equals(")"))
					{
						// Array end
						level--;
						for (int i=0; i<level; i++)
							xml = xml + "	";
						xml = xml + "</array>\n";
						keyToWrite = true;
						inArray = Boolean.TRUE.equals(outerInArray.pollLast());
					} else if (word.equals("="))
					{
						
					} else
					{
						if (!inArray)
						{
							for (int i=0; i<level; i++)
								xml = xml + "	";
							
							// Inside a dict, words alternate between <key> and <string>; the flag
							// is reset at every dict boundary and at the end of an array.
							if (keyToWrite)
							{
								xml = xml + "<key>";
								xml = xml + word;
								xml = xml + "</key>\n";
								keyToWrite = false;
							}
							else
							{
								xml = xml + "<string>";
								xml = xml + word;
								xml = xml + "</string>\n";
								keyToWrite = true;
							}
						} else
						{
							// Every word directly between '(' and ')' becomes a <string>.
							for (int i=0; i<level; i++)
								xml = xml + "	";
							xml = xml + "<string>";
							xml = xml + word;
							xml = xml + "</string>\n";
							keyToWrite = true;
						}
					}
				}
				xml = xml + "</plist>";
				xml = xml + "\n";
				
				// Write contents to a XML file
				File temp = File.createTempFile("plist",".plist");
				// Only the unique name is kept: the empty file is removed and then created anew by
				// the stream below, and the copy read by defaults is no longer needed.
				temp.delete();
				tempCopy.delete();
				
				try
				{
				    FileOutputStream out = new FileOutputStream(temp);
				    OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8");
					
					    osw.write(xml, 0, xml.length());
					
					osw.close();
					out.close();
				} catch (IOException ex){}

				// Open the converted property list file
				return new GSMacPropertyList(temp);
			}
		}
	}
	
	/**
	 * Copies source to target in 32 KiB chunks, removing any existing target first; an IOException
	 * is caught here, so openPropertyList goes on with whatever the copy holds.
	 */
	private void copyFile(String source, String target)
	{
		try
		{
			File sourceFile 	= new File(source);
			File targetFile 	= new File(target);
			if (targetFile.exists())
				targetFile.delete();
			
			InputStream in 		= new FileInputStream(sourceFile);
			OutputStream out	= new FileOutputStream(targetFile);

			int bufSize=1024*32;
			byte[] buf = new byte[bufSize];
			int len;
			while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);

			in.close();
			out.close();
		} catch (IOException e) {}
	}
	
	/**
	 * Decodes \U followed by four hex digits into one char, e.g. a\U00e9 becomes aé; any other
	 * backslash pair is kept as is. Output never outgrows the input, so a char array of the
	 * input's length holds it. A non-hex digit after \U throws IllegalArgumentException, and
	 * digits of an escape cut short by the end of the string are dropped.
	 */
	private String convertUnicodeEscape(String s)
	{
		int j = 0,k = 0,unicode=0,state=NORMAL;
	    char c = ' ';
	    char[] out = new char[s.length()];

	    for (int i=0; i<s.length(); i++)
		{
			c = s.charAt(i);
			if (state == ESCAPE)
			{
			    if (c == 'U')
				{
					state = UNICODE_ESCAPE;
					unicode = 0;
				}
			    else
				{
					out[j++] = '\\';
					out[j++] = c;
					state = NORMAL;
				}
			}
			else if (state == UNICODE_ESCAPE)
			{
			    if (c >= '0' && c <= '9')
					unicode = (unicode << 4) + c - '0';
			    else if (c >= 'a' && c <= 'f')
					unicode = (unicode << 4) + 10 + c - 'a';
			    else if (c >= 'A' && c <= 'F')
					unicode = (unicode << 4) + 10 + c - 'A';
			    else throw new IllegalArgumentException("Malformed unicode escape");
			    
				if (++k == 4)
				{
				    out[j++] = (char)unicode;
				    k = 0;
				    state = NORMAL;
				}
			}
			else if (c == '\\')
			{
				state = ESCAPE;
			}
			else
			{
				out[j++] = c;
			}
	    }
		
	    // A trailing lone backslash is kept.
	    if (state == ESCAPE)
			out[j++] = c;
		
	    return new String(out, 0, j);
	}
}
