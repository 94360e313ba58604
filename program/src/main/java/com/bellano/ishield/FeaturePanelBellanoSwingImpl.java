/*
 * Shows the product's features as a check-box tree in a Swing wizard panel, plus a space summary
 * and a description pane. The class is its own tree model, cell renderer and mouse, key, selection
 * and action listener. Each model call wraps ProductBean objects from productTree in new
 * ProductBeanNode objects, keeping only visible children. A click on a check box or the space key
 * toggles a bean's active state through getFP(), then refreshes the nodes, space labels and Next
 * button. initialize must run before entering, which reloads the tree; actionPerformed saves the
 * expansion and selection so the next entering can restore them.
 */
package com.bellano.ishield;

import com.installshield.product.Product;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductFeature;
import com.installshield.product.ProductTree;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.util.OperationRejectedException;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.awt.ColumnConstraints;
import com.installshield.wizard.awt.ColumnLayout;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class FeaturePanelBellanoSwingImpl
	extends GSDefaultSwingWizardPanelImpl
	implements TreeModel, TreeCellRenderer, MouseListener, KeyListener, TreeSelectionListener, ActionListener
	{
	/**
	 * Cell component built anew for every render; it reports the check box's accessible context,
	 * so assistive tools treat the row as a check box.
	 */
	private class AccessibleCheckBoxPanel extends JPanel
		{
		JCheckBox cb;

		JLabel l;

		/**
		 * Returns the panel's own context when no check box was made, as for a non-selectable
		 * root.
		 */
		public AccessibleContext getAccessibleContext()
			{
			if (cb != null)
				return cb.getAccessibleContext();
			else
				return super.getAccessibleContext();
			}

		public AccessibleCheckBoxPanel(ProductBeanNode node, String caption,
				boolean required, boolean selected)
			{
			super(new GridBagLayout());
			setOpaque(false);

			// cb is still null here, so the name goes on the panel's own context.
			getAccessibleContext().setAccessibleName(caption); // accessibility

			// Root rows get only a label unless a subclass makes isRootSelectable return true.
			if ((!node.root || isRootSelectable()))
				{
				cb = new JCheckBox();
				add(cb, constrain(0));
				cb.setOpaque(false);
				cb.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 6));
				// A required bean always shows checked. Required or installed beans are disabled,
				// matching toggleBeanActiveState, which refuses to change them.
				cb.setSelected(required
						|| getFP().isBeanActive(node.bean.getBeanId()));
				cb
						.setEnabled(!required
								&& !getFP().isBeanInstalled(node.bean.getBeanId()));

				// store the last check box instance for later use (mouse
				// handling)
				lastCheckBox = cb;

				cb.getAccessibleContext().setAccessibleName(caption); // accessibility
				}

			l = new JLabel(caption.toString());
			add(l, constrain(1));
			l.setIcon(null);
			l.setEnabled(!required);

			// Copies the look-and-feel selection colours; the label must be opaque or its
			// background is not painted.
			if (selected)
				{
				Color c = (Color) UIManager.getDefaults().get(
						"Tree.selectionBackground");
				if (c != null)
					l.setBackground(c);
				c = (Color) UIManager.getDefaults().get(
						"Tree.selectionForeground");
				if (c != null)
					l.setForeground(c);
				l.setOpaque(true);
				}
			}
		}

	/**
	 * contains the ProductBean and the root display name if the bean is a root
	 */
	private class ProductBeanNode
		{
		private ProductBean bean;

		private String rootDisplayName;

		/**
		 * True only through the two-argument constructor; it hides the check box and switches
		 * toString to the root display name.
		 */
		private boolean root;

		/**
		 * Model methods create new node objects on every call, so JTree can match paths, expansion
		 * and selection across calls only through this id-based equality.
		 */
		public boolean equals(Object o)
			{
			if (o instanceof ProductBeanNode)
				return ((ProductBeanNode) o).bean.getBeanId().equals(
						(bean.getBeanId()));
			else
				return false;
			}

		public int hashCode()
			{
			return bean.getBeanId().hashCode();
			}

		/**
		 * The renderer shows this text. Non-root rows get the display name plus required/installed
		 * suffixes from getNodeCaption.
		 */
		public String toString()
			{
			return root ? rootDisplayName : getNodeCaption(
					resolveString(bean.getDisplayName()),
					getFP().isBeanRequired(bean.getBeanId()),
					getFP().isBeanInstalled(bean.getBeanId()));
			}

		/**
		 * Rejects a null bean at once, so equals and hashCode can call bean.getBeanId() without a
		 * null check.
		 */
		private ProductBeanNode(ProductBean bean)
			{
			if (bean == null)
				throw new NullPointerException();
			this.bean = bean;
			rootDisplayName = null;
			root = false;
			}

		private ProductBeanNode(ProductBean bean, String rootDisplayName)
			{
			if (bean == null)
				throw new NullPointerException();
			this.bean = bean;
			this.rootDisplayName = resolveString(rootDisplayName);
			root = true;
			}
		}

	/**
	 * Created in initialize; entering, expand and the mouse and key handlers assume it exists.
	 */
	private JTree tree = null;

	// the ProductTree
	private ProductTree productTree = createEmptyTree();

	// the listeners of the TreeModel
	private Vector treeListeners = new Vector();

	// the last check box instance
	private JCheckBox lastCheckBox = null;

	// indicates if the last mouse press hit a check box
	private boolean clickStart = false;

	// helper field for recursive expand method
	private int expandedLevel = 0;

	// indicates that the panel was left with the back or next button
	private boolean wasExit = false;

	// lower panel for "space required/space available"
	private JPanel spacePane = null;

	private JPanel spaceBorder1 = null;

	private JPanel spaceBorder2 = null;

	// label to text+space required
	private JLabel requiredSpaceText = null;

	// label to space required
	private JLabel requiredSpace = null;

	// label to text+space available
	private JLabel availableSpaceText = null;

	// label to space available
	private JLabel availableSpace = null;

	private JScrollPane descriptionPane = null;

	private JTextArea descriptionText = null;

	private JPanel headerPane;
	/**
	 * Expanded paths saved under row 0 by actionPerformed and read once by the next entering; null
	 * means the root was collapsed.
	 */
	private Enumeration expandedNodesEnum;
	private TreePath selectionPath = null;

	/**
	 * Taken from the wizard's navigation controller in initialize. The panel listens to them only
	 * between entering and actionPerformed.
	 */
	private JButton backButton;
	private JButton nextButton;
	
	public FeaturePanelBellanoSwingImpl()
		{
		}

	public void addTreeModelListener(TreeModelListener l)
		{
		treeListeners.addElement(l);
		}

	/**
	 * Registration failures are logged and not rethrown, so the build goes on.
	 */
	public void build(WizardBuilderSupport support)
		{
		super.build(support);

		// register the panel's inner classes with the builder
		try
			{
			support.putClass(GSDefaultSwingWizardPanelImpl.class.getName());
			support.putClass(ProductBeanNode.class.getName());
			support.putClass(AccessibleCheckBoxPanel.class.getName());
			}
		catch (Exception e)
			{
			support.logEvent(this, "err", e);
			}
		}

	/**
	 * Only the column is set: check box at 0, label at 1, all else default.
	 */
	private GridBagConstraints constrain(int column)
		{
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = column;
		return constraints;
		}

	private ProductTree createEmptyTree()
		{
		// create the tree with an empty product; a rejected operation is
		// not expected here
		try
			{
			return new ProductTree(new Product());
			}
		catch (OperationRejectedException ignore)
			{
			// Turns the checked exception into an Error, so the field initializer can call this
			// method.
			throw new Error();
			}
		}

	public void entering(WizardBeanEvent event)
		{
		GSLogAll gslogall = null;

		WizardBean bean;

		// The logging bean is optional; when it is not found, nothing is logged.
		bean = getPanel().getWizardTree().findWizardBean("gslogall");
		if (bean != null)
			gslogall = (GSLogAll) bean;

		if (gslogall != null)
			gslogall.log("FeaturePanelBellanoSwingImpl entering (id:"
					+ getPanel().getBeanId() + ")");

		refreshSpace();
		// get the new ProductTree
		try
			{
			// A service failure is logged and replaced by an empty tree, so the panel still shows.
			productTree = getFP().getProductTree();
			}
		catch (ServiceException e)
			{
			logEvent(this, "err", e);
			productTree = createEmptyTree();
			}
		refreshNextButton();
		// A structure change at the root makes the JTree drop its old nodes and query the model
		// again for the new productTree.
		fireTreeStructureChanged(this, new Object[]
			{ getRoot() }, new int[0], new Object[0]);
		// if wasExit=true & Remember Expand Level set - show the old tree

		if (wasExit && getFP().getRememberExpandLevel())
			{
			// try to expand the old, expanded tree
			if (expandedNodesEnum != null)
				while (expandedNodesEnum.hasMoreElements())
					tree.expandPath((TreePath) expandedNodesEnum.nextElement());
			else
				tree.collapseRow(0);
			if (selectionPath != null)
				tree.setSelectionPath(selectionPath);
			else
				tree.setSelectionRow(0);
			}
		else
			{
			// if no Remember Expand Level: reset tree
			expand(productTree.getRoot());
			tree.setSelectionRow(0);
			}
		// Added here and removed in actionPerformed, so each visit registers this panel once per
		// button.
		backButton.addActionListener(this);
		nextButton.addActionListener(this);
		}

	/**
	 * utill for recursively expand the necessary nodes (if the collapse level doesn't
	 * reach the bottom)
	 */
	private void expand(ProductBean bean)
		{
		// if the Initial expand level <= 0, than don't expand
		if (getFP().getInitialExpandLevel() <= 0)
			{
			// A level of zero or less leaves only the collapsed root row.
			tree.collapseRow(0);
			return;
			}

		// get the parent path
		Stack pathStack = new Stack();
		ProductBean parent = bean;
		while (parent != null)
			{
			pathStack.push(parent);
			parent = productTree.getParent(parent);
			}

		// convert the parent stack to ProductBeanNode array. it forms the new
		// path.
		Object[] pathObjects = new Object[pathStack.size()];
		for (int i = 0; i < pathObjects.length; i++)
			pathObjects[i] = new ProductBeanNode((ProductBean) pathStack.pop());

		// expand the tree
		tree.expandPath(new TreePath(pathObjects));

		// recursively expand the children, if the initial collapse level isn
		// 't reached.
		expandedLevel++;

		// With level 2: root expanded, counter 1 < 2, each child expanded, counter 2 stops. The
		// root and its children are open, so grandchildren show.
		if (expandedLevel >= getFP().getInitialExpandLevel())
			{
			expandedLevel--;
			return;
			}

		// Walks every child in productTree, visible or not.
		for (int i = 0; i < productTree.getChildCount(bean); i++)
			expand(productTree.getChild(bean, i));

		expandedLevel--;
		}

	/**
	 * Sends the event to each listener added through addTreeModelListener, the JTree among them.
	 */
	private void fireTreeNodesChanged(Object source, Object[] path,
			int[] childrenIndices, Object[] children)
		{
		TreeModelEvent e = new TreeModelEvent(source, path, childrenIndices,
				children);

		for (int i = 0; i < treeListeners.size(); i++)
			((TreeModelListener) treeListeners.elementAt(i))
					.treeNodesChanged(e);
		}

	private void fireTreeStructureChanged(Object source, Object[] path,
			int[] childrenIndices, Object[] children)
		{
		TreeModelEvent e = new TreeModelEvent(source, path, childrenIndices,
				children);

		for (int i = 0; i < treeListeners.size(); i++)
			((TreeModelListener) treeListeners.elementAt(i))
					.treeStructureChanged(e);
		}

	/**
	 * The index counts visible children only, the same way getChildCount and getIndexOfChild
	 * count.
	 */
	public Object getChild(Object parent, int index)
		{
		return new ProductBeanNode((ProductBean) getVisibleChildren(((ProductBeanNode) parent).bean)[index]);
		}

	public int getChildCount(Object parent)
		{
		return getVisibleChildren(((ProductBeanNode) parent).bean).length;
		}

	private FeaturePanelBellano getFP()
		{
		return (FeaturePanelBellano) getPanel();
		}

	/**
	 * Returns -1 when the child is not among the visible children.
	 */
	public int getIndexOfChild(Object parent, Object child)
		{
		// Counted over the visible children, as getChild and getChildCount count.
		return java.util.Arrays.asList(getVisibleChildren(((ProductBeanNode) parent).bean)).indexOf(((ProductBeanNode) child).bean);
		}

	/**
	 * For each flag that is true, a space and a localized label are appended, the required label
	 * before the installed one.
	 */
	protected String getNodeCaption(String displayName, boolean required,
			boolean installed)
		{
		StringBuffer buf = new StringBuffer();
		buf.append(displayName);
		if (required)
			{
			buf.append(" ");
			buf
					.append(LocalizedStringResolver
							.resolve(
									"com.installshield.product.i18n.ProductResources",
									"FeaturePanel.requiredLabel"));
			}
		if (installed)
			{
			buf.append(" ");
			buf
					.append(LocalizedStringResolver
							.resolve(
									"com.installshield.product.i18n.ProductResources",
									"FeaturePanel.installedLabel"));
			}
		return buf.toString();
		}

	/**
	 * A new root-flagged node on every call; it still equals earlier ones through the bean id.
	 */
	public Object getRoot()
		{
		return new ProductBeanNode(productTree.getRoot(), getFP()
				.getRootDisplayName());
		}

	/**
	 * A new panel is built for each cell; the checked state comes from getFP() at render time, so
	 * a nodes-changed event is enough to update it.
	 */
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean isSelected, boolean expanded, boolean leaf, int row,
			boolean hasFocus)
		{
		hasFocus = false;

		ProductBeanNode node = (ProductBeanNode) value;

		// find out the required state
		boolean required = getFP().isBeanRequired(node.bean.getBeanId());

		return new AccessibleCheckBoxPanel(node, value.toString(), required,
				isSelected);
		}

	// returns the visible children of the bean
	private Object[] getVisibleChildren(ProductBean bean)
		{
		Vector children = new Vector();

		for (int i = 0; i < productTree.getChildCount(bean); i++)
			{
			ProductBean child = productTree.getChild(bean, i);

			if (((child instanceof ProductFeature) && (getFP().isBeanVisible(child
					.getBeanId())))
					|| ((child instanceof Product
							&& child != productTree.getRoot() && (getFP()
							.isBeanVisible(child.getBeanId())))))
				children.addElement(child);
			}

		Object[] array = new Object[children.size()];
		children.copyInto(array);
		return array;
		}

	/**
	 * Builds the components once; entering later fills them and depends on tree, the buttons and
	 * the labels made here.
	 */
	public void initialize(WizardBeanEvent event)
		{
		super.initialize(event);
		SwingWizardUI sui = (SwingWizardUI) getWizard().getUI();
		backButton = (JButton) sui.getNavigationController().back();
		nextButton = (JButton) sui.getNavigationController().next();
		// initialize panel components
		JScrollPane treePane = new JScrollPane(this.tree = new JTree(this));
		treePane.setBackground (new JPanel().getBackground());
		treePane.setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createEmptyBorder(0, 0, 0, 6), BorderFactory
				.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED)));
		this.getContentPane().setLayout (new BorderLayout());
		this.getContentPane().add(treePane, BorderLayout.CENTER);
		// basic tree
		this.tree.setShowsRootHandles(true);
		this.tree.setEditable(false);
		// listeners
		this.tree.setCellRenderer(this);
		this.tree.addMouseListener(this);
		this.tree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.tree.addKeyListener(this);
		this.tree.setBackground(java.awt.Color.WHITE);
		// row height fits the check box
		this.tree.setRowHeight(new JCheckBox().getPreferredSize().height);
		this.tree.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// description
		tree.getAccessibleContext().setAccessibleName(resolveString(getFP().getDescription())); // accessibilty
		tree.addTreeSelectionListener(this);
		// lower panel for "space required/space available"
		this.getContentPane().add(this.spacePane = new JPanel(),
				BorderLayout.SOUTH);
		spacePane.setLayout(new ColumnLayout());
		spacePane.setBorder(BorderFactory
				.createCompoundBorder(
						BorderFactory.createEmptyBorder(6, 0, 0, 0),
						BorderFactory
								.createCompoundBorder(
										BorderFactory
												.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED),
										BorderFactory.createEmptyBorder(2, 4,
												2, 30))));
		spacePane.add(this.spaceBorder1 = new JPanel(),
				ColumnConstraints.createHorizontalFill());
		spaceBorder1.setLayout(new BorderLayout());
		spacePane.add(this.spaceBorder2 = new JPanel(),
				ColumnConstraints.createHorizontalFill());
		spaceBorder2.setLayout(new BorderLayout());
		// Created empty here and placed into the border panels by refreshSpace.
		requiredSpaceText = new JLabel();
		requiredSpace = new JLabel();
		availableSpaceText = new JLabel();
		availableSpace = new JLabel();
		
		//description text panel
		this.getContentPane().add(this.descriptionPane = new JScrollPane(),
				BorderLayout.EAST);
		descriptionPane.setViewportView(
				this.descriptionText = new JTextArea());
		descriptionPane.setBackground (new JPanel().getBackground());
		descriptionPane.setBorder (BorderFactory.createEtchedBorder(javax.swing.border.EtchedBorder.LOWERED));
		descriptionPane.setViewportBorder(BorderFactory.createEmptyBorder (0, 2, 0, 2));
		descriptionPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		descriptionPane.getVerticalScrollBar().setUnitIncrement(20);
		descriptionText.setBorder (BorderFactory.createEmptyBorder(2, 2, 2, 2));
		descriptionText.setBounds(descriptionPane.getViewportBorderBounds());
		descriptionText.setEditable(false);
		descriptionText.setLineWrap(true);
		descriptionText.setWrapStyleWord(true);
		// Fifteen columns fix the preferred width of the east-side description pane.
		descriptionText.setColumns(15);
		descriptionText.setBackground(new JPanel().getBackground());
		}

	/**
	 * A node whose children are all hidden counts as a leaf.
	 */
	public boolean isLeaf(Object node)
		{
		return (getVisibleChildren(((ProductBeanNode) node).bean).length == 0);
		}

	/**
	 * Subclasses may return true to give the root a check box and let the mouse and space key
	 * toggle it.
	 */
	protected boolean isRootSelectable()
		{
		return false;
		}

	// key methods - to select the current node pressing the space
	public void keyPressed(KeyEvent event)
		{
		if (event.getKeyChar() == ' ')
			{
			TreePath path = tree.getSelectionPath();
			if (path != null
					&& (!((ProductBeanNode) path.getLastPathComponent()).root || isRootSelectable()))
				toggleBeanActiveState(((ProductBeanNode) path
						.getLastPathComponent()).bean);

			// Consuming the space stops further handling of that key. The refreshes run even when
			// nothing was toggled.
			event.consume();

			refreshSpace();

			refreshNextButton();
			}
		}

	public void keyReleased(KeyEvent event)
		{
		}

	public void keyTyped(KeyEvent event)
		{
		}

	// mouse methods - for checkbox activate
	public void mouseClicked(MouseEvent e)
		{
		}

	public void mouseEntered(MouseEvent event)
		{
		}

	public void mouseExited(MouseEvent event)
		{
		}

	/**
	 * Records whether the press hit a check box; mouseReleased toggles only if it did. A press
	 * outside any row clears the flag.
	 */
	public void mousePressed(MouseEvent event)
		{
		TreePath path = tree.getPathForLocation(event.getX(), event.getY());
		if (path != null
				&& (!((ProductBeanNode) path.getLastPathComponent()).root || isRootSelectable()))
			{
			// fetch the bounds of the check box, if this check box is clicked,
			// toggle the appropriate state
			Rectangle pathBounds = tree.getPathBounds(path);
			Insets insets = lastCheckBox.getInsets();
			java.awt.Dimension dim = lastCheckBox.getPreferredSize();
			// Check-box area relative to the row: insets removed and centred vertically. A
			// 24-pixel row and 20-pixel check box put its top at insets.top + 2. The 6-pixel right
			// border from the constructor is left out of the width.
			Rectangle cbBounds = new Rectangle(insets.left, insets.top
					+ (pathBounds.height - dim.height) / 2, dim.width
					- insets.left - insets.right, dim.height - insets.top
					- insets.bottom);

			// The press point is shifted into row coordinates before the test.
			clickStart = cbBounds.contains(event.getX() - pathBounds.x, event
					.getY()
					- pathBounds.y);
			}
		else
			clickStart = false;
		}

	/**
	 * Uses the current selection, not the point under the cursor, and toggles only when the
	 * release falls inside that row's bounds.
	 */
	public void mouseReleased(MouseEvent event)
		{
		// if this mouse message belongs to the check box activate event than
		// toggle the active state
		if (clickStart)
			{
			TreePath path = tree.getSelectionPath();
			if (path != null)
				{
				Rectangle pathBounds = tree.getPathBounds(path);
				if (pathBounds.contains(event.getX(), event.getY()))
					{
					ProductBean bean = ((ProductBeanNode) path
							.getLastPathComponent()).bean;

					toggleBeanActiveState(bean);

					refreshSpace();

					refreshNextButton();
					}
				}
			}

		// Cleared after every release, so a later release cannot reuse an old press.
		clickStart = false;
		}

	/**
	 * Shows the description of the new lead selection, or clears it when nothing is selected.
	 */
	public void valueChanged(TreeSelectionEvent e)
		{
		TreePath path = e.getNewLeadSelectionPath();
		if (path != null)
			{
			ProductBean bean = ((ProductBeanNode) path.getLastPathComponent()).bean;
			refreshDescription(bean);
			}
		else
			refreshDescription(null);
		}

	/**
	 * Depth-first, sends one nodes-changed event for this node and each visible node below it,
	 * collapsed ones included, so every caption and check box is drawn again.
	 */
	private void refreshNodes(TreePath pathToRefresh)
		{
		fireTreeNodesChanged(this, pathToRefresh.getPath(), new int[0],
				new Object[0]);

		int count = getChildCount(pathToRefresh.getLastPathComponent());
		for (int i = 0; i < count; i++)
			{
			Object[] parent = pathToRefresh.getPath();
			Object[] newPath = new Object[parent.length + 1];
			System.arraycopy(parent, 0, newPath, 0, parent.length);
			newPath[newPath.length - 1] = getChild(
					pathToRefresh.getLastPathComponent(), i);

			refreshNodes(new TreePath(newPath));
			}
		}

	public void removeTreeModelListener(TreeModelListener l)
		{
		treeListeners.removeElement(l);
		}

	protected String resolveString(String str)
		{
		return super.resolveString(str);
		}

	// toggles the ProductBean's active state (without activate/deactivate all
	// the children)
	private void toggleBeanActiveState(ProductBean bean)
		{
		// only the non required nodes can change state
		if (!getFP().isBeanRequired(bean.getBeanId()))
			{
			// Installed beans keep their state too.
			if (!getFP().isBeanInstalled(bean.getBeanId()))
				{
				getFP().setBeanActive(bean.getBeanId(),
						!getFP().isBeanActive(bean.getBeanId()));

				// The whole tree is refreshed from the root, not only the toggled row.
				refreshNodes(new TreePath(new Object[]
					{ getRoot() }));

				// Removing and setting the same path fires selection events, so valueChanged runs
				// again and the selected row is repainted.
				TreePath selectedPath = tree.getSelectionPath();
				tree.removeSelectionPath(selectedPath);
				tree.setSelectionPath(selectedPath);
				}
			}
		}

	/**
	 * Rebuilds both size labels from getFP() and places them in the bottom panel; keyPressed and
	 * mouseReleased call it after each toggle.
	 */
	private void refreshSpace()
		{
		// recalculate "required space"
		double roundSpace = getFP().getRequiredSpace();
		if (!(roundSpace == 0))
			{
			// Bytes become MB when the unit is MB and GB otherwise, then are rounded to one
			// decimal. For example, 1572864 bytes in MB gives 1.5, shown as "1.5 MB". Zero skips
			// the division and shows as "0.0".
			if (getFP().getSpaceMeasurementUnit() == FeaturePanelBellano.MB)
				roundSpace = roundSpace / (1024 * 1024);
			else
				roundSpace = roundSpace / (1024 * 1024 * 1024);
			roundSpace = roundSpace * 10;
			roundSpace = Math.round(roundSpace);
			roundSpace = roundSpace / 10;
			}
		String rs = resolveString(getFP().getRequiredSpaceText());
		String rsAct;
		// The unit is checked again to choose the suffix, so the number and the suffix always
		// agree.
		if (getFP().getSpaceMeasurementUnit() == FeaturePanelBellano.MB)
			rsAct = roundSpace + " MB";
		else
			rsAct = roundSpace + " GB";
		requiredSpace.setText(rsAct);
		requiredSpace.setDisplayedMnemonic(0);
		requiredSpace.setLabelFor(null);
		requiredSpace.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		requiredSpaceText.setText(rs);
		requiredSpaceText.setDisplayedMnemonic(0);
		requiredSpaceText.setLabelFor(null);
		requiredSpaceText.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);

		// recalculate the "available space"
		double roundSpace2 = getFP().getAvailableSpace();
		if (!(roundSpace2 == 0))
			{
			if (getFP().getSpaceMeasurementUnit() == FeaturePanelBellano.MB)
				roundSpace2 = roundSpace2 / (1024 * 1024);
			else
				roundSpace2 = roundSpace2 / (1024 * 1024 * 1024);
			roundSpace2 = roundSpace2 * 10;
			roundSpace2 = Math.round(roundSpace2);
			roundSpace2 = roundSpace2 / 10;
			}
		String as = resolveString(getFP().getAvailableSpaceText());
		String asAct;
		if (getFP().getSpaceMeasurementUnit() == FeaturePanelBellano.MB)
			asAct = roundSpace2 + " MB";
		else
			asAct = roundSpace2 + " GB";
		availableSpace.setText(asAct);
		availableSpace.setDisplayedMnemonic(0);
		availableSpace.setLabelFor(null);
		availableSpace.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		availableSpaceText.setText(as);
		availableSpaceText.setDisplayedMnemonic(0);
		availableSpaceText.setLabelFor(null);
		availableSpaceText
				.setHorizontalAlignment(javax.swing.SwingConstants.LEFT);

		// Adding a component again to the same container moves it, not copies it, so repeated
		// calls leave one label at each position.
		spaceBorder1.add(requiredSpaceText, BorderLayout.CENTER);
		spaceBorder1.add(requiredSpace, BorderLayout.EAST);
		spaceBorder2.add(availableSpaceText, BorderLayout.CENTER);
		spaceBorder2.add(availableSpace, BorderLayout.EAST);

		requiredSpaceText.validate();
		requiredSpaceText.repaint();
		requiredSpace.validate();
		requiredSpace.repaint();
		availableSpaceText.validate();
		availableSpaceText.repaint();
		availableSpace.validate();
		availableSpace.repaint();
		}

	/**
	 * Next is enabled only when at least one feature is chosen and not yet installed.
	 */
	private void refreshNextButton ()
		{
		if (beanToInstallSelected(productTree.getRoot()))
			nextButton.setEnabled(true);
		else
			nextButton.setEnabled(false);
		nextButton.repaint();
		}
	
	/**
	 * Depth-first over all children, hidden ones too, but only into features: children of nested
	 * products are never checked. Returns at the first feature that is active and not installed;
	 * an installed active feature leads to a search of its own children.
	 */
	private boolean beanToInstallSelected(ProductBean beanToCheck) {
		
		for (int i = 0; i < productTree.getChildCount(beanToCheck); i++)
			{
			if ((productTree.getChild(beanToCheck,i)) instanceof ProductFeature) {
				if (
				
							( (getFP().isBeanActive( 
									(productTree.getChild(beanToCheck,i)).getBeanId() )) && 
									(!getFP().isBeanInstalled
											( (productTree.getChild(beanToCheck,i)).getBeanId() )) ) 
						)
						return true;
							else
								if (beanToInstallSelected((productTree.getChild(beanToCheck,i))) )
									return true;
			
			}
			}		
		return false;
		}
	/**
	 * A new header panel with the caption is set on each call and replaces the former one.
	 */
	private void refreshDescription(ProductBean selectedBean)
		{
		descriptionPane.setColumnHeaderView(
				this.headerPane = new JPanel());
		headerPane.setLayout (new ColumnLayout());
		JLabel headerText = new JLabel();
		headerPane.removeAll();
		headerPane.setBackground(new JPanel().getBackground());
		String descrcaptionact = resolveString(getFP().getDescriptionCaption());
		headerText.setText(descrcaptionact);
		headerText.setDisplayedMnemonic(0);
		headerText.setLabelFor(null);
		headerText.setBorder (BorderFactory.createEmptyBorder(2, 4, 2, 4));
		headerPane.add(headerText, ColumnConstraints.createHorizontalFill());
		headerText.validate();
		headerText.repaint();

		// Beans that are neither feature nor product get an empty description.
		String text = "";
		if (selectedBean == null)
			text = "";
		else if (selectedBean instanceof ProductFeature)
			text = resolveString(((ProductFeature) selectedBean).getDescription());
		else if (selectedBean instanceof Product)
			text = resolveString(((Product) selectedBean).getDescription());
		descriptionText.setText(text);
		descriptionText.repaint();
		}

	/**
	 * Runs when Back or Next is pressed. It saves the expansion and selection for the next
	 * entering, then removes itself so later clicks on other panels do not overwrite them.
	 */
	public void actionPerformed(ActionEvent e)
		{
		expandedNodesEnum=tree.getExpandedDescendants(tree.getPathForRow(0));
		selectionPath = tree.getSelectionPath();
		wasExit = true;
		backButton.removeActionListener(this);
		nextButton.removeActionListener(this);
		}

		/**
		 * The tree is not editable, so no edited values arrive here.
		 */
		public void valueForPathChanged(TreePath path, Object newValue)
		{
		}
	}
