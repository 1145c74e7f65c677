/*
 * Stand-in for NeoForge's loader SPI (the host, served by no reachable registry): the type only.
 * Not part of the runtime JAR.
 */
package net.neoforged.neoforgespi;

/** What the loader knows of the launch, handed to each locator. */
public interface ILaunchContext {
}
