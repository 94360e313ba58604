package com.installshield.wizard;

/**
 * Stand-in for the installer framework's tree iterator: walks the beans that run, parents before
 * children, skipping inactive beans and beans whose conditions are false (with their children).
 */
public class WizardTreeIterator {

    private final WizardTree tree;

    public WizardTreeIterator(WizardTree tree) {
        this.tree = tree;
    }

    /**
     * The next bean that runs after bean (after the start when bean is null), or end().
     */
    public WizardBean getNext(WizardBean bean) {
        WizardBean candidate = bean == null ? tree.getFirstChild(tree.getRoot()) : following(bean, true);
        while (candidate != null && !(candidate.isActive() && candidate.conditionsTrue())) {
            candidate = following(candidate, false);
        }
        return candidate == null ? end() : candidate;
    }

    private WizardBean following(WizardBean bean, boolean intoChildren) {
        if (intoChildren && tree.getFirstChild(bean) != null) {
            return tree.getFirstChild(bean);
        }
        for (WizardBean b = bean; b != null && b != tree.getRoot(); b = tree.getParent(b)) {
            WizardBean sibling = tree.getNextSibling(b);
            if (sibling != null) {
                return sibling;
            }
        }
        return null;
    }

    public WizardBean end() {
        return null;
    }
}
