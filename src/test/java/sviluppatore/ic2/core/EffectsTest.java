/*
 * Tests three effects in the shared game from Host.get(): radiation from a carried item and its
 * blocking by a full hazmat suit, painting and face copying through events and tools, and what the
 * heat explosion breaks, drops and pushes. A static initialiser registers three listeners on the
 * Forge event bus once per class load. They record every hurt event in HURTS, mark a paint at
 * otherModsBlock as handled, and cancel explosions while cancelExplosions is set. The tests share
 * the player and these static fields, so the tests that use them reset the player and clear the
 * flags they set. Each test works at its own x coordinate (10200, 10400) so its blocks stay apart
 * from the others.
 */
package sviluppatore.ic2.core;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.FoamWallBE;
import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.event.ExplosionEvent;
import sviluppatore.ic2.core.event.PaintEvent;
import sviluppatore.ic2.core.heat.HeatExplosion;
import sviluppatore.ic2.core.init.IC2Registries;

class EffectsTest {
    /**
     * Collects every LivingHurtEvent posted on the bus, whatever entity it concerns; resetPlayer
     * clears it, and the radiation test checks the entity of the recorded event.
     */
    static final List<LivingHurtEvent> HURTS = new ArrayList<>();
    /**
     * Position the paint listener treats as handled by its own handler; while it is null,
     * BlockPos.equals never matches, so no paint event is marked painted.
     */
    static BlockPos otherModsBlock;
    /**
     * While true, the explosion listener cancels every ExplosionEvent, so it must go back to false
     * or every later explosion would be vetoed.
     */
    static boolean cancelExplosions;

    static {
        // The listeners are added in a static block so they are registered once however many test
        // methods run; registering them per test would record each hurt event several times.
        MinecraftForge.EVENT_BUS.addListener((LivingHurtEvent e) -> HURTS.add(e));
        // Another mod paints its own block, and may veto explosions.
        MinecraftForge.EVENT_BUS.addListener((PaintEvent e) -> { if (e.getPos().equals(otherModsBlock)) e.setPainted(true); });
        MinecraftForge.EVENT_BUS.addListener((ExplosionEvent e) -> { if (cancelExplosions) e.setCanceled(true); });
    }

    /**
     * Called at the start of a test and again in finally, so HURTS holds only the current test's
     * events and the radiation effect does not carry over into later tests.
     */
    static void resetPlayer(ModLoader host) {
        host.player.m_150109_().m_6211_();
        host.player.m_21195_(IC2Registries.RADIATION.get());
        HURTS.clear();
    }

    @Test
    void radioactiveItemsIrradiateUnlessAFullHazmatSuitIsWorn() {
        ModLoader host = Host.get();
        resetPlayer(host);
        try {
            // One uranium fuel item is added; after 30 ticks the test needs the radiation effect
            // and a first hurt of exactly 0.5 on that same player.
            host.player.m_150109_().m_36054_(new ItemStack(IC2Registries.URANIUM_FUEL.get()));
            host.tick(30);
            assertTrue(host.player.m_21023_(IC2Registries.RADIATION.get()));
            assertFalse(HURTS.isEmpty());
            // Only the first recorded event is checked, so further hurts within the 30 ticks do
            // not change the result.
            assertEquals(0.5F, HURTS.get(0).getAmount());
            assertSame(host.player, HURTS.get(0).getEntity());

            // A complete hazmat suit stops both new radiation and the damage of the effect already taken.
            HURTS.clear();
            // All four slots are filled; after the next 30 ticks not one hurt event may appear,
            // even though the effect was already taken before the suit went on.
            host.player.m_8061_(EquipmentSlot.HEAD, new ItemStack(IC2Registries.HAZMAT_HELMET.get()));
            host.player.m_8061_(EquipmentSlot.CHEST, new ItemStack(IC2Registries.HAZMAT_CHESTPLATE.get()));
            host.player.m_8061_(EquipmentSlot.LEGS, new ItemStack(IC2Registries.HAZMAT_LEGGINGS.get()));
            host.player.m_8061_(EquipmentSlot.FEET, new ItemStack(IC2Registries.HAZMAT_BOOTS.get()));
            host.tick(30);
            assertTrue(HURTS.isEmpty());
        } finally {
            // Runs even when an assertion fails, so later tests start from the reset player.
            resetPlayer(host);
        }
        // Amplifier 4 and up applies every tick, lower ones every 25 >> amplifier ticks.
        assertTrue(IC2Registries.RADIATION.get().m_6584_(7, 5));
        assertFalse(IC2Registries.RADIATION.get().m_6584_(7, 1));
        assertTrue(IC2Registries.RADIATION.get().m_6584_(24, 1));
    }

    @Test
    void paintAndRetextureEventsReachBlocksOfIc2AndOtherMods() {
        ModLoader host = Host.get();
        resetPlayer(host);
        // The painter on a cable: the cable's handler takes the colour, the painter wears.
        BlockPos cablePos = new BlockPos(10200, 64, 0);
        CableBE cable = Host.place(cablePos, new ItemStack(IC2Registries.CABLE_ITEM.get()));
        ItemStack painter = new ItemStack(IC2Registries.PAINTER_RED.get());
        host.player.m_21008_(InteractionHand.MAIN_HAND, painter);
        assertEquals(InteractionResult.SUCCESS, host.useOn(cablePos, Direction.UP));
        assertEquals(1, cable.getCableColor());
        assertEquals(1, painter.m_41773_());
        // A block of another mod painted by its own handler also wears the painter; a plain block is not painted.
        otherModsBlock = new BlockPos(10202, 64, 0);
        // A vanilla block stands at otherModsBlock; painting it succeeds only because the static
        // listener marks that position painted, and the painter's count goes to 2.
        host.level.m_7731_(otherModsBlock, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        assertEquals(InteractionResult.SUCCESS, host.useOn(otherModsBlock, Direction.UP));
        assertEquals(2, painter.m_41773_());
        // The position given by m_7495_ is not matched by the listener and has no handler, so the
        // use returns PASS.
        assertEquals(InteractionResult.PASS, host.useOn(otherModsBlock.m_7495_(), Direction.UP));
        // Cleared so the listener stops matching, for the scan below and for later tests.
        otherModsBlock = null;

        // The obscurator copies a block's face (sneaking) and prints it onto a foam wall.
        BlockPos wallPos = new BlockPos(10204, 64, 0);
        host.level.m_7731_(wallPos, IC2Registries.CONSTRUCTION_FOAM_WALL.get().m_49966_(), Block.UPDATE_ALL);
        ItemStack obscurator = new ItemStack(IC2Registries.OBSCURATOR.get());
        // Charged to 100,000 first, because both the scan and the print draw energy from the
        // obscurator.
        ItemEnergy energy = (ItemEnergy) obscurator.getCapability(ForgeCapabilities.ENERGY).orElse(null);
        energy.receiveEnergyIgnoringTransferLimit(100_000, false);
        host.player.m_21008_(InteractionHand.MAIN_HAND, obscurator);
        // Sneaking is on only around the scan and is switched off in finally, so the print that
        // follows is not a sneaking use.
        host.player.m_20260_(true);
        try {
            // otherModsBlock was set to null above, so this always scans 10202, 64, 0, the vanilla
            // block placed earlier.
            host.useOn(otherModsBlock == null ? new BlockPos(10202, 64, 0) : otherModsBlock, Direction.NORTH);
        } finally {
            host.player.m_20260_(false);
        }
        // The scan cost is not fixed by the test, only that it is above zero; the print cost is
        // measured from this reading.
        int afterScan = energy.getEnergyStored();
        assertTrue(afterScan < 100_000);
        // Printing the east face returns CONSUME, stores the scanned state for that face in the
        // wall's block entity and costs exactly 5000, e.g. a reading of 99,000 after the scan must
        // drop to 94,000.
        assertEquals(InteractionResult.CONSUME, host.useOn(wallPos, Direction.EAST));
        assertSame(Blocks.f_50069_.m_49966_(), ((FoamWallBE) host.level.m_7702_(wallPos)).getReferencedState(Direction.EAST));
        assertEquals(afterScan - 5000, energy.getEnergyStored());
        // Printing the same face again applies nothing and costs nothing.
        assertEquals(InteractionResult.PASS, host.useOn(wallPos, Direction.EAST));
        assertEquals(afterScan - 5000, energy.getEnergyStored());
        resetPlayer(host);
    }

    /**
     * Lists the 5 × 5 × 5 = 125 positions within 2 of the centre on each axis, centre included;
     * the count of 124 asserted below rests on that 125.
     */
    static List<BlockPos> cube(BlockPos center) {
        List<BlockPos> out = new ArrayList<>();
        for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++) for (int z = -2; z <= 2; z++) out.add(center.m_7918_(x, y, z));
        return out;
    }

    @Test
    void heatExplosionBreaksWhatItsPowerBeatsAndDropsOnlyWhereItIsWeak() {
        ModLoader host = Host.get();
        BlockPos center = new BlockPos(10400, 64, 0);
        // Fills the cube with tin ore and then replaces one ore with bedrock and the centre with a
        // sapling, giving 123 ore, 1 bedrock and 1 sapling.
        for (BlockPos pos : cube(center)) host.level.m_7731_(pos, IC2Registries.TIN_ORE.get().m_49966_(), Block.UPDATE_ALL);
        BlockPos bedrock = center.m_7918_(0, 0, 1);
        host.level.m_7731_(bedrock, Blocks.f_50752_.m_49966_(), Block.UPDATE_ALL);
        host.level.m_7731_(center, IC2Registries.RUBBER_SAPLING.get().m_49966_(), Block.UPDATE_ALL);
        // Another mod may veto the explosion.
        cancelExplosions = true;
        // With the veto set the explosion changes nothing and the sapling stands; the flag is
        // reset straight after so the next explosions run.
        explode(host, center, 8.0F);
        cancelExplosions = false;
        assertTrue(host.level.m_8055_(center).m_60713_(IC2Registries.RUBBER_SAPLING.get()));
        // Power 8 breaks the sapling (absorption 7.7) and drops it; the ore (18.5) stops every ray.
        explode(host, center, 8.0F);
        assertTrue(host.level.m_8055_(center).m_60795_());
        assertEquals(List.of(IC2Registries.RUBBER_SAPLING_ITEM.get()), drops(host, center).stream().map(e -> e.m_32055_().m_41720_()).toList());
        // 124 counts every position but the centre: only the sapling broke, while all ore and the
        // bedrock stand.
        assertEquals(124, cube(center).stream().filter(p -> !host.level.m_8055_(p).m_60795_()).count());
        // Power 40 breaks ore too, but blocks hit above power 8 drop nothing; whitelisted bedrock stands.
        explode(host, center, 40.0F);
        assertTrue(host.level.m_8055_(center.m_7918_(1, 0, 0)).m_60795_());
        assertTrue(host.level.m_8055_(bedrock).m_60713_(Blocks.f_50752_));
        // drops removed the sapling item found earlier, so an empty result means the power 40
        // blast dropped nothing at all.
        assertTrue(drops(host, center).isEmpty());
        // Resets the whole cube so the knockback check runs with nothing between the centre and
        // the item.
        for (BlockPos pos : cube(center)) host.level.m_7731_(pos, Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
        // An item lying two blocks east in open air is thrown east.
        ItemEntity item = new ItemEntity(host.level, center.m_123341_() + 2.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5, new ItemStack(Items.f_42398_));
        host.level.m_7967_(item);
        explode(host, center, 4.0F);
        assertTrue(item.m_20184_().f_82479_ > 0);
        // Removed so it is not found by a later drops call.
        item.m_146870_();
    }

    /**
     * Builds a HeatExplosion at the middle of the block, each coordinate + 0.5, with the given
     * power and a last argument of 1.0, and runs it at once.
     */
    static void explode(ModLoader host, BlockPos center, float power) {
        new HeatExplosion(host.level, center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5, power, 1.0F).explode();
    }

    /**
     * Finds the item entities in a box made from the centre block with m_82400_(6) and calls
     * m_146870_ on each before returning; the tests rely on a later call not finding the same
     * items again.
     */
    static List<ItemEntity> drops(ModLoader host, BlockPos center) {
        List<ItemEntity> drops = host.level.m_45976_(ItemEntity.class, new AABB(center).m_82400_(6));
        drops.forEach(Entity::m_146870_);
        return drops;
    }
}
