package sviluppatore.ic2;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

import sviluppatore.ic2.core.IC2;

/**
 * Boots the mod once per test run in the stand-in host (both sides), as the start does.
 */
public final class Host {
    protected static ModLoader host;

    public static synchronized ModLoader get() {
        if (host == null) {
            try {
                host = new ModLoader(IC2.class, Dist.CLIENT);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return host;
    }

    /**
     * The player places the block item on stone at pos and gets the block entity there.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> T place(BlockPos pos, ItemStack blockItem) {
        ModLoader host = get();
        host.level.m_7731_(pos.m_7495_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host.player.m_21008_(InteractionHand.MAIN_HAND, blockItem);
        host.useOn(pos.m_7495_(), Direction.UP);
        return (T) host.level.m_7702_(pos);
    }
}
