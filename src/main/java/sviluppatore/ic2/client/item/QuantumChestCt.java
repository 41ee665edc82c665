/*
 * At the START of each client tick, gathers four input flags and stores them on the client through
 * QuantumChest.setKeyState. It sends them to the server only when they or the player object
 * change. While a QuantumChest in the chest slot reports an active jetpack, it keeps a looping
 * jetpack sound playing. Static lastPlayer, lastKeyState and loopSound carry state between ticks
 * and are cleared when no player exists; the boost key comes from QuantumBootsCt and the mode
 * switch key from PainterCt.
 */
package sviluppatore.ic2.client.item;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.armor.QuantumChest;
import sviluppatore.ic2.core.network.IC2Network;

@Mod.EventBusSubscriber(modid = "ic2", value = Dist.CLIENT)
public class QuantumChestCt {

    /**
     * Four separate bits, so keyState ranges from 0 to 15; for example, forward and boost held
     * give 1 | 4 = 5.
     */
    private static final int FORWARD_KEY_MASK = 1;
    private static final int JUMP_KEY_MASK = 2;
    private static final int BOOST_KEY_MASK = 4;
    private static final int MODE_SWITCH_KEY_MASK = 8;

    protected static LocalPlayer lastPlayer = null;
    /**
     * -1 lies outside 0 to 15, so the first tick with a player after a reset always sends.
     */
    protected static int lastKeyState = -1;
    protected static JetpackLoopSound loopSound;

    protected QuantumChestCt() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Stops any sound and resets change tracking so the next player object always triggers a
        // send.
        if (player == null) {
            stopLoopSound(minecraft);
            lastPlayer = null;
            lastKeyState = -1;
            return;
        }

        boolean forwardKeyDown = false;
        boolean jumpKeyDown = false;
        boolean boostKeyDown = false;
        boolean modeSwitchKeyDown = false;

        int keyState = 0;
        // While f_91080_ is non-null every flag stays false, so held keys are reported as
        // released.
        if (minecraft.f_91080_ == null) {
            forwardKeyDown = minecraft.f_91066_.f_92085_.m_90857_();
            jumpKeyDown = minecraft.f_91066_.f_92089_.m_90857_();
            boostKeyDown = QuantumBootsCt.BOOST_KEY.get().m_90857_();
            modeSwitchKeyDown = PainterCt.MODE_SWITCH.get().m_90857_();

            if (forwardKeyDown) {
                keyState |= FORWARD_KEY_MASK;
            }
            if (jumpKeyDown) {
                keyState |= JUMP_KEY_MASK;
            }
            if (boostKeyDown) {
                keyState |= BOOST_KEY_MASK;
            }
            if (modeSwitchKeyDown) {
                keyState |= MODE_SWITCH_KEY_MASK;
            }
        }

        // Runs on every tick whether or not the network send below follows.
        QuantumChest.setKeyState(player, forwardKeyDown, jumpKeyDown, boostKeyDown, modeSwitchKeyDown);

        // Only send the key state to the server when it changed
        if (player != lastPlayer || keyState != lastKeyState) {
            IC2Network.sendQuantumChestplateKeyState(forwardKeyDown, jumpKeyDown, boostKeyDown, modeSwitchKeyDown);
            lastPlayer = player;
            lastKeyState = keyState;
        }

        ItemStack chestStack = player.m_6844_(EquipmentSlot.CHEST);
        // Only a QuantumChest counts; any other chest item, or an empty slot, stops the sound
        // below.
        boolean jetpackUsed = chestStack.m_41720_() instanceof QuantumChest chestplate && chestplate.isClientJetpackActive(chestStack, player);
        if (jetpackUsed) {
            // For a living player, restarts when there is no sound, the old one reports m_7801_,
            // or it was made for a different player instance.
            if (player.m_6084_() && (loopSound == null || loopSound.m_7801_() || !loopSound.isFor(player))) {
                // Stops the old instance before queuing the new one so only one loop plays.
                stopLoopSound(minecraft);
                loopSound = new JetpackLoopSound(player);
                minecraft.m_91106_().m_120367_(loopSound);
            }
        } else {
            // While the jetpack is active but the player is not m_6084_, this branch is not
            // reached and the sound is left to stop itself in m_7788_.
            stopLoopSound(minecraft);
        }
    }

    /**
     * Does nothing when no sound is tracked; otherwise stops it through the sound manager and
     * drops the reference so the next active tick starts a fresh one.
     */
    public static void stopLoopSound(Minecraft minecraft) {
        if (loopSound != null) {
            minecraft.m_91106_().m_120399_(loopSound);
            loopSound = null;
        }
    }

    /**
     * Bound to one LocalPlayer by reference; onClientTick uses isFor to decide whether the current
     * player object still owns this sound.
     */
    public static class JetpackLoopSound extends AbstractTickableSoundInstance {

        protected LocalPlayer player;

        public JetpackLoopSound(LocalPlayer player) {
            super(IC2Registries.JETPACK_LOOP_SOUND.get(), SoundSource.PLAYERS, player.m_217043_());
            this.player = player;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0f;
            this.f_119574_ = 1.0f;
            this.f_119582_ = false;
            this.updatePosition();
        }

        public boolean isFor(LocalPlayer player) {
            return this.player == player;
        }

        public LocalPlayer getPlayer() {
            return this.player;
        }

        public void stopSound() {
            this.m_119609_();
        }

        @Override
        public void m_7788_() {
            // Checked on every sound tick; once the player is m_213877_ or not m_6084_ the sound
            // stops via m_119609_ without moving.
            if (this.player.m_213877_() || !this.player.m_6084_()) {
                this.m_119609_();
                return;
            }
            this.updatePosition();
        }

        /**
         * Copies the player's m_20185_, m_20186_ and m_20189_ into the sound each tick, and once
         * from the constructor so it starts at the player.
         */
        protected void updatePosition() {
            this.f_119575_ = this.player.m_20185_();
            this.f_119576_ = this.player.m_20186_();
            this.f_119577_ = this.player.m_20189_();
        }
    }
}
