package com.installshield.wizard.runner;

import com.installshield.product.service.product.ProductServiceImpl;
import com.installshield.util.jvm.LauncherWriter;
import com.installshield.wizard.AsynchronousWizardAction;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardAction;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardBeanCondition;
import com.installshield.wizard.WizardBeanEvent;
import com.installshield.wizard.WizardBuilderSupport;
import com.installshield.wizard.WizardPanel;
import com.installshield.wizard.WizardTreeIterator;
import com.installshield.wizard.WizardUI;
import com.installshield.wizard.service.ServiceException;
import com.installshield.wizard.service.WizardServices;
import com.installshield.wizard.swing.DefaultSwingWizardPanelImpl;
import com.installshield.wizard.swing.SwingWizardUI;

import java.awt.GraphicsEnvironment;
import java.beans.Introspector;
import java.beans.PropertyEditor;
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
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in host's runner: it does what the installer framework does with a wizard. It reads a
 * plain wizard file, creates the beans, sets their properties, runs every bean's build, then walks
 * the beans: a bean whose conditions are false is skipped (with its children), an action runs
 * execute (with the Swing view of its progress renderer shown, if it has one), a panel shows its
 * Swing view in a frame with Back, Next and Cancel (with -silent it is entered and left without a
 * window). A bean may make the walk jump on (Wizard.setNextBean); Back returns to the panel shown
 * before. At the end it prints the beans' and the product's properties.
 * <p>
 * Command line: {@code [-silent] [-Dsetting=value]... [-W id.property=value]... wizardfile}.
 * <p>
 * Wizard file, one entry a line ({@code #} starts a comment):
 * <pre>
 * title = text                      the wizard's title (macros allowed)
 * ui = class                        the Swing user interface (default SwingWizardUI)
 * ui.property = value               a property of the user interface (none when silent)
 * launcher = class                  a launcher writer, written at build time (write())
 * launcher.property = value         its properties (fileName, launcherStub, localizedNames[i],
 *                                   applicationArchive.fileName)
 * id = class                        a bean, in run order
 * parentId/id = class               a bean that is the last child of parentId
 * id.property = value               a bean property; property[i] for an array element; a path
 *                                   (id.fields[0].name) reaches into properties' values, created
 *                                   with their type's no-arg constructor when missing (an array
 *                                   property with an add method instead of a setter, such as
 *                                   shortcuts and addShortcut, gets them added)
 * id.condition = class              a condition of bean id (condition2, condition3, ... for more)
 * id.condition.property = value     a property of that condition
 * product:...                       product tree lines, handed to productService.load(File)
 * </pre>
 * A value is converted to the setter's type; for a type other than text, number or flag it names
 * the class of the value to create (a URL: a class path resource such as reslib/gsmacosxppk.zip,
 * or a URL). A property that the bean's BeanInfo gives an editor takes its value from the editor's
 * setAsText.
 */
public class WizardRunner {

    private static final String PRODUCT = "product:";

    public static void main(String[] args) throws Exception {
        Wizard wizard = run(args, System.out);
        System.exit(wizard.getExitCode());
    }

    /**
     * Runs the wizard the arguments name; prints its log and properties to out.
     */
    public static Wizard run(String[] args, PrintStream out) throws Exception {
        // The graphics environment loads its font libraries by the os.name it first sees: with a
        // display, start it before a setting names another system.
        if (!GraphicsEnvironment.isHeadless()) {
            GraphicsEnvironment.getLocalGraphicsEnvironment();
        }
        boolean silent = false;
        List<String[]> overrides = new ArrayList<String[]>();
        File wizardFile = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-silent")) {
                silent = true;
            } else if (args[i].startsWith("-D") && args[i].indexOf('=') > 2) {
                String[] kv = split(args[i].substring(2), '=');
                if (kv[0].equals("os.name")) {
                    pickPlatform();
                }
                System.setProperty(kv[0], kv[1]);
            } else if (args[i].equals("-W") && i + 1 < args.length) {
                overrides.add(split(args[++i], '='));
            } else {
                wizardFile = new File(args[i]);
            }
        }
        if (wizardFile == null) {
            throw new IllegalArgumentException("usage: WizardRunner [-silent] [-Dsetting=value]... [-W id.property=value]... wizardfile");
        }
        Wizard wizard = new Wizard();
        Map<String, Object> objects = new LinkedHashMap<String, Object>();
        boolean hasProduct = false;
        String uiClass = SwingWizardUI.class.getName();
        List<String[]> uiProperties = new ArrayList<String[]>();
        LauncherWriter launcher = null;
        List<String[]> entries = read(wizardFile);
        entries.addAll(overrides);
        for (String[] entry : entries) {
            String key = entry[0];
            String value = entry[1];
            if (key.startsWith(PRODUCT)) {
                hasProduct = true;
            } else if (key.equals("title")) {
                wizard.setTitle(value);
            } else if (key.equals("ui")) {
                uiClass = value;
            } else if (key.startsWith("ui.") && !objects.containsKey("ui")) {
                uiProperties.add(new String[] { key.substring(3), value });
            } else if (key.equals("launcher")) {
                launcher = (LauncherWriter) create(value);
                objects.put(key, launcher);
            } else if (key.indexOf('.') < 0) {
                int slash = key.lastIndexOf('/');
                String id = key.substring(slash + 1);
                WizardBean parent = slash < 0 ? null : (WizardBean) objects.get(key.substring(0, slash));
                if (slash >= 0 && parent == null) {
                    throw new IllegalArgumentException("no bean " + key.substring(0, slash) + " before " + key);
                }
                WizardBean bean = (WizardBean) create(value);
                bean.setBeanId(id);
                wizard.addWizardBean(parent, bean);
                objects.put(id, bean);
            } else if (key.matches("[^.]+\\.condition\\d*")) {
                WizardBeanCondition condition = (WizardBeanCondition) create(value);
                bean(objects, key.substring(0, key.indexOf('.'))).addCondition(condition);
                objects.put(key, condition);
            } else {
                String[] path = key.split("\\.");
                int n = path.length - 1;
                while (n > 1 && !objects.containsKey(join(path, n))) {
                    n--;
                }
                Object target = objects.get(join(path, n));
                if (target == null) {
                    throw new IllegalArgumentException("no bean or condition for " + key);
                }
                for (int i = n; i < path.length - 1; i++) {
                    target = element(target, path[i]);
                }
                setProperty(target, path[path.length - 1], value);
            }
        }
        if (hasProduct) {
            ((ProductServiceImpl) wizard.getServices().getService("productService")).load(wizardFile);
        }
        if (!silent && GraphicsEnvironment.isHeadless()) {
            WizardServices.log("runner", "wrn", "no display: the wizard runs silently");
            silent = true;
        }
        if (!silent) {
            wizard.setUI((WizardUI) create(uiClass));
            for (String[] property : uiProperties) {
                setProperty(wizard.getUI(), property[0], property[1]);
            }
        }
        build(wizard);
        if (launcher != null) {
            launcher.write();
            WizardServices.log("build", "msg1", "launcher " + launcher.getFileName());
        }
        if (wizard.getUI() instanceof SwingWizardUI) {
            // the host's window stands before the first bean runs (the beans may reach into it)
            ((SwingWizardUI) wizard.getUI()).getFrame();
        }
        walk(wizard);
        if (wizard.getUI() instanceof SwingWizardUI) {
            ((SwingWizardUI) wizard.getUI()).close();
        }
        printProperties(wizard, out);
        return wizard;
    }

    /**
     * The JDK picks how it starts programs, and its fonts, by os.name when it first needs them; a
     * run that sets os.name to another platform's name has them picked for this machine before.
     */
    private static void pickPlatform() throws ClassNotFoundException {
        Class.forName("java.lang.ProcessImpl");
        if (!GraphicsEnvironment.isHeadless()) {
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
    }

    private static String[] split(String s, char c) {
        int i = s.indexOf(c);
        if (i < 0) {
            throw new IllegalArgumentException("expected name" + c + "value: " + s);
        }
        return new String[] { s.substring(0, i).trim(), s.substring(i + 1).trim() };
    }

    private static List<String[]> read(File file) throws IOException {
        List<String[]> entries = new ArrayList<String[]>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.trim().length() > 0 && !line.trim().startsWith("#")) {
                    entries.add(split(line, '='));
                }
            }
        } finally {
            reader.close();
        }
        return entries;
    }

    private static WizardBean bean(Map<String, Object> objects, String id) {
        Object bean = objects.get(id);
        if (!(bean instanceof WizardBean)) {
            throw new IllegalArgumentException("no bean " + id);
        }
        return (WizardBean) bean;
    }

    private static String join(String[] path, int n) {
        StringBuilder s = new StringBuilder(path[0]);
        for (int i = 1; i < n; i++) {
            s.append('.').append(path[i]);
        }
        return s.toString();
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).newInstance();
    }

    private static PropertyDescriptor descriptor(Object target, String name) throws Exception {
        String property = name.indexOf('[') < 0 ? name : name.substring(0, name.indexOf('['));
        // the bean's BeanInfo first (it may name a property editor), then all its properties
        // (a BeanInfo that lists some properties hides the others from the builder only)
        for (int flag : new int[] { Introspector.USE_ALL_BEANINFO, Introspector.IGNORE_ALL_BEANINFO }) {
            for (PropertyDescriptor p : Introspector.getBeanInfo(target.getClass(), flag).getPropertyDescriptors()) {
                if (p.getName().equalsIgnoreCase(property) && p.getWriteMethod() != null && p.getReadMethod() != null) {
                    return p;
                }
            }
        }
        throw new IllegalArgumentException(target.getClass().getName() + " has no property " + property);
    }

    private static int index(String name) {
        return name.indexOf('[') < 0 ? -1 : Integer.parseInt(name.substring(name.indexOf('[') + 1, name.indexOf(']')));
    }

    /**
     * The value of property name (or name[i]) of target, created with its type's no-arg
     * constructor when missing (a too short array grows).
     */
    private static Object element(Object target, String name) throws Exception {
        Method add = adder(target, name);
        if (add != null) {
            return added(target, name, add);
        }
        PropertyDescriptor p = descriptor(target, name);
        Object value = p.getReadMethod().invoke(target);
        int index = index(name);
        if (index < 0) {
            if (value == null) {
                value = p.getPropertyType().newInstance();
                p.getWriteMethod().invoke(target, value);
            }
            return value;
        }
        Object array = grown(p.getPropertyType(), value, index);
        if (Array.get(array, index) == null) {
            Array.set(array, index, p.getPropertyType().getComponentType().newInstance());
        }
        p.getWriteMethod().invoke(target, array);
        return Array.get(array, index);
    }

    /**
     * For name[i] of an array property that has a getter but no setter, the method that adds an
     * element (getShortcuts and addShortcut(ShortcutBellano)), else null.
     */
    private static Method adder(Object target, String name) throws Exception {
        String property = name.indexOf('[') < 0 ? name : name.substring(0, name.indexOf('['));
        if (index(name) < 0 || !property.endsWith("s")) {
            return null;
        }
        for (PropertyDescriptor p : Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors()) {
            if (p.getName().equalsIgnoreCase(property) && p.getWriteMethod() == null && p.getReadMethod() != null
                    && p.getPropertyType().isArray()) {
                String add = "add" + property.substring(0, property.length() - 1);
                for (Method m : target.getClass().getMethods()) {
                    if (m.getName().equalsIgnoreCase(add) && m.getParameterTypes().length == 1
                            && m.getParameterTypes()[0] == p.getPropertyType().getComponentType()) {
                        return m;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Element i of the property the add method belongs to, adding new elements (made with their
     * no-arg constructor) up to it.
     */
    private static Object added(Object target, String name, Method add) throws Exception {
        Method get = target.getClass().getMethod("get" + name.substring(0, 1).toUpperCase() + name.substring(1, name.indexOf('[')));
        int index = index(name);
        while (Array.getLength(get.invoke(target)) <= index) {
            add.invoke(target, add.getParameterTypes()[0].newInstance());
        }
        return Array.get(get.invoke(target), index);
    }

    private static Object grown(Class<?> type, Object array, int index) {
        int length = array == null ? 0 : Array.getLength(array);
        if (index < length) {
            return array;
        }
        Object grown = Array.newInstance(type.getComponentType(), index + 1);
        for (int i = 0; i < length; i++) {
            Array.set(grown, i, Array.get(array, i));
        }
        return grown;
    }

    /**
     * Sets property name (or name[i], an element of an array property) of target to value.
     */
    private static void setProperty(Object target, String name, String value) throws Exception {
        PropertyDescriptor p = descriptor(target, name);
        int index = index(name);
        if (index < 0 && p.getPropertyEditorClass() != null) {
            // the property's editor (from the bean's BeanInfo) turns the text into the value
            PropertyEditor editor = (PropertyEditor) p.getPropertyEditorClass().newInstance();
            editor.setAsText(value);
            p.getWriteMethod().invoke(target, editor.getValue());
        } else if (index < 0) {
            p.getWriteMethod().invoke(target, convert(p.getPropertyType(), value));
        } else {
            Object array = grown(p.getPropertyType(), p.getReadMethod().invoke(target), index);
            Array.set(array, index, convert(p.getPropertyType().getComponentType(), value));
            p.getWriteMethod().invoke(target, array);
        }
    }

    private static Object convert(Class<?> type, String value) throws ReflectiveOperationException, IOException {
        if (type == String.class || type == Object.class) {
            return value;
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(value);
        }
        if (type == long.class || type == Long.class) {
            return Long.valueOf(value);
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(value);
        }
        if (type == double.class || type == Double.class) {
            return Double.valueOf(value);
        }
        if (type == URL.class) {
            return value.indexOf(':') < 0 ? WizardRunner.class.getClassLoader().getResource(value) : new URL(value);
        }
        return value.length() == 0 ? null : create(value);
    }

    /**
     * Runs the build of every bean, its conditions, its panel view and the user interface.
     */
    private static void build(Wizard wizard) throws Exception {
        WizardBuilderSupport support = new WizardBuilderSupport(wizard);
        for (WizardBean bean : wizard.getWizardTree().getBeans()) {
            try {
                bean.build(support);
                for (WizardBeanCondition condition : bean.getConditions()) {
                    condition.build(support);
                }
                if (bean instanceof WizardPanel && wizard.getUI() != null) {
                    DefaultSwingWizardPanelImpl impl = ((WizardPanel) bean).getSwingImpl();
                    if (impl != null) {
                        impl.build(support);
                    }
                }
            } catch (RuntimeException e) {
                WizardServices.log(bean, "err", e);
            }
        }
        if (wizard.getUI() instanceof SwingWizardUI) {
            ((SwingWizardUI) wizard.getUI()).build(support);
        }
        for (String service : support.getRequiredServices()) {
            try {
                wizard.getServices().getService(service);
            } catch (ServiceException e) {
                WizardServices.log("build", "err", e.getMessage());
            }
        }
        WizardServices.log("build", "msg1", support.getClasses().size() + " classes, " + support.getResources().size() + " resources, "
                + support.getResourceBundles().size() + " bundles, services " + support.getRequiredServices());
    }

    /**
     * Walks the beans that run, in order; Back returns to the panel shown before.
     */
    private static void walk(Wizard wizard) {
        WizardTreeIterator iterator = wizard.getIterator();
        WizardUI ui = wizard.getUI();
        List<WizardPanel> shown = new ArrayList<WizardPanel>();
        WizardBean bean = iterator.getNext(null);
        while (bean != iterator.end() && !wizard.isFinished()) {
            wizard.setCurrentBean(bean);
            WizardBeanEvent event = new WizardBeanEvent(bean, ui);
            try {
                if (bean instanceof AsynchronousWizardAction && ((AsynchronousWizardAction) bean).getProgressRenderer() != null
                        && ui instanceof SwingWizardUI) {
                    ((SwingWizardUI) ui).executeWithProgress((AsynchronousWizardAction) bean, event);
                } else if (bean instanceof WizardAction) {
                    ((WizardAction) bean).execute(event);
                } else if (bean instanceof WizardPanel) {
                    WizardPanel panel = (WizardPanel) bean;
                    if (panel.queryEnter(event)) {
                        int choice = ui instanceof SwingWizardUI ? ((SwingWizardUI) ui).showPanel(panel, event, !shown.isEmpty())
                                : panel.queryExit(event) ? SwingWizardUI.NEXT : SwingWizardUI.EXIT;
                        if (choice == SwingWizardUI.BACK) {
                            bean = shown.remove(shown.size() - 1);
                            wizard.setNextBean(null);
                            continue;
                        }
                        if (choice == SwingWizardUI.EXIT) {
                            if (!wizard.isFinished()) {
                                WizardServices.log(panel, "err", "the panel cannot be left");
                                wizard.exit(1);
                            }
                            break;
                        }
                        panel.exited(event);
                        panel.execute(event);
                        shown.add(panel);
                    }
                }
            } catch (RuntimeException e) {
                WizardServices.log(bean, "err", e);
            }
            WizardBean jump = wizard.getNextBean();
            wizard.setNextBean(null);
            bean = jump == null ? iterator.getNext(bean) : jump.isActive() && jump.conditionsTrue() ? jump : iterator.getNext(jump);
        }
    }

    /**
     * Prints each bean's readable properties of plain values (all of them, also where a BeanInfo
     * lists only some), then the product's.
     */
    private static void printProperties(Wizard wizard, PrintStream out) throws Exception {
        out.println("== wizard beans (exit code " + wizard.getExitCode() + ")");
        for (WizardBean bean : wizard.getWizardTree().getBeans()) {
            out.println(bean.getBeanId() + " = " + bean.getClass().getName());
            for (PropertyDescriptor p : Introspector.getBeanInfo(bean.getClass(), Introspector.IGNORE_ALL_BEANINFO).getPropertyDescriptors()) {
                Method read = p.getReadMethod();
                if (read != null && read.getParameterTypes().length == 0 && plain(p.getPropertyType())) {
                    try {
                        Object value = read.invoke(bean);
                        out.println(bean.getBeanId() + "." + p.getName() + " = " + (value instanceof String ? bean.resolveString((String) value) : text(value)));
                    } catch (InvocationTargetException e) {
                        out.println(bean.getBeanId() + "." + p.getName() + " ! " + e.getCause());
                    }
                }
            }
        }
        out.println("== product");
        ((ProductServiceImpl) wizard.getServices().getService("productService")).printProperties(out);
    }

    private static boolean plain(Class<?> type) {
        Class<?> t = type.isArray() ? type.getComponentType() : type;
        return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class;
    }

    private static String text(Object value) {
        if (value != null && value.getClass().isArray()) {
            StringBuilder s = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(value); i++) {
                s.append(i > 0 ? ", " : "").append(Array.get(value, i));
            }
            return s.append("]").toString();
        }
        return String.valueOf(value);
    }
}
