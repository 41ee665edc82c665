/*
 * Each server tick lets every upgrade in the port's slot act on the port through onTick, and marks
 * the port changed when one reports work. Fluid handler requests are resolved afresh against the
 * reactor in reach, so the port only relays them; any other capability takes the default lookup.
 * The slot is written under the upgrade key on save and read back on load. When the block goes,
 * ReactorFluidBlock calls dropInventory before the block entity is removed, so the upgrades fall
 * into the world.
 */
package sviluppatore.ic2.core.block.reactor;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * Fluid port of a pressurized reactor's shell. It owns no tank: fluid handler requests go to the
 * reactor found in reach (as for the access hatch), and its one upgrade slot takes ejectors and
 * pulling upgrades that move coolant in and hot coolant out through it.
 */
public class ReactorFluidBE extends BlockEntity implements IUpgradableBlock, MenuProvider, IWrenchable {
    private static final String UPGRADE_TAG = "upgrade";

    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, 1, this::m_6596_);

    public ReactorFluidBE(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) IC2Registries.REACTOR_FLUID_PORT_BLOCK_ENTITY.get(), pos, state);
    }

    public void serverTick() {
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            // Empty stacks and items that are not upgrades are skipped; a true result from onTick
            // marks the port changed so the new state is saved.
            if (!stack.m_41619_() && stack.m_41720_() instanceof MachineUpgrade upgrade && upgrade.onTick(stack, this)) {
                this.m_6596_();
            }
        }
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return this.upgradeSlot;
    }

    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); ++slot) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);
            if (!stack.m_41619_()) {
                // A copy is dropped at the port's block coordinates, then the slot is set empty,
                // so a second call finds nothing and cannot duplicate the stack.
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack.m_41777_());
                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
        // Looked up on every request, so the port follows reactors placed or removed nearby.
        if (cap == ForgeCapabilities.FLUID_HANDLER && this.f_58857_ != null) {
            // A null result means no reactor is in reach; the request then falls through to super
            // instead of failing.
            ReactorBE reactor = ReactorHatchBlock.findReactor(this.f_58857_, this.f_58858_);
            if (reactor != null) {
                return reactor.getCapability(cap, side);
            }
        }
        return super.getCapability(cap, side);
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(UpgradableProperty.FluidConsuming, UpgradableProperty.FluidProducing);
    }

    /**
     * The port has no energy buffer: upgrades move fluid through it at no cost.
     */
    @Override
    public double getEnergy() {
        return 0.0D;
    }

    @Override
    public boolean useEnergy(double amount) {
        // Any draw is reported as met, whatever the amount, since getEnergy shows there is nothing
        // to spend.
        return true;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("block.ic2.reactorfluidport");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new ReactorFluidMu(containerId, playerInventory, this);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        // The port has no direction: facing always reads 0 and setFacing ignores its argument,
        // matching wrenchCanSetFacing refusing every turn.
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
        return 0.8F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack((ItemLike) IC2Registries.REACTOR_FLUID_PORT.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A tag without the upgrade key leaves the slot as constructed, empty on a new port.
        if (tag.m_128441_(UPGRADE_TAG)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_TAG));
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(UPGRADE_TAG, this.upgradeSlot.serializeNBT());
    }
}
