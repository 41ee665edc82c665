// Stand-in for the host's (Minecraft) class net.minecraft.network.Connection: only what the mod calls.
package net.minecraft.network;

/** One side of a network connection; both sides live in one process here. */
public class Connection {
}
