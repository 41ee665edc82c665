// Stand-in for the host's (Minecraft) class net.minecraft.world.item.DiggerItem: the shared base of the
// axe, pickaxe and shovel the mod extends.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.TierSortingRegistry;

/** A tool of a tier that digs the blocks of one tag fast and drops them when the tier suffices. */
public class DiggerItem extends Item {
    protected final Tier tier;
    protected final TagKey<Block> blocks;
    protected final float speed;
    protected final float attackDamage;

    public DiggerItem(float attackDamage, float attackSpeed, Tier tier, TagKey<Block> blocks, Properties props) {
        super(props.defaultDurability(tier.m_6609_()));
        this.tier = tier;
        this.blocks = blocks;
        this.speed = tier.m_6624_();
        this.attackDamage = attackDamage + tier.m_6631_();
    }

    @Override
    public float m_8102_(ItemStack stack, BlockState state) { return state.m_204336_(blocks) ? speed : 1.0F; }

    /** mineBlock: one use of the tool for each block mined that is not broken at once. */
    @Override
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        if (!level.f_46443_ && state.m_60800_(level, pos) != 0.0F) stack.m_41622_(1, entity, e -> {});
        return true;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repair) { return tier.m_6282_().test(repair); }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return state.m_204336_(blocks) && TierSortingRegistry.isCorrectTierForDrops(tier, state);
    }
}
