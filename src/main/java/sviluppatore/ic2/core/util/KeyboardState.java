package sviluppatore.ic2.core.util;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.player.Player;

/**
 * Whether each player holds the jump key. The client sets its own player, the server sets players
 * from their key-state packets. Players are held weakly, so ones gone from the game drop out.
 */
public class KeyboardState {
    protected static final Map<Player, Boolean> JUMP_KEY_DOWN = new WeakHashMap<>();

    protected KeyboardState() {
    }

    public static synchronized void setJumpKeyDown(Player player, boolean down) {
        JUMP_KEY_DOWN.put(player, down);
    }

    public static synchronized boolean isJumpKeyDown(Player player) {
        return JUMP_KEY_DOWN.getOrDefault(player, false);
    }
}
