/*
 * Drives the reactor block entity through the test host: each test places a reactor at its own x,
 * adds chambers, shell blocks, the always-on lever and reactor items, ticks the level, then checks
 * energy, heat, coolant tanks, item wear and block changes. reset readies the host player, and
 * reactor(pos) calls it before each placement, so a held item or open menu from an earlier step
 * does not alter the next one. Four of the six tests set their lever back to AIR at the end.
 */
package sviluppatore.ic2.world;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.BlockGetter;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.reactor.ReactorBE;
import sviluppatore.ic2.core.block.reactor.ReactorMu;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.reactor.ReactorHeatStore;

class ReactorTest {
    /** A lever that is always on: the host's redstone source next to a block. */
    static final Block LEVER = new Block(BlockBehaviour.Properties.m_284310_()) {
        @Override
        public int m_6378_(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
            // Returns 15 whatever the side, state or position, so the block never switches off.
            return 15;
        }
    };

    /**
     * Set over a lever's position to remove it and end its signal.
     */
    static final BlockState AIR = net.minecraft.world.level.block.Blocks.f_50016_.m_49966_();

    /**
     * Puts f_36096_ back to f_36095_ and empties the main hand; the menu test reads f_36096_ as
     * the open menu, so this is what closes a reactor menu opened by an earlier click.
     */
    static ModLoader reset() {
        ModLoader host = Host.get();
        host.player.m_150109_().m_6211_();
        host.player.f_36096_ = host.player.f_36095_;
        host.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        return host;
    }

    /**
     * Resets first, so the hand holds nothing but the reactor item given to Host.place, and
     * returns the placed block entity.
     */
    static ReactorBE reactor(BlockPos pos) {
        reset();
        return Host.place(pos, new ItemStack(IC2Registries.NUCLEAR_REACTOR_ITEM.get()));
    }

    @Test
    void fuelRodPutInThroughTheMenuMakesEnergyAndHeatWhilePowered() {
        // Each test works at its own x, at least 10 blocks from the others, so the blocks it
        // places stay apart.
        BlockPos pos = new BlockPos(60000, 64, 0);
        ReactorBE reactor = reactor(pos);
        Host.place(pos.m_122029_(), new ItemStack(IC2Registries.REACTOR_CHAMBER_ITEM.get()));
        ModLoader host = reset();
        // A lone reactor has size 3, as the last test asserts, and this one chamber adds one.
        assertEquals(4, reactor.getReactorSize());

        host.player.m_150109_().m_6836_(9, new ItemStack(IC2Registries.REACTOR_URANIUM_SIMPLE.get()));
        host.useOn(pos, Direction.NORTH);
        ReactorMu menu = assertInstanceOf(ReactorMu.class, host.player.f_36096_);
        // Quick-moves menu slot 4 * 6 = 24, where the cell set in player slot 9 shows up; it lands
        // in the reactor at (0, 0), as asserted next.
        host.click(4 * 6, 0, ClickType.QUICK_MOVE);
        assertEquals(IC2Registries.REACTOR_URANIUM_SIMPLE.get(), reactor.getItemAt(0, 0).m_41720_());

        // The lever goes at the position m_122024_ gives, beside the reactor, and powers it.
        host.level.m_7731_(pos.m_122024_(), LEVER.m_49966_(), Block.UPDATE_ALL);
        host.tick(20);
        // One simple cell alone after 20 powered ticks gives output 1.0 and heat 4; the menu's
        // per-tick output divided by 5 gives 1, matching the 5 drawn below.
        assertEquals(1.0F, reactor.getReactorEnergyOutput());
        assertEquals(4, reactor.getHeat());
        assertEquals(1, menu.getOutputPerTick() / 5);
        // 5 EU a tick, taken by a Forge Energy neighbour through the chamber or the reactor.
        var energy = reactor.getCapability(ForgeCapabilities.ENERGY, Direction.UP).resolve().get();
        // After 21 powered ticks only 5 can be drawn and a second draw gets nothing, so energy
        // does not pile up across ticks.
        host.tick(1);
        assertEquals(5, energy.extractEnergy(100, false));
        assertEquals(0, energy.extractEnergy(100, false));
        host.level.m_7731_(pos.m_122024_(), AIR, Block.UPDATE_ALL);
    }

    @Test
    void rodsIdleWithoutSignalAndHeatSpreadsIntoNeighbourStores() {
        BlockPos pos = new BlockPos(60010, 64, 0);
        ReactorBE reactor = reactor(pos);
        reactor.setItemAt(1, 1, new ItemStack(IC2Registries.REACTOR_URANIUM_SIMPLE.get()));
        ItemStack store = new ItemStack(IC2Registries.REACTOR_HEAT_STORE.get());
        reactor.setItemAt(1, 2, store);
        // Forty ticks with no lever: the cell stays idle, so output and heat stay 0.
        Host.get().tick(40);
        assertEquals(0.0F, reactor.getReactorEnergyOutput());
        assertEquals(0, reactor.getHeat());

        Host.get().level.m_7731_(pos.m_122024_(), LEVER.m_49966_(), Block.UPDATE_ALL);
        Host.get().tick(20);
        // The store takes no pulse: 4 heat, all of it into the store, none into the reactor.
        assertEquals(4, ((ReactorHeatStore) store.m_41720_()).getCustomDamage(reactor.getItemAt(1, 2)));
        assertEquals(0, reactor.getHeat());
        Host.get().level.m_7731_(pos.m_122024_(), AIR, Block.UPDATE_ALL);
    }

    @Test
    void shellTurnsTheReactorFluidCooledWithPortsAndHatch() {
        BlockPos pos = new BlockPos(60030, 70, 0);
        ReactorBE reactor = reactor(pos);
        ModLoader host = reset();
        for (Direction d : Direction.values()) host.level.m_7731_(pos.m_121945_(d), IC2Registries.REACTOR_CHAMBER.get().m_49966_(), Block.UPDATE_ALL);
        // Positions whose largest offset is exactly 2 make the hollow 5 by 5 by 5 shell: 125 - 27
        // = 98 vessel blocks around the 3 by 3 by 3 core.
        for (int x = -2; x <= 2; x++) for (int y = -2; y <= 2; y++) for (int z = -2; z <= 2; z++) {
            if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) == 2) host.level.m_7731_(pos.m_7918_(x, y, z), IC2Registries.REACTOR_VESSEL.get().m_49966_(), Block.UPDATE_ALL);
        }
        // Three shell blocks are swapped for a redstone port on top and a fluid port and access
        // hatch on opposite sides; the coolant block sits in a core corner no chamber uses, and
        // the lever sits just above the redstone port, outside the shell.
        host.level.m_7731_(pos.m_7918_(0, 2, 0), IC2Registries.REACTOR_REDSTONE_PORT.get().m_49966_(), Block.UPDATE_ALL);
        host.level.m_7731_(pos.m_7918_(2, 0, 0), IC2Registries.REACTOR_FLUID_PORT.get().m_49966_(), Block.UPDATE_ALL);
        host.level.m_7731_(pos.m_7918_(-2, 0, 0), IC2Registries.REACTOR_ACCESS_HATCH.get().m_49966_(), Block.UPDATE_ALL);
        host.level.m_7731_(pos.m_7918_(1, 1, 1), IC2Registries.COOLANT_BLOCK.get().m_49966_(), Block.UPDATE_ALL);
        host.level.m_7731_(pos.m_7918_(0, 3, 0), LEVER.m_49966_(), Block.UPDATE_ALL);
        reactor.setItemAt(0, 0, new ItemStack(IC2Registries.REACTOR_URANIUM_SIMPLE.get()));
        reactor.setItemAt(1, 0, new ItemStack(IC2Registries.REACTOR_VENT.get()));
        host.tick(41);

        assertTrue(reactor.isFluidCooled());
        // The coolant block inside was taken in: input and output tanks together hold its 1000 mB,
        // as the next checks show.
        assertTrue(host.level.m_8055_(pos.m_7918_(1, 1, 1)).m_60795_());
        // The port's signal runs the rod; its 4 heat is vented and turns 2 x 4 mB of coolant hot, no EU.
        int hot = reactor.getOutputTank().getFluidAmount();
        assertTrue(hot > 0 && hot % 8 == 0, "hot coolant " + hot);
        assertEquals(1000 - hot, reactor.getInputTank().getFluidAmount());
        assertEquals(0, reactor.getCapability(ForgeCapabilities.ENERGY, null).resolve().get().extractEnergy(100, false));
        // The fluid port is asked from its outer face, the one pointing away from the reactor.
        IFluidHandler port = host.level.m_7702_(pos.m_7918_(2, 0, 0)).getCapability(ForgeCapabilities.FLUID_HANDLER, Direction.EAST).resolve().get();
        assertEquals(500, port.fill(new FluidStack(IC2Registries.COOLANT_SOURCE.get(), 500), IFluidHandler.FluidAction.EXECUTE));
        // Filling takes all 500 into the input tank; draining asks for 100 but returns just the
        // hot coolant, so it reads the output tank and hot is at most 100.
        assertEquals(hot, port.drain(100, IFluidHandler.FluidAction.EXECUTE).getAmount());

        // The hatch opens the same reactor menu as using the reactor itself.
        host.useOn(pos.m_7918_(-2, 0, 0), Direction.WEST);
        assertInstanceOf(ReactorMu.class, host.player.f_36096_);
        reset();
        // An opened shell ends fluid cooling: whole buckets of coolant go back into the world.
        host.level.m_7731_(pos.m_7918_(-2, 2, 2), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), Block.UPDATE_ALL);
        host.tick(20);
        assertFalse(reactor.isFluidCooled());
        // The input tank held 1500 - hot after the fill; it ends empty and a coolant block appears
        // in the core.
        assertEquals(0, reactor.getInputTank().getFluidAmount());
        assertTrue(host.level.m_8055_(pos.m_7918_(-1, -1, -1)).m_60713_(IC2Registries.COOLANT_BLOCK.get()));
        host.level.m_7731_(pos.m_7918_(0, 3, 0), AIR, Block.UPDATE_ALL);
    }

    @Test
    void reflectorSendsPulsesBackAndWears() {
        BlockPos pos = new BlockPos(60050, 64, 0);
        ReactorBE reactor = reactor(pos);
        Host.get().level.m_7731_(pos.m_122024_(), LEVER.m_49966_(), Block.UPDATE_ALL);
        reactor.setItemAt(0, 0, new ItemStack(IC2Registries.REACTOR_URANIUM_SIMPLE.get()));
        reactor.setItemAt(1, 0, new ItemStack(IC2Registries.REACTOR_REFLECTOR.get()));
        Host.get().tick(20);
        // With a reflector beside it the single cell gives twice its lone figures, 2.0 and 8
        // against 1.0 and 4, and the reflector takes 1 damage.
        assertEquals(2.0F, reactor.getReactorEnergyOutput());
        assertEquals(8, reactor.getHeat());
        assertEquals(1, ((sviluppatore.ic2.core.item.GradualStack) IC2Registries.REACTOR_REFLECTOR.get()).getCustomDamage(reactor.getItemAt(1, 0)));
        Host.get().level.m_7731_(pos.m_122024_(), AIR, Block.UPDATE_ALL);
    }

    @Test
    void overheatedReactorExplodesWithItsChambers() {
        // 1000 blocks from the other tests, so the blast stays clear of their blocks.
        BlockPos pos = new BlockPos(61000, 64, 0);
        ReactorBE reactor = reactor(pos);
        Host.place(pos.m_122029_(), new ItemStack(IC2Registries.REACTOR_CHAMBER_ITEM.get()));
        ModLoader host = reset();
        host.level.m_7731_(pos.m_122024_(), LEVER.m_49966_(), Block.UPDATE_ALL);
        reactor.setItemAt(0, 0, new ItemStack(IC2Registries.REACTOR_URANIUM_QUAD.get()));
        // One short of the maximum, so the quad cell's heat over the next ticks takes it past the
        // limit.
        reactor.setHeat(reactor.getMaxHeat() - 1);
        host.tick(20);
        assertTrue(host.level.m_8055_(pos).m_60795_());
        assertTrue(host.level.m_8055_(pos.m_122029_()).m_60795_());
        assertTrue(host.level.m_8055_(pos.m_7495_()).m_60795_(), "the blast took the ground");
    }

    @Test
    void chambersNeedOneReactorAndLosingOneDropsTheOuterColumn() {
        BlockPos pos = new BlockPos(60070, 64, 0);
        ReactorBE reactor = reactor(pos);
        ReactorBE other = reactor(pos.m_7918_(2, 0, 0));
        ModLoader host = reset();
        // Between two reactors no chamber can stand.
        Host.place(pos.m_122029_(), new ItemStack(IC2Registries.REACTOR_CHAMBER_ITEM.get()));
        assertFalse(host.level.m_8055_(pos.m_122029_()).m_60713_(IC2Registries.REACTOR_CHAMBER.get()));
        // The refused chamber leaves the other reactor at the lone size 3.
        assertEquals(3, other.getReactorSize());

        Host.place(pos.m_122012_(), new ItemStack(IC2Registries.REACTOR_CHAMBER_ITEM.get()));
        reset();
        assertEquals(4, reactor.getReactorSize());
        // Column 3 exists only at size 4, so this store sits in the outer column.
        reactor.setItemAt(3, 0, new ItemStack(IC2Registries.REACTOR_HEAT_STORE.get()));
        // Depleted cells may stay but are not taken in.
        ItemStack depleted = new ItemStack(IC2Registries.REACTOR_URANIUM_SIMPLE_DEPLETED.get());
        assertEquals(1, reactor.getInventory().insertItem(1, depleted, false).m_41613_());

        // Breaking the chamber shrinks the reactor back to 3, and the store from column 3 comes
        // out as one item entity near the reactor.
        host.breakBlock(pos.m_122012_());
        host.tick(20);
        assertEquals(3, reactor.getReactorSize());
        assertEquals(1, ExplosivesTest.near(net.minecraft.world.entity.item.ItemEntity.class, pos).stream()
                .filter(e -> e.m_32055_().m_150930_(IC2Registries.REACTOR_HEAT_STORE.get())).count());
    }
}
