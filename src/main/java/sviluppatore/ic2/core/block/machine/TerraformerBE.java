/*
 * Holds at most one terraforming blueprint item and, on each server tick with enough stored
 * energy, asks it to terraform a column chosen at random near the machine. serverTick picks x/z,
 * calls the blueprint's terraform, debits energy and updates failedAttempts and the remembered
 * last success, which narrows or widens the next pick. The ACTIVE block state changes through
 * updateActiveState, which also sends a block event. Clients pass that event, or the update tag,
 * to a static clientEventHandler. The public static helpers scan or rewrite single columns, and
 * the blueprint slot is exposed as an item handler that accepts items but never gives them out.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundChunksBiomesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ITerraformingBP;
import sviluppatore.ic2.core.network.IC2Network;

public class TerraformerBE extends EnergyBE implements IWrenchable {

    public static final int ENERGY_CAPACITY = 100_000;
    public static final int SINK_TIER = 3;
    /**
     * This is the block event id used for ACTIVE changes, with param 1 meaning active and 0
     * meaning inactive.
     */
    public static final int EVENT_ACTIVE = 0;

    private static final String BLUEPRINT_TAG = "blueprint";
    private static final String FAILED_ATTEMPTS_TAG = "failedAttempts";
    private static final String LAST_X_TAG = "lastX";
    private static final String LAST_Y_TAG = "lastY";
    private static final String LAST_Z_TAG = "lastZ";
    private static final String INACTIVE_TICKS_TAG = "inactiveTicks";

    /**
     * One handler is shared by every instance and is only called where the level's f_46443_ flag
     * is set. While it is null, events are still consumed but do nothing.
     */
    @Nullable
    protected static BiConsumer<TerraformerBE, Boolean> clientEventHandler;

    /**
     * The inventory is only a view onto the blueprint field, so both routes see and change the
     * same stack.
     */
    protected IItemHandler blueprintInventory = new BlueprintInventory();
    protected LazyOptional<IItemHandler> blueprintCapability = LazyOptional.of(() -> this.blueprintInventory);

    protected ItemStack blueprint = ItemStack.f_41583_;
    protected int failedAttempts;
    /**
     * serverTick only tests lastY, and any value at or below -1 means there is no remembered site,
     * so lastX and lastZ only matter while lastY is above -1.
     */
    protected int lastX = -1;
    protected int lastY = -1;
    protected int lastZ = -1;
    /**
     * Counts idle ticks while ACTIVE is still set. It is reset to 0 whenever work happens.
     */
    protected int inactiveTicks;

    public TerraformerBE(BlockPos pos, BlockState state) {
        super(IC2Registries.TERRAFORMER_BLOCK_ENTITY.get(), pos, state, ENERGY_CAPACITY, SINK_TIER, 0);
        // The energy component only accepts input.
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
    }

    public static void setClientEventHandler(@Nullable BiConsumer<TerraformerBE, Boolean> handler) {
        clientEventHandler = handler;
    }

    /**
     * Each tick makes at most one terraform attempt and then settles the ACTIVE flag. The attempt
     * only happens if a blueprint is held and the buffer holds at least its getConsume amount.
     */
    public void serverTick() {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }

        boolean newActive = false;
        if (!this.blueprint.m_41619_() && this.blueprint.m_41720_() instanceof ITerraformingBP tfbp) {
            int consume = tfbp.getConsume();
            if (this.getEnergyComponent().getBuffer().getEnergy() >= consume) {
                newActive = true;
                int x = this.f_58858_.m_123341_();
                int z = this.f_58858_.m_123343_();
                // After a success, the search stays near the last hit with a tenth of the range.
                // For example, getRange 45 gives 4 by integer division, and each axis is offset by
                // the difference of two draws bounded by range + 1.
                if (this.lastY > -1) {
                    int range = tfbp.getRange() / 10;
                    x = this.lastX - level.f_46441_.m_188503_(range + 1) + level.f_46441_.m_188503_(range + 1);
                    z = this.lastZ - level.f_46441_.m_188503_(range + 1) + level.f_46441_.m_188503_(range + 1);
                } else {
                    // failedAttempts can keep growing on later failures, but it is clamped here so
                    // the multiplier below tops out at 5/5.
                    if (this.failedAttempts > 4) {
                        this.failedAttempts = 4;
                    }
                    // Each failure widens the search. With getRange 20, zero failures give 4, then
                    // 8, 12 and 16, and four or more failures give the full 20.
                    int range = tfbp.getRange() * (this.failedAttempts + 1) / 5;
                    x = x - level.f_46441_.m_188503_(range + 1) + level.f_46441_.m_188503_(range + 1);
                    z = z - level.f_46441_.m_188503_(range + 1) + level.f_46441_.m_188503_(range + 1);
                }

                // The blueprint gets the machine's own y as its starting height. A success costs
                // the full consume amount, and a failure costs a tenth of it. For example, consume
                // 1000 costs 100 on failure, and any consume below 10 costs nothing.
                if (tfbp.terraform(level, x, z, this.f_58858_.m_123342_())) {
                    this.getEnergyComponent().getBuffer().debitEnergy(consume);
                    this.failedAttempts = 0;
                    this.lastX = x;
                    this.lastZ = z;
                    this.lastY = this.f_58858_.m_123342_();
                } else {
                    this.getEnergyComponent().getBuffer().debitEnergy(consume / 10);
                    this.failedAttempts++;
                    this.lastY = -1;
                }

                // m_6596_ is called after every attempt because the saved fields above have
                // changed.
                this.m_6596_();
            }
        }

        // ACTIVE turns on at once but turns off only after a delay. Because the increment happens
        // after the check, the flag clears on the 32nd idle tick in a row. The counter only
        // advances while ACTIVE is set.
        if (newActive) {
            this.inactiveTicks = 0;
            this.updateActiveState(true);
        } else if (this.isActive() && this.inactiveTicks++ > 30) {
            this.updateActiveState(false);
            this.m_6596_();
        }
    }

    /**
     * Returns a copy, so callers cannot change the held stack.
     */
    public ItemStack getBlueprint() {
        return this.blueprint.m_41777_();
    }

    /**
     * Returns true whenever a blueprint is held, even on the f_46443_ side where nothing is
     * dropped or cleared.
     */
    public boolean ejectBlueprint() {
        if (this.blueprint.m_41619_()) {
            return false;
        } else {
            Level level = this.m_58904_();
            if (level != null && !level.f_46443_) {
                Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), this.blueprint.m_41777_());
                this.blueprint = ItemStack.f_41583_;
                this.m_6596_();
            }

            return true;
        }
    }

    /**
     * Any previous blueprint is ejected first. Only a one-item copy is stored, and the caller's
     * stack is left as it was, so the caller must shrink it.
     */
    public void insertBlueprint(ItemStack stack) {
        this.ejectBlueprint();
        this.blueprint = stack.m_41777_();
        this.blueprint.m_41764_(1);
        this.m_6596_();
    }

    /**
     * The caller supplies the level. This is used when the block is removed.
     */
    public void dropBlueprint(Level level) {
        if (!this.blueprint.m_41619_() && !level.f_46443_) {
            Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), this.blueprint.m_41777_());
            this.blueprint = ItemStack.f_41583_;
            this.m_6596_();
        }
    }

    /**
     * A state without the ACTIVE property counts as inactive.
     */
    protected boolean isActive() {
        BlockState state = this.m_58900_();
        return state.m_61138_(TerraformerBlock.ACTIVE) && Boolean.TRUE.equals(state.m_61143_(TerraformerBlock.ACTIVE));
    }

    /**
     * The block update and the event are sent only when the stored value actually changes, so
     * calling this every tick stays cheap.
     */
    protected void updateActiveState(boolean active) {
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(TerraformerBlock.ACTIVE) && active != state.m_61143_(TerraformerBlock.ACTIVE)) {
            BlockState updated = state.m_61124_(TerraformerBlock.ACTIVE, active);
            level.m_7731_(this.f_58858_, updated, Block.UPDATE_ALL);
            IC2Network.sendBlockEntityEvent(level, this.f_58858_, EVENT_ACTIVE, active ? 1 : 0);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("active", this.isActive());
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        Level level = this.m_58904_();
        if (level != null && level.f_46443_ && clientEventHandler != null) {
            clientEventHandler.accept(this, tag.m_128471_("active"));
        }
    }

    @Override
    public boolean m_7531_(int id, int param) {
        if (id == EVENT_ACTIVE) {
            if (this.m_58904_() != null && this.m_58904_().f_46443_ && clientEventHandler != null) {
                clientEventHandler.accept(this, param != 0);
            }
            return true;
        }
        return super.m_7531_(id, param);
    }

    /**
     * Scans down from y inclusive and stops before the level's m_141937_ value, which is never
     * checked itself. Integer.MIN_VALUE means nothing matched. For example, min -64 with start 10
     * checks 10 down to -63.
     */
    public static int getFirstSolidBlockFrom(Level level, int x, int z, int y) {
        int min = level.m_141937_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);

        while (y > min) {
            pos.m_122178_(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (Block.m_49916_(state.m_60812_(level, pos))) {
                return y;
            }
            y--;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * This is the same scan as above, but it stops at the first position where m_46859_ is false.
     */
    public static int getFirstBlockFrom(Level level, int x, int z, int y) {
        int min = level.m_141937_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);

        while (y > min) {
            pos.m_122178_(x, y, z);
            if (!level.m_46859_(pos)) {
                return y;
            }
            y--;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Going upwards, it walks down from y + 1 while the block below is `from`, then places `to` at
     * the lowest `from` block of that run. For example, sand at 60..62 with y 62 turns y 60 into
     * `to`. It returns false at once if the block at y is not `from`. Going downwards, it skips
     * `to` blocks and converts the first other block only if it is `from`.
     */
    public static boolean switchGround(Level level, Block from, Block to, int x, int y, int z, boolean upwards) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int min = level.m_141937_();

        if (upwards) {
            y++;
            int saveY = y;
            while (y > min) {
                pos.m_122178_(x, y - 1, z);
                Block block = level.m_8055_(pos).m_60734_();
                if (block != from) {
                    if (saveY == y) {
                        return false;
                    }
                    pos.m_122178_(x, y, z);
                    level.m_7731_(pos, to.m_49966_(), Block.UPDATE_ALL);
                    return true;
                }
                y--;
            }
            return false;
        }

        while (y > min) {
            pos.m_122178_(x, y, z);
            Block block = level.m_8055_(pos).m_60734_();
            if (block != to) {
                if (block != from) {
                    return false;
                }
                level.m_7731_(pos, to.m_49966_(), Block.UPDATE_ALL);
                return true;
            }
            y--;
        }
        return false;
    }

    public static void setBiomeAt(Level level, int x, int z) {
        // Only a ServerLevel is changed. On any other level this does nothing.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        Holder<Biome> biome = serverLevel.m_9598_().m_175515_(Registries.f_256952_).m_246971_(Biomes.f_48215_);
        LevelChunk chunk = serverLevel.m_46745_(new BlockPos(x, serverLevel.m_5736_(), z));
        // Biomes are stored per 4x4x4 cell; rewrite the whole column of cells in every section.
        int quartX = (x & 15) >> 2;
        // The & 15 keeps negative coordinates local to the chunk. For example, x = -3 gives 13,
        // then quart 3. quartY 0..3 covers the four cells of a 16-tall section.
        int quartZ = (z & 15) >> 2;
        for (LevelChunkSection section : chunk.m_7103_()) {
            PalettedContainer<Holder<Biome>> biomes = (PalettedContainer<Holder<Biome>>) section.m_187996_();
            // The call before try is always paired with m_63120_ in finally, so the container is
            // released even if a write throws.
            biomes.m_63084_();
            try {
                for (int quartY = 0; quartY < 4; quartY++) {
                    biomes.m_156470_(quartX, quartY, quartZ, biome);
                }
            } finally {
                biomes.m_63120_();
            }
        }

        // The chunk is flagged, and a ClientboundChunksBiomesPacket for this one chunk is sent so
        // clients receive the new biome data.
        chunk.m_8092_(true);
        serverLevel.m_7654_().m_6846_().m_11270_(
                (Packet<?>) ClientboundChunksBiomesPacket.m_274415_(List.of(chunk)),
                serverLevel.m_46472_());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.blueprint = tag.m_128425_(BLUEPRINT_TAG, Tag.TAG_COMPOUND)
                ? ItemStack.m_41712_(tag.m_128469_(BLUEPRINT_TAG))
                : ItemStack.f_41583_;
        this.failedAttempts = tag.m_128451_(FAILED_ATTEMPTS_TAG);
        this.lastX = tag.m_128425_(LAST_X_TAG, Tag.TAG_INT) ? tag.m_128451_(LAST_X_TAG) : -1;
        this.lastY = tag.m_128425_(LAST_Y_TAG, Tag.TAG_INT) ? tag.m_128451_(LAST_Y_TAG) : -1;
        this.lastZ = tag.m_128425_(LAST_Z_TAG, Tag.TAG_INT) ? tag.m_128451_(LAST_Z_TAG) : -1;
        this.inactiveTicks = tag.m_128451_(INACTIVE_TICKS_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // An empty blueprint writes no key, and loading then falls back to the empty stack.
        if (!this.blueprint.m_41619_()) {
            tag.m_128365_(BLUEPRINT_TAG, this.blueprint.m_41739_(new CompoundTag()));
        }
        tag.m_128405_(FAILED_ATTEMPTS_TAG, this.failedAttempts);
        tag.m_128405_(LAST_X_TAG, this.lastX);
        tag.m_128405_(LAST_Y_TAG, this.lastY);
        tag.m_128405_(LAST_Z_TAG, this.lastZ);
        tag.m_128405_(INACTIVE_TICKS_TAG, this.inactiveTicks);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // The blueprint handler is returned for every side, including a null side.
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.blueprintCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.blueprintCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.blueprintCapability = LazyOptional.of(() -> this.blueprintInventory);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        BlockState state = this.m_58900_();
        return state.m_61138_(TerraformerBlock.FACING) ? (short) state.m_61143_(TerraformerBlock.FACING).m_122411_() : (short) Direction.NORTH.m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level != null && this.m_58900_().m_61138_(TerraformerBlock.FACING)) {
            level.m_7731_(this.f_58858_, this.m_58900_().m_61124_(TerraformerBlock.FACING, direction), Block.UPDATE_ALL);
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 1.0F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.TERRAFORMER_ITEM.get());
    }

    /**
     * One slot with a limit of one. Insertion only works into an empty slot, and extraction always
     * yields nothing, so automation can load a blueprint but never remove it.
     */
    protected class BlueprintInventory implements IItemHandler {

        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            return slot == 0 ? TerraformerBE.this.blueprint : ItemStack.f_41583_;
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            // Wrong slots, empty stacks, items that are not blueprints, or an occupied slot all
            // get the stack back unchanged.
            if (slot != 0 || stack.m_41619_() || !(stack.m_41720_() instanceof ITerraformingBP) || !TerraformerBE.this.blueprint.m_41619_()) {
                return stack;
            }
            if (!simulate) {
                TerraformerBE.this.blueprint = stack.m_41777_();
                TerraformerBE.this.blueprint.m_41764_(1);
                TerraformerBE.this.m_6596_();
            }
            // The caller's stack is never modified. For a stack of 5 the remainder is a copy of 4,
            // and a simulated insert reports the same remainder.
            if (stack.m_41613_() == 1) {
                return ItemStack.f_41583_;
            }
            ItemStack remainder = stack.m_41777_();
            remainder.m_41774_(1);
            return remainder;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.f_41583_;
        }

        public int getSlotLimit(int slot) {
            return slot == 0 ? 1 : 0;
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return slot == 0 && stack.m_41720_() instanceof ITerraformingBP;
        }
    }
}
