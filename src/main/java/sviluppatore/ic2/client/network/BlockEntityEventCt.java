/*
 * Passes a block entity event received on the client to the block entity at that position in the
 * client level, then lets MechanismSoundsCt react to the same event.
 */
package sviluppatore.ic2.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import sviluppatore.ic2.client.block.MechanismSoundsCt;

/**
 * The client related packet down-call target. This handles
 * a block entity event.
 */
public class BlockEntityEventCt
{
    protected BlockEntityEventCt() {
    }

    public static void handle(BlockPos pos, int event, int param) {
        Level world = Minecraft.m_91087_().f_91073_;

        // Without a level, or when the position check fails, the event is dropped before any block
        // entity lookup.
        if (world == null || !world.m_46805_(pos))
            return;

        BlockEntity te = world.m_7702_(pos);

        if (te != null) {
            te.m_7531_(event, param);

            MechanismSoundsCt.handleRegisteredEvent(te, event);
        }
    }
}
