package sviluppatore.ic2.core.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class Gradual extends Item {

    public static final int MAX_DAMAGE = 10000;

    /*
     * The NO_REPAIR property blocks anvil repairing.
     * It does NOT modify the damage directly.
     */
    public Gradual(Properties props) {
        super(props.m_41503_(MAX_DAMAGE).setNoRepair());
    }

    /**
     * Requires a value above 1, so stored values 0 and 1 both count as undamaged.
     */
    public boolean isDamaged(@NotNull ItemStack stack) {
        return stack.m_150930_(this) && stack.m_41773_() > 1;
    }

    @Override
    public boolean m_142522_(@NotNull ItemStack stack) {
        // True for every stack of this item, whatever its damage value.
        return stack.m_150930_(this);
    }
}
