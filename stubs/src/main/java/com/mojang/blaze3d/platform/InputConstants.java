// Stand-in for the host's (Mojang library) class com.mojang.blaze3d.platform.InputConstants: only what the mod calls.
package com.mojang.blaze3d.platform;

/** Input device kinds for key codes. */
public class InputConstants {
    public enum Type {
        KEYSYM, SCANCODE, MOUSE
    }
}
