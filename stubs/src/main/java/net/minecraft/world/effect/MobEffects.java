// Stand-in for the host's (Minecraft) class net.minecraft.world.effect.MobEffects: only what the mod calls.
// Registry names come from the callers' context where it names the effect; the rest are registered under
// their field name (minecraft:f_...) until their real name is known.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffects {
    public static final MobEffect f_19597_ = r("f_19597_", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19605_ = r("f_19605_", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19607_ = r("fire_resistance", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19610_ = r("blindness", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19611_ = r("night_vision", MobEffectCategory.BENEFICIAL);
    public static final MobEffect f_19612_ = r("hunger", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19614_ = r("f_19614_", MobEffectCategory.HARMFUL);
    public static final MobEffect f_19615_ = r("f_19615_", MobEffectCategory.HARMFUL);

    private static MobEffect r(String path, MobEffectCategory category) {
        MobEffect e = new MobEffect(category, 0);
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", path), e);
        return e;
    }
}
