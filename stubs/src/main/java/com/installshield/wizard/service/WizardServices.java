package com.installshield.wizard.service;

import com.installshield.product.service.product.ProductService;
import com.installshield.util.LocalizedStringResolver;
import com.installshield.wizard.Wizard;
import com.installshield.wizard.WizardBean;
import com.installshield.wizard.WizardUI;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the installer framework's wizard services: the services by name, values shared by
 * the beans, messages to the user, and string resolution.
 * <p>
 * Services: services.properties beside this class maps each name to its implementation class,
 * created on first use with a public constructor taking the WizardServices, or a no-arg one.
 * <p>
 * resolveString: $P(prop) and $P(beanId.prop) product bean properties (productService);
 * $W(beanId.prop) wizard bean properties; $L(bundle,key[,args]) from resource bundles; $D(name)
 * folders (setting wizard.dir.name); $A(IS_HOME) (setting is.home); $J(sysprop) system
 * properties; $N(path) a path with this platform's separators; $WM(beanId.method) what the named
 * public no-arg method of a wizard bean returns. Macros nest, and macros in a property's value
 * are resolved too; other text, and a $WM whose bean or method is not there, stays.
 */
public class WizardServices {

    private static Properties registry;

    private final Wizard wizard;
    private final Map<String, Object> services = new HashMap<String, Object>();
    private final Map<String, Object> values = new HashMap<String, Object>();

    public WizardServices(Wizard wizard) {
        this.wizard = wizard;
    }

    public Wizard getWizard() {
        return wizard;
    }

    public synchronized Object getService(String name) throws ServiceException {
        Object service = services.get(name);
        if (service == null) {
            String className = registry().getProperty(name);
            if (className == null) {
                throw new ServiceException(301, "no such service: " + name);
            }
            try {
                Class<?> c = Class.forName(className);
                try {
                    Constructor<?> withServices = c.getConstructor(WizardServices.class);
                    service = withServices.newInstance(this);
                } catch (NoSuchMethodException e) {
                    service = c.newInstance();
                }
            } catch (InvocationTargetException e) {
                throw new ServiceException(301, "cannot create service " + name + ": " + e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new ServiceException(301, "cannot create service " + name + ": " + e);
            }
            services.put(name, service);
        }
        return service;
    }

    private static synchronized Properties registry() {
        if (registry == null) {
            registry = new Properties();
            try {
                InputStream in = WizardServices.class.getResourceAsStream("services.properties");
                try {
                    registry.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read services.properties", e);
            }
        }
        return registry;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public URL getResource(String name) throws IOException {
        return wizard.getResource(name);
    }

    public void logEvent(Object source, String type, Object message) {
        log(source, type, message);
    }

    /**
     * Shows a message in the user interface; prints it when the wizard runs silently.
     */
    public void displayUserMessage(String title, String message, int type) throws ServiceException {
        WizardUI ui = wizard.getUI();
        if (ui != null) {
            ui.displayUserMessage(title, message, type);
        } else {
            log(title, "msg" + type, message);
        }
    }

    /**
     * Asks the user to choose one of choices; a silent wizard takes defaultChoice.
     */
    public Object getUserInput(String title, String message, Object[] choices, Object defaultChoice) throws ServiceException {
        WizardUI ui = wizard.getUI();
        if (ui != null) {
            return ui.getUserInput(title, message, choices, defaultChoice);
        }
        log(title, "msg1", message + " -> " + defaultChoice);
        return defaultChoice;
    }

    public String resolveString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            int start = macroStart(s, i);
            if (start < 0) {
                out.append(s.substring(i));
                break;
            }
            boolean method = s.charAt(start + 2) == 'M';
            int open = method ? start + 3 : start + 2;
            int end = closingParen(s, open);
            if (end < 0) {
                out.append(s.substring(i));
                break;
            }
            out.append(s, i, start);
            out.append(method ? beanMethod(s.substring(start, end + 1), resolveString(s.substring(open + 1, end)).trim())
                : resolveMacro(s.charAt(start + 1), s.substring(start + 3, end)));
            i = end + 1;
        }
        return out.toString();
    }

    private static int macroStart(String s, int from) {
        for (int i = s.indexOf('$', from); i >= 0 && i + 2 < s.length(); i = s.indexOf('$', i + 1)) {
            if ("PWLDAJN".indexOf(s.charAt(i + 1)) >= 0 && s.charAt(i + 2) == '(') {
                return i;
            }
            if (s.startsWith("WM(", i + 1)) {
                return i;
            }
        }
        return -1;
    }

    private static int closingParen(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            if (s.charAt(i) == '(') {
                depth++;
            } else if (s.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private String resolveMacro(char kind, String argument) {
        if (kind == 'L') {
            List<String> parts = splitArguments(argument);
            String[] args = new String[parts.size() - 2 < 0 ? 0 : parts.size() - 2];
            for (int i = 0; i < args.length; i++) {
                args[i] = resolveString(parts.get(i + 2));
            }
            String bundle = resolveString(parts.get(0));
            String key = parts.size() > 1 ? resolveString(parts.get(1)) : "";
            return args.length == 0 ? LocalizedStringResolver.resolve(bundle, key) : LocalizedStringResolver.resolve(bundle, key, args);
        }
        String arg = resolveString(argument).trim();
        switch (kind) {
        case 'P':
            return resolveString(text(productProperty(arg)));
        case 'W':
            return resolveString(text(beanProperty(arg)));
        case 'D':
            return getDirectory(arg);
        case 'A':
            return "IS_HOME".equals(arg) ? getIsHome() : "";
        case 'J':
            return text(System.getProperty(arg));
        default:
            return arg.replace('/', File.separatorChar).replace('\\', File.separatorChar);
        }
    }

    /**
     * Arguments split at the commas outside parentheses, trimmed.
     */
    private static List<String> splitArguments(String argument) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        int from = 0;
        for (int i = 0; i < argument.length(); i++) {
            char c = argument.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(argument.substring(from, i).trim());
                from = i + 1;
            }
        }
        parts.add(argument.substring(from).trim());
        return parts;
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * beanId.prop of a product bean through productService; a name without a bean, or one whose
     * bean is not found, is a property of the product root.
     */
    private Object productProperty(String arg) {
        try {
            ProductService productService = (ProductService) getService("productService");
            int dot = arg.indexOf('.');
            if (dot > 0) {
                try {
                    return productService.getProductBeanProperty("/product.xml", arg.substring(0, dot), arg.substring(dot + 1));
                } catch (ServiceException e) {
                    // no such bean: a property of the product root
                }
            }
            return productService.getProductBeanProperty("/product.xml", null, arg);
        } catch (ServiceException e) {
            log(this, "err", "$P(" + arg + "): " + e.getMessage());
            return null;
        }
    }

    /**
     * beanId.prop[.prop...] of a wizard bean, read through its getters.
     */
    private Object beanProperty(String arg) {
        String[] path = arg.split("\\.");
        Object value = wizard.getWizardTree().findWizardBean(path[0]);
        for (int i = 1; i < path.length && value != null; i++) {
            value = readProperty(value, path[i]);
        }
        return value;
    }

    /**
     * $WM(beanId.method): the text the bean's public no-arg method returns; the macro itself when
     * the bean or the method is not there.
     */
    private String beanMethod(String macro, String arg) {
        int dot = arg.indexOf('.');
        Object bean = dot > 0 ? wizard.getWizardTree().findWizardBean(arg.substring(0, dot)) : null;
        if (bean == null) {
            return macro;
        }
        try {
            return resolveString(text(bean.getClass().getMethod(arg.substring(dot + 1)).invoke(bean)));
        } catch (Exception e) {
            log(bean, "err", macro + ": " + e);
            return macro;
        }
    }

    public static Object readProperty(Object bean, String name) {
        try {
            for (PropertyDescriptor p : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
                if (p.getName().equals(name) && p.getReadMethod() != null) {
                    return p.getReadMethod().invoke(bean);
                }
            }
        } catch (Exception e) {
            log(bean, "err", "cannot read property " + name + ": " + e);
        }
        return null;
    }

    /**
     * The folder $D(name) names: setting wizard.dir.name, else a folder of this machine.
     */
    public static String getDirectory(String name) {
        String dir = System.getProperty("wizard.dir." + name);
        if (dir != null) {
            return dir;
        }
        String home = System.getProperty("user.home");
        if ("temp".equals(name)) {
            return System.getProperty("java.io.tmpdir");
        }
        if ("home".equals(name)) {
            return home;
        }
        if ("desktop".equals(name)) {
            return new File(home, "Desktop").getPath();
        }
        return new File(home, name).getPath();
    }

    /**
     * IS_HOME: setting is.home, else the working folder.
     */
    public static String getIsHome() {
        return System.getProperty("is.home", System.getProperty("user.dir"));
    }

    /**
     * The wizard log: standard output.
     */
    public static void log(Object source, String type, Object message) {
        String from = source instanceof WizardBean ? ((WizardBean) source).getBeanId() + " (" + source.getClass().getSimpleName() + ")"
                : source instanceof String ? (String) source : source == null ? "" : source.getClass().getSimpleName();
        System.out.println("[" + type + "] " + from + ": " + message);
        if (message instanceof Throwable && "err".equals(type)) {
            ((Throwable) message).printStackTrace(System.out);
        }
    }
}
