/*
 * Works out, each time the wizard reaches this panel, how the installed product relates to the
 * hotfix: not found, too old to patch, already patched, newer, library missing, component missing,
 * or older and patchable. It then offers two radio choices whose meaning depends on that result.
 * entering() finds the status, and setProductStatus() turns it into the description, the button
 * texts, the action behind each button and a preselected button. It also switches the wizard
 * between Next and Finish and picks which listener handles the window closing. exiting() passes
 * the chosen action to the panel bean, and initialize() must run before entering() because it
 * creates the buttons.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.swing.JMultiLineRadioButton;
import com.bellano.swing.MultiLineRadioButtonGroup;
import com.bellano.util.OS;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.awt.Spacing;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;

public class GSInstalledProductCheckPanelSwingImpl extends GSDefaultSwingWizardPanelImpl
													implements	ActionListener,
																WindowListener,
																ComponentListener {
	
	/**
	 * Status codes are passed both to the local setProductStatus switch and to the panel bean. Any
	 * value outside 1 to 7 leaves all texts empty and keeps the old actions and selection.
	 */
	private static final int PRODUCTSTATUS_NOTFOUND = 1;
	private static final int PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE = 2;
	private static final int PRODUCTSTATUS_FOUNDBUTOLDER = 3;
	private static final int PRODUCTSTATUS_FOUNDBUTHOTFIXED = 4;
	private static final int PRODUCTSTATUS_FOUNDBUTNEWER = 5;
	private static final int PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND = 6;
	private static final int PRODUCTSTATUS_FOUNDPRODUCTNOTFOUND = 7;
	
	/**
	 * Action codes stored in m_action1 and m_action2 and returned by getSelectedAction; exiting()
	 * hands the chosen one to the panel bean.
	 */
	private static final int ACTION_FINISH = 1;
	private static final int ACTION_APPLY_HOTFIX = 2;
	private static final int ACTION_CHOOSE_ANOTHER = 3;
	
	/**
	 * Created in initialize(); every method that reads or writes them assumes initialize() has
	 * already run.
	 */
	private JMultiLineRadioButton	m_jRadioButton1;
	private JMultiLineRadioButton	m_jRadioButton2;
	
	/**
	 * Action bound to each radio button, rewritten by every setProductStatus call; both are 0
	 * until the first call.
	 */
	private int						m_action1;
	private int						m_action2;
	
	/**
	 * Registers the classes and the "GR_Strings" bundle this panel needs with the builder support.
	 * An IOException is only logged, and the steps after the failing one are skipped.
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);
		try {
			// Each Class is looked up once and cached in its static field; classForName turns a
			// missing class into NoClassDefFoundError, which this catch does not handle.
			support.putClass(
					(defaultSwingWizardPanelImplClass != null ? defaultSwingWizardPanelImplClass : (defaultSwingWizardPanelImplClass = classForName("com.bellano.ishield.GSDefaultSwingWizardPanelImpl"))).getName());
			support.putClass(
					(jMultiLineRadioButtonClass != null ? jMultiLineRadioButtonClass : (jMultiLineRadioButtonClass = classForName("com.bellano.swing.JMultiLineRadioButton"))).getName());
			support.putClass(
					(multiLineRadioButtonGroupClass != null ? multiLineRadioButtonGroupClass : (multiLineRadioButtonGroupClass = classForName("com.bellano.swing.MultiLineRadioButtonGroup"))).getName());
			support.putClass(
					(osClass != null ? osClass : (osClass = classForName("com.bellano.util.OS"))).getName());
			support.putResourceBundles("GR_Strings");
			
			GSServiceManager.putClasses(support);
			
			// The file utils service is only requested on Mac OS X, the only platform where
			// getProductLocationImplMac uses it at run time; a failure is logged and the build
			// goes on.
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel(), support);
				} catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
		} catch (IOException ioex) {
			logEvent(this, "err", ioex);
		}
	}

	/**
	 * Lays out the two radio buttons in a column with 6-unit gaps. Each click reaches
	 * actionPerformed, so navigation follows the selection.
	 */
	public void initialize(WizardBeanEvent event) {
		super.initialize(event);
		
		m_jRadioButton1 = new JMultiLineRadioButton();
		m_jRadioButton1.addActionListener(this);
		m_jRadioButton2 = new JMultiLineRadioButton();
		m_jRadioButton2.addActionListener(this);
			
		getContentPane().setLayout(new ColumnLayout());
		getContentPane().add(Spacing.createVerticalSpacing(6));
		getContentPane().add(m_jRadioButton1, ColumnConstraints.createHorizontalFill());
		getContentPane().add(Spacing.createVerticalSpacing(6));
		getContentPane().add(m_jRadioButton2, ColumnConstraints.createHorizontalFill());
		
		// The group makes the two choices exclusive, so getSelectedAction only has to test the
		// first button.
		MultiLineRadioButtonGroup bg = new MultiLineRadioButtonGroup();
		bg.add(m_jRadioButton1);
		bg.add(m_jRadioButton2);
		
		// Showing or hiding the panel swaps the frame's window listener (see componentShown and
		// componentHidden).
		addComponentListener(this);
	}
	
	/**
	 * Takes one of two paths. If a "hotfixlibrarywizardaction" bean exists, the library path runs
	 * and returns early; otherwise the product path below compares versions and may search for a
	 * file.
	 */
	public void entering(WizardBeanEvent event) {
		GSInstalledProduct product = getProduct();
		WizardBean wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		
		if (wizardBean != null) {

			if (product != null) {
				
				HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)wizardBean;
				// An empty folder-name array makes both searches below find nothing, so the status
				// becomes library not found.
				int acLibFolderNamesNum = 0;
				String[] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
				acLibFolderNamesNum = acLibFolderNames.length;
				
				// check for ArchiCAD Library.version file
				boolean archiCADLibraryVersionFileFound = false;
				// Checks each candidate folder under the install location for the version file and
				// stops at the first hit; for a folder name Lib, it checks <install>/Lib/ArchiCAD
				// Library.version.
				for (int i=0; i<acLibFolderNamesNum; i++) {
					String libraryLocation = (new StringBuffer())
												.append(product.getProductInstallLocation().getAbsolutePath())
												.append(File.separator)
												.append(acLibFolderNames[i])
												.toString();
					File archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
					if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile()) {
						archiCADLibraryVersionFileFound = true;
						break;
					}
				}
				
				if (archiCADLibraryVersionFileFound == false) {	// we didn't find any ArchiCAD Library.version file
					
					// without the "noshippedaclibversionfilewizardaction" bean the version file is required
					if (((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction") == null) {
						setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
						((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
					} else {
						
						// no version file is expected, so check whether a library folder exists

						boolean archiCADLibraryFolderFound = false;
						// A folder only counts when the path exists and is a directory; a plain
						// file with that name does not count.
						for (int i=0; i<acLibFolderNamesNum; i++) {
							String libraryLocation = (new StringBuffer())
														.append(product.getProductInstallLocation().getAbsolutePath())
														.append(File.separator)
														.append(acLibFolderNames[i])
														.toString();
							File libraryLocationFile = new File(libraryLocation);
							if (libraryLocationFile.exists() && libraryLocationFile.isDirectory()) {
								archiCADLibraryFolderFound = true;
								break;
							}
						}
						
						if (archiCADLibraryFolderFound == false) {
							setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
							((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND);
						} else {
							// we found Library folder, so apply this hotfix
							setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
							((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
						}
					}
					
					// Keeps the library path from falling through into the product checks further
					// down.
					return;
					
				} else {
					// read version numbers
					GSProductVersion verMinimum = ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion();
					GSProductVersion verHotfix = ((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion();
					GSProductVersion verFound = product.getProductVersion();
					GSProductVersionComparator comparator = new GSProductVersionComparator();
					
					int cmpResultMinimum = comparator.compare(verFound, verMinimum);
					int cmpResultHotfix = comparator.compare(verFound, verHotfix);
					
					// The minimum check comes first. With minimum < found < hotfix, the product is
					// older and patchable; found == hotfix means patched, found > hotfix means
					// newer, and found < minimum means not hotfixable.
					if (cmpResultMinimum < 0) {
						//	FoundButNotHotfixable
						setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
						((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
						return;
					} else if (cmpResultHotfix == 0) {
						// FoundButHotfixed
						setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
						((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
						return;
					} else if (cmpResultHotfix > 0) {
						// FoundButNewer
						setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
						((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
						return;
					} else {
						// FoundButOlder
						setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
						((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
						return;
					}
					
				}

			// product == null 
			} else {
				// With the library bean present and no product, the status is not found, shown
				// with the library wording.
				setProductStatus(PRODUCTSTATUS_NOTFOUND);
				((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_NOTFOUND);
				return;
			}
		}
		
		// Product path, used when there is no library bean.
		if (product == null) {
			setProductStatus(PRODUCTSTATUS_NOTFOUND);
			((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_NOTFOUND);
		} else {
			//	read version numbers
			GSProductVersion verMinimum = ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion();
			GSProductVersion verHotfix = ((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion();
			GSProductVersion verFound = product.getProductVersion();
			GSProductVersionComparator comparator = new GSProductVersionComparator();
			
			int cmpResultMinimum = comparator.compare(verFound, verMinimum);
			int cmpResultHotfix = comparator.compare(verFound, verHotfix);
			System.out.println(((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion());
			System.out.println(((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion());
			
			// If this bean exists, a found version equal to the hotfix version does not count as
			// patched. The case falls to the final else, so the hotfix is offered again.
			WizardBean applyHotfixToSelf = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("applyhotfixtoself");
			
			if (cmpResultMinimum < 0) {
				// FoundButNotHotfixable
				setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
				((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE);
			} else if (cmpResultHotfix == 0 &&
					((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getBuildNumber() == ((GSInstalledProductCheckPanel)getPanel()).getHotfixProductVersion().getBuildNumber()) {
				// check for component
				wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("searchfilewizardaction");
				if (wizardBean != null) {
					
					SearchFileWizardAction searchFileWizardAction = (SearchFileWizardAction)wizardBean;
					// The file list comes from the cache for the install location and is passed
					// through filter("_backup") before the search.
					GSFileList fileList = GSFileListCache.getFileList(product.getProductInstallLocation()).filter("_backup");
					File anchor = null;
					try {
						// The bean's file name goes through resolveString before the search.
						anchor = fileList.search(new File(resolveString(searchFileWizardAction.getFile())));
					} catch (GSFileList.MulipleMatchesException mmex) {
						// More than one match counts as no match, which leads to the
						// component-not-found status.
						anchor = null;
					}
					// A match gives the older status, so the hotfix is offered; no match gives the
					// component-not-found status.
					if (anchor != null) {
						// FoundButOlder
						setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
						((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
					} else {
						// FoundProductNotFound
						setProductStatus(PRODUCTSTATUS_FOUNDPRODUCTNOTFOUND);
						((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDPRODUCTNOTFOUND);
					}
				} else {
					// FoundButOlder
					setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
					((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
				}
			} else if (cmpResultHotfix == 0 && applyHotfixToSelf == null) {
				// FoundButHotfixed
				setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
				((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTHOTFIXED);
			} else if (cmpResultHotfix > 0) {
				// FoundButNewer
				setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
				((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTNEWER);
			} else {
				// FoundButOlder
				setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
				((GSInstalledProductCheckPanel)getPanel()).setProductStatus(PRODUCTSTATUS_FOUNDBUTOLDER);
			}
			
		}
	}

	/**
	 * Runs when the user leaves the panel. Picking "choose another" clears the product on the
	 * panel bean, so the product is dropped before the next panel runs.
	 */
	public void exiting(WizardBeanEvent event) {
		((GSInstalledProductCheckPanel)getPanel()).setSelectedAction(getSelectedAction());
		if (getSelectedAction() == ACTION_CHOOSE_ANOTHER) {
			setProduct(null);
		}
	}

	/**
	 * Every radio click re-evaluates which navigation button is live.
	 */
	public void actionPerformed(ActionEvent event) {
		setNavigationStatus();
	}

	public void componentMoved(ComponentEvent componentEvent) {
	}

	/**
	 * If Finish is the chosen action when the panel is shown, closing the window goes to this
	 * panel's windowClosing.
	 */
	public void componentShown(ComponentEvent componentEvent) {
		if (getSelectedAction() == ACTION_FINISH) {
			setWindowListener(false);
		}
		
	}

	public void componentResized(ComponentEvent componentEvent) {
	}

	/**
	 * Leaving the panel restores the wizard UI's own close handling, so other panels are not
	 * affected.
	 */
	public void componentHidden(ComponentEvent componentEvent) {
		setWindowListener(true);
	}

	public void windowActivated(WindowEvent event) {
	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowClosed(WindowEvent event) {
	}

	/**
	 * Only called while this panel is the frame's listener; closing the window then ends the
	 * wizard with exit status 0.
	 */
	public void windowClosing(WindowEvent event) {
		getPanel().getWizard().exit(0);
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowOpened(WindowEvent event) {
	}

	/*
	 * set a proxy property
	 */
	private GSInstalledProduct getProduct() {
		// Every status decision and every location string reads the product through the panel
		// bean.
		return ((GSInstalledProductCheckPanel)getPanel()).getProduct();
	}
	private void setProduct(GSInstalledProduct product) {
		((GSInstalledProductCheckPanel)getPanel()).setProduct(product);
	}

	/*
	 * helper
	 */
	private String getProductLocation() {
		if (OS.isMacOSX()) {
			return getProductLocationImplMac();
		}
		
		return getProductLocationImpl();
	}
	/**
	 * Falls back to the plain absolute path if the service cannot be obtained, and returns null
	 * when there is no product. getProductLocationImpl returns "" in that case.
	 */
	private String getProductLocationImplMac() {
		GSInstalledProduct product = getProduct();
		
		if (product != null) {
			GSMacFileUtilsService mfService = null;
			try {
				mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService(GSMacFileUtilsService.NAME, getPanel());
			} catch (GSServiceException gssex) {
				logEvent(this, "err", gssex);
			}
			
			
			if (mfService != null) {
				return mfService.toHfsStylePath(product.getProductInstallLocation().getAbsolutePath());
			}
			
			return getProductLocationImpl();
		}
		
		return null;
	}
	private String getProductLocationImpl() {
		GSInstalledProduct product = getProduct();
		
		if (product != null) {
			return product.getProductInstallLocation().getAbsolutePath();
		}
		
		return "";
	}
	/**
	 * Returns m_action1 when the first button is selected, otherwise m_action2, which also covers
	 * the case where neither button is selected yet.
	 */
	private int getSelectedAction() {
		if (m_jRadioButton1.isSelected()) {
			return m_action1;
		} else {
			return m_action2;
		}
	}
	/**
	 * Picks resource keys by status and by whether the library bean exists. It binds an action to
	 * each button, preselects one, and then updates navigation. For example, FOUNDBUTOLDER binds
	 * apply-hotfix to button 1 and selects it, so Next is enabled and Finish is turned off.
	 */
	private void setProductStatus(int status) {
		String description = "";
		String option1 = "";
		String option2 = "";
		int selected = 0;
		boolean hotfixLibrary = false;;
		
		WizardBean wizardBean = ((GSInstalledProductCheckPanel)getPanel()).getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		if (wizardBean != null) {
			hotfixLibrary = true;
		}
		
		boolean VBE = false;
		String productLocalizedName = "";
		
		// When the minimum version's code name is "VBE", the localized name from
		// "Product.VBE.localizedName" replaces the search product name in most of the non-library
		// messages.
		if (((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getCodeName().equals("VBE")) {
			VBE = true;
			productLocalizedName = LocalizedStringResolver.resolve("GR_Strings", "Product.VBE.localizedName");
		}
		
		switch (status) {
			case PRODUCTSTATUS_NOTFOUND: {
				m_action1 = ACTION_FINISH;
				m_action2 = ACTION_CHOOSE_ANOTHER;
				if(hotfixLibrary == false){
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFound", new String[] { resolveString("$P(displayName)"), (VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()) });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChoose", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct() });
				} else {
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundLibrary", new String[] { resolveString("$P(displayName)"), ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString() });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseLibrary", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString() });
				}
				// Not found preselects "choose another" (button 2), so Next stays enabled.
				selected = 2;
				break;
			}
			case PRODUCTSTATUS_FOUNDBUTNOTHOTFIXABLE: {
				m_action1 = ACTION_FINISH;
				m_action2 = ACTION_CHOOSE_ANOTHER;
				if (hotfixLibrary == false) {
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFound", new String[] { resolveString("$P(displayName)"), (VBE ? productLocalizedName : ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()) });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChoose", new String[] { (VBE?productLocalizedName:((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()) });
				} else {
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductNotFoundLibrary", new String[] { resolveString("$P(displayName)"), ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString() });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseLibrary", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString() });
				}
				selected = 2;
				break;
			}
			case PRODUCTSTATUS_FOUNDBUTOLDER: {
				m_action1 = ACTION_APPLY_HOTFIX;
				m_action2 = ACTION_CHOOSE_ANOTHER;
				if(hotfixLibrary == false){
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButOlder", new String[] { (VBE?productLocalizedName:((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()), getProductLocation() });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionApplyHotfix", new String[] { (VBE?productLocalizedName:((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()) });
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] { (VBE?productLocalizedName:((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()) });
				} else {
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButOlderLibrary", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation() });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionApplyHotfixLibrary", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString() });
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnotherLibrary" ,new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString() });
				}
				selected = 1;
				break;
			}
			// The same actions apply in both branches; only the texts differ, and Finish is
			// preselected.
			case PRODUCTSTATUS_FOUNDBUTHOTFIXED: {
				m_action1 = ACTION_FINISH;
				if(hotfixLibrary == false){
					m_action2 = ACTION_CHOOSE_ANOTHER;
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixed", new String[] { (VBE?productLocalizedName:((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()), getProductLocation() });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] { (VBE?productLocalizedName:((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()) });
				} else {
					m_action2 = ACTION_CHOOSE_ANOTHER;
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButHotfixedLibrary", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation() });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString() });
				}
				selected = 1;
				break;
			}
			case PRODUCTSTATUS_FOUNDBUTNEWER: {
				m_action1 = ACTION_FINISH;
				m_action2 = ACTION_CHOOSE_ANOTHER;
				if(hotfixLibrary == false){
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButNewer", new String[] { (VBE?productLocalizedName:((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()), getProductLocation() });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] { (VBE?productLocalizedName:((GSInstalledProductCheckPanel)getPanel()).getSearchProduct()) });
				} else {
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButNewerLibrary", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation() });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnotherLibrary", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString() });
				}
				selected = 1;
				break;
			}
			// Library texts are used whatever the flag says, because entering() only sets this
			// status on the library path.
			case PRODUCTSTATUS_FOUNDLIBRARYNOTFOUND: {
					m_action1 = ACTION_FINISH;
					m_action2 = ACTION_CHOOSE_ANOTHER;
						description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButLibraryNotFound", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation() });
						option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinishLibrary");
						option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseLibrary", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString() });
					selected = 1;
					break;
				}
			// Finish is preselected. The description uses the minimum version string and the
			// install location, while option 2 names the search product.
			case PRODUCTSTATUS_FOUNDPRODUCTNOTFOUND: {
				m_action1 = ACTION_FINISH;
				m_action2 = ACTION_CHOOSE_ANOTHER;
					description = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.descriptionProductFoundButComponentNotFound", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getMinimumProductVersion().getShortVersionString(), getProductLocation() });
					option1 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionFinish");
					option2 = LocalizedStringResolver.resolve("GR_Strings", "GSInstalledProductCheckPanel.optionChooseAnother", new String[] { ((GSInstalledProductCheckPanel)getPanel()).getSearchProduct() });
				selected = 1;
				break;
				}
		}
		
		setDescription(description);
		
		m_jRadioButton1.setText(option1);
		m_jRadioButton2.setText(option2);
		
		// selected stays 0 only for an unknown status, and then the current selection is kept.
		if (selected != 0) {
			if (selected == 1) {
				m_jRadioButton1.setSelected(true);
			} else {
				m_jRadioButton2.setSelected(true);
			}
		}
		
		// Refreshes the buttons here so they match the preselection without waiting for a click.
		setNavigationStatus();
	
	}
	/**
	 * Finish is the only choice that ends the wizard here, so it enables Finish and disables Next;
	 * every other action does the reverse.
	 */
	private void setNavigationStatus() {
		if (getSelectedAction() == ACTION_FINISH) {
			setNextButtonEnabled(false);
			setFinishButtonEnabled(true);
		} else {
			setNextButtonEnabled(true);
			setFinishButtonEnabled(false);
		}
	}
	/**
	 * Does nothing unless the UI is a SwingWizardUI with a Next button; it only changes and
	 * repaints the button when its state differs.
	 */
	private void setNextButtonEnabled(boolean enable) {
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
			if (wizardUI.getNavigationController().next() != null) {
				Component c = wizardUI.getNavigationController().next();
				if (c.isEnabled() != enable) {
					c.setEnabled(enable);
					c.repaint();
				}
			}
		}
	}
	private void setFinishButtonEnabled(boolean enable) {
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
			// cancel type 2 shows the finish button, 1 the cancel button
			if (wizardUI.getNavigationController().getCancelType() != (enable ? 2 : 1)) {
				wizardUI.getNavigationController().setCancelType(enable ? 2 : 1);
			}
		}
		// Enabling Finish routes window closing to this panel; disabling it hands closing back to
		// the wizard UI.
		setWindowListener(!enable);
	}
	/**
	 * Removes both listeners before adding one, so the frame never holds both or the same listener
	 * twice. Nothing happens without a Swing UI or a frame.
	 */
	private void setWindowListener(boolean original) {
		if (getPanel().getWizard().getUI() instanceof SwingWizardUI) {
			SwingWizardUI wizardUI = (SwingWizardUI) getPanel().getWizard().getUI();
			Frame frame = wizardUI.getFrame();
			if (frame != null) {
				frame.removeWindowListener(wizardUI);
				frame.removeWindowListener(this);
				frame.addWindowListener(original ? wizardUI : this);
			}
		}
	}
	
	/**
	 * Class cache filled on first use in build().
	 */
	static Class defaultSwingWizardPanelImplClass;
	static Class jMultiLineRadioButtonClass;
	static Class multiLineRadioButtonGroupClass;
	static Class osClass;

	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error that build() does not
	 * catch.
	 */
	static Class classForName(String className) {

		try {

			return Class.forName(className);

		} catch (ClassNotFoundException notFound) {

			throw new NoClassDefFoundError(notFound.getMessage());
		}
	}
}
