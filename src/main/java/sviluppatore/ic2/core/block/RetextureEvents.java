/*
 * Static event handler that passes a RetextureEvent to the block entity at the event position when
 * that block entity implements IObscurable, and marks the event applied if retexture accepts it.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.event.RetextureEvent;

@Mod.EventBusSubscriber(modid = "ic2")
public class RetextureEvents {
    protected RetextureEvents() {
    }

    @SubscribeEvent
    public static void onRetexture(RetextureEvent event) {
        // Skipping cancelled or already applied events lets an earlier handler's outcome stand.
        if (event.isCanceled() || event.isApplied()) {
            return;
        }

        BlockEntity blockEntity = event.level().m_7702_(event.pos());
        if (blockEntity instanceof IObscurable && ((IObscurable)blockEntity).retexture(event.side(), event.referencedState(), event.referencedSide())) {
            event.setApplied(true);
        }
    }
}
