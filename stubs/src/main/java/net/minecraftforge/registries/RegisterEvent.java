// Stand-in for the host's (Forge) class net.minecraftforge.registries.RegisterEvent: only what the mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

/** Posted on the mod bus once per registry: the time to put objects into it. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** Registers the supplied value when this event is for that registry. */
    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey.equals(key)) ForgeRegistry.of(key).register(name, valueSupplier.get());
    }

    /** Host side: posts the event for every known registry, fluid types, blocks and fluids first, then items, then the rest. */
    public static void postAll(IEventBus modBus) {
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>(List.of(ForgeRegistries.Keys.FLUID_TYPES, Registries.f_256747_, Registries.f_256808_, Registries.f_256913_));
        synchronized (ForgeRegistry.class) {
            for (ResourceKey<?> k : ForgeRegistry.ALL.keySet()) {
                @SuppressWarnings("unchecked")
                ResourceKey<? extends Registry<?>> rk = (ResourceKey<? extends Registry<?>>) k;
                if (!order.contains(rk)) order.add(rk);
            }
        }
        for (ResourceKey<? extends Registry<?>> key : order) modBus.post(new RegisterEvent(key));
    }
}
