/*
 * Loads com.prinetix.update.Database from vfy-update.jar in the working directory through a child
 * class loader. It then creates an instance with the no-argument constructor and returns the
 * Boolean from its createSchema method. Every loading and reflection failure propagates to the
 * caller.
 */
package com.prinetix.common.rdb;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public final class Schema {

  private Schema() {
    throw new IllegalStateException(this.getClass().getName());
  }

  public static boolean create(Class<?> classname) throws MalformedURLException,
                                                   ClassNotFoundException,
                                                   NoSuchMethodException, IllegalAccessException,
                                                   InstantiationException, InvocationTargetException {
      final File fileJar = new File(com.prinetix.common.Constants.CWD + "vfy-update.jar");

      // Convert the file to a URL.
      final URL fileURL = fileJar.toURI().toURL();

      // The parent is the given class's loader, so by standard delegation any class that loader
      // can already see is resolved there before the jar.
      final URLClassLoader child = new URLClassLoader(new URL[]{fileURL}, classname.getClassLoader());

      final Class<?> classToLoad = Class.forName ("com.prinetix.update.Database", true, child);

      final Method method = classToLoad.getDeclaredMethod("createSchema");

      final Object instance = classToLoad.newInstance();

      return (Boolean) method.invoke(instance);
  }
}
