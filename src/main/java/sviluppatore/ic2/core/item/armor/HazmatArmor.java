package sviluppatore.ic2.core.item.armor;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.ElectricDamage;

/**
 * Hazmat suit piece; one class for all four slots, the type comes from the constructor. A complete
 * suit keeps radiation away and nullifies fire and electricity; the pieces wear by durability
 * (64, from HazmatMaterial).
 */
public class HazmatArmor extends ArmorItem {
    protected static final EquipmentSlot[] ARMOR_SLOTS = new EquipmentSlot[] { EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD };

    public HazmatArmor(ArmorItem.Type type, Properties properties) {
        super(HazmatMaterial.INSTANCE, type, properties);
    }

    /**
     * True only when each of the four armour slots holds a hazmat piece.
     */
    public static boolean hasCompleteHazmat(LivingEntity entity) {
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            if (!(entity.m_6844_(slot).m_41720_() instanceof HazmatArmor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stops both new radiation and the damage of radiation already taken; the complete suit is
     * needed.
     */
    public static boolean hasRadiationProtection(LivingEntity entity) {
        return hasCompleteHazmat(entity);
    }

    /**
     * Sources a complete suit nullifies: every fire source and the electricity of cables and
     * tesla coils.
     */
    public static boolean absorbs(DamageSource source) {
        return addsFireResistance(source) || source.m_276093_(ElectricDamage.ELECTRICITY);
    }

    /**
     * Fire sources also give the wearer fire resistance.
     */
    public static boolean addsFireResistance(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268745_);
    }

    /**
     * Wears the piece by amount durability points; a piece worn out breaks in its slot.
     */
    public void damageArmor(ItemStack stack, LivingEntity entity, int amount) {
        if (amount > 0) {
            EquipmentSlot slot = this.m_266204_().m_266308_();
            stack.m_41622_(amount, entity, wearer -> wearer.m_21166_(slot));
        }
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }
}
