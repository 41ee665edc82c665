// Stand-in for the host's (Minecraft) class net.minecraft.world.inventory.tooltip.TooltipComponent: only what the mod calls.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
