/*
 * Stand-in for Forge's loader SPI (the host, served by no reachable registry): only the members
 * that the runtime calls. Not part of the runtime JAR.
 */
package net.minecraftforge.forgespi.locating;

import java.util.Map;

/** A locator that Forge's discovery finds through ServiceLoader. */
public interface IModLocator {
    String name();

    void initArguments(Map<String, ?> arguments);
}
