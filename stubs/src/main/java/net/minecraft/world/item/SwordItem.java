// Stand-in for the host's (Minecraft) class net.minecraft.world.item.SwordItem: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

/** A sword of a tier: durability from the tier, one damage per hit. */
public class SwordItem extends Item {
    protected final Tier tier;
    protected final float attackDamage;

    public SwordItem(Tier tier, int attackDamage, float attackSpeed, Properties props) {
        super(props.defaultDurability(tier.m_6609_()));
        this.tier = tier;
        this.attackDamage = attackDamage + tier.m_6631_();
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        stack.m_41622_(1, attacker, e -> {});
        return true;
    }
}
