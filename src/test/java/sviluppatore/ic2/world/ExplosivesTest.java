/*
 * Exercises the mod's explosives in a shared test world: placed and remote-linked dynamite,
 * dispenser-shot and hand-thrown dynamite, industrial TNT, and the nuke with its loading menu,
 * chain priming, radiation and knockback. Most tests begin with ReactorTest.reset() and work at
 * their own widely spaced x coordinates so that one test's blast does not reach another test's
 * blocks, and several reset again at the end. The helper near finds entities of a type around a
 * position, and NatureTest reuses it to find dropped items. Tick counts such as 41, 61 and 301 are
 * the waits after which each primed entity is expected to be gone.
 */
package sviluppatore.ic2.world;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.DispenserBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.DynamiteEntity;
import sviluppatore.ic2.core.block.ITNTEntity;
import sviluppatore.ic2.core.block.NukeBE;
import sviluppatore.ic2.core.block.NukeEntity;
import sviluppatore.ic2.core.block.NukeExplosion;
import sviluppatore.ic2.core.block.NukeMu;
import sviluppatore.ic2.core.block.StickyDynamite;
import sviluppatore.ic2.core.init.IC2Registries;

class ExplosivesTest {
    /**
     * Collects entities of the given class in Host's level within an AABB built from pos and the
     * 4.0D margin. Callers take element 0 directly, so when nothing was primed the test fails with
     * an exception instead of a failed assertion.
     */
    static <T extends Entity> List<T> near(Class<T> type, BlockPos pos) {
        return Host.get().level.m_45976_(type, new AABB(pos).m_82400_(4.0D));
    }

    @Test
    void placedDynamiteLinkedToARemoteBlowsUpWhenTriggered() {
        ModLoader host = ReactorTest.reset();
        BlockPos ground = new BlockPos(60200, 64, 0);
        host.level.m_7731_(ground, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        // Two sticks are handed over so that, after one placement, a remaining count of 1 shows
        // exactly one stick was used.
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.DYNAMITE_ITEM.get(), 2));
        host.useOn(ground, Direction.UP);
        BlockPos pos = ground.m_7494_();
        assertTrue(host.level.m_8055_(pos).m_60713_(IC2Registries.DYNAMITE_BLOCK.get()));
        assertEquals(1, host.player.m_21205_().m_41613_());

        ItemStack remote = new ItemStack(IC2Registries.REMOTE_DYNAMITE.get());
        host.player.m_21008_(InteractionHand.MAIN_HAND, remote);
        // Using the remote on placed dynamite swaps the block for the remote-linked variant and
        // raises the remote's m_41773_ value to 1. The plain host.use() that follows fires the
        // link and brings that value back to 0.
        host.useOn(pos, Direction.UP);
        assertTrue(host.level.m_8055_(pos).m_60713_(IC2Registries.DYNAMITE_REMOTE_BLOCK.get()));
        assertEquals(1, remote.m_41773_());
        host.use();
        assertEquals(0, remote.m_41773_());
        assertTrue(host.level.m_8055_(pos).m_60795_());
        // Triggering empties the block position and leaves a primed DynamiteEntity near it. After
        // 41 ticks that entity must be gone and the stone it stood on destroyed.
        DynamiteEntity primed = near(DynamiteEntity.class, pos).get(0);
        host.tick(41);
        assertTrue(primed.m_213877_());
        assertTrue(host.level.m_8055_(ground).m_60795_(), "the explosion took the stone");
        ReactorTest.reset();
    }

    @Test
    void dispenserAndPlayerThrowDynamite() {
        ModLoader host = ReactorTest.reset();
        BlockPos pos = new BlockPos(60210, 64, 0);
        // The dispenser faces UP, and slot 4 holds 3 sticky dynamite. The lever placed next to it
        // is what fires it: 4 ticks later one stick has been shot, leaving 2.
        host.level.m_7731_(pos, Blocks.f_50061_.m_49966_().m_61124_(DispenserBlock.f_52659_, Direction.UP), Block.UPDATE_ALL);
        DispenserBlockEntity dispenser = (DispenserBlockEntity) host.level.m_7702_(pos);
        dispenser.m_6836_(4, new ItemStack(IC2Registries.STICKY_DYNAMITE_ITEM.get(), 3));
        host.level.m_7731_(pos.m_122029_(), ReactorTest.LEVER.m_49966_(), Block.UPDATE_ALL);
        host.tick(4);
        assertEquals(2, dispenser.m_8020_(4).m_41613_());
        StickyDynamite shot = near(StickyDynamite.class, pos).get(0);
        assertTrue(shot.m_20184_().f_82480_ > 0.5D, "shot upward");

        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.DYNAMITE_ITEM.get(), 2));
        host.use();
        assertEquals(1, host.player.m_21205_().m_41613_());
        // allMatch is true on an empty list, so this assertFalse needs at least one dynamite
        // entity near the player that is not a StickyDynamite.
        assertFalse(near(DynamiteEntity.class, host.player.m_20183_()).stream().allMatch(e -> e instanceof StickyDynamite));
        ReactorTest.reset();
    }

    @Test
    void industrialTntPrimedByRedstoneExplodes() {
        ModLoader host = ReactorTest.reset();
        BlockPos pos = new BlockPos(60230, 64, 0);
        Host.place(pos, new ItemStack(IC2Registries.INDUSTRIAL_TNT_ITEM.get()));
        assertTrue(host.level.m_8055_(pos).m_60713_(IC2Registries.INDUSTRIAL_TNT.get()));
        // Placing the lever alone primes the TNT. The block is expected to be gone at once, with
        // no tick in between.
        host.level.m_7731_(pos.m_122029_(), ReactorTest.LEVER.m_49966_(), Block.UPDATE_ALL);
        assertTrue(host.level.m_8055_(pos).m_60795_());
        ITNTEntity primed = near(ITNTEntity.class, pos).get(0);
        host.tick(61);
        assertTrue(primed.m_213877_());
        assertTrue(host.level.m_8055_(pos.m_7495_()).m_60795_(), "the explosion took the stone");
        ReactorTest.reset();
    }

    @Test
    void nukeLoadedThroughItsMenuIsPrimedByRedstone() {
        ModLoader host = ReactorTest.reset();
        BlockPos pos = new BlockPos(60500, 64, 0);
        // Host.place hands back the new block entity, typed here as NukeBE, so its inventory can
        // be inspected after the menu click.
        NukeBE nuke = Host.place(pos, new ItemStack(IC2Registries.NUKE_ITEM.get()));
        ReactorTest.reset();
        // Unloaded, a powered nuke stays in place.
        host.level.m_7731_(pos.m_122029_(), ReactorTest.LEVER.m_49966_(), Block.UPDATE_ALL);
        assertTrue(host.level.m_8055_(pos).m_60713_(IC2Registries.NUKE.get()));
        // Eight industrial TNT go into inventory slot 9. The quick-move click on menu slot 0 must
        // then move all 8 into the nuke's OUTSIDE_SLOT.
        host.player.m_150109_().m_6836_(9, new ItemStack(IC2Registries.INDUSTRIAL_TNT_ITEM.get(), 8));
        host.useOn(pos, Direction.NORTH);
        assertInstanceOf(NukeMu.class, host.player.f_36096_);
        host.click(0, 0, net.minecraft.world.inventory.ClickType.QUICK_MOVE);
        assertEquals(8, nuke.getInventory().getStackInSlot(NukeBE.OUTSIDE_SLOT).m_41613_());
        ReactorTest.reset();

        // Once the nuke is loaded, a block placement beside it is followed by the nuke block
        // disappearing and a NukeEntity appearing. The test waits 301 ticks for that entity to be
        // removed.
        host.level.m_7731_(pos.m_7494_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        assertTrue(host.level.m_8055_(pos).m_60795_());
        NukeEntity primed = near(NukeEntity.class, pos).get(0);
        host.tick(301);
        assertTrue(primed.m_213877_());
        // 8 industrial TNT give power 10: the stone two blocks away is gone.
        assertTrue(host.level.m_8055_(pos.m_7495_().m_7495_()).m_60795_());
    }

    @Test
    void loadedNukeCaughtInAnotherBlastIsPrimed() {
        ModLoader host = ReactorTest.reset();
        BlockPos pos = new BlockPos(60900, 64, 0);
        NukeBE nuke = Host.place(pos, new ItemStack(IC2Registries.NUKE_ITEM.get()));
        nuke.getInventory().setStackInSlot(NukeBE.OUTSIDE_SLOT, new ItemStack(IC2Registries.INDUSTRIAL_TNT_ITEM.get(), 8));
        // The TNT is spawned 2 blocks from the loaded nuke and given m_32085_(0), as in the other
        // tests, so one tick is enough. After that tick the nuke block must be gone, replaced by
        // exactly one NukeEntity.
        ITNTEntity tnt = new ITNTEntity(IC2Registries.INDUSTRIAL_TNT_ENTITY.get(), host.level, 60902.5D, 64.5D, 0.5D, null);
        tnt.m_32085_(0);
        host.level.m_7967_(tnt);
        host.tick(1);
        assertTrue(host.level.m_8055_(pos).m_60795_());
        List<NukeEntity> primed = near(NukeEntity.class, pos);
        assertEquals(1, primed.size());
        // Only the priming is under test here, so no ticks follow to let the primed nuke run.
        primed.get(0).m_146870_();
        ReactorTest.reset();
    }

    @Test
    void primedIndustrialTntHopsInAnyDirection() {
        ModLoader host = Host.get();
        boolean east = false, west = false, south = false, north = false;
        for (int i = 0; i < 64; i++) {
            // Each ITNTEntity is only constructed and never added to the level; its starting
            // motion is read at once. Across 64 samples, each of the four horizontal signs must
            // appear at least once beyond the 0.01 threshold.
            var motion = new ITNTEntity(IC2Registries.INDUSTRIAL_TNT_ENTITY.get(), host.level, 60300.5D, 80.5D, 0.5D, null).m_20184_();
            east |= motion.f_82479_ > 0.01D;
            west |= motion.f_82479_ < -0.01D;
            south |= motion.f_82481_ > 0.01D;
            north |= motion.f_82481_ < -0.01D;
        }
        assertTrue(east && west && south && north);
    }

    @Test
    void industrialTntKnockbackIsCappedByThePushAloneNotTheVictimsSpeed() {
        ModLoader host = Host.get();
        double[] pushed = new double[2];
        for (int run = 0; run < 2; run++) {
            // Each run uses its own spot, 50 blocks apart at y 120, so the first blast and victim
            // cannot affect the second run.
            BlockPos pos = new BlockPos(60350 + run * 50, 120, 0);
            ITNTEntity tnt = new ITNTEntity(IC2Registries.INDUSTRIAL_TNT_ENTITY.get(), host.level, pos.m_123341_() + 0.5D, pos.m_123342_(), 0.5D, null);
            tnt.m_32085_(0);
            // The TNT's motion is zeroed so it goes off where it was spawned, 2 blocks from its
            // victim in both runs.
            tnt.m_20334_(0.0D, 0.0D, 0.0D);
            host.level.m_7967_(tnt);
            ServerPlayer victim = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Victim"));
            victim.m_6034_(pos.m_123341_() + 2.5D, pos.m_123342_(), 0.5D);
            // The second victim is already flying up fast; its sideways push must not shrink.
            victim.m_20334_(0.0D, run * 100.0D, 0.0D);
            host.level.m_7967_(victim);
            host.tick(1);
            pushed[run] = victim.m_20184_().f_82479_;
            victim.m_146870_();
        }
        assertTrue(pushed[0] > 0.0D);
        // Both runs must give the same first motion component to within 1e-9, so the second
        // victim's upward speed of 100 cannot reduce its sideways push. The check on pushed[0]
        // shows that a push happened at all.
        assertEquals(pushed[0], pushed[1], 1.0E-9D);
    }

    @Test
    void nukeRadiationReachesPlayersInRange() {
        ModLoader host = Host.get();
        // The nuke is spawned directly as an entity with m_32085_(0), so a single tick sets it
        // off. The player 4 blocks away must then carry both the mod's RADIATION effect and the
        // MobEffects entry.
        NukeEntity nuke = new NukeEntity(IC2Registries.NUKE_ENTITY.get(), host.level, 60550.5D, 120.0D, 0.5D, 1.0F, 30, null);
        nuke.m_32085_(0);
        host.level.m_7967_(nuke);
        ServerPlayer near = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Near"));
        near.m_6034_(60554.5D, 120.0D, 0.5D);
        host.level.m_7967_(near);
        host.tick(1);
        near.m_146870_();
        assertTrue(nuke.m_213877_());
        assertNotNull(near.m_21124_(IC2Registries.RADIATION.get()));
        assertNotNull(near.m_21124_(net.minecraft.world.effect.MobEffects.f_19612_));
    }

    @Test
    void nukeBlastPushesTheNearestOfSeveralEntitiesBeyondTheInnerBound() {
        ModLoader host = Host.get();
        List<ServerPlayer> victims = new ArrayList<>();
        // The victims stand 10, 10.5 and 11 blocks from a NukeExplosion of power 10.0F. explode()
        // is called directly, with no entity and no tick involved.
        for (double dx : new double[] {10.0D, 10.5D, 11.0D}) {
            ServerPlayer victim = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Victim"));
            victim.m_6034_(60650.5D + dx, 120.0D, 0.5D);
            host.level.m_7967_(victim);
            victims.add(victim);
        }
        new NukeExplosion(host.level, null, null, 60650.5D, 120.0D, 0.5D, 10.0F, 0.0F, 0).explode();
        victims.forEach(Entity::m_146870_);
        // Only the nearest victim is checked, and it must end up with a positive first motion
        // component.
        assertTrue(victims.get(0).m_20184_().f_82479_ > 0.0D);
    }

    @Test
    void aRemoteUnlinksOnlyItsOwnDynamiteAndForgetsLinksOnceTriggered() {
        ModLoader host = ReactorTest.reset();
        BlockPos ground = new BlockPos(60260, 64, 0);
        host.level.m_7731_(ground, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host.level.m_7731_(ground.m_122029_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.DYNAMITE_ITEM.get(), 2));
        host.useOn(ground, Direction.UP);
        // Two dynamite sticks are placed on two neighbouring stones, one each, which uses up both
        // of the 2 given.
        host.useOn(ground.m_122029_(), Direction.UP);
        BlockPos first = ground.m_7494_(), second = ground.m_122029_().m_7494_();

        ItemStack mine = new ItemStack(IC2Registries.REMOTE_DYNAMITE.get());
        ItemStack theirs = new ItemStack(IC2Registries.REMOTE_DYNAMITE.get());
        host.player.m_21008_(InteractionHand.MAIN_HAND, mine);
        host.useOn(first, Direction.UP);
        host.useOn(second, Direction.UP);
        // Linking both sticks raises mine's counter to 2.
        assertEquals(2, mine.m_41773_());
        host.player.m_21008_(InteractionHand.MAIN_HAND, theirs);
        // A second remote cannot take over a stick already linked to mine: the block stays
        // remote-linked and theirs stays at 0.
        host.useOn(second, Direction.UP);
        assertTrue(host.level.m_8055_(second).m_60713_(IC2Registries.DYNAMITE_REMOTE_BLOCK.get()));
        assertEquals(0, theirs.m_41773_());
        host.player.m_21008_(InteractionHand.MAIN_HAND, mine);
        // Using mine again on a stick it already links to unlinks it. The block goes back to plain
        // dynamite and the counter drops to 1.
        host.useOn(second, Direction.UP);
        assertTrue(host.level.m_8055_(second).m_60713_(IC2Registries.DYNAMITE_BLOCK.get()));
        assertEquals(1, mine.m_41773_());

        // The stick taken off the list stays put; the linked one is primed.
        host.use();
        assertTrue(host.level.m_8055_(first).m_60795_());
        assertTrue(host.level.m_8055_(second).m_60713_(IC2Registries.DYNAMITE_BLOCK.get()));
        // After triggering, the counter is 0, so the remote holds no links.
        assertEquals(0, mine.m_41773_());
        ReactorTest.reset();
        // The 41 ticks let the primed stick at first run its fuse, as in the first test.
        host.tick(41);
    }
}
