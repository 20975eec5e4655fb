// Stand-in for the host, NeoForge: the game's folders.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    /** The system property gameDir, else ./game. */
    GAMEDIR,
    /** config/ under the game directory. */
    CONFIGDIR;

    /** The folder, created when absent. */
    public Path get() {
        String dir = System.getProperty("gameDir");
        Path game = Path.of(dir != null ? dir : "game").toAbsolutePath().normalize();
        Path path = this == GAMEDIR ? game : game.resolve("config");
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
