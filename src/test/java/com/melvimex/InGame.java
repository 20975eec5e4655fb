package com.melvimex;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import net.neoforged.fml.loading.Launcher;

/**
 * Runs a test method inside the game: through the launcher, in its class loader, with the mixins
 * applied, as the game joins the mod's code.
 */
public final class InGame {
    private InGame() {}

    /**
     * Called first in a test method: outside the game it runs the same method again inside, through
     * the launcher, and returns true so the caller returns; inside it returns false and the test
     * goes on. The flags (e.g. "--sodium") take effect on the first call in a JVM.
     */
    public static boolean relaunch(Object test, String method, String... flags) throws Throwable {
        if (test.getClass().getClassLoader() == Launcher.gameLoader()) {
            return false;
        }
        if (System.getProperty("gameDir") == null) {
            System.setProperty("gameDir", Files.createTempDirectory("melvimex-game").toString());
        }
        String[] args = new String[flags.length + 3];
        System.arraycopy(flags, 0, args, 0, flags.length);
        args[flags.length] = InGame.class.getName();
        args[flags.length + 1] = test.getClass().getName();
        args[flags.length + 2] = method;
        Launcher.main(args);
        return true;
    }

    /** Inside the game: runs one test method of a test class. */
    public static void main(String[] args) throws Throwable {
        Class<?> type = Class.forName(args[0]);
        Method method = type.getDeclaredMethod(args[1]);
        method.setAccessible(true);
        var constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        try {
            method.invoke(constructor.newInstance());
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
