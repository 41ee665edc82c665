package sviluppatore.ic2.client.mixin;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import sviluppatore.ic2.client.block.CableTargetCt;

/**
 * Hands the result of the level's block clip (m_45547_) to CableTargetCt, so a ray also hits a
 * cable's arm that reaches into the neighbouring cell.
 */
@Mixin(BlockGetter.class)
public interface BlockGetterCt {
    @Inject(method = "m_45547_", at = @At("RETURN"), cancellable = true, remap = false)
    private void ic2$resolveCableHit(ClipContext context, CallbackInfoReturnable<BlockHitResult> cir) {
        BlockHitResult hit = CableTargetCt.resolve(cir.getReturnValue(), (BlockGetter) this, context);
        // Only a cable hit replaces the clip's own result.
        if (hit != cir.getReturnValue()) cir.setReturnValue(hit);
    }
}
