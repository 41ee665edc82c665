// Stand-in for the host's (Forge) class net.minecraftforge.client.gui.overlay.ForgeGui: only what the mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;

/** The HUD that runs the overlays; keeps how high the left status rows reach. */
public class ForgeGui {
    protected final Minecraft minecraft;
    public int leftHeight = 39;

    public ForgeGui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean shouldDrawSurvivalElements() {
        return minecraft.f_91074_ != null;
    }

    public void setupOverlayRenderState(boolean blend, boolean depthTest) {
    }
}
