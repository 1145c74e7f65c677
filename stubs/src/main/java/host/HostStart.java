/*
 * Stand-in for the host (the game launcher and the two loaders' mod discovery), which no reachable
 * registry serves: it does the host's part to start the runtime and no more. Not part of the
 * runtime JAR.
 */
package host;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;
import net.minecraftforge.forgespi.locating.IModLocator;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

/** Runs the services and locators found on the class path for the game directory given. */
public final class HostStart {
    private HostStart() {
    }

    /** An exception from the runtime leaves main, so the JVM prints its stack trace. */
    public static void main(String[] args) {
        IEnvironment environment = environment(Path.of(args[0]));
        List<ITransformationService> services = ServiceLoader.load(ITransformationService.class).stream()
                .map(ServiceLoader.Provider::get)
                .toList();
        for (ITransformationService service : services) {
            Set<String> others = services.stream()
                    .filter(other -> other != service)
                    .map(ITransformationService::name)
                    .collect(Collectors.toSet());
            service.onLoad(environment, others);
            service.initialize(environment);
            service.beginScanning(environment);
            service.transformers();
        }
        ILaunchContext context = new ILaunchContext() {
        };
        for (IModFileCandidateLocator locator : ServiceLoader.load(IModFileCandidateLocator.class)) {
            locator.findCandidates(context, (path, attributes, reporting) ->
                    System.out.println(path + " from " + attributes.locator() + ", " + reporting));
        }
        for (IModLocator locator : ServiceLoader.load(IModLocator.class)) {
            locator.initArguments(Map.of());
            System.out.println(locator.name());
            if (locator instanceof AbstractJarFileModLocator jars) {
                jars.scanCandidates().forEach(path -> System.out.println("  " + path));
            }
        }
    }

    /** An environment whose only property is the game directory. */
    public static IEnvironment environment(Path gameDirectory) {
        return new IEnvironment() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Optional<T> getProperty(Key<T> key) {
                return key == Keys.GAMEDIR.get() ? Optional.of((T) gameDirectory) : Optional.empty();
            }
        };
    }
}
