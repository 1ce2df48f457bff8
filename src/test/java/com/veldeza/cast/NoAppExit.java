package com.veldeza.cast;

import java.security.Permission;

/**
 * Installed for every test JVM (-Djava.security.manager, see pom.xml): the app's restart ends the
 * process with Runtime.exit, which would end the whole run here. That exit alone is refused with a
 * SecurityException; everything else is allowed. Plain Java, so that checking loads no class.
 */
public final class NoAppExit extends SecurityManager {
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }

    @Override
    public void checkExit(int status) {
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            if (frame.getClassName().startsWith("com.veldeza.cast.recovery.RestartActivity")) {
                throw new SecurityException("app exit(" + status + ") refused by the test host");
            }
        }
    }
}
