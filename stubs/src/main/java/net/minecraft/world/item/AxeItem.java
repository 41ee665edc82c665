// Stand-in for the host's (Minecraft) class net.minecraft.world.item.AxeItem: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, float attackDamage, float attackSpeed, Properties props) {
        super((float) attackDamage, attackSpeed, tier, BlockTags.f_144280_, props);
    }
}
