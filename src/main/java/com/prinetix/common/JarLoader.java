/*
 * Loads a class by its fully qualified name from the first jar in a directory under the working
 * directory that provides it. Each jar gets its own class loader that delegates to this class's
 * loader.
 */
package com.prinetix.common;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.tinylog.Logger;

public final class JarLoader {

    public Class<?> LoadClass(String directory, String classpath) {
        File jarDirectory;

        if (StringUtils.isNotBlank(directory)) {
            // The directory is appended to user.dir with no separator added, so it must start with
            // one, e.g. "/plugins" gives "<user.dir>/plugins".
            jarDirectory = new File(System.getProperty("user.dir") + directory);
        } else {
            jarDirectory = new File(System.getProperty("user.dir"));
        }

        // Matches ".jar" in any case. The result is null if the path is not a directory, which the
        // emptiness check also covers.
        File[] files = jarDirectory.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));

        if (ArrayUtils.isNotEmpty(files)) {
            for (File jar : Objects.requireNonNull(files)) {
                try {
                    ClassLoader classLoader = URLClassLoader.newInstance(new URL[]{jar.toURI().toURL()}, this.getClass().getClassLoader());
                    Class<?> clazz = Class.forName(classpath, true, classLoader);
                    // The instance is discarded. This call only succeeds for a class with an
                    // accessible no-argument constructor.
                    clazz.newInstance();
                    Method[] allMethods = clazz.getDeclaredMethods();
                    Logger.debug(allMethods);
                    return clazz;
                } catch (ClassNotFoundException e) {
                    // The class is not in this jar, so the next jar is tried.
                    Logger.debug("keep looking until we find a match");
                } catch (MalformedURLException | InstantiationException | IllegalAccessException e) {
                    // The error is logged and the search goes on with the next jar.
                    ExceptionCause.log(e);
                }
            }
        }
        Logger.info("Class " + classpath + " wasn't found in directory " + jarDirectory);
        // Null means no jar in the directory yielded the class.
        return null;
    }
}
