/*
 * Tests of cable behaviour, built on EnergyNetTest's helpers: each test places storage blocks and
 * cables on its own z row near x 20010 in the shared Host level, charges a source and ticks until
 * an effect appears. A static Forge event listener records electric damage to the host player and
 * cancels it, but only while listening is set. A test must clear shocks before opening that window
 * and must close it afterwards.
 */
package sviluppatore.ic2.energy;

import static org.junit.jupiter.api.Assertions.*;
import static sviluppatore.ic2.energy.EnergyNetTest.*;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.ElectricDamage;
import sviluppatore.ic2.core.block.wiring.BatBoxBE;
import sviluppatore.ic2.core.block.wiring.CESUBE;
import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.block.wiring.CableType;
import sviluppatore.ic2.core.block.wiring.MFEBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.tool.Sprayer;

class CableTest {
    /** Electric hurts of the player while a test listens, recorded and cancelled so that the shared player keeps its health. */
    static final List<Float> shocks = new ArrayList<>();
    /**
     * The gate the listener checks; volatile, so a value set by a test is seen on whatever thread
     * fires the event.
     */
    static volatile boolean listening;

    static {
        // Called first so the Host exists before the listener is registered; its result is not
        // needed.
        Host.get();
        MinecraftForge.EVENT_BUS.addListener((LivingHurtEvent e) -> {
            // All three must hold: the window is open, the hurt entity is the shared host player,
            // and the damage source passes the check against ElectricDamage.ELECTRICITY. Any other
            // damage goes through unchanged.
            if (listening && e.getEntity() == Host.get().player && e.getSource().m_276093_(ElectricDamage.ELECTRICITY)) {
                shocks.add(e.getAmount());
                e.setCanceled(true);
            }
        });
    }

    @Test
    void bareCopperShocksAPlayerBesideIt() {
        // Yaw 90 faces both CESUs east, so the source's front points at the wire at 20011.
        ModLoader host = look(90);
        CESUBE source = Host.place(new BlockPos(20010, 64, 0), new ItemStack(IC2Registries.CESU_ITEM.get()));
        BlockPos wire = new BlockPos(20011, 64, 0);
        cable(wire, CableType.COPPER);
        CESUBE sink = Host.place(new BlockPos(20012, 64, 0), new ItemStack(IC2Registries.CESU_ITEM.get()));
        // The player is moved to stand directly over the bare wire, then put back at the saved
        // position before any assertion, so a failure does not leave it misplaced for later tests.
        var old = host.player.m_20182_();
        host.player.m_6034_(20011.5, 65, 0.5);
        shocks.clear();
        source.setStored(10000);
        listening = true;
        // tickUntil returns false after 200 ticks with no shock, and the assertion fails only
        // after the window is closed and the player moved back.
        boolean shocked = tickUntil(() -> !shocks.isEmpty());
        listening = false;
        host.player.m_6034_(old.f_82479_, old.f_82480_, old.f_82481_);
        assertTrue(shocked);
        // 128 per tick minus the 8 the bare copper absorbs, one point per 64 begun.
        assertEquals(2.0F, shocks.get(0));
        // The shock does not stop delivery: the sink still receives energy.
        assertTrue(sink.getStored() > 0);
    }

    @Test
    void tinCableBurnsAboveItsCapacity() {
        look(90);
        MFEBE source = Host.place(new BlockPos(20010, 64, 10), new ItemStack(IC2Registries.MFE_ITEM.get()));
        BlockPos wire = new BlockPos(20011, 64, 10);
        cable(wire, CableType.TIN);
        Host.place(new BlockPos(20012, 64, 10), new ItemStack(IC2Registries.MFE_ITEM.get()));
        source.setStored(100000);
        // Passes once the wire's position no longer holds a block, within 200 ticks of charging
        // the MFE.
        assertTrue(tickUntil(() -> Host.get().level.m_8055_(wire).m_60795_()));
    }

    @Test
    void detectorSignalsFlowAndPoweredSplitterCutsIt() {
        ModLoader host = look(90);
        BatBoxBE a = batBox(new BlockPos(20010, 64, 20));
        CableBE detector = cable(new BlockPos(20011, 64, 20), CableType.DETECTOR);
        BatBoxBE b = batBox(new BlockPos(20012, 64, 20));
        a.setStored(10000);
        assertTrue(tickUntil(detector::isActive));
        // Once the detector is active, the signal read at the block above it must be full
        // strength.
        assertEquals(15, host.level.m_277086_(new BlockPos(20011, 65, 20)));

        // A BatBox in mode 4 (emit while nearly empty) powers the splitter beside it.
        BatBoxBE c = batBox(new BlockPos(20010, 64, 30));
        CableBE splitter = cable(new BlockPos(20011, 64, 30), CableType.SPLITTER);
        BatBoxBE d = batBox(new BlockPos(20012, 64, 30));
        BatBoxBE emitter = batBox(new BlockPos(20011, 64, 31));
        // Four presses of cycleRedstoneMode from the starting mode reach the mode described above;
        // the wait ends once the emitter emits and the splitter reports inactive.
        for (int i = 0; i < 4; i++) emitter.cycleRedstoneMode(host.player);
        assertTrue(tickUntil(() -> emitter.isEmittingRedstone() && !splitter.isActive()));
        c.setStored(10000);
        // 30 ticks with c charged and the splitter powered; d must still be empty afterwards.
        idle(30);
        assertEquals(0, d.getStored());
        // A new Forge Energy neighbour makes the splitter refresh its links; powered, it stays out.
        BlockPos foreignPos = new BlockPos(20011, 64, 29);
        host.level.m_7731_(foreignPos, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host.level.m_151523_(new ForeignStorage(foreignPos));
        idle(40);
        assertEquals(0, d.getStored());
        // The foreign block entity is removed before the emitter is switched, so whatever later
        // reaches d comes from c.
        host.level.m_46747_(foreignPos);
        // Unpowered again, the splitter conducts.
        for (int i = 0; i < 3; i++) emitter.cycleRedstoneMode(host.player);
        assertTrue(tickUntil(() -> d.getStored() > 0));
        assertTrue(splitter.isActive());
    }

    @Test
    void paintCutAndFoamChangeTheCable() {
        ModLoader host = look(90);
        BlockPos pos = new BlockPos(20010, 64, 40);
        CableBE cable = cable(pos, CableType.INSULATED_COPPER);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.PAINTER_RED.get()));
        host.useOn(pos, Direction.UP);
        // The red painter sets colour 1.
        assertEquals(1, cable.getCableColor());

        ItemStack cutter = new ItemStack(IC2Registries.CUTTER.get());
        host.player.m_21008_(InteractionHand.MAIN_HAND, cutter);
        host.attack(pos, Direction.UP);
        assertEquals(CableType.COPPER, cable.getCableType());
        // One cut costs the cutter 1 point of damage; the second attack below leaves it at 1.
        assertEquals(1, cutter.m_41773_());
        // Bare copper has no insulation left to cut.
        host.attack(pos, Direction.UP);
        assertEquals(1, cutter.m_41773_());

        ItemStack sprayer = new ItemStack(IC2Registries.SPRAYER.get());
        ((Sprayer) sprayer.m_41720_()).toggleMode(sprayer);
        IFluidHandlerItem tank = sprayer.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElseThrow();
        tank.fill(new FluidStack(IC2Registries.CONSTRUCTION_FOAM_SOURCE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
        host.player.m_21008_(InteractionHand.MAIN_HAND, sprayer);
        host.useOn(pos, Direction.UP);
        assertEquals(CableBE.FOAM_STATE_WET, cable.getFoamState());
        // One use spends 100 of the 1000 units filled.
        assertEquals(900, tank.getFluidInTank(0).getAmount());
    }

    @Test
    void cablesOfTwoColoursDoNotJoin() {
        ModLoader host = look(90);
        BatBoxBE a = batBox(new BlockPos(20010, 64, 50));
        BlockPos w1 = new BlockPos(20011, 64, 50), w2 = new BlockPos(20012, 64, 50);
        cable(w1, CableType.INSULATED_COPPER);
        cable(w2, CableType.INSULATED_COPPER);
        BatBoxBE b = batBox(new BlockPos(20013, 64, 50));
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.PAINTER_RED.get()));
        host.useOn(w1, Direction.UP);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.PAINTER_GREEN.get()));
        host.useOn(w2, Direction.UP);
        a.setStored(10000);
        idle(30);
        // After 30 ticks b is still empty, because the red and green cables between a and b do not
        // link; repainting w2 red below joins them.
        assertEquals(0, b.getStored());
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.PAINTER_RED.get()));
        host.useOn(w2, Direction.UP);
        assertTrue(tickUntil(() -> b.getStored() > 0));
    }
}
