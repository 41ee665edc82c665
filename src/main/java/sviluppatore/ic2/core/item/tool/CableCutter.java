package sviluppatore.ic2.core.item.tool;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import sviluppatore.ic2.core.block.wiring.CableBE;
import sviluppatore.ic2.core.item.IBoxable;

/**
 * Cuts one layer of insulation off a cable it left-clicks (CableBlock calls cutInsulation); each
 * layer cut costs one point of durability.
 */
public class CableCutter extends Item implements IBoxable {
    public static final int MAX_DAMAGE = 60;

    public CableCutter(Item.Properties properties) {
        super(properties.m_41503_(MAX_DAMAGE));
    }

    /**
     * Server side only: returns whether a layer was cut. A worn-out cutter is used up.
     */
    public boolean cutInsulation(ItemStack stack, Level level, BlockPos pos) {
        if (level.f_46443_ || !(level.m_7702_(pos) instanceof CableBE cable) || !cable.tryRemoveInsulation()) {
            return false;
        }
        if (stack.m_220157_(1, level.f_46441_, null)) {
            stack.m_41774_(1);
        }
        return true;
    }

    @Override
    public boolean canBeStoredInToolbox(ItemStack stack) {
        return stack.m_150930_(this);
    }
}
