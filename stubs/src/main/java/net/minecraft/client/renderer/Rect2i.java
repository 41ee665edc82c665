// Stand-in for the host's (Minecraft) class net.minecraft.client.renderer.Rect2i: only what the mod calls.
package net.minecraft.client.renderer;

/** An integer rectangle. */
public class Rect2i {
    private final int x, y, width, height;

    public Rect2i(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
