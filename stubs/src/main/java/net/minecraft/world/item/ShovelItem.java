// Stand-in for the host's (Minecraft) class net.minecraft.world.item.ShovelItem: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.tags.BlockTags;

public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, float attackDamage, float attackSpeed, Properties props) {
        super((float) attackDamage, attackSpeed, tier, BlockTags.f_144283_, props);
    }
}
