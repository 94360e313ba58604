/*
 * Describes the bean properties of ExecWizardActionBellano for java.beans introspection. The
 * target class is loaded by name into a static field when this class initialises. The descriptor
 * array is built on the first request and cached in pds for later calls.
 */
package com.bellano.ishield;

import java.beans.BeanDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Exposes the configurable properties of ExecWizardActionBellano to bean tools, and its exit code.
 * The remaining fields stay hidden.
 */
public class ExecWizardActionBellanoBeanInfo extends SimpleBeanInfo {
    /**
     * Reuses the cached Class if it is set, otherwise loads it by name; a missing class surfaces
     * as NoClassDefFoundError during class initialisation.
     */
    private static final Class beanClass = (ExecWizardActionBellanoBeanInfo.execWizardActionBellanoClass == null ? (ExecWizardActionBellanoBeanInfo.execWizardActionBellanoClass = ExecWizardActionBellanoBeanInfo.loadClass("com.bellano.ishield.ExecWizardActionBellano")) : ExecWizardActionBellanoBeanInfo.execWizardActionBellanoClass);
    private BeanDescriptor bd = null;
    private PropertyDescriptor[] pds = null;
    static Class execWizardActionBellanoClass;

    static Class loadClass( String className ) {
        try {
            return Class.forName( className );
        }
        catch( ClassNotFoundException exc ) {
            throw new NoClassDefFoundError( exc.getMessage() );
        }
    }

    /**
     * Builds nine descriptors in a fixed order on the first call. Each PropertyDescriptor needs
     * matching accessor methods on the bean class, and any failure is turned into an unchecked
     * Error.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        if( pds == null ) {
            pds = new PropertyDescriptor[9];

            try {
                pds[0] = new PropertyDescriptor( "command", beanClass );
                pds[1] = new PropertyDescriptor( "arguments", beanClass );
                pds[2] = new PropertyDescriptor( "bundleExecutable", beanClass );
                pds[3] = new PropertyDescriptor( "stdoutDestination", beanClass );
                pds[4] = new PropertyDescriptor( "stderrDestination", beanClass );
                pds[5] = new PropertyDescriptor( "waitForCompletion", beanClass );
                pds[6] = new PropertyDescriptor( "description", beanClass );
                pds[7] = new PropertyDescriptor( "bundleExecutableBeanID", beanClass );
                pds[8] = new PropertyDescriptor( "exitCode", beanClass );
            }
            catch( Exception exc ) {
                throw new Error();
            }
        }
        return pds;
    }

    /**
     * Performs the same name-to-Class lookup as loadClass, with a missing class turned into
     * NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
