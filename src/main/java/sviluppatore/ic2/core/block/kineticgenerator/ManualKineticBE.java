/*
 * Collects kinetic energy from player clicks and stores it for consumers. Each accepted click adds
 * 400 KU, or 20 for a fake player, up to 1,000 stored, and adds exhaustion to the player. At most
 * ten clicks per tick add energy, because serverTick resets the click counter each tick. Consumers
 * drain the stored KU from any side without regard to facing.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.FakePlayer;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.IKineticSource;
import sviluppatore.ic2.core.init.IC2Registries;

public class ManualKineticBE extends BlockEntity
        implements IKineticSource, IWrenchable {

    public static final int MAX_CLICKS_PER_TICK = 10;
    public static final int MAX_KU = 1000;

    public static final int PLAYER_KU = 400;
    public static final int FAKE_PLAYER_KU = 20;

    public static final float EXHAUSTION_PER_CLICK = 0.25F;

    protected int clicks;
    protected int currentKU;

    public ManualKineticBE(BlockPos pos, BlockState state) {
        super(IC2Registries.MANUAL_KINETIC_GENERATOR_BLOCK_ENTITY.get(), pos, state);
    }

    public void serverTick() {
        this.clicks = 0;
    }

    /**
     * Returns false only when the food check fails. A true result, even for a click past the
     * limit, lets the block consume the interaction.
     */
    public boolean playerClicked(ServerPlayer player) {
        // Requires a food level above 6
        if (player.m_36324_().m_38702_() <= 6) {
            return false;
        }
        // Clicks beyond the per-tick limit are accepted but generate nothing
        if (this.clicks >= MAX_CLICKS_PER_TICK) {
            return true;
        }

        int ku = (player instanceof FakePlayer) ? FAKE_PLAYER_KU : PLAYER_KU;
        // Excess is lost at the cap: with 800 stored, a player click reaches 1,200 and is clamped
        // to 1,000.
        this.currentKU = Math.min(MAX_KU, this.currentKU + ku);

        player.m_36399_(EXHAUSTION_PER_CLICK);
        ++this.clicks;
        return true;
    }

    public int getCurrentKU() {
        return this.currentKU;
    }

    @Override
    public int maxrequestkineticenergyTick(Direction direction) {
        // The direction is ignored, so every side can draw the full stored amount.
        return this.currentKU;
    }

    @Override
    public int requestkineticenergy(Direction direction, int amount) {
        // Never takes more than is stored, so currentKU stays at 0 or above.
        int provided = Math.min(this.currentKU, amount);
        this.currentKU -= provided;
        return provided;
    }

    protected Direction getFacingDirection() {
        BlockState state = this.m_58900_();
        return state.m_61138_(ManualKineticBlock.FACING)
                ? state.m_61143_(ManualKineticBlock.FACING)
                : Direction.NORTH;
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        return (short) this.getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        if (direction.m_122434_().m_122478_()) {
            return;
        }
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        if (state.m_61138_(ManualKineticBlock.FACING)
                && state.m_61143_(ManualKineticBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(ManualKineticBlock.FACING, direction), Block.UPDATE_ALL);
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
        return new ItemStack(IC2Registries.MANUAL_KINETIC_GENERATOR_ITEM.get());
    }
}
