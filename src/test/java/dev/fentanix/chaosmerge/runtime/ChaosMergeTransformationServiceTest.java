/*
 * Drives the transformation service's start through TestGame over a temporary mods directory and
 * checks which JARs yield views and where those views land. The views are read back both through
 * the static neoForgeViews and forgeViews lists and by listing the cache directory.
 */
package dev.fentanix.chaosmerge.runtime;

import static dev.fentanix.chaosmerge.runtime.ChaosMergeLoaderView.FORGE_VIEW_PATH;
import static dev.fentanix.chaosmerge.runtime.ChaosMergeLoaderView.NEOFORGE_VIEW_PATH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChaosMergeTransformationServiceTest {
    @TempDir
    Path game;

    /** J1: only compatible universal JARs directly in mods/ give views, in path order, and only once. */
    @Test
    void startPreparesViewsOfCompatibleUniversalJarsOnce() throws Exception {
        Path mods = game.resolve("mods");
        // The API version is trimmed, so " 3 " counts like 3. By contrast, 2, a blank value, a
        // missing marker entry, an upper-case .JAR name, a .txt file and a JAR in a subdirectory
        // all yield no view.
        TestGame.write(mods.resolve("both.jar"), TestGame.universal(" 3 ", NEOFORGE_VIEW_PATH, FORGE_VIEW_PATH));
        TestGame.write(mods.resolve("neoforge.jar"), TestGame.universal("3", NEOFORGE_VIEW_PATH));
        TestGame.write(mods.resolve("foreign.jar"), TestGame.universal("2", NEOFORGE_VIEW_PATH, FORGE_VIEW_PATH));
        TestGame.write(mods.resolve("blank.jar"), TestGame.universal(" ", NEOFORGE_VIEW_PATH));
        TestGame.write(mods.resolve("unmarked.jar"), TestGame.jar("3",
                TestGame.entries(NEOFORGE_VIEW_PATH, TestGame.jar(null, TestGame.entries("a", "b")))));
        TestGame.write(mods.resolve("upper.JAR"), TestGame.universal("3", FORGE_VIEW_PATH));
        TestGame.write(mods.resolve("notes.txt"), TestGame.universal("3", FORGE_VIEW_PATH));
        TestGame.write(mods.resolve("sub/deep.jar"), TestGame.universal("3", FORGE_VIEW_PATH));

        TestGame.start(game);

        List<Path> neoForge = ChaosMergeTransformationService.neoForgeViews();
        List<Path> forge = ChaosMergeTransformationService.forgeViews();
        assertEquals(2, neoForge.size());
        assertEquals(1, forge.size());
        // In path order both.jar comes before neoforge.jar, so the first NeoForge view and the
        // only Forge view share the key of both.jar and differ only in suffix.
        assertEquals(forge.get(0).getFileName().toString().replace("-forge", "-neoforge"),
                neoForge.get(0).getFileName().toString());
        try (Stream<Path> files = Files.list(game.resolve(".cache/chaosmerge"))) {
            assertEquals(Set.of(neoForge.get(0), neoForge.get(1), forge.get(0)), files.collect(Collectors.toSet()));
        }
        Files.delete(forge.get(0));
        // A second start in the same JVM leaves the deleted view missing, so views are not
        // prepared again.
        TestGame.start(game);
        assertFalse(Files.exists(forge.get(0)));
    }

    /** Having no compatible universal JAR is fatal, even beside foreign ones. */
    @Test
    void startWithoutCompatibleJarFails() throws Exception {
        TestGame.write(game.resolve("mods/foreign.jar"), TestGame.universal("2", NEOFORGE_VIEW_PATH));
        IllegalStateException failure = assertThrows(IllegalStateException.class, () -> TestGame.start(game));
        // Only the message prefix is fixed here.
        assertTrue(failure.getMessage().startsWith("Cannot locate compatible ChaosMerge universal JARs in "));
    }
}
