/*
 * Starts a wizard with a user interface as a background task through JobRun.start, waits for the
 * feature tree to appear, and reads it on the Swing event thread. It then clicks Next and waits
 * for the wizard to exit with code 0. The product has a feature chain a/a1/a11, an invisible
 * feature hidden, and a deeper chain b/b1/b11/b111, with initialExpandLevel set to 3.
 */
package com.bellano.ishield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installshield.wizard.Wizard;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The feature selection panel shows the product's visible features as a tree, expanded to its
 * initial expand level, with the disk space below; Next leaves it while a feature to install is
 * chosen.
 */
public class FeaturePanelBellanoSwingImplTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void visibleFeaturesAreCountedAndExpandedAlike() throws Exception {
		// hidden stands between a and b in the product, so b is the second child only if invisible
		// features are left out of the tree.
		FutureTask<Wizard> run = JobRun.start(folder.getRoot(), new String[0],
			"features = com.bellano.ishield.FeaturePanelBellano",
			"features.initialExpandLevel = 3",
			"product:ac = com.installshield.product.Product",
			"product:ac.installLocation = " + folder.getRoot() + "/AC",
			"product:ac/a = com.installshield.product.ProductFeature",
			"product:a/a1 = com.installshield.product.ProductFeature",
			"product:a1/a11 = com.installshield.product.ProductFeature",
			"product:ac/hidden = com.installshield.product.ProductFeature",
			"product:hidden.visible = false",
			"product:ac/b = com.installshield.product.ProductFeature",
			"product:b/b1 = com.installshield.product.ProductFeature",
			"product:b1/b11 = com.installshield.product.ProductFeature",
			"product:b11/b111 = com.installshield.product.ProductFeature");

		final JTree tree = JobRun.waitFor(JTree.class, null);
		// The anonymous Runnable can only capture final locals, so its results come back through
		// these arrays.
		final boolean[] seen = new boolean[3];
		final int[] index = new int[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TreeModel model = tree.getModel();
				Object root = model.getRoot();
				// Taking b by index 1 and asking for its index back checks that the model counts
				// visible children the same way both times.
				Object b = model.getChild(root, 1);
				index[0] = model.getIndexOfChild(root, b);
				Object a = model.getChild(root, 0);
				Object a1 = model.getChild(a, 0);
				Object b1 = model.getChild(b, 0);
				// Paths of up to three nodes, counting the root, are expected to be expanded,
				// while the four-node path root/b/b1/b11 is not.
				seen[0] = tree.isExpanded(new TreePath(new Object[] { root, a, a1 }));
				seen[1] = tree.isExpanded(new TreePath(new Object[] { root, b, b1 }));
				seen[2] = tree.isExpanded(new TreePath(new Object[] { root, b, b1, model.getChild(b1, 0) }));
			}
		});
		assertEquals(1, index[0]);
		assertTrue(seen[0]);
		assertTrue(seen[1]);
		assertFalse(seen[2]);

		// Next must be enabled here. The click is queued on the event thread, and run.get waits up
		// to 20 seconds for the wizard to finish.
		final JButton next = JobRun.waitFor(JButton.class, "Next >");
		assertTrue(next.isEnabled());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				next.doClick();
			}
		});
		assertEquals(0, run.get(20, TimeUnit.SECONDS).getExitCode());
	}
}
