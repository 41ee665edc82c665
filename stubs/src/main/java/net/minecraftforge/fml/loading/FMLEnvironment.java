// Stand-in for the host's (Forge) class net.minecraftforge.fml.loading.FMLEnvironment: only what the mod calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side the host runs; the stand-in host runs a client side unless it sets DEDICATED_SERVER. */
    public static Dist dist = Dist.CLIENT;
}
