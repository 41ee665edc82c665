// Stand-in for the host's (Forge) class net.minecraftforge.fluids.IFluidBlock: only what the mod calls.
package net.minecraftforge.fluids;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.fluids.capability.IFluidHandler;

public interface IFluidBlock {
    FluidStack drain(Level level, BlockPos pos, IFluidHandler.FluidAction action);

    boolean canDrain(Level level, BlockPos pos);
}
