package com.welvinia.editablesign.reflect;

import com.welvinia.editablesign.core.LogSettings;
import com.welvinia.editablesign.lib.core.version.VersionChecker;
import com.welvinia.editablesign.core2.ReflectionRemapper;
import com.welvinia.editablesign.core.module.BaseModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

@SuppressWarnings("rawtypes")
public class ReflectionHelper extends BaseModule {

    /** The nms version. */
    private static String nmsVersion;

    /** The get handle method handle. */
    private static MethodHandle getHandleMethod;

    /** Classes already resolved, by name. */
    private static Map<String, Class<?>> classCache;
    private static List<String> packageNames;
    private static boolean packagesLoaded;

    private static String[] fallback;
    private static String[] prefixes;
    private static final String[] strings;

    private static MethodHandle lookupHandle;

    static {
        String[] decoded = new String[11];
        int count = 0;
        // the table is stored as two XOR-encoded chunks of length-prefixed entries
        String[] chunks = {"w)Uwi5N\u007f4F4y\nw)Uwx0Ls2F\u00136>\\-s1^6\u0018@8|1wt:K<h\u0009\u007f>F\u0011{+Ct>\u000668^8i6\u0009\u007f>F\u0011{+Ct>\u000b\u007f>F\u0009{&Ly<W*\rv>Fww,I}8@8|1", "6\u0018@8|1jy<[:T0Jz>@*\u000c6\u0018@8|1t})D<h\u0017w)Uwx0Ls2Fwy7F~/P,q.Nlu"};
        char[] firstLengths = {'\f', '\u0012'};
        int[] key = {24, 91, 50, 89, 26, 69, 39};
        for (int chunk = 0; chunk < chunks.length; chunk++) {
            String source = chunks[chunk];
            char size = firstLengths[chunk];
            int pos = -1;
            do {
                pos++;
                char[] chars = source.substring(pos, pos + size).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    chars[k] ^= key[k % 7];
                }
                decoded[count++] = new String(chars).intern();
                pos += size;
                if (pos < source.length()) {
                    size = source.charAt(pos);
                }
            } while (pos < source.length());
        }

    	strings = decoded;

    	nmsVersion = VersionChecker.getNmsVersion();

    	getHandleMethod = null;
    	try {
    		Class<?> playerClass = getNmsClass(strings[2]);
    		Method method =
    				playerClass.getMethod(ReflectionRemapper.remapMethodName(strings[5],
    						playerClass, new Class[0]), new Class[0]);
    		getHandleMethod = MethodHandles.lookup().unreflect(method);
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}

        fallback = new String[0];
    	prefixes = new String[]{strings[7], strings[0]};

    	lookupHandle = null;

    	MethodHandle tmpHandle;
    	Method method;
    	try {

    		findClass(strings[9]);
    		Class<?> ownerClass = findClass(strings[8]);

    		method = ownerClass.getDeclaredMethod(ReflectionRemapper.remapMethodName("", ownerClass, new Class[] {String.class}),
    				String.class);
    		lookupHandle = MethodHandles.lookup().unreflect(method);
    	} catch (Throwable throwable) {
    		tmpHandle = null;
    		lookupHandle = tmpHandle;
    	}
    }

    public static Object getHandle(Player player) {
        try {
            return getHandleMethod.invoke(player);
        } catch (Throwable e) {
            if (LogSettings.debug)
                e.printStackTrace();
        }
        return null;
    }

    /**
     * Load the package names
     */
    private static void loadPackageNames() {

        if (packagesLoaded) {
            return;
        }

        packageNames = new ArrayList<>();
        Package[] packages = null;

        // try normal
        try {
            packages = Bukkit.class.getClassLoader().getDefinedPackages();
        } catch (Throwable throwable) {
            // fall back to a reflective call
            try {

                packages = (Package[]) invokeMethod(Bukkit.class.getClassLoader(), strings[6], new Object[0]);
            } catch (Throwable e) {
            }
        }

        if (packages != null) {
            for (Package p : packages) {
                String n = p.getName();
                if (n.startsWith(strings[1])) {
                    packageNames.add(n);
                }
            }
        }
        classCache = new HashMap<>();
        packagesLoaded = true;
    }

    public static Class<?> findClass(String name) {
        loadPackageNames();
        Class<?> clazz = classCache.get(name);
        if (clazz != null) {
            return clazz;
        }
        for (String packageName : packageNames) {
            try {
                clazz = Class.forName(ReflectionRemapper.remapTypeName(packageName + "" + name));
                if (clazz != null) {
                    classCache.put(name, clazz);
                    return clazz;
                }
            } catch (Exception e) {
                if (LogSettings.debug)
                    e.printStackTrace();
            }
        }
        return clazz;
    }

    /**
     * Looks up a class by name; the second argument is ignored.
     */
    public static Class<?> findClassByName(String className, String type) {

        return findClass(className);
    }

    /**
     * Gets the nms class.
     *
     * @param name the name
     * @return the nms class
     */
    public static Class<?> getNmsClass(String name) {
        try {
            return Class.forName(ReflectionRemapper.remapTypeName(strings[10] + nmsVersion + "" + name));
        } catch (Exception e) {
            if (LogSettings.debug)
                e.printStackTrace();
        }
        return null;
    }

    /**
     * Invokes a fixed declared no-argument method on the given instance.
     *
     * @param instance the object to call the method on
     * @return the method's result, or null if reflection fails
     */
    public static Object invokeNoArgMethod(Object instance) {
        try {
            Method method = instance.getClass().getDeclaredMethod(ReflectionRemapper.remapMethodName(strings[3],
                    instance.getClass(), new Class[0]), new Class[0]);
            method.setAccessible(true);
            return method.invoke(instance);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Opens the jar entry that belongs to the given class inside the jar the
     * class was loaded from.
     *
     * @param cl the class that will be used to locate the file or reference
     * @param str unused
     * @return the BufferedReader, or null if the resource could not be obtained
     */
    public static BufferedReader openClassResource(final Class<?> cl, final URL str) {
        BufferedReader reader = null;
        final String elemString = cl.getName().replace('.', '/') + strings[4];

        try {
            CodeSource codeSource = cl.getProtectionDomain().getCodeSource();

            if (codeSource != null) {
                URL location = codeSource.getLocation();
                File flocation = new File(location.toURI());
                JarFile zip = new JarFile(new File(location.toURI()));
                JarInputStream zis = new JarInputStream(new FileInputStream(flocation));
                JarEntry entry;

                while ((entry = zis.getNextJarEntry()) != null) {
                    if (entry.getName().equals(elemString)) {
                        reader = new BufferedReader(new InputStreamReader(zip.getInputStream(entry)));
                        return (reader);
                    }
                }
            }
        } catch (Exception ignore) {
        }

        return reader;
    }

    /**
     * Invokes the looked-up handle with the given string.
     *
     * @return the result, or null if the handle is missing or the call fails
     */
    public static Object invokeLookup(String string) {

        try {
            return
                    lookupHandle != null
                            ? lookupHandle
                                    .invoke("" + string + "")
                            : null;
        } catch (Throwable e) {
            if (e instanceof InvocationTargetException)
                ((InvocationTargetException) e).getTargetException().printStackTrace();
            else {

                e.printStackTrace();
            }
        }
        return null;
    }
}
