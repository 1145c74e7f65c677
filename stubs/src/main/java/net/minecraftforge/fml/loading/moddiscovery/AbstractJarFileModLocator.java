/*
 * Stand-in for Forge's loader (the host, served by no reachable registry): only the members that
 * the runtime calls. Not part of the runtime JAR.
 */
package net.minecraftforge.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraftforge.forgespi.locating.IModLocator;

/** A Forge locator whose candidates are JAR files on disk. */
public abstract class AbstractJarFileModLocator implements IModLocator {
    public abstract Stream<Path> scanCandidates();
}
