/*
 * Loads classes by a dotted prefix plus a simple name and instantiates them through reflection.
 * classFromName builds the name and rejects classes that are not subtypes of the requested type.
 * Both instanceFromName overloads go through it, then call either the no-argument constructor or a
 * constructor taking the argument's runtime class. Each caught reflection failure is logged at
 * debug level and turned into a null result, so callers test for null.
 */
package com.altero.pugpigbolt.util;

import com.altero.pugpigbolt.App;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Reflection helpers: look up a class by prefix and name and create instances of it,
 * optionally passing a single constructor argument.
 */
public class ClassUtils
{
    /**
     * Example: prefix "com.example" and name "Foo" load "com.example.Foo". Returns null when the
     * class is missing or not assignable to targetClass, which is what makes the unchecked cast at
     * the end hold.
     */
    public static <TargetClass> Class<TargetClass> classFromName(final String name, final String prefix, final Class<TargetClass> targetClass)
    {
        Class<?> c = null;

        try {
            c = Class.forName(prefix +'.' + name);
        } catch (ClassNotFoundException ex) {
            App.getLog().d("ClassUtils: ClassNotFoundException: %s", ex.getMessage());
        }

        if ((c != null) && !targetClass.isAssignableFrom(c)) {
            App.getLog().d("ClassUtils: Unexpected class type: %s isn't a %s", c.getCanonicalName(), targetClass.getCanonicalName());
            c = null;
        }

        return (Class<TargetClass>)c;
    }

    /**
     * Uses the class's no-argument constructor; on an access or instantiation failure the result
     * is null.
     */
    public static <TargetClass> TargetClass instanceFromClass(final Class<TargetClass> cls)
    {
        Object o = null;

        try {
            o = cls.newInstance();
        } catch (IllegalAccessException e) {
            App.getLog().d("ClassUtils: IllegalAccessException in classFromName (%s): %s", cls.getCanonicalName(), e.getMessage());
        } catch (InstantiationException ex) {
            App.getLog().d("ClassUtils: InstantiationException in classFromName (%s): %s", cls.getCanonicalName(), ex.getMessage());
        }

        return (TargetClass)o;
    }

    public static <TargetClass> TargetClass instanceFromName(final String name, final String prefix, final Class<TargetClass> targetClass)
    {
        Object o = null;

        try {
            Class<TargetClass> tc = classFromName(name, prefix, targetClass);

            if (tc != null) {
                o = tc.newInstance();
            }
        } catch (IllegalAccessException ex) {
            App.getLog().d("ClassUtils: IllegalAccessException in instanceFromName (%s): %s", name, ex.getMessage());
        } catch (InstantiationException ex) {
            App.getLog().d("ClassUtils: InstantiationException in instanceFromName (%s): %s", name, ex.getMessage());
        }

        return (TargetClass)o;
    }

    public static <TargetClass, ArgType> TargetClass instanceFromName(final String name, final String prefix, final Class<TargetClass> targetClass, final ArgType arg)
    {
        Object o = null;

        try {
            Class<TargetClass> tc = classFromName(name, prefix, targetClass);

            if (tc != null) {
                // The constructor is looked up by the argument's exact runtime class, so one
                // declared with a supertype or interface parameter is not found and null is
                // returned. A null argument throws NullPointerException here, which is not caught.
                final Constructor<TargetClass> con = tc.getDeclaredConstructor(arg.getClass());
                o = con.newInstance(arg);
            }
        } catch (IllegalAccessException ex) {
            App.getLog().d("ClassUtils: IllegalAccessException in instanceFromName(x) (%s): %s", name, ex.getMessage());
        } catch (InstantiationException ex) {
            App.getLog().d("ClassUtils: InstantiationException in instanceFromName(x) (%s): %s", name, ex.getMessage());
        } catch (NoSuchMethodException ex) {
            App.getLog().d("ClassUtils: NoSuchMethodException in instanceFromName(x) (%s): %s", name, ex.getMessage());
        } catch (InvocationTargetException ex) {
            // Raised when the constructor itself throws; the cause is logged, not rethrown.
            App.getLog().d("ClassUtils: InvocationTargetException in instanceFromName(x) (%s): %s", name, ex.getMessage());
        }

        return (TargetClass)o;
    }
}
