package sviluppatore.ic2.core.block.reactor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Redstone port of a pressurized reactor's shell: passes the signal it receives on to the reactor
 * found in reach (as for the access hatch), which then switches on as if powered itself.
 */
public class ReactorRedstoneBE extends BlockEntity {
    protected int ticker;
    protected boolean redstone;

    public ReactorRedstoneBE(BlockPos pos, BlockState state) {
        super((BlockEntityType<?>) IC2Registries.REACTOR_REDSTONE_PORT_BLOCK_ENTITY.get(), pos, state);
    }

    public void serverTick() {
        // Like a chamber, the port checks every 20th tick and forwards only a changed signal.
        if (++this.ticker < 20) {
            return;
        }
        this.ticker = 0;
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        boolean powered = level.m_276867_(this.f_58858_);
        if (powered != this.redstone) {
            ReactorBE reactor = ReactorHatchBlock.findReactor(level, this.f_58858_);
            // With no reactor in reach the change is kept back and sent once one is found.
            if (reactor != null) {
                this.redstone = powered;
                reactor.setRedstoneSignal(powered);
            }
        }
    }
}
