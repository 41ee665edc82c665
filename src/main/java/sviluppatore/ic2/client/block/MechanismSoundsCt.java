/*
 * Drives client-side machine sounds: onClientSetup installs per-machine callbacks that turn event
 * codes or active flags into looping sounds (startLoop, stopLoop) and one-shot sounds played at
 * the block (playLocal). Each block entity holds at most one LoopSound in MECHANISM_SOUNDS, and
 * each reactor at most one main loop and one Geiger sound in the two reactor maps; weak keys let
 * unreferenced block entities drop out. Each tickable sound removes its own entry once its block
 * entity is removed, changes level or sounds are disabled in the config. SoundRecovery wakes every
 * 10 client ticks to restart tracked sounds that shouldResume flags, and on every second wake
 * scans nearby chunks to start sounds for machines that are already active. A separate profile
 * registry maps a block entity class to start, interrupt and stop codes and sounds.
 */
package sviluppatore.ic2.client.block;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.client.gui.MassFabScreen;
import sviluppatore.ic2.client.gui.MinerScreen;
import sviluppatore.ic2.core.block.generator.GeneratorBE;
import sviluppatore.ic2.core.block.generator.GeothermalGenBE;
import sviluppatore.ic2.core.block.generator.SemifluidGenBE;
import sviluppatore.ic2.core.block.generator.WaterGenBE;
import sviluppatore.ic2.core.block.generator.WindGenBE;
import sviluppatore.ic2.core.block.machine.CompressorBE;
import sviluppatore.ic2.core.block.machine.ElectricFurnaceBE;
import sviluppatore.ic2.core.block.machine.ElectrolyzerBE;
import sviluppatore.ic2.core.block.machine.ExtractorBE;
import sviluppatore.ic2.core.block.machine.InductionFurnaceBE;
import sviluppatore.ic2.core.block.machine.IronFurnaceBE;
import sviluppatore.ic2.core.block.machine.MaceratorBE;
import sviluppatore.ic2.core.block.machine.MagnetizerBE;
import sviluppatore.ic2.core.block.machine.MassFabBE;
import sviluppatore.ic2.core.block.machine.MinerBE;
import sviluppatore.ic2.core.block.machine.PumpBE;
import sviluppatore.ic2.core.block.machine.RecyclerBE;
import sviluppatore.ic2.core.block.machine.TeleporterBE;
import sviluppatore.ic2.core.block.machine.TerraformerBE;
import sviluppatore.ic2.core.block.machine.TeslaCoilBE;
import sviluppatore.ic2.core.block.reactor.ReactorBE;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Registered on the MOD bus because it only listens for the client setup lifecycle event; per-tick
 * work lives in the nested SoundRecovery class on the FORGE bus.
 */
@Mod.EventBusSubscriber(modid = "ic2", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public class MechanismSoundsCt {

    /**
     * Current loop per block entity; startLoop and stopLoop keep it at one entry per machine, and
     * weak keys let the entry vanish once nothing else references the block entity.
     */
    public static final Map<BlockEntity, LoopSound> MECHANISM_SOUNDS = new WeakHashMap<>();
    /**
     * Insertion order matters: getMechanismSoundProfile falls back to the first registered class
     * the block entity is an instance of, and registering the same class again replaces its
     * profile in place.
     */
    public static final Map<Class<? extends BlockEntity>, MechanismSoundProfile> MECHANISM_SOUND_PROFILES = new LinkedHashMap<>();
    /**
     * Reactors get two separate maps so the steady main loop and the level-dependent Geiger sound
     * can run at the same time and be replaced independently.
     */
    public static final Map<ReactorBE, ReactorSound> REACTOR_MAIN_SOUNDS = new WeakHashMap<>();
    public static final Map<ReactorBE, ReactorSound> REACTOR_GEIGER_SOUNDS = new WeakHashMap<>();

    protected MechanismSoundsCt() {
    }

    /**
     * Reads the config on every call, so toggling it takes effect on the next start, play or sound
     * tick without any restart.
     */
    public static boolean enabled() {
        return IC2Config.ALL_SOUNDS.get();
    }

    public static MechanismSoundProfile register(
            Class<? extends BlockEntity> blockEntityClass,
            int startEvent,
            int stopEvent,
            @Nullable SoundEvent startSound,
            SoundEvent loopSound,
            @Nullable SoundEvent stopSound) {
        // Short alias; both overloads forward unchanged to registerMechanismSounds.
        return registerMechanismSounds(blockEntityClass, startEvent, stopEvent, startSound, loopSound, stopSound);
    }

    public static MechanismSoundProfile register(
            Class<? extends BlockEntity> blockEntityClass,
            int startEvent,
            int interruptEvent,
            int stopEvent,
            @Nullable SoundEvent startSound,
            SoundEvent loopSound,
            @Nullable SoundEvent interruptSound,
            @Nullable SoundEvent stopSound) {
        return registerMechanismSounds(blockEntityClass, startEvent, interruptEvent, stopEvent, startSound, loopSound, interruptSound, stopSound);
    }

    public static MechanismSoundProfile registerMechanismSounds(
            Class<? extends BlockEntity> blockEntityClass,
            int startEvent,
            int stopEvent,
            @Nullable SoundEvent startSound,
            SoundEvent loopSound,
            @Nullable SoundEvent stopSound) {
        // Integer.MIN_VALUE as interruptEvent means the interrupt branch in
        // MechanismSoundProfile.handle only matches if a caller sends that exact value, so in
        // practice such a profile has just start and stop codes.
        return registerMechanismSounds(blockEntityClass, startEvent, Integer.MIN_VALUE, stopEvent, startSound, loopSound, null, stopSound);
    }

    public static MechanismSoundProfile registerMechanismSounds(
            Class<? extends BlockEntity> blockEntityClass,
            int startEvent,
            int interruptEvent,
            int stopEvent,
            @Nullable SoundEvent startSound,
            SoundEvent loopSound,
            @Nullable SoundEvent interruptSound,
            @Nullable SoundEvent stopSound) {
        // The profile keeps its own class so handle can reject block entities of other types even
        // when called directly.
        MechanismSoundProfile profile = new MechanismSoundProfile(blockEntityClass, startEvent, interruptEvent, stopEvent, startSound, loopSound, interruptSound, stopSound);
        MECHANISM_SOUND_PROFILES.put(blockEntityClass, profile);
        return profile;
    }

    public static void unregister(Class<? extends BlockEntity> blockEntityClass) {
        unregisterMechanismSounds(blockEntityClass);
    }

    public static void unregisterMechanismSounds(Class<? extends BlockEntity> blockEntityClass) {
        // Removing a class does not stop loops already started through its profile; those run
        // until a stop event or until their block entity goes away.
        MECHANISM_SOUND_PROFILES.remove(blockEntityClass);
    }

    @Nullable
    public static MechanismSoundProfile get(BlockEntity blockEntity) {
        return getMechanismSoundProfile(blockEntity);
    }

    @Nullable
    public static MechanismSoundProfile getMechanismSoundProfile(BlockEntity blockEntity) {
        // An exact class match is tried first so a subclass with its own profile wins over a
        // profile registered for its superclass.
        MechanismSoundProfile exact = MECHANISM_SOUND_PROFILES.get(blockEntity.getClass());

        if (exact != null) {
            return exact;
        }

        // Fallback walks profiles in registration order; for example, if A is registered before
        // its subclass B and a C extends B arrives, the profile for A is returned because it is
        // found first.
        for (Map.Entry<Class<? extends BlockEntity>, MechanismSoundProfile> entry : MECHANISM_SOUND_PROFILES.entrySet()) {
            if (entry.getKey().isInstance(blockEntity)) {
                return entry.getValue();
            }
        }

        // Null means no profile applies, and handleRegisteredEvent then does nothing.
        return null;
    }

    public static void handle(BlockEntity blockEntity, int event) {
        handleRegisteredEvent(blockEntity, event);
    }

    /**
     * Event codes are the block entity's own integers; an unregistered type or an unknown code is
     * silently ignored.
     */
    public static void handleRegisteredEvent(BlockEntity blockEntity, int event) {
        MechanismSoundProfile profile = getMechanismSoundProfile(blockEntity);

        if (profile != null) {
            profile.handle(blockEntity, event);
        }
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the handler installation to the main thread after parallel mod setup;
        // until it runs, the block entity classes have no client sound callback to invoke.
        event.enqueueWork(() -> {
            GeneratorBE.setClientEventHandler(MechanismSoundsCt::handleGenerator);
            GeothermalGenBE.setClientEventHandler(MechanismSoundsCt::handleGeothermal);
            SemifluidGenBE.setClientEventHandler(MechanismSoundsCt::handleSemifluid);
            WaterGenBE.setClientEventHandler(MechanismSoundsCt::handleWater);
            WindGenBE.setClientEventHandler(MechanismSoundsCt::handleWind);
            PumpBE.setClientEventHandler(MechanismSoundsCt::handlePump);
            MaceratorBE.setClientEventHandler(MechanismSoundsCt::handleMacerator);
            CompressorBE.setClientEventHandler(MechanismSoundsCt::handleCompressor);
            ExtractorBE.setClientEventHandler(MechanismSoundsCt::handleExtractor);
            RecyclerBE.setClientEventHandler(MechanismSoundsCt::handleRecycler);
            ElectricFurnaceBE.setClientEventHandler(MechanismSoundsCt::handleElectricFurnace);
            InductionFurnaceBE.setClientEventHandler(MechanismSoundsCt::handleInduction);
            IronFurnaceBE.setClientEventHandler(MechanismSoundsCt::handleIronFurnace);
            ElectrolyzerBE.setClientEventHandler(MechanismSoundsCt::handleElectrolyzer);
            MagnetizerBE.setClientEventHandler(MechanismSoundsCt::handleMagnetizer);
            TeslaCoilBE.setClientEventHandler(MechanismSoundsCt::handleTeslaCoil);
            // Reactors use a separate setter because their events carry a radiation level (0 to 3)
            // rather than start and stop codes.
            ReactorBE.setClientSoundEventHandler(MechanismSoundsCt::handleReactor);
        });
    }

    /**
     * Generator-type handlers get a boolean active flag, so they only need to start or stop one
     * loop.
     */
    public static void handleGenerator(GeneratorBE blockEntity, boolean active) {
        handleLoop(blockEntity, active, IC2Registries.GENERATOR_LOOP_SOUND.get());
    }

    public static void handleGeothermal(GeothermalGenBE blockEntity, boolean active) {
        handleLoop(blockEntity, active, IC2Registries.GEOTHERMAL_LOOP_SOUND.get());
    }

    /**
     * The semifluid generator deliberately reuses the geothermal loop sound, matching getLoopEvent
     * so discovery restarts the same sound.
     */
    public static void handleSemifluid(SemifluidGenBE blockEntity, boolean active) {
        handleLoop(blockEntity, active, IC2Registries.GEOTHERMAL_LOOP_SOUND.get());
    }

    public static void handleWater(WaterGenBE blockEntity, boolean active) {
        handleLoop(blockEntity, active, IC2Registries.WATERMILL_LOOP_SOUND.get());
    }

    public static void handleWind(WindGenBE blockEntity, boolean active) {
        handleLoop(blockEntity, active, IC2Registries.WINDGEN_LOOP_SOUND.get());
    }

    public static void handlePump(PumpBE blockEntity, boolean active) {
        handleLoop(blockEntity, active, IC2Registries.PUMP_OPERATION_SOUND.get());
    }

    /**
     * Codes 0, 1 and 2 are start, interrupt and stop for this machine; the same mapping is used by
     * the compressor, extractor and recycler below.
     */
    public static void handleMacerator(MaceratorBE blockEntity, int event) {
        handleStandardMachine(blockEntity, event, 0, 1, 2, IC2Registries.MACERATOR_OPERATION_SOUND.get());
    }

    public static void handleCompressor(CompressorBE blockEntity, int event) {
        handleStandardMachine(blockEntity, event, 0, 1, 2, IC2Registries.COMPRESSOR_OPERATION_SOUND.get());
    }

    public static void handleExtractor(ExtractorBE blockEntity, int event) {
        handleStandardMachine(blockEntity, event, 0, 1, 2, IC2Registries.EXTRACTOR_OPERATION_SOUND.get());
    }

    public static void handleRecycler(RecyclerBE blockEntity, int event) {
        handleStandardMachine(blockEntity, event, 0, 1, 2, IC2Registries.RECYCLER_OPERATION_SOUND.get());
    }

    public static void handleStandardMachine(
            BlockEntity blockEntity,
            int event,
            int startEvent,
            int interruptEvent,
            int stopEvent,
            SoundEvent operationSound) {
        // Fills in the macerator interrupt sound for every machine routed here and passes no stop
        // sound, so code 2 only silences the loop.
        handleStandardMachine(
                blockEntity,
                event,
                startEvent,
                interruptEvent,
                stopEvent,
                operationSound,
                IC2Registries.MACERATOR_INTERRUPT_SOUND.get(),
                null);
    }

    public static void handleStandardMachine(
            BlockEntity blockEntity,
            int event,
            int startEvent,
            int interruptEvent,
            int stopEvent,
            SoundEvent operationSound,
            @Nullable SoundEvent interruptSound,
            @Nullable SoundEvent stopSound) {
        // Branches are tested in order, so if two codes were equal the earlier meaning (start
        // before interrupt before stop) wins; any other code does nothing.
        if (event == startEvent) {
            startLoop(blockEntity, operationSound);
        } else if (event == interruptEvent) {
            // The loop is stopped before the one-shot sound so the two are not heard together.
            stopLoop(blockEntity);

            if (interruptSound != null) {
                playLocal(blockEntity, interruptSound);
            }
        } else if (event == stopEvent) {
            stopLoop(blockEntity);

            if (stopSound != null) {
                playLocal(blockEntity, stopSound);
            }
        }
    }

    /**
     * Unlike handleStandardMachine there is no interrupt code here, and the optional start sound
     * is played just before the loop begins.
     */
    public static void handleStartLoopStop(
            BlockEntity blockEntity,
            int event,
            int startEvent,
            int stopEvent,
            @Nullable SoundEvent startSound,
            SoundEvent loopSound,
            @Nullable SoundEvent stopSound) {
        if (event == startEvent) {
            if (startSound != null) {
                playLocal(blockEntity, startSound);
            }

            startLoop(blockEntity, loopSound);
        } else if (event == stopEvent) {
            stopLoop(blockEntity);

            if (stopSound != null) {
                playLocal(blockEntity, stopSound);
            }
        }
    }

    public static void handleElectricFurnace(ElectricFurnaceBE blockEntity, int event) {
        // Code 0 plays a start click and begins the loop; codes 1 and 2 both end the loop with the
        // same stop sound.
        if (event == 0) {
            playLocal(blockEntity, IC2Registries.ELECTRIC_FURNACE_START_SOUND.get());
            startLoop(blockEntity, IC2Registries.ELECTRIC_FURNACE_SOUND.get());
        } else if (event == 1 || event == 2) {
            stopLoop(blockEntity);
            playLocal(blockEntity, IC2Registries.ELECTRIC_FURNACE_STOP_SOUND.get());
        }
    }

    public static void handleInduction(InductionFurnaceBE blockEntity, int event) {
        // Only codes 0 and 2 are handled here; code 1 leaves the current loop untouched.
        if (event == 0) {
            playLocal(blockEntity, IC2Registries.INDUCTION_FURNACE_START_SOUND.get());
            startLoop(blockEntity, IC2Registries.INDUCTION_FURNACE_LOOP_SOUND.get());
        } else if (event == 2) {
            stopLoop(blockEntity);
            playLocal(blockEntity, IC2Registries.INDUCTION_FURNACE_STOP_SOUND.get());
        }
    }

    public static void handleIronFurnace(IronFurnaceBE blockEntity, int event) {
        // Any code other than 0 counts as inactive and stops the loop; the electrolyzer,
        // magnetizer and tesla coil handlers use the same rule.
        handleLoop(blockEntity, event == 0, IC2Registries.IRON_FURNACE_OPERATION_SOUND.get());
    }

    public static void handleElectrolyzer(ElectrolyzerBE blockEntity, int event) {
        handleLoop(blockEntity, event == 0, IC2Registries.ELECTROLYZER_LOOP_SOUND.get());
    }

    public static void handleMagnetizer(MagnetizerBE blockEntity, int event) {
        handleLoop(blockEntity, event == 0, IC2Registries.MAGNETIZER_LOOP_SOUND.get());
    }

    public static void handleTeslaCoil(TeslaCoilBE blockEntity, int event) {
        handleLoop(blockEntity, event == 0, IC2Registries.FORCEFIELD_LOOP_SOUND.get());
    }

    public static void loop(BlockEntity blockEntity, boolean active, SoundEvent soundEvent) {
        handleLoop(blockEntity, active, soundEvent);
    }

    /**
     * Active starts or keeps the loop, inactive stops it; repeated calls with the same flag are
     * harmless because startLoop and stopLoop both check the map.
     */
    public static void handleLoop(BlockEntity blockEntity, boolean active, SoundEvent soundEvent) {
        if (active) {
            startLoop(blockEntity, soundEvent);
        } else {
            stopLoop(blockEntity);
        }
    }

    public static void start(BlockEntity blockEntity, SoundEvent soundEvent) {
        startLoop(blockEntity, soundEvent);
    }

    public static void startLoop(BlockEntity blockEntity, SoundEvent soundEvent) {
        // Disabling sounds also tears down an existing loop, so a start event arriving while
        // sounds are off leaves nothing behind.
        if (!enabled()) {
            stopLoop(blockEntity);
            return;
        }

        LoopSound current = MECHANISM_SOUNDS.get(blockEntity);

        // A live loop is kept as is, so repeated start events do not stack sounds; note the
        // soundEvent argument is then ignored, so a different sound does not replace the running
        // one.
        if (current == null || current.m_7801_()) {
            LoopSound sound = new LoopSound(blockEntity, soundEvent);
            // The map entry is written before the sound is queued so LoopSound.m_7788_ and
            // stopLoop see this instance as the current one.
            MECHANISM_SOUNDS.put(blockEntity, sound);
            Minecraft.m_91087_().m_91106_().m_120367_(sound);
        }
    }

    public static void stop(BlockEntity blockEntity) {
        stopLoop(blockEntity);
    }

    public static void stopLoop(BlockEntity blockEntity) {
        // Removing first means the entry is gone even if the sound was already finished; a missing
        // entry is a no-op.
        LoopSound current = MECHANISM_SOUNDS.remove(blockEntity);

        if (current != null) {
            current.stopSound();
        }
    }

    public static void play(BlockEntity blockEntity, SoundEvent soundEvent) {
        playLocal(blockEntity, soundEvent);
    }

    public static void play(
            BlockEntity blockEntity,
            SoundEvent soundEvent,
            SoundSource source,
            float volume,
            float pitch) {
        playLocal(blockEntity, soundEvent, source, volume, pitch);
    }

    public static void playLocal(BlockEntity blockEntity, SoundEvent soundEvent) {
        // Defaults: BLOCKS category, volume 1 and pitch 1.
        playLocal(blockEntity, soundEvent, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    public static void playLocal(
            BlockEntity blockEntity,
            SoundEvent soundEvent,
            SoundSource source,
            float volume,
            float pitch) {
        // One-shot sounds respect the global switch but, unlike loops, are not tracked anywhere,
        // so nothing needs cleanup.
        if (!enabled()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();

        // Without a client level there is nowhere to play the sound, for example while on the
        // title screen.
        if (minecraft.f_91073_ == null) {
            return;
        }

        // Plays at the centre of the block by adding 0.5 to each block coordinate; the final false
        // argument is passed straight to the level call.
        minecraft.f_91073_.m_7785_(
                blockEntity.m_58899_().m_123341_() + 0.5D,
                blockEntity.m_58899_().m_123342_() + 0.5D,
                blockEntity.m_58899_().m_123343_() + 0.5D,
                soundEvent,
                source,
                volume,
                pitch,
                false);
    }

    /**
     * Event codes: 0 means idle and silences both sounds, 1 to 3 are rising Geiger levels; any
     * non-zero code also ensures the main reactor loop is running.
     */
    public static void handleReactor(ReactorBE reactor, int event) {
        if (!enabled()) {
            stopReactorSound(REACTOR_MAIN_SOUNDS, reactor);
            stopReactorSound(REACTOR_GEIGER_SOUNDS, reactor);
            return;
        }

        if (event == 0) {
            stopReactorSound(REACTOR_MAIN_SOUNDS, reactor);
            stopReactorSound(REACTOR_GEIGER_SOUNDS, reactor);
            return;
        }

        ReactorSound main = REACTOR_MAIN_SOUNDS.get(reactor);

        if (main == null || main.m_7801_()) {
            // The main loop is tagged with event -1 so ReactorSound.updateGeigerVolume keeps it at
            // full volume instead of fading it by distance.
            ReactorSound sound = new ReactorSound(reactor, IC2Registries.NUCLEAR_REACTOR_LOOP_SOUND.get(), -1);
            REACTOR_MAIN_SOUNDS.put(reactor, sound);
            Minecraft.m_91087_().m_91106_().m_120367_(sound);
        }

        ReactorSound currentGeiger = REACTOR_GEIGER_SOUNDS.get(reactor);
        // Same level and still live means nothing changes; for example, event 2 arriving twice
        // keeps the medium Geiger sound instead of restarting it.
        if (currentGeiger != null && currentGeiger.event == event && !currentGeiger.m_7801_()) {
            return;
        }

        // A level change stops the old Geiger sound first, for example going from 1 to 2 stops the
        // low sound and then starts the medium one.
        if (currentGeiger != null) {
            currentGeiger.stopSound();
        }

        SoundEvent soundEvent = switch (event) {
            case 1 -> IC2Registries.NUCLEAR_REACTOR_GEIGER_LOW_SOUND.get();
            case 2 -> IC2Registries.NUCLEAR_REACTOR_GEIGER_MEDIUM_SOUND.get();
            case 3 -> IC2Registries.NUCLEAR_REACTOR_GEIGER_HIGH_SOUND.get();
            // Codes above 3 or below 0 (other than the 0 already handled) keep the main loop but
            // leave no Geiger sound.
            default -> null;
        };

        if (soundEvent != null) {
            ReactorSound sound = new ReactorSound(reactor, soundEvent, event);
            REACTOR_GEIGER_SOUNDS.put(reactor, sound);
            Minecraft.m_91087_().m_91106_().m_120367_(sound);
        } else {
            // Drops the entry of a Geiger sound that was just stopped, so the map never points at
            // a stopped instance.
            REACTOR_GEIGER_SOUNDS.remove(reactor);
        }
    }

    /**
     * Shared by both reactor maps; removing before stopping keeps the map from holding a dead
     * instance if the stop call fails.
     */
    public static void stopReactorSound(Map<ReactorBE, ReactorSound> sounds, ReactorBE reactor) {
        ReactorSound sound = sounds.remove(reactor);

        if (sound != null) {
            sound.stopSound();
        }
    }

    /**
     * Decides whether a tracked sound should be recreated: only while the player exists and is
     * within 16 blocks (squared distance at most 256), and only if the sound reports m_7801_ or
     * the sound manager's m_120403_ check is false for it.
     */
    public static boolean shouldResume(Minecraft minecraft, AbstractTickableSoundInstance sound) {
        if (sound == null || minecraft.f_91074_ == null) {
            return false;
        }

        double dx = minecraft.f_91074_.m_20185_() - sound.m_7772_();
        double dy = minecraft.f_91074_.m_20186_() - sound.m_7780_();
        double dz = minecraft.f_91074_.m_20189_() - sound.m_7778_();

        // For example, a player 10 blocks east and 12 blocks up is at squared distance 100 + 144 =
        // 244, which passes; at 12 and 12 it is 288 and the sound is left alone.
        if (dx * dx + dy * dy + dz * dz > 256.0D) {
            return false;
        }

        return sound.m_7801_() || !minecraft.m_91106_().m_120403_(sound);
    }

    public static void resumeSounds(Minecraft minecraft) {
        // An explicit iterator is used so stale entries can be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<BlockEntity, LoopSound>> entries = MECHANISM_SOUNDS.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry<BlockEntity, LoopSound> entry = entries.next();
            BlockEntity blockEntity = entry.getKey();
            LoopSound sound = entry.getValue();

            // Entries whose block entity was removed or belongs to another level are stopped,
            // withdrawn from the sound manager and dropped from the map.
            if (blockEntity == null || sound == null || blockEntity.m_58901_() || blockEntity.m_58904_() != minecraft.f_91073_) {
                if (sound != null) {
                    sound.stopSound();
                    minecraft.m_91106_().m_120399_(sound);
                }

                entries.remove();
                continue;
            }

            // A fresh LoopSound with the same sound is created in place of the old one;
            // entry.setValue swaps it without a structural change, so the iterator stays valid.
            if (shouldResume(minecraft, sound)) {
                sound.stopSound();
                minecraft.m_91106_().m_120399_(sound);

                LoopSound next = new LoopSound(blockEntity, sound.soundEvent);
                entry.setValue(next);
                minecraft.m_91106_().m_120367_(next);
            }
        }

        // Reactor main and Geiger sounds get the same treatment with their own maps.
        resumeReactorSounds(minecraft, REACTOR_MAIN_SOUNDS);
        resumeReactorSounds(minecraft, REACTOR_GEIGER_SOUNDS);
    }

    protected static void resumeReactorSounds(Minecraft minecraft, Map<ReactorBE, ReactorSound> sounds) {
        Iterator<Map.Entry<ReactorBE, ReactorSound>> entries = sounds.entrySet().iterator();

        while (entries.hasNext()) {
            Map.Entry<ReactorBE, ReactorSound> entry = entries.next();
            ReactorBE reactor = entry.getKey();
            ReactorSound sound = entry.getValue();

            if (reactor == null || sound == null || reactor.m_58901_() || reactor.m_58904_() != minecraft.f_91073_) {
                if (sound != null) {
                    sound.stopSound();
                    minecraft.m_91106_().m_120399_(sound);
                }

                entries.remove();
                continue;
            }

            if (shouldResume(minecraft, sound)) {
                sound.stopSound();
                minecraft.m_91106_().m_120399_(sound);

                // The old instance's event is copied so a recreated main loop keeps event -1 and a
                // Geiger sound keeps its level and distance fade.
                ReactorSound next = new ReactorSound(reactor, sound.soundEvent, sound.event);
                entry.setValue(next);
                minecraft.m_91106_().m_120367_(next);
            }
        }
    }

    @Nullable
    protected static SoundEvent getLoopEvent(BlockEntity blockEntity) {
        if (blockEntity instanceof GeneratorBE) {
            return IC2Registries.GENERATOR_LOOP_SOUND.get();
        }

        if (blockEntity instanceof GeothermalGenBE || blockEntity instanceof SemifluidGenBE) {
            return IC2Registries.GEOTHERMAL_LOOP_SOUND.get();
        }

        if (blockEntity instanceof WaterGenBE) {
            return IC2Registries.WATERMILL_LOOP_SOUND.get();
        }

        if (blockEntity instanceof WindGenBE) {
            return IC2Registries.WINDGEN_LOOP_SOUND.get();
        }

        if (blockEntity instanceof PumpBE) {
            return IC2Registries.PUMP_OPERATION_SOUND.get();
        }

        if (blockEntity instanceof MaceratorBE) {
            return IC2Registries.MACERATOR_OPERATION_SOUND.get();
        }

        if (blockEntity instanceof CompressorBE) {
            return IC2Registries.COMPRESSOR_OPERATION_SOUND.get();
        }

        if (blockEntity instanceof ExtractorBE) {
            return IC2Registries.EXTRACTOR_OPERATION_SOUND.get();
        }

        if (blockEntity instanceof RecyclerBE) {
            return IC2Registries.RECYCLER_OPERATION_SOUND.get();
        }

        if (blockEntity instanceof ElectricFurnaceBE) {
            return IC2Registries.ELECTRIC_FURNACE_SOUND.get();
        }

        if (blockEntity instanceof InductionFurnaceBE) {
            return IC2Registries.INDUCTION_FURNACE_LOOP_SOUND.get();
        }

        if (blockEntity instanceof IronFurnaceBE) {
            return IC2Registries.IRON_FURNACE_OPERATION_SOUND.get();
        }

        if (blockEntity instanceof ElectrolyzerBE) {
            return IC2Registries.ELECTROLYZER_LOOP_SOUND.get();
        }

        if (blockEntity instanceof MagnetizerBE) {
            return IC2Registries.MAGNETIZER_LOOP_SOUND.get();
        }

        if (blockEntity instanceof TeslaCoilBE) {
            return IC2Registries.FORCEFIELD_LOOP_SOUND.get();
        }

        return null;
    }

    /**
     * Only ever starts sounds, never stops them: it finds active machines near the player that
     * have no tracked sound, such as ones that were already running when the player arrived.
     */
    public static void discoverSounds(Minecraft minecraft) {
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            return;
        }

        // Shifting by 4 turns a block coordinate into a chunk coordinate, for example x = 37 gives
        // chunk 2 and x = -1 gives chunk -1.
        int playerChunkX = minecraft.f_91074_.m_20183_().m_123341_() >> 4;
        int playerChunkZ = minecraft.f_91074_.m_20183_().m_123343_() >> 4;

        // Scans the 3 by 3 chunks around the player, which covers every block within 16 blocks
        // horizontally.
        for (int chunkX = playerChunkX - 1; chunkX <= playerChunkX + 1; chunkX++) {
            for (int chunkZ = playerChunkZ - 1; chunkZ <= playerChunkZ + 1; chunkZ++) {
                // The final false argument is passed to m_62227_; a null chunk is skipped.
                LevelChunk chunk = minecraft.f_91073_.m_7726_().m_62227_(chunkX, chunkZ, false);

                if (chunk == null) {
                    continue;
                }

                for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                    if (blockEntity == null || blockEntity.m_58901_() || blockEntity.m_58904_() != minecraft.f_91073_) {
                        continue;
                    }

                    double dx = minecraft.f_91074_.m_20185_() - blockEntity.m_58899_().m_123341_() - 0.5D;
                    double dy = minecraft.f_91074_.m_20186_() - blockEntity.m_58899_().m_123342_() - 0.5D;
                    double dz = minecraft.f_91074_.m_20189_() - blockEntity.m_58899_().m_123343_() - 0.5D;

                    // Same 16-block radius as shouldResume, measured from the block centre, so
                    // discovery does not start sounds that recovery would not keep alive.
                    if (dx * dx + dy * dy + dz * dz > 256.0D) {
                        continue;
                    }

                    BlockState state = blockEntity.m_58900_();
                    // Default activity comes from the block state only when it has that property;
                    // block states without it count as inactive.
                    boolean active = state.m_61138_(BlockStateProperties.f_61443_)
                            && state.m_61143_(BlockStateProperties.f_61443_);

                    // Magnetizer and tesla coil override the block state flag with their own
                    // isSoundActive value.
                    if (blockEntity instanceof MagnetizerBE magnetizer) {
                        active = magnetizer.isSoundActive();
                    } else if (blockEntity instanceof TeslaCoilBE tesla) {
                        active = tesla.isSoundActive();
                    }

                    // The next five types have their own sound controllers, so each branch
                    // delegates and then continues so they never reach the generic loop at the
                    // end.
                    if (blockEntity instanceof TeleporterBE teleporter) {
                        if (active && !TeleporterCt.SOUNDS.containsKey(teleporter)) {
                            TeleporterCt.handleActiveState(teleporter, true);
                        }

                        continue;
                    }

                    if (blockEntity instanceof TerraformerBE terraformer) {
                        if (active && !TerraformerCt.SOUNDS.containsKey(terraformer)) {
                            TerraformerCt.handleActiveState(terraformer, true);
                        }

                        continue;
                    }

                    if (blockEntity instanceof MassFabBE fabricator) {
                        if (active && !MassFabScreen.SOUNDS.containsKey(fabricator)) {
                            int mode = fabricator.getMachineState();

                            // Machine state 0 is skipped so an active fabricator in that state
                            // gets no sound.
                            if (mode != 0) {
                                MassFabScreen.handleMachineState(fabricator, mode);
                            }
                        }

                        continue;
                    }

                    if (blockEntity instanceof MinerBE miner) {
                        if (active && !MinerScreen.SOUNDS.containsKey(miner)) {
                            MinerScreen.handleMachineEvent(miner, 0);
                        }

                        continue;
                    }

                    if (blockEntity instanceof ReactorBE reactor) {
                        if (active && !REACTOR_MAIN_SOUNDS.containsKey(reactor)) {
                            float output = reactor.getReactorEnergyOutput();
                            // Output maps to a Geiger level: 0 or less gives 0, below 40 gives 1,
                            // below 80 gives 2 and anything higher gives 3; for example output 55
                            // gives 2.
                            int mode = output <= 0.0F ? 0 : (output < 40.0F ? 1 : (output < 80.0F ? 2 : 3));

                            if (mode != 0) {
                                handleReactor(reactor, mode);
                            }
                        }

                        continue;
                    }

                    // Generic machines get a loop only when getLoopEvent knows a sound for their
                    // type; an already tracked loop is left alone.
                    if (active && !MECHANISM_SOUNDS.containsKey(blockEntity)) {
                        SoundEvent sound = getLoopEvent(blockEntity);

                        if (sound != null) {
                            startLoop(blockEntity, sound);
                        }
                    }
                }
            }
        }
    }

    /**
     * Immutable description of one class's sound behaviour, held in MECHANISM_SOUND_PROFILES and
     * applied by handle.
     */
    public static class MechanismSoundProfile {

        protected final Class<? extends BlockEntity> blockEntityClass;
        protected final int startEvent;
        protected final int interruptEvent;
        protected final int stopEvent;
        @Nullable
        protected final SoundEvent startSound;
        protected final SoundEvent loopSound;
        @Nullable
        protected final SoundEvent interruptSound;
        @Nullable
        protected final SoundEvent stopSound;

        public MechanismSoundProfile(
                Class<? extends BlockEntity> blockEntityClass,
                int startEvent,
                int interruptEvent,
                int stopEvent,
                @Nullable SoundEvent startSound,
                SoundEvent loopSound,
                @Nullable SoundEvent interruptSound,
                @Nullable SoundEvent stopSound) {
            this.blockEntityClass = blockEntityClass;
            this.startEvent = startEvent;
            this.interruptEvent = interruptEvent;
            this.stopEvent = stopEvent;
            this.startSound = startSound;
            this.loopSound = loopSound;
            this.interruptSound = interruptSound;
            this.stopSound = stopSound;
        }

        public void handle(BlockEntity blockEntity, int event) {
            // Guards against direct calls with a block entity that does not match the profile's
            // class.
            if (!blockEntityClass.isInstance(blockEntity)) {
                return;
            }

            // Codes are tested in start, interrupt, stop order; a code matching none of them is
            // ignored.
            if (event == startEvent) {
                if (startSound != null) {
                    playLocal(blockEntity, startSound);
                }

                startLoop(blockEntity, loopSound);
            } else if (event == interruptEvent) {
                stopLoop(blockEntity);

                if (interruptSound != null) {
                    playLocal(blockEntity, interruptSound);
                }
            } else if (event == stopEvent) {
                stopLoop(blockEntity);

                if (stopSound != null) {
                    playLocal(blockEntity, stopSound);
                }
            }
        }

        public Class<? extends BlockEntity> getBlockEntityClass() {
            return blockEntityClass;
        }

        public int getStartEvent() {
            return startEvent;
        }

        public int getInterruptEvent() {
            return interruptEvent;
        }

        public int getStopEvent() {
            return stopEvent;
        }

        @Nullable
        public SoundEvent getStartSound() {
            return startSound;
        }

        public SoundEvent getLoopSound() {
            return loopSound;
        }

        @Nullable
        public SoundEvent getInterruptSound() {
            return interruptSound;
        }

        @Nullable
        public SoundEvent getStopSound() {
            return stopSound;
        }
    }

    /**
     * Repeating block sound tied to one block entity; it follows the block and cancels itself when
     * the block entity is no longer valid for the current level.
     */
    public static class LoopSound extends AbstractTickableSoundInstance {

        protected final BlockEntity blockEntity;
        protected final SoundEvent soundEvent;

        public LoopSound(BlockEntity blockEntity, SoundEvent soundEvent) {
            super(soundEvent, SoundSource.BLOCKS, RandomSource.m_216327_());
            this.blockEntity = blockEntity;
            this.soundEvent = soundEvent;
            // Fixed settings for the inherited fields, then the position is set so the first
            // playback starts at the block centre.
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119582_ = false;
            updatePosition();
        }

        /**
         * Public wrapper so the controller code can stop the sound through m_119609_.
         */
        public void stopSound() {
            this.m_119609_();
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();

            // Each time m_7788_ runs, sounds being disabled, a removed block entity, a missing
            // level or a level other than the client's ends the sound.
            if (!enabled() || blockEntity.m_58901_() || blockEntity.m_58904_() == null || blockEntity.m_58904_() != minecraft.f_91073_) {
                // Only removes the map entry when it still points at this instance, so a
                // replacement created by resumeSounds or startLoop is not dropped by the old
                // sound.
                if (MECHANISM_SOUNDS.get(blockEntity) == this) {
                    MECHANISM_SOUNDS.remove(blockEntity);
                }

                this.m_119609_();
                return;
            }

            updatePosition();
        }

        public BlockEntity getBlockEntity() {
            return blockEntity;
        }

        /**
         * Re-reads the block entity's position on each tick and offsets it by 0.5 to aim at the
         * block centre.
         */
        protected void updatePosition() {
            this.f_119575_ = blockEntity.m_58899_().m_123341_() + 0.5D;
            this.f_119576_ = blockEntity.m_58899_().m_123342_() + 0.5D;
            this.f_119577_ = blockEntity.m_58899_().m_123343_() + 0.5D;
        }
    }

    /**
     * Reactor variant of LoopSound that also records its event code: -1 for the main loop, 1 to 3
     * for Geiger levels.
     */
    public static class ReactorSound extends AbstractTickableSoundInstance {

        protected final ReactorBE reactor;
        protected final SoundEvent soundEvent;
        protected final int event;

        public ReactorSound(ReactorBE reactor, SoundEvent soundEvent, int event) {
            super(soundEvent, SoundSource.BLOCKS, RandomSource.m_216327_());
            this.reactor = reactor;
            this.soundEvent = soundEvent;
            this.event = event;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119582_ = false;
            updatePosition();
            // The volume is set once in the constructor so a Geiger sound does not start at full
            // volume before its first update.
            updateGeigerVolume();
        }

        public void stopSound() {
            this.m_119609_();
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();

            // Same shutdown conditions as LoopSound, but the instance may sit in either reactor
            // map, so both are checked by identity.
            if (!enabled() || reactor.m_58901_() || reactor.m_58904_() == null || reactor.m_58904_() != minecraft.f_91073_) {
                if (REACTOR_MAIN_SOUNDS.get(reactor) == this) {
                    REACTOR_MAIN_SOUNDS.remove(reactor);
                }

                if (REACTOR_GEIGER_SOUNDS.get(reactor) == this) {
                    REACTOR_GEIGER_SOUNDS.remove(reactor);
                }

                this.m_119609_();
                return;
            }

            updatePosition();
            updateGeigerVolume();
        }

        protected void updateGeigerVolume() {
            // The main loop (event -1) always plays at full volume; only Geiger sounds fade with
            // distance.
            if (event == -1) {
                this.f_119573_ = 1.0F;
                return;
            }

            Minecraft minecraft = Minecraft.m_91087_();

            // With no player or with the player in another level, the Geiger sound is muted
            // instead of stopped.
            if (minecraft.f_91074_ == null || minecraft.f_91073_ != reactor.m_58904_()) {
                this.f_119573_ = 0.0F;
                return;
            }

            double dx = minecraft.f_91074_.m_20185_() - this.f_119575_;
            double dy = minecraft.f_91074_.m_20186_() - this.f_119576_;
            double dz = minecraft.f_91074_.m_20189_() - this.f_119577_;
            double distanceSquared = dx * dx + dy * dy + dz * dz;

            // At 16 blocks or more (squared distance 256) the Geiger sound is silent.
            if (distanceSquared >= 256.0D) {
                this.f_119573_ = 0.0F;
                return;
            }

            // Volume falls linearly by 1/16 per block, for example 8 blocks away gives 1 - 8 *
            // 0.0625 = 0.5 and 4 blocks gives 0.75.
            this.f_119573_ = 1.0F - (float) (Math.sqrt(distanceSquared) * 0.0625D);
        }

        public ReactorBE getReactor() {
            return reactor;
        }

        public int getEvent() {
            return event;
        }

        protected void updatePosition() {
            this.f_119575_ = reactor.m_58899_().m_123341_() + 0.5D;
            this.f_119576_ = reactor.m_58899_().m_123342_() + 0.5D;
            this.f_119577_ = reactor.m_58899_().m_123343_() + 0.5D;
        }
    }

    /**
     * FORGE bus subscriber because client tick events are game events, not mod lifecycle events.
     */
    @Mod.EventBusSubscriber(modid = "ic2", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static class SoundRecovery {

        /**
         * Counts client ticks between recovery runs; static state only touched from the client
         * tick handler.
         */
        protected static int interval;
        /**
         * Counts recovery runs so the more costly chunk scan happens on every second one.
         */
        protected static int discovery;

        @SubscribeEvent
        public static void updateAudio(TickEvent.ClientTickEvent event) {
            // Each tick fires in two phases; acting only on END keeps the count at one per tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }

            // Runs the body once every 10 ticks: the counter reaches 10, resets to 0 and the work
            // proceeds.
            if (++interval < 10) {
                return;
            }

            interval = 0;

            Minecraft minecraft = Minecraft.m_91087_();

            if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
                return;
            }

            if (!enabled()) {
                return;
            }

            // Skips all recovery and discovery when the MASTER or BLOCKS value from m_92147_ is
            // zero or less, so no sounds are recreated in that case.
            if (minecraft.f_91066_.m_92147_(SoundSource.MASTER) <= 0.0F) {
                return;
            }

            if (minecraft.f_91066_.m_92147_(SoundSource.BLOCKS) <= 0.0F) {
                return;
            }

            // Recovery runs before discovery so restarted sounds are already in the maps and
            // discovery does not start duplicates.
            resumeSounds(minecraft);

            // Discovery runs every second recovery, that is every 20 client ticks.
            if (++discovery >= 2) {
                discovery = 0;

                discoverSounds(minecraft);
            }

            // The other sound controllers recover their own sounds on the same schedule.
            MinerScreen.resumeSounds(minecraft);
            TeleporterCt.resumeSounds(minecraft);
            TerraformerCt.resumeSounds(minecraft);
            MassFabScreen.resumeSounds(minecraft);
        }
    }
}
