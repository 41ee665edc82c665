// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.state.BlockState: only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

/** One state of a block; asks its block for behaviour. */
public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values, StateDefinition<Block, BlockState> definition) {
        super(owner, values, definition);
    }

    public Block m_60734_() { return f_61112_; }

    public boolean m_60713_(Block block) { return f_61112_ == block; }

    public boolean m_204336_(TagKey<Block> tag) { return BuiltInRegistries.f_256975_.m_263177_(f_61112_).m_203656_(tag); }

    /**
     * Reads only the block's properties, so a block that decides random ticking per state is never
     * asked, unlike Minecraft, which lets the block decide.
     */
    public boolean m_60823_() { return f_61112_.f_60439_.randomTicks; }

    public boolean m_60803_() { return f_61112_.m_7899_(this); }

    /** Forge: the state a tool turns this into (hoe: dirt and grass to farmland), or null. */
    @Nullable
    public BlockState getToolModifiedState(UseOnContext context, ToolAction action, boolean simulate) {
        // Ignores the context and simulate and knows only hoe tilling; in Forge the block decides,
        // other actions such as axe stripping also give states, and tilling needs free space
        // above.
        if (action == ToolActions.HOE_TILL && (m_60713_(Blocks.f_50440_) || m_60713_(Blocks.f_50493_) || m_60713_(Blocks.f_50546_))) return Blocks.f_50093_.m_49966_();
        return null;
    }

    public boolean m_60795_() { return f_61112_.f_60439_.isAir; }

    public FluidState m_60819_() { return f_61112_.m_5888_(this); }

    public boolean m_155947_() { return f_61112_ instanceof EntityBlock; }

    public float m_60800_(BlockGetter level, BlockPos pos) { return f_61112_.f_60439_.destroyTime; }

    public VoxelShape m_60808_(BlockGetter level, BlockPos pos) { return f_61112_.m_5940_(this, level, pos, CollisionContext.m_82749_()); }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return f_61112_.m_5939_(this, level, pos, CollisionContext.m_82749_()); }

    public VoxelShape m_60771_(BlockGetter level, BlockPos pos, CollisionContext ctx) { return f_61112_.m_5939_(this, level, pos, ctx); }

    public VoxelShape m_60820_(BlockGetter level, BlockPos pos) { return f_61112_.f_60439_.canOcclude ? m_60808_(level, pos) : Shapes.m_83040_(); }

    public VoxelShape m_60768_(BlockGetter level, BlockPos pos) { return m_60808_(level, pos); }

    public boolean m_280555_() { return f_61112_.f_60439_.hasCollision && !m_60795_(); }

    public boolean m_278200_() { return f_61112_.f_60439_.ignitedByLava; }

    public boolean m_247087_() { return f_61112_.f_60439_.replaceable || m_60795_(); }

    public boolean m_60815_() { return f_61112_.f_60439_.canOcclude; }

    public boolean m_60838_(BlockGetter level, BlockPos pos) { return m_60812_(level, pos).isFullBlock(); }

    /**
     * Ignores side and asks whether the whole collision shape is full, whereas Minecraft checks
     * the support shape of that single face.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction side) { return m_60838_(level, pos); }

    public boolean m_60804_(BlockGetter level, BlockPos pos) { return m_60815_() && m_60838_(level, pos); }

    public RenderShape m_60799_() { return f_61112_.m_7514_(this); }

    public boolean m_60710_(LevelReader level, BlockPos pos) { return f_61112_.m_7898_(this, level, pos); }

    public int m_60746_(BlockGetter level, BlockPos pos, Direction side) { return f_61112_.m_6378_(this, level, pos, side); }

    public void m_60701_(LevelAccessor level, BlockPos pos, int flags) {}

    public void m_60753_(Level level, BlockPos pos, BlockState newState, boolean moved) { f_61112_.m_6810_(this, level, pos, newState, moved); }

    public void m_60696_(Level level, BlockPos pos, BlockState oldState, boolean moved) { f_61112_.m_6807_(this, level, pos, oldState, moved); }

    public void m_60690_(Level level, BlockPos pos, Block from, BlockPos fromPos, boolean moved) { f_61112_.m_6861_(this, level, pos, from, fromPos, moved); }

    public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) { return f_61112_.getExplosionResistance(this, level, pos, explosion); }

    public void onBlockExploded(Level level, BlockPos pos, Explosion explosion) { f_61112_.onBlockExploded(this, level, pos, explosion); }

    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction side) { return f_61112_.isFlammable(this, level, pos, side); }

    public SoundType getSoundType(LevelReader level, BlockPos pos, @Nullable Entity entity) { return f_61112_.getSoundType(this, level, pos, entity); }
}
