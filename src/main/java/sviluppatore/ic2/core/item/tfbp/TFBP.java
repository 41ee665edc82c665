/*
 * Shared base for the blueprint items. The constructor applies m_41487_(1) to the properties
 * before handing them to Item.
 */
package sviluppatore.ic2.core.item.tfbp;

import net.minecraft.world.item.Item;

import sviluppatore.ic2.core.item.ITerraformingBP;

public abstract class TFBP extends Item implements ITerraformingBP {
    protected TFBP(Properties properties) {
        super(properties.m_41487_(1));
    }
}
