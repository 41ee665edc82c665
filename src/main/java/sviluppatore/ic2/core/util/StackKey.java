package sviluppatore.ic2.core.util;

import java.util.Objects;

import net.minecraft.world.item.ItemStack;

/**
 * A map key for a stack: equal when item and tag are equal (Stacks.isStackEqual), whatever the
 * count. Keeps the stack it was made from, so that stack must not change afterwards.
 */
public final class StackKey {
    private final ItemStack stack;

    public StackKey(ItemStack stack) {
        this.stack = stack;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StackKey key && Stacks.isStackEqual(this.stack, key.stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.stack.m_41720_(), this.stack.m_41783_());
    }
}
