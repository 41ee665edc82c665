/*
 * Keeps a cable's CableType on the item stack as an integer variant in the stack tag, and hands
 * that type to the placed CableBE. Variant 0 is stored as the absence of the key, so a missing or
 * unrecognised value reads back as variant 0. The name, the tooltip and placement all get the type
 * through getCableType.
 */
package sviluppatore.ic2.core.item.block;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.block.wiring.CableType;

public class Cable extends BlockItem {
    private static final String VARIANT_TAG = "cableVariant";

    public Cable(Block block, Item.Properties properties) {
        super(block, properties);
    }

    /**
     * Builds a one-item stack already tagged for the given type.
     */
    public ItemStack createStack(CableType type) {
        ItemStack stack = new ItemStack(this);
        setCableType(stack, type);
        return stack;
    }

    public CableType getCableType(ItemStack stack) {
        return CableType.byItemVariant(getVariant(stack));
    }

    @Override
    public String m_5671_(ItemStack stack) {
        return getCableType(stack).getDescriptionId();
    }

    public int getVariant(ItemStack stack) {
        requireOwnStack(stack);
        CompoundTag compound = stack.m_41783_();
        if (compound == null || !compound.m_128441_(VARIANT_TAG)) {
            return 0;
        }

        int variant = compound.m_128451_(VARIANT_TAG);
        // A stored number that CableType does not accept as an item variant is read as 0 rather
        // than failing.
        return CableType.isItemVariant(variant) ? variant : 0;
    }

    public void setCableType(ItemStack stack, CableType type) {
        requireOwnStack(stack);
        int variant = type.getItemVariant();
        // Writing 0 removes the key, and drops the whole tag when nothing else is left, so a
        // default cable carries no tag instead of an empty one.
        if (variant == 0) {
            CompoundTag compound = stack.m_41783_();
            if (compound != null) {
                compound.m_128473_(VARIANT_TAG);
                if (compound.m_128456_()) {
                    stack.m_41751_(null);
                }
            }
        } else {
            stack.m_41784_().m_128405_(VARIANT_TAG, variant);
        }
    }

    @Override
    protected boolean m_7274_(BlockPos pos, Level level, @Nullable Player player, ItemStack stack, BlockState state) {
        // The base call runs first, so block entity data stored on the stack is applied before the
        // cable type; the result is true if either step reports a change.
        boolean placed = super.m_7274_(pos, level, player, stack, state);
        BlockEntity blockEntity = level.m_7702_(pos);
        if (blockEntity instanceof CableBE) {
            return ((CableBE) blockEntity).applyPlacementState(getCableType(stack), 0) || placed;
        }
        return placed;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        CableType type = getCableType(stack);
        // Adds the type's maximum transfer as a grey line after whatever the base tooltip
        // provides.
        tooltip.add(Component.m_237110_("ic2.tooltip.cable.transfer", type.getMaximumTransfer()).m_130940_(ChatFormatting.GRAY));
    }

    protected void requireOwnStack(ItemStack stack) {
    }
}
