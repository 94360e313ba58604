package com.installshield.wizard;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the installer framework's wizard tree: the beans of a wizard with their parents
 * and children, in run order.
 */
public class WizardTree {

    private final WizardBean root = new WizardBean();
    private final Map<WizardBean, List<WizardBean>> children = new IdentityHashMap<WizardBean, List<WizardBean>>();
    private final Map<WizardBean, WizardBean> parents = new IdentityHashMap<WizardBean, WizardBean>();

    public WizardBean getRoot() {
        return root;
    }

    /**
     * Adds a bean as the last child of parent (the root when parent is null).
     */
    public void add(WizardBean parent, WizardBean bean) {
        if (parent == null) {
            parent = root;
        }
        List<WizardBean> list = children.get(parent);
        if (list == null) {
            list = new ArrayList<WizardBean>();
            children.put(parent, list);
        }
        list.add(bean);
        parents.put(bean, parent);
    }

    public List<WizardBean> getChildren(WizardBean bean) {
        List<WizardBean> list = children.get(bean);
        return list == null ? new ArrayList<WizardBean>() : list;
    }

    public WizardBean getParent(WizardBean bean) {
        return parents.get(bean);
    }

    public WizardBean getFirstChild(WizardBean bean) {
        List<WizardBean> list = getChildren(bean);
        return list.isEmpty() ? null : list.get(0);
    }

    public WizardBean getNextSibling(WizardBean bean) {
        List<WizardBean> list = getChildren(getParent(bean));
        int i = list.indexOf(bean);
        return i < 0 || i + 1 >= list.size() ? null : list.get(i + 1);
    }

    public WizardBean findWizardBean(String beanId) {
        return find(root, beanId);
    }

    private WizardBean find(WizardBean bean, String beanId) {
        for (WizardBean child : getChildren(bean)) {
            if (beanId.equals(child.getBeanId())) {
                return child;
            }
            WizardBean found = find(child, beanId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Every bean below the root, parents before their children.
     */
    public List<WizardBean> getBeans() {
        List<WizardBean> beans = new ArrayList<WizardBean>();
        collect(root, beans);
        return beans;
    }

    private void collect(WizardBean bean, List<WizardBean> beans) {
        for (WizardBean child : getChildren(bean)) {
            beans.add(child);
            collect(child, beans);
        }
    }
}
