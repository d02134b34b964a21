package com.welvinia.editablesign.core.module;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Reflection helpers: finding the classes of a jar, and reaching fields and methods by name.
 */
public class BaseModule {

    /**
     * Finds the concrete subclasses of a type in the jar that a class was loaded from.
     *
     * @param member a class of the jar to search.
     * @param type   the type whose subclasses are wanted.
     * @return the classes found.
     */
    public static <T> List<Class<? extends T>> findSubclasses(Class<?> member, Class<T> type) {
        final List<Class<? extends T>> found = new ArrayList<>();
        try {
            final File jar = new File(member.getProtectionDomain().getCodeSource().getLocation().toURI());
            addSubclasses(jar, member.getClassLoader(), type, found);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return found;
    }

    /**
     * Finds the concrete subclasses of a type in every jar of a folder. Each jar gets its own class
     * loader, whose parent is the loader of the given class.
     *
     * @param member a class whose loader can load the type.
     * @param type   the type whose subclasses are wanted.
     * @param folder the folder of jars.
     * @return the classes found.
     */
    public static <T> List<Class<? extends T>> findSubclasses(Class<?> member, Class<T> type, File folder) {
        final List<Class<? extends T>> found = new ArrayList<>();
        final File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return found;
        }
        for (File jar : jars) {
            try {
                final ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, member.getClassLoader());
                addSubclasses(jar, loader, type, found);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return found;
    }

    private static <T> void addSubclasses(File jar, ClassLoader loader, Class<T> type, List<Class<? extends T>> found)
            throws IOException {
        try (JarFile file = new JarFile(jar)) {
            for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements();) {
                final String name = entries.nextElement().getName();
                if (!name.endsWith(".class")) {
                    continue;
                }
                try {
                    final Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                            loader);
                    if (type.isAssignableFrom(c) && c != type && !c.isInterface()
                            && !Modifier.isAbstract(c.getModifiers())) {
                        found.add(c.asSubclass(type));
                    }
                } catch (Throwable ignored) {
                    // a class that can't be loaded is no subclass
                }
            }
        }
    }

    /**
     * Sets a static field of a class.
     *
     * @return false if the field can't be set.
     */
    public static boolean setField(Class<?> owner, String name, Object value) {
        try {
            final Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
            return true;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Calls the method of that name, declared by the object's class or a superclass, that takes the
     * arguments.
     *
     * @return the method's result.
     * @throws ReflectiveOperationException if no such method can be called.
     */
    public static Object invokeMethod(Object target, String name, Object[] args) throws ReflectiveOperationException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && accepts(method, args)) {
                    method.setAccessible(true);
                    return method.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Collects the methods of a class that take the given arguments, in that order.
     *
     * @param owner        the class.
     * @param args         the arguments; a null argument fits any parameter that is no primitive, and a
     *                     primitive parameter takes none.
     * @param declaredOnly only the methods the class declares, else its public ones, inherited ones too.
     * @return the methods.
     */
    public static Set<Method> collectMethods(Class<?> owner, Object[] args, boolean declaredOnly) {
        final Set<Method> methods = new HashSet<>();
        for (Method method : declaredOnly ? owner.getDeclaredMethods() : owner.getMethods()) {
            if (accepts(method, args)) {
                methods.add(method);
            }
        }
        return methods;
    }

    private static boolean accepts(Method method, Object[] args) {
        final Class<?>[] types = method.getParameterTypes();
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
