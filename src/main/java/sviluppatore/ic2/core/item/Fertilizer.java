/*
 * A plain item that always reports it may be stored in a toolbox.
 */
package sviluppatore.ic2.core.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Fertilizer extends Item implements IBoxable {
	
	public Fertilizer(Properties pProperties) {
		super(pProperties);
	}

	 @Override
	    public boolean canBeStoredInToolbox(final ItemStack itemStack) {
	        return true;
	    }

}
