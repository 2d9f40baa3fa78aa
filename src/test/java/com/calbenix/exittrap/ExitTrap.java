package com.calbenix.exittrap;

import java.security.Permission;

/**
 * Stops System.exit for a test. It stands outside the app's package, which robolectric.properties
 * instruments: an instrumented SecurityManager would call itself without end.
 */
public final class ExitTrap {

    private ExitTrap() {}

    /** Runs r and returns the status it passed to System.exit, or null; the JVM goes on. */
    @SuppressWarnings("removal")
    public static Integer exitStatus(Runnable r) {
        Integer[] status = {null};
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int s) {
                status[0] = s;
                throw new SecurityException("exit " + s);
            }
            @Override public void checkPermission(Permission p) {}
        });
        try {
            r.run();
        } catch (SecurityException expected) {
            // System.exit was stopped here.
        } finally {
            System.setSecurityManager(old);
        }
        return status[0];
    }
}
