/*
 * Handles right-click use of the item. It ray-traces from the player with
 * ClipContext.Fluid.SOURCE_ONLY so that fluid source blocks can be targeted. When the hit block
 * matches Blocks.f_49990_ and its fluid state passes m_76170_, it replaces that block with the
 * construction foam block's default state and shrinks the held stack by one. A miss, a position
 * the player may not interact with, any other block, or a failed placement each return the stack
 * unchanged with the pass result.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jetbrains.annotations.NotNull;

import sviluppatore.ic2.core.block.FoamLiquidBlock;
import sviluppatore.ic2.core.init.IC2Registries;

public class FoamPowder extends Item {

    public FoamPowder(Properties props) {
        super(props);
    }

    @NotNull
    public InteractionResultHolder<ItemStack> m_7203_(
            @NotNull Level level,
            @NotNull Player player,
            @NotNull InteractionHand hand
    ) {
        ItemStack stack = player.m_21120_(hand);

        BlockHitResult hit =
                m_41435_(level, player, ClipContext.Fluid.SOURCE_ONLY);

        if (hit.m_6662_() != HitResult.Type.BLOCK)
            return InteractionResultHolder.m_19098_(stack);

        BlockPos pos = hit.m_82425_();

        if (!level.m_7966_(player, pos))
            return InteractionResultHolder.m_19098_(stack);

        FluidState fluidState = level.m_6425_(pos);

        if (level.m_8055_(pos).m_60713_(Blocks.f_49990_)
                && fluidState.m_76170_()) {

            // The client returns success without touching the world; only the server places the
            // foam and consumes the item.
            if (level.f_46443_) {
                return InteractionResultHolder.m_19090_(stack);
            }

            if (!level.m_7731_(
                    pos,
                    ((FoamLiquidBlock) IC2Registries.CONSTRUCTION_FOAM_BLOCK.get()).m_49966_(),
                    3)) {

                return InteractionResultHolder.m_19098_(stack);
            }

            stack.m_41774_(1);

            return InteractionResultHolder.m_19096_(stack);
        }

        return InteractionResultHolder.m_19098_(stack);
    }
}
