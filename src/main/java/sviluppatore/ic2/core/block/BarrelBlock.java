/*
 * Defines a barrel block that carries a tap_side state property and owns a BarrelBE block entity,
 * ticking it through serverTick and sending player clicks to it. On a right click, the branch
 * taken when level.f_46443_ is true only predicts the result from BarrelBE.isDirectInput, while
 * the other branch lets BarrelBE.rightClick decide. Left clicks arrive through m_6256_ and through
 * a Forge LeftClickBlock subscriber, and both call handleLeftClick. handleLeftClick either removes
 * an attached treetap or drops the barrel and puts a scaffold in its place. TapSide maps numeric
 * side ids to Direction values for the state property.
 */
package sviluppatore.ic2.core.block;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BarrelBlock extends Block implements EntityBlock {
    /**
     * Registered in m_7926_ and serialized through TapSide.m_7912_ as lowercase constant names, so
     * EAST is stored as "east".
     */
    public static final EnumProperty<TapSide> TAP_SIDE = EnumProperty.m_61587_("tap_side", TapSide.class);

    public BarrelBlock(Properties properties) {
        super(properties);
        // A new barrel's default state has TAP_SIDE set to NONE.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(TAP_SIDE, TapSide.NONE));
    }

    public BarrelBE newBlockEntity(BlockPos pos, BlockState state) {
        return new BarrelBE(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // A ticker is returned only when f_46443_ is false and the requested type is the
        // registered barrel type; every other call gets null, so nothing ticks.
        if (!level.f_46443_ && type == IC2Registries.BARREL_BLOCK_ENTITY.get()) {
            BlockEntityTicker<BarrelBE> ticker = (tickLevel, pos, blockState, blockEntity) -> blockEntity.serverTick();
            @SuppressWarnings("unchecked")
            BlockEntityTicker<T> typedTicker = (BlockEntityTicker<T>) ticker;
            return typedTicker;
        }
        return null;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof BarrelBE barrel)) {
            return InteractionResult.PASS;
        } else {
            ItemStack held = player.m_21120_(hand);
            if (level.f_46443_) {
                // This branch leaves the barrel untouched and only reports SUCCESS for stacks the
                // barrel accepts directly.
                return BarrelBE.isDirectInput(held) ? InteractionResult.SUCCESS : InteractionResult.PASS;
            } else {
                // CONSUME is returned only when rightClick reports that it handled the
                // interaction.
                return barrel.rightClick(player, hand) ? InteractionResult.CONSUME : InteractionResult.PASS;
            }
        }
    }

    @Override
    public void m_6256_(BlockState state, Level level, BlockPos pos, Player player) {
        // Drops and block replacement run only when f_46443_ is false, so they happen once and not
        // on both sides.
        if (!level.f_46443_) {
            handleLeftClick(level, pos);
        }
    }

    /**
     * The clone stack is a plain barrel item without the value that handleLeftClick writes onto
     * dropped barrels.
     */
    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level, BlockPos pos, Player player) {
        return new ItemStack(IC2Registries.BARREL_ITEM.get());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(TAP_SIDE);
    }

    // Drops the treetap if one is attached, otherwise drops the barrel and leaves a scaffold behind.
    protected static void handleLeftClick(Level level, BlockPos pos) {
        BlockEntity blockEntity = level.m_7702_(pos);
        if (!(blockEntity instanceof BarrelBE barrel)) {
        } else {
            // Side ids above 1 count as an attached tap, and NONE uses 0, so ids 0 and 1 take the
            // barrel-drop branch.
            if (barrel.getTreetapSide() > 1) {
                m_49840_(level, pos, new ItemStack(IC2Registries.TREETAP.get()));
                barrel.removeTreetapAndDrain();
            } else {
                ItemStack barrelStack = new ItemStack(IC2Registries.BARREL_ITEM.get());
                // The dropped stack gets the value from calculateMetaValue, so it carries data
                // derived from this barrel.
                barrelStack.m_41721_(barrel.calculateMetaValue());
                m_49840_(level, pos, barrelStack);
                // Once the scaffold replaces the barrel, later clicks at pos find no BarrelBE and
                // return PASS or do nothing.
                level.m_7731_(pos, IC2Registries.SCAFFOLD.get().m_49966_(), Block.UPDATE_ALL);
            }
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().m_8055_(event.getPos()).m_60713_(IC2Registries.BARREL.get())) {
            // Setting ALLOW makes Forge let the block's own use handler, m_6227_, run for barrels.
            event.setUseBlock(Event.Result.ALLOW);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Only players whose m_150110_().f_35937_ flag is set, and only at the START action, take
        // this path.
        if (event.getEntity().m_150110_().f_35937_
                && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START
                && event.getLevel().m_8055_(event.getPos()).m_60713_(IC2Registries.BARREL.get())) {
            if (!event.getLevel().f_46443_) {
                handleLeftClick(event.getLevel(), event.getPos());
            }
            // The event is cancelled on both sides, so the default left-click handling stops for
            // this barrel.
            event.setCanceled(true);
        }
    }

    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Delegates to newBlockEntity so both methods build the same BarrelBE.
        return newBlockEntity(pos, state);
    }

    public enum TapSide implements StringRepresentable {
        NONE(0, null),
        NORTH(Direction.NORTH.m_122411_(), Direction.NORTH),
        SOUTH(Direction.SOUTH.m_122411_(), Direction.SOUTH),
        WEST(Direction.WEST.m_122411_(), Direction.WEST),
        EAST(Direction.EAST.m_122411_(), Direction.EAST);

        protected int sideId;
        protected Direction direction;

        TapSide(int sideId, Direction direction) {
            this.sideId = sideId;
            this.direction = direction;
        }

        public int getSideId() {
            return this.sideId;
        }

        public Direction getDirection() {
            return this.direction;
        }

        /**
         * A linear search where the first constant with a matching id wins; an id that no constant
         * has returns NONE, just as 0 does.
         */
        public static TapSide fromSideId(int side) {
            for (TapSide value : values()) {
                if (value.sideId == side) {
                    return value;
                }
            }
            return NONE;
        }

        public String m_7912_() {
            return this.name().toLowerCase(Locale.ROOT);
        }
    }
}
