/*
 * Thin resin layer that survives only on a suitable block below while the BLOCKHARZ config option
 * is on. It breaks with drops when that stops holding, and slows entities inside it.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import sviluppatore.ic2.core.config.IC2Config;

public class ResinBlock extends Block {
    /**
     * The outline is two sixteenths of a block tall, while the collision shape is empty, so
     * entities move into the layer and get the slowdown.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 2.0, 16.0);

    public ResinBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83040_();
    }

    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos supportPos = pos.m_7495_();
        BlockState support = level.m_8055_(supportPos);
        // Turning the config option off makes every resin block fail this check, so its next
        // neighbour update breaks it.
        return IC2Config.BLOCKHARZ.get() && !support.m_60795_() && support.m_60804_(level, supportPos) && support.m_60838_(level, supportPos);
    }

    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.f_46443_ && !m_7898_(state, level, pos)) {
            // Breaks with drops, on the server only, once support is lost.
            level.m_46961_(pos, true);
        }
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        if (!IC2Config.BLOCKHARZ.get()) {
            return;
        }

        // Each tick inside cuts fall distance to three quarters and scales velocity by 0.6
        // horizontally and 0.85 vertically. For example, a fall distance of 8 becomes 6 and a
        // horizontal speed of 0.5 becomes 0.3. No inherited behaviour runs here.
        entity.f_19789_ *= 0.75F;
        Vec3 movement = entity.m_20184_();
        entity.m_20334_(movement.f_82479_ * 0.6000000238418579, movement.f_82480_ * 0.8500000238418579, movement.f_82481_ * 0.6000000238418579);
    }
}
