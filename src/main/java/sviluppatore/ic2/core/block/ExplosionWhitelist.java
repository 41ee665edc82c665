package sviluppatore.ic2.core.block;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;

/**
 * Blocks whose huge explosion resistance the mod's explosions respect, so they stop the rays.
 * Other blocks absorbing more than 1000 are passed through and stay in place.
 */
public class ExplosionWhitelist {
    protected static final Set<Block> whitelist = ConcurrentHashMap.newKeySet();

    protected ExplosionWhitelist() {
    }

    public static void addWhitelistedBlock(Block block) {
        whitelist.add(block);
    }

    public static boolean isBlockWhitelisted(Block block) {
        return whitelist.contains(block);
    }
}
