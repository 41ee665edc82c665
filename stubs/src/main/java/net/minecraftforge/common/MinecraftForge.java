// Stand-in for the host's (Forge) class net.minecraftforge.common.MinecraftForge: only what the mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game-wide bus (level, player, server events). */
    public static final IEventBus EVENT_BUS = new EventBus();
}
