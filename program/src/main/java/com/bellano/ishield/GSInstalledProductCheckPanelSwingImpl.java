/*
 * Swing page of an installer wizard that checks the product already found on disk against the
 * minimum and hotfix versions, then offers the user a choice of what to do next. On the first
 * entering call the code picks a status code from version comparisons and from which wizard beans
 * are present. setProductStatus turns that code into a description, up to three option texts and
 * the action codes kept in m_action1 to m_action3. getSelectedAction maps the current selection
 * back to one of those codes, and exiting hands it to the panel bean. initialize must run before
 * entering, because setProductStatus writes into the components it creates. When the Finish option
 * is active, the frame's window listener is swapped so that closing the window ends the wizard.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacAuthenticationService;
import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.ishield.services.GSMacPropertyList;
import com.bellano.ishield.services.GSMacPropertyListService;
import com.bellano.ishield.services.GSMacUtilsService;
import com.bellano.swing.JMultiLineCheckBox;
import com.bellano.swing.JMultiLineRadioButton;
import com.bellano.swing.MultiLineRadioButtonGroup;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.MnemonicString;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.Spacing;
import com.installshield.wizard.platform.win32.Win32Service;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.swing.SwingText;
import com.installshield.wizard.swing.SwingWizardUI;
import com.sun.xml.parser.Parser;
import com.sun.xml.parser.Resolver;
import com.sun.xml.tree.XmlDocumentBuilder;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class listens to its own option buttons and browse button, to its own show and hide events,
 * and to the wizard frame's window events. setWindowListener installs it on the frame in place of
 * the wizard UI's own listener.
 */
public class GSInstalledProductCheckPanelSwingImpl extends GSDefaultSwingWizardPanelImpl implements ActionListener, WindowListener, ComponentListener
{
	/**
	 * Status codes handed to setProductStatus and also stored on the panel bean. Each code picks
	 * one case of the switch there. They are distinct values from 1 to 10, and only
	 * FOUNDBUTOLDERBUILDNUMBER is public.
	 */
	private static final int PRODUCTSTATUS_NOTFOUND = 1;
	private static final int PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE = 2;
	private static final int PRODUCTSTATUS_FOUNDBUTOLDER = 3;
	private static final int PRODUCTSTATUS_FOUNDBUTHOTFIXED = 4;
	private static final int PRODUCTSTATUS_FOUNDBUTNEWER = 5;
	private static final int PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND = 6;
	private static final int PRODUCTSTATUS_FOUNDBUTHOTFIXEDBUTOLDADDON = 7;
	private static final int PRODUCTSTATUS_NOTFOUNDSEPARATED = 8;
	private static final int PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE = 9;
	public static final int PRODUCTSTATUS_FOUNDBUTOLDERBUILDNUMBER = 10;
	
	/**
	 * Action codes that setProductStatus stores in m_action1 to m_action3 and that
	 * getSelectedAction returns. A return of 0 means no option matched.
	 */
	private static final int ACTION_FINISH = 1;
	private static final int ACTION_APPLY_HOTFIX = 2;
	private static final int ACTION_CHOOSE_ANOTHER = 3;
	private static final int ACTION_DO_NOT_UPDATE = 4;

	/**
	 * First option. It is a member of the button group, and it is hidden in the layouts that use
	 * the check box.
	 */
	private JMultiLineRadioButton m_jRadioButton1;
	/**
	 * Second option as a radio button. setProductStatus hides it in the layouts where m_jCheckBox2
	 * carries the second option instead.
	 */
	private JMultiLineRadioButton m_jRadioButton2;	
	/**
	 * Alternative second option. It is not in the radio group, so ticking it leaves
	 * m_jRadioButton3's selection untouched, and getSelectedAction reads the tick first.
	 */
	private JMultiLineCheckBox m_jCheckBox2;
	/**
	 * Created only when isShowDoNotUpdateOption is true and null otherwise, so every use is
	 * guarded by that same flag.
	 */
	private JTextField m_jDestinationTextField;
	private JButton m_jBrowseButton;
    /**
     * Third option. It exists under the same condition as the text field and the browse button.
     */
    private JMultiLineRadioButton m_jRadioButton3;
	/**
	 * Always created so that setProductStatus can write into it. For the separated-not-found
	 * status it is filled and made visible even if it started hidden.
	 */
	private SwingText m_TextWarning;

	/**
	 * Actions the three options stand for under the current status. setProductStatus rewrites them
	 * and getSelectedAction reads them. m_action3 is only assigned when a do-not-update option
	 * exists.
	 */
	private int m_action1;
	private int m_action2;
	private int m_action3;

	/**
	 * Set at the end of the first entering call, so that status detection and preselection run
	 * only once. Later entries keep whatever the user picked.
	 */
	private boolean m_init = false;
	/**
	 * Set by entering when the IFC hotfix bean is present. It makes setFinishButtonEnabled relabel
	 * the cancel button.
	 */
	private boolean m_FinishAsQuit = false;
	/**
	 * Cancel button text captured in entering before any relabelling, so that
	 * setFinishButtonEnabled can put it back when Finish is disabled.
	 */
	private String m_CancelButtonOriginalText;
	
	/**
	 * Runs at wizard build time to register the classes and resource bundles this page needs at
	 * run time. An IOException from any registration is logged, and the registrations after it in
	 * the try block are skipped.
	 */
	public void build(WizardBuilderSupport builder)
	{
        super.build(builder);
        		
        try
        {
        	builder.putClass( GSDefaultSwingWizardPanelImpl.class.getName() );
	        builder.putClass(JMultiLineCheckBox.class.getName());
        	builder.putClass(JMultiLineRadioButton.class.getName());
        	builder.putClass(MultiLineRadioButtonGroup.class.getName());
        	builder.putClass(OS.class.getName());
        	builder.putResourceBundles("GR_Strings");
    		builder.putResourceBundles("com.installshield.product.i18n.ProductResources");
    		
    		// Registers the service manager's classes with the builder, so that the service
    		// lookups later in this class can be served at run time.
    		GSServiceManager.putClasses(builder);
        	
			// mac init
            if(OS.isMacOSX())
			{
            	try
			    {
            		// On macOS the file-utils service is requested with the builder so that it is
            		// prepared at build time. A lookup failure is only logged and does not stop
            		// the build.
            		GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel(), builder);
            	}
            	catch(GSServiceException gssex ) 
    			{
    				logEvent( this, "err", gssex );
    			}
			}
        }
        catch (IOException ioex)
        {
            logEvent(this, "err", ioex);
        }
    }

	/**
	 * Creates the option components and stacks them in a single column. Their texts stay empty
	 * until setProductStatus fills them during entering.
	 */
	public void initialize(WizardBeanEvent event)
    {
        super.initialize(event);
        
        m_jRadioButton1 = new JMultiLineRadioButton();
        m_jRadioButton1.addActionListener(this);
        m_jRadioButton2 = new JMultiLineRadioButton();
        m_jRadioButton2.addActionListener(this);
        m_jCheckBox2 = new JMultiLineCheckBox();
        m_jCheckBox2.addActionListener(this);
        
        
        // The text field, the browse button and the third option are built only under this flag.
        // Every later access checks the same flag, so these guards must change together.
        if( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
        {
	        m_jDestinationTextField = new JTextField();
	    
	 		m_jBrowseButton = new JButton();
	 		m_jBrowseButton.addActionListener(this);
	 		m_jBrowseButton.getAccessibleContext().setAccessibleName(
				LocalizedStringResolver.resolve(
					"com.installshield.product.i18n.ProductResources", 
					"DestinationPanelSwingImpl.browse"));
		 			
		 	// MnemonicString splits the resolved browse label into display text and an optional
		 	// mnemonic marker. The two spaces on each side only widen the button.
		 	MnemonicString mnemonic = new MnemonicString(
		 	resolveString("$L(com.installshield.wizard.i18n.WizardResources,browseWithMn)"));
		 		
		 	m_jBrowseButton.setText("  " + mnemonic.toString() + "  ");
		 	
		 	if (mnemonic.isMnemonicSpecified())
		 	{
		 		m_jBrowseButton.setMnemonic(mnemonic.getMnemonicChar());
		 	}
		 	else
		 	{
		 		// A mnemonic of 0 leaves the browse button with no keyboard shortcut when the
		 		// label specifies none.
		 		m_jBrowseButton.setMnemonic(0);
		 	}
            
            m_jRadioButton3 = new JMultiLineRadioButton(); 
    		m_jRadioButton3.addActionListener(this);
        }
        
        // With the warning option on, the text is left empty when IsOnlyArchiCADFound is true and
        // holds the localized warning otherwise. With the option off, an empty hidden text is
        // still made because setProductStatus may fill and show it later.
        if( ((GSInstalledProductCheckPanel)getPanel()).isShowWarningNextBIMServerAndManagerPanels() )
        {
        	if( IsOnlyArchiCADFound() )
        		m_TextWarning = new SwingText("");
        	else 
        		m_TextWarning = new SwingText( resolveString("$L(GR_Strings, GSInstalledProductCheckPanel.warningNextBIMServerAndManagerPanels)"));	
        }
        else
        {
        	m_TextWarning = new SwingText("");
    		m_TextWarning.setVisible(false);
        }

        // ColumnLayout stacks the added components top to bottom. The 6-pixel spacers separate the
        // options.
        getContentPane().setLayout(new ColumnLayout());

        getContentPane().add(Spacing.createVerticalSpacing(6));
        getContentPane().add(m_jRadioButton1, ColumnConstraints.createHorizontalFill());
        getContentPane().add(Spacing.createVerticalSpacing(6));
        getContentPane().add(m_jRadioButton2, ColumnConstraints.createHorizontalFill());
        getContentPane().add(Spacing.createVerticalSpacing(6));
        getContentPane().add(m_jCheckBox2, ColumnConstraints.createHorizontalFill());
        
        if( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
        {
	        // The 20-pixel empty left border indents the text field under the options.
	        // BorderLayout.NORTH keeps the field at its preferred height.
	        JPanel jPanelDestinationTextField = new JPanel();
	        jPanelDestinationTextField.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));
	        jPanelDestinationTextField.setLayout(new BorderLayout());
	        jPanelDestinationTextField.add(m_jDestinationTextField, BorderLayout.NORTH);
	        getContentPane().add(Spacing.createVerticalSpacing(6));
	        getContentPane().add(jPanelDestinationTextField, ColumnConstraints.createHorizontalFill());
	        getContentPane().add(Spacing.createVerticalSpacing(6));
	        getContentPane().add(m_jBrowseButton, ColumnConstraints.createRightAlign());
	        getContentPane().add(Spacing.createVerticalSpacing(6));
            getContentPane().add(m_jRadioButton3, ColumnConstraints.createHorizontalFill());
        }
        
        // The gap above the warning text is 40 pixels when the warning is enabled and 90 pixels
        // otherwise.
        if( ((GSInstalledProductCheckPanel)getPanel()).isShowWarningNextBIMServerAndManagerPanels() )
        {
        	getContentPane().add(Spacing.createVerticalSpacing(40));
        	getContentPane().add(m_TextWarning, ColumnConstraints.createHorizontalFill());
        }
        else
        {
        	getContentPane().add(Spacing.createVerticalSpacing(90));
        	getContentPane().add(m_TextWarning, ColumnConstraints.createHorizontalFill());
        }
                
        // Grouping the radio buttons lets only one of them be selected at a time. The check box is
        // not added, so it toggles on its own.
        MultiLineRadioButtonGroup bg = new MultiLineRadioButtonGroup();
        bg.add(m_jRadioButton1);
        bg.add(m_jRadioButton2);
        
        if( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
        {
        	bg.add(m_jRadioButton3);
        }
        
        // Show and hide events are only needed when the Finish and Next logic of
        // setNavigationStatus applies, which is when there is no do-not-update option.
        if(!((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
        	this.addComponentListener(this);
    }

	/**
	 * Returns true only when all three finder beans exist, the product from the package finder is
	 * present and hotfixable, the server finder reports FOUNDSTATUS_NOTFOUND, and the manager
	 * finder found no product. Any missing finder bean gives false.
	 */
	private boolean IsOnlyArchiCADFound()
	{
		// ONLY ARCHICAD FOUND - ELSE FALSE
		WizardBean wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("graphisoftinstalledarchicadpackagefinderaction");
		// Each missing finder bean ends the check with false before any cast is done.
		if(wizardBean == null)
			return false;
		
		GSInstalledArchiCADPackageFinderAction gsInstalledArchiCADPackageFinderAction = (GSInstalledArchiCADPackageFinderAction) wizardBean;
		
		wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
		
		if(wizardBean == null)
			return false;
		// Stays false when the package finder has no product or the check panel bean cannot be
		// found. In either case the final condition fails.
		boolean archiCADHotfixable = false;
		if(gsInstalledArchiCADPackageFinderAction.getProduct() != null)
		{
			// The versions come from the bean found by id, which need not be the panel this object
			// belongs to.
			WizardBean wizardBeanPanel = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("gsinstalledproductcheckpanel");
			if(wizardBeanPanel != null)
			{
				GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBeanPanel;
				
				GSProductVersion verMinimum = gsInstalledProductCheckPanel.getMinimumProductVersion();
				GSProductVersion verHotfix = gsInstalledProductCheckPanel.getHotfixProductVersion();
				
				GSProductVersion verFound = gsInstalledArchiCADPackageFinderAction.getProduct().getProductVersion();
				
				GSProductVersionComparator comparator = new GSProductVersionComparator();
				int cmpResultMinimum = comparator.compare(verFound, verMinimum);
				int cmpResultHotfix = comparator.compare(verFound, verHotfix);
							
				WizardBean applyHotfixToSelf = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("applyhotfixtoself");
		
				// Same order of tests as entering: below the minimum wins first, then equality
				// with the hotfix version, then newer, and anything else counts as hotfixable. For
				// example, found 1.5 with minimum 1.0 and hotfix 2.0 lands in the last branch and
				// gives true.
				if (cmpResultMinimum < 0) // too old
				{
					archiCADHotfixable = false;
				}
				else if (cmpResultHotfix == 0 && applyHotfixToSelf == null) // hotfixed => check addons
				{
					// Here an old add-on counts as still hotfixable. foundOldAddOn is given no
					// logger, and it returns false when the version-check bean is absent, which
					// makes this result false.
					if(!foundOldAddOn(verMinimum.getBuildNumber(), null, gsInstalledArchiCADPackageFinderAction.getProduct()))
					{
						archiCADHotfixable = false;
					}
					else
					{
						archiCADHotfixable = true;
					}
				}
				else if (cmpResultHotfix > 0) // newer than hotfix
				{
					archiCADHotfixable = false;
				}
				else // hotfixable
				{
					archiCADHotfixable = true;
				}
			}
		}
			
		// The server finder bean found earlier is only cast here, once the version check is done.
		GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction) wizardBean;
		
		wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("graphisoftinstalledbimservermanagerpackagefinderaction");
		
		if(wizardBean == null)
			return false;
		
		GSInstalledBIMServerManagerPackageFinderAction gsInstalledBIMServerManagerPackageFinderAction = (GSInstalledBIMServerManagerPackageFinderAction) wizardBean;
		
		// All four conditions must hold together. A missing manager bean has already returned
		// false above.
		if(gsInstalledArchiCADPackageFinderAction.getProduct() != null && archiCADHotfixable && gsInstalledBIMServerFinderAction.getFoundStatus() == GSInstalledBIMServerFinderAction.FOUNDSTATUS_NOTFOUND && gsInstalledBIMServerManagerPackageFinderAction.getProduct() == null) 
			return true;
		else
			return false;		
	}
	
	/**
	 * Returns a stream placed just after a leading UTF-8 byte-order mark when the file starts with
	 * one, and a fresh stream at the start otherwise. Files under 3 bytes are opened directly. Any
	 * exception yields null, so callers must check for it.
	 */
	private FileInputStream getFileInputStreamWithoutBom(File file)
	{
		try
		{
			if(file.length() < 3)
				return new FileInputStream(file);
			
			FileInputStream fileInputStream = new FileInputStream(file);
			
        	byte bytes[] = new byte[3];
        	// Reads the first three bytes so they can be compared with the byte-order mark.
        	fileInputStream.read(bytes, 0, 3);
        	
        	if( bytes[0] == (byte)0xef && bytes[1] == (byte)0xbb && bytes[2] == (byte)0xbf )
        	{
        		return fileInputStream;
        	}
			
        	// A FileInputStream cannot rewind, so a file without the mark is closed and reopened
        	// to read from byte 0.
        	fileInputStream.close();
        	return new FileInputStream(file);
		}		
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Reads the integer inside the single buildnumber element of an XML file whose root is
	 * productversion. For example,
	 * <productversion><buildnumber>3005</buildnumber></productversion> gives 3005. A missing path,
	 * a directory, a wrong root, zero or several buildnumber elements, empty text, or any parse or
	 * number error gives 0, so callers treat 0 as unknown.
	 */
	private int GetBuildNumber(String versionFilePath)
	{	       
		File xmlProductVersionFile = new File(versionFilePath);
        
        if(!xmlProductVersionFile.exists()) 
        	return 0;
        
        if(!xmlProductVersionFile.isFile()) 
        	return 0;
        
        // The parser feeds the document builder, and builder.getDocument afterwards returns the
        // tree built from that parse.
        XmlDocumentBuilder builder = new XmlDocumentBuilder();
        
        Parser parser = new Parser();
        builder.setParser(parser);
        
        try
        {
        	FileInputStream fileInputStream = getFileInputStreamWithoutBom(xmlProductVersionFile);        	        	
        	
        	try
        	{
        		// The input is declared as UTF-8 XML, which is why getFileInputStreamWithoutBom
        		// has already skipped any byte-order mark.
        		parser.parse(Resolver.createInputSource("text/xml", fileInputStream, true, "utf-8"));
        	}
        	finally
        	{
        		// The stream can be null because getFileInputStreamWithoutBom returns null on
        		// failure. Closing is guarded, and a close error is ignored.
        		if (fileInputStream != null)
        		{
        			try
        			{
        				fileInputStream.close();
        			}
        			catch (IOException ioex)
        			{
        			}
        		}
        	}

        	// An empty document has no root element, so it yields 0 before the root name is
        	// checked.
        	if (builder.getDocument().getDocumentElement() == null) return 0;

        	Element element = builder.getDocument().getDocumentElement();
            

		    if( ! element.getNodeName().equals("productversion") ) 
		    	return 0;
      	
        	// getNodeValue searches all descendants of the root, not only its direct children.
        	String buildNumber = getNodeValue(element, "buildnumber");
          	
        	if(buildNumber == null) return 0;
        	if(buildNumber.equals("")) return 0;
          
        	// Whitespace or non-digits inside the element make parseInt throw. The catch below
        	// turns that into 0.
        	return Integer.parseInt(buildNumber);
        }
        catch (Exception ex)
        {
        	return 0;
        }
		
	}

	/**
	 * Returns the text of the one descendant with the given tag. Zero or several matches give
	 * null, so a duplicated element is treated as absent.
	 */
	private String getNodeValue(Element parent, String tagName) throws DOMException
	{
		NodeList nodes = parent.getElementsByTagName(tagName);
	
		if (nodes.getLength() == 1)
		{
			return getElementText((Element) nodes.item(0));
		}
	
		return null;
	}
	
	/**
	 * Joins only the direct text children. Text inside nested elements and CDATA sections is
	 * skipped, so <b>12<i>x</i>34</b> gives "1234".
	 */
	private String getElementText(Element element)
	{
		NodeList childNodes = element.getChildNodes();
		StringBuffer text = new StringBuffer();
	
		for ( int i = 0; i < childNodes.getLength(); i++)
		{
			if (childNodes.item(i).getNodeType() == Node.TEXT_NODE)
			{
				text.append(childNodes.item(i).getNodeValue());
			}
		}
	
		return text.toString();
	}

	/**
	 * On the first entry, classifies the panel bean's product into a status code, applies it with
	 * setProductStatus, and stores the same code on the panel bean. The library hotfix bean
	 * selects a library-based path; otherwise the product version is compared with the minimum and
	 * hotfix versions. Later entries only refresh the button states.
	 */
	public void entering(WizardBeanEvent event)
	{
		// Returning here keeps the user's current selection when the page is re-entered with Back.
		if(m_init)
		{
			setBrowseStatus();
			if(!((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
				setNavigationStatus();
			return;
		}
		
		// The logging bean is optional, and every log call below checks it for null.
		GSLogAll gsLogAll = null;
		WizardBean wizardBean = getPanel().getWizardTree().findWizardBean("gslogall");
		if( wizardBean != null )
		{
			gsLogAll = (GSLogAll)wizardBean;
		}
		
		if( gsLogAll != null )
		{
			gsLogAll.log("GSInstalledProductCheckPanel entering (id:" + getPanel().getBeanId() + ")");
		}
		
    	GSInstalledProduct product = getProduct();
    	
        // The presence of the library hotfix bean chooses the library path. Its absence chooses
        // the general hotfix path in the else branch.
        wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("hotfixlibrarywizardaction");
			
        if( wizardBean != null )
		{
			if(product != null)
	        {
				HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;
				
				String libraryLocation;
				boolean archiCADLibraryVersionFileFound = false;
				int acLibFolderNamesNum = 0;
				 
				// The library counts as present if any listed folder holds the version file. The
				// first match stops the loop, and an empty list means not found.
				String acLibFolderNames[] = hotfixLibraryWizardAction.getAcLibFolderNames();
			 
				acLibFolderNamesNum = acLibFolderNames.length;
				
				for(int i=0; i<acLibFolderNamesNum; i++)
				{
			        libraryLocation = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
			        File archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
			        if(archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile())
			        {
			        	archiCADLibraryVersionFileFound = true;
			        	break;
			        }                            
				}

				
				// The MEP build number stays 0 when its version file is absent or unreadable.
				// Because of the guard further down, 0 disables the old-MEP test.
				int mepLibraryBuildNumber = 0;

				String mepLibraryVersionFilePath = product.getProductInstallLocation().getAbsolutePath() + File.separator + hotfixLibraryWizardAction.getMepLibFolderName() + File.separator + "MEP Library.version";				
				
				File mepLibraryVersionFile = new File(mepLibraryVersionFilePath);				
				
				if( mepLibraryVersionFile.exists() )
				{
					mepLibraryBuildNumber = GetBuildNumber(mepLibraryVersionFilePath);
					
					if( gsLogAll != null )
				    {
						gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): mep library version file found");
				    }
				}
				
				
				// Without a library version file, the page reports library-not-found unless the
				// no-shipped-version-file bean exists. In that case any listed folder existing as
				// a directory is enough to make the library hotfixable.
				if(!archiCADLibraryVersionFileFound )
				{
					if( ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction") == null )
					{
						setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
						((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
					
						if( gsLogAll != null )
						{
							gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): library not found in product in library hotfix");
					
						}
					}
					else
					{
						// The flag is reused here to mean that a library folder exists, not that a
						// version file was found.
						archiCADLibraryVersionFileFound = false;
						for(int i=0; i<acLibFolderNamesNum; i++)
						{
					        libraryLocation = product.getProductInstallLocation().getAbsolutePath() + File.separator + acLibFolderNames[i];
					        File libraryLocationFile = new File(libraryLocation);
					        if(libraryLocationFile.exists() && libraryLocationFile.isDirectory())
					        {
					        	archiCADLibraryVersionFileFound = true;
					        	break;
					        }                            
						}
						if(!archiCADLibraryVersionFileFound)
						{
							setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
							((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
						
							if( gsLogAll != null )
							{
								gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): library not found in product in library hotfix");
						
							}										
						}
						else
						{
							setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
							((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
				    		
							if( gsLogAll != null )
							{
								gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): hotfixable library found in library hotfix");
							}
						}
					}
				}
				else
				{
					// The comparator's sign decides the status: below the minimum comes first,
					// then equal to the hotfix, then above it, and anything else is hotfixable.
					GSProductVersion verMinimum = ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion();
					GSProductVersion verHotfix = ((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion();
					
					GSProductVersion verFound = product.getProductVersion();
					
					GSProductVersionComparator comparator = new GSProductVersionComparator();
					int cmpResultMinimum = comparator.compare(verFound, verMinimum);
					int cmpResultHotfix = comparator.compare(verFound, verHotfix);
					
					if (cmpResultMinimum < 0) // too old
		    		{
						setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
						((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
		
						if( gsLogAll != null )
						{			
							gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): too old library found in product in library hotfix");
						}
		    		}
		    		else if (cmpResultHotfix == 0) // hotfixed
		    		{
		    			boolean oldMEPFound = false;
		    			
		    			// Example: with a hotfix build of 3005, a MEP build of 3001 makes a
		    			// hotfixed library still count as hotfixable (FOUNDBUTOLDER). A MEP build
		    			// of 0 means no file was found, and the status stays HOTFIXED.
		    			if( mepLibraryBuildNumber != 0 && mepLibraryBuildNumber < verHotfix.getBuildNumber() )
		    			{
		    				oldMEPFound = true;
		    			}
		    			
	    				if( oldMEPFound )
	    				{
	    					setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
	    					((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
		    				
		    				if( gsLogAll != null )
		    				{
		    					gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): hotfixable library found in library hotfix");
		    				}
	    				}
	    				else
	    				{
	    					setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
	    					((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
		    				
		    				if( gsLogAll != null )
		    				{
		    					gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): hotfixed library found in library hotfix");
		    				}
	    				}
		    		}
		    		else if (cmpResultHotfix > 0) // newer than hotfix
		    		{
		    			setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
		    			((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
		    			
		    			if( gsLogAll != null )
		    			{
		    				gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): newer library than the hotfix found in library hotfix");
		    			}
		    		}
					else // hotfixable
		    		{
		    			setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
		    			((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
		    			
		    			if( gsLogAll != null )
		    			{
		    				gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): hotfixable library found in library hotfix");
		    			}
		    		}
				}
	        }
			else
	        {
	        	setProductStatus(PRODUCTSTATUS_NOTFOUND);
	        	((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_NOTFOUND);
	        	
	        	if( gsLogAll != null )
			    {
	        		gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): product not found in library hotfix");
			    }
	        }
		}
		else
		{
			// The IFC hotfix bean turns on m_FinishAsQuit and records the cancel button's current
			// text, before setFinishButtonEnabled can relabel it.
			WizardBean hotfixIFCWizardAction = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("hotfixifcwizardaction");
			
			if( hotfixIFCWizardAction != null )
			{
				m_FinishAsQuit = true;
				if( getPanel().getWizard().getUI() instanceof SwingWizardUI )
				{
					SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
					// The cancel component is cast to JButton, so the navigation controller must
					// return a JButton there.
					if( wizardUI.getNavigationController().cancel() != null )
					{
    					java.awt.Component c = wizardUI.getNavigationController().cancel();
    					javax.swing.JButton cancelButton = (javax.swing.JButton)c;
    					m_CancelButtonOriginalText = cancelButton.getText();
					}
				}
				
				if( gsLogAll != null )
	        	{
					gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): set Finish Button to Quit in IFC hotfix");
	        	}
			}
			
			// With no product, the check panel whose bean id is the manager id asks the server
			// finder bean for its status. FOUNDSTATUS_NOTFOUND gives NOTFOUND and any other status
			// gives NOTFOUNDSEPARATED. Every other panel id gives NOTFOUND.
			if(product == null)
	        {
				if(((GSInstalledProductCheckPanel)getPanel()).getBeanId().equals("gsinstalledproductcheckpanelbimservermanager"))
				{
					// bim server hotfix
					wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("gsinstalledbimserverfinderaction");
					
					if( wizardBean != null )
					{
						
						GSInstalledBIMServerFinderAction gsInstalledBIMServerFinderAction = (GSInstalledBIMServerFinderAction) wizardBean;
			        	if( gsInstalledBIMServerFinderAction.getFoundStatus() == GSInstalledBIMServerFinderAction.FOUNDSTATUS_NOTFOUND )
			        	{
				        	setProductStatus(PRODUCTSTATUS_NOTFOUND);
			        		((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_NOTFOUND);
			        		
			        		if( gsLogAll != null )
			        		{
			        			gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): BM product not found in hotfix");
			        		}
			        	}
			        	else
			        	{
			        		setProductStatus(PRODUCTSTATUS_NOTFOUNDSEPARATED);
			        		((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_NOTFOUNDSEPARATED);
			        		
			        		if( gsLogAll != null )
			        		{
			        			gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): separated BM product not found in hotfix");
			        		}
			        	}
					}
					else
					{
						setProductStatus(PRODUCTSTATUS_NOTFOUND);
		        		((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_NOTFOUND);
		        		
		        		if( gsLogAll != null )
		        		{
		        			gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): BM product not found in hotfix");
		        		}
					}
				}				
				else
				{
					setProductStatus(PRODUCTSTATUS_NOTFOUND);
	        		((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_NOTFOUND);
	        		
	        		if( gsLogAll != null )
	        		{
	        			gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): product not found in hotfix");
	        		}
				}
        	}
        	else
        	{
        		GSProductVersion verMinimum = ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion();
        		GSProductVersion verHotfix = ((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion();
        		
        		GSProductVersion verFound = product.getProductVersion();
        		
        		GSProductVersionComparator comparator = new GSProductVersionComparator();
        		int cmpResultMinimum = comparator.compare(verFound, verMinimum);
        		int cmpResultHotfix = comparator.compare(verFound, verHotfix);
        		
        		// When the apply-to-self bean exists, a version equal to the hotfix skips the
        		// hotfixed branch. The newer test then fails on a comparison of 0, so such a
        		// version ends up as hotfixable (FOUNDBUTOLDER).
        		WizardBean applyHotfixToSelf = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("applyhotfixtoself");

        		if (cmpResultMinimum < 0) // too old
        		{
        			// A version below the minimum is reported as FOUNDBUTOLDERBUILDNUMBER when the
        			// exclude-older-packages warning bean exists, and as NOTHOTFIXABLE otherwise.
        			WizardBean excludeOlderPackagesWarning = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("excludeolderpackageswarning");
        			if(excludeOlderPackagesWarning == null)
        			{
	        			setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
	        			((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
	        			
	        			if( gsLogAll != null )
	        			{
	        				gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): too old product found in hotfix");
	        			}
        			}
        			else
        			{
        				setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDERBUILDNUMBER);
	        			((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDERBUILDNUMBER);
	        			
	        			if( gsLogAll != null )
	        			{
	        				gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): too old product found in hotfix and warning about it");
	        			}
        			}
        		}
        		else if (cmpResultHotfix == 0 && applyHotfixToSelf == null) // hotfixed => check addons
        		{
        			// When the version equals the hotfix, an add-on file with a lower build number
        			// turns the hotfixed state back into an offer to apply the hotfix.
        			if(foundOldAddOn(verMinimum.getBuildNumber(), gsLogAll, product))
        			{
        				setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXEDBUTOLDADDON);
    	    			((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXEDBUTOLDADDON);
    	    			
    	    			if( gsLogAll != null )
    	    			{
    	    				gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): hotfixable (old addons) product found in hotfix");
    	    			}
        			}
        			else
        			{
	        			setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
		    			((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
		    			
		    			if( gsLogAll != null )
		    			{
		    				gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): hotfixed product found in hotfix");
		    			}
        			}
        		}
        		else if (cmpResultHotfix > 0) // newer than hotfix
        		{
        			// A version newer than the hotfix stays offerable only when the apply-to-newer
        			// bean is present.
        			WizardBean applyHotfixToNewer = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("applyhotfixtonewer");
        			if( applyHotfixToNewer != null )
        			{
        				setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE);
            			((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE);
            			
            			if( gsLogAll != null )
            			{
            				gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): newer hotfixable product found in hotfix");
            			}
        			}
        			else
        			{
        				setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
	        			((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
	        			
	        			if( gsLogAll != null )
	        			{
	        				gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): newer product than the hotfix found in hotfix");
	        			}
        			}
        		}
        		 	
        		else // hotfixable
        		{
        			setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
	    			((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
	    			
	    			if( gsLogAll != null )
	    			{
	    				gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): hotfixable product found in hotfix");
	    			}
        		}
        	}
		}        
        
        // Set only after a status has been applied, so that an early exception leaves the page to
        // classify again on the next entry.
        m_init = true;
    }
    
    /**
     * Returns true at the first product file, listed by the version-check bean and found under the
     * install folder, that has the bean's major and minor version but a lower build number.
     * Windows reads the file version through the win32 service, and macOS reads the bundle's
     * Info.plist. A missing bean, service or install folder, or no qualifying file, gives false.
     */
    private boolean foundOldAddOn(int minimumBuildNumber, GSLogAll gsLogAll, GSInstalledProduct product)
    {
    	WizardBean wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("VERSIONCHECKSECTIONWizardAction");
        if(wizardBean == null)
            return false;
        
        VersionCheckWizardAction versionCheckWizardAction = (VersionCheckWizardAction)wizardBean;
        
        String versionCheckFiles[] = versionCheckWizardAction.getFiles();
        
        Win32Service ws = null;
        
        GSMacPropertyListService pls = null;
        
        String pListFilePath = "";
        
        // The service is chosen by platform. If it cannot be obtained the method returns false, so
        // no add-on is treated as old.
        if(!OS.isMacOSX())
     	{     	
	    	try
	        {
	    		ws = (Win32Service) getPanel().getServices().getService("win32Service");
	        } 
	    	catch (ServiceException se)
	        {
	    		return false;
	        }
     	}
     	else
     	{
     		try
            {
         		pls = (GSMacPropertyListService) GSServiceManager.getServiceManager().getService(GSMacPropertyListService.NAME, getPanel());
            } 
        	catch (GSServiceException gssex)
            {
        		return false;
            }
     	}
        
        // Stops early with false when the install folder no longer exists, before the cached file
        // list for it is requested.
        if( ! (new File(product.getProductInstallLocation().getAbsolutePath()) ).exists())
        	return false;           	
    
    	// The cached listing of the install folder drops the entries matching each of the four
    	// given names, so they are never version-checked.
    	GSFileList fileList = GSFileListCache.getFileList( new File(product.getProductInstallLocation().getAbsolutePath()) )
    											.filter("_backup")
    											.filter("PreviousLP_XMLConverter")
    											.filter("Start BIM Server Control Center.app")
    											.filter("uninstaller.app");
    	
    	for(int i = 0; i < versionCheckFiles.length; i++)
    	{
    		if( gsLogAll != null)
    		{
    			gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): version check: " + versionCheckFiles[i]);
    		}
    		
    		// searchMore may return several files. A multiple-match exception counts as not found.
    		// On macOS the listed name is a bundle, so the Info.plist inside it is searched.
    		File[] f = null;

    		try
    		{
    			if(!OS.isMacOSX())
    				f = fileList.searchMore(new File(versionCheckFiles[i]));
    			else
    				f = fileList.searchMore(new File(versionCheckFiles[i] + "/Info.plist"));
    		} 
    		catch (GSFileList.MulipleMatchesException e)
    		{
    			f = null;
    		}

    		if (f != null &&  f.length > 0)
    		{    			
    			for(int j=0; j < f.length; j++)
    			{
    				if(!OS.isMacOSX())
    		     	{    					
    					String foundFilePath = f[j].getAbsolutePath();
    					
    	    			try
    	    			{
	    	    			// The file is old only if its most-significant word equals the hotfix
	    	    			// value and its least-significant word is below the bean's build
	    	    			// number. For example, version "24.1" packs to 24*0x10000+1 = 1572865;
	    	    			// a file with that value and a low word of 3000, checked against build
	    	    			// "3005", is old.
	    	    			int mostVersionOriginalFile  = ws.getFixedFileInfo(foundFilePath).getFileVersionMS(); 
	    	    			int leastVersionOriginalFile = ws.getFixedFileInfo(foundFilePath).getFileVersionLS();
	    	    			
	    	    			String versionString = versionCheckWizardAction.getVersion();
	    	    			// A version with no dot is treated as minor 0, so "24" packs to
	    	    			// 24*65536 = 1572864.
	    	    			String versionStringMinor = "0";
	    	    			int posDot = versionString.indexOf(".");
	    	    			if(posDot != -1)
	    	    			{
	    	    				versionStringMinor = versionString.substring(posDot+1);
	    	    				versionString = versionString.substring(0, posDot);
	    	    			}
	    	    			
	    	    			int mostVersionHotfixFile  = Integer.parseInt(versionString) * 0x10000 + Integer.parseInt(versionStringMinor); 
	    	    			int leastVersionHotfixFile = Integer.parseInt(versionCheckWizardAction.getBuildNumber());
	    	    			
	    	    			if(mostVersionOriginalFile != mostVersionHotfixFile || leastVersionOriginalFile >= leastVersionHotfixFile)
	    	    			{
	    	    				if( gsLogAll != null)
	    	    				{
	    	    					gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): version check: \"" + foundFilePath + "\" not old.");
	    	    				}
	    	    				// Any difference in the high word counts as not old, whether the
	    	    				// file's version is higher or lower. The loop then goes on to the
	    	    				// next match.
	    	    				continue;
	    	    			}
	    	    			else
	    	    			{
	    	    				if( gsLogAll != null)
    	    					{
    	    						gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): version check: \"" + foundFilePath + "\" old.");
    	    					}
	    	    				return true;
	    	    			}
    	    			} 
    	    			catch (ServiceException se)
    	    			{
    	    				// A file whose version info cannot be read is skipped, and the check
    	    				// goes on with the next match.
    	    				continue;
    	    			}
     		    	}
    				else
    				{
    					pListFilePath = f[j].getAbsolutePath();
    					GSMacPropertyList propertyList = null;     
	    		     	try
	    	            {
	    		     		// An IOException leaves propertyList null, so that file is skipped
	    		     		// without logging.
	    		     		propertyList = pls.openPropertyList(pListFilePath);
	    	            } 
    		        	catch (IOException ioex)
	    	            {

	    	            }     	
    		        	
    		        	if( propertyList != null )
    		        	{
	    		        	// Expects text like "24.0.1 (3005)", which gives major 24, minor 0 and
	    		        	// build 3005 from the last bracket pair. Text with fewer than two dots
	    		        	// or without brackets is skipped silently.
	    		        	String longVersionString = propertyList.getProperty("/CFBundleShortVersionString");    		        		
	    		        	int posDot = longVersionString.indexOf(".");
	    		        	if(posDot != -1)
	    		        	{
	    		        		String versionString = longVersionString.substring(0, posDot);
	    		        		int posDot2 = longVersionString.indexOf(".", posDot+1);
	    		        		if(posDot2 != -1)
	    		        		{
	    		        			String versionStringMinor = longVersionString.substring(posDot+1, posDot2);
	        		        			
		    		        		int posBeginBracket = longVersionString.lastIndexOf("(");
		    		        		int posEndBracket = longVersionString.lastIndexOf(")");
		    		        		if(posBeginBracket != -1 && posEndBracket != -1)
		    		        		{
			        		        	String buildNumberString = longVersionString.substring(posBeginBracket+1, posEndBracket);
			        		        	
			        		        	{
			        		        		int versionNum = 0;
			        		        		int versionMinorNum = 0;		
			        		        		// The bean's version string is split the same way, so
			        		        		// "24" gives 24.0 and "24.1" gives 24.1.
			        		        		posDot = versionCheckWizardAction.getVersion().indexOf(".");
			        		        		if(posDot == -1)
			        		        		{
			        		        			versionNum = Integer.parseInt(versionCheckWizardAction.getVersion());
			        		        		}
			        		        		else
			        		        		{
			        		        			versionNum = Integer.parseInt(versionCheckWizardAction.getVersion().substring(0, posDot));
			        		        			versionMinorNum = Integer.parseInt(versionCheckWizardAction.getVersion().substring(posDot+1));
			        		        		}
			        		        		 
			        		        		// Major and minor must both match, and the plist build
			        		        		// must be lower than the bean's build number, for the
			        		        		// file to count as old.
			        		        		if((Integer.parseInt(versionString) == versionNum ) && (Integer.parseInt(versionStringMinor) ==  versionMinorNum ) && Integer.parseInt(buildNumberString) < Integer.parseInt(versionCheckWizardAction.getBuildNumber()))
			        		        		{
			        		        			if( gsLogAll != null)
		    	    	    					{
		    	    	    						gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): version check: \"" + pListFilePath + "\" old.");
		    	    	    					}
			        		        			
			        		        			return true;
			        		        		}
			        		        		else
			        		        		{
			        		        			if( gsLogAll != null)
	    	    	    					{
	    	    	    						gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): version check: \"" + pListFilePath + "\" not old.");
	    	    	    					}
			        		        		}	
			        		        	}
		    		        		}
	    		        		}
	    		        	}  	
    		        	}
    				}
    			}
    		}
    		else
    		{
    			if( gsLogAll != null)
				{
    				gsLogAll.log("GSInstalledProductCheckPanel (id:" + getPanel().getBeanId() + "): version check: " + versionCheckFiles[i] + " not found.");
				}
    		}
    	}        	
    	
        return false;
    }

    /**
     * Stores the chosen action on the panel bean. Choosing another product or not updating clears
     * the product so later steps do not act on it. With the do-not-update option shown, the text
     * field also becomes the other location.
     */
    public void exiting(WizardBeanEvent event)
    {
        ((GSInstalledProductCheckPanel)getPanel()).setSelectedAction(getSelectedAction());
        
        if(getSelectedAction() == ACTION_CHOOSE_ANOTHER || getSelectedAction() == ACTION_DO_NOT_UPDATE)
        	setProduct(null);
        
      	if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
      	{
	    	if( !OS.isMacOSX() )
	    	{
	    		((GSInstalledProductCheckPanel)getPanel()).setAnotherLocation(m_jDestinationTextField.getText());
	    	}
	    	else
	    	{	
	    		// HFS-style path: convert to UNIX style
	    		if( m_jDestinationTextField.getText().indexOf(":") != -1)
	    		{
	    			try
					{
	    				String anotherLocationUNIX = ((GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), getPanel())).toUnxStylePath(m_jDestinationTextField.getText()); 
	    				((GSInstalledProductCheckPanel)getPanel()).setAnotherLocation(anotherLocationUNIX);
					}  
					catch (GSServiceException gssex)
					{
						
					} 
					catch (Throwable th)
					{
						th.printStackTrace();				
					}
	    		}
	    		else
	    		{
	    			((GSInstalledProductCheckPanel)getPanel()).setAnotherLocation(m_jDestinationTextField.getText());
	    		}	    		
	    	}
      	}
    }
    
    public void exited(WizardBeanEvent event)
    {
    }

    /**
     * Any option or button click first refreshes the browse and navigation states. The browse
     * button then opens a folder chooser and copies the result into the text field.
     */
    public void actionPerformed(ActionEvent event)
    {
    	setBrowseStatus();    	
    	if(!((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
    		setNavigationStatus();
    	
		File destination;
    	
    	if (event.getSource() == m_jBrowseButton)
        {
            if ((destination = browseForDestinationDirectory()) != null)
            {
                try
                {
                    // The canonical path is preferred. If resolving it throws, the plain path of
                    // the chosen folder is used instead.
                    setDestination(destination.getCanonicalPath());
                }
                catch (IOException ioex)
                {
                    setDestination(destination.getPath());
                }
                // Focusing and selecting the whole field lets the user overwrite the chosen path
                // right away.
                m_jDestinationTextField.requestFocus();
                m_jDestinationTextField.selectAll();
            }
        }
    }
    
    /**
     * macOS uses the platform folder picker service, and other systems use a Swing chooser.
     */
    private File browseForDestinationDirectory()
    {
        if (OS.isMacOSX())
        {
        	return browseForDestinationDirectoryImplMac();
        }
        
        return browseForDestinationDirectoryImpl();
    }
    
    /**
     * Returns null when the utils service is unavailable or getFolder returns null.
     */
    private File browseForDestinationDirectoryImplMac()
    {
    	GSMacUtilsService mfService = null;
        
        try
        {
            mfService = (GSMacUtilsService)GSServiceManager.getServiceManager().getService(GSMacUtilsService.NAME, getPanel());
        }
        catch( GSServiceException gssex ) 
        {
            logEvent( this, "err", gssex );
        }

    
        if( mfService != null )
        {
        	 
        	String ret = mfService.getFolder(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "DirectoryInputComponent.selectDirectory"));

        	if( ret != null)	
        		return new File(ret);
        }
       
        return null;
    }   
   
    /**
     * On macOS the field holds a colon-separated path. The code makes sure it ends with a colon
     * and converts it to a UNIX path through the service, returning "" when the service is
     * unavailable. Elsewhere it returns the trimmed field text.
     */
    private String getDestination()
    {
        if (OS.isMacOSX())
        {
        	String destination = m_jDestinationTextField.getText().trim();
        	if( !destination.endsWith(":") )
        		destination = destination + ":";
        	
        	if(destination.trim().length() > 0)
        	{
        		GSMacFileUtilsService mfService = null;
        		
        		try
        		{
        			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel());
        		}
        		catch( GSServiceException gssex ) 
        		{
        			logEvent( this, "err", gssex );
        		}

    			if( mfService != null )
    			{
    				return mfService.toUnxStylePath(destination);    					
    			}
    			
        	}
        	
        	return "";
        }
        
        return m_jDestinationTextField.getText().trim();
    }
    
    /**
     * The chooser accepts folders only and opens at the parent of the current destination. It
     * returns the chosen folder, or null unless the dialog is approved.
     */
    private File browseForDestinationDirectoryImpl()
    {
        File destination = new File(getDestination());
        DirectoryFileChooser jFileChooser = new DirectoryFileChooser();

        jFileChooser.setAcceptAllFileFilterUsed(false);
        jFileChooser.setApproveButtonText(LocalizedStringResolver.resolve("GR_Strings", "GSDestinationPanel.FileChooser.choose"));
        jFileChooser.setDialogTitle(LocalizedStringResolver.resolve("com.installshield.wizardx.i18n.WizardXResources", "DirectoryInputComponent.selectDirectory"));
        jFileChooser.setFileFilter(new DirectoryFileFilter());
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setSelectedFile(destination.getParentFile());

        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            return jFileChooser.getSelectedFile();
        }

        return null;
    }
    
    /**
     * On macOS a path containing the platform separator is shown in the colon-separated style. If
     * the service fails, the field keeps the path as given.
     */
    private void setDestination(String destination)
    {
    	String dest = destination;
        if (OS.isMacOSX() && dest.indexOf(File.separatorChar) != -1)
        {
        	try
			{
        		dest = ((GSMacFileUtilsService) GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.class.getName(), getPanel())).toHfsStylePath(destination);				
			}
			catch (GSServiceException gssex)
			{	
			} 
			catch (Throwable th)
			{
				th.printStackTrace();				
			}		
		
        	m_jDestinationTextField.setText(dest);
	    }
	    else
	    {
	    	m_jDestinationTextField.setText(dest);
	    }
    }
    
    public void componentMoved(ComponentEvent componentEvent)
    {
    }
    
    /**
     * When the page appears with Finish chosen, the frame is handed back to the wizard UI's own
     * listener.
     */
    public void componentShown(ComponentEvent componentEvent)
    {
    	if( getSelectedAction() == ACTION_FINISH )
			setWindowListener(false);
    }
    
    public void componentResized(ComponentEvent componentEvent)
    {
    }
    
    /**
     * Hiding the page always gives the frame back to the wizard UI's window listener, so other
     * pages keep the default closing behaviour.
     */
    public void componentHidden(ComponentEvent componentEvent)
    {
    	setWindowListener(true);
    }
    
    public void windowActivated(WindowEvent event)
    {
    }
    
    public void windowDeactivated(WindowEvent event)
    {
    }
    
    public void windowDeiconified(WindowEvent event)
    {
    }
    
    public void windowClosed(WindowEvent event)
    {
    }
    
    /**
     * Closing the frame while this object is its listener ends the wizard with status 0. On macOS
     * the authentication service is detached first.
     */
    public void windowClosing(WindowEvent event)
    {
    	if( !OS.isMacOSX() )
        {
            getPanel().getWizard().exit(0);
        }
        else
        {
        	detachAuth();
        	getPanel().getWizard().exit(0);
        }
    }
    
    /**
     * The logging bean serves both for the log line and as the context of the service lookup.
     * Without it nothing is detached, and a failed lookup is ignored.
     */
    private void detachAuth()
    {
    	WizardBean wizardBean = getWizard().getWizardTree().findWizardBean("gslogall");
        if (wizardBean == null)
            return;
        
        GSLogAll gsLogAll = null;        
        if( wizardBean != null )
        {
        	gsLogAll = (GSLogAll)wizardBean;
        }
        
       	if( gsLogAll != null )
    	{
        	gsLogAll.log("GSInstalledProductCheckPanelSwingImpl detach (id:" + getPanel().getBeanId() + ")");
    	}
       	
       	GSMacAuthenticationService maService = null;
       	
		try
		{
			maService = (GSMacAuthenticationService)GSServiceManager.getServiceManager().getService(GSMacAuthenticationService.NAME, wizardBean);
		} 
		catch (GSServiceException gssex)
		{
		}
		
        if( maService == null)
            return;
        
        maService.detach(true);
    }
    
    public void windowIconified(WindowEvent event)
    {
    }
    
    public void windowOpened(WindowEvent event)
    {
    }

    private GSInstalledProduct getProduct()
    {
        return ((GSInstalledProductCheckPanel)getPanel()).getProduct();
    }
    
    private void setProduct(GSInstalledProduct product)
    {
        ((GSInstalledProductCheckPanel)getPanel()).setProduct(product);
    }
    
    /**
     * Path text used in the descriptions. On macOS it is converted to the colon-separated style,
     * with a fallback to the plain path when the service is unavailable.
     */
    private String getProductLocation()
    {
    	if( OS.isMacOSX() )
        {
        	return getProductLocationImplMac();
    	}
	    
    	return getProductLocationImpl();
    }
    
    /**
     * With no product this returns null, whereas getProductLocationImpl returns "" in the same
     * case.
     */
    private String getProductLocationImplMac()
    {
        GSInstalledProduct product = getProduct();
        if (product != null)
        {
        	GSMacFileUtilsService mfService = null;
            
            try
            {
            	mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel());
            }
            catch( GSServiceException gssex ) 
            {
            	logEvent( this, "err", gssex );
            }

		
            if( mfService != null )
            {
            	return mfService.toHfsStylePath(product.getProductInstallLocation().getAbsolutePath());
            }
            
            return getProductLocationImpl();
        }
        
        return null;
    }
    
    private String getProductLocationImpl()
    {
        GSInstalledProduct product = getProduct();
        if (product != null)
        {
            return product.getProductInstallLocation().getAbsolutePath();
        }
        
        return "";
    }
    
    /**
     * Checks in order: first option, visible second radio, visible check box, then the third
     * option if it exists, and returns 0 if none matches. With the check box layout, an unticked
     * box leaves the hidden but preselected third option to decide, which gives
     * ACTION_DO_NOT_UPDATE.
     */
    private int getSelectedAction()        
    {
        if (m_jRadioButton1.isSelected())
        {
            return m_action1;
        }
        else if (m_jRadioButton2.isVisible() && m_jRadioButton2.isSelected())
        {
            return m_action2;
        }
        else if (m_jCheckBox2.isVisible() && m_jCheckBox2.isSelected())
        {
            return m_action2;
        }
        else if (((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() && m_jRadioButton3.isSelected())
        {
            return m_action3;
        }
        
        return 0;
    }
    
    /**
     * Fills the description, up to three option texts and the action codes for one status. It then
     * sets which options are visible and preselected and refreshes the button states. entering
     * calls it once.
     */
    private void setProductStatus(int status)
    {
    	String description = "";
        String option1 = "";
        String option2 = "";
        String option3 = "";
        // index of the option to preselect: 1, 2 or 3 (0 = none)
        int selected = 0;
        boolean hotfixLibrary = false;
        boolean hotfixIFC = false;
        boolean applyHotfixNewer = false;
        
        WizardBean wizardBean;
        
        // Present beans switch the texts to the library or IFC variants and allow applying the
        // hotfix to a newer version.
        wizardBean =  ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("hotfixlibrarywizardaction");
        if(wizardBean != null)
        	hotfixLibrary = true;
        
        wizardBean =  ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("hotfixifcwizardaction");
        if(wizardBean != null)
        	hotfixIFC = true;
        
        wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("applyhotfixtonewer");
        if(wizardBean != null)
        	applyHotfixNewer = true;
        
        GSProductVersion verMinimum = ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion();
        String platform = verMinimum.getPlatform();
        // The last two characters of the platform string give the bit count, so "WIN64" gives
        // "64". The platform string must therefore have at least two characters.
        String bit = platform.substring(platform.length() - 2);
        boolean thisIsBIMServerManager = ((GSInstalledProductCheckPanel)getPanel()).getBeanId().equals("gsinstalledproductcheckpanelbimservermanager");
        boolean VBE = false;
        String productLocalizedName = "";
        // The code name "VBE" makes the descriptions use a localized product name instead of the
        // searched product name.
        if(((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getCodeName().equals("VBE"))
        {
        	VBE = true;
        	productLocalizedName = LocalizedStringResolver.resolve("GR_Strings", "Product.VBE.localizedName");
        }
         
        // The check box is hidden on every call, and only the do-not-update layouts show it again.
        m_jCheckBox2.setVisible(false);
        
        switch (status)
        {
        case PRODUCTSTATUS_NOTFOUND:
            m_action1 = ACTION_FINISH;
            m_action2 = ACTION_CHOOSE_ANOTHER;
            
            if(hotfixLibrary)
            {
            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundLibrary", new String[] {resolveString("$P(displayName)"), ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()});
            	option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()});
            }
            else
            {
            	if( !hotfixIFC )
                {
                	// The four listed platform strings get a message without a bit count. Any
                	// other platform passes bit as an extra argument.
                	if(platform.equals("WIN3264") || platform.equals("MAC3264") || platform.equals("MAC32") || platform.equals("MAC64"))
                		description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFound", new String[] {resolveString("$P(displayName)"), thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct())});
                	else
                		description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundPlatform", new String[] {resolveString("$P(displayName)"), bit, thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
                
                	option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
	                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChoose", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
	                
	                if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
					{
						m_action3 = ACTION_DO_NOT_UPDATE;
						option3 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[] { thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct() });
						
						// Do-not-update layout: all radios are hidden and the check box carries
						// option2. Ticking it chooses another product; leaving it unticked keeps
						// the preselected third option, which means do not update.
						m_jRadioButton1.setVisible(false);
						m_jRadioButton2.setVisible(false);
						m_jCheckBox2.setVisible(true);
						m_jRadioButton3.setVisible(false);
					}
                }
                else
                {
	                if(platform.equals("WIN3264") || platform.equals("MAC3264") || platform.equals("MAC32") || platform.equals("MAC64"))
	                	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundIFC", new String[] {resolveString("$P(displayName)"), ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(), ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
	                else
	                	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundPlatformIFC", new String[] {resolveString("$P(displayName)"), bit, ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
	                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionQuitIFC");
	                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChoose", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
                }
            }

            // The third option is preselected only when it exists and no library or IFC variant
            // applies. Otherwise the second option is preselected.
            if(!hotfixLibrary && !hotfixIFC && ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
            {
            	selected = 3;
            }
            else
            {
            	selected = 2;
            }
            
            break;
        	
        // Always uses the check box layout and shows the warning text. The third radio is hidden
        // only when it exists.
        case PRODUCTSTATUS_NOTFOUNDSEPARATED:
            m_action1 = ACTION_FINISH;
            m_action2 = ACTION_CHOOSE_ANOTHER;
            
            if(platform.equals("WIN3264") || platform.equals("MAC3264") || platform.equals("MAC32") || platform.equals("MAC64"))
            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundSeparated.v2", new String[] { resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") });
            else
            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundPlatformSeparated.v2", new String[] { bit, resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") });

            option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
            option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionBrowseSeparated", new String[] { resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)")});
            m_action3 = ACTION_DO_NOT_UPDATE;
            option3 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionDoNotUpdateSeparated", new String[] { resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)")});

			m_jRadioButton1.setVisible(false);
			m_jRadioButton2.setVisible(false);
			m_jCheckBox2.setVisible(true);
			if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
				m_jRadioButton3.setVisible(false);
				
	        // The first argument of the note is an empty string, and the other two are localized
	        // product names.
	        m_TextWarning.setText( LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundSeparatedNote", new String[] { "", resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)"), resolveString("$L(GR_Strings, Product.BIMServer.localizedName)") }) );
	        m_TextWarning.setVisible(true);
            
            if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
            {
            	selected = 3;
            }
            else
            {
            	selected = 2;
            }
            
            break;
        // Applying the hotfix is option 1 and is preselected. A do-not-update text is added but
        // the radios stay visible.
        case PRODUCTSTATUS_FOUNDBUTOLDER:
            m_action1 = ACTION_APPLY_HOTFIX;
            m_action2 = ACTION_CHOOSE_ANOTHER;
            
            if(hotfixLibrary)
            {
            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButOlderLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation()});
                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionApplyHotfixLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()});
                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()});
            }
            else
            {
             
				if(!hotfixIFC)
	            {
	            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButOlder", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()), getProductLocation()});
	                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionApplyHotfix", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct())});
	                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct())});
				
					if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
					{
						m_action3 = ACTION_DO_NOT_UPDATE;
						option3 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[] { thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct() });
					}
				}
	            else
	            {
	            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButOlderIFC", new String[] {((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(), getProductLocation()});
	                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionApplyHotfix", new String[] {((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
	                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] {((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
				}
            }
            
            selected = 1;
            
            break;
        // Reuses the not-found texts, so the user is told no suitable product was found.
        case PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE:
            m_action1 = ACTION_FINISH;
            m_action2 = ACTION_CHOOSE_ANOTHER;
            
            if(hotfixLibrary)
            {
            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundLibrary", new String[] {resolveString("$P(displayName)"), ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()});
                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()});
            }
            else
            {
				if(!hotfixIFC)
            	{
					if(platform.equals("WIN3264") || platform.equals("MAC3264") || platform.equals("MAC32") || platform.equals("MAC64"))
                		description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFound", new String[] {resolveString("$P(displayName)"), thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct())});
                	else
                		description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundPlatform", new String[] {resolveString("$P(displayName)"), bit, thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
					
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChoose", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct())});
					
					if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
					{
						m_action3 = ACTION_DO_NOT_UPDATE;
						option3 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[] { thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct() });
						
						m_jRadioButton1.setVisible(false);
						m_jRadioButton2.setVisible(false);
						m_jCheckBox2.setVisible(true);
						m_jRadioButton3.setVisible(false);
					}
            	}
            	else
                {
                	if(platform.equals("WIN3264") || platform.equals("MAC3264") || platform.equals("MAC32") || platform.equals("MAC64"))
	                	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundIFC", new String[] {resolveString("$P(displayName)"), ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(), ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
	                else
	                	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundPlatformIFC", new String[] {resolveString("$P(displayName)"), bit, ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
	                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionQuitIFC");
	                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChoose", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
				}
            }

            if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
            {
            	selected = 3;
            }
            else
            {
            	selected = 2;
            }
            
            break;
        // With do-not-update the check box layout is used. Otherwise the Finish option is
        // preselected.
        case PRODUCTSTATUS_FOUNDBUTHOTFIXED:
            m_action1 = ACTION_FINISH;
            m_action2 = ACTION_CHOOSE_ANOTHER;
            
            if(hotfixLibrary)
            {
            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixedLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation()});
                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()});
            }
            else
            {
        		if(!hotfixIFC)
	            {
	            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixed", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()), getProductLocation()});
	                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
	                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct())});
            		
					if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
					{
						m_action3 = ACTION_DO_NOT_UPDATE;
						option3 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[] { thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct() });
						
						m_jRadioButton1.setVisible(false);
						m_jRadioButton2.setVisible(false);
						m_jCheckBox2.setVisible(true);
						m_jRadioButton3.setVisible(false);
					}
	            }
	            else
	            {
	            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixedIFC", new String[] {((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(), getProductLocation()});
	                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionQuitIFC");
	                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] {((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
				}
            }
            
            if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
            {
            	selected = 3;
            }
            else
            {
            	selected = 1;
            }
            
            break;
        // The description carries the hotfix's short version, its build number as text and the
        // install path.
        case PRODUCTSTATUS_FOUNDBUTHOTFIXEDBUTOLDADDON:
            m_action1 = ACTION_APPLY_HOTFIX;
            m_action2 = ACTION_CHOOSE_ANOTHER;
        	
        	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButOlderAddOn", new String[] {((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion().getShortVersionString(), Integer.toString(((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion().getBuildNumber()), getProductLocation()});
        	option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionApplyHotfix", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
            option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
            
            if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
			{
				m_action3 = ACTION_DO_NOT_UPDATE;
				option3 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[] { thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct() });
			}
            
            selected = 1;
            
            break;
        // The description and option texts are filled only when the IFC bean is present. The
        // second option is preselected either way.
        case PRODUCTSTATUS_FOUNDBUTOLDERBUILDNUMBER:
            m_action1 = ACTION_FINISH;
            m_action2 = ACTION_CHOOSE_ANOTHER;
        	
            if(hotfixIFC)
            {
            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButOlderBuildNumberIFC", new String[] {getProductLocation()});
                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionQuitIFC");
                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChoose", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
            }
            
            selected = 2;        
            break;
        case PRODUCTSTATUS_FOUNDBUTNEWER:
            m_action1 = ACTION_FINISH;
            m_action2 = ACTION_CHOOSE_ANOTHER;
        	
            if(hotfixLibrary)
            {
            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButNewerLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation()});
                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()});
            }
            else
            {
            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButNewer", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()), getProductLocation()});
                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct())});
                
                if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
				{
					m_action3 = ACTION_DO_NOT_UPDATE;
					option3 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[] { thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct() });
					
					m_jRadioButton1.setVisible(false);
					m_jRadioButton2.setVisible(false);
					m_jCheckBox2.setVisible(true);
					m_jRadioButton3.setVisible(false);
				}
            }
            
            if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
            {
            	selected = 3;
            }
            else
            {
            	selected = 1;
            }
            
            break;
        case PRODUCTSTATUS_FOUNDBUTNEWERBUTHOTFIXABLE:
            m_action1 = ACTION_FINISH;
            // Option 1 becomes applying the hotfix only when both the IFC and apply-to-newer beans
            // exist. In the IFC branch, its label follows applyHotfixNewer alone.
            if(hotfixIFC && applyHotfixNewer)
            {
            	m_action1 = ACTION_APPLY_HOTFIX;
            }
            m_action2 = ACTION_CHOOSE_ANOTHER;
            
            if(hotfixLibrary)
            {
            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButNewerLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation()});
                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()});
            }
            else
            {
	            if(!hotfixIFC)
	            {
	            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButNewer", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()), getProductLocation()});
	                option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
	                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] {thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : (VBE? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct())});
	            	
	                if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
					{
						m_action3 = ACTION_DO_NOT_UPDATE;
						option3 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionDoNotUpdate", new String[] { thisIsBIMServerManager ? resolveString("$L(GR_Strings, Product.BIMServerManager.localizedName)") : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct() });
						
						m_jRadioButton1.setVisible(false);
						m_jRadioButton2.setVisible(false);
						m_jCheckBox2.setVisible(true);
						m_jRadioButton3.setVisible(false);
					}
				}
	            else
	            {
	            	description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButNewerIFC", new String[] {((GSInstalledProductCheckPanel)getPanel()).getSearchProduct(), getProductLocation()});
	            	if(applyHotfixNewer)
	            		option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionApplyHotfixIFC");
	            	else
	            		option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionQuitIFC");
	                option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] {((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()});
				}
            }
            
            if(((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
            {
            	selected = 3;
            }
            else
            {
            	selected = 1;
            }
            
            break;
        // Reached only from the library path. Option 1 is preselected with the Finish action.
        case PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND:
            m_action1 = ACTION_FINISH;
            m_action2 = ACTION_CHOOSE_ANOTHER;
            
            description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButLibraryNotFound", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation()});
            option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
            option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseLibrary", new String[] {((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString()});
            
            selected = 1;
            
            break;
        }
        
        setDescription(description);
        
        m_jRadioButton1.setText(option1);

        // option2 goes to whichever of the second radio and the check box is visible in this
        // layout.
        if (m_jRadioButton2.isVisible())
        {
            m_jRadioButton2.setText(option2);
        }
        
        if (m_jCheckBox2.isVisible())
        {
            m_jCheckBox2.setText(option2);
        }

        
        if (((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
        {
            m_jRadioButton3.setText(option3);
        }

        // Index 2 selects the second radio when it is visible, and otherwise ticks the check box.
        // Index 3 is only set when the third option exists.
        if(selected != 0)
        {
			if (selected == 1)
	        {
	            m_jRadioButton1.setSelected(true);
	        }
	        else if (selected == 2 && m_jRadioButton2.isVisible())
	        {
	            m_jRadioButton2.setSelected(true);
	        }
	        else if (selected == 2 && m_jCheckBox2.isVisible())
	        {
	            m_jCheckBox2.setSelected(true);
	        }
			else if (selected == 3)
	        {
	            m_jRadioButton3.setSelected(true);
	        }
        }

        // Re-runs after preselection so the button states match the option just selected.
        setBrowseStatus();      
        if(!((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption())
        	setNavigationStatus();
    }
    
    /**
     * The text field and browse button are enabled only while choosing another product is
     * selected. Without the do-not-update option nothing happens, since they do not exist.
     */
    private void setBrowseStatus()
    {
        if( ((GSInstalledProductCheckPanel)getPanel()).isShowDoNotUpdateOption() )
        {
	        if (getSelectedAction() == ACTION_CHOOSE_ANOTHER)
	        {
	            m_jDestinationTextField.setEnabled(true);
	    		m_jBrowseButton.setEnabled(true);
	        }
	        else
	        {
	        	m_jDestinationTextField.setEnabled(false);
	    		m_jBrowseButton.setEnabled(false);
	        }
        }
    }
    
    /**
     * With Finish chosen, Next is disabled and the cancel button acts as Finish. Otherwise Next is
     * enabled and cancel goes back to its other type.
     */
    private void setNavigationStatus()
    {
		if (getSelectedAction() == ACTION_FINISH)
        {
            setNextButtonEnabled(false);
            setFinishButtonEnabled(true);
        }
        else
        {
            setNextButtonEnabled(true);
            setFinishButtonEnabled(false);
        }
    }
    
    /**
     * Acts only on a Swing wizard UI. It enables or disables and repaints only when the state
     * actually changes.
     */
    private void setNextButtonEnabled(boolean enable)
    {
        if (getPanel().getWizard().getUI() instanceof SwingWizardUI)
        {
            SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
            if( wizardUI.getNavigationController().next() != null )
            {
        	    java.awt.Component c = wizardUI.getNavigationController().next();
            
                if (c.isEnabled() != enable)
			    {
			        c.setEnabled(enable);
			        c.repaint();
			    }
            }
        }
    }

    private void setFinishButtonEnabled(boolean enable)
    {
        if (getPanel().getWizard().getUI() instanceof SwingWizardUI)
        {
            SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
            // cancel type 2 shows the cancel button as Finish, 1 as Exit
            if (wizardUI.getNavigationController().getCancelType() != ((enable)? 2 : 1) )
            {
            	wizardUI.getNavigationController().setCancelType((enable)? 2 : 1);
            }
            
            // With the quit label active, Finish shows the quit text and disabling restores the
            // text captured in entering.
            if( m_FinishAsQuit )
            {
            	java.awt.Component c = wizardUI.getNavigationController().cancel();
            	javax.swing.JButton cancelButton = (javax.swing.JButton)c;
            	if( enable )
            		cancelButton.setText( resolveString("$L(GR_Strings, FinishButtonAsQuitButton.text)") );
            	else
            		cancelButton.setText( m_CancelButtonOriginalText );
            	cancelButton.repaint();
            }
        }
		
		// Enabling Finish installs this object as the frame's window listener, so closing the
		// window calls windowClosing and exits the wizard.
		setWindowListener(!enable);
    }
    
    /**
     * Removes both listeners and then adds one, so exactly one of them stays registered. Repeated
     * calls never add duplicates, because removing a listener that is not registered has no effect
     * in AWT.
     */
    private void setWindowListener(boolean original )
    {
    	if (getPanel().getWizard().getUI() instanceof SwingWizardUI)
        {
            SwingWizardUI wizardUI = (SwingWizardUI)getPanel().getWizard().getUI();
            
            Frame frame = wizardUI.getFrame();
            
            if(frame != null)
            {
            	frame.removeWindowListener(wizardUI);
            	frame.removeWindowListener(this);
            	frame.addWindowListener(original ? wizardUI : this);
            }
        }
    }
}
