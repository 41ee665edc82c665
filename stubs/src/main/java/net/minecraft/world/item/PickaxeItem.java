// Stand-in for the host's (Minecraft) class net.minecraft.world.item.PickaxeItem: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, int attackDamage, float attackSpeed, Properties props) {
        super((float) attackDamage, attackSpeed, tier, BlockTags.f_144282_, props);
    }
}
