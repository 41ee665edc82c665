// Stand-in for the host's (Minecraft) class net.minecraft.world.item.BucketItem: only what the mod calls.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;

/** A bucket of a fluid: use places the fluid's source block at the looked-at spot and gives back its remainder. */
public class BucketItem extends Item {
    private final Supplier<? extends Fluid> fluid;

    public BucketItem(Supplier<? extends Fluid> fluid, Properties props) {
        super(props);
        this.fluid = fluid;
    }

    public Fluid getFluid() { return fluid.get(); }

    /**
     * Unlike Minecraft, which also fills an empty bucket from a fluid, checks build permission,
     * plays sounds and awards stats, this only places the source block; outside creative it
     * returns the crafting remainder, which is empty if none is set, where Minecraft gives a plain
     * bucket.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.NONE);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(stack);
        BlockPos pos = hit.m_82425_();
        if (!level.m_8055_(pos).m_247087_()) pos = pos.m_121945_(hit.m_82434_());
        if (!level.m_8055_(pos).m_247087_()) return InteractionResultHolder.m_19100_(stack);
        if (!level.f_46443_) level.m_7731_(pos, getFluid().m_76145_().m_76188_(), 11);
        if (player.m_150110_().f_35937_) return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        return InteractionResultHolder.m_19092_(getCraftingRemainingItem(stack), level.f_46443_);
    }

    /** Forge's bucket wrapper: a filled bucket is a 1000 mB container that drains only whole, leaving its remainder. */
    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) {
        return new Wrapper(stack);
    }

    protected class Wrapper implements IFluidHandlerItem, ICapabilityProvider {
        protected ItemStack container;

        protected Wrapper(ItemStack container) { this.container = container; }

        @Override public ItemStack getContainer() { return container; }
        @Override public int getTanks() { return 1; }
        @Override public FluidStack getFluidInTank(int tank) { return container.m_41720_() == BucketItem.this ? new FluidStack(getFluid(), 1000) : FluidStack.EMPTY; }
        @Override public int getTankCapacity(int tank) { return 1000; }
        @Override public boolean isFluidValid(int tank, FluidStack stack) { return stack.getFluid() == getFluid(); }
        /**
         * Never fills here, while Forge's bucket wrapper fills an empty bucket with a full 1000
         * mB.
         */
        @Override public int fill(FluidStack resource, FluidAction action) { return 0; }
        @Override public FluidStack drain(FluidStack resource, FluidAction action) {
            return resource.getFluid().m_6212_(getFluid()) ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
        }
        @Override public FluidStack drain(int maxDrain, FluidAction action) {
            FluidStack contained = getFluidInTank(0);
            if (contained.isEmpty() || maxDrain < 1000 || container.m_41613_() != 1) return FluidStack.EMPTY;
            if (action.execute()) container = getCraftingRemainingItem(container);
            return contained;
        }
        @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            return cap == ForgeCapabilities.FLUID_HANDLER_ITEM ? LazyOptional.of(() -> this).cast() : LazyOptional.empty();
        }
    }
}
