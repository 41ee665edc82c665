/*
 * Tests of storage blocks, built on EnergyNetTest's helpers: BatBox, chargepad, MFE, MFSU and the
 * transformers are placed at x 20020..20024, each test on its own z row. They cover charging and
 * emptying items in slots, redstone modes set through the menu, burning a dust into a nearly full
 * buffer, transformer tiers, chargepad charging, luminators, picking up with a wrench, client menu
 * sync, and per-side Forge Energy limits. Reloads go through SaveTest.reload.
 */
package sviluppatore.ic2.energy;

import static org.junit.jupiter.api.Assertions.*;
import static sviluppatore.ic2.energy.EnergyNetTest.*;

import java.util.List;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.wiring.BatBoxBE;
import sviluppatore.ic2.core.block.wiring.BatBoxBlock;
import sviluppatore.ic2.core.block.wiring.BatBoxPadBE;
import sviluppatore.ic2.core.block.wiring.CESUBE;
import sviluppatore.ic2.core.block.wiring.CableType;
import sviluppatore.ic2.core.block.wiring.HVTransformerBE;
import sviluppatore.ic2.core.block.wiring.HVTransformerBlock;
import sviluppatore.ic2.core.block.wiring.LVTransformerBlock;
import sviluppatore.ic2.core.block.wiring.LuminatorBlock;
import sviluppatore.ic2.core.block.wiring.MFEBE;
import sviluppatore.ic2.core.block.wiring.MFSUBE;
import sviluppatore.ic2.core.block.wiring.MFSUMu;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.machines1.SaveTest;

class StorageTest {
    static int charge(ItemStack stack) {
        // The item's energy capability is read without a side; orElseThrow fails the test if the
        // item has none.
        return stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElseThrow().getEnergyStored();
    }

    @Test
    void batBoxChargesDischargesAndEmitsByMenuMode() {
        ModLoader host = look(90);
        BlockPos pos = new BlockPos(20020, 64, 0);
        BatBoxBE box = batBox(pos);
        box.getInventory().setStackInSlot(0, new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get()));
        box.getInventory().setStackInSlot(1, new ItemStack(Items.f_42451_));
        host.tick(2);
        // The redstone is burnt into the buffer, and the battery charged from it on the next tick.
        assertTrue(box.getInventory().getStackInSlot(1).m_41619_());
        int charged = charge(box.getInventory().getStackInSlot(0));
        assertTrue(charged > 0);

        host.useOn(pos, Direction.UP);
        assertInstanceOf(sviluppatore.ic2.core.block.wiring.BatBoxMu.class, host.player.f_36096_);
        // The menu call with id 0 moves the box from its starting mode to mode 1.
        host.player.f_36096_.m_6366_(host.player, 0);
        assertEquals(1, box.getRedstoneMode());
        // Slot 0 is cleared so no battery draws from the 40000 set next.
        box.getInventory().setStackInSlot(0, ItemStack.f_41583_);
        box.setStored(40000);
        host.tick(5);
        assertFalse(box.isEmittingRedstone());
        host.tick(2);
        // In mode 1 the signal is not yet on after 5 ticks but is on after 7; it reads 15 at the
        // block above.
        assertTrue(box.isEmittingRedstone());
        assertEquals(15, host.level.m_277086_(pos.m_7494_()));
        host.player.m_6915_();
    }

    @Test
    void batBoxKeepsTheSurplusOfADustBurntNearlyFull() {
        ModLoader host = look(90);
        BatBoxBE a = batBox(new BlockPos(20020, 64, 80));
        cable(new BlockPos(20021, 64, 80), CableType.INSULATED_COPPER);
        BatBoxBE b = batBox(new BlockPos(20022, 64, 80));
        a.setStored(39_990);
        a.getInventory().setStackInSlot(1, new ItemStack(IC2Registries.ENERGIUM_DUST.get()));
        host.tick(1);
        assertEquals(15, a.getComparatorOutput());
        assertTrue(tickUntil(() -> b.getStored() > 0));
        // The whole dust is kept even though it overfills the 40000 buffer: 39 990 + 16 000 = 55
        // 990, with the surplus passed on to b rather than lost.
        assertEquals(55_990, a.getStored() + b.getStored());
        // The overfilled amount also survives a save and reload.
        assertEquals(a.getStored(), SaveTest.reload(a).getStored());
    }

    @Test
    void lvTransformerStepsCesuDownForABatBox() {
        ModLoader host = look(90);
        CESUBE cesu = Host.place(new BlockPos(20020, 64, 10), new ItemStack(IC2Registries.CESU_ITEM.get()));
        cable(new BlockPos(20021, 64, 10), CableType.INSULATED_COPPER);
        look(270);
        BlockPos lvPos = new BlockPos(20022, 64, 10);
        // The transformer is placed facing west, then yaw 90 is restored for the cable and box
        // beyond it.
        Host.place(lvPos, new ItemStack(IC2Registries.LV_TRANSFORMER_ITEM.get()));
        look(90);
        cable(new BlockPos(20023, 64, 10), CableType.INSULATED_COPPER);
        BlockPos boxPos = new BlockPos(20024, 64, 10);
        BatBoxBE box = batBox(boxPos);
        cesu.setStored(100000);
        assertTrue(tickUntil(() -> box.getStored() > 100));
        // The box at boxPos is still the same block entity, so the stepped-down supply never
        // destroyed it.
        assertSame(box, host.level.m_7702_(boxPos));
        assertTrue(cesu.getStored() < 100000);
    }

    @Test
    void hvTransformerForcedOnKeepsItsBufferOverAReload() {
        ModLoader host = look(90);
        BlockPos pos = new BlockPos(20020, 64, 110);
        HVTransformerBE hv = Host.place(pos, new ItemStack(IC2Registries.HV_TRANSFORMER_ITEM.get()));
        // Event 2 forces the transformer on; one tick later its block state shows ACTIVE.
        hv.handleGuiEvent(2);
        host.tick(1);
        assertTrue(host.level.m_8055_(pos).m_61143_(HVTransformerBlock.ACTIVE));
        CompoundTag saved = hv.m_187482_();
        // The saved energy is overwritten with 500, then loaded into a new block entity of the
        // same type.
        saved.m_128347_("energy", 500);
        HVTransformerBE loaded = (HVTransformerBE) hv.m_58903_().m_155264_(pos, host.level.m_8055_(pos));
        loaded.m_142466_(saved);
        loaded.m_142339_(host.level);
        // The steps run in order: load the tag, attach the level, then tick once. The buffer must
        // still hold 500 after that first tick.
        loaded.serverTick();
        assertEquals(500, loaded.getStoredEnergy());
    }

    @Test
    void chargepadChargesThePlayerStandingOnIt() {
        ModLoader host = look(90);
        BlockPos pos = new BlockPos(20020, 64, 20);
        BatBoxPadBE pad = Host.place(pos, new ItemStack(IC2Registries.CHARGEPAD_BATBOX_ITEM.get()));
        pad.setStored(10000);
        ItemStack battery = new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get());
        // The battery goes in inventory slot 9 and the crystal in slot 10.
        host.player.m_150109_().m_6836_(9, battery);
        // Above the pad's tier: left alone.
        host.player.m_150109_().m_6836_(10, new ItemStack(IC2Registries.ENERGY_CRYSTAL.get()));
        var old = host.player.m_20182_();
        host.player.m_6034_(20020.5, 65.5, 20.5);
        // Starting half a block above the pad's top, the player is moved down by up to 1, so it
        // comes to rest on the pad.
        host.player.m_6478_(MoverType.SELF, new Vec3(0, -1, 0));
        host.tick(2);
        // The position is restored and both slots are emptied before the assertions, so a failure
        // leaves the shared player as it was found.
        host.player.m_6034_(old.f_82479_, old.f_82480_, old.f_82481_);
        int charged = charge(host.player.m_150109_().m_8020_(9));
        int crystal = charge(host.player.m_150109_().m_8020_(10));
        host.player.m_150109_().m_6836_(9, ItemStack.f_41583_);
        host.player.m_150109_().m_6836_(10, ItemStack.f_41583_);
        assertTrue(charged > 0);
        assertEquals(0, crystal);
        assertTrue(pad.getStored() < 10000);
    }

    @Test
    void chargepadKeepsTheSurplusOfADustBurntNearlyFull() {
        ModLoader host = look(90);
        BatBoxPadBE pad = Host.place(new BlockPos(20020, 64, 90), new ItemStack(IC2Registries.CHARGEPAD_BATBOX_ITEM.get()));
        cable(new BlockPos(20021, 64, 90), CableType.INSULATED_COPPER);
        BatBoxBE box = batBox(new BlockPos(20022, 64, 90));
        pad.setStored(39_990);
        pad.getInventory().setStackInSlot(1, new ItemStack(IC2Registries.ENERGIUM_DUST.get()));
        assertTrue(tickUntil(() -> box.getStored() > 0));
        // The same sum as for the BatBox: 39 990 + 16 000 = 55 990, split between the pad and the
        // box.
        assertEquals(55_990, pad.getStored() + box.getStored());
    }

    @Test
    void luminatorOnAPoweredCableLights() {
        ModLoader host = look(90);
        BatBoxBE box = batBox(new BlockPos(20020, 64, 30));
        BlockPos wire = new BlockPos(20021, 64, 30);
        cable(wire, CableType.INSULATED_COPPER);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation("ic2", "luminator"))));
        // Using the luminator item on the cable's top face places the lamp in the block above.
        host.useOn(wire, Direction.UP);
        BlockPos lamp = wire.m_7494_();
        assertTrue(host.level.m_8055_(lamp).m_60734_() instanceof LuminatorBlock);
        assertFalse(host.level.m_8055_(lamp).m_61143_(LuminatorBlock.LIT));
        box.setStored(1000);
        assertTrue(tickUntil(() -> host.level.m_8055_(lamp).m_61143_(LuminatorBlock.LIT)));
        // When lit, the lamp gives light level 15.
        assertEquals(15, host.level.m_8055_(lamp).m_60734_().getLightEmission(host.level.m_8055_(lamp), host.level, lamp));
        // Wrenched, it lights only while powered by redstone; it stays in place.
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.WRENCH.get()));
        host.useOn(lamp, Direction.NORTH);
        // Four ticks after wrenching, with no redstone nearby, the lamp is unlit even though the
        // cable is still powered.
        host.tick(4);
        assertFalse(host.level.m_8055_(lamp).m_61143_(LuminatorBlock.LIT));
        // Without its cable it falls off.
        host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        host.breakBlock(wire);
        // The lamp's position is empty right after the cable breaks, without any tick.
        assertTrue(host.level.m_8055_(lamp).m_60795_());
    }

    @Test
    void wrenchTurnsAndPicksUpABatBoxKeepingMostEnergy() {
        ModLoader host = look(90);
        BlockPos pos = new BlockPos(20020, 64, 40);
        BatBoxBE box = batBox(pos);
        box.setStored(10000);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.WRENCH.get()));
        host.useOn(pos, Direction.NORTH);
        // Yaw 90 placed the box facing east; the first wrench use on the north face turns it
        // north.
        assertEquals(Direction.NORTH, host.level.m_8055_(pos).m_61143_(BatBoxBlock.FACING));
        // The face it already looks at takes it off.
        host.useOn(pos, Direction.NORTH);
        assertTrue(host.level.m_8055_(pos).m_60795_());
        // Looks for item entities within a box one block larger than the BatBox's position on
        // every side; exactly one drop must be there, and it is taken out of the world before its
        // stack is placed again.
        List<ItemEntity> drops = host.level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1));
        assertEquals(1, drops.size());
        ItemStack drop = drops.get(0).m_32055_();
        drops.get(0).m_146870_();
        BatBoxBE again = Host.place(new BlockPos(20022, 64, 40), drop);
        // 8000 of the 10000 is kept: 80% across pickup and placing.
        assertEquals(8000, again.getStored());
    }

    @Test
    void mfeKeepsTheSurplusOfADustBurntNearlyFullOverAReload() {
        ModLoader host = look(90);
        MFEBE mfe = Host.place(new BlockPos(20020, 64, 100), new ItemStack(IC2Registries.MFE_ITEM.get()));
        mfe.setStored(3_999_990);
        mfe.getInventory().setStackInSlot(1, new ItemStack(IC2Registries.ENERGIUM_DUST.get()));
        host.tick(1);
        // 3 999 990 + 16 000 = 4 015 990, kept in full across a reload.
        assertEquals(4_015_990, SaveTest.reload(mfe).getStored());
    }

    @Test
    void mfsuMenuShowsMillionsOnTheClient() {
        ModLoader host = look(90);
        BlockPos pos = new BlockPos(20020, 64, 50);
        MFSUBE mfsu = Host.place(pos, new ItemStack(IC2Registries.MFSU_ITEM.get()));
        mfsu.setStored(30_000_123);
        host.useOn(pos, Direction.UP);
        // One tick lets the menu open on the client; the full 30 000 123 must arrive there
        // exactly, not rounded.
        host.tick(1);
        MFSUMu menu = (MFSUMu) ((AbstractContainerScreen<?>) host.client.f_91080_).m_6262_();
        assertEquals(30_000_123, menu.getEnergy());
        host.player.m_6915_();
    }

    @Test
    void steppedUpLvOutputBurnsABatBoxBehindIt() {
        ModLoader host = look(90);
        BatBoxBE a = batBox(new BlockPos(20020, 64, 60));
        cable(new BlockPos(20021, 64, 60), CableType.INSULATED_COPPER);
        BlockPos lvPos = new BlockPos(20022, 64, 60);
        Host.place(lvPos, new ItemStack(IC2Registries.LV_TRANSFORMER_ITEM.get()));
        host.useOn(lvPos, Direction.UP);
        // Menu id 2 switches the LV transformer to step up; its block state shows ACTIVE after one
        // tick.
        host.player.f_36096_.m_6366_(host.player, 2);
        host.player.m_6915_();
        host.tick(1);
        assertTrue(host.level.m_8055_(lvPos).m_61143_(LVTransformerBlock.ACTIVE));
        cable(new BlockPos(20023, 64, 60), CableType.INSULATED_COPPER);
        BlockPos boxPos = new BlockPos(20024, 64, 60);
        batBox(boxPos);
        a.setStored(10000);
        // Five sides take 32 in, the front gives 128 out: too much for a BatBox.
        assertTrue(tickUntil(() -> !(host.level.m_7702_(boxPos) instanceof BatBoxBE)));
    }

    @Test
    void batBoxTradesForgeEnergyByItsSidesOnePacketATick() {
        ModLoader host = look(90);
        BatBoxBE box = batBox(new BlockPos(20020, 64, 70));
        box.setStored(100);
        var front = box.getCapability(ForgeCapabilities.ENERGY, Direction.EAST).resolve().orElseThrow();
        var back = box.getCapability(ForgeCapabilities.ENERGY, Direction.WEST).resolve().orElseThrow();
        // With yaw 90 the front faces east: the back (west) accepts energy but gives none, and the
        // front gives energy but accepts none.
        assertEquals(0, back.extractEnergy(100, false));
        assertEquals(0, front.receiveEnergy(100, false));
        assertEquals(32, back.receiveEnergy(100, false));
        // Each side moves at most one 32 packet per tick, whatever amount is asked for.
        assertEquals(32, front.extractEnergy(100, false));
        // The tick's packet is spent.
        assertEquals(0, front.extractEnergy(100, false));
        host.tick(1);
        assertEquals(32, front.extractEnergy(100, false));
        // 100 + 32 received - 32 - 32 extracted = 68.
        assertEquals(68, box.getStored());
    }
}
