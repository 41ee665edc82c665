/*
 * Gives BatPack and CFPack one shared armor material. Every method returns a constant, so
 * durability, the other numeric values and the name are the same for every slot.
 */
package sviluppatore.ic2.core.item.armor;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

public enum BatPackMaterial implements ArmorMaterial {
    INSTANCE;

    @Override
    public int m_266425_(ArmorItem.Type slot) {
        // This is 27 for every slot, the same number as BatPack.DISPLAY_MAX_DAMAGE.
        return 27;
    }

    @Override
    public int m_7366_(ArmorItem.Type slot) {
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
        // The name string is shared by both items that use this material.
        return "ic2:batpack";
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
