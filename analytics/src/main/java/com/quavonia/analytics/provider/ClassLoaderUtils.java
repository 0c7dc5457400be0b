/*
 * Lists the native library names the JVM has recorded as loaded, by reading ClassLoader's private
 * static loadedLibraryNames field through reflection. The static initializer looks the field up
 * once and keeps either the field or the Throwable that stopped the lookup. If the field is
 * absent, has another type or cannot be made accessible, getLoadedLibraries fails fast and passes
 * that stored cause along.
 */
package com.quavonia.analytics.provider;

import java.lang.reflect.Field;
import java.util.Vector;

public class ClassLoaderUtils {
    private static Field LIBRARY_LIST_FIELD_REFERENCE;
    private static Throwable REFLECTION_FAILURE;

    private static final String[] EMPTY_LIBRARY_ARRAY = new String[0];

    static {
        Throwable failure = null;
        Field loadedLibraryField = null;
        try {
            loadedLibraryField = ClassLoader.class.getDeclaredField("loadedLibraryNames");
            // The type is checked here so that the unchecked cast to Vector in getLoadedLibraries
            // cannot fail later with a ClassCastException.
            if (loadedLibraryField.getType() != Vector.class) {
                throw new RuntimeException("not of type java.util.Vector: " + loadedLibraryField.getType().getName());
            }
            loadedLibraryField.setAccessible(true);
        } catch (Throwable t) {
            failure = t;
        }
        if (failure == null) {
            LIBRARY_LIST_FIELD_REFERENCE = loadedLibraryField;
            REFLECTION_FAILURE = null;
        } else {
            LIBRARY_LIST_FIELD_REFERENCE = null;
            REFLECTION_FAILURE = failure;
        }
    }

    public static String[] getLoadedLibraries() {
        if (LIBRARY_LIST_FIELD_REFERENCE == null)
            throw new RuntimeException("NativeLibraries.getLoadedLibraries: cannot be used in this JRE", REFLECTION_FAILURE);
        try {
            // The field is static, so it is read without an instance
            @SuppressWarnings("unchecked")
            Vector<String> libraries = (Vector<String>) LIBRARY_LIST_FIELD_REFERENCE.get(null);
            // A null vector gives the shared empty array instead of null, so callers can loop over
            // the result without a null check.
            if (libraries == null) return EMPTY_LIBRARY_ARRAY;
            // Vector.toArray is synchronized, so the returned copy is a consistent snapshot even
            // if libraries are loaded at the same time.
            return libraries.toArray(new String[libraries.size()]);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("NativeLibraries.getLoadedLibraries: Unexpected illegal access exception", e);
        }
    }
}
