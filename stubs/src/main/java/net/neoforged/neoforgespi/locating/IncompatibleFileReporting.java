/*
 * Stand-in for NeoForge's loader SPI (the host, served by no reachable registry): only the members
 * that the runtime calls. Not part of the runtime JAR.
 */
package net.neoforged.neoforgespi.locating;

/** How the loader reports a candidate that it cannot load. */
public enum IncompatibleFileReporting {
    WARN_ALWAYS
}
