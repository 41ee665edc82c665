/*
 * Checks placed world blocks by driving a player through uses and attacks. Sprayed construction
 * foam is hardened by an item, painted, and retextured through a posted RetextureEvent. Scaffolds
 * grow upward when hit with more scaffolds and are reinforced by a use. A charged iron fence lifts
 * a climbing walker, and an uncharged one slows a sneaking fall. A rubber sheet bounces a falling
 * walker when held on both sides and tears when held on one. Each test starts from
 * ReactorTest.reset at its own x.
 */
package sviluppatore.ic2.world;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.FoamWallBE;
import sviluppatore.ic2.core.block.FoamWallBlock;
import sviluppatore.ic2.core.block.IronFenceBlock;
import sviluppatore.ic2.core.block.RubberSheetBlock;
import sviluppatore.ic2.core.block.ScaffoldBlock;
import sviluppatore.ic2.core.event.RetextureEvent;
import sviluppatore.ic2.core.init.IC2Registries;

class BlocksTest {
    static BlockState at(BlockPos pos) {
        return Host.get().level.m_8055_(pos);
    }

    @Test
    void sprayedFoamHardensWithSandAndTakesPaintAndTexture() {
        ModLoader host = ReactorTest.reset();
        BlockPos ground = new BlockPos(60600, 64, 0);
        host.level.m_7731_(ground, Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        ItemStack sprayer = new ItemStack(IC2Registries.SPRAYER.get());
        // Fills the sprayer with 1000 of foam through its item fluid handler. resolve().get()
        // throws if the sprayer has no such capability.
        sprayer.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().get()
                .fill(new FluidStack(IC2Registries.CONSTRUCTION_FOAM_SOURCE.get(), 1000), IFluidHandler.FluidAction.EXECUTE);
        host.player.m_21008_(InteractionHand.MAIN_HAND, sprayer);
        // Using the sprayer on the top face of the ground is expected to put wet foam in the cell
        // above.
        host.useOn(ground, Direction.UP);
        BlockPos pos = ground.m_7494_();
        assertTrue(at(pos).m_60713_(IC2Registries.WET_CONSTRUCTION_FOAM.get()));

        // Two of the item are held so the count check can show exactly one was spent on hardening.
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_41830_, 2));
        host.useOn(pos, Direction.UP);
        assertTrue(at(pos).m_60713_(IC2Registries.CONSTRUCTION_FOAM_WALL.get()));
        assertEquals(1, host.player.m_21205_().m_41613_());

        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.PAINTER_RED.get()));
        host.useOn(pos, Direction.UP);
        assertEquals(DyeColor.RED, at(pos).m_61143_(FoamWallBlock.COLOR));

        // Asks for the UP face of the given state to show on the wall's NORTH side. The wall keeps
        // both the state and the side, which are read back below.
        RetextureEvent event = new RetextureEvent(host.level, pos, Direction.NORTH, Blocks.f_50705_.m_49966_(), Direction.UP);
        MinecraftForge.EVENT_BUS.post(event);
        assertTrue(event.isApplied());
        FoamWallBE wall = (FoamWallBE) host.level.m_7702_(pos);
        assertEquals(Blocks.f_50705_.m_49966_(), wall.getReferencedState(Direction.NORTH));
        assertEquals(Direction.UP, wall.getReferencedSide(Direction.NORTH));
        ReactorTest.reset();
    }

    @Test
    void scaffoldsGrowByHittingAndAreReinforcedOnASupport() {
        ModLoader host = ReactorTest.reset();
        BlockPos pos = new BlockPos(60610, 64, 0);
        Host.place(pos, new ItemStack(IC2Registries.SCAFFOLD.get().m_5456_()));
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.SCAFFOLD.get().m_5456_(), 3));
        // Attacking a scaffold with a scaffold stack in hand adds one on top and uses one of the
        // 3.
        host.attack(pos, Direction.NORTH);
        assertTrue(at(pos.m_7494_()).m_60713_(IC2Registries.SCAFFOLD.get()));
        assertEquals(2, host.player.m_21205_().m_41613_());

        // Using both items on the new scaffold sets STRENGTH to REINFORCED_STRENGTH and empties
        // the hand.
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42398_, 2));
        host.useOn(pos.m_7494_(), Direction.NORTH);
        assertEquals(ScaffoldBlock.REINFORCED_STRENGTH, at(pos.m_7494_()).m_61143_(ScaffoldBlock.STRENGTH));
        assertTrue(host.player.m_21205_().m_41619_());
        ReactorTest.reset();
    }

    @Test
    void magnetizedPoleLiftsPlayersAndSlowsASneakingFall() {
        ModLoader host = ReactorTest.reset();
        BlockPos pos = new BlockPos(60620, 64, 0);
        Host.place(pos, new ItemStack(IC2Registries.IRON_FENCE_ITEM.get()));
        // With CHARGE 2, one tick takes the walker's upward speed from 0.1 to 0.18025 and spends
        // one charge.
        host.level.m_7731_(pos, at(pos).m_61124_(IronFenceBlock.CHARGE, 2), Block.UPDATE_ALL);
        ServerPlayer climber = walker(pos, 0.1D);
        host.tick(1);
        assertEquals(0.18025D, climber.m_20184_().f_82480_, 1.0E-6D);
        assertEquals(1, at(pos).m_61143_(IronFenceBlock.CHARGE));

        host.level.m_7731_(pos, at(pos).m_61124_(IronFenceBlock.CHARGE, 0), Block.UPDATE_ALL);
        // The test name calls this a sneaking fall. With CHARGE 0, one tick slows −1.0 to −0.9.
        climber.m_20260_(true);
        climber.m_20334_(0.0D, -1.0D, 0.0D);
        host.tick(1);
        assertEquals(-0.9D, climber.m_20184_().f_82480_, 1.0E-6D);
        climber.m_146870_();
    }

    /** A second player in the level at the bottom of the cell pos, moving up or down at the speed given. */
    static ServerPlayer walker(BlockPos pos, double speed) {
        ModLoader host = Host.get();
        // A random UUID gives each walker its own identity, so more than one can join the level.
        ServerPlayer walker = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Walker"));
        walker.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        walker.m_20334_(0.0D, speed, 0.0D);
        host.level.m_7967_(walker);
        return walker;
    }

    @Test
    void rubberSheetBetweenBlocksBouncesAFallAndAnUnheldOneTears() {
        ModLoader host = ReactorTest.reset();
        BlockPos pos = new BlockPos(60630, 70, 0);
        host.level.m_7731_(pos.m_122024_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host.level.m_7731_(pos.m_122029_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        host.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.RUBBER_SHEET.get().m_5456_()));
        // Using the sheet on the EAST face of one placed block is expected to fill pos, the gap
        // between the two blocks.
        host.useOn(pos.m_122024_(), Direction.EAST);
        assertTrue(at(pos).m_60713_(IC2Registries.RUBBER_SHEET.get()));
        ServerPlayer jumper = walker(pos, -1.0D);
        // f_19789_ starts at 6 and is expected at 0 after the bounce, while vertical speed goes
        // from −1.0 to 0.8.
        jumper.f_19789_ = 6.0F;
        host.tick(1);
        assertEquals(0.8D, jumper.m_20184_().f_82480_, 1.0E-6D);
        assertEquals(0.0F, jumper.f_19789_);
        assertTrue(at(pos).m_61143_(RubberSheetBlock.SUPPORTED));

        // Held on one side only: the sheet tears under a falling player.
        BlockPos lone = pos.m_7918_(0, 0, 5);
        host.level.m_7731_(lone.m_122024_(), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        // Only one neighbour is placed, so the sheet is held on one side when the walker is moved
        // onto it.
        host.level.m_7731_(lone, IC2Registries.RUBBER_SHEET.get().m_49966_(), Block.UPDATE_ALL);
        jumper.m_6034_(lone.m_123341_() + 0.5D, lone.m_123342_(), lone.m_123343_() + 0.5D);
        host.tick(1);
        assertTrue(at(lone).m_60795_());
        jumper.m_146870_();
        ReactorTest.reset();
    }
}
