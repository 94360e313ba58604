package com.installshield.product;

import java.util.Vector;

/**
 * Stand-in for the installer framework's iterator over a part of the product tree: begin() and
 * end() are markers before the first and after the last bean, getNext steps from one to the next.
 */
public class ProductTreeIterator {

    private final ProductBean begin = new ProductBean();
    private final ProductBean end = new ProductBean();
    private final Vector beans;

    ProductTreeIterator(Vector beans) {
        this.beans = beans;
    }

    public ProductBean begin() {
        return begin;
    }

    public ProductBean end() {
        return end;
    }

    public ProductBean getNext(ProductBean bean) {
        int next = bean == begin ? 0 : beans.indexOf(bean) + 1;
        return next > 0 || bean == begin ? (next < beans.size() ? (ProductBean) beans.elementAt(next) : end) : end;
    }
}
