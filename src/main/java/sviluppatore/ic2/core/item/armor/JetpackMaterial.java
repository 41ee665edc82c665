/*
 * Supplies the fixed armor stats that Jetpack passes to its ArmorItem constructor, as a
 * single-constant enum. Every getter returns a constant that does not depend on the armor type it
 * is given.
 */
package sviluppatore.ic2.core.item.armor;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum JetpackMaterial implements ArmorMaterial {

    INSTANCE;

    @Override
    public int m_266425_(ArmorItem.Type type) {

        return 27;

    }

    @Override
    public int m_7366_(ArmorItem.Type type) {

        // Returns 0 for every type, including the chestplate type Jetpack uses.
        return 0;

    }

    @Override
    public int m_6646_() {

        return 10;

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

        // A namespaced string "ic2:jetpack", returned as is.
        return "ic2:jetpack";

    }

    @Override
    public float m_6651_() {

        return 0.0F;

    }

    @Override
    public float m_6649_() {

        return 0.0F;

    }

}
