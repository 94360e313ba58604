/*
 * Indexes files by their lower-cased, normalized file name and maps a searched file to the indexed
 * file or files whose paths share the longest trailing run of directories with it. setFiles puts
 * files with equal keys into one FileMatches bucket, whose kind depends on the platform and
 * matching mode. search and searchMore look up the bucket for the searched file's key and ask it
 * to narrow the candidates one parent directory at a time. The filter methods build new lists that
 * keep the same normalizer and mode.
 */
package com.bellano.ishield;

import com.bellano.util.OS;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class GSFileList {
    
    /**
     * Upper bound on how many candidates getSomeMatch returns; with more than this it throws
     * instead.
     */
    private static final int MAX_ACCEPTABLE_MATCHES = 3;

    private FileNameNormalizer m_normalizer;
    private File[] m_files;
    /**
     * Maps each key from getKey to the FileMatches bucket holding every file that has that key.
     */
    private HashMap m_fileNames = new HashMap();
	private FileNameMatchingMode m_mode;

    public GSFileList(FileNameNormalizer normalizer, File[] files, FileNameMatchingMode mode) {
        if (normalizer == null) {
            throw new IllegalArgumentException("Invalid file name normalizer.");
        }
        
        m_normalizer = normalizer;
		// m_mode must be set before setFiles runs, because createFileMatches reads it while
		// building the index.
		m_mode = mode;
		setFiles(files);
    }

    public File[] getFiles() {
        return m_files;
    }

    public void setFiles(File[] files) {
        if (files == null) {
            throw new IllegalArgumentException("Invalid files.");
        }

        // The array is kept as passed, so later changes to it are not reflected in the index.
        m_files = files;

        // Indexing the m_files array

        m_fileNames.clear();
        for (int i=0; i<m_files.length; i++) {
            String key = getKey(m_files[i]);
            if(m_fileNames.containsKey(key)) {
                ((FileMatches)m_fileNames.get(key)).addMatches(m_files[i]);
            } else {
                m_fileNames.put(key, createFileMatches(m_files[i]));
            }
        }
    }

    /**
     * Returns null when no indexed file has the same key; otherwise the bucket picks a single file
     * and may throw MulipleMatchesException when the path suffix cannot separate the candidates.
     */
    public File search(File file) throws MulipleMatchesException {
        if (file == null) {
            throw new IllegalArgumentException("Invalid file name.");
        }
        String key = getKey(file);
        if (m_fileNames.containsKey(key)) {
            return ((FileMatches)m_fileNames.get(key)).getSingleMatch(file);
        } else {
            return null;
        }
    }
    
    /**
     * Like search, but the bucket may return up to MAX_ACCEPTABLE_MATCHES candidates instead of
     * exactly one.
     */
    public File[] searchMore(File file) throws MulipleMatchesException {
        if (file == null) {
            throw new IllegalArgumentException("Invalid file name.");
        }
        String key = getKey(file);
        if (m_fileNames.containsKey(key)) {
            return ((FileMatches)m_fileNames.get(key)).getSomeMatch(file);
        } else {
            return null;
        }
    }

    public GSFileList filter(String excludeString) {
        // A first pass counts the kept files so the result array can be sized exactly. A second
        // pass fills it. The match is a case-insensitive substring test on the whole absolute
        // path.
        int goodFilesNum = 0;
        int i = 0;
        for (i = 0; i < m_files.length; i++) {
            if (m_files[i].getAbsolutePath().toUpperCase().indexOf(excludeString.toUpperCase()) == -1) {
                goodFilesNum++;
            }
        }
        File[] goodFiles = new File[goodFilesNum];
        int j = 0;
        for (i = 0; i < m_files.length; i++) {
            if (m_files[i].getAbsolutePath().toUpperCase().indexOf(excludeString.toUpperCase()) == -1) {
                goodFiles[j++] = m_files[i];
            }
        }
        
        return new GSFileList(m_normalizer, goodFiles, m_mode);
    }

    /**
     * Like filter(String), but only the part of each absolute path after its first
     * rootPathLength characters is searched. Callers pass the length of the listed root's path, so
     * a root whose own path contains excludeString keeps its files.
     */
    public GSFileList filter(String excludeString, int rootPathLength) {
        ArrayList goodFiles = new ArrayList();
        for (int i = 0; i < m_files.length; i++) {
            // rootPathLength must not exceed the length of any file's absolute path, or substring
            // throws StringIndexOutOfBoundsException.
            String relativePath = m_files[i].getAbsolutePath().substring(rootPathLength);
            if (relativePath.toUpperCase().indexOf(excludeString.toUpperCase()) == -1) {
                goodFiles.add(m_files[i]);
            }
        }
        return new GSFileList(m_normalizer, (File[])goodFiles.toArray(new File[goodFiles.size()]), m_mode);
    }
    
    private String getKey(File file) {
        // The key uses only the file name, so files in different folders collide here; the
        // directory part is resolved later by FileMatches.
        return m_normalizer.normalize(file.getName().toLowerCase());
    }

	private FileMatches createFileMatches(File file) {
    	// The .lproj-tolerant bucket is used only when running on macOS in language-independent
    	// mode; every other case uses plain suffix matching.
    	if (OS.isMacOSX() && m_mode == FileNameMatchingMode.LanguageIndependent) {
    		return createFileMatchesImplMac(file);
		} else {
			return createFileMatchesImpl(file);
		}
	}

	private FileMatches createFileMatchesImplMac(File file) {
		return new MacLanguageIndependentFileMatches(this, file);
	}

	private FileMatches createFileMatchesImpl(File file) {
		return new FileMatches(file);
	}


	/**
	 * Holds every indexed file that shares one key and picks among them by comparing trailing path
	 * components with the searched file.
	 */
	static class FileMatches {
	    protected HashSet m_files = new HashSet();
        
    	protected FileMatches(File file) {
    	    addMatches(file);
    	}
        
        /**
         * Starts from the searched file's name and adds one parent component per step, keeping
         * only the candidates whose path ends with that suffix. Example: searching a/b/x.txt among
         * /p/a/b/x.txt and /q/c/b/x.txt keeps both at b/x.txt, then only the first at a/b/x.txt.
         * If a step leaves none, the previous set is returned. When a single match is required and
         * that set has more than one file, the method throws instead, passing the last suffix that
         * all of them matched. That suffix is still "" if the first parent already fails.
         */
        public Set getSmallestMatch(File file, boolean acceptsingematchonly) throws MulipleMatchesException {
            Set items = m_files;
            String postfix = "";
            // The separator is escaped for the regex, so a backslash separator is not read as an
            // escape character.
            String[] compoments = toPath(file).split("\\" + File.separatorChar);
            String actpostfix = compoments[compoments.length - 1]; 
            for (int i = compoments.length - 2; i >= 0; i--) {
                HashSet actItems = new HashSet();
                Iterator e = items.iterator();
                if (actpostfix == null)
                    actpostfix = compoments[i];
                else
                    actpostfix = compoments[i] + File.separator + actpostfix;
                while (e.hasNext()) {
                    File f = (File)e.next();
                    if (hasCommonPostfix(f, actpostfix)) {
                        actItems.add(f);
                    }
                }
                if (actItems.isEmpty()){
                    if (acceptsingematchonly && items.size() > 1)
                        throw new MulipleMatchesException(items, file, postfix);
                    return items;
                }
                if (actItems.size() == 1)
                    return actItems;
                items = actItems;
                postfix = actpostfix;
            }
            return items;
        }

        public File getSingleMatch(File file) throws MulipleMatchesException {
            Set matches = getSmallestMatch(file, true);
			// HashSet order is unspecified, so the two-candidate case checks both orders. Of one
			// directory and one file, the directory wins.
			if (OS.isMacOSX()) {
				if (matches.size() == 1) {
					return (File)matches.iterator().next();
				} else if (matches.size() == 2) {
					File[] fileMatches = (File[])matches.toArray(new File[matches.size()]);
					if (fileMatches[0].isDirectory() && fileMatches[1].isFile()) {
						return fileMatches[0];
					} else if (fileMatches[0].isFile() && fileMatches[1].isDirectory()) {
						return fileMatches[1];
					} else {
						return null;
					}
				} else if (matches.size() == 3) {
					File[] fileMatches = (File[])matches.toArray(new File[matches.size()]);
					int folderNum = 0;
					int fileNum = 0;
					for (int i = 0; i < fileMatches.length; i++) {
						if (fileMatches[i].isDirectory()) {
							folderNum++;
						} else if (fileMatches[i].isFile()) {
							fileNum++;
						}
					}
					// With two directories and one file, the first directory that contains a
					// "Contents" entry is chosen; any other mix of three gives null.
					if (folderNum == 2 && fileNum == 1) {
						for (int i = 0; i < fileMatches.length; i++) {
							if (fileMatches[i].isDirectory() && new File(fileMatches[i], "Contents").exists()) {
								return fileMatches[i];
							}
						}
					}
					return null;
				} else if (matches.isEmpty()) {
					return null;
				} else {
					throw new RuntimeException("Not executed multiple matches: " + matches);
				}
			} else {
				// Off macOS, only zero or one candidate is accepted.
				if (matches.size() == 1)
					return (File)matches.iterator().next();
				else if (matches.isEmpty())
					return null;
				else
					throw new RuntimeException("Not executed multiple matches: " + matches);
			}
        }

    	public File[] getSomeMatch(File file) throws MulipleMatchesException {
    		Set matches = getSmallestMatch(file, true);
    		// Example: with three surviving candidates all three are returned; with four a
    		// RuntimeException is thrown.
    		if (matches.size() > 0 && matches.size() <= MAX_ACCEPTABLE_MATCHES) {
    			return (File[])matches.toArray(new File[matches.size()]);
            } else if (matches.isEmpty()) {
                return null;
            } else {
                throw new RuntimeException("Not executed too many matches: " + matches);
            }
    	}


    	protected void addMatches(File file) {
    	    m_files.add(file);
    	}

    	protected boolean hasCommonPostfix(File file, String postfix) {
            // Prefixing the separator forces a whole-component match, so /x/ab/f.txt does not
            // match the suffix b/f.txt. The equals test covers a candidate whose entire path is
            // the suffix.
            return toPath(file).endsWith(File.separatorChar + postfix) || toPath(file).equals(postfix);
        }
    	protected static final String toPath(File file) {
    	    // Lower-casing makes suffix comparison case-insensitive, consistent with how keys are
    	    // built.
    	    return file.getPath().toLowerCase();
    	}

	}
	static class MacLanguageIndependentFileMatches extends FileMatches {
		final private GSFileList fileList;
		private MacLanguageIndependentFileMatches(GSFileList list, File file) {
            super( file);
            fileList = list;
    	}
		protected boolean hasCommonPostfix(File file, String postfix) {
            String path = toPath(file);
            // When both the suffix and the path contain .lproj, components are compared from the
            // end. A pair of differing components still counts as equal if both end in .lproj, so
            // en.lproj/x.strings matches /app/de.lproj/x.strings. A suffix with more components
            // than the path never matches.
            if (postfix.indexOf(".lproj") != -1 && path.indexOf(".lproj") != -1) {
                String[] postfixcomp = postfix.split("\\" + File.separator); 
                String[] pathcomp = path.split("\\" + File.separator);
                if (postfixcomp.length > pathcomp.length)
                    return false;
                for (int i = 0; i < pathcomp.length && i < postfixcomp.length; i++) {
                    String postfixcompitem = postfixcomp[postfixcomp.length - 1 - i]; 
                    String pathcompitem = pathcomp[pathcomp.length - 1 - i];
                    if (!postfixcompitem.equals(pathcompitem)) {
                        if (!(postfixcompitem.endsWith(".lproj") 
                                && pathcompitem.endsWith(".lproj")))
                            return false;
                    }
                }
                return true;
            }
            return toPath(file).endsWith(File.separatorChar + postfix) ||
                   toPath(file).equals(postfix);
        }
	}
    
    /**
     * Thrown only from getSmallestMatch. It carries the candidates that could not be told apart,
     * the searched file and the last suffix they all shared.
     */
    public static class MulipleMatchesException extends Exception {
        private Set m_matches;
        private File m_file;
        private String m_component;
        
        private MulipleMatchesException(Set matches, File searchedFile, String component) {
            m_matches = matches;
            m_file = searchedFile;
            m_component = component;
        }
        
        public Set getMatches() {
            return m_matches;
        }
        
        public File getSearchedFile() {
            return m_file;
        }
        
        public String getSearchedComponent() {
            return m_component;
        }
        
        public String toString() {
            return new StringBuffer()
                .append("Multiple matches found of file:").append(m_matches)
                .append(" when looking for file:").append(m_file)
                .append(" with component:").append(m_component).append("!\n")
                .append(" Don't know which one to choose!").toString();
        }
    }
}
