/*
 * Draws the electric furnace panel: a 176 by 166 background, an energy gauge that fills from the
 * bottom, and a progress arrow that grows from the left. Both gauge values come from the menu in
 * f_97732_, scaled to their pixel sizes and clamped. Unlike the tank screens, it extends
 * AbstractContainerScreen directly and draws no fluid or suppressible tooltips. onClientSetup
 * registers the constructor as the factory for the electric furnace menu type.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.EFurnaceMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class EFurnaceScreen extends AbstractContainerScreen<EFurnaceMu> {
   private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guielecfurnace.png");
   private static final int TEXT_COLOR = 4210752;

   public EFurnaceScreen(EFurnaceMu menu, Inventory playerInventory, Component title) {
      super(menu, playerInventory, title);
      this.f_97726_ = 176;
      this.f_97727_ = 166;
   }

   @SubscribeEvent
   public static void onClientSetup(FMLClientSetupEvent event) {
      // The registration is queued onto the main thread, and each menu is cast to EFurnaceMu.
      event.enqueueWork(() -> MenuScreens.m_96206_((MenuType)IC2Registries.ELECTRIC_FURNACE_MENU.get(), (menu, playerInventory, title) -> new EFurnaceScreen((EFurnaceMu)menu, playerInventory, title)));
   }

   @Override
   public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      this.m_280273_(graphics);
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
      // The tooltip call runs after the base screen, so it is drawn on top.
      this.m_280072_(graphics, mouseX, mouseY);
   }

   @Override
   protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
      graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
   }

   protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
      graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
      // The charge is clamped to 0..14 to fit the 14-pixel sprite.
      int charge = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
      if (charge > 0) {
         // The bottom of the gauge sits at panel row 50. With charge 4, sprite rows 10 to 13 are
         // drawn at y 46 to 49.
         graphics.m_280218_(BACKGROUND, this.f_97735_ + 56, this.f_97736_ + 36 + 14 - charge, 176, 14 - charge, 14, charge);
      }

      // Progress is clamped to 0..24. At 0 the arrow is skipped.
      int progress = Math.max(0, Math.min(24, this.f_97732_.gaugeProgressScaled(24)));
      if (progress > 0) {
         // The arrow is drawn one pixel wider than the progress value, from texture u 176 and v
         // 14. Progress 12 draws 13 columns, and full progress draws 25.
         graphics.m_280218_(BACKGROUND, this.f_97735_ + 79, this.f_97736_ + 34, 176, 14, progress + 1, 16);
      }
   }
}
