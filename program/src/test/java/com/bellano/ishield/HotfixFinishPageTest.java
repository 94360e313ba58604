/*
 * Both tests write a wizard file with HotfixTesting.write, run it with HotfixTesting.run and
 * inspect the beans afterwards. The first fills the finish panel from two
 * SetHotfixFinishPanelMessage actions for AC and a SetHotfixFinishPanel carrying the BIM Server
 * Manager failure. It then checks which of the nine declared rows remain. The second checks the
 * locks set by the cancel-off and back-disabled actions on the install action and the finish
 * panel.
 */
package com.bellano.ishield;

import static com.bellano.ishield.HotfixTesting.run;
import static com.bellano.ishield.HotfixTesting.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.product.wizardbeans.InstallAction;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizardx.panels.UserInputField;
import com.installshield.wizardx.panels.UserInputPanel;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The hotfix's finish page and the navigation locks of the hotfix wizard.
 */
public class HotfixFinishPageTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The finish page keeps one row for a product that was updated and two for one that failed;
	 * the first result recorded for a product stays.
	 */
	@Test
	public void finishPageShowsOneRowPerUpdatedProductAndTwoPerFailedOne() throws Exception {
		// Both message actions record a result for AC, so "later" must not appear; the $L message
		// takes the product name and its folder as arguments.
		StringBuilder text = new StringBuilder(
			"first = com.bellano.ishield.SetHotfixFinishPanelMessage\n"
			+ "first.product = AC\n"
			+ "first.message = $L(GR_Strings, HotfixAutoLogSuccessful.message, Studio 25, /Apps/Studio 25)\n"
			+ "second = com.bellano.ishield.SetHotfixFinishPanelMessage\n"
			+ "second.product = AC\n"
			+ "second.message = later\n"
			+ "sethotfixfinishpanel = com.bellano.ishield.SetHotfixFinishPanel\n"
			+ "sethotfixfinishpanel.messageBM = Updating Manager in /Apps/Manager failed.\n"
			+ "sethotfixfinishpanel.failedMessageBM = $L(GR_Strings, HotfixAutoLogExited.message)\n"
			+ "finishuserinputpanel = com.bellano.ishield.UserInputPanelBellano\n");
		// Three rows per product, in the order ac, bs, bm: success, failure and failure text.
		String[] rows = { "acSuccess", "acFailed", "acFailedText", "bsSuccess", "bsFailed", "bsFailedText", "bmSuccess", "bmFailed", "bmFailedText" };
		for (int i = 0; i < rows.length; i++) {
			text.append("finishuserinputpanel.fields[" + i + "].type = 1\n").append("finishuserinputpanel.fields[" + i + "].name = " + rows[i] + "\n");
		}

		Wizard wizard = run(write(folder.newFile("finish.wizard"), text.toString()));

		UserInputField[] fields = ((UserInputPanel) wizard.getWizardTree().findWizardBean("finishuserinputpanel")).getFields();
		// Of the nine rows, only acSuccess, bmFailed and bmFailedText are left; bs has no result,
		// so none of its rows remain.
		assertEquals(3, fields.length);
		assertEquals("acSuccess", fields[0].getName());
		// endsWith is used because the part before the colon is the product label the panel adds.
		assertTrue(fields[0].getValue(), fields[0].getValue().endsWith(":Studio 25 in /Apps/Studio 25 was updated successfully.</html>"));
		assertEquals("bmFailed", fields[1].getName());
		assertEquals("<html>BIM Server Manager:Updating Manager in /Apps/Manager failed.</html>", fields[1].getValue());
		assertEquals("bmFailedText", fields[2].getName());
		// The $L value of failedMessageBM resolves to this text, which is wrapped in html like the
		// other rows.
		assertEquals("<html>The installer was closed before the update finished.</html>", fields[2].getValue());
	}

	@Test
	public void hotfixWizardCannotBeCancelledWhileInstallingNorGoBackFromTheFinishPage() throws Exception {
		Wizard wizard = run(write(new File(folder.getRoot(), "locks.wizard"),
			"cancel = com.bellano.ishield.SetInstallCancelOffWizardAction\n"
			+ "back = com.bellano.ishield.SetBackButtonDisabledFinishPanelWizardAction\n"
			+ "install = com.installshield.product.wizardbeans.InstallAction\n"
			+ "finishuserinputpanel = com.bellano.ishield.UserInputPanelBellano\n"));

		assertFalse(((InstallAction) wizard.getWizardTree().findWizardBean("install")).isCancelable());
		assertEquals(4, ((WizardPanel) wizard.getWizardTree().findWizardBean("finishuserinputpanel")).getNavigationOptions());
	}
}
