// Stand-in for the host's (Minecraft) class net.minecraft.client.Camera: only what the mod calls.
package net.minecraft.client;

/** The view camera; passed to fog hooks only. */
public class Camera {
}
