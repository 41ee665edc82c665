/*
 * Checks the client item hooks: numeric model properties driven by stack data, the tint handler
 * shared by fluid containers, and the energy line that replaces raw tooltip lines on ic2 items.
 * The two static helpers build a stack with a value under the "charge" key and read one
 * ic2-namespaced property back as a float. The tests compare that float against expected steps,
 * compare tint colors per layer, and compare the tooltip component's text form.
 */
package sviluppatore.ic2.client;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.init.IC2Registries;

/** Item model properties, fluid container tints, tooltips. */
class ItemsCtTest {
    static float property(ItemStack stack, String name) {
        // Looks the property up by the stack's item and an ic2 name, then evaluates it for the
        // stack with null for both context arguments and 0 for the last.
        return ItemProperties.m_117829_(stack.m_41720_(), new ResourceLocation("ic2", name)).m_142187_(stack, null, null, 0);
    }

    static ItemStack charged(Item item, double charge) {
        // Builds a fresh stack of the item and stores the given value under the "charge" key, so
        // each call is independent of earlier stacks.
        ItemStack stack = new ItemStack(item);
        stack.m_41784_().m_128347_("charge", charge);
        return stack;
    }

    @Test
    void modelPropertiesFollowChargeVariantAndState() {
        Cl.h();
        Item charging = IC2Registries.CHARGING_RE_BATTERY.get();
        // Charge 0, 20 000 and 40 000 give levels 0, 2 and 4; the tooltip below shows 40 k as the
        // second value, so these are empty, half and full.
        assertEquals(List.of(0f, 2f, 4f), List.of(property(new ItemStack(charging), "charge_level"), property(charged(charging, 20_000), "charge_level"),
                property(charged(charging, 40_000), "charge_level")));
        ItemStack cable = new ItemStack(IC2Registries.CABLE_ITEM.get());
        cable.m_41784_().m_128405_("cableVariant", 8);
        // Variant 8 reads back as 0.5, not as the raw number 8.
        assertEquals(0.5f, property(cable, "cable_variant"));
        cable.m_41784_().m_128405_("cableVariant", 14); // not an item variant: reads as 0
        assertEquals(0f, property(cable, "cable_variant"));
        assertEquals(0f, property(new ItemStack(IC2Registries.NANO_SABER.get()), "active"));
        assertNotNull(ItemProperties.m_117829_(IC2Registries.IC2_BOAT.get(), new ResourceLocation("ic2", "boat_variant")));
        assertNotNull(ItemProperties.m_117829_(IC2Registries.UPGRADE_MODULE.get(), new ResourceLocation("ic2", "upgrade_model")));
    }

    @Test
    void fluidContainersAreTintedByTheFluidOnLayerOne() {
        var colors = ((RegisterColorHandlersEvent.Item) Cl.h().clientEvents.get(RegisterColorHandlersEvent.Item.class)).getColors();
        ItemColor cell = colors.get(IC2Registries.FLUID_CELL.get());
        assertNotNull(cell);
        assertSame(cell.getClass(), colors.get(IC2Registries.HOT_COOLANT_BUCKET.get()).getClass());
        // Twelve registered items use the same tint handler class as the cell, the cell and the
        // hot coolant bucket among them.
        assertEquals(12, colors.values().stream().filter(c -> c.getClass() == cell.getClass()).count());
        ItemStack full = new ItemStack(IC2Registries.FLUID_CELL.get());
        IFluidHandler handler = full.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElseThrow();
        // The cell must accept the full 1000 before the tint is checked, or layer one would
        // reflect a partly filled cell.
        assertEquals(1000, handler.fill(new FluidStack(Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE));
        // Layer zero stays plain white; only layer one takes the tint of the fluid inside.
        assertEquals(0xFFFFFFFF, cell.m_92671_(full, 0));
        assertEquals(net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions.of(Fluids.f_76193_).getTintColor(new FluidStack(Fluids.f_76193_, 1000)),
                cell.m_92671_(full, 1));
    }

    @Test
    void energyTooltipReplacesRawEnergyLinesOnIc2ItemsOnly() {
        var h = Cl.h();
        List<Component> lines = charged(IC2Registries.CHARGING_RE_BATTERY.get(), 12_345).m_41651_(h.client.f_91074_, TooltipFlag.Default.f_256730_);
        // The energy line is expected last: 12 345 becomes 12.3 k, and the 40 000 capacity becomes
        // 40 k.
        Component energy = lines.get(lines.size() - 1);
        // Three significant digits with an SI prefix.
        assertEquals("translation{key='ic2.tooltip.energy', args=[12.3 k, 40 k]}", energy.toString());
        // Vanilla items keep their lines.
        assertEquals(1, new ItemStack(Items.f_42451_).m_41651_(h.client.f_91074_, TooltipFlag.Default.f_256730_).size());
    }
}
