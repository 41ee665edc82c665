// Stand-in for the host's (Minecraft) class net.minecraft.world.item.BucketItem: only what the mod calls.
package net.minecraft.world.item;

import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** A bucket of a fluid: use places the fluid's source block at the looked-at spot and gives back its remainder. */
public class BucketItem extends Item {
    private final Supplier<? extends Fluid> fluid;

    public BucketItem(Supplier<? extends Fluid> fluid, Properties props) {
        super(props);
        this.fluid = fluid;
    }

    public Fluid getFluid() { return fluid.get(); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.NONE);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(stack);
        BlockPos pos = hit.m_82425_();
        if (!level.m_8055_(pos).m_247087_()) pos = pos.m_121945_(hit.m_82434_());
        if (!level.m_8055_(pos).m_247087_()) return InteractionResultHolder.m_19100_(stack);
        if (!level.f_46443_) level.m_7731_(pos, getFluid().m_76145_().m_76188_(), 11);
        if (player.m_150110_().f_35937_) return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        return InteractionResultHolder.m_19092_(getCraftingRemainingItem(stack), level.f_46443_);
    }
}
