package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.tool.MeterMu;
import sviluppatore.ic2.core.network.IC2Network;

/**
 * The EU meter's screen: four mode buttons, the running average, minimum and maximum of the
 * readings with their sample count (sent by the server through MeterCt), and a reset button.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MeterScreen extends AbstractContainerScreen<MeterMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guimeter.png");
    private static final int TEXT_COLOR = 0x404040;
    private static final int VALUE_COLOR = 0x20EB3E;
    private static final String[] MODE_NAMES = { "In", "Out", "Gain", "Voltage" };

    public MeterScreen(MeterMu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // No item slots of its own: the player inventory starts at y 136, the hotbar at 194.
        this.f_97726_ = 176;
        this.f_97727_ = 218;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> MenuScreens.m_96206_(IC2Registries.METER_MENU.get(), (menu, inventory, title) -> new MeterScreen(menu, inventory, title)));
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // One 40 px button per mode in a row at y 18, in the order of MeterMu.Mode.
        for (MeterMu.Mode mode : MeterMu.Mode.values()) {
            this.m_142416_(Button.m_253074_(Component.m_237113_(MODE_NAMES[mode.ordinal()]), b -> this.selectMode(mode))
                    .m_252987_(this.f_97735_ + 7 + mode.ordinal() * 41, this.f_97736_ + 18, 40, 20).m_253136_());
        }
        this.m_142416_(Button.m_253074_(Component.m_237113_("Reset"), b -> this.f_97732_.reset())
                .m_252987_(this.f_97735_ + 7, this.f_97736_ + 100, 60, 20).m_253136_());
    }

    /**
     * Sets the mode here and on the server. The samples taken in the old mode are then reset, as
     * they are in another unit.
     */
    protected void selectMode(MeterMu.Mode mode) {
        if (this.f_97732_.getMode() == mode) {
            return;
        }
        this.f_97732_.setMode(mode);
        IC2Network.sendMeterMode(this.f_97732_.f_38840_, mode);
        this.f_97732_.reset();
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
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, TEXT_COLOR, false);

        MeterMu menu = this.f_97732_;
        String unit = menu.getMode() == MeterMu.Mode.VOLTAGE ? " V" : " FE/t";
        graphics.m_280056_(this.f_96547_, "Mode: " + MODE_NAMES[menu.getMode().ordinal()], 8, 44, TEXT_COLOR, false);
        // Until the first sample arrives the count is 0 and the values read 0.
        graphics.m_280056_(this.f_96547_, "Avg: " + format(menu.getResultAvg()) + unit, 8, 56, VALUE_COLOR, false);
        graphics.m_280056_(this.f_96547_, "Min: " + format(menu.getResultMin()) + unit, 8, 66, VALUE_COLOR, false);
        graphics.m_280056_(this.f_96547_, "Max: " + format(menu.getResultMax()) + unit, 8, 76, VALUE_COLOR, false);
        graphics.m_280056_(this.f_96547_, "Samples: " + menu.getResultCount(), 8, 86, VALUE_COLOR, false);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
    }

    /**
     * Two decimals, e.g. 12.3456 gives "12.35".
     */
    protected static String format(double value) {
        return String.format("%.2f", value);
    }
}
