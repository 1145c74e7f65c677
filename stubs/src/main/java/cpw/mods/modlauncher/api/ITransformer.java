/*
 * Stand-in for the game launcher's API (the host, served by no reachable registry): the type only.
 * Not part of the runtime JAR.
 */
package cpw.mods.modlauncher.api;

/** A class transformer; the runtime offers none. */
public interface ITransformer<T> {
}
