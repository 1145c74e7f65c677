/*
 * Stand-in for the game launcher's API (the host, served by no reachable registry): only the
 * members that the runtime calls. Not part of the runtime JAR.
 */
package cpw.mods.modlauncher.api;

import java.util.List;
import java.util.Set;

/** A service that the launcher finds through ServiceLoader and drives at start. */
public interface ITransformationService {
    String name();

    void onLoad(IEnvironment environment, Set<String> otherServices);

    void initialize(IEnvironment environment);

    List<Resource> beginScanning(IEnvironment environment);

    List<? extends ITransformer<?>> transformers();

    /** A resource a service hands to the launcher; the runtime hands none. */
    interface Resource {
    }
}
