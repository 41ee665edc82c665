/*
 * Defines a block whose placement hook always yields a null state, so placing it through a
 * placement context is refused, while the rest of its behaviour comes from Block.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class MiningTipBlock extends Block {
    public MiningTipBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return null;
    }
}
