/*
 * Block entity for a reactor access hatch that holds no inventory of its own. Requests for the
 * item handler capability are forwarded to the reactor found around the hatch. It reports a fixed
 * facing and allows wrench removal, dropping a new hatch item.
 */
package sviluppatore.ic2.core.block.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.init.IC2Registries;

public class ReactorHatchBE
extends BlockEntity
implements IWrenchable {
    public ReactorHatchBE(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>)IC2Registries.REACTOR_ACCESS_HATCH_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // The reactor is looked up on each request rather than stored, so the answer follows
        // whatever reactor or chamber currently surrounds the hatch; with no level, or no reactor
        // found, the base class answers.
        if (cap == ForgeCapabilities.ITEM_HANDLER && this.f_58857_ != null) {
            ReactorBE reactor = ReactorHatchBlock.findReactor(this.f_58857_, this.f_58858_);
            if (reactor != null) {
                return reactor.getCapability(cap, side);
            }
        }
        return super.getCapability(cap, side);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        // Facing cannot be changed here: getFacing always reports 0 and setFacing ignores its
        // argument.
        return false;
    }

    @Override
    public short getFacing() {
        return 0;
    }

    @Override
    public void setFacing(short facing) {
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.8f;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike)IC2Registries.REACTOR_ACCESS_HATCH_ITEM.get());
    }
}
