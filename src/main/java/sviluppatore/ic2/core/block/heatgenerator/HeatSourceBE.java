/*
 * Common base for block entities that hand out heat only through their facing side. A subclass
 * calls refillHeatBuffer, which asks fillHeatBuffer for at most the gap between the per-tick
 * maximum and the current buffer. A consumer on the facing side then draws from that buffer with
 * requestHeat, which records what was sent as transmitHeat. Facing and the active flag live in the
 * block state, and only the buffer is written to NBT. Wrench support lets the facing change to
 * another side and lets the block be removed as its item.
 */
package sviluppatore.ic2.core.block.heatgenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.IHeatSource;

public abstract class HeatSourceBE extends BlockEntity implements IHeatSource, IWrenchable {
    private static final String HEAT_BUFFER_TAG = "HeatBuffer";
    protected int transmitHeat;
    protected int heatBuffer;

    protected HeatSourceBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected void refillHeatBuffer() {
        // Tops up only to the per-tick maximum; for example max 8 with buffer 3 asks for at most
        // 5. A full or overfull buffer asks for nothing.
        int amount = this.getMaxHeatEmittedPerTick() - this.heatBuffer;
        if (amount > 0) {
            int added = this.fillHeatBuffer(amount);
            // The entity is marked dirty only when heat was actually added.
            if (added != 0) {
                this.heatBuffer += added;
                this.m_6596_();
            }
        }

    }

    protected abstract int fillHeatBuffer(int maxAmount);

    public abstract int getMaxHeatEmittedPerTick();

    public abstract void dropInventory(Level level);

    protected abstract Item getWrenchDropItem();

    /**
     * Only the facing side advertises any capacity; every other side sees 0.
     */
    public int maxrequestHeatTick(Direction directionFrom) {
        return this.facingMatchesDirection(directionFrom) ? this.getMaxHeatEmittedPerTick() : 0;
    }

    /**
     * Serves the whole request if the buffer holds it; otherwise it empties the buffer and returns
     * what was there. For example, buffer 6 with request 10 gives 6 and leaves 0. A request from
     * any other side returns 0 and leaves transmitHeat unchanged.
     */
    public int requestHeat(Direction directionFrom, int requestHeat) {
        if (!this.facingMatchesDirection(directionFrom)) {
            return 0;
        } else {
            int previous = this.heatBuffer;
            if (this.heatBuffer >= requestHeat) {
                this.heatBuffer -= requestHeat;
                this.transmitHeat = requestHeat;
                this.m_6596_();
                return requestHeat;
            } else {
                this.transmitHeat = previous;
                this.heatBuffer = 0;
                if (previous != 0) {
                    this.m_6596_();
                }

                return previous;
            }
        }
    }

    public boolean facingMatchesDirection(Direction direction) {
        // A null direction never matches.
        return direction != null && direction == this.getFacingDirection();
    }

    public int getHeatBuffer() {
        return this.heatBuffer;
    }

    public int getTransmitHeat() {
        return this.transmitHeat;
    }

    protected void setActive(boolean active) {
        Level level = this.m_58904_();
        if (level != null) {
            BlockState state = this.m_58900_();
            // Writes the block state only when the flag really changes and only for states that
            // have ACTIVE, sending the change to clients.
            if (state.m_61138_(HeatGenBlock.ACTIVE) && state.m_61143_(HeatGenBlock.ACTIVE) != active) {
                level.m_7731_(this.f_58858_, state.m_61124_(HeatGenBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
                this.m_6596_();
            }

        }
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        // States without FACING fall back to NORTH.
        return state.m_61138_(HeatGenBlock.FACING) ? state.m_61143_(HeatGenBlock.FACING) : Direction.NORTH;
    }

    public boolean wrenchCanSetFacing(Player player, int side) {
        // The wrench may pick any side except the current facing.
        return Direction.m_122376_(side) != this.getFacingDirection();
    }

    public short getFacing() {
        return (short)this.getFacingDirection().m_122411_();
    }

    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = this.m_58904_();
        if (level != null) {
            BlockState state = this.m_58900_();
            if (state.m_61138_(HeatGenBlock.FACING) && state.m_61143_(HeatGenBlock.FACING) != direction) {
                // Uses the full update flags, so neighbours are notified as well as clients.
                level.m_7731_(this.f_58858_, state.m_61124_(HeatGenBlock.FACING, direction), Block.UPDATE_ALL);
                this.m_6596_();
            }

        }
    }

    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    public float getWrenchDropRate() {
        return 0.9F;
    }

    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(this.getWrenchDropItem());
    }

    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Only the buffer is restored. transmitHeat starts at 0 after loading, and facing and
        // active come from the block state.
        this.heatBuffer = tag.m_128451_("HeatBuffer");
    }

    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_("HeatBuffer", this.heatBuffer);
    }
}
