/*
 * Provides bronze armor pieces built from any material and slot passed in. For every stack and
 * player they report as metal armor.
 */
package sviluppatore.ic2.core.item.armor;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.item.IMetalArmor;

public class BronzeArmor extends ArmorItem implements IMetalArmor {

    public BronzeArmor(ArmorMaterial material, Type type, Properties properties) {
        super(material, type, properties);
    }

    @Override
    public boolean isMetalArmor(ItemStack stack, Player player) {
        // The check ignores both the stack and the player.
        return true;
    }
}
