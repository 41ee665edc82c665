// Stand-in for the host's (Minecraft) class net.minecraft.world.level.Level: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;

/**
 * A level holding block states and block entities by position, the entities in it, game time and weather.
 * The host advances it with m_8886_ (time) and m_46463_ (scheduled ticks and block entity tickers).
 */
public class Level implements WorldGenLevel {
    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> states = new HashMap<>();
    /** Positions whose state takes random ticks, so a tick need not walk every state. */
    private final Set<Long> randomTicking = new HashSet<>();
    private final Map<Long, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final List<Object[]> scheduled = new ArrayList<>();
    private final LevelData levelData = new LevelData();
    private final Map<ChunkPos, LevelChunk> chunks = new HashMap<>();
    private long gameTime;
    private final GameRules gameRules = new GameRules();
    private final ChunkSource chunkSource = new ChunkSource(this);
    /** Host side: the client level that this server level's block changes are sent to. */
    public Level clientView;
    protected RecipeManager recipeManager;
    protected RegistryAccess registryAccess;
    protected Holder<Biome> biome;

    protected Level(boolean clientSide, @Nullable ResourceKey<Level> dimension) {
        this.f_46443_ = clientSide;
        this.dimension = dimension;
    }

    public boolean m_5776_() { return f_46443_; }

    public ResourceKey<Level> m_46472_() { return dimension; }

    public RandomSource m_213780_() { return f_46441_; }

    public long m_46467_() { return gameTime; }

    public LevelData m_6106_() { return levelData; }

    public boolean m_46470_() { return levelData.m_6534_(); }

    public boolean m_46471_() { return levelData.m_6533_(); }

    public DimensionType m_6042_() { return DimensionType.OVERWORLD; }

    public RecipeManager m_7465_() { return recipeManager; }

    public RegistryAccess m_9598_() { return registryAccess; }

    @Nullable
    public MinecraftServer m_7654_() { return null; }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = states.get(pos.m_121878_());
        return s != null ? s : Blocks.f_50016_.m_49966_();
    }

    @Override
    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos.m_121878_()); }

    @Override
    @Nullable
    public BlockEntity getExistingBlockEntity(BlockPos pos) { return m_7702_(pos); }

    /** Places the state: the old block is told of its removal, a block entity is made for an entity block, neighbours are told (flag 1) and update their shapes (unless flag 16). */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Positions outside the build height (m_141937_ to m_151558_) are stored like any other
        // here, where the game refuses to set them and returns false.
        pos = pos.m_7949_();
        long key = pos.m_121878_();
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        if (state.m_60795_()) states.remove(key); else states.put(key, state);
        if (state.m_60823_()) randomTicking.add(key); else randomTicking.remove(key);
        if (!f_46443_) old.m_60753_(this, pos, state, false);
        else if (old.m_155947_() && old.m_60734_() != state.m_60734_()) m_46747_(pos);
        if (state.m_155947_()) {
            BlockEntity be = m_7702_(pos);
            if (be == null || be.m_58903_() != null && !be.m_58903_().m_155262_(state)) {
                BlockEntity made = ((EntityBlock) state.m_60734_()).m_142194_(pos, state);
                if (made != null) m_151523_(made);
            } else {
                be.m_155250_(state);
            }
        }
        if (!f_46443_) state.m_60696_(this, pos, old, false);
        if ((flags & 1) != 0) m_46672_(pos, old.m_60734_());
        if ((flags & 16) == 0 && !f_46443_) {
            // The neighbours' shapes follow the change; one that turns to air is destroyed.
            for (Direction d : Direction.values()) {
                BlockPos n = pos.m_121945_(d);
                // Each changed neighbour is set or destroyed again with no depth limit, and a
                // destroyed one always drops; the game stops this chain after 512 levels and drops
                // only without flag 32.
                BlockState ns = m_8055_(n), updated = ns.m_60734_().m_7417_(ns, d.m_122424_(), state, this, n, pos);
                if (updated != ns) {
                    if (updated.m_60795_()) m_46961_(n, true); else m_7731_(n, updated, flags & ~1);
                }
            }
        }
        if ((flags & 2) != 0) m_7260_(pos, old, state, flags);
        return true;
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void m_46672_(BlockPos pos, Block source) {
        // Neighbours are told in Direction.values() order (down, up, north, south, west, east);
        // the game tells west, east, down, up, north, south.
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            m_8055_(n).m_60690_(this, n, source, pos, false);
        }
    }

    /**
     * All six neighbours are told as m_46672_ does, while the game visits only the four horizontal
     * ones and reaches a comparator one block further behind a solid block.
     */
    public void m_46717_(BlockPos pos, Block block) { m_46672_(pos, block); }

    public void m_151523_(BlockEntity be) {
        BlockPos pos = be.m_58899_().m_7949_();
        BlockEntity old = blockEntities.put(pos.m_121878_(), be);
        if (old != null && old != be) old.m_7651_();
        be.m_142339_(this);
        be.m_6339_();
        be.onLoad();
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos.m_121878_());
        if (be != null) be.m_7651_();
    }

    /**
     * The moving flag is ignored here, while the game adds flag 64 when it is true.
     */
    public boolean m_7471_(BlockPos pos, boolean moving) { return m_7731_(pos, m_6425_(pos).m_76188_(), 3); }

    public boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); }

    public boolean m_46953_(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop && this instanceof ServerLevel server)
            for (ItemStack s : Block.m_49874_(state, server, pos, m_7702_(pos), breaker, ItemStack.f_41583_)) Block.m_49840_(this, pos, s);
        return m_7731_(pos, m_6425_(pos).m_76188_(), 3);
    }

    @Override
    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    public boolean m_46805_(BlockPos pos) { return true; }

    /** One above the highest non-air block of the column, or the bottom of the level. */
    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored and every non-air state counts, whereas the game's types
        // leave out some blocks, such as non-blocking ones.
        int top = m_141937_();
        for (Long key : states.keySet()) {
            BlockPos p = BlockPos.m_122022_(key);
            if (p.m_123341_() == x && p.m_123343_() == z) top = Math.max(top, p.m_123342_() + 1);
        }
        return top;
    }

    /** Sky darkening: 0 by day, 11 by night. */
    public int m_7445_() {
        // A two-step curve: a time of 6000 gives 0 and 13000 gives 11, where the game's value
        // changes gradually with the sun angle and also rises with rain and thunder.
        long t = gameTime % 24000L;
        return t < 12500L || t > 23500L ? 0 : 11;
    }

    /**
     * Block light is left out and the sky counts as full light wherever m_45527_ holds, so a
     * covered position gives 0.
     */
    public int m_45524_(BlockPos pos, int darken) { return m_45527_(pos) ? Math.max(0, 15 - darken) : 0; }

    public boolean m_46832_(BlockPos from, BlockPos to) { return true; }

    /** True if no block collision box meets the box. */
    public boolean m_45756_(@Nullable Entity entity, AABB box) {
        // Only block shapes are tested here; the entity is ignored, and other entities' hard
        // collision boxes and the world border, which the game also checks, never block.
        for (Map.Entry<Long, BlockState> e : states.entrySet()) {
            BlockPos p = BlockPos.m_122022_(e.getKey());
            for (AABB b : e.getValue().m_60812_(this, p).m_83299_())
                if (b.m_82386_(p.m_123341_(), p.m_123342_(), p.m_123343_()).m_82381_(box)) return false;
        }
        return true;
    }

    public ChunkSource m_7726_() { return chunkSource; }

    /** sendBlockUpdated: the state and the block entity's update packet go to the client level, as the game's packets do. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (f_46443_ || clientView == null) return;
        BlockState state = m_8055_(pos);
        boolean placed = clientView.m_8055_(pos) != state && clientView.m_7731_(pos, state, 0);
        BlockEntity be = m_7702_(pos), shown = clientView.m_7702_(pos);
        if (be == null || shown == null) return;
        if (placed) shown.handleUpdateTag(be.m_5995_());
        else if (be.m_58483_() instanceof net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket packet) shown.onDataPacket(null, packet);
    }

    /**
     * Sound calls do nothing here, where a server level sends them to nearby players.
     */
    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}

    public void m_220407_(GameEvent event, BlockPos pos, GameEvent.Context context) {}

    public boolean m_7966_(Player player, BlockPos pos) { return true; }

    @Override
    public int m_141937_() { return -64; }

    @Override
    public int m_151558_() { return 320; }

    public int m_141928_() { return m_151558_() - m_141937_(); }

    @Override
    public int m_5736_() { return 63; }

    /** True when no non-air block is at or above pos. */
    public boolean m_45527_(BlockPos pos) {
        for (Long key : states.keySet()) {
            BlockPos p = BlockPos.m_122022_(key);
            if (p.m_123341_() == pos.m_123341_() && p.m_123343_() == pos.m_123343_() && p.m_123342_() >= pos.m_123342_()) return false;
        }
        return true;
    }

    /** Sky light (15 by day, 4 by night where the sky is seen), else 0. */
    public int m_46803_(BlockPos pos) {
        if (!m_45527_(pos.m_7494_())) return 0;
        long t = gameTime % 24000L;
        return t < 12500L || t > 23500L ? 15 : 4;
    }

    /** The biome written into the chunk's cell, else the level's biome. */
    @Override
    public Holder<Biome> m_204166_(BlockPos pos) {
        LevelChunk chunk = chunks.get(new ChunkPos(pos));
        int section = (pos.m_123342_() - m_141937_()) >> 4;
        if (chunk != null && section >= 0 && section < chunk.m_7103_().length) {
            Holder<Biome> h = chunk.m_7103_()[section].m_187996_().m_63087_((pos.m_123341_() & 15) >> 2, (pos.m_123342_() & 15) >> 2, (pos.m_123343_() & 15) >> 2);
            if (h != null) return h;
        }
        if (biome == null) biome = Holder.m_205709_(new Biome());
        return biome;
    }

    public LevelChunk m_46745_(BlockPos pos) { return chunks.computeIfAbsent(new ChunkPos(pos), c -> new LevelChunk(this, c)); }

    /** Block entities within a chunk, for LevelChunk. */
    public Map<BlockPos, BlockEntity> blockEntitiesIn(ChunkPos chunk) {
        Map<BlockPos, BlockEntity> out = new LinkedHashMap<>();
        for (BlockEntity be : blockEntities.values()) {
            BlockPos p = be.m_58899_();
            if (p.m_123341_() >> 4 == chunk.f_45578_ && p.m_123343_() >> 4 == chunk.f_45579_) out.put(p, be);
        }
        return out;
    }

    /** The strongest redstone signal a neighbour gives into pos. */
    public int m_277086_(BlockPos pos) {
        int best = 0;
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            // Only each neighbour's own signal counts here, while the game also lets a solid
            // neighbour pass on the strong power it receives.
            best = Math.max(best, m_8055_(n).m_60746_(this, n, d));
        }
        return best;
    }

    /** True if a neighbour gives a redstone signal into pos. */
    public boolean m_276867_(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos n = pos.m_121945_(d);
            // As in m_277086_, strong power passed through a solid neighbour is not seen.
            if (m_8055_(n).m_60746_(this, n, d) > 0) return true;
        }
        return false;
    }

    public void m_186460_(BlockPos pos, Block block, int delay) { scheduled.add(new Object[]{pos.m_7949_(), block, gameTime + delay}); }

    public void m_186469_(BlockPos pos, Fluid fluid, int delay) { scheduled.add(new Object[]{pos.m_7949_(), fluid, gameTime + delay}); }

    public boolean m_7967_(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** The entities in the level (removed ones are dropped first), for the host to tick. */
    public Iterable<Entity> m_8583_() {
        entities.removeIf(Entity::m_213877_);
        return new ArrayList<>(entities);
    }

    public <T extends Entity> List<T> m_45976_(Class<T> clazz, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) if (clazz.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box)) out.add(clazz.cast(e));
        return out;
    }

    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }

    public DamageSources m_269111_() { return new DamageSources(m_9598_()); }

    public GameRules m_46469_() { return gameRules; }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}

    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    /** Advances game time by one tick. */
    public void m_8886_() { gameTime++; }

    /** Runs the due scheduled block and fluid ticks, random block ticks (3 in 4096 a tick), then the tickers of all block entities. */
    public void m_46463_() {
        List<Object[]> due = new ArrayList<>();
        for (Iterator<Object[]> it = scheduled.iterator(); it.hasNext(); ) {
            Object[] t = it.next();
            if ((long) t[2] <= gameTime) { due.add(t); it.remove(); }
        }
        for (Object[] t : due) {
            BlockPos pos = (BlockPos) t[0];
            BlockState state = m_8055_(pos);
            if (t[1] instanceof Block b && state.m_60713_(b) && this instanceof ServerLevel server) b.m_213897_(state, server, pos, f_46441_);
            else if (t[1] instanceof Fluid f && m_6425_(pos).m_76152_() == f) f.m_6292_(this, pos, m_6425_(pos));
        }
        if (this instanceof ServerLevel server) {
            for (Long key : new ArrayList<>(randomTicking)) {
                BlockState state = states.get(key);
                if (state != null && state.m_60823_() && f_46441_.m_188503_(4096) < 3) state.m_60734_().m_213898_(state, server, BlockPos.m_122022_(key), f_46441_);
            }
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.m_58901_()) continue;
            BlockState state = m_8055_(be.m_58899_());
            if (!(state.m_60734_() instanceof EntityBlock eb)) continue;
            tick(eb, state, be);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(EntityBlock eb, BlockState state, T be) {
        BlockEntityTicker<T> ticker = eb.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType<T>) be.m_58903_());
        if (ticker != null) ticker.m_155252_(this, be.m_58899_(), state, be);
    }
}
