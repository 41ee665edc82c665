/*
 * Block entity of the luminator, a light that draws energy only from cables and only through the
 * side touching its support. Every fourth server tick it drains one energy unit while lit, then
 * writes the LIT block-state property to match isActive. Whether it lights with or without a
 * redstone signal depends on the persisted lightSwitch flag, which a wrench "rotate" toggles.
 * Energy buffer changes mark the entity for saving and notify the level so comparator output stays
 * current. An input overvoltage removes the block and triggers a small explosion.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.NukeExplosion;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;

public class LuminatorBE extends EnergyBE implements IWrenchable {
    /**
     * Buffer capacity. With a 1.0 drain per 4-tick cycle, a full buffer lasts two cycles without
     * input.
     */
    public static final double MAX_ENERGY = 2.0;

    private static final String LIGHT_SWITCH_TAG = "lswitch";

    protected boolean lightSwitch = true;

    /**
     * Starts at -1, so the first increment gives 0 and the first tick already does work.
     */
    protected int ticker = -1;

    public LuminatorBE(BlockPos pos, BlockState state) {
        this(IC2Registries.LUMINATOR_BLOCK_ENTITY.get(), pos, state);
    }

    protected LuminatorBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, MAX_ENERGY, 1, 0);

        // Energy access depends on the FACING property, so it is set from the initial state.
        this.configureEnergyAccess(state);
    }

    @Override
    protected boolean canAcceptEnergyFrom(EnergyNetBE emitter, Direction side) {
        // Only cables may feed the luminator. Other emitters are refused regardless of side.
        return emitter instanceof CableBE;
    }

    @Override
    public void onEnergyNetInputOvervoltage(double voltage) {
        if (!this.isEnergyNetInputOvervoltage(voltage)) {
            return;
        }

        Level level = this.m_58904_();

        // Does nothing on the client or once the block entity has been removed.
        if (!(level instanceof ServerLevel serverLevel) || this.m_58901_()) {
            return;
        }

        BlockPos pos = this.m_58899_();

        // Removes the block first, then explodes at the block centre.
        serverLevel.m_7471_(pos, false);
        new NukeExplosion(serverLevel, null, null, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5,
                pos.m_123343_() + 0.5, 0.5F, 0.85F, 0).explode();
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // Listener is attached on load, when the buffer exists, so that every energy change runs
        // onEnergyChanged.
        this.getEnergyComponent().getBuffer().setChangeListener(this::onEnergyChanged);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // Older or foreign tags without the key keep the default of true.
        if (tag.m_128441_(LIGHT_SWITCH_TAG)) {
            this.lightSwitch = tag.m_128471_(LIGHT_SWITCH_TAG);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        tag.m_128379_(LIGHT_SWITCH_TAG, this.lightSwitch);
    }

    public void serverTick() {
        this.ticker++;

        // Runs the work on ticks 0, 4, 8 and so on.
        if (this.ticker % 4 != 0) {
            return;
        }

        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();

        // Drains before the LIT check, so the drain itself can switch the light off. For example,
        // energy 1.0 drops to 0.0, isActive turns false, and LIT is set to false in the same
        // cycle.
        if (this.isActive()) {
            buffer.removeEnergy(1.0);
        }

        Level level = this.m_58904_();

        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();
        boolean active = this.isActive();

        // Writes the block state only when LIT actually differs, which avoids a block update every
        // cycle.
        if (state.m_61143_(LuminatorBlock.LIT) != active) {
            level.m_7731_(this.m_58899_(), state.m_61124_(LuminatorBlock.LIT, active), Block.UPDATE_ALL);
        }
    }

    public boolean isActive() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();

        if (buffer.getEnergy() <= 0.0) {
            return false;
        }

        Level level = this.m_58904_();

        if (level == null) {
            return false;
        }

        // lightSwitch true means the light is on while unpowered. Toggling it inverts the redstone
        // logic.
        boolean powered = level.m_276867_(this.m_58899_());

        return this.lightSwitch ? !powered : powered;
    }

    public int getComparatorOutput() {
        double energy = this.getEnergyComponent().getBuffer().getEnergy();

        // Maps 0 to 2 energy onto 0 to 15. For example, 1.0 / 2.0 × 15 = 7.5, which rounds to 8.
        return (int) Math.round(energy / MAX_ENERGY * 15.0);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return true;
    }

    @Override
    public short getFacing() {
        // There is no real facing to report, so this is always 0.
        return 0;
    }

    @Override
    public void setFacing(short side) {
        // The wrench rotate action is used as the light-switch toggle: any side inverts
        // lightSwitch and marks the entity for saving.
        this.lightSwitch = !this.lightSwitch;
        this.m_6596_();
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        // The wrench cannot remove this block, and it has no drop.
        return false;
    }

    @Override
    public float getWrenchDropRate() {
        return 0.0F;
    }

    @Override
    @Nullable
    public ItemStack getWrenchDrop(Player player) {
        return null;
    }

    protected void configureEnergyAccess(BlockState state) {
        // Every side is closed first. Then input is opened on FACING, the side where the support
        // block is.
        this.getEnergyComponent().setAccess(EnergyAccess.NONE);

        if (state.m_61138_(LuminatorBlock.FACING)) {
            this.getEnergyComponent().setAccess(state.m_61143_(LuminatorBlock.FACING), EnergyAccess.INPUT);
        }
    }

    protected void onEnergyChanged() {
        this.m_6596_();

        Level level = this.m_58904_();

        // The level is notified with m_46717_ only when it exists and m_5776_ is false.
        if (level != null && !level.m_5776_()) {
            level.m_46717_(this.m_58899_(), this.m_58900_().m_60734_());
        }
    }
}
