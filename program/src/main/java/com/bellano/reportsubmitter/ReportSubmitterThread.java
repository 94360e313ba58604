/*
 * Runs the report upload off the calling thread. run compresses the report into a zip beside it,
 * posts that file as a multipart HTTP request, and if posting does not succeed asks the user where
 * to save a copy. Afterwards both the report and its zip are deleted if present, whether or not
 * the upload or save went through. The frame passed in is the parent of every dialog and of the
 * credential prompt, and the options supply optional proxy settings. compress sets
 * m_compressedRepFile, which the cleanup step in run reads, so compress must run first.
 */
package com.bellano.reportsubmitter;

import com.bellano.swing.ExtensionFileFilter;
import com.bellano.util.JavaVm;
import com.bellano.util.OS;

import java.awt.FileDialog;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread for submitting a problem report file.
 * 
 */
public class ReportSubmitterThread extends Thread
{
    /**
     * The URL where the post request is sent to.
     */
    private static final String GSREPORTUPLOADPAGEURL = "http://reports.example";

    private static final Log LOG = LogFactory.getLog( ReportSubmitterThread.class );

    /**
     * The parent.
     */
    private ReportSubmitterFrame m_frame;

    /**
     * References the report file.
     */
    private File m_repFile;

    /**
     * The zipped report file.
     */
    private File m_compressedRepFile;

    /**
     * References the options.
     */
    private Properties m_options;

    /**
     * Creates the report submitter thread.
     * 
     * @param frame
     *            The parent.
     * @param file
     *            The report file.
     * @param options
     *            The http properties.
     */
    public ReportSubmitterThread(ReportSubmitterFrame frame, File file, Properties options)
    {
        // All three arguments are checked up front; the report file must already exist when the
        // thread is created, otherwise an IllegalArgumentException is thrown.
        if ( frame == null )
        {
            throw new IllegalArgumentException( "Invalid frame." );
        }
        if ( file == null || !file.exists() )
        {
            throw new IllegalArgumentException( "Invalid report file." );
        }
        if ( options == null )
        {
            throw new IllegalArgumentException( "Invalid options." );
        }
        m_frame = frame;
        m_repFile = file;
        m_options = options;
        // Only at debug level, logs the file and every option; each key is cast to String, so a
        // non-String key would raise ClassCastException here.
        if ( LOG.isDebugEnabled() )
        {
            LOG.debug( "Report file: " + m_repFile );
            for ( Iterator i = m_options.keySet().iterator(); i.hasNext(); )
            {
                String key = (String) i.next();
                LOG.debug( "Http option: " + key + " = " + m_options.getProperty( key ) );
            }
        }
    }

    /**
     * Thread's main method.
     * 
     */
    public void run()
    {
        try
        {
            // If zipping throws an IOException, compress returns the uncompressed report instead,
            // so post still receives an existing file.
            File reportFile = compress();
            // post returns true only for a 200 reply with a short body; every other outcome has
            // already shown an error dialog and leads to the save prompt.
            if ( !post( reportFile ) )
            {
                save();
            }
            // Cleanup runs after a successful post, a save or a cancelled save alike; it is
            // skipped only when an exception escapes to the catch below.
            if ( m_repFile.exists() )
            {
                m_repFile.delete();
            }
            if ( m_compressedRepFile.exists() )
            {
                m_compressedRepFile.delete();
            }
        }
        catch ( Throwable t )
        {
            // Catching Throwable keeps any failure, including a runtime error from a dialog, from
            // leaving the thread with an uncaught exception; it is only logged.
            if ( LOG.isErrorEnabled() )
            {
                LOG.error( "Unexpected exception: ", t );
            }
        }
    }

    /**
     * Compresses the report file.
     * 
     */
    private File compress()
    {
        // The zip sits next to the report, e.g. /tmp/x.rep becomes /tmp/x.rep.zip; the field is
        // set before any I/O so run can delete a partial zip later.
        m_compressedRepFile = new File( m_repFile.getAbsolutePath() + ".zip" );
        ZipOutputStream zos = null;
        try
        {
            zos = new ZipOutputStream( new BufferedOutputStream( new FileOutputStream ( m_compressedRepFile ), 65536 ) );
            // 9 is the Deflater's highest compression level.
            zos.setLevel( 9 );
            zos.setMethod( ZipEntry.DEFLATED );
            // The single entry is named from the host and the time, as
            // <host>-yyyy-MM-dd-HH-mm-ss.rep, not from the report's own file name.
            zos.putNextEntry( new ZipEntry( getHostName() + "-" + getTimestamp() + ".rep" ) );
            InputStream fis = null;
            try
            {
                fis = new BufferedInputStream( new FileInputStream( m_repFile ), 65536 );
                byte[] ba = new byte[ 16 * 1024 ];
                int bytesRead = 0;
                // read returns -1 at end of stream, which ends the copy loop.
                while ( ( bytesRead = fis.read( ba ) ) > 0 )
                {
                    zos.write( ba, 0, bytesRead );
                }
            }
            finally
            {
                if ( fis != null )
                {
                    try
                    {
                        fis.close();
                    }
                    catch ( IOException e )
                    {
                        // Do not process the exception.
                    }
                }
            }
            zos.closeEntry();
        }
        catch (IOException e)
        {
            // Any I/O error while zipping makes the caller post the original report instead; the
            // finally block still closes the zip stream.
            return m_repFile;
        }
        finally
        {
            if ( zos != null )
            {
                try
                {
                    zos.close();
                }
                catch ( IOException e )
                {
                    // Do not process the exception.
                }
            }
        }
        return m_compressedRepFile;
    }

    /**
     * Posts the specified file.
     * 
     * @param file
     *            The file.
     */
    private boolean post(File file)
    {
        ResourceBundle resources = ReportSubmitter.getResourceBundle();

        String proxyHost = null;
        int proxyPort = 0;
        // A proxy is configured only when both keys are present; a port that does not parse as an
        // integer, e.g. "abc", leaves the default 8080.
        if ( m_options.containsKey( "http-proxy-host" )
                && m_options.containsKey( "http-proxy-port" ) )
        {
            proxyHost = m_options.getProperty( "http-proxy-host" );
            proxyPort = 8080;
            try
            {
                proxyPort = Integer.parseInt( m_options.getProperty( "http-proxy-port" ) );
            }
            catch ( NumberFormatException nfe )
            {
                // Do not process the exception.
            }
        }

        HttpClient client = new HttpClient();
        // A blank host, e.g. "  ", skips the proxy even when both keys exist.
        if ( proxyHost != null && proxyHost.trim().length() > 0 )
        {
            client.getHostConfiguration().setProxy( proxyHost, proxyPort );
        }
        // Registers an InteractiveCredentialsProvider built with the frame under the HttpClient
        // credential-provider parameter, so authentication challenges are answered through it.
        client.getParams().setParameter( "http.authentication.credential-provider",
                new InteractiveCredentialsProvider( m_frame ) );

        try
        {
            MultipartPostMethod post = new MultipartPostMethod( GSREPORTUPLOADPAGEURL );
            // The form carries a fixed _submitted=1 field and the report as a file part named
            // filename.
            post.addParameter( "_submitted", "1" );
            post.addParameter( "filename", file );
            // executeMethod returns the status code; transport failures arrive as the exceptions
            // handled below instead.
            int status = client.executeMethod( post );
            switch ( status )
            {
            case HttpStatus.SC_OK:
                if ( LOG.isInfoEnabled() )
                {
                    LOG.info( "HTTP POST succeeded." );
                }

                String response = post.getResponseBodyAsString().trim();
                // A trimmed body of 256 characters or more is shown as a communication error. It
                // returns false, so a local save is offered.
                if ( response.length() >= 256 )
                {
                    JOptionPane.showMessageDialog( m_frame, resources
                            .getString( "ReportSubmitter.CommunicationErrorMessage" ), resources
                            .getString( "ReportSubmitter.MessageCaption" ),
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                else
                {
                    // The trimmed body is handed to ReportSubmittedMessageDialog and shown; this
                    // is the only path that returns true.
                    ReportSubmittedMessageDialog dialog = new ReportSubmittedMessageDialog(
                            m_frame, response );
                    dialog.showDialog();
                }
                return true;
            // A 407 reply gets its own message; the switch then breaks and the method returns
            // false, so the save dialog follows.
            case HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED:
                if ( LOG.isInfoEnabled() )
                {
                    LOG.info( "HTTP POST failed." );
                }
                JOptionPane
                        .showMessageDialog( m_frame,
                                resources
                                        .getString( "ReportSubmitter.ProxyAuthenticationRequiredErrorMessage" ),
                                resources.getString( "ReportSubmitter.MessageCaption" ),
                                JOptionPane.ERROR_MESSAGE );
                break;
            // Any other status, e.g. 404 or 500, shows the generic communication error and also
            // ends in false.
            default:
                if ( LOG.isInfoEnabled() )
                {
                    LOG.info( "HTTP POST failed." );
                }
                JOptionPane.showMessageDialog( m_frame, resources
                        .getString( "ReportSubmitter.CommunicationErrorMessage" ), resources
                        .getString( "ReportSubmitter.MessageCaption" ), JOptionPane.ERROR_MESSAGE);
                break;
            }
            // Read the remaining response body.
            post.getResponseBodyAsString();
        }
        catch ( java.net.NoRouteToHostException nrhe )
        {
            // NoRouteToHostException is an IOException, so it is caught before the IOException
            // handler in order to show the connection-specific message.
            if ( LOG.isErrorEnabled() )
            {
                LOG.error( "Failed to post the specified report file.", nrhe );
            }
            JOptionPane.showMessageDialog( m_frame, resources
                    .getString( "ReportSubmitter.ConnectionErrorMessage" ), resources
                    .getString( "ReportSubmitter.MessageCaption" ), JOptionPane.ERROR_MESSAGE);
        }
        catch ( HttpException he )
        {
            // Protocol failures reported by HttpClient get the same generic communication message
            // as other I/O errors.
            if ( LOG.isErrorEnabled() )
            {
                LOG.error( "Failed to post the specified report file.", he );
            }
            JOptionPane.showMessageDialog( m_frame, resources
                    .getString( "ReportSubmitter.CommunicationErrorMessage" ), resources
                    .getString( "ReportSubmitter.MessageCaption" ), JOptionPane.ERROR_MESSAGE);
        }
        catch ( IOException ioe )
        {
            if ( LOG.isErrorEnabled() )
            {
                LOG.error( "Failed to post the specified report file.", ioe );
            }
            JOptionPane.showMessageDialog( m_frame, resources
                    .getString( "ReportSubmitter.CommunicationErrorMessage" ), resources
                    .getString( "ReportSubmitter.MessageCaption" ), JOptionPane.ERROR_MESSAGE);
        }

        // Reached after a non-200 status or any caught exception; false tells run to offer a local
        // save.
        return false;
    }

    /**
     * Saves the report.
     * 
     */
    private void save()
    {
        ResourceBundle resources = ReportSubmitter.getResourceBundle();

        // Stays null when the user cancels either dialog.
        File fileToSave = null;
        String osName = System.getProperty( "os.name" );
        // On Windows a Swing JFileChooser is used; elsewhere the AWT FileDialog, whose show()
        // blocks until the user closes it.
        if ( osName.toLowerCase().indexOf( "windows" ) != -1 )
        {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle( resources.getString( "SaveReportDialog.Title" ) );
            fileChooser.setFileFilter( new ExtensionFileFilter( "rep", resources
                    .getString( "SaveReportDialog.FilterDescription" ) ) );
            fileChooser.setMultiSelectionEnabled( false );
            int selection = fileChooser.showSaveDialog( m_frame );
            if ( selection == JFileChooser.APPROVE_OPTION )
            {
                fileToSave = fileChooser.getSelectedFile();
            }
        }
        else
        {
            FileDialog fileChooser = new FileDialog( m_frame, resources
                    .getString( "SaveReportDialog.Title" ), FileDialog.SAVE );
            fileChooser.setFilenameFilter( new ExtensionFileFilter( "rep", resources
                    .getString( "SaveReportDialog.FilterDescription" ) ) );
            fileChooser.show();
            // getFile returns null on cancel; otherwise the directory and file name are joined
            // into the target path.
            if ( fileChooser.getFile() != null )
            {
                fileToSave = new File( fileChooser.getDirectory(), fileChooser.getFile() );
            }
        }

        // The user cancelled the dialog.
        if ( fileToSave == null )
        {
            return;
        }

        // Appends the extension when it is missing, e.g. "crash" becomes "crash.rep"; the test is
        // case-sensitive, so "crash.REP" becomes "crash.REP.rep".
        if ( !fileToSave.getName().endsWith( ".rep" ) )
        {
            fileToSave = new File( fileToSave.getParentFile(), fileToSave.getName() + ".rep" );
        }
        // Copies the original report, not the zip, to the chosen path.
        save( fileToSave );
    }

    /**
     * Saves the report file.
     * 
     */
    private void save(File file)
    {
        InputStream is = null;
        OutputStream os = null;
        try
        {
            is = new BufferedInputStream( new FileInputStream( m_repFile ), 16 * 1024 );
            // FileOutputStream replaces any existing file at the chosen path.
            os = new BufferedOutputStream( new FileOutputStream( file ), 16 * 1024 );
            byte[] ba = new byte[ 8 * 1024 ];
            int bytesRead = 0;
            while ( ( bytesRead = is.read( ba ) ) > 0 )
            {
                os.write( ba, 0, bytesRead );
            }
            os.flush();
            // Closing explicitly lets errors from close reach the catch below, and nulling the
            // references keeps the finally block from closing the streams a second time.
            os.close();
            os = null;
            is.close();
            is = null;
            // Only on Mac OS X: stamps the saved file with fixed type and creator codes; an
            // IOException from this step is also reported as a save error, though the bytes are
            // already written.
            if ( OS.isMacOSX() )
            {
                setFileTypeAndCreator( file, 0x52455020, 0x47534252 );
            }
        }
        catch ( IOException e )
        {
            // The user is told the save failed; the method still returns normally, so run goes on
            // to delete the report.
            ResourceBundle resources = ReportSubmitter.getResourceBundle();
            JOptionPane.showMessageDialog( m_frame, resources
                    .getString( "SaveReportDialog.SaveErrorMessage" ), resources
                    .getString( "ReportSubmitter.MessageCaption" ), JOptionPane.ERROR_MESSAGE);
        }
        finally
        {
            if ( is != null )
            {
                try
                {
                    is.close();
                }
                catch ( IOException e )
                {
                    // Do not process the exception.
                }
            }
            if ( os != null )
            {
                try
                {
                    os.close();
                }
                catch ( IOException e )
                {
                    // Do not process the exception.
                }
            }
        }
    }

    /**
     * Sets the type and creator of file.
     * 
     */
    private void setFileTypeAndCreator(File file, int type, int creator) throws IOException
    {
        // The type is set before the creator; an IOException from either call skips the rest and
        // propagates to save(File).
        setFileType( file, type );
        setFileCreator( file, creator );
    }

    /**
     * Gets the host name of this computer.
     * 
     */
    private static String getHostName()
    {
        // Keeps this literal when the local host cannot be resolved, so compress still gets a name
        // for the zip entry.
        String hostName = "unkownhost";
        try
        {
            java.net.InetAddress localMachine = java.net.InetAddress.getLocalHost();
            hostName = localMachine.getHostName();
        }
        catch ( java.net.UnknownHostException uhe )
        {
            // Do not process the exception.
        }
        return hostName;
    }

    /**
     * Gets the current timestamp.
     * 
     */
    private static String getTimestamp()
    {
        // Hyphen-separated fields with a 24-hour HH keep the name free of colons and spaces; a new
        // formatter is built on every call.
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd-HH-mm-ss" );
        return sdf.format( new Date() );
    }

    /**
     * Sets the file type of specified file.
     * 
     * @param file
     *            The file to set type.
     * @param type
     *            The file type.
     */
    private static void setFileType(File file, int type) throws IOException
    {
        // JavaVm.isCompatible("1.4") chooses com.apple.eio.FileManager, which takes an absolute
        // path string; otherwise the com.apple.mrj.MRJFileUtils API, which takes a File and an
        // MRJOSType, is used.
        if ( JavaVm.isCompatible( "1.4" ) )
        {
            setFileType14( file, type );
        }
        else
        {
            setFileType13( file, type );
        }
    }

    /**
     * Sets the file type of specified file - for Java VMs older than 1.4.
     * 
     * @param file
     *            The file to set type.
     * @param type
     *            The file type.
     */
    private static void setFileType13(File file, int type) throws IOException
    {
        com.apple.mrj.MRJFileUtils.setFileType( file, new com.apple.mrj.MRJOSType( type ) );
    }

    /**
     * Sets the file type of specified file - for Java 1.4 or later.
     * 
     * @param file
     *            The file to set type.
     * @param type
     *            The file type.
     */
    private static void setFileType14(File file, int type) throws IOException
    {
        com.apple.eio.FileManager.setFileType( file.getAbsolutePath(), type );
    }

    /**
     * Sets the file creator of specified file.
     * 
     * @param file
     *            The file to set type.
     * @param creator
     *            The file creator.
     */
    private static void setFileCreator(File file, int creator) throws IOException
    {
        // Same version test as setFileType, so the type and the creator are always written through
        // the same Apple API.
        if ( JavaVm.isCompatible( "1.4" ) )
        {
            setFileCreator14( file, creator );
        }
        else
        {
            setFileCreator13( file, creator );
        }
    }

    /**
     * Sets the file creator of specified file - for Java VMs older than 1.4.
     * 
     * @param file
     *            The file to set type.
     * @param creator
     *            The file creator.
     */
    private static void setFileCreator13(File file, int creator) throws IOException
    {
        com.apple.mrj.MRJFileUtils.setFileCreator( file, new com.apple.mrj.MRJOSType( creator ) );
    }

    /**
     * Sets the file creator of specified file - for Java 1.4 or later.
     * 
     * @param file
     *            The file to set type.
     * @param creator
     *            The file creator.
     */
    private static void setFileCreator14(File file, int creator) throws IOException
    {
        // Passes the creator as a plain int, the same way setFileType14 passes the type.
        com.apple.eio.FileManager.setFileCreator( file.getAbsolutePath(), creator );
    }
}
