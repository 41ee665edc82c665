// Stand-in for the host's (Minecraft) class net.minecraft.world.level.levelgen.feature.Feature: only what the mod calls.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;

/** A world-generation feature placed chunk by chunk. */
public abstract class Feature<FC> {
    private final Codec<FC> codec;

    public Feature(Codec<FC> codec) { this.codec = codec; }

    /** Host side: the feature's configuration decoded from a configured feature's "config" through the feature's codec. */
    public FC parseConfig(com.google.gson.JsonElement json) { return codec.parse(json); }

    public abstract boolean m_142674_(FeaturePlaceContext<FC> context);
}
