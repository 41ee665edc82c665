/*
 * Checks the armour items' per-tick effects, their energy or fuel costs and their fall protection.
 * wearing() puts a player in the air, clears all four armour slots and equips the given pieces, so
 * each test sees only its own armour. fall() posts a LivingFallEvent and returns whether a piece
 * cancelled it. Key states go out through IC2Network and are reset in finally blocks, so a failing
 * assertion cannot leave a key held for the next test.
 */
package sviluppatore.ic2.items;

import static org.junit.jupiter.api.Assertions.*;
import static sviluppatore.ic2.items.Kit.*;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.network.IC2Network;

/** Jetpacks, quantum suit, nano suit, hazmat suit, night-vision goggles, solar helmet and static boots. */
class ArmourTest {
    @AfterEach
    void tidy() {
        // Runs Kit's shared cleanup after every test, because all tests share host() and its
        // level.
        Kit.tidy();
    }

    /** The player in the air at x, 80, z wearing the given pieces. */
    static ServerPlayer wearing(int dx, ItemStack... pieces) {
        ServerPlayer player = player(X + dx, 0);
        player.m_6034_(X + dx + 0.5, 80, 0.5);
        // Clearing the four slots first means pieces from an earlier use of this player cannot
        // count.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) player.m_8061_(slot, ItemStack.f_41583_);
        // Each piece goes into the slot its armour type reports; a piece that is not an ArmorItem
        // throws ClassCastException here.
        for (ItemStack piece : pieces) player.m_8061_(((net.minecraft.world.item.ArmorItem) piece.m_41720_()).m_266204_().m_266308_(), piece);
        return player;
    }

    static boolean fall(ServerPlayer player, float distance) {
        // Forge's post returns true when a listener cancelled the event; the damage multiplier is
        // 1.0.
        return MinecraftForge.EVENT_BUS.post(new LivingFallEvent(player, distance, 1.0F));
    }

    @Test
    void electricJetpackLiftsWhileJumpIsHeldAndTogglesHover() {
        ItemStack jetpack = charged(IC2Registries.ELECTRIC_JETPACK, 30_000);
        ServerPlayer player = wearing(1200, jetpack);
        // A non-zero fall distance shows whether a tick of lift resets it.
        player.f_19789_ = 5.0F;
        // The second flag is jump, held for the first tick.
        IC2Network.sendElectricJetpackKeyState(false, true, false);
        try {
            host().tick(1);
            assertTrue(player.m_20184_().f_82480_ > 0);
            // Lifting clears the fall distance back to 0.
            assertEquals(0.0F, player.f_19789_);
            // One tick of lift costs 8 energy.
            assertEquals(30_000 - 8, energy(jetpack));
            IC2Network.sendElectricJetpackKeyState(false, true, true); // jump + mode: hover on
            host().tick(1);
        } finally {
            // Releasing every key even when an assertion failed keeps later tests from flying.
            IC2Network.sendElectricJetpackKeyState(false, false, false);
        }
        // The hover flag is stored in the stack's tag under "hoverMode".
        assertTrue(jetpack.m_41783_().m_128471_("hoverMode"));
        int before = energy(jetpack);
        host().tick(1); // hovering without keys costs 7
        assertEquals(before - 7, energy(jetpack));
    }

    @Test
    void biogasJetpackBurnsOnlyBiogas() {
        ItemStack jetpack = stack(IC2Registries.JETPACK);
        IFluidHandler tank = jetpack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElseThrow();
        // The tank refuses a fluid other than biogas: none of the 1000 mB goes in.
        assertEquals(0, tank.fill(new FluidStack(net.minecraft.world.level.material.Fluids.f_76193_, 1000), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(1000, tank.fill(new FluidStack(IC2Registries.BIOGAS_SOURCE.get(), 1000), IFluidHandler.FluidAction.EXECUTE));
        ServerPlayer player = wearing(1210, jetpack);
        IC2Network.sendElectricJetpackKeyState(false, true, false);
        try {
            host().tick(1);
        } finally {
            IC2Network.sendElectricJetpackKeyState(false, false, false);
        }
        assertTrue(player.m_20184_().f_82480_ > 0);
        // One tick of lift burns 2 mB, so 1000 becomes 998; the capability is read fresh from the
        // stack.
        assertEquals(998, jetpack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElseThrow().getFluidInTank(0).getAmount());
    }

    @Test
    void biogasJetpackWithoutATicksFuelGivesNoLift() {
        ItemStack jetpack = stack(IC2Registries.JETPACK);
        // Only 1 mB goes in, less than the 2 mB a tick of lift needs.
        jetpack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElseThrow().fill(new FluidStack(IC2Registries.BIOGAS_SOURCE.get(), 1), IFluidHandler.FluidAction.EXECUTE);
        ServerPlayer player = wearing(1220, jetpack);
        player.f_19789_ = 5.0F;
        IC2Network.sendElectricJetpackKeyState(false, true, false);
        try {
            host().tick(1);
        } finally {
            IC2Network.sendElectricJetpackKeyState(false, false, false);
        }
        // No lift happened, so the fall distance of 5 was not reset.
        assertTrue(player.f_19789_ > 0.0F);
    }

    @Test
    void quantumHelmetFeedsRestoresAirAndCuresPoison() {
        ItemStack helmet = charged(IC2Registries.QUANTUM_HELMET, 1_000_000);
        ServerPlayer player = wearing(1220, helmet);
        ItemStack cans = stack(IC2Registries.FILLED_TIN_CAN);
        // Ten cans in slot 4 give the helmet food to take from the inventory.
        cans.m_41764_(10);
        player.m_150109_().m_6836_(4, cans);
        // This leaves a 4-point hunger gap; the helmet eats 4 of the 10 cans to fill it back to
        // 20, leaving 6.
        player.m_36324_().m_38707_(-4, 0);
        // Air is set to 50, and one tick restores it to 250.
        player.m_20301_(50);
        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200, 1));
        host().tick(1);
        assertEquals(20, player.m_36324_().m_38702_());
        assertEquals(6, cans.m_41613_());
        assertEquals(250, player.m_20146_());
        assertNull(player.m_21124_(MobEffects.f_19614_));
        // The one tick draws three charges, 1 000 + 1 000 + 20 000, so 978 000 remain.
        assertEquals(1_000_000 - 1_000 - 1_000 - 20_000, energy(helmet));
    }

    @Test
    void quantumBootsCancelFallsForEnergyAboveTenBlocks() {
        ItemStack boots = charged(IC2Registries.QUANTUM_BOOTS, 100_000);
        ServerPlayer player = wearing(1230, boots);
        // A 9-block fall is within ten blocks, so it is cancelled for free.
        assertTrue(fall(player, 9));
        assertEquals(100_000, energy(boots));
        assertTrue(fall(player, 14)); // 4 damage x 20 000
        assertEquals(20_000, energy(boots));
        // A second 14-block fall needs 80 000 again, but only 20 000 is left, so it goes through.
        assertFalse(fall(player, 14));
    }

    @Test
    void nanoSuitAbsorbsHitsAndShortFallsForEnergy() {
        ItemStack helmet = charged(IC2Registries.NANO_HELMET, 1_000_000), chest = charged(IC2Registries.NANO_CHESTPLATE, 1_000_000);
        ItemStack legs = charged(IC2Registries.NANO_LEGGINGS, 1_000_000), boots = charged(IC2Registries.NANO_BOOTS, 1_000_000);
        ServerPlayer player = wearing(1240, helmet, chest, legs, boots);
        // A 4-point hit built from the level's damage sources, posted like a real hurt event.
        var hurt = new net.minecraftforge.event.entity.living.LivingHurtEvent(player, host().level.m_269111_().m_269036_(null, null), 4.0F);
        MinecraftForge.EVENT_BUS.post(hurt);
        assertTrue(hurt.getAmount() < 4.0F);
        // Of the four pieces, the chestplate pays for the absorbed damage.
        assertTrue(energy(chest) < 1_000_000);

        int before = energy(boots);
        // Damage is the distance less 3, and each point costs 5 000, so 15 000 is taken from the
        // boots.
        assertTrue(fall(player, 6)); // 3 damage x 5 000
        assertEquals(before - 15_000, energy(boots));
        assertFalse(fall(player, 11)); // 8 or more: not cancelled
    }

    @Test
    void hazmatBootsCancelShortFallsForDurability() {
        ItemStack boots = stack(IC2Registries.HAZMAT_BOOTS);
        ServerPlayer player = wearing(1250, boots);
        // A 6-block fall is cancelled without energy.
        assertTrue(fall(player, 6));
        // Instead the boots' checked value rises from 0 to 2.
        assertEquals(2, boots.m_41773_());
        // A 12-block fall is beyond what the boots cancel.
        assertFalse(fall(player, 12));
    }

    @Test
    void nightVisionGogglesToggleByKeyAndSeeInTheDark() {
        ItemStack goggles = charged(IC2Registries.NIGHTVISION_GOGGLES, 1_000);
        ServerPlayer player = wearing(1260, goggles);
        // The key tick sets the goggles active.
        IC2Network.sendNightvisionKeyState(true, true, false);
        try {
            host().tick(1);
        } finally {
            IC2Network.sendNightvisionKeyState(false, false, false);
        }
        // The toggle is stored in the stack's tag under "active".
        assertTrue(goggles.m_41783_().m_128471_("active"));
        host().tick(1);
        // Once active, the next tick draws energy from the 1 000 stored.
        assertTrue(energy(goggles) < 1_000);
        // Either of two effects counts, since the test does not control which one the light level
        // selects.
        assertTrue(player.m_21124_(MobEffects.f_19611_) != null || player.m_21124_(MobEffects.f_19610_) != null);
    }

    @Test
    void solarHelmetAndStaticBootsChargeTheChestPiece() {
        ItemStack pack = stack(IC2Registries.BATPACK), solar = stack(IC2Registries.SOLAR_HELMET), statics = stack(IC2Registries.STATIC_BOOTS);
        ServerPlayer player = wearing(1270, pack, solar);
        // The player stands with a block at y 63 below, at y 64.
        player.m_6034_(X + 1270.5, 64, 0.5);
        host().level.m_7731_(new BlockPos(X + 1270, 63, 0), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host().tick(2);
        // Two ticks in the open let the solar helmet put some energy into the batpack.
        int fromSun = energy(pack);
        assertTrue(fromSun > 0);

        // The helmet comes off, so later gains come only from the boots.
        player.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        player.m_8061_(EquipmentSlot.FEET, statics);
        // This tick records the starting point before the move.
        host().tick(1);
        player.m_6034_(X + 1280.5, 64, 0.5); // ten blocks walked
        host().tick(1);
        // Ten blocks walked add exactly 2 to the pack.
        assertEquals(fromSun + 2, energy(pack));
    }

    @Test
    void solarHelmetLooksForTheSkyAboveThePlayersOwnColumn() {
        ItemStack pack = stack(IC2Registries.BATPACK);
        ServerPlayer player = wearing(1290, pack, stack(IC2Registries.SOLAR_HELMET));
        player.m_6034_(X + 1290.5, 64, -0.5); // the block column z = -1
        host().level.m_7731_(new BlockPos(X + 1290, 63, -1), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host().level.m_7731_(new BlockPos(X + 1290, 70, -1), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL); // a roof over the player
        host().tick(3);
        // The player's x = -0.5 falls in block column -1, under the roof at y 70, so no energy
        // arrives in three ticks.
        assertEquals(0, energy(pack));
    }

    @Test
    void quantumChestFliesOnlyAfterBoostAndModeSwitchedItsJetpackOn() {
        ItemStack chest = charged(IC2Registries.QUANTUM_CHESTPLATE, 1_000_000);
        ServerPlayer player = wearing(1300, chest);
        try {
            IC2Network.sendQuantumChestplateKeyState(false, true, false, false); // jump alone: jetpack off
            host().tick(1);
            // Jump alone spends nothing while the jetpack is off.
            assertEquals(1_000_000, energy(chest));
            // The last two flags, boost and mode, switch the jetpack on.
            IC2Network.sendQuantumChestplateKeyState(false, false, true, true);
            host().tick(1);
            // The switch is stored in the chestplate's tag under "jetpack".
            assertTrue(chest.m_41783_().m_128471_("jetpack"));
            IC2Network.sendQuantumChestplateKeyState(false, true, false, false);
            int before = energy(chest);
            host().tick(1);
            assertTrue(player.m_20184_().f_82480_ > 0);
            // Flying costs 8 a tick, the same as the electric jetpack.
            assertEquals(before - 8, energy(chest));
        } finally {
            IC2Network.sendQuantumChestplateKeyState(false, false, false, false);
        }
    }
}
