/*
 * Keeps one LevelEnergyNet per server level in an identity map guarded by a single lock. A runtime
 * is created on level load or on the first get, and removed and closed on unload. Ticking uses
 * find, so a tick never creates a runtime. Only runtimes that report active are ticked.
 */
package sviluppatore.ic2.core.energy;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class EnergyNetEvents {

	private static final Object LOCK = new Object();
	/**
	 * Keys are matched by reference, so each level object maps only to its own runtime.
	 */
	private static final Map<ServerLevel, LevelEnergyNet> RUNTIMES = new IdentityHashMap<>();

	protected EnergyNetEvents() {

	}

	/**
	 * Lazily creates and registers a runtime, so repeated calls for the same level return the same
	 * instance.
	 */
	public static LevelEnergyNet get(ServerLevel level) {
		synchronized (LOCK) {
			LevelEnergyNet runtime = RUNTIMES.get(level);
			if (runtime == null) {
				runtime = new LevelEnergyNet(level);
				RUNTIMES.put(level, runtime);
			}

			return runtime;
		}
	}

	public static LevelEnergyNet find(ServerLevel level) {
		synchronized (LOCK) {
			return RUNTIMES.get(level);
		}
	}

	@SubscribeEvent
	public static void onLevelLoad(LevelEvent.Load event) {
		if (event.getLevel() instanceof ServerLevel level) {
			get(level);
		}
	}

	@SubscribeEvent
	public static void onLevelTick(TickEvent.LevelTickEvent event) {
		// Client levels and the START phase are skipped, so each server level ticks its net once
		// per tick, after the level's own update.
		if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
			return;
		}

		LevelEnergyNet runtime = find(level);
		if (runtime != null && runtime.isActive()) {
			runtime.tick();
		}
	}

	@SubscribeEvent
	public static void onLevelUnload(LevelEvent.Unload event) {
		if (event.getLevel() instanceof ServerLevel level) {
			LevelEnergyNet runtime;
			// Only the removal is locked, and close runs after the lock is released.
			synchronized (LOCK) {
				runtime = RUNTIMES.remove(level);
			}

			if (runtime != null) {
				runtime.close();
			}
		}
	}

}
