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
 * Provides a program execution facility. It has similar role as the
 * ProcessExec class has from installshield. It can either wait for the
 * process completion or only for its startup.
 */
public class ProcessExecBellano
{
	/**
	 * Indicates the process hasn't been executed yet.
	 */
	public static final int NOT_STARTED = 0;
	/**
	 * Indicates the process has started execution.
	 */
	public static final int STARTED = 1;
	/**
	 * Indicates the process has finished executing.
	 */
	public static final int FINISHED = 2;
	/**
	 * Indicates a problem occurred while starting or executing the process.
	 */
	public static final int ERROR = 3;
	
	private long processExecDelay;
	private final int CAPTURE_OUTPUT = 0;
	private final int CAPTURE_ERROR = 1;
	
	private String command;
	private String[] arguments;
	
	private String outputDestination;
	private String errDestination;
	
	private ProcessOutputHandler outputHandler;
	private String[] createdDirsAndFiles;
    
    private Process process;
    private ProcessStatus processStatus;

	class ProcessStatus
	{
		synchronized public boolean getProcessStarted()
		{
			return processStarted;
		}
		synchronized public void setProcessStarted()
		{
			processStarted = true;
		}
		boolean processStarted = false;
	}
	
	public ProcessExecBellano(String command, 
								 String[] arguments,
								 String outputDestination,
		    					 String errDestination)
	{
		this.processExecDelay = 500;
		this.command = "";
		this.arguments = new String[0];
		this.outputDestination = null;
		this.errDestination = null;
		this.outputHandler = null;
		this.createdDirsAndFiles = new String[0];
		this.processStatus = new ProcessStatus();
		this.status = NOT_STARTED;
		this.command = command;

		if (arguments != null) 
		{
			this.arguments = new String[arguments.length];
			System.arraycopy(arguments, 0, this.arguments, 0, arguments.length);
		}

		this.outputDestination = outputDestination;
		this.errDestination = errDestination;
	}

	/**
	 * WARNING: as the name suggest, this method destroys the process - in the
	 *          case it still runs.
	 */
	public void destroy() {
		if ( process != null )
			process.destroy();
	}

	public void executeProcess() throws ProcessExecException {
		try {
			// The child runs in the directory that holds the command file. A bare command name has
			// no parent, so it runs in the installer's current directory.
			String fullCommand[] = new String[arguments.length + 1];
			fullCommand[0] = command;
			System.arraycopy(arguments, 0, fullCommand, 1, arguments.length);
			process = Runtime.getRuntime().exec(fullCommand, null, new File(command).getParentFile());
			this.status = STARTED;

			try {
				// Waits 500 ms by default before the process counts as started. An interrupt only
				// cuts the wait short; the started flag is still set.
				Thread.sleep(processExecDelay);
			} catch (InterruptedException e) {
			}

			// getProcessStarted() turns true only here, after the delay, not when exec returns.
			this.processStatus.setProcessStarted();

			// If a ProcessOutputHandler was not set yet then use the
			// default one.
			if (outputHandler == null) {
				// A handler set after this point is not used for this run.
				outputHandler = new DefaultProcessOutputHandler();
			}

			// Both streams are drained on their own threads so that the child cannot stall on a
			// full output or error pipe.
			ProcessOutputThread outputThread = new ProcessOutputThread(this,
					process.getInputStream(), CAPTURE_OUTPUT);
			ProcessOutputThread errorThread = new ProcessOutputThread(this,
					process.getErrorStream(), CAPTURE_ERROR);
			outputThread.start();
			errorThread.start();

			if (waitForCompletion) {
				process.waitFor();
			}
			// These joins return only once both streams reach end of stream, so this call blocks
			// even when waitForCompletion is false.
			outputThread.join();
			errorThread.join();

			this.exitCode = process.waitFor();

			this.status = FINISHED;
		} catch (Exception e) {
			// Any failure, from exec through the exit code, ends in ERROR and is rethrown carrying
			// only the original message.
			this.status = ERROR;
			throw new ProcessExecException(e.getMessage());
		}
	}

	/**
	 * Returns the directories and files that were created by this object.
	 */
	public String[] getCreatedDirectories() {
		return this.createdDirsAndFiles;
	}

	/**
	 * Returns the exit code from the executed process. The method can only be
	 * called when the process has finished executing.
	 */
	public int getExitCode() {
		return this.exitCode;
	}

	/**
	 * Gets a value indicating whether the process has started.
	 * 
	 * @return <code>true</code> if the process has started, otherwise
	 *         <code>false</code>.
	 */
	synchronized public boolean getProcessStarted() {
		return this.processStatus.getProcessStarted();
	}

	/**
	 * Returns the current status of the process execution.
	 * 
	 * @return The value of one of the predefined constants.
	 * @see #NOT_STARTED
	 * @see #STARTED
	 * @see #FINISHED
	 * @see #ERROR
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Sets the arguments of the process.
	 * 
	 */
	public void setArguments(String[] arguments) {
		// The array is stored as given; the constructor copies it, this setter does not.
		this.arguments = arguments;
	}

	/**
	 * Sets the process that will be executed.
	 * 
	 */
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * Sets an interval of time to wait after starting the process. Allows
	 * the installer to wait until the application has actually started.
	 */
	public void setProcessExecDelay(long delay) {
		// Negative delays are ignored and keep the previous value; zero removes the wait.
		if (delay >= 0) {
			processExecDelay = delay;
		}
	}

	/**
	 * Sets the ProcessOutputHandler implementation to use when processing
	 * the output from the process.
	 * 
	 */
	public void setProcessOutputHandler(ProcessOutputHandler handler) {
		this.outputHandler = handler;
	}

	/**
	 * Sets whether to wait for the process to finish before continuing. If this
	 * value is not set, it defaults to false.
	 */
	public void setWaitForCompletion(boolean waitForCompletion) {
		this.waitForCompletion = waitForCompletion;
	}

	/**
	 * Gets a boolean value indicating whether to wait for the process to finish
	 * before continuing.
	 * 
	 */
	public boolean isWaitForCompletion() {
		return this.waitForCompletion;
	}

	/**
	 * Both output threads can append through the default handler at once, hence the lock. New
	 * entries go after the existing ones; null adds nothing.
	 */
	private synchronized void updateCreatedDirsAndFiles(String resources[]) {
		if (resources != null) {
			String activeResources[] = this.createdDirsAndFiles;

			this.createdDirsAndFiles = new String[activeResources.length
					+ resources.length];

			System.arraycopy(activeResources, 0, this.createdDirsAndFiles, 0,
					activeResources.length);
			System.arraycopy(resources, 0, this.createdDirsAndFiles,
					activeResources.length, resources.length);
		}
	}

	static class ProcessOutputThread extends Thread
	{
		private int type;
		private InputStream stream;
		private final ProcessExecBellano owner;

		public void run()
		{
			// A null stream or an unknown type leaves the stream unread.
			if ((this.stream != null) && (this.type == owner.CAPTURE_OUTPUT))
				owner.outputHandler.processOutputData(stream);
			else
			if ((this.stream != null) && (this.type == owner.CAPTURE_ERROR))
				owner.outputHandler.processErrorData(stream);
		}

		public ProcessOutputThread(ProcessExecBellano anOwner, InputStream stream, int type)
		{
			super();

			owner = anOwner;
			this.type = -1;
			this.stream = null;
			this.stream = stream;
			this.type = type;
		}
	}
	
	class DefaultProcessOutputHandler implements ProcessOutputHandler {

		/**
		 * Returns null when the destination is null, empty, or cannot be opened; that output is
		 * then read but dropped. For "logs/out.txt" the "logs/" directories are created and
		 * recorded, then the file path; a bare file name has no directories to create.
		 */
		private synchronized OutputStreamWriter createOutputStreamWriter(
				String destination) {
			OutputStreamWriter writer = null;
			if ((destination != null) && (destination.length() > 0)) {
				destination = FileUtils.normalizeFileName(destination,'/');
				
				{
					File destPath = destination.lastIndexOf("/") != -1 ? new File(destination.substring(0,
							destination.lastIndexOf("/") + 1)) : null;
					try {
						String[] createdDirs = destPath != null ? FileUtils.createDirs(destPath) : null;
						updateCreatedDirsAndFiles(createdDirs);
						// The file path is recorded before the file is opened, so it is listed
						// even if opening fails.
						updateCreatedDirsAndFiles(new String[] { destination });
						writer = new OutputStreamWriter(new FileOutputStream(
								new File(destination)));
					} catch (Exception e) {
						writer = null;
					}
				}
			}
			return writer;
		}

		public void processErrorData(InputStream stream) {
			if (errDestination != null) {
				writeData(stream, errDestination);
			} else {
				writeData(stream);
			}
		}

		public void processOutputData(InputStream stream) {
			if (outputDestination != null) {
				writeData(stream, outputDestination);
			} else {
				writeData(stream);
			}
		}

		// Drains the stream without keeping its content.
		private void writeData(InputStream stream) {
			try {
				byte[] buffer = new byte[1024];
				// Reads 1024-byte chunks, pausing 10 ms after each; any exception ends the
				// draining silently.
				while (stream.read(buffer) != -1) {
					Thread.sleep(10);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * The destination file is created before reading, and the whole stream is held in memory
		 * until end of stream. Decoding and encoding use the platform default charset.
		 */
		private void writeData(InputStream stream, String destination) {

			CharArrayWriter port = null;
			InputStreamReader source = null;
			OutputStreamWriter destWriter = null;
			try {

				destWriter = createOutputStreamWriter(destination);
				source = new InputStreamReader(stream);

				char[] buffer = new char[1024];
				int nRead = 0;
				port = new CharArrayWriter();
				while ((nRead = source.read(buffer, 0, buffer.length)) != -1) {
					port.write(buffer, 0, nRead);
				}

				if (destWriter != null) {
					port.writeTo(destWriter);
					destWriter.close();
				}

				port.close();
				source.close();
				stream.close();
			} catch (Exception e) {
				try {
					port.close();
					source.close();
					stream.close();
				} catch (Exception ex) {
				}
			} finally {
				try {
					if (destWriter != null)
						destWriter.close();
				} catch (Exception ex) {
				}
				try {
					port.close();
					source.close();
					stream.close();
				} catch (Exception ex) {
				}
			}
		}
	}

    public ProcessExecBellano(String command) {
		this(command, null);
	}

	public ProcessExecBellano(String command, String[] arguments) {
		this(command, arguments, null, null);
	}
	
	private volatile int status;
    private int exitCode;
    private boolean waitForCompletion;

}
