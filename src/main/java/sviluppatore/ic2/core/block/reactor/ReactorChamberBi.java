/*
 * Item form of the chamber block, adding nothing to plain BlockItem behavior.
 */
package sviluppatore.ic2.core.block.reactor;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class ReactorChamberBi extends BlockItem {
    public ReactorChamberBi(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
