/*
 * Keeps one principal in a single volatile static field, visible to all threads; set and clear
 * overwrite it, get reads it.
 */
package io.meldetro.replay.spring;

public final class ReplayPrincipalHolder {

    private static volatile Object principal;

    private ReplayPrincipalHolder() {
    }

    public static void set(Object principal) {
        ReplayPrincipalHolder.principal = principal;
    }

    public static Object get() {
        return principal;
    }

    public static void clear() {
        principal = null;
    }
}
