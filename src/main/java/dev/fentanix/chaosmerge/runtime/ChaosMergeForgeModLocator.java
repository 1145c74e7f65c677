/*
 * Gives FML mod discovery the Forge view JARs prepared by ChaosMergeTransformationService. Only
 * the first scanCandidates call gets them, across all instances, because the CLAIMED flag is
 * static; every later call returns no paths.
 */
package dev.fentanix.chaosmerge.runtime;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import net.minecraftforge.fml.loading.moddiscovery.AbstractJarFileModLocator;

/**
 * Publishes the materialized Forge views to FML mod discovery, only on the first scan.
 */
public final class ChaosMergeForgeModLocator extends AbstractJarFileModLocator {
    private static final AtomicBoolean CLAIMED = new AtomicBoolean();

    @Override
    public Stream<Path> scanCandidates() {
        // compareAndSet lets exactly one caller win, even if scans run concurrently. forgeViews()
        // throws if the service has not initialized yet.
        if (!CLAIMED.compareAndSet(false, true)) {
            return Stream.empty();
        }
        return ChaosMergeTransformationService.forgeViews().stream();
    }

    @Override
    public String name() {
        return "chaosmerge";
    }

    @Override
    public void initArguments(Map<String, ?> arguments) {
    }

    @Override
    public String toString() {
        return "ChaosMerge reconstructed Forge mod locator";
    }
}
