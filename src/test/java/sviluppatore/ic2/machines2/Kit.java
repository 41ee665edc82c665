package sviluppatore.ic2.machines2;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.fml.ModLoader;

import sviluppatore.ic2.Host;

/** Shared setup for this group's tests: the player back to empty hands and no open menu, and a cleared area. */
final class Kit {
    static ModLoader reset() {
        ModLoader host = Host.get();
        host.player.m_150109_().m_6211_();
        if (host.player.f_36096_ != host.player.f_36095_) host.player.m_6915_();
        return host;
    }

    /** Air from a to b (inclusive). */
    static void clear(BlockPos a, BlockPos b) {
        for (int x = a.m_123341_(); x <= b.m_123341_(); x++)
            for (int y = a.m_123342_(); y <= b.m_123342_(); y++)
                for (int z = a.m_123343_(); z <= b.m_123343_(); z++) Host.get().level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
    }
}
