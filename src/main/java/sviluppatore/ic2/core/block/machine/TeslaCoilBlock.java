/*
 * Horizontally facing block for the tesla coil. Its facing is set when placed and is remapped by
 * rotation and mirroring, and it creates a TeslaCoilBE for its position. On the server only, it
 * returns a ticker that calls that block entity's serverTick every tick.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class TeslaCoilBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public TeslaCoilBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is the default facing for states made without placement context.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) {
        // The coil faces the opposite of the horizontal direction given by the placement context.
        return this.m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring is turned into a rotation and reuses m_6843_, so both go through the same
        // facing remap.
        return this.m_6843_(state, mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new TeslaCoilBE(pos, state);
    }

    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, and neither does any block entity type other than the coil's, so
        // only the server runs serverTick.
        return !level.f_46443_ && type == IC2Registries.TESLA_COIL_BLOCK_ENTITY.get() ? (tickLevel, tickPos, tickState, blockEntity) -> ((TeslaCoilBE)blockEntity).serverTick() : null;
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The facing property must be registered here, otherwise the states set in the constructor
        // and on placement would have no such property.
        builder.m_61104_(new Property[]{f_54117_});
    }
}
