/*
 * Feeds the paths from ChaosMergeTransformationService.neoForgeViews() into NeoForge's discovery
 * pipeline as ordinary mod candidates, once while this class stays loaded.
 */
package dev.fentanix.chaosmerge.runtime;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.neoforgespi.ILaunchContext;
import net.neoforged.neoforgespi.locating.IDiscoveryPipeline;
import net.neoforged.neoforgespi.locating.IModFileCandidateLocator;
import net.neoforged.neoforgespi.locating.IncompatibleFileReporting;
import net.neoforged.neoforgespi.locating.ModFileDiscoveryAttributes;

/** Adds the reconstructed NeoForge views as regular candidates. */
public final class ChaosMergeModLocator implements IModFileCandidateLocator {
    /**
     * Static, so another instance or a repeated discovery pass still sees the earlier claim;
     * compareAndSet lets one racing caller win.
     */
    private static final AtomicBoolean CLAIMED = new AtomicBoolean();

    @Override
    public void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline) {
        // Only the first call adds the views.
        if (!CLAIMED.compareAndSet(false, true)) {
            return;
        }
        for (Path view : ChaosMergeTransformationService.neoForgeViews()) {
            // Each view is tagged with this locator, and incompatible files get warnings.
            pipeline.addPath(
                view,
                ModFileDiscoveryAttributes.DEFAULT.withLocator(this),
                IncompatibleFileReporting.WARN_ALWAYS
            );
        }
    }

    @Override
    public String toString() {
        return "ChaosMerge reconstructed mod locator";
    }
}
