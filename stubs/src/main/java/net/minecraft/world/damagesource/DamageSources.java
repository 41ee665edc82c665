// Stand-in for the host's (Minecraft) class net.minecraft.world.damagesource.DamageSources: only what the mod calls.
package net.minecraft.world.damagesource;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

/** The damage sources of a level, built from its damage type registry. */
public class DamageSources {
    private final Registry<DamageType> damageTypes;

    public DamageSources(RegistryAccess registryAccess) {
        this.damageTypes = registryAccess.m_175515_(Registries.f_268580_);
    }

    /** The vanilla damage type of that name; registered on first use when the level's data has none. */
    private DamageSource source(String name, Entity direct, Entity causing) {
        ResourceLocation id = new ResourceLocation("minecraft", name);
        if (damageTypes.m_254902_(ResourceKey.m_135785_(Registries.f_268580_, id)).isEmpty()) Registry.m_122965_(damageTypes, id, new DamageType());
        return new DamageSource(damageTypes.m_246971_(ResourceKey.m_135785_(Registries.f_268580_, id)), direct, causing);
    }

    /** magic */
    public DamageSource m_269425_() {
        return source("magic", null, null);
    }

    /** explosion caused by an entity */
    public DamageSource m_269036_(Entity source, Entity attacker) {
        return source(attacker != null && source != null ? "player_explosion" : "explosion", source, attacker);
    }

    /** hit by a projectile (thrown) */
    public DamageSource m_269390_(Projectile projectile, Entity owner) {
        return source("thrown", projectile, owner);
    }
}
