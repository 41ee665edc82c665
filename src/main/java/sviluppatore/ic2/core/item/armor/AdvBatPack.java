/*
 * Makes the larger battery chest item. It reuses every BatPack behavior and passes bigger
 * capacity, transfer and tier numbers through the protected BatPack constructor.
 */
package sviluppatore.ic2.core.item.armor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class AdvBatPack extends BatPack {

    /**
     * These constants hide BatPack's same-named constants. The instance fields set through super
     * hold these values, so the getters report 600000, 1000 and 2.
     */
    public static final int ENERGY_CAPACITY = 600_000;
    public static final int ENERGY_TRANSFER_LIMIT = 1_000;
    public static final int ENERGY_TIER = 2;

    public AdvBatPack(Properties properties) {
        super(properties, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER);
    }

    @Override
    public @Nullable String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The same texture path is returned whatever the stack, entity, slot or type.
        return "ic2:textures/models/armor/advbatpack_layer_1.png";
    }
}
