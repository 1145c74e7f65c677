/*
 * Tests ChaosMergeLoaderView.materialize through the neoForgeView helper: each test writes source
 * JARs with TestGame into a fresh temporary game directory, builds the NeoForge view and reads the
 * output back. Together they pin how source and view entries merge, how nested universal JARs are
 * rewritten down to a depth limit, how a missing or empty view fails, and that output is
 * reproducible and reused once written.
 */
package dev.fentanix.chaosmerge.runtime;

import static dev.fentanix.chaosmerge.runtime.ChaosMergeLoaderView.METADATA_PATH;
import static dev.fentanix.chaosmerge.runtime.ChaosMergeLoaderView.NEOFORGE_VIEW_PATH;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChaosMergeLoaderViewTest {
    @TempDir
    Path game;

    /** J2: the view replaces and appends entries and the manifest, the format's own entries go, nested JARs are rewritten. */
    @Test
    void viewReplacesAppendsAndRewritesNestedUniversalJars() throws Exception {
        // The nested JAR has the marker entry but no API version in its manifest, and it is stored
        // under an upper-case .JAR name; the final assertions show it is still rewritten, down to
        // its view's n.txt with the text inner.
        byte[] nested = TestGame.jar(null, TestGame.entries(METADATA_PATH, "{}", "n.txt", "outer", "module-info.class", "m",
                NEOFORGE_VIEW_PATH, TestGame.jar(null, TestGame.entries("n.txt", "inner"))));
        // The source mixes an entry only it has, two that the view drops (module-info.class and
        // the marker), one that the view replaces, and the nested JAR; its view's manifest carries
        // the version view instead of 3.
        Path source = TestGame.write(game.resolve("mods/a.jar"), TestGame.jar("3", TestGame.entries(
                "z/Kept.txt", "kept", "module-info.class", "m", METADATA_PATH, "{}", "a/Replaced.txt", "old",
                "lib/Nested.JAR", nested,
                NEOFORGE_VIEW_PATH, TestGame.jar("view", TestGame.entries("b/Added.txt", "added", "a/Replaced.txt", "new")))));

        Path view = neoForgeView(source);

        // The cache name is the hex of the first 12 bytes of the source's SHA-256, which is 24
        // characters, followed by the suffix given to materialize.
        String key = HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(source)), 0, 12);
        assertEquals(game.resolve(".cache/chaosmerge/" + key + "-neoforge.jar"), view);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (JarFile jar = new JarFile(view.toFile())) {
            for (JarEntry entry : jar.stream().toList()) {
                // Every entry time is 0, so the output does not depend on when it is built.
                assertEquals(0L, entry.getTime());
                entries.put(entry.getName(), jar.getInputStream(entry).readAllBytes());
            }
        }
        // The manifest leads, and kept and replaced source entries follow sorted by name (a, lib,
        // z, though z was written first). The view-only b/Added.txt comes after them instead of
        // sorting in before lib.
        assertEquals("[META-INF/MANIFEST.MF, a/Replaced.txt, lib/Nested.JAR, z/Kept.txt, b/Added.txt]",
                entries.keySet().toString());
        assertEquals("new", new String(entries.get("a/Replaced.txt"), StandardCharsets.UTF_8));
        assertEquals("view", new Manifest(new ByteArrayInputStream(entries.get("META-INF/MANIFEST.MF")))
                .getMainAttributes().getValue("ChaosMerge-Runtime-API-Version"));
        try (JarInputStream inner = new JarInputStream(new ByteArrayInputStream(entries.get("lib/Nested.JAR")))) {
            assertEquals("n.txt", inner.getNextJarEntry().getName());
            assertEquals("inner", new String(inner.readAllBytes(), StandardCharsets.UTF_8));
            assertNull(inner.getNextJarEntry());
        }
    }

    /** A missing or empty view fails instead of giving a JAR without the loader's entries. */
    @Test
    void missingOrEmptyViewFails() throws Exception {
        Path missing = TestGame.write(game.resolve("missing.jar"), TestGame.universal("3"));
        Path empty = TestGame.write(game.resolve("empty.jar"), TestGame.jar("3",
                TestGame.entries(METADATA_PATH, "{}", NEOFORGE_VIEW_PATH, TestGame.jar(null, Map.of()))));
        for (Path source : new Path[] {missing, empty}) {
            // In the empty case the view entry is a JAR with a manifest but no entries; both cases
            // give the same message.
            assertEquals("Cannot build transparent loader view " + NEOFORGE_VIEW_PATH, assertThrows(IllegalStateException.class,
                    () -> neoForgeView(source)).getMessage());
        }
    }

    /** Sixteen levels of nested universal JARs are rewritten; a seventeenth fails. */
    @Test
    void nestingDeeperThanSixteenLevelsFails() throws Exception {
        // nestedLevels(16) builds a chain of 17 universal JARs, so 16 sit below the source;
        // nestedLevels(17) adds one level more.
        Path sixteen = TestGame.write(game.resolve("sixteen.jar"), nestedLevels(16));
        Path seventeen = TestGame.write(game.resolve("seventeen.jar"), nestedLevels(17));
        neoForgeView(sixteen);
        assertThrows(IllegalStateException.class,
                () -> neoForgeView(seventeen));
    }

    /** The same source gives byte-identical output, and an existing output is reused as it is. */
    @Test
    void outputIsReproducibleAndReused() throws Exception {
        Path source = TestGame.write(game.resolve("a.jar"), TestGame.universal("3", NEOFORGE_VIEW_PATH));
        Path view = neoForgeView(source);
        byte[] first = Files.readAllBytes(view);
        Files.delete(view);
        assertArrayEquals(first, Files.readAllBytes(neoForgeView(source)));
        // Once the output file exists it is returned as it is, even with content that no build
        // would give.
        Files.writeString(view, "kept");
        assertEquals("kept", Files.readString(neoForgeView(source)));
    }

    private Path neoForgeView(Path source) {
        return ChaosMergeLoaderView.materialize(source, game, NEOFORGE_VIEW_PATH, "-neoforge");
    }

    /** A universal JAR holding the given number of universal JARs, each inside the one before. */
    private static byte[] nestedLevels(int levels) throws IOException {
        byte[] jar = TestGame.universal("3", NEOFORGE_VIEW_PATH);
        for (int level = 0; level < levels; level++) {
            Map<String, byte[]> entries = TestGame.entries("n.jar", jar);
            // Each wrapper's view holds only v, so n.jar is kept from the wrapper itself and must
            // be rewritten in turn.
            entries.putAll(TestGame.entries(METADATA_PATH, "{}", NEOFORGE_VIEW_PATH, TestGame.jar(null, TestGame.entries("v", "v"))));
            jar = TestGame.jar("3", entries);
        }
        return jar;
    }
}
