/*
 * Inserts a link row for an add-on help page into an existing help HTML file found in the install
 * tree, keeping at most one row per setup extension. execute locates the file through
 * GSFileListCache, detects its declared encoding with getHtmFileEncoding, reads it with
 * getFileBody, edits the text around the <div class="Body" marker, and rewrites it with
 * writeFileBody in that same encoding. The bean properties for the file name, link target, link
 * text and setup extension are expected to be set before execute runs. Each log line goes to the
 * "gslogall" bean when the wizard tree has one.
 */
package com.bellano.ishield;

import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;

public class AddAdditionalHelpWizardAction extends AsynchronousWizardAction
{
    // htm names of the supported encodings
    private static final String HTMENCODINGS[] = { "Windows-1252", "Windows-1252", "gb2312", "Windows-1252", "windows-1250", "Windows-1252", "Windows-1252", "Windows-1252", "Windows-1252", "windows-1253", "windows-1250", "Windows-1252", "Windows-1252", "shift_jis", "euc-kr", "Windows-1252", "Windows-1252", "Windows-1252", "windows-1250", "Windows-1252", "windows-1251", "Windows-1252", "Windows-1252", "big5", "Windows-1254", "Windows-1252", "utf-8" };
    // java names of htm encodings
    private static final String JAVAENCODINGS[] = { "Cp1252", "Cp1252", "EUC_CN",  "Cp1252", "Cp1250", "Cp1252", "Cp1252", "Cp1252", "Cp1252", "Cp1253", "Cp1250", "Cp1252", "Cp1252", "SJIS",     "EUC_KR", "Cp1252", "Cp1252", "Cp1252", "Cp1250", "Cp1252", "Cp1251", "Cp1252", "Cp1252", "Big5",  "Cp1254", "Cp1252", "UTF8" };

    /**
     * Name searched for in the install tree; when several files match, only the first is edited.
     */
    private String additionalHelpFile = "";
    /**
     * Written into the href of the inserted row.
     */
    private String additionalAddonHelpFile= "";
    /**
     * Link text of the inserted row.
     */
    private String additionalAddonHelpDescription="";
    private String version = "";
    /**
     * Key of the row's ADD marker: a row with the same value is replaced, a different value adds
     * another row.
     */
    private String setupExtension = "";

    public AddAdditionalHelpWizardAction()
    {
    }

    public void execute( WizardBeanEvent event )
    {
        GSLogAll gsLogAll = null;
        WizardBean wizardBean = null;
        // The logger is optional, so every log call below checks it for null.
        wizardBean = getWizardTree().findWizardBean("gslogall");
        if (wizardBean != null)
        {
            gsLogAll = (GSLogAll)wizardBean;
        }

        GSFileList fileList = GSFileListCache.getFileList(new File(resolveString("$P(absoluteInstallLocation)")))
                .filter("_backup").filter("PreviousLP_XMLConverter")
                .filter("Start BIM Server Control Center.app")
                .filter("uninstaller.app");

        File f[] = null;
        try {
            // A MulipleMatchesException is logged and leaves f null, which ends the action just
            // below.
            f = fileList.searchMore(new File(additionalHelpFile));
        } catch (GSFileList.MulipleMatchesException ex) {
            logEvent(this, "err", ex);
        }

        if(f == null)
        {
            if(gsLogAll != null)
                gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): additionalHelpFile not found (f == null) in: "+resolveString("$P(absoluteInstallLocation)"));
            return;
        }

        if (f.length == 0)
        {
            if(gsLogAll != null)
                gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): additionalHelpFile not found (f.length == 0) in: "+resolveString("$P(absoluteInstallLocation)"));

            return;
        }
        String foundFilePath = f[0].getAbsolutePath();
        if(gsLogAll != null)
            gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): additionalHelpFile: "+foundFilePath);
        String encoding = getHtmFileEncoding(foundFilePath, gsLogAll);
        if(gsLogAll != null)
            gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): encoding: "+encoding);

        // A read failure gives an empty body, which fails the marker check below, so nothing is
        // written.
        String foundFileBody = getFileBody(foundFilePath, encoding);

        // searching <div class="Body" ...... row as a reference

        int pos = foundFileBody.indexOf( "<div class=\"Body\"" );
        // Without the <div class="Body" marker there is no anchor for the row, so the file is left
        // unchanged.
        if( pos == -1 )
        {
            if(gsLogAll != null)
                gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): <div class not found");

            return;
        }

        // creating the new row to insert

        String rowToInsert = "      <ADD name="+setupExtension+" /><div class=\"ConditionalHeadings\"><a href=\""+additionalAddonHelpFile+"\">"+additionalAddonHelpDescription+"</a></div>"+"\r\n";
        if(gsLogAll != null)
            gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): rowToInsert: "+rowToInsert);

        // if this is the first addon, the <div class="Body" row should be commented out

        if( foundFileBody.indexOf( "<!-- <div class=\"Body\"" ) == -1 )
        {

            if(gsLogAll != null)
                gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): this is the frist addon");

            // First add-on: the marker div, from pos through the first "</div>" after it, is
            // wrapped in an HTML comment.
            int posend = foundFileBody.indexOf( "</div>", pos );
            if( posend == -1 ) return;
            // 6 is the length of "</div>"; if the marker starts at 100 and "</div>" at 120, posend
            // becomes 126 and characters 100 to 125 are wrapped.
            posend += 6;
            foundFileBody = foundFileBody.substring( 0, pos ) +"<!-- "+ foundFileBody.substring( pos, posend ) +" -->"+  foundFileBody.substring( posend );

            // at this point, the <div class="Body" appears after "<!-- "
            pos = foundFileBody.indexOf( "<!-- <div class=\"Body\"" );
            // The row goes after " -->\r\n", which exists only when the original "</div>" was
            // followed directly by CRLF; otherwise the method returns and nothing is written.
            posend = foundFileBody.indexOf( " -->\r\n", pos );
            if( posend == -1 ) return;
            // 6 is also the length of " -->\r\n", so the new row starts on the next line.
            posend += 6;
            foundFileBody = foundFileBody.substring( 0, posend ) + rowToInsert + foundFileBody.substring( posend );
        }
        else
        {
            if(gsLogAll != null)
                gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): this is not the frist addon");

            // this is not the first addon, the file is already changed

            String searchRow="      <ADD name="+setupExtension+" />";
            // Looks for an earlier row with this same setupExtension, including its six leading
            // spaces.
            pos = foundFileBody.indexOf( searchRow );
            if( pos != -1 )
            {
                // if this the same extension, replace the previous ADD row

                int posend = foundFileBody.indexOf( "</a></div>\r\n", pos );
                // The old row is replaced from its indentation through its "</a></div>\r\n" (12
                // characters, hence += 12), so rerunning with the same extension updates the link
                // instead of duplicating it; when no row end follows, the body is written back
                // unchanged.
                if( posend > 0 )
                {
                    posend += 12;
                    foundFileBody = foundFileBody.substring( 0, pos ) + rowToInsert + foundFileBody.substring( posend );
                }
            }
            else
            {
                // search end of the last <ADD.... row

                int posend = 0;
                // Each pass searches from the previous row's end, so posend ends just past the
                // last complete ADD row; the loop stops at the first ADD with no row end after it.
                while( true )
                {
                    pos = foundFileBody.indexOf( "<ADD name=", posend );
                    if( pos == -1 ) break;
                    int rowEnd = foundFileBody.indexOf( "</a></div>\r\n", pos );
                    if( rowEnd == -1 ) break;
                    posend = rowEnd + 12;
                }

                // With no complete ADD row, posend stays 0 and the body is rewritten without a new
                // row.
                if( posend > 0 )
                {
                    foundFileBody = foundFileBody.substring( 0, posend ) + rowToInsert + foundFileBody.substring( posend );
                }
            }

        }

        if(gsLogAll != null)
            gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): filebody writing");

        // This overwrites the found file in the same encoding it was read with; write errors are
        // logged.
        writeFileBody(foundFilePath, foundFileBody, encoding);

        if(gsLogAll != null)
            gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): filebody written");

    }

    /**
     * The whole file is read in the platform default charset only to find the declared encoding
     * name, which is then mapped to a Java charset name.
     */
    private String getHtmFileEncoding(String filePath, GSLogAll gsLogAll)
    {
        try
        {
            if(gsLogAll != null)
                gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): getHtmEncoding start");

            StringBuffer buffer = new StringBuffer();
            FileInputStream fis = new FileInputStream(filePath);
            InputStreamReader isr = new InputStreamReader(fis);
            Reader in = new BufferedReader(isr);
            int ch;
            while ((ch = in.read()) > -1) {
                buffer.append((char)ch);
            }
            in.close();

            String fileBody = buffer.toString();

            // The entire file text goes into the log.
            if(gsLogAll != null)
                gsLogAll.log("AddAdditionalHelpWizardAction: (Id="+getBeanId()+"): getHtmEncoding filebody: "+fileBody);

            // what htm encoding the file is?
            int pos = fileBody.indexOf( "encoding=\"" );
            // An empty result also comes back when the name is not in the table or reading fails.
            if( pos == -1 ) return "";
            // 10 is the length of encoding=", so pos+10 is the name's first character; with
            // encoding="utf-8" at 30, the name runs from 40 to the closing quote and maps to
            // "UTF8". The case-insensitive lookup returns the JAVAENCODINGS entry at the index of
            // the first HTMENCODINGS match, so both arrays must keep the same length and order.
            int pos2 = fileBody.indexOf( "\"",pos+10 );
            if( pos2 == -1 ) return "";
            // the encoding's htm name
            String encoding = fileBody.substring(pos+10,pos2);

            // maps the htm encoding to the java encoding
            for(int i=0;i<HTMENCODINGS.length;i++)
                if( HTMENCODINGS[i].equalsIgnoreCase(encoding))
                    return JAVAENCODINGS[i];
        }
        catch (IOException ex) {}

        return "";
    }

    /**
     * Decodes the whole file with the given encoding; any IOException yields an empty string
     * rather than a partial body.
     */
    private String getFileBody(String filePath, String encoding)
    {
        String temp = "";
        FileInputStream fis = null;
        try
        {
            StringBuffer buffer = new StringBuffer();
            fis = new FileInputStream(filePath);
            InputStreamReader isr = new InputStreamReader(fis,encoding);
            Reader in = new BufferedReader(isr);
            int ch;
            while ((ch = in.read()) > -1) {
                buffer.append((char)ch);
            }
            in.close();
            temp = buffer.toString();
        }
        catch (IOException ex) { temp="";}
        finally
        {
            // The stream is closed here as well, because in.close() is skipped when a read throws.
            if( fis != null )
            {
                try { fis.close(); } catch (IOException ex) {}
            }
        }

        return temp;
    }

    /**
     * Truncates and rewrites the file; an IOException is logged to the wizard log and not reported
     * back to execute.
     */
    private void writeFileBody(String filePath, String fileBody, String encoding)
    {
        try
        {
            File dest = new File(filePath);
            FileOutputStream out = new FileOutputStream(dest);
            try
            {
                OutputStreamWriter osw = new OutputStreamWriter(out,encoding);
                osw.write(fileBody, 0, fileBody.length());
                // Closing the writer flushes the encoder's buffered output before the finally
                // closes the underlying stream.
                osw.close();
            }
            finally { out.close(); }
        }
        catch(IOException ex){ logEvent(this, "err", ex); }
    }

    public void setAdditionalHelpFile(String additionalHelpFile) {
        this.additionalHelpFile = additionalHelpFile;
    }

    public String getAdditionalHelpFile() {
        return additionalHelpFile;
    }

    public void setAdditionalAddonHelpFile(String additionalAddonHelpFile) {
        this.additionalAddonHelpFile = additionalAddonHelpFile;
    }

    public String getAdditionalAddonHelpFile() {
        return additionalAddonHelpFile;
    }

    public void setAdditionalAddonHelpDescription(String additionalAddonHelpDescription) {
        this.additionalAddonHelpDescription = additionalAddonHelpDescription;
    }

    public String getAdditionalAddonHelpDescription() {
        return additionalAddonHelpDescription;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setSetupExtension(String setupExtension) {
        this.setupExtension = setupExtension;
    }

    public String getSetupExtension() {
        return setupExtension;
    }

    /**
     * Adds the directory-iterator and file-list-cache packages through GSPackageBuilder when the
     * installer is built; an IOException there is only logged.
     */
    public void build( WizardBuilderSupport support )
    {
        super.build( support );
        try
        {
            GSPackageBuilder.buildPackage(support, GSDirectoryIteratorPackage.class.getName());
            GSPackageBuilder.buildPackage( support, GSFileListCachePackage.class.getName());
        }
        catch (IOException ioex)
        {
            logEvent( this, "err", ioex );
        }
    }

}
