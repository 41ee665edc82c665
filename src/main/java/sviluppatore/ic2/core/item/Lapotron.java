/*
 * A high-capacity energy item that turns its stored energy into a display damage from 1 to 26.
 * From that value it derives a five-step charge level, the durability bar width out of 13, and a
 * hue-based bar colour.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class Lapotron extends BaseEnergy {
    public static final int ENERGY_CAPACITY = 10_000_000;
    public static final int ENERGY_TRANSFER_LIMIT = 8_092;
    public static final int ENERGY_TIER = 4;
    private static final int DISPLAY_MAX_DAMAGE = 27;

    public Lapotron(Properties props) {
        super(props, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER, true);
    }

    public int getChargeLevel(final ItemStack stack) {
        int damage = getDisplayDamage(stack);
        if (damage <= 1)           return 4; // 4: damage <= 1
        if (damage >= 26)          return 0; // 0: damage >= 26
        // Middle values step down: damage 2 gives 3, 14 gives 2, and 25 gives 1.
        return 3 - 3 * (damage-2) / 24;      // 3..1: [2, 25]
    }

    @Override
    public boolean m_142522_(@NotNull ItemStack stack) {
        return stack.m_150930_(this);
    }

    @Override
    public int m_142158_(@NotNull ItemStack stack) {
        if (!stack.m_150930_(this)) return 0;

        return Mth.m_14045_(
                Math.round(13.0f - getDisplayDamage(stack) * 13.0f / DISPLAY_MAX_DAMAGE),
                0,
                13
        );
    }

    @Override
    public int m_142159_(@NotNull ItemStack stack) {
        if (!stack.m_150930_(this)) return 0;

        float chargeRatio = Math.max(0.0f, (DISPLAY_MAX_DAMAGE - getDisplayDamage(stack))/(float)DISPLAY_MAX_DAMAGE);
        // The hue grows with charge, from 0 when empty to just under a third at display damage 1.
        return Mth.m_14169_(chargeRatio / 3.0f, 1.0f, 1.0f);
    }

    protected int getDisplayDamage(ItemStack stack) {
        if (!stack.m_150930_(this)) return DISPLAY_MAX_DAMAGE-1;

        // Scales energy onto 0..25 in long arithmetic. A full 10,000,000 gives step 25 and display
        // damage 1, half gives step 12 and damage 14, and empty gives damage 26.
        int chargeStep = (int)(getStoredEnergy(stack)*(long)(DISPLAY_MAX_DAMAGE-2)/ENERGY_CAPACITY);
        return DISPLAY_MAX_DAMAGE-1 - chargeStep;
    }
}
