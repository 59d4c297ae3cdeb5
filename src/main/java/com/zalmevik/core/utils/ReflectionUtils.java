package com.zalmevik.core.utils;

import java.lang.reflect.Method;

/**
 * Small reflection helpers: setter names and methods looked up through the class hierarchy.
 */
public class ReflectionUtils {

    /**
     * "text" gives "setText".
     */
    public static String getWriteMethodName(String propertyName) {
        return "set" + Character.toUpperCase(propertyName.charAt(0)) + propertyName.substring(1);
    }

    /**
     * The method declared by clazz or its nearest superclass; null when none has it.
     */
    public static Method getDeclaredMethodByClazz(Class<?> clazz, String name, Class<?>... parameterTypes) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
