package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A plain machine casing block.
 */
public class MachineCasingBlock extends Block {

    public MachineCasingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    // Reports a comparator output, which is always zero.
    public boolean m_7278_(BlockState state) {
        return true;
    }

    /**
     * Same value for every state and position, so a comparator beside a casing always reads 0.
     */
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        return 0;
    }
}
