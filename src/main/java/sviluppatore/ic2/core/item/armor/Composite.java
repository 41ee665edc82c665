/*
 * Provides composite armor pieces built from whatever material and slot the caller supplies. They
 * report as metal armor for every stack and player.
 */
package sviluppatore.ic2.core.item.armor;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.item.IMetalArmor;

public class Composite extends ArmorItem implements IMetalArmor {

    public Composite(ArmorMaterial material, Type type, Properties properties) {
        super(material, type, properties);
    }

    @Override
    public boolean isMetalArmor(ItemStack stack, Player player) {
        // The check ignores both the stack and the player.
        return true;
    }
}
