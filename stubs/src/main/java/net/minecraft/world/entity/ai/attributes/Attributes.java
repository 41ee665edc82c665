// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.ai.attributes.Attributes: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    /** attack damage */
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage");
}
