// Stand-in for the host's (Minecraft) class net.minecraft.world.item.TooltipFlag: only what the mod calls.
package net.minecraft.world.item;

public interface TooltipFlag {
    boolean m_7050_();

    record Default(boolean advanced) implements TooltipFlag {
        public static final Default f_256730_ = new Default(false);

        @Override
        public boolean m_7050_() { return advanced; }
    }
}
