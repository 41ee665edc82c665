/*
 * Plays a looping sound on the client for each active teleporter. After client setup,
 * handleActiveState is installed as the TeleporterBE client handler and starts or stops a
 * TeleporterLoopSound as the active flag changes, recording it in SOUNDS. Each sound checks its
 * teleporter on its own ticks and stops itself once the block is removed, leaves the client's
 * level or loses ACTIVE, or once sounds are disabled. resumeSounds sweeps SOUNDS, dropping dead
 * entries and replacing the sounds that MechanismSoundsCt.shouldResume selects.
 */
package sviluppatore.ic2.client.block;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.TeleporterBE;
import sviluppatore.ic2.core.block.machine.TeleporterBlock;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD)
public class TeleporterCt {

    /**
     * Weak keys, so an entry does not keep an unloaded teleporter in memory; each teleporter maps
     * to at most one sound.
     */
    public static final Map<TeleporterBE, TeleporterLoopSound> SOUNDS = new WeakHashMap<>();

    protected TeleporterCt() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread after the parallel setup stage.
        event.enqueueWork(() -> TeleporterBE.setClientEventHandler(TeleporterCt::handleActiveState));
    }

    public static void handleActiveState(TeleporterBE teleporter, boolean active) {
        // With sounds disabled in the config, any sound for this teleporter is stopped and
        // forgotten, whatever active says.
        if (!IC2Config.ALL_SOUNDS.get()) {
            TeleporterLoopSound current = SOUNDS.remove(teleporter);
            if (current != null) {
                current.stopSound();
            }
            return;
        }
        TeleporterLoopSound current = SOUNDS.get(teleporter);
        if (active) {
            // A new instance starts only when none exists or the previous one has stopped, so
            // repeated active updates never stack loops.
            if (current == null || current.m_7801_()) {
                TeleporterLoopSound sound = new TeleporterLoopSound(teleporter);
                SOUNDS.put(teleporter, sound);
                Minecraft.m_91087_().m_91106_().m_120367_(sound);
            }
        } else if (current != null) {
            current.stopSound();
            SOUNDS.remove(teleporter);
        }
    }

    public static void resumeSounds(Minecraft minecraft) {
        Iterator<Map.Entry<TeleporterBE, TeleporterLoopSound>> entries = SOUNDS.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<TeleporterBE, TeleporterLoopSound> entry = entries.next();
            TeleporterBE teleporter = entry.getKey();
            TeleporterLoopSound sound = entry.getValue();
            // An entry is pruned when its teleporter is removed, sits in a level other than the
            // client's, or has a state that lacks ACTIVE or has it false.
            if (teleporter == null || sound == null || teleporter.m_58901_() || teleporter.m_58904_() != minecraft.f_91073_ || !teleporter.m_58900_().m_61138_(TeleporterBlock.ACTIVE) || !teleporter.m_58900_().m_61143_(TeleporterBlock.ACTIVE)) {
                if (sound != null) {
                    sound.stopSound();
                    minecraft.m_91106_().m_120399_(sound);
                }
                entries.remove();
            } else if (MechanismSoundsCt.shouldResume(minecraft, sound)) {
                // A stopped instance is not reused; a fresh one replaces it in the same entry, and
                // setValue keeps the iterator valid.
                sound.stopSound();
                minecraft.m_91106_().m_120399_(sound);
                TeleporterLoopSound next = new TeleporterLoopSound(teleporter);
                entry.setValue(next);
                minecraft.m_91106_().m_120367_(next);
            }
        }
    }

    public static class TeleporterLoopSound extends AbstractTickableSoundInstance {

        protected TeleporterBE teleporter;

        public TeleporterLoopSound(TeleporterBE teleporter) {
            super(IC2Registries.TELEPORTER_CHARGED_LOOP_SOUND.get(), SoundSource.BLOCKS, RandomSource.m_216327_());
            this.teleporter = teleporter;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119582_ = false;
            // Sets the position at once, so the first playback already comes from the block.
            this.updatePosition();
        }

        public void stopSound() {
            this.m_119609_();
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();
            if (!IC2Config.ALL_SOUNDS.get() || teleporter.m_58901_() || teleporter.m_58904_() == null || teleporter.m_58904_() != minecraft.f_91073_ || !teleporter.m_58900_().m_61138_(TeleporterBlock.ACTIVE) || !teleporter.m_58900_().m_61143_(TeleporterBlock.ACTIVE)) {
                // Removes the mapping only if it still points here, since a newer instance may
                // already have replaced this one.
                if (SOUNDS.get(teleporter) == this) {
                    SOUNDS.remove(teleporter);
                }
                this.m_119609_();
                return;
            }
            this.updatePosition();
        }

        public TeleporterBE getTeleporter() {
            return teleporter;
        }

        protected void updatePosition() {
            // Centres the sound in the block, e.g. block (10, 64, -3) gives (10.5, 64.5, -2.5).
            this.f_119575_ = teleporter.m_58899_().m_123341_() + 0.5D;
            this.f_119576_ = teleporter.m_58899_().m_123342_() + 0.5D;
            this.f_119577_ = teleporter.m_58899_().m_123343_() + 0.5D;
        }
    }
}
