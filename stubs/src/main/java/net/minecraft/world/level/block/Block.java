// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.Block: only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A block type: its state definition (built from m_7926_), default state and behaviour. */
public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2, UPDATE_ALL = 3;
    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;

    public Block(Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        f_49792_ = builder.m_61101_(BlockState::new);
        defaultState = f_49792_.m_61090_();
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void m_49959_(BlockState state) { defaultState = state; }

    public final BlockState m_49966_() { return defaultState; }

    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }

    @Nullable
    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    /** A state of this block with the values of the properties it shares with the given state. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState m_152465_(BlockState from) {
        BlockState s = m_49966_();
        for (Property p : from.m_60734_().f_49792_.m_61090_().m_61147_())
            if (s.m_61138_(p)) s = s.m_61124_(p, from.m_61143_(p));
        return s;
    }

    @Override
    public Item m_5456_() { return Item.f_41373_.getOrDefault(this, Items.f_41852_); }

    /**
     * The game builds this id from the registry key (block.namespace.path); here every plain Block
     * shares one id taken from its class name.
     */
    public String m_7705_() { return "block." + getClass().getSimpleName(); }

    public void m_6402_(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {}

    /**
     * Unlike the game, no mined-block statistic or food exhaustion is applied; only the drops are
     * spawned, and only on a ServerLevel.
     */
    public void m_6240_(Level level, Player player, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, ItemStack tool) {
        if (level instanceof ServerLevel server)
            for (ItemStack s : m_49874_(state, server, pos, blockEntity, player, tool)) m_49840_(level, pos, s);
    }

    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}

    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {}

    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {}

    /** Drops without loot tables: the block's own item. */
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        List<ItemStack> drops = new ArrayList<>();
        Item item = m_5456_();
        if (item != Items.f_41852_) drops.add(new ItemStack(item));
        return drops;
    }

    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, @Nullable BlockEntity be, @Nullable Entity entity, ItemStack tool) {
        return state.m_60734_().m_49635_(state, new LootParams.Builder(level).m_287289_(net.minecraft.world.level.storage.loot.parameters.LootContextParams.f_81462_, be));
    }

    /** Spawns the stack as an item entity at the block. */
    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        // The game adds a random offset and honours the block-drop game rule; this stub always
        // drops at the exact centre.
        if (level.f_46443_ || stack.m_41619_()) return;
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
    }

    public static boolean m_49916_(VoxelShape shape) { return shape.isFullBlock(); }

    public static VoxelShape m_49796_(double x1, double y1, double z1, double x2, double y2, double z2) {
        return Shapes.m_83048_(x1 / 16.0, y1 / 16.0, z1 / 16.0, x2 / 16.0, y2 / 16.0, z2 / 16.0);
    }

    // Forge block extension
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return true; }

    public ItemStack getCloneItemStack(BlockState state, HitResult target, BlockGetter level, BlockPos pos, Player player) { return new ItemStack(this); }

    /**
     * Forge takes this from the fire block's per-block table; here it is a fixed 5 for any
     * lava-ignitable block, else 0, as for the spread speed below.
     */
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return f_60439_.ignitedByLava ? 5 : 0; }

    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return f_60439_.ignitedByLava ? 5 : 0; }

    public boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction direction) { return getFlammability(state, level, pos, direction) > 0; }

    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) { return f_60439_.lightEmission.applyAsInt(state); }

    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) { return f_60439_.explosionResistance; }

    public void onBlockExploded(BlockState state, Level level, BlockPos pos, Explosion explosion) {
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        m_7592_(level, pos, explosion);
    }

    public void m_7592_(Level level, BlockPos pos, Explosion explosion) {}

    public boolean canConnectRedstone(BlockState state, BlockGetter level, BlockPos pos, @Nullable Direction direction) { return state.m_60803_() && direction != null; }

    /**
     * Always true here, whereas Forge checks the tool the block needs against the player's held
     * item.
     */
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) { return true; }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) { return f_60439_.soundType; }

    @Override
    public String toString() { return "Block{" + BuiltInRegistries.f_256975_.m_263177_(this).m_203543_().map(k -> k.m_135782_().toString()).orElse(getClass().getSimpleName()) + "}"; }
}
