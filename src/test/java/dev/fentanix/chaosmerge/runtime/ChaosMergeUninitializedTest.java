/*
 * Checks that both locators, found through ServiceLoader without any start having run, throw
 * IllegalStateException with a message naming which views are not initialized.
 */
package dev.fentanix.chaosmerge.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ServiceLoader;

import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;
import net.minecraftforge.forgespi.locating.IModLocator;
import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;

import org.junit.jupiter.api.Test;

/** Runs in a JVM of its own, where no initialize has succeeded. */
class ChaosMergeUninitializedTest {
    /** J5: either locator used before initialize fails. */
    @Test
    void locatorsBeforeInitializeFail() {
        IModFileCandidateLocator neoForge = ServiceLoader.load(IModFileCandidateLocator.class).findFirst().orElseThrow();
        // The pipeline does nothing, since the call must fail before offering any path.
        assertEquals("NeoForge views are not initialized", assertThrows(IllegalStateException.class,
                () -> neoForge.findCandidates(new ILaunchContext() {
                }, (path, attributes, reporting) -> { })).getMessage());
        // scanCandidates runs with no initArguments call first, and the message shows that the
        // failure comes from the missing views.
        AbstractJarFileModLocator forge = (AbstractJarFileModLocator) ServiceLoader.load(IModLocator.class).findFirst().orElseThrow();
        assertEquals("Forge views are not initialized",
                assertThrows(IllegalStateException.class, forge::scanCandidates).getMessage());
    }
}
