// Stand-in for the host's (Minecraft) class net.minecraft.world.level.gameevent.GameEvent: only what the mod calls.
package net.minecraft.world.level.gameevent;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** A vibration-style game event (listeners are not simulated). */
public class GameEvent {
    /** block_change */
    public static final GameEvent f_157792_ = new GameEvent("block_change");
    private final String name;

    public GameEvent(String name) { this.name = name; }

    @Override
    public String toString() { return "GameEvent{" + name + "}"; }

    /** Who caused the event and the state involved. */
    public record Context(@Nullable Entity f_223711_, @Nullable BlockState f_223712_) {
        public static Context m_223719_(@Nullable Entity entity, @Nullable BlockState state) { return new Context(entity, state); }
    }
}
