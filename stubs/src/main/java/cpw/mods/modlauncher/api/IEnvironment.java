/*
 * Stand-in for the game launcher's API (the host, served by no reachable registry): only the
 * members that the runtime calls. Not part of the runtime JAR.
 */
package cpw.mods.modlauncher.api;

import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Supplier;

/** The launcher's typed properties. */
public interface IEnvironment {
    <T> Optional<T> getProperty(Key<T> key);

    /** A property name that carries its value type; keys are equal only to themselves. */
    final class Key<T> {
    }

    /** The well-known keys. */
    final class Keys {
        private static final Key<Path> GAMEDIR_KEY = new Key<>();
        public static final Supplier<Key<Path>> GAMEDIR = () -> GAMEDIR_KEY;

        private Keys() {
        }
    }
}
