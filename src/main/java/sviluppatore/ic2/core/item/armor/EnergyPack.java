package sviluppatore.ic2.core.item.armor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The energy backpack item.
 */
public class EnergyPack extends BatPack {

    /** Full energy capacity in eu. */
    public static final int ENERGY_CAPACITY = 2000000;

    /** Maximum transfer per operation in eu/t. */
    public static final int ENERGY_TRANSFER_LIMIT = 1000;

    /** Electric tool tier. */
    public static final int ENERGY_TIER = 3;

    public EnergyPack(Item.Properties properties) {
        // These constants replace the battery pack's values. At 1000 eu per operation, filling
        // 2000000 eu takes 2000 operations.
        super(properties, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER);
    }

    @Nullable
    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {

        // The same texture is returned for every slot and layer type.
        return "ic2:textures/models/armor/energypack_layer_1.png";
    }
}
