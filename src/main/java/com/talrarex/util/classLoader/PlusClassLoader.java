package com.talrarex.util.classLoader;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/** Loads the customer classes named in the configuration and calls their methods on a new instance. */
public class PlusClassLoader {
    private static final Logger log = Logger.getLogger(PlusClassLoader.class);

    private Class<?> load(String className) throws ClassNotFoundException {
        return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
    }

    /** Names of the class's public methods; with onlyDeclared, only of those the class itself declares. */
    public Set<String> getClassMethodNames(String className, boolean onlyDeclared) throws ClassNotFoundException {
        Class<?> c = load(className);
        Set<String> names = new HashSet<String>();
        for (Method m : onlyDeclared ? c.getDeclaredMethods() : c.getMethods()) {
            names.add(m.getName());
        }
        return names;
    }

    /** Calls the method on a new instance of the class; null when the class or call fails. */
    public Object executeClassMethod(String className, String methodName, Object[] args, Class<?>[] types) {
        try {
            Class<?> c = load(className);
            return c.getMethod(methodName, types).invoke(c.newInstance(), args);
        } catch (Exception e) {
            log.error("Blad wywolania " + className + "." + methodName, e);
            return null;
        }
    }
}
