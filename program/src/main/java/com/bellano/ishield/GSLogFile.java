/*
 * Appends lines to a UTF-16LE text file and writes a byte-order mark when the file is first
 * created. Until a write succeeds, a missing file whose missing parent folder is named
 * Uninstall.AC, Uninstall.BS or Uninstall.BM is redirected to an existing Uninstall.BS folder,
 * then an Uninstall.BM folder, then a versioned Uninstall.BS folder, in that order. Missing parent
 * folders are then created. log is synchronized, so threads sharing one instance write whole lines
 * one at a time.
 */
package com.bellano.ishield;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * A simple log file writer.
 */
public class GSLogFile {

	/**
	 * Constructor.
	 * 
	 * @param file File must not be null.
	 */
	GSLogFile(File file) {
		// A null file is rejected here, so log never needs to check m_file for null.
		if(file == null) throw new IllegalArgumentException("Invalid file.");
		m_file = file;
	}
    
	public File getFile() { return m_file; }
	
	public synchronized void log(String message) {
		if(message != null) {
            
            // m_created becomes true after the first successful write, after which the redirection
            // logic is skipped.
            if(!m_created) {
                if(!m_file.exists() ) {
                    File parent = m_file.getParentFile();
                    
                    if(parent.getName().equals("Uninstall.AC") || parent.getName().equals("Uninstall.BS") || parent.getName().equals("Uninstall.BM")) {
                        if(!parent.exists())
                        {
                            // Each candidate is a sibling of the missing folder. For example, a
                            // missing /x/Uninstall.AC/a.log becomes /x/Uninstall.BS/a.log when
                            // /x/Uninstall.BS exists.
                            File bsUninstallFolder = new File(parent.getParentFile().getAbsolutePath(), "Uninstall.BS");
                            if(bsUninstallFolder.exists())
                            {
                                // if Uninstall.AC does not exists but Uninstall.BS is found use Uninstall.BS!
                                m_file = new File(parent.getParentFile().getAbsolutePath()+"/Uninstall.BS", m_file.getName());
                                parent = m_file.getParentFile();
                            }
                            else
                            {
                                File bmUninstallFolder = new File(parent.getParentFile().getAbsolutePath(), "Uninstall.BM");
                                if(bmUninstallFolder.exists())
                                {
                                    // if Uninstall.AC does not exists but Uninstall.BM is found use Uninstall.BM!
                                    m_file = new File(parent.getParentFile().getAbsolutePath()+"/Uninstall.BM", m_file.getName());
                                    parent = m_file.getParentFile();
                                }
                                else
                                {
                                    // The path climbs two levels above the missing folder's parent
                                    // into an Uninstall folder. The suffix comes from
                                    // GSLogFileFactory.getVersionThousandForm.
                                    File bsNewStyleUninstallFolder = new File(parent.getParentFile().getAbsolutePath() + "/../../Uninstall/Uninstall.BS." + GSLogFileFactory.getVersionThousandForm());
                                    if(bsNewStyleUninstallFolder.exists())
                                    {
                                        // if Uninstall.AC does not exists but Uninstall/Uninstall.BS.<version> is found use that folder!
                                        m_file = new File(bsNewStyleUninstallFolder, m_file.getName());
                                        parent = m_file.getParentFile();
                                    }
                                }
                            }
                        }
                    }
                    
                    if(!parent.exists()) {
                        if(!parent.mkdirs()) {
                            // When the folder cannot be created, the message is dropped without
                            // any error.
                            return;
                        }
                    }
                }
            }
            
            // The byte-order mark is written only for a new file, so appending to an existing file
            // never puts one mid-file. It is printed explicitly because the UTF-16LE charset
            // writes none itself.
            if(!m_file.exists()) {
                PrintWriter out = null;
                try {
                    // 16 bit Unicode
                    out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(m_file.getAbsolutePath(), true), "UTF-16LE"));
                    out.print("\uFEFF");
                    out.flush();
                    m_created = true;
                }
                catch(IOException ioex) {
                    //failed to log message but we do nothing here
                }
                finally {
                    if(out != null) {
                        out.close();
                    }
                }
            }


			// Each call opens, appends and closes the file, so no handle is held between messages.
			// I/O errors are ignored.
			PrintWriter out = null;
			try {
				// 16 bit Unicode
				out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(m_file.getAbsolutePath(), true), "UTF-16LE"));
				out.println(message);
				out.flush();
				m_created = true;
			}
			catch(IOException ioex) {
				//failed to log message but we do nothing here
			}
			finally {
				if(out != null) {
					out.close();
				}
			}
		}
	}
	
	public boolean equals(Object obj) {
		if(obj instanceof GSLogFile) {
			// Compares the current files, so an instance that was redirected no longer equals one
			// still holding the original path.
			return m_file.equals(((GSLogFile)obj).m_file);
		}
		else {
			return false;
		}
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("GSLogFile : [");
		sb.append(" file = ");sb.append(m_file);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * Set in the constructor and possibly replaced by the redirection on the first log call.
	 */
	private File m_file;
    private boolean m_created;
}
