/*
 * Checks the two loader locators that offer the prepared views. A single start runs over a shared
 * temporary game directory where a.jar holds both views and b.jar only the NeoForge one, giving
 * two NeoForge views and one Forge view. Each locator is looked up through ServiceLoader as the
 * loaders do, and a second lookup gives a new instance whose calls must yield nothing.
 */
package dev.fentanix.chaosmerge.runtime;

import static dev.fentanix.chaosmerge.runtime.ChaosMergeLoaderView.FORGE_VIEW_PATH;
import static dev.fentanix.chaosmerge.runtime.ChaosMergeLoaderView.NEOFORGE_VIEW_PATH;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;
import net.minecraftforge.forgespi.locating.IModLocator;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChaosMergeLocatorsTest {
    @TempDir
    static Path game;

    /**
     * The directory and the start are static, so both tests see the views prepared once for the
     * whole class.
     */
    @BeforeAll
    static void start() throws Exception {
        TestGame.write(game.resolve("mods/a.jar"), TestGame.universal("3", NEOFORGE_VIEW_PATH, FORGE_VIEW_PATH));
        TestGame.write(game.resolve("mods/b.jar"), TestGame.universal("3", NEOFORGE_VIEW_PATH));
        TestGame.start(game);
    }

    /** J3: the first call offers each NeoForge view with this locator and WARN_ALWAYS; later calls nothing. */
    @Test
    void neoForgeLocatorOffersViewsOnce() {
        List<String> offered = new ArrayList<>();
        for (int call = 0; call < 2; call++) {
            // Each pass loads a fresh instance, so the second pass offering nothing shows that the
            // once-only state is not held per instance.
            IModFileCandidateLocator locator = ServiceLoader.load(IModFileCandidateLocator.class).findFirst().orElseThrow();
            locator.findCandidates(new ILaunchContext() {
            }, (path, attributes, reporting) ->
                    offered.add(path + " " + (attributes.locator() == locator) + " " + reporting));
        }
        List<Path> views = ChaosMergeTransformationService.neoForgeViews();
        // Views come in neoForgeViews order, each attributed to the locator that offered it.
        assertEquals(List.of(views.get(0) + " true WARN_ALWAYS", views.get(1) + " true WARN_ALWAYS"), offered);
    }

    /** J4: the Forge locator is named chaosmerge; its first scan gives the Forge views, later scans nothing. */
    @Test
    void forgeLocatorScansViewsOnce() {
        IModLocator locator = ServiceLoader.load(IModLocator.class).findFirst().orElseThrow();
        locator.initArguments(Map.of());
        assertEquals("chaosmerge", locator.name());
        assertEquals(ChaosMergeTransformationService.forgeViews(),
                ((AbstractJarFileModLocator) locator).scanCandidates().toList());
        // A new instance from a second lookup must scan nothing, as on the NeoForge side.
        AbstractJarFileModLocator again = (AbstractJarFileModLocator) ServiceLoader.load(IModLocator.class).findFirst().orElseThrow();
        assertEquals(List.of(), again.scanCandidates().toList());
    }
}
