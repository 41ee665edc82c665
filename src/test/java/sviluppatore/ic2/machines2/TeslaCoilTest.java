/*
 * Checks that a charged tesla coil, powered by redstone, strikes a nearby player with electric
 * damage only when the hazmat suit is incomplete. A static listener copies each electric hit on
 * the host player into HITS, which the test clears before ticking and reads afterwards. The player
 * is moved beside the coil and put back in a finally block.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.ElectricDamage;
import sviluppatore.ic2.core.block.machine.TeslaCoilBE;
import sviluppatore.ic2.core.init.IC2Registries;

class TeslaCoilTest {
    /**
     * Filled by the listener registered once in the static block, so it outlives each test and
     * must be cleared before use.
     */
    static final List<Float> HITS = new ArrayList<>();

    static {
        // First of all listeners, so the damage is seen as dealt (armour handlers may reduce it later).
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, (LivingHurtEvent event) -> {
            if (event.getEntity() == Host.get().player && event.getSource().m_276093_(ElectricDamage.ELECTRICITY)) HITS.add(event.getAmount());
        });
    }

    @Test
    void aPoweredCoilShocksTheNearPlayerUnlessHeWearsAFullHazmatSuit() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50350, 64, 0);
        TeslaCoilBE coil = Host.place(pos, new ItemStack(IC2Registries.TESLA_COIL_ITEM.get()));
        IEnergyStorage power = coil.getCapability(ForgeCapabilities.ENERGY, Direction.UP).resolve().orElseThrow();
        // Ten offers of 120 give a start of 1200, which the idle and strike checks below are
        // measured against.
        for (int i = 0; i < 10; i++) power.receiveEnergy(120, false);
        // An empty bat-box in mode 4 (signal while below 32 EU) powers the coil with redstone only.
        Host.place(pos.m_122029_(), new ItemStack(IC2Registries.BLOCK_ELECTRIC_ITEM.get()));
        host.useOn(pos.m_122029_(), Direction.UP);
        // Four presses of menu button 0 on the block just used step it to the mode named in the
        // comment above.
        for (int i = 0; i < 4; i++) host.player.f_36096_.m_6366_(host.player, 0);
        host.player.m_6915_();
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        List<ItemStack> suit = List.of(new ItemStack(IC2Registries.HAZMAT_HELMET.get()), new ItemStack(IC2Registries.HAZMAT_CHESTPLATE.get()),
                new ItemStack(IC2Registries.HAZMAT_LEGGINGS.get()), new ItemStack(IC2Registries.HAZMAT_BOOTS.get()));
        for (int i = 0; i < 4; i++) host.player.m_8061_(slots[i], suit.get(i));
        double x = host.player.m_20185_(), y = host.player.m_20186_(), z = host.player.m_20189_();
        // Stands the player 2.5 and 0.5 past the coil position's coordinates on the two horizontal
        // axes, at the coil's height.
        host.player.m_6021_(pos.m_123341_() + 2.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        HITS.clear();
        try {
            host.tick(40);
            assertTrue(HITS.isEmpty(), "the suit protects");
            double energy = coil.getEnergyComponent().getBuffer().getEnergy();
            assertTrue(energy < 1200 && energy > 1100, "only the idle cost of 1 EU a tick: " + energy);
            host.player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
            // After 40 idle ticks and up to 32 more, about 1200 − 72 = 1128 remains, and
            // floor(1128 / 400) = 2.
            host.tick(32);
            // One strike of floor(energy / 400) = 2.
            assertEquals(List.of(2.0F), HITS);
        } finally {
            // Restores the saved position even when an assertion fails, since the same player
            // serves later tests.
            host.player.m_6021_(x, y, z);
        }
    }
}
