// Stand-in for the host's (Minecraft) record net.minecraft.world.level.dimension.DimensionType: only what the mod calls.
package net.minecraft.world.level.dimension;

/** f_63857_ = ultra warm (water evaporates), f_223549_ = has a sky light. */
public record DimensionType(boolean f_63857_, boolean f_223549_) {
    public static final DimensionType OVERWORLD = new DimensionType(false, true);
}
