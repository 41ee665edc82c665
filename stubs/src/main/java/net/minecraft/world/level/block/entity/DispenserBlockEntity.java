// Stand-in for the host's (Minecraft) class net.minecraft.world.level.block.entity.DispenserBlockEntity: only what the dispenser uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** The nine slots of a dispenser. */
public class DispenserBlockEntity extends BlockEntity {
    protected final NonNullList<ItemStack> items = NonNullList.m_122780_(9, ItemStack.f_41583_);

    public DispenserBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    /** getRandomSlot: one of the filled slots, each as likely; -1 when all are empty. */
    public int m_222761_(RandomSource random) {
        int slot = -1, filled = 1;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).m_41619_() && random.m_188503_(filled++) == 0) slot = i;
        }
        return slot;
    }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        return items.get(slot);
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
    }
}
