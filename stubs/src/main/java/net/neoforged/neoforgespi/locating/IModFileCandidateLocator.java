/*
 * Stand-in for NeoForge's loader SPI (the host, served by no reachable registry): only the members
 * that the runtime calls. Not part of the runtime JAR.
 */
package net.neoforged.neoforgespi.locating;

import net.neoforged.neoforgespi.ILaunchContext;

/** A locator that NeoForge's discovery finds through ServiceLoader. */
public interface IModFileCandidateLocator {
    void findCandidates(ILaunchContext context, IDiscoveryPipeline pipeline);
}
