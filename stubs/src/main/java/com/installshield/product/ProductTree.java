package com.installshield.product;

import com.installshield.product.actions.UninstallerArchive;
import com.installshield.util.OperationRejectedException;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in for the installer framework's product tree: the product bean at the root, its
 * features, components and actions below it, looked up by id, and the install location of each
 * bean (a relative location is taken under its parent's location).
 */
public class ProductTree {

    private ProductBean root;
    private final Hashtable beans = new Hashtable();
    private final Hashtable parents = new Hashtable();
    private final Hashtable children = new Hashtable();

    /**
     * An empty tree.
     */
    public ProductTree() {
    }

    /**
     * A tree of root alone.
     */
    public ProductTree(ProductBean root) throws OperationRejectedException {
        add(null, root);
    }

    /**
     * Adds a bean as the last child of parent; a null parent makes it the root. A bean that is in
     * a tree already, or whose id the tree has, is rejected.
     */
    public void add(ProductBean parent, ProductBean bean) throws OperationRejectedException {
        if (bean.getProductTree() != null || beans.containsKey(bean.getBeanId())) {
            throw new OperationRejectedException();
        }
        if (parent == null) {
            root = bean;
        } else {
            parents.put(bean, parent);
            childList(parent).addElement(bean);
        }
        beans.put(bean.getBeanId(), bean);
        bean.setProductTree(this);
    }

    private Vector childList(ProductBean bean) {
        Vector list = (Vector) children.get(bean);
        if (list == null) {
            list = new Vector();
            children.put(bean, list);
        }
        return list;
    }

    public ProductBean getRoot() {
        return root;
    }

    public ProductBean getBean(String beanId) {
        return beanId == null ? null : (ProductBean) beans.get(beanId);
    }

    public ProductBean getParent(ProductBean bean) {
        return (ProductBean) parents.get(bean);
    }

    public int getChildCount(ProductBean bean) {
        return childList(bean).size();
    }

    public ProductBean getChild(ProductBean bean, int index) {
        return (ProductBean) childList(bean).elementAt(index);
    }

    public int getChildIndex(ProductBean bean) {
        ProductBean parent = getParent(bean);
        return parent == null ? -1 : childList(parent).indexOf(bean);
    }

    /**
     * Every bean of the tree, parents before their children.
     */
    public Vector getBeans() {
        Vector list = new Vector();
        if (root != null) {
            collect(root, list);
        }
        return list;
    }

    private void collect(ProductBean bean, Vector list) {
        list.addElement(bean);
        for (int i = 0; i < getChildCount(bean); i++) {
            collect(getChild(bean, i), list);
        }
    }

    /**
     * True when the bean and all its parents are active.
     */
    public boolean isActiveInTree(ProductBean bean) {
        for (ProductBean b = bean; b != null; b = getParent(b)) {
            if (!b.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The absolute install location of a bean: its own location when it is locatable and has one
     * (resolved, and taken under its parent's location when relative), else its parent's.
     */
    public String getInstallLocation(ProductBean bean) {
        ProductBean parent = getParent(bean);
        String parentLocation = parent == null ? "" : getInstallLocation(parent);
        if (bean instanceof Locatable) {
            String location = ((Locatable) bean).getInstallLocation();
            if (location != null && location.trim().length() > 0) {
                location = bean.resolveString(location);
                if (parentLocation.length() == 0 || new File(location).isAbsolute()) {
                    return location;
                }
                return new File(parentLocation, location).getPath();
            }
        }
        return parentLocation;
    }

    /**
     * How a bean installs: 1 (replace) when its component is installed already, else 0.
     */
    public int getReplaceOption(ProductBean bean) {
        for (ProductBean b = bean; b != null; b = getParent(b)) {
            if (b instanceof ProductComponent) {
                return b.isInstalled() ? 1 : 0;
            }
        }
        return 0;
    }

    /**
     * The product's uninstaller bean, or null when the tree has none.
     */
    public UninstallerArchive getUninstallerArchive() {
        Vector list = getBeans();
        for (int i = 0; i < list.size(); i++) {
            if (list.elementAt(i) instanceof UninstallerArchive) {
                return (UninstallerArchive) list.elementAt(i);
            }
        }
        return null;
    }
}
