/*
 * Exercises the hand-held gadgets: mining laser, plasma launcher and its particle, obscurator,
 * painters, wrenches, cable cutter, sprayer with a foam pack, and the debug tool. Each test places
 * blocks through the stone helper or Host.place at its own x offset inside Kit's region, so tests
 * do not overlap. The test puts a stack in the shared player's hand, drives host().use or useOn,
 * and ticks the host where a projectile or shot needs time to land. Energy is checked before and
 * after each action through Kit.energy. Key presses such as the wrench alt key or the mode switch
 * go through IC2Network send calls, and Kit.tidy resets those keys after every test.
 */
package sviluppatore.ic2.items;

import static org.junit.jupiter.api.Assertions.*;
import static sviluppatore.ic2.items.Kit.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.FoamWallBE;
import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.block.wiring.CableType;
import sviluppatore.ic2.core.block.wiring.LVTransformerBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.tool.Debug;
import sviluppatore.ic2.core.item.tool.MiningLaser;
import sviluppatore.ic2.core.item.tool.MiningLaserMode;
import sviluppatore.ic2.core.item.tool.PlasmaParticle;
import sviluppatore.ic2.core.network.IC2Network;

/** Mining laser, plasma launcher, obscurator, painter, wrenches, cable cutter, sprayer (+CF pack), debug tool. */
class GadgetsTest {
    /**
     * Runs after each test so the shared player's inventory, effects and key states do not carry
     * over into the next test.
     */
    @AfterEach
    void tidy() {
        Kit.tidy();
    }

    /**
     * Sets stone at the offset position and returns it, so a test can place a target and keep its
     * position in one line.
     */
    static BlockPos stone(int dx, int y, int z) {
        BlockPos pos = pos(dx, y, z);
        host().level.m_7731_(pos, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        return pos;
    }

    @Test
    void miningLaserBoresThroughTheBlocksAheadForOneShotOfEnergy() {
        ServerPlayer player = player(X + 400, 0);
        player.m_146926_(90); // straight down
        BlockPos a = stone(400, 63, 0), b = stone(400, 62, 0);
        ItemStack laser = charged(IC2Registries.MINING_LASER, 2000);
        player.m_21008_(InteractionHand.MAIN_HAND, laser);
        // Firing straight down costs 1250 of the 2000, leaving 750, and the ticks below give the
        // shot time to clear both stones under the player.
        host().use();
        assertEquals(750, energy(laser));
        host().tick(5);
        assertTrue(host().level.m_8055_(a).m_60795_());
        assertTrue(host().level.m_8055_(b).m_60795_());
        // 750 is below the 1250 a mining shot costs, so this use spends nothing.
        host().use(); // 750 is less than one mining shot
        assertEquals(750, energy(laser));

        // Low focus (100 FE) breaks one block only.
        ((MiningLaser) laser.m_41720_()).toggleMode(laser);
        assertEquals(MiningLaserMode.LOW_FOCUS, ((MiningLaser) laser.m_41720_()).getMode(laser));
        stone(400, 63, 0);
        stone(400, 62, 0);
        host().use();
        host().tick(5);
        // 750 - 100 = 650: one low-focus shot, and only the upper stone a is gone while b stays.
        assertEquals(650, energy(laser));
        assertTrue(host().level.m_8055_(a).m_60795_());
        assertFalse(host().level.m_8055_(b).m_60795_());
    }

    @Test
    void plasmaLauncherBlastsTheFirstBlockInItsPath() {
        ServerPlayer player = player(X + 500, 0);
        player.m_146922_(-90); // facing +x
        BlockPos target = stone(530, 65, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, charged(IC2Registries.PLASMA_LAUNCHER, 40_000));
        // The launcher fires along +x toward the stone 30 blocks ahead.
        host().use();
        // The player is moved before ticking so the blast does not reach them; Kit.tidy throws if
        // the shared player dies.
        player.m_6034_(X + 500.5, 64, 400.5); // out of the blast
        host().tick(10);
        assertTrue(host().level.m_8055_(target).m_60795_());
    }

    @Test
    void plasmaLauncherPaysForEachShotAndCannotFireWithoutCharge() {
        ServerPlayer player = player(X + 500, 1000);
        player.m_146922_(-90); // facing +x
        BlockPos target = stone(530, 65, 1000);
        ItemStack launcher = charged(IC2Registries.PLASMA_LAUNCHER, 150);
        player.m_21008_(InteractionHand.MAIN_HAND, launcher);
        host().use();
        // 150 - 100 = 50, so a shot costs 100, and the second use with only 50 left fires nothing.
        assertEquals(50, energy(launcher));
        host().use(); // 50 is less than a shot
        assertEquals(50, energy(launcher));
        player.m_6034_(X + 500.5, 64, 1400.5); // out of the blast
        host().tick(10);
        assertTrue(host().level.m_8055_(target).m_60795_());
    }

    @Test
    void plasmaSetsFireOnTheStruckFaceOfAFlammableBlock() {
        BlockPos plank = pos(800, 65, 1);
        host().level.m_7731_(plank, Blocks.f_50705_.m_49966_(), Block.UPDATE_ALL);
        BlockPos behind = stone(800, 65, 2);
        // The particle is built directly and ticked once by hand rather than fired, so a single
        // step at speed 8 along x decides what it strikes.
        PlasmaParticle plasma = new PlasmaParticle(IC2Registries.PLASMA_PARTICLE_ENTITY.get(), host().level);
        plasma.m_6034_(X + 796.5, 65.5, 0.5);
        plasma.m_20256_(new Vec3(8.0D, 0.0D, 0.0D));
        plasma.m_8119_();
        plasma.m_146870_();
        // The stone behind the plank must still be there after the strike, and the block next to
        // the plank is read to check what the strike left on that face.
        assertEquals(Blocks.f_50069_, host().level.m_8055_(behind).m_60734_());
        assertEquals(Blocks.f_50083_, host().level.m_8055_(plank.m_122012_()).m_60734_());
    }

    @Test
    void obscuratorCopiesALookOntoAFoamWall() {
        ServerPlayer player = player(X + 600, 0);
        BlockPos source = stone(600, 64, 2);
        BlockPos wall = pos(602, 64, 2);
        host().level.m_7731_(wall, IC2Registries.CONSTRUCTION_FOAM_WALL.get().m_49966_(), Block.UPDATE_ALL);
        ItemStack obscurator = charged(IC2Registries.OBSCURATOR, 30_000);
        player.m_21008_(InteractionHand.MAIN_HAND, obscurator);
        // The flag set by m_20260_ is cleared in finally so that a failed scan cannot leave it set
        // for the later uses or tests.
        player.m_20260_(true);
        try {
            host().useOn(source, Direction.NORTH);
        } finally {
            player.m_20260_(false);
        }
        int afterScan = energy(obscurator);
        assertEquals(10_000, afterScan); // a scan costs 20 000
        host().useOn(wall, Direction.NORTH);
        // Applying the scanned look to the foam wall costs 5,000 on top of the scan.
        assertEquals(afterScan - 5_000, energy(obscurator));
        assertTrue(host().level.m_7702_(wall) instanceof FoamWallBE);
        host().useOn(source, Direction.NORTH); // plain stone cannot be retextured: nothing paid
        assertEquals(afterScan - 5_000, energy(obscurator));
    }

    @Test
    void painterRecoloursWoolAndSheepAndRunsDry() {
        ServerPlayer player = player(X + 700, 0);
        BlockPos wool = pos(700, 64, 2);
        host().level.m_7731_(wool, Blocks.f_50041_.m_49966_(), Block.UPDATE_ALL);
        ItemStack red = stack(IC2Registries.PAINTER_RED);
        player.m_21008_(InteractionHand.MAIN_HAND, red);
        host().useOn(wool, Direction.UP);
        assertEquals(Blocks.f_50108_, host().level.m_8055_(wool).m_60734_());
        // Each successful use raises the value read by m_41773_ by one: 1 after the wool, 2 after
        // the sheep.
        assertEquals(1, red.m_41773_());

        Sheep sheep = new Sheep(null, host().level);
        // The sheep is never added to the level; the item's entity interaction is called directly
        // to recolour it.
        red.m_41720_().m_6880_(red, player, sheep, InteractionHand.MAIN_HAND);
        assertEquals(DyeColor.RED, sheep.m_29874_());
        assertEquals(2, red.m_41773_());

        // The last use leaves a blank painter in the hand.
        red.m_41721_(31);
        host().level.m_7731_(wool, Blocks.f_50041_.m_49966_(), Block.UPDATE_ALL);
        host().useOn(wool, Direction.UP);
        assertEquals(IC2Registries.PAINTER.get(), player.m_21205_().m_41720_());
    }

    @Test
    void wrenchTurnsATransformerAndRemovesAMachine() {
        ServerPlayer player = player(X + 800, 0);
        BlockPos pos = pos(800, 64, 2), machine = pos(803, 64, 2);
        // Host.place returns the block entity it created, so the test can read the transformer's
        // facing directly.
        LVTransformerBE transformer = sviluppatore.ic2.Host.place(pos, stack(IC2Registries.LV_TRANSFORMER_ITEM));
        sviluppatore.ic2.Host.place(machine, stack(IC2Registries.MACERATOR_ITEM));
        ItemStack wrench = stack(IC2Registries.WRENCH);
        player.m_21008_(InteractionHand.MAIN_HAND, wrench);
        host().useOn(pos, Direction.EAST);
        assertEquals(Direction.EAST.m_122411_(), transformer.getFacing());
        // One turn raises the wrench's m_41773_ value to 1; removing a block below raises it
        // again, to 2.
        assertEquals(1, wrench.m_41773_());

        // With the alt key held the wrench takes the block off instead of turning it.
        IC2Network.sendWrenchAltKeyState(true);
        // The alt-key state is reset in finally so it cannot leak into the next use even when the
        // call throws.
        try {
            host().useOn(pos, Direction.WEST);
        } finally {
            IC2Network.sendWrenchAltKeyState(false);
        }
        assertTrue(host().level.m_8055_(pos).m_60795_());
        assertEquals(2, wrench.m_41773_());
        // The facing clicked is EAST, yet the macerator is removed rather than turned.
        host().useOn(machine, Direction.EAST); // a macerator cannot be turned: it is removed
        assertTrue(host().level.m_8055_(machine).m_60795_());
    }

    @Test
    void electricWrenchPaysEnergyAndMoreInLosslessMode() {
        ServerPlayer player = player(X + 810, 0);
        BlockPos pos = pos(810, 64, 2);
        LVTransformerBE transformer = sviluppatore.ic2.Host.place(pos, stack(IC2Registries.LV_TRANSFORMER_ITEM));
        ItemStack wrench = charged(IC2Registries.ELECTRIC_WRENCH, 1_150);
        player.m_21008_(InteractionHand.MAIN_HAND, wrench);
        host().useOn(pos, Direction.WEST);
        assertEquals(Direction.WEST.m_122411_(), transformer.getFacing());
        // 1,150 - 1,050 = 100 for a normal turn, paid from energy while m_41773_ stays 0.
        assertEquals(1_050, energy(wrench));
        assertEquals(0, wrench.m_41773_());
        IC2Network.sendElectricToolModeSwitch(InteractionHand.MAIN_HAND); // lossless on
        host().useOn(pos, Direction.SOUTH);
        // A lossless turn costs 1,000 (1,050 - 1,000 = 50), and the remaining 50 cannot pay for
        // another, so the facing stays SOUTH.
        assertEquals(50, energy(wrench));
        host().useOn(pos, Direction.NORTH); // 50 is not enough for a lossless turn
        assertEquals(Direction.SOUTH.m_122411_(), transformer.getFacing());
    }

    @Test
    void cableCutterStripsOneLayerOfInsulation() {
        ServerPlayer player = player(X + 900, 0);
        BlockPos pos = pos(900, 64, 2);
        CableBE cable = sviluppatore.ic2.Host.place(pos, stack(IC2Registries.CABLE_ITEM));
        assertEquals(CableType.INSULATED_COPPER, cable.getCableType());
        ItemStack cutter = stack(IC2Registries.CUTTER);
        player.m_21008_(InteractionHand.MAIN_HAND, cutter);
        var state = host().level.m_8055_(pos);
        // The block's own m_6256_ is called with the player, standing in for a left click without
        // going through block breaking.
        state.m_60734_().m_6256_(state, host().level, pos, player); // left click
        assertEquals(CableType.COPPER, cable.getCableType());
        assertEquals(1, cutter.m_41773_());
        // A bare copper cable has no insulation left, so the cutter neither changes it nor takes
        // wear.
        state.m_60734_().m_6256_(state, host().level, pos, player); // bare copper: nothing to cut
        assertEquals(1, cutter.m_41773_());
    }

    @Test
    void sprayerFoamsAnAreaFromTheWornPackAndCfPackTakesOnlyFoam() {
        ServerPlayer player = player(X + 1000, 0);
        BlockPos floor = stone(1000, 63, 4);
        ItemStack pack = stack(IC2Registries.CF_PACK);
        IFluidHandler tank = pack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElseThrow();
        // Water is refused outright (0 of 500 filled), while all 300 of construction foam is
        // accepted.
        assertEquals(0, tank.fill(new FluidStack(net.minecraft.world.level.material.Fluids.f_76193_, 500), IFluidHandler.FluidAction.EXECUTE));
        assertEquals(300, tank.fill(new FluidStack(IC2Registries.CONSTRUCTION_FOAM_SOURCE.get(), 300), IFluidHandler.FluidAction.EXECUTE));
        player.m_8061_(EquipmentSlot.CHEST, pack);
        player.m_21008_(InteractionHand.MAIN_HAND, stack(IC2Registries.SPRAYER));
        // Using the sprayer on the floor's top face draws from the worn pack, not from the sprayer
        // stack.
        host().useOn(floor, Direction.UP);
        java.util.List<BlockPos> area = new java.util.ArrayList<>();
        // The checked area is the 5 by 5 square one block above the floor, centred on it, 25
        // positions in all.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) area.add(floor.m_7918_(dx, 1, dz));
        long foamed = area.stream().filter(p -> host().level.m_8055_(p).m_60713_(IC2Registries.WET_CONSTRUCTION_FOAM.get())).count();
        // 300 mB in the tank at 100 mB a block gives exactly 3 foamed blocks, and the tank ends
        // empty.
        assertEquals(3, foamed); // 100 mB a block
        assertEquals(0, tank.getFluidInTank(0).getAmount());
        // Every one of the 25 positions is overwritten afterwards, so foam from this test is not
        // left in the region.
        area.forEach(p -> host().level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3));
    }

    @Test
    void debugToolModeCyclesByKeyPacket() {
        ServerPlayer player = player(X + 1100, 0);
        ItemStack debug = stack(IC2Registries.DEBUG_ITEM);
        player.m_21008_(InteractionHand.MAIN_HAND, debug);
        Debug item = (Debug) debug.m_41720_();
        assertEquals(Debug.Mode.BLOCK, item.getMode(debug));
        IC2Network.sendElectricToolModeSwitch(InteractionHand.MAIN_HAND);
        assertEquals(Debug.Mode.BLOCK_ENTITY, item.getMode(debug));
        // From BLOCK_ENTITY, two more switches bring the mode back to BLOCK, so the cycle passes
        // through exactly one further mode.
        IC2Network.sendElectricToolModeSwitch(InteractionHand.MAIN_HAND);
        IC2Network.sendElectricToolModeSwitch(InteractionHand.MAIN_HAND);
        assertEquals(Debug.Mode.BLOCK, item.getMode(debug));
        // In BLOCK mode, using the tool on a plain stone must still report SUCCESS.
        assertEquals(net.minecraft.world.InteractionResult.SUCCESS, host().useOn(stone(1100, 64, 2), Direction.UP));
    }

    @Test
    void painterColoursACableThroughThePaintEvent() {
        ServerPlayer player = player(X + 710, 0);
        BlockPos pos = pos(710, 64, 2);
        CableBE cable = sviluppatore.ic2.Host.place(pos, stack(IC2Registries.CABLE_ITEM));
        ItemStack blue = stack(IC2Registries.PAINTER_BLUE);
        player.m_21008_(InteractionHand.MAIN_HAND, blue);
        host().useOn(pos, Direction.UP);
        // The paint is applied through the paint event, and a second coat of the same colour adds
        // no wear.
        assertEquals(4, cable.getCableColor());
        assertEquals(1, blue.m_41773_());
        host().useOn(pos, Direction.UP); // already blue: no wear
        assertEquals(1, blue.m_41773_());
    }

    @Test
    void horizontalMiningLaserFiresOnlyAtBlocksNearEyeLevel() {
        ServerPlayer player = player(X + 450, 0);
        player.m_146922_(-90);
        ItemStack laser = charged(IC2Registries.MINING_LASER, 10_000);
        MiningLaser item = (MiningLaser) laser.m_41720_();
        while (item.getMode(laser) != MiningLaserMode.HORIZONTAL) item.toggleMode(laser);
        player.m_21008_(InteractionHand.MAIN_HAND, laser);
        host().use(); // horizontal mode never fires into the air
        assertEquals(10_000, energy(laser));
        BlockPos low = stone(452, 62, 0);
        // The stone at y 62 lies too far below the eye for horizontal mode, so no energy is spent.
        host().useOn(low, Direction.WEST); // too far below the eye
        assertEquals(10_000, energy(laser));
        BlockPos level = stone(452, 65, 0), behind = stone(453, 65, 0);
        host().useOn(level, Direction.WEST);
        // A horizontal shot at the eye-level stone costs 3,000 (10,000 - 7,000), and after five
        // ticks both it and the stone behind it are gone.
        assertEquals(7_000, energy(laser));
        host().tick(5);
        assertTrue(host().level.m_8055_(level).m_60795_());
        assertTrue(host().level.m_8055_(behind).m_60795_());
    }
}
