package com.installshield.product.service.product;

import com.installshield.product.ProductTree;
import com.installshield.product.RequiredBytesTable;
import com.installshield.product.SoftwareObject;
import com.installshield.wizard.service.ServiceException;

/**
 * Stand-in for the installer framework's product service ("productService"): the product tree of
 * a product source (the callers name it "/product.xml") and the properties of its beans.
 */
public interface ProductService {

    /**
     * A property of a bean (the product root when beanId is null); the property may be a path
     * such as "key.version.major".
     */
    Object getProductBeanProperty(String productSource, String beanId, String property) throws ServiceException;

    /**
     * Sets a property of a bean (the product root when beanId is null); a text value is converted
     * to the property's type ("True", "False", numbers).
     */
    void setProductBeanProperty(String productSource, String beanId, String property, Object value) throws ServiceException;

    /**
     * The product tree; properties names the bean properties the caller reads (all are there).
     */
    ProductTree getSoftwareObjectTree(String productSource, String[] properties) throws ServiceException;

    /**
     * A property of the product tree itself, such as "uninstallerArchive".
     */
    Object getProductTreeProperty(String productSource, String property) throws ServiceException;

    /**
     * The id of the product tree's root bean.
     */
    String getProductTreeRoot(String productSource) throws ServiceException;

    /**
     * The disk space that the active actions at and below a bean need.
     */
    RequiredBytesTable getRequiredBytes(String productSource, String beanId) throws ServiceException;

    /**
     * The software objects an install would install now (active, with all parents active), in
     * install order.
     */
    SoftwareObject[] getCurrentSoftwareObjectInstallSequence(String productSource) throws ServiceException;
}
