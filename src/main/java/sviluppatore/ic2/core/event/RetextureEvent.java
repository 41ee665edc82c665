/*
 * Cancelable level event describing a request to retexture the face side of the block at pos,
 * using the face referencedSide of referencedState. The getters only return the values given to
 * the constructor. The applied flag is the one mutable field; listeners set it and the poster
 * reads it through isApplied.
 */
package sviluppatore.ic2.core.event;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class RetextureEvent extends LevelEvent {

    protected Level level;
    protected BlockPos pos;
    protected Direction side;
    protected BlockState referencedState;
    protected Direction referencedSide;
    /**
     * Defaults to false; only setApplied changes it.
     */
    protected boolean applied;

    public RetextureEvent(Level level, BlockPos pos, Direction side, BlockState referencedState, Direction referencedSide) {
        super(level);

        this.level = level;
        // pos() returns the result of m_7949_, not the argument object itself.
        this.pos = pos.m_7949_();
        this.side = side;
        this.referencedState = referencedState;
        this.referencedSide = referencedSide;
    }

    public Level level() {
        return this.level;
    }

    public BlockPos pos() {
        return this.pos;
    }

    public Direction side() {
        return this.side;
    }

    public BlockState referencedState() {
        return this.referencedState;
    }

    public Direction referencedSide() {
        return this.referencedSide;
    }

    public boolean isApplied() {
        return this.applied;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }
}
