/*
 * Checks the looping client sounds for a working machine, a held chainsaw and a flying jetpack.
 * Each test changes world or player state, advances ticks, and then checks the sound object kept
 * by the client code: whether it is still the same instance and whether the sound engine reports
 * it as active. Tests that change the client player or the held and worn items restore them in
 * finally blocks, so later tests start with empty hands and a live player.
 */
package sviluppatore.ic2.client.item;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.client.Cl;
import sviluppatore.ic2.client.block.MechanismSoundsCt;
import sviluppatore.ic2.core.block.machine.MaceratorBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.armor.ElectricJetpack;

/** Machine sounds, player sounds (chainsaw, jetpack). */
class SoundsTest {
    static boolean playing(Object sound) {
        // A null sound counts as silent, so a field that was never set or was cleared can be
        // passed in.
        return sound != null && Minecraft.m_91087_().m_91106_().m_120403_((net.minecraft.client.resources.sounds.SoundInstance) sound);
    }

    static void shift(ModLoader h, ItemStack stack) {
        // Puts the stack at index 9 and quick-moves it with click arguments 0, 0 so it goes into
        // the open machine menu.
        h.player.m_150109_().m_6836_(9, stack);
        h.click(0, 0, ClickType.QUICK_MOVE);
    }

    @Test
    void maceratorLoopPlaysOnTheClientWhileItWorksAndEndsWhenBroken() {
        ModLoader h = Cl.h();
        MaceratorBE macerator = Cl.place(30, new ItemStack(IC2Registries.MACERATOR_ITEM.get()));
        Cl.open(macerator);
        // The dust and the two ingots together let the macerator start working during the ticks
        // that follow.
        shift(h, new ItemStack(IC2Registries.ENERGIUM_DUST.get()));
        shift(h, new ItemStack(IC2Registries.COPPER_INGOT.get(), 2));
        h.tick(5);
        BlockEntity shown = h.clientLevel.m_7702_(macerator.m_58899_());
        // The client level holds its own copy of the block entity, and the loop is keyed by that
        // copy.
        assertNotSame(macerator, shown);
        var loop = MechanismSoundsCt.MECHANISM_SOUNDS.get(shown);
        assertTrue(playing(loop));
        assertFalse(MechanismSoundsCt.MECHANISM_SOUNDS.containsKey(macerator)); // nothing plays for the server copy
        h.player.m_6915_();
        // Breaking the block must stop the loop and remove its map entry within one tick.
        h.breakBlock(macerator.m_58899_());
        h.tick(1);
        assertFalse(playing(loop));
        assertFalse(MechanismSoundsCt.MECHANISM_SOUNDS.containsKey(shown));
    }

    @Test
    void chainsawLoopFollowsTheHeldItem() {
        ModLoader h = Cl.h();
        var client = h.client.f_91074_;
        client.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.CHAINSAW.get()));
        try {
            h.tick(1);
            var loop = ToolSoundsCt.chainsawLoopSound;
            assertTrue(playing(loop));
            h.tick(1);
            assertSame(loop, ToolSoundsCt.chainsawLoopSound); // kept, not stacked
            // Emptying the hand stops the loop and clears the field on the next tick.
            client.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            h.tick(1);
            assertFalse(playing(loop));
            assertNull(ToolSoundsCt.chainsawLoopSound);
        } finally {
            client.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        }
    }

    @Test
    void chainsawLoopIsNotRestartedEveryTickForADeadPlayer() {
        ModLoader h = Cl.h();
        // A separate local player with the same profile holds the chainsaw and is set as the
        // client player.
        LocalPlayer alive = h.client.f_91074_, dying = new LocalPlayer(h.clientLevel, alive.m_36316_());
        dying.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.CHAINSAW.get()));
        h.client.f_91074_ = dying;
        try {
            h.tick(1);
            var loop = ToolSoundsCt.chainsawLoopSound;
            assertTrue(playing(loop));
            // Once that player is marked removed, the loop stops and stays the same instance over
            // three ticks rather than being recreated each tick.
            dying.m_146870_();
            h.tick(3);
            assertSame(loop, ToolSoundsCt.chainsawLoopSound);
            assertFalse(playing(loop));
        } finally {
            h.client.f_91074_ = alive;
            // One tick with the live player back lets the chainsaw state settle before other
            // tests.
            h.tick(1);
        }
    }

    @Test
    void jetpackLoopPlaysWhileJumpIsHeldAndTheKeyReachesTheServer() {
        ModLoader h = Cl.h();
        var client = h.client.f_91074_;
        h.client.m_91152_(null); // keys count only with no screen open
        ItemStack jetpack = new ItemStack(IC2Registries.ELECTRIC_JETPACK.get());
        // A charge of 30 000 lets the jetpack run; the loop stays off until jump is held.
        jetpack.m_41784_().m_128347_("charge", 30_000);
        client.m_8061_(EquipmentSlot.CHEST, jetpack);
        try {
            h.tick(1);
            assertNull(JetpackCt.loopSound);
            // Holding jump starts the loop on the next tick, and the server player sees the key as
            // down.
            h.client.f_91066_.f_92089_.m_7249_(true);
            h.tick(1);
            assertTrue(playing(JetpackCt.loopSound));
            assertTrue(ElectricJetpack.isJumpKeyDown(h.player));
            // An empty jetpack stays silent.
            jetpack.m_41784_().m_128347_("charge", 0);
            // With zero charge the loop is dropped on the next tick even though jump is still
            // held.
            h.tick(1);
            assertNull(JetpackCt.loopSound);
        } finally {
            // Releasing jump and removing the jetpack resets the state; one more tick sends the
            // released key, which the final check confirms.
            h.client.f_91066_.f_92089_.m_7249_(false);
            client.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
            h.tick(1);
        }
        assertFalse(ElectricJetpack.isJumpKeyDown(h.player));
    }
}
