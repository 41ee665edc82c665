/*
 * Supplies one armor material constant whose methods all return fixed values, ignoring any armor
 * type passed in.
 */
package sviluppatore.ic2.core.item.armor;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum HazmatMaterial implements ArmorMaterial {

    /**
     * The only constant, so every armor item built from this material shares this one instance.
     */
    INSTANCE;

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // The same 64 is returned for each armor type.
        return 64;
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return 0;
    }

    @Override
    public int m_6646_() {
        return 0;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11673_;
    }

    @Override
    public Ingredient m_6230_() {
        return Ingredient.f_43901_;
    }

    @Override
    public String m_6082_() {
        // Namespaced with the ic2 prefix.
        return "ic2:hazmat";
    }

    @Override
    public float m_6651_() {
        return 0;
    }

    @Override
    public float m_6649_() {
        return 0;
    }
}
