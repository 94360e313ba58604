/*
 * Writes a record file of the choices made in the wizard, but only when record is non-empty.
 * execute reads the target directory from field 1 of the advanced log file location panel and
 * builds one text buffer of lines shaped like "beanId:<id>.<property>=<value>". The lines come
 * from the setup type panels, the install location, the feature and component states, the
 * shortcuts and several optional user input panels. It writes the buffer as UTF-8 to a file named
 * from GR_Strings and then puts a success or failure message into field 0 of the summary panel.
 * The helper methods end each line with the enter field, which execute sets first, and
 * ReadChildren appends to the shared bufferFeaturesComponents field rather than returning a value.
 * build must register the product service, the resource bundles and, on Mac OS X, the Mac file
 * utils service that execute relies on.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductComponent;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogWizardAction
extends WizardAction
{
	/**
	 * Only its length is tested: any non-empty value turns recording on, and "" makes execute do
	 * nothing.
	 */
	private String record = "";
	/**
	 * Stored and returned by its accessors; nothing in this class reads it.
	 */
	private String play = "";

    /**
     * Filled by ReadChildren through getFeaturesComponents and then copied into the record buffer
     * by execute.
     */
    private String bufferFeaturesComponents = "";
    /**
     * Chooses the line terminator each time execute runs: true gives "\r\n", false gives "\r".
     */
    private boolean windowsStyleFile = true;

    /**
     * Set at the start of each recording run, so helper methods called outside execute before any
     * run end their lines with "".
     */
    private String enter = "";

        public void execute( WizardBeanEvent event )
	{
            // Everything below, including the writing of the file and the summary message, happens
            // only inside this branch.
            if( record.length() > 0 ) {
                WizardBean mywizard = getWizardTree().findWizardBean( "advancedlogfilelocationuserinputpanel" );
                UserInputPanel userInputPanelAdvancedLogFileLocationUserInputPanel = ( UserInputPanel )mywizard;
                int fieldNumAdvancedLogFileLocationUserInputPanel = userInputPanelAdvancedLogFileLocationUserInputPanel.getFields().length;
                UserInputField[] userInputFieldAdvancedLogFileLocationUserInputPanel = new UserInputField[fieldNumAdvancedLogFileLocationUserInputPanel];
                userInputFieldAdvancedLogFileLocationUserInputPanel = userInputPanelAdvancedLogFileLocationUserInputPanel.getFields();
                // Field index 1 of the location panel holds the directory that the record file is
                // created in.
                String advancedLogFileLocation = userInputFieldAdvancedLogFileLocationUserInputPanel[1].getValue();

            // For example, with windowsStyleFile false a setup type line ends in "\r" alone.
            if( windowsStyleFile == true )
                enter = "\r\n";
            else
                enter = "\r";
            // Cleared before getFeaturesComponents appends to it, so a second run does not repeat
            // the feature lines of the first.
            bufferFeaturesComponents = "";
  				
                // The header is followed by one empty line, as the footer is preceded by one.
                String buffer = "/***** record file begin *****/" + enter + "" + enter + "";

                // Each setup type panel is optional and adds one line only when it is in the
                // wizard tree. A bean that is present but is not a SetupTypePanelBellano throws
                // ClassCastException.
                mywizard = getWizardTree().findWizardBean( "addrepair" );
                if( mywizard != null )
                {
                        SetupTypePanelBellano SetupPanelBellano = ( SetupTypePanelBellano )mywizard;
                        String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();
                        buffer = buffer + "beanId:addrepair.selectedSetupTypeId=" + SelectedOption + "" + enter + "";
                }

                mywizard = getWizardTree().findWizardBean( "licensesetuptypepanelgraphisoft" );
                if( mywizard != null )
                {
                        SetupTypePanelBellano SetupPanelBellano = ( SetupTypePanelBellano )mywizard;
                        String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();
                        buffer = buffer + "beanId:licensesetuptypepanelgraphisoft.selectedSetupTypeId=" + SelectedOption + "" + enter + "";
                }

                mywizard = getWizardTree().findWizardBean( "needbackuprepair" );
                if( mywizard != null )
                {
                        SetupTypePanelBellano SetupPanelBellano = ( SetupTypePanelBellano )mywizard;
                        String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();
                        buffer = buffer + "beanId:needbackuprepair.selectedSetupTypeId=" + SelectedOption + "" + enter + "";
                }

                mywizard = getWizardTree().findWizardBean( "updatefresh" );
                if( mywizard != null )
                {
                        SetupTypePanelBellano SetupPanelBellano = ( SetupTypePanelBellano )mywizard;
                        String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();
                        buffer = buffer + "beanId:updatefresh.selectedSetupTypeId=" + SelectedOption + "" + enter + "";
                }

                mywizard = getWizardTree().findWizardBean( "needbackupupdate" );
                if( mywizard != null )
                {
                        SetupTypePanelBellano SetupPanelBellano = ( SetupTypePanelBellano )mywizard;
                        String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();
                        buffer = buffer + "beanId:needbackupupdate.selectedSetupTypeId=" + SelectedOption + "" + enter + "";
                }

                mywizard = getWizardTree().findWizardBean( "options" );
                if( mywizard != null )
                {
                        SetupTypePanelBellano SetupPanelBellano = ( SetupTypePanelBellano )mywizard;
                        String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();
                        buffer = buffer + "beanId:options.selectedSetupTypeId=" + SelectedOption + "" + enter + "";
                }

                //installLocation
                buffer = buffer + resolveString( "absoluteInstallLocation=$P(absoluteInstallLocation)" + enter + "" );

                //setupTypes
                mywizard = getWizardTree().findWizardBean( "setupTypes" );
                // Same pattern as the panels above, placed after the install location line so the
                // file keeps this order.
                if( mywizard != null )
                {
                        SetupTypePanelBellano SetupPanelBellano = ( SetupTypePanelBellano )mywizard;
                        String SelectedOption = SetupPanelBellano.getSelectedSetupTypeId();
                        buffer = buffer + "beanId:setupTypes.selectedSetupTypeId=" + SelectedOption + "" + enter + "";
                }

                //features, components
                getFeaturesComponents();
                // The feature and component lines are inserted here, between the setup type and
                // the start menu destination.
                buffer = buffer + bufferFeaturesComponents;

                //startMenuDestination
                mywizard = getWizardTree().findWizardBean( "startmenudestinationgraphisoft" );
                // The line is written only when this panel exists in the wizard tree.
                if( mywizard != null )
                {
                        StartMenuDestinationBellano startMenuDestinationBellano = ( StartMenuDestinationBellano )mywizard;    
                        String startMenuDetination = startMenuDestinationBellano.getStartMenuDestination();
                        buffer = buffer + "startMenuDestination=" + startMenuDetination + "" + enter + "";
                }

                //userName, companyName
                mywizard = getWizardTree().findWizardBean( "plotmakerpersonalizationuserpanel" );
                if( mywizard != null )
                {
                        UserInputPanel userInputPanel = ( UserInputPanel )mywizard;
                        String userName = "";
                        String companyName = "";
                        int fieldNum = userInputPanel.getFields().length;
                        UserInputField[] userInputField = new UserInputField[fieldNum];
                        userInputField = userInputPanel.getFields();
                        // Fields are matched by name, not by position. A missing field leaves its
                        // value "" while both lines are still written, and if a name repeats, the
                        // last field wins.
                        for( int i=0; i < fieldNum; i++ )
                        {
                                if( userInputField[i].getName().compareTo( "userNameEdit" ) == 0 )
                                {
                                        userName = userInputField[i].getValue();
                                }
                                else if( userInputField[i].getName().compareTo( "companyNameEdit" ) == 0 )
                                {
                                        companyName = userInputField[i].getValue();
                                }
                        }
                        buffer = buffer + "beanId:plotmakerpersonalizationuserpanel.userName=" + userName + "" + enter + "";
                        buffer = buffer + "beanId:plotmakerpersonalizationuserpanel.companyName=" + companyName + "" + enter + "";
                }

                //totalSize
                String totalSize = getTotalSize();
                // The size is the decimal text of a long, so for 1048576 this adds
                // "totalSize=1048576".
                if( totalSize.length() > 0 )
                    buffer = buffer + "totalSize=" + totalSize + enter;

                //shortcuts
                String shortcuts = getShortcuts();
                if( shortcuts.length() > 0 )
                    buffer = buffer + shortcuts;

                //work environment panels
                String workEnvironmentPanels = getWorkEnvironmentPanels();
                if( workEnvironmentPanels.length() > 0 )
                    buffer = buffer + workEnvironmentPanels;

                //default libraries
                String defaultLibraries = getDefaultLibraries();
                if( defaultLibraries.length() > 0 )
                    buffer = buffer + defaultLibraries;

                //translatorListXml
                String translatorListXml = getTranslatorListXml();
                if( translatorListXml.length() > 0 )
                    buffer = buffer + translatorListXml;

                //translators
                String translators = getTranslators();
                if( translators.length() > 0 )
                    buffer = buffer + translators;

                //WEUpdateInfoPanel
                mywizard = getWizardTree().findWizardBean( "WEUpdateInfoPanel" );
                if( mywizard != null )
                {
                        GSUserInputPanel gsUserInputPanel = ( GSUserInputPanel )mywizard;    
                        UserInputField[] uif = gsUserInputPanel.getFields();
                        // Field index 1 of this panel holds the answer that is recorded.
                        String SelectedAnswer =  uif[1].getValue();
                        buffer = buffer + "beanId:WEUpdateInfoPanel.selectedAnswer=" + SelectedAnswer + "" + enter + "";
                }

                //buffer end
                buffer = buffer + "" + enter + "/***** record file end *****/" + enter + "";

                // The summary panel's field 0 receives the message about the outcome, whether or
                // not the write succeeds.
                mywizard = getWizardTree().findWizardBean( "advancedlogfilesummaryuserinputpanel" );
                UserInputPanel userInputPanel = ( UserInputPanel )mywizard;
                int fieldNum = userInputPanel.getFields().length;
                UserInputField[] userInputField = new UserInputField[fieldNum];
                userInputField = userInputPanel.getFields();
                // on Mac OS X, we may have to convert the path
                String platformSpecificAdvancedLogFileLocation = advancedLogFileLocation;
                // Only the text shown to the user uses the converted path; the file below is
                // written with the original path. If the Mac service can't be obtained, the
                // message shows the path unconverted.
                if ( OS.isMacOSX() )
                {
                    platformSpecificAdvancedLogFileLocation = toHfsStylePath( platformSpecificAdvancedLogFileLocation );
                }

                try{
                    // Create file 
                    File dest = new File( advancedLogFileLocation + "/" + resolveString( "$L(GR_Strings, AdvancedLogFile.name)" ) );
                    // Opening creates the file or truncates an existing one, and it throws an
                    // IOException if the directory cannot be written.
                    FileOutputStream out = new FileOutputStream( dest );
                    try{
                    // UTF-8, the charset the replay beans read it in.
                    byte[] bytes = buffer.getBytes( "UTF8" );
                    out.write( bytes, 0, bytes.length );
                    } finally {
                        // Closing in finally releases the stream even when write throws; that
                        // exception then reaches the catch below.
                        out.close();
                    }
                    
                    // The localized success text gets the display path as its argument.
                    userInputField[0].setValue( resolveString( "$L(GR_Strings, AdvancedLogFileSummaryUserInputPanel.text, " + platformSpecificAdvancedLogFileLocation + ")" ) );
                } catch( IOException ex ){
                    // Any IOException from opening, writing or closing leads here instead of to
                    // the success text.
                    userInputField[0].setValue( resolveString( "$L(GR_Strings, AdvancedLogFileSummaryUserInputPanel.failText, " + platformSpecificAdvancedLogFileLocation + ")" ) );
                }
            }
        }

        /**
         * Returns the path unconverted, and logs the error, when the Mac file utils service is
         * unavailable.
         */
        private String toHfsStylePath( String path )
        {
            // Stays null when the lookup throws, which selects the unconverted return below.
            GSMacFileUtilsService mfService = null;
            try{
                    // Looked up on every call; build registers this service only when
                    // OS.isMacOSX() holds, and execute calls this method only in that case.
                    mfService = ( GSMacFileUtilsService ) GSServiceManager.getServiceManager().
                    getService( GSMacFileUtilsService.class.getName(), this );
            } catch( GSServiceException gssex ) {
                logEvent( this, "err", gssex );
            }
            if( mfService != null )
                return mfService.toHfsStylePath( path );
            else
                return path;
        }

    /**
     * Walks the whole product tree from its root into bufferFeaturesComponents. A ServiceException
     * while getting the service or the tree ends the walk silently, with no lines added.
     */
    public void getFeaturesComponents()
        {
            try{
                    ProductService ps = ( ProductService )getService( "productService" );
                    ProductTree t = ps.getSoftwareObjectTree( "/product.xml", null );
                    ProductBean root = t.getRoot();
                    ReadChildren( ps, t, root );
            }
            catch( ServiceException e )
            {
            }
        }
	
        /**
         * Depth-first, parent before children. Features add a visible line and an active line;
         * components add only an active line. Every child is descended into whatever its type. A
         * ServiceException is logged and leaves out only the line of the property that failed.
         */
        public void ReadChildren( ProductService ps, ProductTree t, ProductBean root )
        {
            // Child count and children are read from the tree t, so the walk follows its
            // structure. For a feature F holding a component C, it yields "beanId:F.visible=True",
            // "beanId:F.active=True" and "beanId:C.active=False" when C is inactive.
            int c = t.getChildCount( root );
            ProductBean b;
            for( int i = 0; i < c; i++ )
            {
                    b = t.getChild( root, i );
                    if( ( b instanceof ProductFeature ) || ( b instanceof ProductComponent ) )
                    {
                            String beanId = b.getBeanId();                   
                            if( b instanceof ProductFeature )
                            {
                                    try
                                    {
                                            // The property value is cast to Boolean and unboxed in
                                            // the test below.
                                            Boolean Visible = ( Boolean )ps.getProductBeanProperty( "/product.xml", beanId, "visible" );
                                            if( Visible )
                                            {
                                                    bufferFeaturesComponents = bufferFeaturesComponents + "beanId:" + beanId + ".visible=True" + enter + "";
                                            }
                                            else
                                            {
                                                    bufferFeaturesComponents = bufferFeaturesComponents + "beanId:" + beanId + ".visible=False" + enter + "";
                                            }
                                    }
                                    catch( ServiceException e )
                                    {
                                            logEvent( this, "err", e );
                                    }
                            }
                            try
                            {
                                    Boolean Active = ( Boolean )ps.getProductBeanProperty( "/product.xml", beanId, "active" );   
                                    if( Active )
                                    {
                                            bufferFeaturesComponents = bufferFeaturesComponents + "beanId:" + beanId + ".active=True" + enter + "";
                                    }
                                    else
                                    {   
                                            bufferFeaturesComponents = bufferFeaturesComponents + "beanId:" + beanId + ".active=False" + enter + "";
                                    }
                            }
                            catch( ServiceException e )
                            {
                                    logEvent( this, "err", e );
                            }
                    }
                    // The recursion also covers children that are neither features nor components,
                    // so features below other beans are still found.
                    ReadChildren( ps, t, b );
            }
    }

    /**
     * Reports the total size that the install preview action computed before installing; that bean
     * must be in the wizard tree.
     */
    public String getTotalSize()
    {
        WizardBean mywizard = getWizardTree().findWizardBean( "setinstallpreviewtextwizardaction" );
        SetInstallPreviewTextWizardAction setInstallPreviewTextWizardAction = ( SetInstallPreviewTextWizardAction )mywizard;
        long Size = setInstallPreviewTextWizardAction.getTotalSizeBeforeInstall();
        return String.valueOf( Size );
    }

    /**
     * Emits one line per shortcut, such as "shortcutId:s1.selected=True" for a selected shortcut
     * with id s1. An empty shortcut array gives "", which execute skips.
     */
    public String getShortcuts()
    {
        WizardBean mywizard = getWizardTree().findWizardBean( "shortcutpanelgraphisoft" );
        ShortcutPanelBellano shortcutPanelBellano = ( ShortcutPanelBellano )mywizard;
        ShortcutBellano[] shortcuts = shortcutPanelBellano.getShortcuts();
        String buffer = "";
        int length = shortcuts.length;
        for( int i=0; i < length; i++ )
        {
            buffer = buffer + "shortcutId:" + shortcuts[i].getId() + ".selected=";
            if( shortcuts[i].isSelected() )
                buffer = buffer + "True";
            else
                buffer = buffer + "False";
            buffer = buffer + enter;
        }
        return buffer;
    }

    /**
     * Each of the two panels, when present, adds an active line followed by the value of its field
     * 1. If neither is present, the result is "".
     */
    public String getWorkEnvironmentPanels()
    {
        String buffer = "";

        WizardBean mywizard= getWizardTree().findWizardBean( "workenvironmentarchicaduserinputpanel" );
        if( mywizard != null )
        {
            WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = ( WorkEnvironmentUserInputPanel )mywizard;
            buffer = buffer + "beanId:workenvironmentarchicaduserinputpanel.active=" + ( workEnvironmentUserInputPanel.isActive() ? "True" : "False" ) + enter;
            int fieldNum = workEnvironmentUserInputPanel.getFields().length;
            UserInputField[] userInputField = new UserInputField[fieldNum];
            userInputField = workEnvironmentUserInputPanel.getFields();
            buffer = buffer + "beanId:workenvironmentarchicaduserinputpanel.comboWorkEnvironments=" + userInputField[1].getValue() + enter;
        }

        mywizard = getWizardTree().findWizardBean( "workenvironmentplotmakeruserinputpanel" );
        if( mywizard != null )
        {
            WorkEnvironmentUserInputPanel workEnvironmentUserInputPanel = ( WorkEnvironmentUserInputPanel )mywizard;
            buffer = buffer + "beanId:workenvironmentplotmakeruserinputpanel.active=" + ( workEnvironmentUserInputPanel.isActive() ? "True" : "False" ) + enter;
            int fieldNum = workEnvironmentUserInputPanel.getFields().length;
            UserInputField[] userInputField = new UserInputField[fieldNum];
            userInputField = workEnvironmentUserInputPanel.getFields();
            buffer = buffer + "beanId:workenvironmentplotmakeruserinputpanel.comboWorkEnvironments=" + userInputField[1].getValue() + enter;
        }
        return buffer;
    }

    /**
     * When present, the panel adds its active state and the value of its field 0; otherwise the
     * result is "".
     */
    public String getDefaultLibraries()
    {
        String buffer = "";

        WizardBean mywizard= getWizardTree().findWizardBean( "defaultlibraryuserinputpanel" );
        if( mywizard != null )
        {
            UserInputPanelBellano userInputPanelBellano = ( UserInputPanelBellano )mywizard;
            buffer = buffer + "beanId:defaultlibraryuserinputpanel.active=" + ( userInputPanelBellano.isActive() ? "True" : "False" ) + enter;
            int fieldNum = userInputPanelBellano.getFields().length;
            UserInputField[] userInputField = new UserInputField[fieldNum];
            userInputField = userInputPanelBellano.getFields();
            buffer = buffer + "beanId:defaultlibraryuserinputpanel.checkDefaultLibrary=" + userInputField[0].getValue() + enter;
        }

        return buffer;
    }

    /**
     * Same shape as getDefaultLibraries: an active line, then field 0 recorded as
     * checkDXFTranslatorLocations.
     */
    public String getTranslatorListXml()
    {
        String buffer = "";

        WizardBean mywizard = getWizardTree().findWizardBean( "translatorlistxmluserinputpanel" );
        if( mywizard != null )
        {
            UserInputPanelBellano userInputPanelBellano = ( UserInputPanelBellano )mywizard;
            buffer = buffer + "beanId:translatorlistxmluserinputpanel.active=" + ( userInputPanelBellano.isActive() ? "True" : "False" ) + enter;
            int fieldNum = userInputPanelBellano.getFields().length;
            UserInputField[] userInputField = new UserInputField[fieldNum];
            userInputField = userInputPanelBellano.getFields();
            buffer = buffer + "beanId:translatorlistxmluserinputpanel.checkDXFTranslatorLocations=" + userInputField[0].getValue() + enter;
        }
        
        return buffer;
    }

    /**
     * Same shape again, with field 0 recorded as checkDXFTranslators.
     */
    public String getTranslators()
    {
        String buffer = "";

        WizardBean mywizard = getWizardTree().findWizardBean( "translatorsuserinputpanel" );
        if( mywizard != null )
        {
            UserInputPanelBellano userInputPanelBellano = ( UserInputPanelBellano )mywizard;
            buffer = buffer + "beanId:translatorsuserinputpanel.active=" + ( userInputPanelBellano.isActive() ? "True" : "False" ) + enter;
            int fieldNum = userInputPanelBellano.getFields().length;
            UserInputField[] userInputField = new UserInputField[fieldNum];
            userInputField = userInputPanelBellano.getFields();
            buffer = buffer + "beanId:translatorsuserinputpanel.checkDXFTranslators=" + userInputField[0].getValue() + enter;
        }

        return buffer;
    }
	
	/**
	 * Declares what execute needs at run time: both services, the GR_Strings bundle used for the
	 * file name and messages, and the service manager and OS classes.
	 */
	public void build(WizardBuilderSupport support)
	{
            support.putRequiredService( "productService" );
            support.putRequiredService( "fileService" );

            // try load resources
            try{
                    // An IOException here or from the next bundle skips everything after it in
                    // this block, including putting the classes and the Mac service.
                    support.putResourceBundles( "GR_Strings" );
                  // for the services...
                  support.putResourceBundles("com.installshield.product.i18n.ProductResources");

                    // put internal classes
                    GSServiceManager.putClasses( support );
                    support.putClass( OS.class.getName() );
                    // Evaluated on the machine running build, which decides whether the Mac file
                    // utils service is packaged.
                    if ( OS.isMacOSX() )
                    {
                        // MAC OS X methods will be called
                        // put the MacFileUtils service
                        try{
                            GSServiceManager.getServiceManager().putService( GSMacFileUtilsService.class.getName(), this, support );
                        } catch( GSServiceException gssex ) {
                            logEvent( this, "err", gssex );
                        }
                    }
            }catch( IOException ioex ){
                    logEvent( this, "err", ioex );
            }
	}
	
	/**
	 * Read at the start of the next recording run, when enter is chosen.
	 */
	public void setWindowsStyleFile( boolean windowsStyleFile )
	{
		this.windowsStyleFile = windowsStyleFile;
	}
	
	public boolean isWindowsStyleFile()
	{
		return windowsStyleFile;
	}

	/**
	 * Any non-empty value makes the next execute write the record file.
	 */
	public void setRecord( String record )
	{
		this.record = record;
	}	

	public String getRecord()
	{
		return record;
	}
	
        public void setPlay( String play )
	{
		this.play = play;
	}	

	public String getPlay()
	{
		return play;
	}
	
    }
