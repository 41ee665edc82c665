/*
 * Foam wall block with a dye color state property, backed by FoamWallBE for per-face looks. On
 * placement the color comes from the held stack's damage value. A static Forge event handler
 * repaints an existing wall when a PaintEvent targets it. Breaking a wall yields no loot, while
 * pick-block gives wet construction foam.
 */
package sviluppatore.ic2.core.block;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.event.PaintEvent;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * This annotation makes Forge register the static onPaint handler on the Forge event bus.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FoamWallBlock extends BaseEntityBlock {
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.m_61587_("color", DyeColor.class);

    public FoamWallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state is LIGHT_GRAY; placement and painting overwrite it.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(COLOR, DyeColor.LIGHT_GRAY));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new FoamWallBE(pos, state);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // The list is empty, so breaking a wall drops nothing.
        return List.of();
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level, BlockPos blockPos, Player player) {
        return new ItemStack(IC2Registries.WET_CONSTRUCTION_FOAM_ITEM.get());
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Only the low four bits of the damage count, which keeps the index within 0..15. For
        // example, damage 18 gives 18 & 15 = 2, and the color index becomes 15 - 2 = 13.
        int damage = context.m_43722_().m_41773_() & 15;
        return this.m_49966_().m_61124_(COLOR, DyeColor.m_41053_(15 - damage));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(COLOR);
    }

    @SubscribeEvent
    public static void onPaint(PaintEvent event) {
        LevelAccessor level = event.getLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.m_8055_(pos);

        // Events for any other block are ignored and leave the event unpainted.
        if (!(state.m_60734_() instanceof FoamWallBlock)) return;

        // This uses the same mapping as placement: event color 0 becomes index 15, and 15 becomes
        // 0.
        DyeColor color = DyeColor.m_41053_(15 - event.getColor());
        // Painting a wall with the color it already has returns early, without calling setPainted.
        if (state.m_61143_(COLOR) == color) return;

        // The state is written when the accessor isn't a Level at all, or when m_5776_() is false.
        // Otherwise only the event is flagged.
        if (!(level instanceof Level actualLevel) || !actualLevel.m_5776_()) {
            level.m_7731_(pos, state.m_61124_(COLOR, color), Block.UPDATE_ALL);
        }

        // This runs after both branches, so the event reports a paint even where the block state
        // was not changed.
        event.setPainted(true);
    }
}
