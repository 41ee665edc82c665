// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.piston.PistonBaseBlock: only what the mod calls.
package net.minecraft.world.level.block.piston;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A piston: facing and extended. */
public class PistonBaseBlock extends Block {
    public static final DirectionProperty f_52588_ = BlockStateProperties.f_61372_;
    public static final BooleanProperty f_60153_ = BooleanProperty.m_61465_("extended");

    /**
     * This stub sets no default state, unlike Minecraft, whose constructor makes the default
     * facing north and not extended.
     */
    public PistonBaseBlock(Properties properties) { super(properties); }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(f_52588_, f_60153_); }
}
