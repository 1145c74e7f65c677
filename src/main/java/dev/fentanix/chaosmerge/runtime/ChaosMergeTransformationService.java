/*
 * A ModLauncher transformation service that, in initialize, finds the universal JARs of runtime
 * API 3 in the game directory's mods folder. It builds each JAR's NeoForge and Forge views with
 * ChaosMergeLoaderView and publishes the paths in static lists. ChaosMergeForgeModLocator reads
 * forgeViews(), and both accessors throw until initialize has succeeded. Initialization holds a
 * class-wide lock and is skipped when the same normalized directory already produced a view. The
 * service contributes no transformers and no scan resources.
 */
package dev.fentanix.chaosmerge.runtime;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import cpw.mods.modlauncher.api.ITransformer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/** Early Forge/NeoForge entry point for the universal JAR runtime. */
public final class ChaosMergeTransformationService implements ITransformationService {
    private static final System.Logger LOGGER = System.getLogger("ChaosMerge");
    /**
     * Only JARs whose manifest attribute below equals this string are used; the rest are counted
     * as foreign.
     */
    private static final String RUNTIME_API_VERSION = "3";
    private static final String RUNTIME_API_ATTRIBUTE = "ChaosMerge-Runtime-API-Version";
    /**
     * Static and volatile so that locator instances, which hold no reference to this service, see
     * the lists published by initialize; each list is replaced as a whole.
     */
    private static volatile List<Path> neoForgeViews = List.of();
    private static volatile List<Path> forgeViews = List.of();
    /**
     * Non-null only after a successful initialize; requireInitialized and the repeat-skip check
     * both read it.
     */
    private static volatile Path initializedGameDirectory;
    private Path gameDirectory;

    @Override
    public String name() {
        return "chaosmerge";
    }

    @Override
    public void initialize(IEnvironment environment) {
        gameDirectory = environment.getProperty(IEnvironment.Keys.GAMEDIR.get())
                .orElseThrow(() -> new IllegalStateException("Game directory is unavailable"));
        synchronized (ChaosMergeTransformationService.class) {
            Path normalizedGameDirectory = gameDirectory.toAbsolutePath().normalize();
            // If the earlier run found compatible JARs but none of them had a view entry, both
            // lists are empty and the work is redone.
            if (Objects.equals(initializedGameDirectory, normalizedGameDirectory)
                    && (!neoForgeViews.isEmpty() || !forgeViews.isEmpty())) {
                return;
            }
            try {
                // Throws when no compatible JAR exists, which aborts initialize through the catch
                // below.
                List<Path> sources = locateSources();
                List<Path> neoForge = new ArrayList<>();
                List<Path> forge = new ArrayList<>();
                for (Path source : sources) {
                    // A source may carry both views, one, or neither; a source with neither
                    // contributes nothing.
                    if (hasEntry(source, ChaosMergeLoaderView.NEOFORGE_VIEW_PATH)) {
                        neoForge.add(ChaosMergeLoaderView.materialize(
                                source,
                                gameDirectory,
                                ChaosMergeLoaderView.NEOFORGE_VIEW_PATH,
                                "-neoforge"
                        ));
                    }
                    if (hasEntry(source, ChaosMergeLoaderView.FORGE_VIEW_PATH)) {
                        forge.add(ChaosMergeLoaderView.materialize(
                                source,
                                gameDirectory,
                                ChaosMergeLoaderView.FORGE_VIEW_PATH,
                                "-forge"
                        ));
                    }
                }
                // The lists and the directory are assigned only after every view has been built,
                // so a failure leaves the earlier state unchanged.
                neoForgeViews = List.copyOf(neoForge);
                forgeViews = List.copyOf(forge);
                initializedGameDirectory = normalizedGameDirectory;
                LOGGER.log(
                        System.Logger.Level.INFO,
                        "Prepared {0} NeoForge and {1} Forge view(s) for {2}",
                        neoForgeViews.size(),
                        forgeViews.size(),
                        getClass().getPackageName()
                );
            } catch (Throwable throwable) {
                LOGGER.log(System.Logger.Level.ERROR, "Cannot prepare loader views of the universal JARs", throwable);
                // RuntimeExceptions pass through unchanged; checked exceptions and Errors are
                // wrapped.
                throw throwable instanceof RuntimeException runtime
                        ? runtime
                        : new IllegalStateException("Cannot prepare universal JAR views", throwable);
            }
        }
    }

    static List<Path> neoForgeViews() {
        return requireInitialized(neoForgeViews, "NeoForge");
    }

    static List<Path> forgeViews() {
        return requireInitialized(forgeViews, "Forge");
    }

    /**
     * Checks the directory rather than the list, because a successful run can leave a list empty.
     */
    private static List<Path> requireInitialized(List<Path> views, String loader) {
        if (initializedGameDirectory == null) {
            throw new IllegalStateException(loader + " views are not initialized");
        }
        return views;
    }

    @Override
    public void onLoad(IEnvironment environment, Set<String> otherServices) {
    }

    @Override
    public List<Resource> beginScanning(IEnvironment environment) {
        return List.of();
    }

    /**
     * Takes the regular files directly in mods whose names end in ".jar" (case-sensitive), sorted
     * by path string. It keeps those that inspectCandidate accepts with the matching API, and
     * fails if none remain.
     */
    private List<Path> locateSources() throws Exception {
        LinkedHashSet<Path> candidates = new LinkedHashSet<>();
        Path mods = gameDirectory.resolve("mods");
        if (Files.isDirectory(mods)) {
            try (Stream<Path> jars = Files.list(mods)) {
                jars.filter(Files::isRegularFile)
                        .filter(path -> path.getFileName().toString().endsWith(".jar"))
                        .sorted(Comparator.comparing(Path::toString))
                        .forEach(candidates::add);
            }
        }
        Map<Path, String> discovered = new LinkedHashMap<>();
        for (Path candidate : candidates) {
            // The absolute, normalized form removes duplicates that differ only in how the path is
            // written.
            Path normalized = candidate.toAbsolutePath().normalize();
            if (discovered.containsKey(normalized)) {
                continue;
            }
            String apiVersion = inspectCandidate(normalized);
            if (apiVersion != null) {
                discovered.put(normalized, apiVersion);
            }
        }
        List<Path> compatible = discovered.entrySet().stream()
                .filter(entry -> RUNTIME_API_VERSION.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .toList();
        // For example, versions "3", "2" and "unspecified" give one compatible JAR and a foreign
        // count of 2.
        long foreignApiCount = discovered.size() - compatible.size();
        if (foreignApiCount > 0) {
            LOGGER.log(
                    System.Logger.Level.DEBUG,
                    "Runtime API {0} is ignoring {1} universal JAR(s) owned by other APIs",
                    RUNTIME_API_VERSION,
                    foreignApiCount
            );
        }
        if (!compatible.isEmpty()) {
            return compatible;
        }
        throw new IllegalStateException("Cannot locate compatible ChaosMerge universal JARs in " + mods);
    }

    /**
     * Returns null for JARs without metadata or JARs that cannot be read. Otherwise it returns the
     * trimmed attribute, or "unspecified" when the attribute is missing or blank, which never
     * matches and so counts as foreign.
     */
    private String inspectCandidate(Path candidate) {
        try (JarFile jar = new JarFile(candidate.toFile())) {
            if (jar.getJarEntry(ChaosMergeLoaderView.METADATA_PATH) == null) {
                return null;
            }
            Manifest manifest = jar.getManifest();
            String apiVersion = manifest == null
                    ? null
                    : manifest.getMainAttributes().getValue(RUNTIME_API_ATTRIBUTE);
            if (apiVersion == null || apiVersion.isBlank()) {
                apiVersion = "unspecified";
            }
            return apiVersion.trim();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Any error while opening the file counts as the entry being absent.
     */
    private static boolean hasEntry(Path jar, String entry) {
        try (JarFile file = new JarFile(jar.toFile())) {
            return file.getJarEntry(entry) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * All of this service's work happens in initialize.
     */
    @Override
    public List<? extends ITransformer<?>> transformers() {
        return List.of();
    }
}
