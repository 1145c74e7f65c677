package dev.fentanix.chaosmerge.runtime;

import cpw.mods.modlauncher.api.IEnvironment;
import cpw.mods.modlauncher.api.ITransformationService;
import host.HostStart;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Writes the small JARs that the tests run the runtime on, and starts it as the launcher does. */
final class TestGame {
    private TestGame() {
    }

    /** Entries from name and text pairs, in the order given. */
    static Map<String, byte[]> entries(Object... nameAndContent) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        for (int i = 0; i < nameAndContent.length; i += 2) {
            Object content = nameAndContent[i + 1];
            entries.put((String) nameAndContent[i], content instanceof byte[] bytes
                    ? bytes
                    : content.toString().getBytes(StandardCharsets.UTF_8));
        }
        return entries;
    }

    /** A JAR whose manifest declares the runtime API version, or none when it is null. */
    static byte[] jar(String apiVersion, Map<String, byte[]> entries) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (apiVersion != null) {
            manifest.getMainAttributes().putValue("ChaosMerge-Runtime-API-Version", apiVersion);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    /** A universal JAR with the marker, a shared entry and a view of one entry for each path. */
    static byte[] universal(String apiVersion, String... viewPaths) throws IOException {
        Map<String, byte[]> entries = entries(ChaosMergeLoaderView.METADATA_PATH, "{}", "pkg/Shared.txt", "shared");
        for (String viewPath : viewPaths) {
            entries.put(viewPath, jar(null, entries("pkg/Shared.txt", viewPath)));
        }
        return jar(apiVersion, entries);
    }

    static Path write(Path file, byte[] data) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, data);
    }

    /** Starts the runtime's transformation service, found and driven as the launcher does. */
    static void start(Path gameDirectory) {
        ITransformationService service = ServiceLoader.load(ITransformationService.class).findFirst().orElseThrow();
        IEnvironment environment = HostStart.environment(gameDirectory);
        service.onLoad(environment, Set.of());
        service.initialize(environment);
    }
}
