/*
 * Builds damage sources of the mod's electricity damage type, which is looked up by a fixed
 * resource key in the damage-type registry of the given level.
 */
package sviluppatore.ic2.core;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

public class ElectricDamage
{
    public static final ResourceKey<DamageType> ELECTRICITY = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("ic2", "electricity"));

    protected ElectricDamage()
    {

    }

    public static DamageSource electricity(Level level)
    {
        // The holder is looked up again from the passed level's registries on each call and is not
        // cached, so each level supplies its own registered type.
        Holder<DamageType> type = level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(ELECTRICITY);

        return new DamageSource(type);
    }
}
