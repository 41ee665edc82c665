/*
 * Client-side screen and looping sound for the miner machine. During client setup a factory for
 * the miner menu is registered and handleMachineEvent is installed as the miner's client event
 * handler. That handler starts or stops one looping MinerOperationSound per miner and keeps it in
 * the shared SOUNDS map. stopSound and resumeSounds also use the map, and each sound drops itself
 * on tick once its miner no longer belongs to the current level. The screen draws a fixed
 * background, a centred title and a vertical progress gauge.
 */
package sviluppatore.ic2.client.gui;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.client.block.MechanismSoundsCt;
import sviluppatore.ic2.core.block.machine.MinerBE;
import sviluppatore.ic2.core.block.machine.MinerMu;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MinerScreen extends JeiScreen<MinerMu> {

    private static final ResourceLocation BACKGROUND =
            new ResourceLocation("ic2", "textures/gui/guiminer.png");

    private static final int TEXT_COLOR = 0x404040;

    /**
     * Keyed by identity, so two miners that compare equal still get separate entries; holds at
     * most one active sound per miner.
     */
    public static final Map<MinerBE, MinerOperationSound> SOUNDS = new IdentityHashMap<>();

    public MinerScreen(MinerMu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // These two sizes are reused as the blit width and height of the background at render
        // time.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration and handler installation to the main thread instead
        // of the parallel setup thread.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                    IC2Registries.MINER_MENU.get(),
                    (menu, playerInventory, title) -> new MinerScreen(menu, playerInventory, title));
            MinerBE.setClientEventHandler(MinerScreen::handleMachineEvent);
        });
    }

    // Event 0 starts the operation sound, event 1 stops it.
    public static void handleMachineEvent(MinerBE miner, int event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With sounds disabled every event just silences any sound already playing for this miner.
        if (!IC2Config.ALL_SOUNDS.get()) {
            stopSound(minecraft, miner);
            return;
        }
        if (event == 0) {
            // Stopping first keeps a repeated start event from leaving an older loop playing
            // beside the new one.
            stopSound(minecraft, miner);
            MinerOperationSound sound = new MinerOperationSound(miner);
            SOUNDS.put(miner, sound);
            minecraft.m_91106_().m_120367_(sound);
            return;
        }
        // Event codes other than 0 and 1 are ignored.
        if (event == 1) {
            stopSound(minecraft, miner);
        }
    }

    public static void stopSound(Minecraft minecraft, MinerBE miner) {
        MinerOperationSound sound = SOUNDS.remove(miner);
        if (sound != null) {
            minecraft.m_91106_().m_120399_(sound);
        }
    }

    public static void resumeSounds(Minecraft minecraft) {
        // An explicit iterator is used so stale entries can be removed during the loop; setValue
        // replaces a sound without changing the map's structure.
        Iterator<Map.Entry<MinerBE, MinerOperationSound>> entries = SOUNDS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<MinerBE, MinerOperationSound> entry = entries.next();
            MinerBE miner = entry.getKey();
            MinerOperationSound sound = entry.getValue();
            if (miner != null && sound != null && !miner.m_58901_() && miner.m_58904_() == minecraft.f_91073_) {
                // A live miner in the current level gets a fresh instance in place of the old one,
                // but only when MechanismSoundsCt.shouldResume reports so for that sound.
                if (MechanismSoundsCt.shouldResume(minecraft, sound)) {
                    sound.stopSound();
                    minecraft.m_91106_().m_120399_(sound);

                    MinerOperationSound newSound = new MinerOperationSound(miner);
                    entry.setValue(newSound);
                    minecraft.m_91106_().m_120367_(newSound);
                }
                continue;
            }

            // Entries whose miner was removed or belongs to another level are stopped and dropped.
            if (sound != null) {
                sound.stopSound();
                minecraft.m_91106_().m_120399_(sound);
            }
            entries.remove();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            m_280072_(graphics, mouseX, mouseY);
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Centres the title: with a width of 176 and a text width of 40, x is (176 - 40) / 2 = 68.
        graphics.m_280614_(f_96547_, f_96539_, (f_97726_ - f_96547_.m_92852_(f_96539_)) / 2, 6, TEXT_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, f_97735_, f_97736_, 0, 0, f_97726_, f_97727_);

        // The scaled charge is clamped to 0..14 and drawn bottom-up; for a value of 5 the strip
        // starts at y + 41 + 9 and takes rows 9 to 13 of the texture column at u 176.
        int progressHeight = Math.max(0, Math.min(14, f_97732_.gaugeChargeScaled(14)));
        if (progressHeight > 0) {
            graphics.m_280218_(BACKGROUND, f_97735_ + 151, f_97736_ + 41 + 14 - progressHeight, 176, 14 - progressHeight, 14, progressHeight);
        }
    }

    public static class MinerOperationSound extends AbstractTickableSoundInstance {

        protected MinerBE miner;

        public MinerOperationSound(MinerBE miner) {
            super(IC2Registries.MINER_OPERATION_SOUND.get(), SoundSource.BLOCKS, RandomSource.m_216327_());
            this.miner = miner;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119582_ = false;
            updatePosition();
        }

        public MinerBE getMiner() {
            return miner;
        }

        public void stopSound() {
            this.m_119609_();
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();
            // The two-argument remove only deletes the mapping if it still points to this
            // instance, so a replacement sound created by resumeSounds or a new start event stays
            // registered.
            if (!IC2Config.ALL_SOUNDS.get() || miner.m_58901_() || miner.m_58904_() == null || miner.m_58904_() != minecraft.f_91073_) {
                SOUNDS.remove(miner, this);
                m_119609_();
                return;
            }

            updatePosition();
        }

        /**
         * Places the sound at the block centre; a miner at (10, 64, -3) plays from (10.5, 64.5,
         * -2.5).
         */
        protected void updatePosition() {
            this.f_119575_ = miner.m_58899_().m_123341_() + 0.5D;
            this.f_119576_ = miner.m_58899_().m_123342_() + 0.5D;
            this.f_119577_ = miner.m_58899_().m_123343_() + 0.5D;
        }
    }
}
