/*
 * Builds and caches a JAR that a loader can read in place of a universal JAR. Entries of the
 * universal JAR are copied in name order, and entries from an embedded view JAR replace or add to
 * them. Everything under META-INF/chaosmerge/ and the root module-info.class is dropped. Nested
 * .jar entries that carry the metadata and the same view are rewritten the same way, recursively
 * up to 16 levels. Times are zeroed and names sorted, and the cache file is named from a SHA-256
 * prefix of the source, so an unchanged source reuses its earlier output.
 */
package dev.fentanix.chaosmerge.runtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/** Creates a canonical loader-readable view of a ChaosMerge universal JAR. */
final class ChaosMergeLoaderView {
    /**
     * Entries inside a universal JAR that hold the embedded view JAR for each loader; callers pass
     * one of them as viewPath.
     */
    static final String NEOFORGE_VIEW_PATH = "META-INF/chaosmerge/neoforge-view.jar";
    static final String FORGE_VIEW_PATH = "META-INF/chaosmerge/forge-view.jar";
    /**
     * A nested JAR is treated as universal only when this entry is present.
     */
    static final String METADATA_PATH = "META-INF/chaosmerge/metadata.json";
    /**
     * Prefix of the format's own entries, which are never copied into a view; this also drops the
     * embedded view JARs and the metadata.
     */
    private static final String FORMAT_ROOT = "META-INF/chaosmerge/";
    /**
     * Bounds the nested-JAR recursion so that deep nesting fails with an IOException instead of
     * recursing further.
     */
    private static final int MAX_NESTED_DEPTH = 16;

    private ChaosMergeLoaderView() {
    }

    /**
     * Returns the cached view for source, building it first if it is absent. The file name is 24
     * hex characters of hash plus cacheSuffix, e.g. "<hex>-forge.jar", so the NeoForge and Forge
     * views of one source do not collide. Any failure is rethrown as IllegalStateException naming
     * viewPath.
     */
    static Path materialize(Path source, Path gameDirectory, String viewPath, String cacheSuffix) {
        try {
            Path cache = gameDirectory.resolve(".cache/chaosmerge");
            Files.createDirectories(cache);
            String key = hash(source);
            Path output = cache.resolve(key + cacheSuffix + ".jar");
            // An existing file is returned without rereading it; a changed source hashes to a new
            // name, so older output is not reused.
            if (Files.isRegularFile(output)) {
                return output;
            }
            // Building into a .tmp sibling and then moving it means the cached name only appears
            // with complete content, which the isRegularFile check above relies on.
            Path temporary = output.resolveSibling(output.getFileName() + ".tmp");
            try (JarFile input = new JarFile(source.toFile())) {
                Map<String, byte[]> replacements = readView(input, viewPath);
                try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(temporary))) {
                    for (JarEntry entry : input.stream().sorted(Comparator.comparing(ZipEntry::getName)).toList()) {
                        // Only the exact root name module-info.class matches, so versioned or
                        // nested module-info files are kept.
                        if (entry.isDirectory()
                                || entry.getName().startsWith(FORMAT_ROOT)
                                || entry.getName().equals("module-info.class")) {
                            continue;
                        }
                        JarEntry copy = new JarEntry(entry.getName());
                        // A zero time on every written entry keeps the output bytes independent of
                        // when the view was built.
                        copy.setTime(0L);
                        jar.putNextEntry(copy);
                        // remove consumes the replacement, so after this loop the map holds only
                        // view entries that are absent from the source; the second loop writes
                        // those.
                        byte[] data = replacements.remove(entry.getName());
                        if (data == null) {
                            try (InputStream stream = input.getInputStream(entry)) {
                                data = stream.readAllBytes();
                            }
                        }
                        // Every copied entry, replaced or not, goes through nested handling; names
                        // that do not end in .jar come back unchanged.
                        jar.write(materializeNestedUniversal(entry.getName(), data, viewPath, 1));
                        jar.closeEntry();
                    }
                    // The TreeMap sorts the added entries, because the HashMap from readView has
                    // no order.
                    for (Map.Entry<String, byte[]> replacement : new TreeMap<>(replacements).entrySet()) {
                        JarEntry added = new JarEntry(replacement.getKey());
                        added.setTime(0L);
                        jar.putNextEntry(added);
                        jar.write(materializeNestedUniversal(replacement.getKey(), replacement.getValue(), viewPath, 1));
                        jar.closeEntry();
                    }
                }
            }
            try {
                // The fallback move still replaces any output that a concurrent build may have
                // written in the meantime.
                Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, output, StandardCopyOption.REPLACE_EXISTING);
            }
            return output;
        } catch (Exception exception) {
            throw new IllegalStateException("Cannot build transparent loader view " + viewPath, exception);
        }
    }

    /**
     * Loads the embedded view JAR into a map of names to bytes. It fails if the entry is missing
     * or the view holds no non-directory entries.
     */
    private static Map<String, byte[]> readView(JarFile jar, String viewPath) throws IOException {
        JarEntry view = jar.getJarEntry(viewPath);
        if (view == null) {
            throw new IOException("Missing transparent loader view " + viewPath);
        }
        Map<String, byte[]> result = new HashMap<>();
        Manifest manifest;
        try (JarInputStream input = new JarInputStream(jar.getInputStream(view))) {
            manifest = input.getManifest();
            JarEntry entry;
            while ((entry = input.getNextJarEntry()) != null) {
                if (!entry.isDirectory()) {
                    result.put(entry.getName(), input.readAllBytes());
                }
            }
        }
        if (result.isEmpty()) {
            throw new IOException("Empty transparent loader view " + viewPath);
        }
        // JarInputStream consumes the view's manifest, so it is put back as in readJar to replace
        // the outer one. This comes after the check above: a view of only a manifest is empty.
        if (manifest != null) {
            ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
            manifest.write(manifestBytes);
            result.put("META-INF/MANIFEST.MF", manifestBytes.toByteArray());
        }
        return result;
    }

    private static byte[] materializeNestedUniversal(
            String entryName,
            byte[] data,
            String viewPath,
            int depth
    ) throws IOException {
        // The check ignores case, so "LIB.JAR" is handled as a JAR.
        if (!entryName.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            return data;
        }
        if (depth > MAX_NESTED_DEPTH) {
            throw new IOException("ChaosMerge nested JAR depth exceeds " + MAX_NESTED_DEPTH + " at " + entryName);
        }
        Map<String, byte[]> entries = readJar(data);
        // Without both the metadata entry and the same view, the nested JAR's original bytes are
        // returned as they are, not even re-sorted.
        if (!entries.containsKey(METADATA_PATH) || !entries.containsKey(viewPath)) {
            return data;
        }
        // readJar includes the view's manifest as META-INF/MANIFEST.MF, so it replaces the nested
        // manifest just as readView does at the top level.
        Map<String, byte[]> replacements = readJar(entries.get(viewPath));
        if (replacements.isEmpty()) {
            throw new IOException("Empty nested transparent loader view " + viewPath + " in " + entryName);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length);
        try (JarOutputStream output = new JarOutputStream(bytes)) {
            // The TreeMap sorts names; the LinkedHashMap from readJar would otherwise keep stream
            // order.
            for (Map.Entry<String, byte[]> entry : new TreeMap<>(entries).entrySet()) {
                String name = entry.getKey();
                if (name.startsWith(FORMAT_ROOT) || name.equals("module-info.class")) {
                    continue;
                }
                byte[] resolved = replacements.remove(name);
                if (resolved == null) {
                    resolved = entry.getValue();
                }
                // Top-level entries arrive at depth 1, so a JAR at nesting level 17 makes the
                // check above throw.
                writeEntry(output, name, materializeNestedUniversal(name, resolved, viewPath, depth + 1));
            }
            for (Map.Entry<String, byte[]> replacement : new TreeMap<>(replacements).entrySet()) {
                writeEntry(
                        output,
                        replacement.getKey(),
                        materializeNestedUniversal(replacement.getKey(), replacement.getValue(), viewPath, depth + 1)
                );
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Returns every non-directory entry in read order. The manifest comes first, rebuilt from the
     * parsed Manifest, because JarInputStream does not return it from getNextJarEntry.
     */
    private static Map<String, byte[]> readJar(byte[] data) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (JarInputStream input = new JarInputStream(new ByteArrayInputStream(data))) {
            Manifest manifest = input.getManifest();
            if (manifest != null) {
                ByteArrayOutputStream manifestBytes = new ByteArrayOutputStream();
                manifest.write(manifestBytes);
                entries.put("META-INF/MANIFEST.MF", manifestBytes.toByteArray());
            }
            JarEntry entry;
            while ((entry = input.getNextJarEntry()) != null) {
                if (!entry.isDirectory()) {
                    entries.put(entry.getName(), input.readAllBytes());
                }
            }
        }
        return entries;
    }

    /**
     * Uses the same zero-time convention as the top-level loop, so nested output is equally
     * reproducible.
     */
    private static void writeEntry(JarOutputStream output, String name, byte[] data) throws IOException {
        JarEntry entry = new JarEntry(name);
        entry.setTime(0L);
        output.putNextEntry(entry);
        output.write(data);
        output.closeEntry();
    }

    /**
     * Reads the whole source in 64 KiB chunks and keeps 12 of the 32 digest bytes, which gives 24
     * hex characters.
     */
    private static String hash(Path source) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = Files.newInputStream(source)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest(), 0, 12);
    }
}
