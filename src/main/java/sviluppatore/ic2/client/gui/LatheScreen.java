/*
 * Client screen for the lathe menu. Five equal buttons across the top each send their index, 0 to
 * 4, through m_105208_ with the menu's f_38840_. The foreground draws the workpiece profile, a
 * per-segment text of state against width, and the tool stack above each button. Both the profile
 * and the text read getCurrentState and getWidth from the ILathe item in the lathe slot. Nothing
 * is drawn for a slot that is empty or holds another kind of item.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.block.machine.LatheMu;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ILathe;
import sviluppatore.ic2.core.item.tool.LatheTool;

@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class LatheScreen extends AbstractContainerScreen<LatheMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guilathe.png");
    private static final int TEXT_COLOR = 0x404040;
    private static final int SEGMENT_COUNT = 5;
    private static final int SEGMENT_LENGTH = 24;

    public LatheScreen(LatheMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.LATHE_MENU.get(), (menu, inventory, title) -> new LatheScreen(menu, inventory, title)));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Buttons span x 40 to 159 relative to the origin: segment i starts at 40 + 24*i, so
        // segment 4 starts at 136.
        for (int i = 0; i < SEGMENT_COUNT; ++i) {
            // A per-iteration final copy is needed because the lambda cannot capture the changing
            // loop variable i.
            final int segment = i;
            this.m_142416_(Button.m_253074_(Component.m_237119_(), b -> {
                if (this.f_96541_ != null && this.f_96541_.f_91072_ != null) {
                    this.f_96541_.f_91072_.m_105208_(this.f_97732_.f_38840_, segment);
                }
            }).m_252987_(this.f_97735_ + 40 + i * SEGMENT_LENGTH, this.f_97736_ + 15, SEGMENT_LENGTH, 20).m_253136_());
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        // Only a left click that leaves a Button as m_7222_ triggers m_7522_(null); clicks on
        // other elements are left as they are.
        if (handled && button == 0 && this.m_7222_() instanceof Button) {
            this.m_7522_(null);
        }
        return handled;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);

        ItemStack latheStack = this.f_97732_.getLatheStack();
        if (!latheStack.m_41619_() && latheStack.m_41720_() instanceof ILathe lathe) {
            this.renderLatheItem(graphics, latheStack, lathe, 40, 45);
            // state must hold at least SEGMENT_COUNT entries, because indices 0 to 4 are read
            // without a length check.
            int[] state = lathe.getCurrentState(latheStack);
            int width = lathe.getWidth(latheStack);
            for (int i = 0; i < SEGMENT_COUNT; ++i) {
                graphics.m_280614_(this.f_96547_, Component.m_237110_("ic2.Lathe.gui.info", state[i], width), 40 + SEGMENT_LENGTH * i, 37, TEXT_COLOR, false);
            }
        }

        ItemStack toolStack = this.f_97732_.getToolStack();
        if (!toolStack.m_41619_() && toolStack.m_41720_() instanceof LatheTool) {
            for (int i = 0; i < SEGMENT_COUNT; ++i) {
                // The tool stack is drawn at 44 + 24*i, four pixels inside each button, and at y
                // 17 against the buttons' y 15.
                graphics.m_280480_(toolStack, 44 + i * SEGMENT_LENGTH, 17);
            }
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }

    protected void renderLatheItem(GuiGraphics graphics, ItemStack stack, ILathe lathe, int x, int y) {
        int[] state = lathe.getCurrentState(stack);
        int width = lathe.getWidth(stack);
        ResourceLocation texture = lathe.getTexture(stack);
        for (int i = 0; i < SEGMENT_COUNT; ++i) {
            // Scales the segment's state into a 32-pixel column: width 10 and state 5 give 32/10*5
            // + 0.5 = 16.5, truncated to 16.
            int height = (int) (32.0F / width * state[i] + 0.5F);
            // Centres the column vertically: height 16 gives (32-16)/2 + 0.5 = 8.5, so the offset
            // is 8 at both top and bottom.
            int offset = (int) ((32 - height) / 2.0F + 0.5F);
            // Source u equals the on-screen step 24*i and v equals the offset, so each segment
            // shows its own strip of the 256x256 texture, cut to the centred height.
            graphics.m_280163_(texture, x + 24 * i, y + offset, 24 * i, offset, 24, height, 256, 256);
        }
    }
}
