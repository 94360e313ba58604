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
* This class can be used to execute a process and handle process output. You
* must at least build the command string before invoking the <b>executeProcess</b>
* method. If there are arguments to pass then build the arguments array. If
* there is a <i>ProcessOutputHandler</i> object for handling output from the
* running process then set this object. By default process output is read and
* discarded.<br>
* The executeProcess method waits until the process output streams are
* consumed and then until the process itself exits; the
* <b>waitForCompletion</b> property makes it wait for the exit before it waits for the streams.
*/
public class ProcessExecBellano
{
   /**
    * Milliseconds to sleep after the process is launched and before processStarted is set and the
    * stream readers start. setProcessExecDelay ignores negative values.
    */
   private long processExecDelay = 500;

   /** The process is not started yet. */
   public static final int NOT_STARTED = 0;

   /** The process has started running. */
   public static final int STARTED = 1;

   /** The process finished running. */
   public static final int FINISHED = 2;

   /** An error occurred while executing the process. */
   public static final int ERROR = 3;

   /** Holds value of command to execute as a process. */
   private String command = "";

   /** Holds value of arguments to pass to the process. */
   private String[] arguments = new String[0];
   
   /** The file where the process output should be saved*/
   private String outputDestination = null;

   /** The file where the process error stream should be saved*/
   private String errDestination = null;   

   /** Holds value of the object for handling process output. */
   private ProcessOutputHandler outputHandler = null;

   /** Holds value of exit code. */
   private int exitCode;

   /** String array field containing all the directories and files which were created during the process exec. */
   private String[] createdDirsAndFiles = new String[0];

   /**
    * Tells ProcessOutputThread which handler method to call, processOutputData or
    * processErrorData.
    */
   private final int CAPTURE_OUTPUT = 0;

   private final int CAPTURE_ERROR = 1;

   /** Holds the new process which executes the provided command. */
   private Process process;

   /** Describes whether the process has been started or not. */
   class ProcessStatus
   {
      /**
       * Synchronized so that a flag set by the thread running executeProcess is seen by threads
       * polling getProcessStarted.
       */
      public synchronized boolean getProcessStarted()
      {
         return processStarted;
      }

      public synchronized void setProcessStarted()
      {
         processStarted = true;
      }

      boolean processStarted = false;
   }

   private ProcessStatus processStatus = new ProcessStatus();

   /**
    * Default process output handler. Writes the data to the configured
    * destination file, or reads and discards it when no destination is set.
    */
   class DefaultProcessOutputHandler implements ProcessOutputHandler
   {
      /**
       * Creates an OutputStreamWriter object.
       * 
       * @param outputPath
       *           String
       * @return OutputStreamWriter
       */
      private synchronized OutputStreamWriter createOutputStreamWriter(String outputPath)
      {
         // Returns null when the path is null or empty, or when creating the directories or the
         // file throws. The caller then reads the data and drops it.
         OutputStreamWriter writer = null;
         File destFile = null;

         if (outputPath != null && outputPath.length() > 0)
         {
            // Separators are normalised to '/' so that the single lastIndexOf below finds the
            // directory part.
            outputPath = FileUtils.normalizeFileName(outputPath, '/');
            int lastSeparator = outputPath.lastIndexOf("/");
            {
               // The substring keeps the trailing '/', so "logs/out.txt" gives the directory
               // "logs/". A bare file name has no directory part to create.
               File destDir = lastSeparator != -1 ? new File(outputPath.substring(0, lastSeparator+1)) : null;
               try
               {
                  // createDirs returns the directories it created. They are recorded so that
                  // getCreatedDirectories can report them.
                  String[] createdDirs = destDir != null ? FileUtils.createDirs(destDir) : null;
                  updateCreatedDirsAndFiles(createdDirs);

                  destFile = new File(outputPath);
                  updateCreatedDirsAndFiles(new String[] {
                     outputPath
                  });
                  writer = new OutputStreamWriter(new FileOutputStream(destFile));
               } catch (Exception ioe)
               {
               }
            }
         }
         return writer;
      }

      /**
       * Error stream data.
       * 
       * @param in
       *           Error stream data.
       */
      public void processErrorData(InputStream in)
      {
          // With no error destination, the stream is still read to its end, only discarded.
          if(errDestination!=null)
              writeData(in,errDestination);
          else
              writeData(in);
      }

      /**
       * Output stream data.
       * 
       * @param in
       *           Output stream data.
       */
      public void processOutputData(InputStream in)
      {                 
          if(outputDestination!=null)
              writeData(in,outputDestination);
          else
              writeData(in);
      }

      /**
       * Drains and discards the stream so the child process never blocks on a full pipe. The 10 ms
       * sleep per 1024-byte read only slows the draining.
       */
      private void writeData(InputStream in){
          try
          {                
            byte[] bytes = new byte[1024];
            while(in.read(bytes) != -1){            
               Thread.sleep(10);
            }
          } catch (Exception e){
          }            
      }

      /**
       * The whole stream is buffered in memory, and the file is written only after end of stream.
       * Both reading and writing use the platform default charset.
       */
      private void writeData(InputStream in, String fileName){
          int numChars = 0;
          InputStreamReader insr = null;
          OutputStreamWriter writer = null;
          CharArrayWriter caw = null;
          try
          {                
            writer = createOutputStreamWriter(fileName);    
            insr = new InputStreamReader(in);
      
            char[] charArray = new char[1024];
            caw = new CharArrayWriter();
            while ( (numChars = insr.read(charArray, 0, charArray.length)) != -1) {
               caw.write(charArray, 0, numChars);
            }   
            if (writer != null) {
               caw.writeTo(writer);
               writer.close();
            }            
            caw.close();
            insr.close();
            in.close();
          } catch (Exception e){
          } finally
          {
              try
              {
                  if (writer != null)
                     writer.close();
                  caw.close();
                  insr.close();
                  in.close();
              } catch (Exception ioe3)
              {
              }
          }            
      }      
   }

   /**
    * Passes one of the process streams to the output handler.
    */
   class ProcessOutputThread extends Thread
   {
      /**
       * -1 matches neither capture type, so run does nothing unless a known type is given.
       */
      private int type = -1;

      private InputStream stream = null;

      public void run()
      {
         if (stream != null && type == CAPTURE_OUTPUT)
         {
            // outputHandler is read when the thread runs. executeProcess sets it before starting
            // the threads.
            outputHandler.processOutputData(stream);
         } else if (stream != null && type == CAPTURE_ERROR)
         {
            outputHandler.processErrorData(stream);
         }
      }

      public ProcessOutputThread(InputStream stream, int type)
      {
         this.stream = stream;
         this.type = type;
      }
   };

   /**
    * Creates a default <i>ProcessExecBellano</i> object.
    */
   public ProcessExecBellano(String command)
   {
      this(command, null);
   }

   /**
    * Creates a default <i>ProcessExecBellano</i> object.
    */
   public ProcessExecBellano(String command, String[] arguments)
   {
      this(command, arguments, null, null);
   }

   /**
    * @param command String The command to be executed
    * @param outputDestination String The file name where the command output stream should be saved
    * @param errDestination String The file name where the command error stream should be saved
    */   
   public ProcessExecBellano(String command, String[] arguments, String outputDestination, String errDestination)
   {
      this.command = command;

      // The array is copied, so later changes to the caller's array do not affect the command
      // line. setArguments stores its array as given.
      if (arguments != null)
      {
         this.arguments = new String[arguments.length];
         System.arraycopy(arguments, 0, this.arguments, 0, arguments.length);
      }
      this.outputDestination = outputDestination;
      this.errDestination = errDestination;
   }
   
   /**
    * Does nothing before executeProcess has created a process.
    */
   public void destroy()
   {
      if (process != null)
         process.destroy();
   }

   /**
    * Executes the specified process.
    * 
    * @exception ProcessExecException
    */
   public void executeProcess() throws ProcessExecException
   {
      try
      {
         // Create the array of Strings that will be passed to the exec()
         // method.
         // This array consists of the command to be executed followed by
         // the (optional) arguments to be passed to the command.
         String[] execParams = new String[arguments.length+1];
         execParams[0] = command;
         System.arraycopy(arguments, 0, execParams, 1, arguments.length);
         {
             System.out.println("executeProcess as...");
             for(int i=0;i<execParams.length;i++)
                 System.out.println("executeProcess as: "+execParams[i]);
         }
         // The working directory is the command's parent directory. A bare command name has no
         // parent, so the child inherits the current directory. A null environment inherits this
         // process's environment.
         process = Runtime.getRuntime().exec(execParams, null, new File(command).getParentFile());
         // status becomes STARTED before the delay, but processStarted is set only after it.
         status = STARTED;
         try
         {
            // An interrupt only cuts the delay short, and execution continues.
            Thread.sleep(processExecDelay);
         }
         catch (InterruptedException ex)
         {
         }
         processStatus.setProcessStarted();

         // If an output handler has been specified then use it. Otherwise
         // use the default handler to read and discard the process output.
         if (outputHandler == null)
         {
            // The default handler stays on the object, so later runs keep using it.
            outputHandler = new DefaultProcessOutputHandler();
         }
         // Spawn the threads to process the process output and error streams.
         ProcessOutputThread processOutputThread = new ProcessOutputThread(process.getInputStream(),
               CAPTURE_OUTPUT);
         ProcessOutputThread processErrorThread = new ProcessOutputThread(process.getErrorStream(),
               CAPTURE_ERROR);

         // Start the threads. Start them independently so that there is no
         // chance of one hanging the other.
         processOutputThread.start();
         // Output and error are drained on separate threads so that neither pipe can fill up and
         // stall the child.
         processErrorThread.start();

         // Wait for the current process to finish.
         if (waitForCompletion == true)
         {
            process.waitFor();
         }
         // Wait for threads to do their work.
         processOutputThread.join();
         processErrorThread.join();

         // Set exit code property.
         exitCode = process.waitFor();

         status = FINISHED;
      } catch (Exception ex)
      {
         // Any failure, including a null arguments array or an interrupt during the waits, ends as
         // ERROR. The ProcessExecException carries only the message.
         status = ERROR;
         throw new ProcessExecException(ex.getMessage());
      }
   }

   /**
    * Retrieves an array of Strings which represent the directories and files which were
    * created during the process exec. An empty array is returned if none were created.
    * 
    * @return String[]
    */
   public String[] getCreatedDirectories()
   {
      // Returns the internal array, not a copy.
      return createdDirsAndFiles;
   }

   /**
    * Retrieves the exit code of the process.
    * 
    * @return int
    */
   public int getExitCode()
   {
      return exitCode;
   }

   /**
    * Retrieves the status of the <i>processStarted</i> boolean flag.
    * 
    * @return The <i>processStarted</i> value.
    */
   public synchronized boolean getProcessStarted()
   {
      return processStatus.getProcessStarted();
   }

   /**
    * Determines the status of the process. To be used as a polling method
    * to monitor for finished status.
    * 
    * @return int One of the integer static values for NOT_STARTED, STARTED,
    *         FINISHED or ERROR
    */
   public int getStatus()
   {
      return status;
   }

   /**
    * Sets value of arguments, command-line arguments for the command specified by the <code>command</code> property.
    * 
    * @param args The arguments to set.
    */
   public void setArguments(String[] args)
   {
      arguments = args;
   }

   /**
    * Sets value of command.
    * 
    * @param command The command to set.
    */
   public void setCommand(String command)
   {
      this.command = command;
   }

   /**
    * Sets the delay to run the process in milliseconds.
    * 
    * @param val
    *           The processExecDelay to set.
    */
   public void setProcessExecDelay(long val)
   {
      if (val >= 0)
      {
         processExecDelay = val;
      }
   }

   /**
    * Sets <i>outputHandler</i> to <b>newOutputHandler</b>.
    * 
    * @param newOutputHandler
    */
   public void setProcessOutputHandler(ProcessOutputHandler newOutputHandler)
   {
      this.outputHandler = newOutputHandler;
   }

   /**
    * Indicates whether or not to wait until the process finishes before
    * continuing.
    * 
    * @param wait
    *           boolean
    */
   public void setWaitForCompletion(boolean wait)
   {
      this.waitForCompletion = wait;
   }
   
   public boolean isWaitForCompletion()
   {
      return waitForCompletion;
   }

   /**
    * Defaults to false, so executeProcess waits for the stream readers before the process exit.
    */
   private boolean waitForCompletion;

   /**
    * This method is synchronized in order to prevent
    * <b>createdDirsAndFiles</b> from getting stomped on by different threads.
    * 
    * @param array
    *           String[]
    */
   private synchronized void updateCreatedDirsAndFiles(String[] array)
   {
      // Grows the array by copying, keeping the order: 2 recorded entries plus 3 new ones give 5.
      // Both reader threads may call this, hence the synchronization.
      if (array != null)
      {
         String[] temp = createdDirsAndFiles;
         createdDirsAndFiles = new String[createdDirsAndFiles.length + array.length];
         System.arraycopy(temp, 0, createdDirsAndFiles, 0, temp.length);
         System.arraycopy(array, 0, createdDirsAndFiles, temp.length, array.length);
      }
   }
   
   /**
    * Starts as 0, which is NOT_STARTED.
    */
   private volatile int status;
}
