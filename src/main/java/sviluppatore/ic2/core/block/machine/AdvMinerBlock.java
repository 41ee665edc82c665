/*
 * Block for the advanced miner, carrying FACING and an ACTIVE flag and backed by one AdvMinerBE
 * per position. On the side where level.f_46443_ is false, placement hands the item stack to
 * loadEnergyFromItem, interaction opens the miner menu through NetworkHooks, and ticking calls
 * serverTick. Replacing it with a different block drops the entity's inventory first. Rotation and
 * mirroring rewrite FACING only and leave ACTIVE as it was.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

public class AdvMinerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61372_;
    public static final BooleanProperty ACTIVE = BlockStateProperties.f_61443_;

    public AdvMinerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Both properties need a starting value, and ACTIVE starts false. They are registered
        // together in m_7926_.
        m_49959_(f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(ACTIVE, Boolean.FALSE));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A freshly placed miner always starts with ACTIVE false, whatever the item carried.
        // Facing comes from the context through m_8125_ and m_122424_.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(ACTIVE, false);
    }

    // 放置时从物品 NBT 恢复电量
    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        // Runs after the super call, only where f_46443_ is false, and only if the position
        // already holds an AdvMinerBE. The other side loads nothing.
        if (!level.f_46443_ && level.m_7702_(pos) instanceof AdvMinerBE be) {
            be.loadEnergyFromItem(stack);
        }
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        // Mirroring becomes a Rotation chosen from the current FACING and reuses m_6843_, so
        // ACTIVE is untouched here too.
        return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                  InteractionHand hand, BlockHitResult hit) {
        // When m_6144_ is true the click passes and no menu opens.
        if (player.m_6144_()) return InteractionResult.PASS;
        // The miner itself is the menu provider, and pos is the extra data that
        // AdvMinerMu.readMiner reads back.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof AdvMinerBE miner) {
                NetworkHooks.openScreen(sp, miner, pos);
            }
        }
        // The result depends only on f_46443_, not on whether a miner was found.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Nullable
    public AdvMinerBE newBlockEntity(BlockPos pos, BlockState state) {
        return new AdvMinerBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                    BlockEntityType<T> type) {
        // There is no ticker where f_46443_ is true, and none for any type other than the
        // registered advanced miner type.
        if (level.f_46443_) return null;
        return type == IC2Registries.ADVANCED_MINER_BLOCK_ENTITY.get()
                ? (lvl, pos, st, be) -> ((AdvMinerBE) be).serverTick() : null;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Only a change to another block drops items. ACTIVE or FACING changes on the same block
        // keep the inventory in place.
        if (!state.m_60713_(newState.m_60734_())) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof AdvMinerBE miner) {
                miner.dropInventory(level); // 物品栏
            }
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    public boolean m_7278_(BlockState state) { return true; }

    @Override
    public int m_6782_(BlockState state, Level level, BlockPos pos) {
        // m_7278_ answers true for every state, yet this always yields 0, so the value never
        // depends on the miner's contents, energy or ACTIVE flag.
        return 0;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING and ACTIVE must both be listed for the defaults and placement state above to set
        // them.
        builder.m_61104_(FACING, ACTIVE);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates, so both creation paths build a new AdvMinerBE and never actually return null.
        return newBlockEntity(pos, state);
    }
}
