/*
 * Draws the solar distiller panel: a 176 by 184 background, an overlay shown while the machine
 * works, and separate input and output tanks scaled against 10000. m_7286_ reads the menu's
 * working flag, both fluids and both amounts each frame. m_88315_ then adds item tooltips and a
 * fluid tooltip for whichever tank is under the mouse. renderTank and inside work the same way as
 * in the Cropmatron screen, and onClientSetup registers the constructor as the factory for the
 * solar distiller menu type.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.DistillerMu;
import sviluppatore.ic2.core.init.IC2Registries;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class DistillerScreen extends JeiScreen<DistillerMu> {
   private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guisolardestiller.png");
   private static final int TEXT_COLOR = 4210752;

   public DistillerScreen(DistillerMu menu, Inventory playerInventory, Component title) {
      super(menu, playerInventory, title);
      this.f_97726_ = 176;
      this.f_97727_ = 184;
   }

   @SubscribeEvent
   public static void onClientSetup(FMLClientSetupEvent event) {
      // The registration runs on the main thread through enqueueWork, and each menu is cast to
      // DistillerMu.
      event.enqueueWork(() -> MenuScreens.m_96206_((MenuType)IC2Registries.SOLAR_DISTILLER_MENU.get(), (menu, playerInventory, title) -> new DistillerScreen((DistillerMu)menu, playerInventory, title)));
   }

   @Override
   public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // This call comes first and the tooltips last, so the tooltips are drawn on top.
      this.m_280273_(graphics);
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
      // When suppressSlotTooltip returns true, both the m_280072_ tooltip and the tank tooltips
      // are skipped, but renderSlotTooltip still runs.
      if (!this.suppressSlotTooltip(mouseX, mouseY)) {
         this.m_280072_(graphics, mouseX, mouseY);
         this.renderAreaTooltips(graphics, mouseX, mouseY);
      }

      this.renderSlotTooltip(graphics, mouseX, mouseY);
   }

   @Override
   protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
      // The title is centred: with width 176 and a 60-pixel title, it starts at x (176 - 60) / 2 =
      // 58, at row 6.
      graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
   }

   protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
      graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
      if (this.f_97732_.isWorking()) {
         // The 97 by 29 working overlay is taken from texture row 184, just below the 184-row
         // panel image, and placed at panel offset 36, 26.
         graphics.m_280218_(BACKGROUND, this.f_97735_ + 36, this.f_97736_ + 26, 0, 184, 97, 29);
      }

      // The input tank is 18 pixels tall and the output tank 43, and both use the same 10000
      // scale.
      int inputHeight = scaled(this.f_97732_.getInputAmount(), 18);
      int outputHeight = scaled(this.f_97732_.getOutputAmount(), 43);
      // The input tank is 53 wide with its bottom at panel row 61, so y is 61 minus the height.
      this.renderTank(graphics, this.f_97732_.getInputFluid(), this.f_97735_ + 37, this.f_97736_ + 61 - inputHeight, 53, inputHeight);
      // The output tank is 17 wide with its bottom at panel row 98.
      this.renderTank(graphics, this.f_97732_.getOutputFluid(), this.f_97735_ + 115, this.f_97736_ + 98 - outputHeight, 17, outputHeight);
   }

   // Scales a tank amount out of 10000 to a pixel height, at least 1 when not empty
   protected static int scaled(int amount, int height) {
      // An output amount of 2500 gives 2500*43/10000 = 10 by truncation. An input of 100 gives 0
      // and is raised to 1, and amounts of 10000 or more are capped at the full height.
      return amount <= 0 ? 0 : Math.max(1, Math.min(height, amount * height / 10000));
   }

   protected void renderTank(GuiGraphics graphics, FluidStack stack, int x, int y, int width, int height) {
      // An empty stack or zero height draws nothing.
      if (!stack.isEmpty() && height > 0) {
         IClientFluidTypeExtensions properties = IClientFluidTypeExtensions.of(stack.getFluid());
         TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(properties.getStillTexture(stack));
         int tint = properties.getTintColor(stack);
         float red = (float)(tint >> 16 & 255) / 255.0F;
         float green = (float)(tint >> 8 & 255) / 255.0F;
         float blue = (float)(tint & 255) / 255.0F;
         // The colour channels come from the ARGB tint. The unsigned shift gives alpha values from
         // 0 to 255 even when the top bit is set.
         float alpha = (float)(tint >>> 24) / 255.0F;
         // Tints without an alpha channel are drawn opaque
         if (alpha <= 0.0F) {
            alpha = 1.0F;
         }

         graphics.m_280246_(red, green, blue, alpha);
         // Tiles are 16 pixels and start at the top-left, so a 53-wide tank gets four columns, the
         // last ending 11 pixels past the edge. The bounds set here match the tank rectangle.
         graphics.m_280588_(x, y, x + width, y + height);

         for(int drawX = x; drawX < x + width; drawX += 16) {
            for(int drawY = y; drawY < y + height; drawY += 16) {
               graphics.m_280159_(drawX, drawY, 0, 16, 16, sprite);
            }
         }

         graphics.m_280618_();
         // The colour is reset to opaque white so that later drawing keeps its own colours.
         graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
      }
   }

   protected void renderAreaTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
      int x = mouseX - this.f_97735_;
      int y = mouseY - this.f_97736_;
      // Hit areas are in panel pixels. The input area spans x 37 to 89 and y 43 to 60, and the
      // output area x 115 to 131 and y 55 to 97. Because of the else-if, at most one tooltip is
      // shown.
      if (inside(x, y, 37, 43, 89, 60)) {
         this.renderFluidTooltip(graphics, this.f_97732_.getInputFluid(), mouseX, mouseY);
      } else if (inside(x, y, 115, 55, 131, 97)) {
         this.renderFluidTooltip(graphics, this.f_97732_.getOutputFluid(), mouseX, mouseY);
      }

   }

   protected void renderFluidTooltip(GuiGraphics graphics, FluidStack stack, int mouseX, int mouseY) {
      // An empty tank shows no tooltip. Otherwise the translation key receives the fluid name and
      // its raw amount.
      if (!stack.isEmpty()) {
         graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid", new Object[]{stack.getDisplayName(), stack.getAmount()}), mouseX, mouseY);
      }
   }

   protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY) {
      // All four bounds are inclusive on every side.
      return x >= minX && x <= maxX && y >= minY && y <= maxY;
   }
}
