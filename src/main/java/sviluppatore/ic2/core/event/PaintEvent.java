/*
 * Cancelable block event that carries a paint request: a side of the block, a colour value and a
 * painted flag. Listeners can set the flag and the code that posted the event can read it back.
 */
package sviluppatore.ic2.core.event;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class PaintEvent extends BlockEvent {

    private static final int MIN_COLOR = 0;
    private static final int MAX_COLOR = 15;

    protected Direction side;
    protected int color;
    /**
     * False until a listener calls setPainted; nothing else in the event sets it.
     */
    protected boolean painted;

    public PaintEvent(LevelAccessor levelAccessor, BlockPos pos, Direction side, int color) {
        super(levelAccessor, pos, levelAccessor.m_8055_(pos));

        this.side = side;
        this.color = color;
    }

    public Direction getSide() {
        return side;
    }

    public int getColor() {
        return color;
    }

    public boolean isPainted() {
        return this.painted;
    }

    public void setPainted(boolean painted) {
        this.painted = painted;
    }
}
