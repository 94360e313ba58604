/*
 * Runs a silent wizard with three beans that work in a chain. An inactive action bean holds a BIM
 * Server location under the install directory. A second action points at that location through a
 * $W reference to the first bean's property. A third action acts on the destination panel bean.
 * The test checks two results: the resolved path has replaced the product's default install
 * location, and the destination panel is read-only.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.installshield.product.service.product.ProductService;
import com.installshield.wizard.Wizard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The destination: taken from a bean property into the product's install location, and the
 * destination panel made read-only.
 */
public class SetDestinationByWizardBeanPropertyWizardActionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void destinationIsResolvedIntoTheProductAndThePanelMadeReadOnly() throws Exception {
		// wizard.dir.install is set to the temporary folder, so $D(install)/Bellano/BIM Server
		// resolves below it. /opt/default is the value that must be overwritten.
		Wizard wizard = JobRun.silent(folder.getRoot(), new String[] { "wizard.dir.install=" + folder.getRoot() },
			"destination = com.bellano.ishield.GSDestinationPanel", "destination.active = false",
			"getmodulebimserverinformationwizardaction = com.bellano.ishield.GetModuleBIMServerInformationWizardAction",
			"getmodulebimserverinformationwizardaction.active = false",
			"getmodulebimserverinformationwizardaction.registeredBIMServerLocation = $D(install)/Bellano/BIM Server",
			"setdestination = com.bellano.ishield.SetDestinationByWizardBeanPropertyWizardAction",
			"setdestination.destination = $W(getmodulebimserverinformationwizardaction.registeredBIMServerLocation)",
			"readonly = com.bellano.ishield.SetDestinationReadOnlyProperty",
			"product:bimserver = com.installshield.product.Product", "product:bimserver.installLocation = /opt/default");

		// The product service is asked for product bimserver in /product.xml, and its
		// installLocation must equal the root plus /Bellano/BIM Server.
		assertEquals(folder.getRoot() + "/Bellano/BIM Server", ((ProductService) wizard.getServices().getService("productService"))
			.getProductBeanProperty("/product.xml", "bimserver", "installLocation"));
		assertTrue(((GSDestinationPanel) wizard.getWizardTree().findWizardBean("destination")).getReadOnly());
	}
}
