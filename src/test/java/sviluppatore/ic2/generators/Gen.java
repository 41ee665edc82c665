package sviluppatore.ic2.generators;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModLoader;

import sviluppatore.ic2.Host;

/** Shared setup of this group's tests: a clean player, and blocks placed on row z = 0 of x 30000.. as the player faces them. */
final class Gen {
    static ModLoader reset() {
        ModLoader host = Host.get();
        host.player.m_150109_().m_6211_();
        if (host.player.f_36096_ != host.player.f_36095_) host.player.m_6915_();
        host.player.m_146922_(0);
        return host;
    }

    static BlockPos at(int x, int z) {
        return new BlockPos(30000 + x, 64, z);
    }

    /** The player looking south (yaw 0, block faces north) or north (yaw 180, block faces south) places item at (x, z). */
    static <T extends BlockEntity> T place(int x, int z, boolean facingSouth, Item item) {
        Host.get().player.m_146922_(facingSouth ? 180 : 0);
        T be = Host.place(at(x, z), new ItemStack(item));
        Host.get().player.m_146922_(0);
        return be;
    }

    /** Ticks until done holds (at most 200 ticks). */
    static boolean tickUntil(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Host.get().tick(1);
        return done.getAsBoolean();
    }

    /** A pipe on side fills the block entity with amount of fluid; returns what went in. */
    static int fill(BlockEntity be, Direction side, net.minecraft.world.level.material.Fluid fluid, int amount) {
        return be.getCapability(ForgeCapabilities.FLUID_HANDLER, side)
                .map(h -> h.fill(new FluidStack(fluid, amount), IFluidHandler.FluidAction.EXECUTE)).orElse(-1);
    }
}
