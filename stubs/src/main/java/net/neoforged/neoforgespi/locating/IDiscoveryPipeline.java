/*
 * Stand-in for NeoForge's loader SPI (the host, served by no reachable registry): only the members
 * that the runtime calls. Not part of the runtime JAR.
 */
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

/** Takes the candidate files that a locator offers. */
public interface IDiscoveryPipeline {
    void addPath(Path path, ModFileDiscoveryAttributes attributes, IncompatibleFileReporting reporting);
}
