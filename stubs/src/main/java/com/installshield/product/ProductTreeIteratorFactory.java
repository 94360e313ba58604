package com.installshield.product;

import java.util.Vector;

/**
 * Stand-in for the installer framework's factory of product tree iterators.
 */
public class ProductTreeIteratorFactory {

    /**
     * Iterates the features below root (root included when it is one), parents before children.
     */
    public static ProductTreeIterator createFeatureIterator(ProductBean root) {
        Vector features = new Vector();
        if (root.getProductTree() != null) {
            Vector all = new Vector();
            collect(root.getProductTree(), root, all);
            for (int i = 0; i < all.size(); i++) {
                if (all.elementAt(i) instanceof ProductFeature) {
                    features.addElement(all.elementAt(i));
                }
            }
        }
        return new ProductTreeIterator(features);
    }

    private static void collect(ProductTree tree, ProductBean bean, Vector list) {
        list.addElement(bean);
        for (int i = 0; i < tree.getChildCount(bean); i++) {
            collect(tree, tree.getChild(bean, i), list);
        }
    }
}
