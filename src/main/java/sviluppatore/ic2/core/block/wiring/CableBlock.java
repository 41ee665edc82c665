/*
 * Cable block whose behaviour is read from the CableBE at its position. Redstone output and
 * connection, selection and collision shapes, drops, the clone stack and color changes all look it
 * up through getCableBlockEntity and fall back to defaults when it is absent. Ticking goes to the
 * entity's clientTick or serverTick depending on the level flag, and neighbor updates are
 * forwarded to it. Both recolourBlock and the static PaintEvent handler end in applyCableColor.
 */
package sviluppatore.ic2.core.block.wiring;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.event.PaintEvent;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.block.Cable;
import sviluppatore.ic2.core.item.tool.CableCutter;

@Mod.EventBusSubscriber(
modid = "ic2",
bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class CableBlock extends Block implements EntityBlock {
    private static final int MIN_DYE_COLOR = 0;
    private static final int MAX_DYE_COLOR = 15;
    
    public CableBlock(BlockBehaviour.Properties properties) {
        super(properties.m_60955_().m_60988_());
    }
    
    public CableBE newBlockEntity(BlockPos pos, BlockState state) {
        return new CableBE(pos, state);
    }
    
    public boolean m_7899_(BlockState state) {
        return true;
    }
    
    public int m_6378_(BlockState state, BlockGetter world, BlockPos pos, Direction direction) {
        // Emits 15 only for a DETECTOR cable whose entity is active. Any other type, an inactive
        // detector or a missing entity gives 0, whatever the direction.
        CableBE cable = getCableBlockEntity(world, pos);
        return cable != null && cable.getCableType() == CableType.DETECTOR && cable.isActive() ? 15 : 0;
    }
    
    public boolean canConnectRedstone(BlockState state, BlockGetter world, BlockPos pos, @Nullable Direction direction) {
        CableBE cable = getCableBlockEntity(world, pos);
        // Only DETECTOR and SPLITTER cables accept redstone connections; the direction argument is
        // not considered.
        return cable != null
        && (cable.getCableType() == CableType.DETECTOR || cable.getCableType() == CableType.SPLITTER);
    }
    
    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Returns no ticker for any other block entity type, which is what lets the CableBE casts
        // in the lambdas below hold.
        if (type != IC2Registries.CABLE_BLOCK_ENTITY.get()) {
            return null;
        }
        
        // The f_46443_ flag picks clientTick or serverTick once, when the ticker is created. The
        // lambdas ignore their level, position and state arguments.
        if (level.f_46443_) {
            return (currentLevel, currentPos, currentState, blockEntity) -> ((CableBE) blockEntity).clientTick();
        }
        
        return (currentLevel, currentPos, currentState, blockEntity) -> ((CableBE) blockEntity).serverTick();
    }
    
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        CableBE cable = getCableBlockEntity(world, pos);
        // The shape comes from the entity; when none is found, a fixed fallback from
        // CableVoxelShapes is used.
        return cable != null ? cable.getSelectionShape() : CableVoxelShapes.getSelectionFallbackShape();
    }
    
    public VoxelShape m_6079_(BlockState state, BlockGetter world, BlockPos pos) {
        CableBE cable = getCableBlockEntity(world, pos);
        return cable != null ? cable.getSelectionShape() : CableVoxelShapes.getSelectionFallbackShape();
    }
    
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        CableBE cable = getCableBlockEntity(world, pos);
        // Collision uses its own getter and fallback, separate from the selection shape above.
        return cable != null ? cable.getCollisionShape() : CableVoxelShapes.getCollisionFallbackShape();
    }
    
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder params) {
        // Always drops exactly one cable stack. If the loot parameters carry no CableBE,
        // createCableItem receives null and gives insulated copper.
        BlockEntity blockEntity = params.m_287159_(LootContextParams.f_81462_);
        return List.of(
            createCableItem(blockEntity instanceof CableBE cable ? cable : null)
        );
    }
    
    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter world, BlockPos pos, Player player) {
        return createCableItem(getCableBlockEntity(world, pos));
    }
    
    // Forge dye colors run in the opposite order to the cable colors.
    public boolean recolourBlock(LevelAccessor level, BlockPos pos, Direction side, int color) {
        // Example: color 0 becomes cable color 15, and color 15 becomes 0.
        return applyCableColor(level, pos, MAX_DYE_COLOR - color);
    }
    
    @SubscribeEvent
    public static void onPaint(PaintEvent event) {
        // Static, so the class-level Forge bus subscription calls it for each PaintEvent.
        // setPainted is set only when the block there is a CableBlock, and the event color is used
        // as given, without the reversal that recolourBlock applies.
        Block block = event.getLevel().m_8055_(event.getPos()).m_60734_();
        if (block instanceof CableBlock cableBlock) {
            event.setPainted(cableBlock.applyCableColor(event.getLevel(), event.getPos(), event.getColor()));
        }
    }
    
    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        // After the default handling, if the stack from m_21205_ is a CableCutter, it cuts the
        // insulation at this position.
        super.m_6256_(state, level, pos, player);
        ItemStack stack = player.m_21205_();
        if (stack.m_41720_() instanceof CableCutter cutter) {
            cutter.cutInsulation(stack, level, pos);
        }
    }
    
    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        super.m_6861_(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        CableBE cable = getCableBlockEntity(level, pos);
        if (cable != null) {
            // Only the neighbor's position is passed on to the cable entity.
            cable.neighborChanged(neighborPos);
        }
    }
    
    protected boolean applyCableColor(LevelAccessor level, BlockPos pos, int color) {
        // Requires the block at pos to be this very instance; any other block makes the call
        // return false.
        if (level.m_8055_(pos).m_60734_() != this) {
            return false;
        }
        CableBE cable = getCableBlockEntity(level, pos);
        if (cable == null) {
            return false;
        }
        // Where m_5776_ is true, only canSetCableColor is asked and the cable is left unchanged.
        // Otherwise setCableColor applies the color and its result is returned.
        return level.m_5776_() ? cable.canSetCableColor(color) : cable.setCableColor(color);
    }
    
    protected static ItemStack createCableItem(CableBE cable) {
        // A missing entity defaults to INSULATED_COPPER. RESERVED_13 is never handed to
        // createStack and is dropped as INSULATED_TIN instead.
        CableType cableType = cable != null ? cable.getCableType() : CableType.INSULATED_COPPER;
        if (cableType == CableType.RESERVED_13) {
            cableType = CableType.INSULATED_TIN;
        }
        return IC2Registries.CABLE_ITEM.get().createStack(cableType);
    }
    
    protected static CableBE getCableBlockEntity(BlockGetter level, BlockPos pos) {
        // Returns null both when no block entity exists and when it is not a CableBE; every caller
        // in this class handles that null.
        BlockEntity blockEntity = level.getExistingBlockEntity(pos);
        return blockEntity instanceof CableBE cable ? cable : null;
    }
    
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return newBlockEntity(pos, state);
    }
}
