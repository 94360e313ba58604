package com.installshield.product.service.product;

import com.installshield.product.ProductAction;
import com.installshield.product.ProductBean;
import com.installshield.product.ProductException;
import com.installshield.product.ProductTree;
import com.installshield.product.RequiredBytesTable;
import com.installshield.product.SoftwareObject;
import com.installshield.product.SoftwareObjectKey;
import com.installshield.product.service.registry.RegistryService;
import com.installshield.util.OperationRejectedException;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stand-in implementation of the product service: the product tree comes from the wizard file
 * that the runner reads (load). Its lines "product:path = class" create the beans, path being the
 * ids from the root down joined with '/', and "product:id.property = value" set their properties
 * (a property may be a path such as key.UID, an array element as files[0]; in a dictionary such
 * as extendedProperties the key names an entry, "product:id.extendedProperties.key = class"
 * creates it);
 * "product:id.condition = class" (condition2, ... for more) gives the bean a condition,
 * "product:id.condition.property = value" sets a property of it. A software object whose UID the
 * product registry holds counts as installed. The tree is kept for the whole run, whatever
 * product source callers name.
 */
public class ProductServiceImpl implements ProductService {

    private static final String PREFIX = "product:";

    private final WizardServices services;
    private final ProductTree tree = new ProductTree();
    private final Hashtable conditions = new Hashtable();

    public ProductServiceImpl(WizardServices services) {
        this.services = services;
    }

    /**
     * Reads the product tree from the wizard file.
     */
    public void load(File wizardFile) throws IOException, ServiceException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(wizardFile), "UTF-8"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (!line.startsWith(PREFIX) || eq < 0) {
                    continue;
                }
                String name = line.substring(PREFIX.length(), eq).trim();
                String value = line.substring(eq + 1).trim();
                int dot = name.indexOf('.');
                int conditionDot = name.indexOf('.', dot + 1);
                if (dot < 0) {
                    addBean(name, value);
                } else if (name.substring(dot + 1).matches("condition\\d*")) {
                    addCondition(name, name.substring(0, dot), value);
                } else if (conditionDot > 0 && conditions.containsKey(name.substring(0, conditionDot))) {
                    setProperty(conditions.get(name.substring(0, conditionDot)), name.substring(conditionDot + 1), value);
                } else {
                    setProductBeanProperty(null, name.substring(0, dot), name.substring(dot + 1), value);
                }
            }
        } finally {
            in.close();
        }
        markInstalled();
    }

    private void addBean(String path, String className) throws ServiceException {
        int slash = path.lastIndexOf('/');
        String beanId = path.substring(slash + 1);
        ProductBean parent = slash < 0 ? null : tree.getBean(path.substring(path.lastIndexOf('/', slash - 1) + 1, slash));
        if (slash >= 0 && parent == null) {
            throw new ServiceException("product bean " + path + ": its parent is not defined before it");
        }
        try {
            ProductBean bean = (ProductBean) Class.forName(className).newInstance();
            bean.setBeanId(beanId);
            bean.setWizard(services.getWizard());
            tree.add(parent, bean);
        } catch (OperationRejectedException e) {
            throw new ServiceException("product bean " + beanId + " is defined twice");
        } catch (ReflectiveOperationException e) {
            throw new ServiceException("cannot create product bean " + beanId + ": " + e);
        } catch (ClassCastException e) {
            throw new ServiceException(className + " is not a product bean");
        }
    }

    private void addCondition(String key, String beanId, String className) throws ServiceException {
        try {
            WizardBeanCondition condition = (WizardBeanCondition) Class.forName(className).newInstance();
            bean(beanId).addCondition(condition);
            conditions.put(key, condition);
        } catch (ReflectiveOperationException e) {
            throw new ServiceException("cannot create condition " + key + ": " + e);
        }
    }

    /**
     * Software objects registered in the product registry are installed.
     */
    private void markInstalled() throws ServiceException {
        RegistryService registry = (RegistryService) services.getService("registryService");
        Vector beans = tree.getBeans();
        for (int i = 0; i < beans.size(); i++) {
            if (beans.elementAt(i) instanceof SoftwareObject) {
                SoftwareObject object = (SoftwareObject) beans.elementAt(i);
                String uid = object.getKey().getUID();
                if (uid.length() > 0 && registry.getSoftwareObjects(uid).length > 0) {
                    ((ProductBean) object).setInstalled(true);
                }
            }
        }
    }

    private ProductBean bean(String beanId) throws ServiceException {
        ProductBean bean = beanId == null ? tree.getRoot() : tree.getBean(beanId);
        if (bean == null) {
            throw new ServiceException("no product bean " + (beanId == null ? "(root)" : beanId));
        }
        return bean;
    }

    public Object getProductBeanProperty(String productSource, String beanId, String property) throws ServiceException {
        return getProperty(bean(beanId), property);
    }

    public void setProductBeanProperty(String productSource, String beanId, String property, Object value) throws ServiceException {
        setProperty(bean(beanId), property, value);
    }

    /**
     * Sets a property path ("key.UID") through the beans' getters and the last setter.
     */
    private static void setProperty(Object bean, String property, Object value) throws ServiceException {
        int bracket = property.indexOf('[');
        if (bracket > 0 && property.endsWith("]")) {
            // An array element ("files[1]"): the array grows as needed.
            String name = property.substring(0, bracket);
            int index = Integer.parseInt(property.substring(bracket + 1, property.length() - 1));
            Object array = getProperty(bean, name);
            Class type = descriptor(bean, name).getPropertyType().getComponentType();
            int length = array == null ? 0 : Array.getLength(array);
            Object grown = Array.newInstance(type, Math.max(index + 1, length));
            if (array != null) {
                System.arraycopy(array, 0, grown, 0, length);
            }
            Array.set(grown, index, convert(value, type));
            setProperty(bean, name, grown);
            return;
        }
        int dot = property.lastIndexOf('.');
        Object target = dot < 0 ? bean : getProperty(bean, property.substring(0, dot));
        if (target instanceof Dictionary) {
            ((Dictionary) target).put(property.substring(dot + 1), create(String.valueOf(value)));
            return;
        }
        PropertyDescriptor p = descriptor(target, property.substring(dot + 1));
        if (p.getWriteMethod() == null) {
            throw new ServiceException("product bean property " + property + " cannot be set");
        }
        invoke(p.getWriteMethod(), target, new Object[] { convert(value, p.getPropertyType()) });
    }

    public ProductTree getSoftwareObjectTree(String productSource, String[] properties) {
        return tree;
    }

    public Object getProductTreeProperty(String productSource, String property) throws ServiceException {
        return getProperty(tree, property);
    }

    public String getProductTreeRoot(String productSource) throws ServiceException {
        return bean(null).getBeanId();
    }

    public RequiredBytesTable getRequiredBytes(String productSource, String beanId) throws ServiceException {
        RequiredBytesTable table = new RequiredBytesTable();
        addRequiredBytes(bean(beanId), table);
        return table;
    }

    private void addRequiredBytes(ProductBean bean, RequiredBytesTable table) throws ServiceException {
        if (!bean.isActive()) {
            return;
        }
        if (bean instanceof ProductAction) {
            try {
                table.addBytes(((ProductAction) bean).getRequiredBytes());
            } catch (ProductException e) {
                throw new ServiceException(e.getCode(), e.getMessage());
            }
        }
        for (int i = 0; i < tree.getChildCount(bean); i++) {
            addRequiredBytes(tree.getChild(bean, i), table);
        }
    }

    public SoftwareObject[] getCurrentSoftwareObjectInstallSequence(String productSource) {
        Vector beans = tree.getBeans();
        Vector sequence = new Vector();
        for (int i = 0; i < beans.size(); i++) {
            ProductBean bean = (ProductBean) beans.elementAt(i);
            if (bean instanceof SoftwareObject && tree.isActiveInTree(bean)) {
                sequence.addElement(bean);
            }
        }
        SoftwareObject[] objects = new SoftwareObject[sequence.size()];
        sequence.copyInto(objects);
        return objects;
    }

    /**
     * Prints the product beans' properties of plain values, "id.property = value" a line.
     */
    public void printProperties(PrintStream out) throws ServiceException {
        Vector beans = tree.getBeans();
        for (int i = 0; i < beans.size(); i++) {
            ProductBean bean = (ProductBean) beans.elementAt(i);
            try {
                PropertyDescriptor[] all = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
                for (int j = 0; j < all.length; j++) {
                    Class type = all[j].getPropertyType();
                    if (all[j].getReadMethod() != null && (type == String.class || type == SoftwareObjectKey.class
                        || type != null && type.isPrimitive())) {
                        out.println(bean.getBeanId() + "." + all[j].getName() + " = " + invoke(all[j].getReadMethod(), bean, new Object[0]));
                    }
                }
            } catch (IntrospectionException e) {
                throw new ServiceException(e.toString());
            }
        }
    }

    /**
     * Reads a property path ("key.version.major") through the beans' getters.
     */
    private static Object getProperty(Object target, String path) throws ServiceException {
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length; i++) {
            if (target == null) {
                throw new ServiceException("property " + path + ": " + names[i - 1] + " is null");
            }
            if (target instanceof Dictionary) {
                target = ((Dictionary) target).get(names[i]);
                continue;
            }
            PropertyDescriptor p = descriptor(target, names[i]);
            if (p.getReadMethod() == null) {
                throw new ServiceException("property " + path + " cannot be read");
            }
            target = invoke(p.getReadMethod(), target, new Object[0]);
        }
        return target;
    }

    private static PropertyDescriptor descriptor(Object target, String name) throws ServiceException {
        try {
            PropertyDescriptor[] all = Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors();
            for (int i = 0; i < all.length; i++) {
                if (all[i].getName().equals(name)) {
                    return all[i];
                }
            }
        } catch (IntrospectionException e) {
            throw new ServiceException(e.toString());
        }
        throw new ServiceException(target.getClass().getName() + " has no property " + name);
    }

    private static Object create(String className) throws ServiceException {
        try {
            return Class.forName(className.trim()).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new ServiceException("cannot create " + className + ": " + e);
        }
    }

    private static Object invoke(Method method, Object target, Object[] args) throws ServiceException {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new ServiceException(e.toString());
        } catch (InvocationTargetException e) {
            throw new ServiceException(String.valueOf(e.getCause()));
        }
    }

    private static Object convert(Object value, Class type) throws ServiceException {
        if (!(value instanceof String) || type == String.class || type == Object.class) {
            return value;
        }
        String text = ((String) value).trim();
        try {
            if (type == boolean.class || type == Boolean.class) {
                return Boolean.valueOf(text);
            }
            if (type == int.class || type == Integer.class) {
                return Integer.valueOf(text);
            }
            if (type == long.class || type == Long.class) {
                return Long.valueOf(text);
            }
        } catch (NumberFormatException e) {
            throw new ServiceException("not a number: " + text);
        }
        throw new ServiceException("cannot set a " + type.getName() + " from text");
    }
}
