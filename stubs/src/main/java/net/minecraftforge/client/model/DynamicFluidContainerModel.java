// Stand-in for the host's (Forge) class net.minecraftforge.client.model.DynamicFluidContainerModel: only what the mod calls.
package net.minecraftforge.client.model;

import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;

/** Model of a fluid container item; only its tint handler is used. */
public class DynamicFluidContainerModel {
    /** Tints layer 1 with the colour of the fluid the item holds; other layers stay white. */
    public static class Colors implements ItemColor {
        @Override
        public int m_92671_(ItemStack stack, int tintIndex) {
            if (tintIndex != 1) return 0xFFFFFFFF;
            return FluidUtil.getFluidContained(stack)
                    .map(fluid -> IClientFluidTypeExtensions.of(fluid.getFluid()).getTintColor(fluid))
                    .orElse(0xFFFFFFFF);
        }
    }
}
