/*
 * Checks the destination folder a user types into a hotfix installer and steers the wizard by what
 * it finds there. When the user tries to leave the panel, validateDestination reads the second
 * input field and looks there for the ArchiCAD application. It builds an installed-product record
 * from that folder and compares its version with the minimum and hotfix versions held by a
 * separately configured check panel. Depending on the outcome it either enables the install
 * sequence and fills in the finish panel text, or enables a warning panel with a localized
 * message. exited then stores the same field value as the product's install location, and build
 * registers the services and classes these steps need at run time.
 */
package com.bellano.ishield;

import com.bellano.ishield.services.GSMacFileUtilsService;
import com.bellano.util.OS;
import com.installshield.product.service.product.ProductService;
import com.installshield.product.wizardbeans.WelcomePanel;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.file.FileService;
import com.installshield.wizardx.panels.UserInputField;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/*
 * Purpose: Hotfix Destination UserInputPanel
 */

public class GSHotfixDestinationUserInputPanel extends GSUserInputPanel {

	/**
	 * Wizard bean id of the panel that supplies the minimum and hotfix product versions;
	 * validateDestination casts the bean found under this id to GSInstalledProductCheckPanel, so
	 * the id must name a bean of that type.
	 */
	private String GSInstalledProductCheckPanelId = "";

	/**
	 * Only set and read through its accessors in this class.
	 */
	private String searchProduct = "";

	/**
	 * The result of validateDestination decides whether the user may leave the panel; false is
	 * returned for an empty location, an unusable directory or a failed file-name check.
	 */
	public boolean queryExit(WizardBeanEvent evt) {
		return validateDestination();
	}

	/**
	 * Runs after a successful exit, so the location committed here is the one validateDestination
	 * has already accepted.
	 */
	public void exited(WizardBeanEvent evt) {
		setProductInstallLocation();
	}

	/**
	 * Set the installer's target install location.
	 */
	private void setProductInstallLocation() {
		// The destination path is taken from the field at index 1, so the panel must define at
		// least two input fields.
		int fieldNum = getFields().length;
		UserInputField[] userInputField = new UserInputField[fieldNum];
		userInputField = getFields();

		String location = userInputField[1].getValue();
		try {
			((ProductService) getService("productService"))
					.setProductBeanProperty("/product.xml", null, "installLocation", location);
		} catch (ServiceException sex) {
			// A failure is only logged, so the product bean's installLocation keeps whatever value
			// it had before.
			logEvent(this, "err", sex);
		}
	}

	/**
	 * Validate the location specified by the user.
	 * 
	 * @return boolean return value indicating the validity of the user specified
	 *         location.
	 */
	private boolean validateDestination() {
		// Reads the same field at index 1 that setProductInstallLocation later stores.
		int fieldNum = getFields().length;
		UserInputField[] userInputField = new UserInputField[fieldNum];
		userInputField = getFields();

		String location = userInputField[1].getValue();
		// An empty entry is rejected before any file checks: the user sees the invalid-directory
		// message and stays on the panel.
		if (location.length() == 0) {
			String message = resolveString("$L("
					+ "com.installshield.wizardx.i18n.WizardXResources, "
					+ "UserInputPanel.invalidDirectory" + ")");
			try {
				getWizard().getServices().displayUserMessage(resolveString(getWizard().getTitle()), message,
						4);
			} catch (ServiceException sex) {
			}
			return false;
		}

		// The presence of the "hotfixlibrarywizardaction" bean switches the whole method into
		// library mode, which checks library folders instead of only the application version.
		boolean hotfixLibrary = false;
		WizardBean wizardBean = getWizardTree().findWizardBean("hotfixlibrarywizardaction");
		if (wizardBean != null) {
			hotfixLibrary = true;
		}
		
		File locationFolder = new File(location);
		File applicationArchiCAD;
		String applicationArchiCADName;
		// Only the expected application file name differs by platform; it is also passed into the
		// final "no product" message.
		if (OS.isMacOSX()) {
			applicationArchiCAD = new File(locationFolder, "ArchiCAD.app");
			applicationArchiCADName = "ArchiCAD.app";
		} else {
			applicationArchiCAD = new File(locationFolder, "ArchiCAD.exe");
			applicationArchiCADName = "ArchiCAD.exe";
		}
		wizardBean = getWizardTree().findWizardBean(GSInstalledProductCheckPanelId);
		GSInstalledProductCheckPanel gsInstalledProductCheckPanel = (GSInstalledProductCheckPanel)wizardBean;
		wizardBean = getWizardTree().findWizardBean("wronghotfixdestinationpanel");
		WelcomePanel wrongHotfixDestinationPanel = (WelcomePanel)wizardBean;
		// Both the warning panel and the install sequence are switched off first, so each call
		// starts from the same state and every accepting path below enables exactly one of them
		// again.
		wrongHotfixDestinationPanel.setActive(false);
		setInstallWizardSequence(false);
		// On Mac OS X the path shown to the user is converted to HFS style; if the conversion
		// service cannot be found, toHfsStylePath returns null and the typed path is shown
		// unchanged.
		String showLocationFolder = location;
		if (OS.isMacOSX())
			showLocationFolder = toHfsStylePath(location);
		if (showLocationFolder == null)
			showLocationFolder = location;
		// A missing application, a null product record, a different product or a version below the
		// minimum all skip these branches and end at the "no product" warning after them.
		if (applicationArchiCAD.exists()) {
			GSInstalledProduct ip = GSInstalledProductFinder.createInstalledProduct(locationFolder);
			if (ip != null) {
				GSProductVersionComparator comparator = new GSProductVersionComparator();
				boolean isSameProduct = false;
				if (!hotfixLibrary) {
					isSameProduct = comparator.isSameProduct(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion());
				} else {
					HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)getWizardTree().findWizardBean("hotfixlibrarywizardaction");
					int subTypesNum = 0;
					String[] acSubTypes = hotfixLibraryWizardAction.getAcSubTypes();
					// In library mode the configured subtype list is handed to the comparison, so
					// several product variants can count as the same product.
					isSameProduct = comparator.isSameProduct(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion(), acSubTypes);
				}
				if (isSameProduct) {
					// Only the sign of each comparison is used. With an installed version at or
					// above the minimum: equal to the hotfix version gives the "already hotfixed"
					// warning, above it gives the "newer product" warning, and below it proceeds
					// to install.
					int cmpResultMinimum = comparator.compare(ip.getProductVersion(), gsInstalledProductCheckPanel.getMinimumProductVersion());
					int cmpResultHotfix = comparator.compare(ip.getProductVersion(), gsInstalledProductCheckPanel.getHotfixProductVersion());
					if (cmpResultMinimum >= 0) {
						if (!hotfixLibrary) {
							if (cmpResultHotfix == 0) {
								String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedProduct)",
										gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
										showLocationFolder);
								wrongHotfixDestinationPanel.setText(message);
								wrongHotfixDestinationPanel.setActive(true);
								return true;
							} else if (cmpResultHotfix > 0) {
								String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNewerProduct)",
										gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
										showLocationFolder);
								wrongHotfixDestinationPanel.setText(message);
								wrongHotfixDestinationPanel.setActive(true);
								return true;
							} else {
								// Before the install is enabled, the typed path must pass the file
								// service's name check and a writability probe; either failure
								// shows an error and keeps the user on this panel.
								try {
									FileService fileService =
										(com.installshield.wizard.service.file.FileService)
										getService("fileService");
									fileService.validateFileName(location);
									// check to make sure we can write here
									if (!isDirectoryWritable(fileService, location)) {
										showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources",
												"DestinationPanel.destinationDirectory", "notWritable",
												new String[] { location });
										return false;
									}
								} catch (ServiceException sex) {
									showErrorMessage(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources",
											"DestinationPanel.destinationDirectory"),
											sex.getMessage());
									return false;
								}
								// The finish text is set before the install sequence is switched
								// on, so the finish panel shows the product's display name once
								// installation runs.
								setFinishPanel("$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))<p>$L(GR_Strings, FinishUserInputPanel.click.text)");
								setInstallWizardSequence(true);
								return true;
							}
						} else {
							HotfixLibraryWizardAction hotfixLibraryWizardAction = (HotfixLibraryWizardAction)getWizardTree().findWizardBean("hotfixlibrarywizardaction");
							int acLibFolderNamesNum = 0;
							// Each configured library folder name is tried in turn under the
							// installed product's own location, not under the typed path, and the
							// loop stops at the first folder holding a regular "ArchiCAD
							// Library.version" file.
							String[] acLibFolderNames = hotfixLibraryWizardAction.getAcLibFolderNames();
							acLibFolderNamesNum = acLibFolderNames.length;
							boolean archiCADLibraryVersionFileFound = false;
							for (int i = 0; i < acLibFolderNamesNum; i++) {
								String libraryLocation = new StringBuffer().append(ip.getProductInstallLocation().getAbsolutePath()).append(File.separator).append(acLibFolderNames[i]).toString();
								File archiCADLibraryVersionFile = new File(libraryLocation, "ArchiCAD Library.version");
								if (archiCADLibraryVersionFile.exists() && archiCADLibraryVersionFile.isFile()) {
									archiCADLibraryVersionFileFound = true;
									break;
								}
							}
							if (archiCADLibraryVersionFileFound) {
								// The same three-way version outcome as the application case
								// applies, with library-specific warning texts.
								if (cmpResultHotfix == 0) {
									String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningHotfixedProductLibrary)",
											gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
											showLocationFolder);
									wrongHotfixDestinationPanel.setText(message);
									wrongHotfixDestinationPanel.setActive(true);
									return true;
								} else if (cmpResultHotfix > 0) {
									String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNewerProductLibrary)",
											gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
											showLocationFolder);
									wrongHotfixDestinationPanel.setText(message);
									wrongHotfixDestinationPanel.setActive(true);
									return true;
								} else {
									try {
										FileService fileService =
											(com.installshield.wizard.service.file.FileService)
											getService("fileService");
										fileService.validateFileName(location);
										// check to make sure we can write here
										if (!isDirectoryWritable(fileService, location)) {
											showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources",
													"DestinationPanel.destinationDirectory", "notWritable",
													new String[] { location });
											return false;
										}
									} catch (ServiceException sex) {
										showErrorMessage(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources",
												"DestinationPanel.destinationDirectory"),
												sex.getMessage());
										return false;
									}
									setFinishPanel("$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))<p>$L(GR_Strings, FinishUserInputPanel.click.text)");
									setInstallWizardSequence(true);
									return true;
								}
							} else {
								// When no version file exists, the
								// "noshippedaclibversionfilewizardaction" bean decides the result:
								// without it the user is warned that the product has no library;
								// with it, installation proceeds only if none of the library
								// folders exist at all.
								if (getWizardTree().findWizardBean("noshippedaclibversionfilewizardaction") == null) {
									String message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningProductFoundNoLibrary)",
											gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(),
											showLocationFolder);
									wrongHotfixDestinationPanel.setText(message);
									wrongHotfixDestinationPanel.setActive(true);
									return true;
								} else {
									boolean archiCADLibraryFolderFound = false;
									for (int i = 0; i < acLibFolderNamesNum; i++) {
										String libraryLocation =
											new StringBuffer().append(ip.getProductInstallLocation().getAbsolutePath()).
												append(File.separator).append(acLibFolderNames[i]).toString();
										File libraryLocationFile = new File(libraryLocation);
										if (libraryLocationFile.exists() && libraryLocationFile.isDirectory()) {
											archiCADLibraryFolderFound = true;
											break;
										}
									}
									// If any library folder exists without a version file, this
									// branch does nothing and control reaches the "no product
									// library" warning at the end.
									if (!archiCADLibraryFolderFound) {
										try {
											FileService fileService =
												(com.installshield.wizard.service.file.FileService)
												getService("fileService");
											fileService.validateFileName(location);
											// check to make sure we can write here
											if (!isDirectoryWritable(fileService, location)) {
												showLocalizedErrorMessage("com.installshield.product.i18n.ProductResources",
														"DestinationPanel.destinationDirectory", "notWritable",
														new String[] { location });
												return false;
											}
										} catch (ServiceException sex) {
											showErrorMessage(LocalizedStringResolver.resolve("com.installshield.product.i18n.ProductResources",
													"DestinationPanel.destinationDirectory"),
													sex.getMessage());
											return false;
										}
										setFinishPanel("$L(GR_Strings, FinishUserInputPanel.description, $P(displayName))<p>$L(GR_Strings, FinishUserInputPanel.click.text)");
										setInstallWizardSequence(true);
										return true;
									}
								}
							}
						}
					}
				}
			}
		}

		// Every path that found no acceptable product ends here. The method returns true with the
		// warning panel active, so the wizard moves on to the warning instead of the install
		// sequence.
		String message;
		if (!hotfixLibrary)
			message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNoProduct)",
					gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder, applicationArchiCADName);
		else
			message = myResolveString("$L(GR_Strings, GSHotfixDestinationPanel.warningNoProductLibrary)",
					gsInstalledProductCheckPanel.getMinimumProductVersion().getShortVersionString(), showLocationFolder, applicationArchiCADName);
		wrongHotfixDestinationPanel.setText(message);
		wrongHotfixDestinationPanel.setActive(true);
		return true;
	}

	/**
	 * Resolves the localized string, then substitutes parameters by plain text replacement of
	 * "{0}", "{1}" and "{2}" rather than through MessageFormat, so no quoting or format rules
	 * apply.
	 */
	private String myResolveString(String theString, String param1) {
		String ret = resolveString(theString);
		ret = ret.replace("{0}", param1);

		return	ret;
	}

	/**
	 * Replacements run in order, so a "{1}" inside the first argument's text is itself replaced by
	 * the second argument.
	 */
	private String myResolveString(String theString, String param1, String param2) {
		String ret = resolveString(theString);
		ret = ret.replace("{0}", param1);
		ret = ret.replace("{1}", param2);

		return	ret;
	}

	private String myResolveString(String theString, String param1, String param2, String param3) {
		String ret = resolveString(theString);
		ret = ret.replace("{0}", param1);
		ret = ret.replace("{1}", param2);
		ret = ret.replace("{2}", param3);

		return	ret;
	}

	/**
	 * Filled on first use by loadClass and shared by build and toHfsStylePath so the service is
	 * registered and looked up under the same class name.
	 */
	static Class gsMacFileUtilsServiceClass;

	/**
	 * Returns null when the service lookup fails; the lookup only succeeds if build registered the
	 * service, which it does only on Mac OS X.
	 */
	private String toHfsStylePath(String path) {
		GSMacFileUtilsService mfService = null;
		try {
			mfService = (GSMacFileUtilsService)GSServiceManager.getServiceManager().getService((gsMacFileUtilsServiceClass == null ? (gsMacFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) : gsMacFileUtilsServiceClass).getName(), this);
		} catch (GSServiceException gssex) {
			logEvent(this, "err", gssex);
		}
		if (mfService != null)
			return mfService.toHfsStylePath(path);
		return null;
	}

	static Class osClass;

	/**
	 * Tests writability without leaving traces. An existing directory is checked directly.
	 * Otherwise the missing ancestors are collected up to the first existing one, created from the
	 * top down and then deleted from the bottom up. For example, with only C:\A present, C:\A\B\C
	 * gives create order B then C and delete order C then B.
	 */
	private boolean isDirectoryWritable(FileService fileService,
			String directory) {
		try {
			if (fileService.fileExists(directory)) {
				if (!fileService.isDirectoryWritable(directory)) {
					throw new IOException("Directory exists and its read-only");
				}
			} else {
				ArrayList create = new ArrayList();
				ArrayList delete = new ArrayList();
				String dir = directory;
				// The walk also stops when getParent yields null, i.e. when no ancestor of the
				// path exists.
				while ((dir != null) && !fileService.fileExists(dir)) {
					create.add(dir);
					dir = fileService.getParent(dir);
				}
				Collections.reverse(create);
				Iterator ci = create.iterator();
				while (ci.hasNext()) {
					dir = (String) ci.next();
					fileService.createDirectory(dir);
					delete.add(dir);
				}
				Collections.reverse(delete);
				Iterator di = delete.iterator();
				while (di.hasNext()) {
					dir = (String) di.next();
					fileService.deleteDirectory(dir);
				}
			}
			// Any service or IO failure is logged as a warning and turned into false, which the
			// callers report as a "not writable" destination.
			return true;
		} catch (ServiceException sex) {
			logEvent(this, "wrn", sex.getMessage());
		} catch (IOException ioex) {
			logEvent(this, "wrn", ioex.getMessage());
		}
		return false;
	}

	/**
	 * Uses the same message type 4 as the empty-location check; failing to display the message is
	 * raised as an Error instead of being ignored.
	 */
	private void showErrorMessage(String title, String message) {
		try {
			getWizard().getServices().displayUserMessage(title, message,
					4);
		} catch (ServiceException sex) {
			throw new Error("Failed to show error message.");
		}
	}

	/**
	 * Resolves both the title and the message from the given resource bundle before displaying
	 * them.
	 */
	private void showLocalizedErrorMessage(String bundle, String title,
			String message) {
		try {
			getWizard().getServices().displayUserMessage(
					LocalizedStringResolver.resolve(bundle, title),
					LocalizedStringResolver.resolve(bundle, message),
					4);
		} catch (ServiceException sex) {
			throw new Error("Failed to show error message.");
		}
	}

	/**
	 * The arguments are handed to the resolver, which places them into the resolved message text,
	 * for example the rejected path in the "notWritable" text.
	 */
	private void showLocalizedErrorMessage(String bundle, String title,
			String message, String[] messageArguments) {
		try {
			getWizard().getServices().displayUserMessage(
					LocalizedStringResolver.resolve(bundle, title),
					LocalizedStringResolver.resolve(bundle, message,
									messageArguments),
					4);
		} catch (ServiceException sex) {
			throw new Error("Failed to show error message.");
		}
	}

	/**
	 * The "finishuserinputpanel" bean must be a WelcomePanel; its text is replaced only on the
	 * accepting paths of validateDestination.
	 */
	private void setFinishPanel(String insertText) {
		WizardBean mywizard = this.getWizardTree().findWizardBean("finishuserinputpanel");
		WelcomePanel welcomePanel = (WelcomePanel)mywizard;
		welcomePanel.setText(insertText);
	}

	/**
	 * Toggling this bean's active flag is how validateDestination decides whether installation
	 * actually runs after this panel.
	 */
	private void setInstallWizardSequence(boolean status) {
		WizardBean mywizard = this.getWizardTree().findWizardBean("installwizardsequence");
		mywizard.setActive(status);
	}

	/**
	 * Declares productService as required because setProductInstallLocation uses it, and adds the
	 * panel's helper classes so they are available at run time.
	 */
	public void build(WizardBuilderSupport support) {
		super.build(support);

		support.putRequiredService("productService");
		try {
			support.putClass("com.bellano.ishield.GSUserInputPanel");
			support.putClass("com.bellano.ishield.GSUserInputPanelSwingImpl");
			support.putClass((osClass == null ? (osClass = loadClass("com.bellano.util.OS")) : osClass).getName());
			// The Mac file utilities service is registered only on Mac OS X, which is the only
			// platform where toHfsStylePath is called.
			if (OS.isMacOSX()) {
				try {
					GSServiceManager.getServiceManager().putService((gsMacFileUtilsServiceClass == null ? (gsMacFileUtilsServiceClass = loadClass("com.bellano.ishield.services.GSMacFileUtilsService")) : gsMacFileUtilsServiceClass).getName(), support);
				}
				catch (GSServiceException gssex) {
					logEvent(this, "err", gssex);
				}
			}
		} catch (IOException ioexception) {
			logEvent(this, "err", ioexception);
		}
	}

	public void setGSInstalledProductCheckPanelId(String GSInstalledProductCheckPanelId) {
		this.GSInstalledProductCheckPanelId = GSInstalledProductCheckPanelId;
	}

	public String getGSInstalledProductCheckPanelId() {
		return GSInstalledProductCheckPanelId;
	}

	public void setSearchProduct(String searchProduct) {
		this.searchProduct = searchProduct;
	}

	public String getSearchProduct() {
		return searchProduct;
	}

	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError, so the lazy class lookups used
	 * in build and toHfsStylePath need no checked exception handling.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

};
