package com.bellano.ishield;

import com.installshield.util.FileUtils;
import com.installshield.util.ProcessExecException;
import com.installshield.util.ProcessOutputHandler;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

/**
 * Executes an external process and handles its output and error streams.
 */



public class ProcessExecBellano {	
	
	/**
	 * Flag indicating the process is not started.
	 */
    	public final static int NOT_STARTED = 0;
	
	/**
	 * Flag indicating the process is started.
	 */
	public final static int STARTED = 1;
         
	/**
         * Flag indicating the process has finished.
	 */
	public final static int FINISHED = 2;
	
	/**
	 * Represents an error condition.
	 */
	public final static int ERROR = 3;
	
	/**
	 * The length of time,in milliseconds, to wait for the process after it is exec'ed.
	 */
	private long processExecDelay = 500;
	
	/**
	 * The command to be invoked by the Java VM
	 */
	private String command = "";
	
	/**
	 * The arguments for the command
	 */
	private String[] arguments = new String[0];
	
	/**
	 * Path to redirect the output to
	 */
	private String outputDestination = null;
		
	/**
	 * Path to redirect the error messages to
	 */
	private String errDestination = null;
	
	/**
	 * Handles the output of the process
	 */
	private ProcessOutputHandler outputHandler = null;
	
	/**
	 * An array that contains full pathnames of the directories/files created while writing the process output
	 */
	private String[] createdDirsAndFiles = new String[0]; 
	
	/**
	 * The process to be executed.
	 */
	private Process process = null; 
	
	/**
	 * Tracks whether the process has been started.
	 */
	private ProcessStatus processStatus = new ProcessStatus();
	
	/**
	 * Specifies the status of the process.
         * Status can be NOT_STARTED,FINISHED,STARTED or ERROR.
	 */
	private volatile int status = NOT_STARTED;
	
	/**
	 * Selects which handler method a ProcessOutputThread calls for its stream.
	 */
	private final int CAPTURE_OUTPUT = 0;
	private final int CAPTURE_ERROR = 1;
		
	/**
	 * Stdout and stderr each get their own thread so both pipes drain at the same time. A child
	 * process blocked on a full pipe would otherwise never exit. The thread reads outputHandler
	 * when it runs, and executeProcess sets it before starting the threads.
	 */
	class ProcessOutputThread extends Thread {
		private int type = -1;
		private InputStream stream = null;
		
		public void run() {
			if( stream != null && type == CAPTURE_OUTPUT )
				outputHandler.processOutputData( stream );
			else if( stream != null && type == CAPTURE_ERROR)
				outputHandler.processErrorData( stream );
		}
		
		public ProcessOutputThread( InputStream stream, int type ) { 
			this.stream = stream;
			this.type = type;
		}
	}
	

	/**
	 * Synchronized so the flag set by the executing thread is visible to threads polling
	 * getProcessStarted. The flag only ever changes from false to true.
	 */
	class ProcessStatus {
	
		public synchronized boolean getProcessStarted() {
		
			return processStarted;
		}
		
		public synchronized void setProcessStarted(){
			processStarted=true;
		}
		
		boolean processStarted = false;
	}
	
	
	/**
	 * Default ProcessOutputHandler implementation class
	 */ 
	class DefaultProcessOutputHandler implements ProcessOutputHandler {	
		/**
		 * Creates the parent directories of the destination and records them, plus the file
		 * itself, before opening the file. The file is recorded even if opening fails. Returns
		 * null for a null or empty path, or any failure. Example: "logs/out.txt" creates "logs/";
		 * a bare "out.txt" has no directories to create.
		 */
		private synchronized OutputStreamWriter createOutputStreamWriter( String stream ) {
			OutputStreamWriter out = null;

			if ( stream != null && stream.length() > 0 ) {
				stream = FileUtils.normalizeFileName( stream, ( char )'/' );
				int lastseparator = stream.lastIndexOf( "/" );
				{
					File dest = lastseparator != -1 ? new File( stream.substring( 0, lastseparator + 1 ) ) : null;
					try {
						String[] tmp = dest != null ? FileUtils.createDirs( dest ) : null;
						updateCreatedDirsAndFiles( tmp );
						updateCreatedDirsAndFiles( new String[]{ stream } );
						out = new OutputStreamWriter( new FileOutputStream( new File( stream ) ) );
					}
					catch ( Exception e ) {
						out = null;
					}
				}	
			}
			return out;
		}

		public void processErrorData( InputStream errorStream ) {
			if ( errDestination != null )
				writeData( errorStream, errDestination );
			else
				writeData( errorStream );
		}

		public void processOutputData( InputStream outputStream ) {
			if ( outputDestination != null )
				writeData( outputStream, outputDestination );
			else
				writeData( outputStream );
		}

		/**
		 * With no destination, the stream is only read and thrown away so the pipe keeps draining.
		 * Each 1024-byte chunk is followed by a 10 ms pause, and errors are ignored.
		 */
		private void writeData( InputStream in ) {
			try {
				byte[] data = new byte[ 1024 ];
				while ( in.read( data ) != -1 ) {
					Thread.sleep( 10 );
				}
			}
			catch ( Exception e ) {
			}
		}

		/**
		 * Buffers the whole stream in memory, so nothing is written until the stream ends. Both
		 * reader and writer use the platform default charset. If no writer could be created, the
		 * text goes to System.out.
		 */
		private void writeData( InputStream in, String stream ) {			
			InputStreamReader inputReader = null;
			CharArrayWriter outReader = null;
			OutputStreamWriter outstreamWriter = null;
			try {
				outstreamWriter = createOutputStreamWriter( stream );		
				inputReader = new InputStreamReader( in );
				char[] chardata = new char[ 1024 ];
				int sread = 0;
				outReader = new CharArrayWriter();
				while ( ( sread = inputReader.read( chardata, 0, chardata.length ) ) != -1 )
					outReader.write( chardata, 0, sread );
				if ( outstreamWriter != null ) {
					outReader.writeTo( outstreamWriter );
					outstreamWriter.close();
				}
				else
					System.out.print( outReader.toCharArray() );
				outReader.close();
				inputReader.close();
				in.close();
			}
			catch (Exception ex) {
				try{
					outReader.close();
					inputReader.close();
					in.close();
				} catch ( Exception e ) {}
			}
			finally {
				try{
					if ( outstreamWriter != null )
						outstreamWriter.close();
					outReader.close();
					inputReader.close();
					in.close();
				} catch ( Exception e ) {}
			}
		}
	}
	
	/**
	 * Creates a <code>ProcessExecBellano</code> object without arguments.
	 * @param command Specifies the command which needs to be executed.
	 */
	 public ProcessExecBellano( String command) {
            this( command, null );
    }



	 /**
	 * Creates a <code>ProcessExecBellano</code> object.
	 * @param command Specifies the command which needs to be executed.
	 * @param arguments Specifies the arguments of the command.
	 */

 	public ProcessExecBellano( String command, String[] arguments ) {
             this( command, arguments, null, null );
	}
	
	/**
	* Creates a <code>ProcessExecBellano</code> object.
	* @param command Specifies the command which needs to be executed.
	* @param arguments Specifies the arguments of the command.
	* @param outputDestination Specifies the output destination (a file).
	* @param errorDestination Specifies the error destination (a file).
	*/
	public ProcessExecBellano( String command, String[] arguments, String outputDestination, String errorDestination ) {
		this.command = command;
		// Copies the caller's array, and null leaves the empty default. setArguments, by contrast,
		// keeps the caller's array as given.
		if ( arguments != null ) {
			this.arguments = new String[ arguments.length ];
			System.arraycopy( arguments, 0, this.arguments, 0, arguments.length );
		}
		this.outputDestination = outputDestination;
		this.errDestination = errorDestination;
	}
	
	/**
	 * Destroys the process
	 */
	public void destroy() {
		if ( process != null )
			process.destroy();
	}
	
	/**
     	 * Executes the process.
     	 * Throws <code>ProcessExecException</code> if any error occurs.
	 */
	public void executeProcess() throws ProcessExecException {
				
		try {
			// The command goes at index 0, followed by the arguments, and the command's own
			// directory becomes the working directory. Example: "/opt/x/tool" with {"-a"} runs in
			// "/opt/x". A bare command name has no parent, so the current directory is used.
			String[] commandArray = new String[ arguments.length + 1 ];
			commandArray[ 0 ] = command;
			System.arraycopy( arguments, 0, commandArray, 1, arguments.length );
                        process = Runtime.getRuntime().exec( commandArray, null, new File( command ).getParentFile() );                        
			status = STARTED;
			try { // give the process time to start
				Thread.sleep( processExecDelay );
			} catch ( InterruptedException ie ) {}
			// Set only after the delay, so getProcessStarted stays false during processExecDelay
			// even though status is already STARTED.
			processStatus.setProcessStarted();
			// A handler set via setProcessOutputHandler replaces the default. outputDestination
			// and errDestination are only used by the default handler.
			if ( outputHandler == null ) 
				outputHandler= new DefaultProcessOutputHandler();
			ProcessOutputThread outThread = new ProcessOutputThread( process.getInputStream(), CAPTURE_OUTPUT );
			ProcessOutputThread errThread = new ProcessOutputThread( process.getErrorStream(), CAPTURE_ERROR );
			outThread.start();
			errThread.start();

           System.out.println( "before waitfor"  );
			if(waitForCompletion)
			{
		      process.waitFor(); 
			}	  
           
             System.out.println( "after waitfor"  );

			// These joins block until both streams end, even when waitForCompletion is false. The
			// streams can end before the process has exited, so the exit is waited for.
			outThread.join();
			errThread.join();
			exitCode = process.waitFor();
			
			status = FINISHED;
		} catch ( Exception e ) {
			// Any failure, including interruption, sets ERROR and rethrows with the original
			// message only.
			status = ERROR;
			throw new ProcessExecException( e.getMessage() );
		}
	}
	
	/**
         * Returns an array containing the absolute pathnames of the directories/files 
         * that were created when <code>executeProcess()</code> was called.
         */
	public String[] getCreatedDirectories() {
		// Returns the field itself. The field is replaced, not grown in place, so an earlier
		// result does not see later entries.
		return createdDirsAndFiles;
	}
	
	/**
	 * Returns the exit code from the terminated process's subprocess 
	 */
	public int getExitCode() {
		return exitCode;
	}

	
	/**
         * Return true if the process is started.
         */
	public synchronized boolean getProcessStarted() {

        	return processStatus.getProcessStarted();
      	}

	/**
     	 * Return the status of process.
    	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Sets an array of arguments for the command to be executed
	 */
	public void setArguments(String[] arguments ) {
		this.arguments = arguments;
	}
	
	/**
	 * Sets the command to be executed
	 */
	public void setCommand(String command) {
		this.command = command;
	}
	
	/**
	 * Sets the length of time,in milliseconds, to wait for process after it is exec'ed.
	 * Execution thread is sleeped for this amount of time.
	 * It is left upon the developer to find appropriate delay time for any possible exception.
	 * Negative values will be ignored.
     	 */
	public void setProcessExecDelay(long time) {
		if (time >= 0)
			processExecDelay = time;
	}
	
	/**
	 * Sets a ProcessOutputHandler that needs to be called to handle a process output/error.
     	 */
	public void setProcessOutputHandler(ProcessOutputHandler handler) {
        	outputHandler = handler;
    	}
	
	/**
	* Sets a flag to wait for the process to exit or not.
	* Default value for this flag is false.
	*/
	public void setWaitForCompletion (boolean flag) {
		waitForCompletion = flag;
	}
	
	/**
	* Returns the the "wait for completion" flag.
	*/
	public boolean isWaitForCompletion() {
		return waitForCompletion;
	}
	
	
	
	/**
	 * Stays 0 until executeProcess completes, so a 0 read earlier does not mean success.
	 */
	private int exitCode;
	private boolean waitForCompletion;
	
	
	/**
	 * Appends the given dirs/files to the array of created dirs/files.
	 */
	private synchronized void updateCreatedDirsAndFiles( String[] fileAndDir ) {
		if ( fileAndDir != null ) {
			// Synchronized because the output and error threads can both record files at the same
			// time. Example: ["a/"] plus ["a/b.txt"] gives ["a/", "a/b.txt"].
			String[] tempArr = createdDirsAndFiles;
			createdDirsAndFiles = new String[ tempArr.length + fileAndDir.length ];
			System.arraycopy( tempArr, 0, createdDirsAndFiles, 0, tempArr.length );
			System.arraycopy( fileAndDir, 0, createdDirsAndFiles, tempArr.length, fileAndDir.length );
		}
	}
}
