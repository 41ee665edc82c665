/*
 * Defines an entity-backed block whose behaviour is mostly handed to the CropBE found at its
 * position. Collision, attack, use, redstone, light and removal each look up the block entity,
 * call into it if it is a CropBE, and otherwise return a neutral result. The block renders
 * nothing, has a fixed SHAPE box from m_5940_ but an empty shape from m_5939_, and carries one
 * boolean state, UPGRADED, which defaults to false. A ticker is returned only when level.f_46443_
 * is false and the type is the registered crop entity type, so CropBE.serverTick runs only under
 * those conditions.
 */
package sviluppatore.ic2.core.crop;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.IPlantable;
import net.minecraftforge.common.PlantType;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Invisible block that sits on farmland when a crop is planted.
 * Delegates interaction to {@link CropBE}.
 */
public class CropBlock extends BaseEntityBlock implements IPlantable {

    /**
     * Added to the state definition in m_7926_, which the constructor's m_61124_ call needs in
     * order to set the default to false.
     */
    public static final BooleanProperty UPGRADED = BooleanProperty.m_61465_("upgraded");

    /**
     * Spans 3.2 to 12.8 on both horizontal axes, a centred column 9.6 wide, and 0 to 11.2
     * vertically.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3.2, 0, 3.2, 12.8, 11.2, 12.8);

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(UPGRADED, false));
    }

    // IPlantable
    @Override public BlockState getPlant(BlockGetter level, BlockPos pos) { return m_49966_(); }
    @Override public PlantType getPlantType(BlockGetter level, BlockPos pos) { return PlantType.CROP; }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Only the block directly below pos, from m_7495_, is checked; any other block there,
        // including air, makes this false.
        return level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50093_);
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        super.m_6861_(state, level, pos, block, fromPos, isMoving);
        // Acts only when f_46443_ is false; if the state no longer passes m_60710_ here, m_46961_
        // removes the block with its flag set to true.
        if (!level.f_46443_ && !state.m_60710_(level, pos)) {
            level.m_46961_(pos, true);
        }
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Unlike m_5940_, this returns an empty shape, so the SHAPE box is not used for this
        // query.
        return Shapes.m_83040_();
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        var be = level.m_7702_(pos);
        // There is no f_46443_ check here, unlike in the attack and use handlers, so
        // onEntityCollision is called whatever that flag is.
        if (be instanceof CropBE crop) {
            crop.onEntityCollision(entity);
        }
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        if (!level.f_46443_) {
            var be = level.m_7702_(pos);
            if (be instanceof CropBE crop) {
                crop.leftClick(player);
            }
        }
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        var be = level.m_7702_(pos);
        if (be instanceof CropBE crop) {
            // When f_46443_ is true this returns SUCCESS without calling rightClick; otherwise it
            // returns CONSUME if rightClick returns true, else PASS.
            if (level.f_46443_) return InteractionResult.SUCCESS;
            return crop.rightClick(player, hand) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_7899_(BlockState state) {
        return true;
    }

    @Override
    public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        var be = level.m_7702_(pos);
        // Returns whatever emitRedstone gives for every side, or 0 when no CropBE is present.
        return be instanceof CropBE crop ? crop.emitRedstone() : 0;
    }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // Uses getExistingBlockEntity rather than m_7702_, so the light value only reads an entity
        // already present at pos.
        var be = level.getExistingBlockEntity(pos);
        return be instanceof CropBE crop ? crop.getEmittedLight() : 0;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Because blocks are compared, a change that only flips UPGRADED skips this branch;
        // onBlockDestroyed runs only when a different block takes the place, and the CropBE is
        // looked up before the super call runs.
        if (state.m_60734_() != newState.m_60734_()) {
            var be = level.m_7702_(pos);
            if (be instanceof CropBE crop) {
                crop.onBlockDestroyed();
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CropBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns null, so no ticker, when f_46443_ is true or the type differs; the cast in the
        // lambda relies on this type check.
        if (level.f_46443_ || type != IC2Registries.CROP_BLOCK_ENTITY.get()) return null;
        return (lvl, pos, st, blockEntity) -> ((CropBE) blockEntity).serverTick();
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(UPGRADED);
    }
}
