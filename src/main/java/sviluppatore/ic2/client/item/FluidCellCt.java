/*
 * On the client, registers Forge's DynamicFluidContainerModel.Colors tint handler for the fluid
 * cell and eleven fluid buckets. Their item models are then colored by the fluid each stack holds.
 */
package sviluppatore.ic2.client.item;

import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.model.DynamicFluidContainerModel;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class FluidCellCt {
    protected FluidCellCt() {
    }

    /**
     * The handler runs on the mod bus while item color handlers are collected, so no enqueueWork
     * is needed. One Colors instance serves all twelve items. Each registry supplier must already
     * resolve here, and each entry is cast to ItemLike for the varargs register call.
     */
    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        event.register(
            new DynamicFluidContainerModel.Colors(),
            (ItemLike) IC2Registries.FLUID_CELL.get(),
            (ItemLike) IC2Registries.UU_MATTER_BUCKET.get(),
            (ItemLike) IC2Registries.PAHOEHOE_LAVA_BUCKET.get(),
            (ItemLike) IC2Registries.CONSTRUCTION_FOAM_BUCKET.get(),
            (ItemLike) IC2Registries.BIOMASS_BUCKET.get(),
            (ItemLike) IC2Registries.BIOGAS_BUCKET.get(),
            (ItemLike) IC2Registries.COOLANT_BUCKET.get(),
            (ItemLike) IC2Registries.HOT_COOLANT_BUCKET.get(),
            (ItemLike) IC2Registries.DISTILLED_WATER_BUCKET.get(),
            (ItemLike) IC2Registries.STEAM_BUCKET.get(),
            (ItemLike) IC2Registries.SUPERHEATED_STEAM_BUCKET.get(),
            (ItemLike) IC2Registries.HOT_WATER_BUCKET.get()
        );
    }
}
