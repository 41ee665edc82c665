/*
 * Draws the Cropmatron machine panel each frame: a 176 by 191 background, an energy gauge that
 * fills from the bottom, and a fluid tank whose fill height follows the menu's fluid amount. The
 * menu in f_97732_ is the only data source. m_88315_ draws the screen and then tooltips, and
 * m_7286_ draws the background layers. onClientSetup registers the constructor as the factory for
 * the Cropmatron menu type, so this screen opens only after that registration has run.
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

import sviluppatore.ic2.core.block.machine.CropmatronMu;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * The annotation subscribes the static methods to the mod event bus, and only on the client.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class CropmatronScreen extends JeiScreen<CropmatronMu> {
   private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guicropmatron.png");
   private static final int TEXT_COLOR = 4210752;

   public CropmatronScreen(CropmatronMu menu, Inventory playerInventory, Component title) {
      super(menu, playerInventory, title);
      this.f_97726_ = 176;
      this.f_97727_ = 191;
   }

   @SubscribeEvent
   public static void onClientSetup(FMLClientSetupEvent event) {
      // enqueueWork runs the registration on the main thread. The factory casts each menu to
      // CropmatronMu, so the registered menu type has to produce that class.
      event.enqueueWork(() -> MenuScreens.m_96206_((MenuType)IC2Registries.CROPMATRON_MENU.get(), (menu, playerInventory, title) -> new CropmatronScreen((CropmatronMu)menu, playerInventory, title)));
   }

   @Override
   public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
      // Drawing order is this call, then the base screen, then tooltips, so tooltips end up on top
      // of slots and the tank.
      this.m_280273_(graphics);
      super.m_88315_(graphics, mouseX, mouseY, partialTick);
      // When suppressSlotTooltip returns true, neither the m_280072_ tooltip nor the tank tooltip
      // is drawn, but renderSlotTooltip below still runs.
      if (!this.suppressSlotTooltip(mouseX, mouseY)) {
         this.m_280072_(graphics, mouseX, mouseY);
         // Mouse coordinates are made relative to the panel's top-left, so the bounds passed to
         // inside are panel pixels; a mouse at x 150 with the panel's left edge at 100 gives x 50.
         int x = mouseX - this.f_97735_;
         int y = mouseY - this.f_97736_;
         // Fluid tooltip over the tank area
         if (inside(x, y, 64, 74, 110, 99)) {
            FluidStack stack = this.f_97732_.getFluid();
            if (!stack.isEmpty()) {
               Component tooltip = Component.m_237110_("ic2.gui.tooltip.fluid", new Object[]{stack.getDisplayName(), stack.getAmount()});
               graphics.m_280557_(this.f_96547_, tooltip, mouseX, mouseY);
            }
         }
      }

      this.renderSlotTooltip(graphics, mouseX, mouseY);
   }

   @Override
   protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
      // Centres the title horizontally.
      graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
   }

   protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
      graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
      // Clamping to 0..14 keeps any gauge value the menu returns within the 14-pixel sprite.
      int charge = Math.max(0, Math.min(14, this.f_97732_.gaugeChargeScaled(14)));
      if (charge > 0) {
         // The gauge fills from the bottom. With charge 5, sprite rows 9 to 13 at u 176 are drawn
         // at panel y 90 to 94, so the gauge rises from y 95 as charge grows.
         graphics.m_280218_(BACKGROUND, this.f_97735_ + 153, this.f_97736_ + 95 - charge, 176, 14 - charge, 14, charge);
      }

      FluidStack stack = this.f_97732_.getFluid();
      // 2000 counts as a full 24-pixel tank. An amount of 500 gives 500*24/2000 = 6, while 50
      // gives 0 by integer division and is raised to 1 so that any fluid stays visible. An empty
      // tank gives 0, and renderTank then draws nothing.
      int liquidHeight = this.f_97732_.getFluidAmount() <= 0 ? 0 : Math.max(1, Math.min(24, this.f_97732_.getFluidAmount() * 24 / 2000));
      // y is 100 minus the height, so the liquid grows upward from panel row 100 across a 47-pixel
      // width.
      this.renderTank(graphics, stack, this.f_97735_ + 64, this.f_97736_ + 100 - liquidHeight, 47, liquidHeight);
   }

   protected void renderTank(GuiGraphics graphics, FluidStack stack, int x, int y, int width, int height) {
      // An empty stack or zero height draws nothing, and so does a fluid type that reports no
      // still texture.
      if (!stack.isEmpty() && height > 0) {
         IClientFluidTypeExtensions properties = IClientFluidTypeExtensions.of(stack.getFluid());
         ResourceLocation stillTexture = properties.getStillTexture(stack);
         if (stillTexture == null) {
            return;
         }

         // The still texture is resolved as a sprite from the atlas named by
         // InventoryMenu.f_39692_.
         TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(stillTexture);
         int tint = properties.getTintColor(stack);
         // The tint is read as ARGB. Tint 0xFF3F76E4 gives red 63/255, green 118/255, blue 228/255
         // and alpha 1, and the unsigned shift keeps alpha positive when the top bit is set.
         float red = (float)(tint >> 16 & 255) / 255.0F;
         float green = (float)(tint >> 8 & 255) / 255.0F;
         float blue = (float)(tint & 255) / 255.0F;
         float alpha = (float)(tint >>> 24) / 255.0F;
         // Tints without an alpha channel are drawn opaque
         if (alpha <= 0.0F) {
            alpha = 1.0F;
         }

         graphics.m_280246_(red, green, blue, alpha);
         // The bounds set here cover exactly the tank rectangle. The loops below step 16-pixel
         // tiles from the top-left, so a 47-wide tank gets columns at x, x+16 and x+32, the last
         // reaching one pixel past the edge.
         graphics.m_280588_(x, y, x + width, y + height);

         for(int drawX = x; drawX < x + width; drawX += 16) {
            for(int drawY = y; drawY < y + height; drawY += 16) {
               graphics.m_280159_(drawX, drawY, 0, 16, 16, sprite);
            }
         }

         graphics.m_280618_();
         // The colour is reset to opaque white so that later drawing is not tinted by the fluid
         // colour.
         graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
      }
   }

   /**
    * All four bounds are inclusive, so a point exactly on maxX or maxY counts as inside.
    */
   protected static boolean inside(int x, int y, int minX, int minY, int maxX, int maxY) {
      return x >= minX && x <= maxX && y >= minY && y <= maxY;
   }
}
