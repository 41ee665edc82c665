/*
 * Plays client-side tool sounds for the local player: a looping idle sound while a Chainsaw is
 * held, throttled chainsaw and active NanoSaber sounds while breaking or attacking, and a registry
 * of per-item profiles with an optional loop, optional stop sound and random use sounds. The tick
 * handler starts or replaces the two loops at each tick start and tears everything down when the
 * client has no player. The break-speed and attack handlers choose use sounds. Static fields hold
 * the single chainsaw loop, the single registered-item loop with its profile, and the last game
 * tick each throttled sound played. Both loop classes also check their own conditions each tick
 * and stop themselves.
 */
package sviluppatore.ic2.client.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.tool.Chainsaw;
import sviluppatore.ic2.core.item.tool.NanoSaber;

@Mod.EventBusSubscriber(modid = "ic2", value = Dist.CLIENT)
public class ToolSoundsCt {
    /**
     * Keyed by item reference identity, so each Item maps to at most one profile.
     */
    public static final Map<Item, ItemSoundProfile> ITEM_SOUND_PROFILES = new IdentityHashMap<>();
    public static ChainsawLoopSound chainsawLoopSound;

    @Nullable
    protected static ItemLoopSound registeredItemLoopSound = null;
    /**
     * Tracks which profile the current registered loop belongs to. tickRegisteredItemLoop compares
     * it to decide whether the running loop can be kept.
     */
    @Nullable
    protected static ItemSoundProfile activeItemSoundProfile = null;

    /**
     * Starting at -4 means the first event at game tick 0 passes the 4-tick throttle, since 0 -
     * (-4) = 4.
     */
    protected static long lastChainsawUseTick = -4L;
    protected static long lastNanoSaberMiningTick = -4L;
    protected static long lastRegisteredUseTick = -4L;

    protected ToolSoundsCt() {}

    public static ItemSoundProfile register(
            Item item,
            @Nullable SoundEvent loopSound,
            @Nullable SoundEvent stopSound,
            SoundEvent... useSounds
    ) {
        return registerItemSounds(item, loopSound, stopSound, useSounds);
    }

    public static ItemSoundProfile register(
            Item item,
            Predicate<ItemStack> activePredicate,
            @Nullable SoundEvent loopSound,
            @Nullable SoundEvent stopSound,
            SoundEvent... useSounds
    ) {
        return registerItemSounds(item, activePredicate, loopSound, stopSound, useSounds);
    }

    public static ItemSoundProfile registerItemSounds(
            Item item,
            @Nullable SoundEvent loopSound,
            @Nullable SoundEvent stopSound,
            SoundEvent... useSounds
    ) {
        // The default predicate accepts every stack, so such profiles are active whenever their
        // item is held.
        return registerItemSounds(item, stack -> true, loopSound, stopSound, useSounds);
    }

    public static ItemSoundProfile registerItemSounds(
            Item item,
            Predicate<ItemStack> activePredicate,
            @Nullable SoundEvent loopSound,
            @Nullable SoundEvent stopSound,
            SoundEvent... useSounds
    ) {
        ItemSoundProfile profile = new ItemSoundProfile(item, activePredicate, loopSound, stopSound, useSounds);
        // Registering the same item again replaces its earlier profile.
        ITEM_SOUND_PROFILES.put(item, profile);
        return profile;
    }

    public static void unregister(Item item) {
        unregisterItemSounds(item);
    }

    public static void unregisterItemSounds(Item item) {
        ItemSoundProfile removed = ITEM_SOUND_PROFILES.remove(item);

        // The loop is only stopped when the removed profile is the one currently playing. No stop
        // sound is played.
        if (removed != null && activeItemSoundProfile == removed) {
            stopRegisteredItemLoop(Minecraft.m_91087_(), false, Minecraft.m_91087_().f_91074_);
        }
    }

    @Nullable
    public static ItemSoundProfile get(Item item) {
        return getItemSoundProfile(item);
    }

    @Nullable
    public static ItemSoundProfile getItemSoundProfile(Item item) {
        return ITEM_SOUND_PROFILES.get(item);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;

        // Without a player both loops are stopped silently and all throttle ticks reset, so the
        // first use in the next session plays at once.
        if (player == null || minecraft.f_91073_ == null) {
            stopChainsawLoop(minecraft, false, null);
            stopRegisteredItemLoop(minecraft, false, null);
            lastChainsawUseTick = -4L;
            lastNanoSaberMiningTick = -4L;
            lastRegisteredUseTick = -4L;
            return;
        }

        ItemStack heldItem = player.m_21205_();

        if (heldItem.m_41720_() instanceof Chainsaw) {
            // A new chainsaw loop is created when none exists, the old one has finished, or it
            // belongs to a different player object. The old one is stopped first so two never
            // overlap.
            if (player.m_6084_() && (chainsawLoopSound == null || chainsawLoopSound.m_7801_() || !chainsawLoopSound.isFor(player))) {
                stopChainsawLoop(minecraft, false, null);
                chainsawLoopSound = new ChainsawLoopSound(player);
                minecraft.m_91106_().m_120367_(chainsawLoopSound);
            }
        } else {
            // Leaving the chainsaw plays the chainsaw stop sound, but only if a loop was actually
            // running.
            stopChainsawLoop(minecraft, true, player);
        }

        tickRegisteredItemLoop(minecraft, player, heldItem);
    }

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer localPlayer = minecraft.f_91074_;
        Player player = event.getEntity();

        // Only events whose player is the local player pass, so each client plays sounds only for
        // itself.
        if (localPlayer == null || player != localPlayer || !player.m_9236_().f_46443_) return;

        ItemStack heldItem = player.m_21205_();
        long gameTime = player.m_9236_().m_46467_();

        if (heldItem.m_41720_() instanceof Chainsaw) {
            // The first test also lets a sound through when game time went backwards. Example:
            // last = 100; ticks 101 to 103 are skipped and tick 104 plays.
            if (gameTime < lastChainsawUseTick || gameTime - lastChainsawUseTick >= 4L) {
                lastChainsawUseTick = gameTime;
                SoundEvent sound = player.m_217043_().m_188499_()
                        ? IC2Registries.CHAINSAW_USE_ONE_SOUND.get()
                        : IC2Registries.CHAINSAW_USE_TWO_SOUND.get();

                playLocal(player, sound);
            }

            // A held chainsaw is fully handled here, so a profile registered for a Chainsaw item
            // never gets its use sound from breaking.
            return;
        }

        // An inactive NanoSaber falls through to the registered profile lookup.
        if (heldItem.m_41720_() instanceof NanoSaber nanoSaber && nanoSaber.isActive(heldItem)) {
            if (gameTime < lastNanoSaberMiningTick || gameTime - lastNanoSaberMiningTick >= 4L) {
                lastNanoSaberMiningTick = gameTime;
                playLocal(player, getNanoSaberSwingSound(player));
            }

            return;
        }

        playRegisteredUseSound(player, heldItem, true);
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer localPlayer = minecraft.f_91074_;
        Player player = event.getEntity();

        if (localPlayer == null || player != localPlayer || !player.m_9236_().f_46443_) return;

        ItemStack heldItem = player.m_21205_();

        if (heldItem.m_41720_() instanceof NanoSaber nanoSaber && nanoSaber.isActive(heldItem)) {
            playLocal(player, getNanoSaberSwingSound(player));
            return;
        }

        // Attacks are not throttled, so each attack event can play a use sound.
        playRegisteredUseSound(player, heldItem, false);
    }

    public static void start(Minecraft minecraft, LocalPlayer player, ItemStack stack) {
        tickRegisteredItemLoop(minecraft, player, stack);
    }

    public static void stop(Minecraft minecraft, boolean playStop, @Nullable LocalPlayer player) {
        stopRegisteredItemLoop(minecraft, playStop, player);
    }

    /**
     * Looks up the profile for the stack's item. If there is none, it has no loop sound, it is
     * inactive, or the player check fails, any running loop is stopped, with a stop sound. A
     * finished loop, a different profile or a different player restarts it.
     */
    public static void tickRegisteredItemLoop(Minecraft minecraft, LocalPlayer player, ItemStack stack) {
        ItemSoundProfile profile = ITEM_SOUND_PROFILES.get(stack.m_41720_());

        if (profile == null || profile.getLoopSound() == null || !profile.isActive(stack) || !player.m_6084_()) {
            stopRegisteredItemLoop(minecraft, true, player);
            return;
        }

        // The running loop is kept only if it has not finished, belongs to this same profile
        // object and to this player.
        if (registeredItemLoopSound != null
                && !registeredItemLoopSound.m_7801_()
                && activeItemSoundProfile == profile
                && registeredItemLoopSound.isFor(player)) {
            return;
        }

        // A stop sound plays only when switching from a different item's profile. Restarting for
        // the same item, such as after re-registering it or after its loop ended, is silent.
        stopRegisteredItemLoop(minecraft, activeItemSoundProfile != null && activeItemSoundProfile.getItem() != profile.getItem(), player);
        activeItemSoundProfile = profile;
        registeredItemLoopSound = new ItemLoopSound(player, profile);
        minecraft.m_91106_().m_120367_(registeredItemLoopSound);
    }

    public static void stopRegisteredItemLoop(Minecraft minecraft, boolean playStop, @Nullable LocalPlayer player) {
        // The profile is captured before it is cleared so its stop sound can still be played
        // below.
        ItemSoundProfile profile = activeItemSoundProfile;

        if (registeredItemLoopSound != null) {
            minecraft.m_91106_().m_120399_(registeredItemLoopSound);
            registeredItemLoopSound = null;
        }

        activeItemSoundProfile = null;

        // The stop sound needs a non-null player that passes the check, a profile that was active,
        // and a stop sound in that profile.
        if (playStop && player != null && player.m_6084_() && profile != null && profile.getStopSound() != null) {
            playLocal(player, profile.getStopSound());
        }
    }

    public static void use(Player player, ItemStack stack) {
        playRegisteredUseSound(player, stack, false);
    }

    public static void use(Player player, ItemStack stack, boolean throttle) {
        playRegisteredUseSound(player, stack, throttle);
    }

    /**
     * Plays a random use sound from the held item's active profile. With throttle set, it plays at
     * most once per 4 game ticks.
     */
    public static void playRegisteredUseSound(Player player, ItemStack stack, boolean throttle) {
        ItemSoundProfile profile = ITEM_SOUND_PROFILES.get(stack.m_41720_());

        if (profile == null || !profile.isActive(stack)) return;

        SoundEvent sound = profile.getRandomUseSound(player);

        if (sound == null) return;

        if (throttle) {
            long gameTime = player.m_9236_().m_46467_();
            // One lastRegisteredUseTick is shared by all registered items, so switching items
            // within 4 ticks can suppress a sound.
            if (gameTime < lastRegisteredUseTick || gameTime - lastRegisteredUseTick >= 4L) {
                lastRegisteredUseTick = gameTime;
                playLocal(player, sound);
            }

            return;
        }

        playLocal(player, sound);
    }

    public static void stopChainsawLoop(Minecraft minecraft, boolean playStop, @Nullable LocalPlayer player) {
        // With no loop running, nothing is stopped and no stop sound plays.
        if (chainsawLoopSound == null) return;

        minecraft.m_91106_().m_120399_(chainsawLoopSound);
        chainsawLoopSound = null;

        if (playStop && player != null && player.m_6084_()) {
            playLocal(player, IC2Registries.CHAINSAW_STOP_SOUND.get());
        }
    }

    public static void play(Player player, SoundEvent sound) {
        playLocal(player, sound);
    }

    public static void play(Player player, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playLocal(player, sound, source, volume, pitch);
    }

    public static void playLocal(Player player, SoundEvent sound) {
        playLocal(player, sound, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Plays at the player's current coordinates through the player's own level. The final false
     * argument is passed as given.
     */
    public static void playLocal(Player player, SoundEvent sound, SoundSource source, float volume, float pitch) {
        player.m_9236_().m_7785_(
                player.m_20185_(),
                player.m_20186_(),
                player.m_20189_(),
                sound,
                source,
                volume,
                pitch,
                false
        );
    }

    public static SoundEvent getNanoSaberSwingSound(Player player) {
        // The random number is between 0 and 2: 1 picks the second swing sound, 2 the third, and 0
        // the first.
        return switch (player.m_217043_().m_188503_(3)) {
            case 1 -> IC2Registries.NANO_SABER_SWING_TWO_SOUND.get();
            case 2 -> IC2Registries.NANO_SABER_SWING_THREE_SOUND.get();
            default -> IC2Registries.NANO_SABER_SWING_ONE_SOUND.get();
        };
    }

    /**
     * A looping chainsaw idle sound tied to one LocalPlayer. The constructor fixes the looping,
     * volume and pitch fields and starts it at the player's position.
     */
    public static class ChainsawLoopSound extends AbstractTickableSoundInstance {
        protected LocalPlayer player;

        public ChainsawLoopSound(LocalPlayer player) {
            super(IC2Registries.CHAINSAW_IDLE_SOUND.get(), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.player = player;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119582_ = false;
            updatePosition();
        }

        public boolean isFor(LocalPlayer player) {
            return this.player == player;
        }

        public LocalPlayer getPlayer() {
            return player;
        }

        public void stopSound() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();

            if (player.m_213877_()
                    || !player.m_6084_()
                    || minecraft.f_91074_ != player
                    || !(player.m_21205_().m_41720_() instanceof Chainsaw)) {
                m_119609_();
                return;
            }

            updatePosition();
        }

        protected void updatePosition() {
            this.f_119575_ = player.m_20185_();
            this.f_119576_ = player.m_20186_();
            this.f_119577_ = player.m_20189_();
        }
    }

    /**
     * Describes how one item sounds. activePredicate further limits when stacks of that item count
     * as active.
     */
    public static class ItemSoundProfile {
        protected final Item item;
        protected final Predicate<ItemStack> activePredicate;
        @Nullable
        protected final SoundEvent loopSound;
        @Nullable
        protected final SoundEvent stopSound;
        protected final SoundEvent[] useSounds;

        public ItemSoundProfile(
                Item item,
                Predicate<ItemStack> activePredicate,
                @Nullable SoundEvent loopSound,
                @Nullable SoundEvent stopSound,
                SoundEvent... useSounds
        ) {
            this.item = item;
            this.activePredicate = activePredicate;
            this.loopSound = loopSound;
            this.stopSound = stopSound;
            // The array is cloned here and in getUseSounds, so neither the caller's array nor a
            // returned one can alter the profile.
            this.useSounds = useSounds.clone();
        }

        public Item getItem() {
            return item;
        }

        public boolean isActive(ItemStack stack) {
            // The stack must be of this exact item and must pass the predicate.
            return stack.m_150930_(item) && activePredicate.test(stack);
        }

        @Nullable
        public SoundEvent getLoopSound() {
            return loopSound;
        }

        @Nullable
        public SoundEvent getStopSound() {
            return stopSound;
        }

        public SoundEvent[] getUseSounds() {
            return useSounds.clone();
        }

        @Nullable
        public SoundEvent getRandomUseSound(Player player) {
            // An empty array yields null, which callers treat as "play nothing".
            if (useSounds.length == 0) return null;
            return useSounds[player.m_217043_().m_188503_(useSounds.length)];
        }
    }

    /**
     * Like ChainsawLoopSound, but for a registered profile. It ends once the player's held stack
     * is no longer active for that profile.
     */
    public static class ItemLoopSound extends AbstractTickableSoundInstance {
        protected final LocalPlayer player;
        protected final ItemSoundProfile profile;

        public ItemLoopSound(LocalPlayer player, ItemSoundProfile profile) {
            // The loop sound is passed straight through. tickRegisteredItemLoop only constructs
            // this after checking that it is non-null.
            super(profile.getLoopSound(), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.player = player;
            this.profile = profile;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119582_ = false;
            updatePosition();
        }

        public boolean isFor(LocalPlayer player) {
            return this.player == player;
        }

        public LocalPlayer getPlayer() {
            return player;
        }

        public ItemSoundProfile getProfile() {
            return profile;
        }

        public void stopSound() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();
            ItemStack heldItem = player.m_21205_();

            if (player.m_213877_()
                    || !player.m_6084_()
                    || minecraft.f_91074_ != player
                    || !profile.isActive(heldItem)) {
                m_119609_();
                return;
            }

            updatePosition();
        }

        protected void updatePosition() {
            this.f_119575_ = player.m_20185_();
            this.f_119576_ = player.m_20186_();
            this.f_119577_ = player.m_20189_();
        }
    }
}
