/*
 * Shared helpers for the energy tests, plus tests of the energy net itself. look, cable and batBox
 * set the player's facing and place blocks through Host.place; tickUntil and idle advance the
 * shared Host one tick at a time. Each test builds a line of blocks at x 20000..20002 on its own z
 * row, charges a source with setStored, ticks, and checks the stored amounts. ForeignStorage
 * stands for another mod's block that exposes Forge Energy; tests put it straight into the level.
 */
package sviluppatore.ic2.energy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.EnergyStorage;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.wiring.BatBoxBE;
import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.block.wiring.CableType;
import sviluppatore.ic2.core.block.wiring.MFEBE;
import sviluppatore.ic2.core.block.wiring.MFSUBE;
import sviluppatore.ic2.core.init.IC2Registries;

class EnergyNetTest {
    /** Empties the hand and turns the player: yaw 90 places storage blocks facing east, 270 west. */
    static ModLoader look(float yaw) {
        ModLoader host = Host.get();
        host.player.m_146922_(yaw);
        host.player.m_146926_(0);
        // Clearing the hand keeps an item left by an earlier test from taking part in later
        // placing or useOn calls.
        host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        // When the two menu fields differ, the same call StorageTest makes after its menu checks
        // is made here, so no menu is carried into the next test.
        if (host.player.f_36096_ != host.player.f_36095_) host.player.m_6915_();
        return host;
    }

    static CableBE cable(BlockPos pos, CableType type) {
        // Host.place returns the placed block entity as whatever type the caller assigns it to.
        return Host.place(pos, IC2Registries.CABLE_ITEM.get().createStack(type));
    }

    static BatBoxBE batBox(BlockPos pos) {
        return Host.place(pos, new ItemStack(IC2Registries.BLOCK_ELECTRIC_ITEM.get()));
    }

    /** Ticks until the condition holds, at most 200 ticks. */
    static boolean tickUntil(BooleanSupplier done) {
        // The condition is checked before each tick, so one that already holds costs no tick; the
        // return checks it once more, so the result reflects the state after the last tick.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Host.get().tick(1);
        return done.getAsBoolean();
    }

    /** Ticks, for checks that nothing arrives. */
    static void idle(int ticks) {
        // The counter returns false for the first ticks calls, so idle(3) ticks exactly 3 times: n
        // = 0, 1 and 2 each tick, and n = 3 stops the loop.
        tickUntil(new BooleanSupplier() {
            int n;
            public boolean getAsBoolean() { return n++ >= ticks; }
        });
    }

    @Test
    void batBoxFeedsBatBoxOverCableUntilTheCableLeaves() {
        ModLoader host = look(90);
        BatBoxBE a = batBox(new BlockPos(20000, 64, 0));
        BlockPos wire = new BlockPos(20001, 64, 0);
        cable(wire, CableType.INSULATED_COPPER);
        BatBoxBE b = batBox(new BlockPos(20002, 64, 0));
        a.setStored(1000);
        assertTrue(tickUntil(() -> b.getStored() > 0));
        // The total is still 1000, so nothing was lost on the way through the cable.
        assertEquals(1000, a.getStored() + b.getStored());
        // One packet of the BatBox's tier per tick at most.
        int before = b.getStored();
        host.tick(1);
        // 32 is the size of one BatBox packet.
        assertTrue(b.getStored() - before <= 32);

        host.breakBlock(wire);
        // Deliveries may continue for the first 3 ticks after the break, since a flow can be
        // applied a tick after it was worked out; after that, b must stay unchanged for 10 ticks.
        idle(3);
        int left = b.getStored();
        idle(10);
        assertEquals(left, b.getStored());
    }

    @Test
    void storageBesideStorageGetsAPacketFromTheSecondTickOn() {
        ModLoader host = look(90);
        BatBoxBE a = batBox(new BlockPos(20000, 64, 50));
        BatBoxBE b = batBox(new BlockPos(20001, 64, 50));
        a.setStored(1000);
        // The first tick's end hands the flow to the net's worker, which has a game tick's time: the second tick's end applies it.
        host.tick(2);
        // So b holds one 32 packet after two ticks, and each further tick adds one more, giving 64
        // after the third.
        assertEquals(32, b.getStored());
        host.tick(1);
        assertEquals(64, b.getStored());
    }

    @Test
    void sinkBelowTheSourceTierExplodes() {
        look(90);
        MFSUBE mfsu = Host.place(new BlockPos(20000, 64, 10), new ItemStack(IC2Registries.MFSU_ITEM.get()));
        cable(new BlockPos(20001, 64, 10), CableType.GLASS_FIBER);
        BlockPos boxPos = new BlockPos(20002, 64, 10);
        batBox(boxPos);
        mfsu.setStored(100000);
        // Passes once the BatBox's position no longer holds a BatBoxBE, i.e. the box is gone.
        assertTrue(tickUntil(() -> !(Host.get().level.m_7702_(boxPos) instanceof BatBoxBE)));
        assertTrue(mfsu.getStored() < 100000);
    }

    @Test
    void removedMachineTakesNoForgeEnergy() {
        ModLoader host = look(90);
        BlockPos pos = new BlockPos(20000, 64, 80);
        BlockEntity machine = Host.place(pos, new ItemStack(IC2Registries.MACERATOR_ITEM.get()));
        // The capability is fetched while the macerator is still in place and is kept for the
        // check below.
        var input = machine.getCapability(ForgeCapabilities.ENERGY, Direction.UP).resolve().orElseThrow();
        host.level.m_7471_(pos, false);
        assertTrue(machine.m_58901_());
        // After the block is taken out, the capability fetched earlier must accept nothing.
        assertEquals(0, input.receiveEnergy(10, false));
    }

    /** Another mod's block: a full cube holding Forge Energy on every side. */
    static class ForeignStorage extends BlockEntity {
        final EnergyStorage storage;
        final LazyOptional<EnergyStorage> cap;

        ForeignStorage(BlockPos pos) {
            // Forge EnergyStorage with capacity 10000 and at most 1000 received and 1000 extracted
            // per call.
            this(pos, new EnergyStorage(10000, 1000, 1000));
        }

        ForeignStorage(BlockPos pos, EnergyStorage storage) {
            super(null, pos, Blocks.f_50069_.m_49966_());
            this.storage = storage;
            // One LazyOptional is shared by every side.
            this.cap = LazyOptional.of(() -> storage);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> capability, Direction side) {
            // Energy is offered on every side, including null; other capabilities go to the
            // default lookup.
            return capability == ForgeCapabilities.ENERGY ? cap.cast() : super.getCapability(capability, side);
        }
    }

    @Test
    void forgeEnergyBlockJoinsTheNetAsSinkAndSource() {
        ModLoader host = look(90);
        BatBoxBE source = batBox(new BlockPos(20000, 64, 20));
        cable(new BlockPos(20001, 64, 20), CableType.INSULATED_COPPER);
        BlockPos foreignPos = new BlockPos(20002, 64, 20);
        host.level.m_7731_(foreignPos, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        ForeignStorage foreign = new ForeignStorage(foreignPos);
        host.level.m_151523_(foreign);
        source.setStored(500);
        assertTrue(tickUntil(() -> foreign.storage.getEnergyStored() > 0));

        // Emptied, the BatBox draws the foreign energy back in through its input sides.
        look(270);
        host.breakBlock(source.m_58899_());
        BatBoxBE sink = batBox(new BlockPos(20000, 64, 20));
        int held = foreign.storage.getEnergyStored();
        assertTrue(tickUntil(() -> sink.getStored() > 0));
        assertTrue(foreign.storage.getEnergyStored() < held);
        // The foreign block entity is removed at the end, so it does not stay in the level.
        host.level.m_46747_(foreignPos);
    }

    @Test
    void sinkThatWantsEnergyAgainGetsItsShare() {
        look(90);
        BatBoxBE a = batBox(new BlockPos(20000, 64, 30));
        cable(new BlockPos(20001, 64, 30), CableType.INSULATED_COPPER);
        BatBoxBE b = batBox(new BlockPos(20002, 64, 30));
        cable(new BlockPos(20001, 64, 31), CableType.INSULATED_COPPER);
        look(180);
        BatBoxBE c = batBox(new BlockPos(20001, 64, 32));
        c.setStored(40000);
        a.setStored(40000);
        assertTrue(tickUntil(() -> b.getStored() > 0));
        // c was full when the flow was worked out; emptied, it is fed too while b still has room.
        c.setStored(0);
        assertTrue(tickUntil(() -> c.getStored() > 0));
        assertTrue(b.getStored() < 40000);
    }

    @Test
    void forgeEnergyPushedIntoACableReachesTheNet() {
        ModLoader host = look(90);
        BlockPos foreignPos = new BlockPos(20000, 64, 40);
        host.level.m_7731_(foreignPos, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        // Another mod's generator that pushes on its own and lets nothing be drawn or put in.
        host.level.m_151523_(new ForeignStorage(foreignPos, new EnergyStorage(1000, 0, 0, 0)));
        CableBE wire = cable(new BlockPos(20001, 64, 40), CableType.INSULATED_COPPER);
        BatBoxBE box = batBox(new BlockPos(20002, 64, 40));
        // The cable's Forge Energy view on its west face, toward the foreign block.
        var bridge = wire.getCapability(ForgeCapabilities.ENERGY, Direction.WEST).resolve().orElseThrow();
        // The cable buffers at most its capacity of 128.
        assertEquals(128, bridge.receiveEnergy(1000, true));
        assertEquals(30, bridge.receiveEnergy(30, false));
        assertTrue(tickUntil(() -> box.getStored() >= 30));
        // Once the box holds the 30, the bridge buffer must be back to 0.
        assertEquals(0.0, wire.getBridgeFE());
        host.level.m_46747_(foreignPos);
    }

    @Test
    void energyHandedBackGoesToTheSourcesThatSentIt() {
        ModLoader host = look(90);
        BatBoxBE small = batBox(new BlockPos(20000, 64, 60));
        look(270);
        MFEBE big = Host.place(new BlockPos(20002, 64, 60), new ItemStack(IC2Registries.MFE_ITEM.get()));
        look(0);
        MFEBE other = Host.place(new BlockPos(20001, 64, 59), new ItemStack(IC2Registries.MFE_ITEM.get()));
        look(180);
        MFEBE full = Host.place(new BlockPos(20001, 64, 61), new ItemStack(IC2Registries.MFE_ITEM.get()));
        small.setStored(20000);
        big.setStored(1000000);
        BlockPos wire = new BlockPos(20001, 64, 60);
        // At most five attempts; the sixth fails the assertion.
        for (int tries = 0; ; tries++) {
            assertTrue(tries < 5);
            // A new cable makes the net work the flow out afresh, with both sinks taking a share.
            host.breakBlock(wire);
            cable(wire, CableType.GLASS_FIBER);
            full.setStored(0);
            assertTrue(tickUntil(() -> full.getStored() > 0));
            // Filled up, this sink hands back what that flow still sends it.
            full.setStored(MFEBE.MAX_STORAGE);
            int smallLeft = small.getStored(), otherHeld = other.getStored();
            int total = smallLeft + big.getStored() + otherHeld;
            host.tick(1);
            // The small box must not gain energy: energy handed back does not flow into it.
            assertTrue(small.getStored() <= smallLeft);
            // Energy is conserved among the three storage blocks on that tick: what full turns
            // away is returned, not lost.
            assertEquals(total, small.getStored() + big.getStored() + other.getStored());
            // A net rebuilt on that tick sends nothing until the flow is worked out again: then try anew.
            if (other.getStored() > otherHeld) break;
        }
    }
}
