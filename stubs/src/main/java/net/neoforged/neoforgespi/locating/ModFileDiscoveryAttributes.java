/*
 * Stand-in for NeoForge's loader SPI (the host, served by no reachable registry): only the members
 * that the runtime calls. Not part of the runtime JAR.
 */
package net.neoforged.neoforgespi.locating;

/** Where a candidate came from; the host reads the locator back. */
public record ModFileDiscoveryAttributes(IModFileCandidateLocator locator) {
    public static final ModFileDiscoveryAttributes DEFAULT = new ModFileDiscoveryAttributes(null);

    public ModFileDiscoveryAttributes withLocator(IModFileCandidateLocator locator) {
        return new ModFileDiscoveryAttributes(locator);
    }
}
