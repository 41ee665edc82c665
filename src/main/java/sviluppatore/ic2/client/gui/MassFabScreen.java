/*
 * Draws the mass fabricator's container screen and drives the machine's looping sounds on the
 * client. The screen paints the background, a fluid gauge tiled from the bottom, the progress
 * text, the amplifier amount when it is positive, and slot and tank tooltips. The static SOUNDS
 * map holds up to two loop instances per machine. At client setup, handleMachineState is
 * registered as the machine's client event handler and starts or stops those loops. Each loop
 * removes itself from the map when its machine goes away or sounds are turned off, and
 * resumeSounds prunes stale entries and restarts the loops that MechanismSoundsCt.shouldResume
 * flags.
 */
package sviluppatore.ic2.client.gui;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import sviluppatore.ic2.client.block.MechanismSoundsCt;
import sviluppatore.ic2.core.block.machine.MassFabBE;
import sviluppatore.ic2.core.block.machine.MassFabMu;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Because it subscribes on the mod bus for the client side only, onClientSetup runs only in a
 * client.
 */
@Mod.EventBusSubscriber(modid = "ic2", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public class MassFabScreen extends JeiScreen<MassFabMu> {
    private static final ResourceLocation BACKGROUND = new ResourceLocation("ic2", "textures/gui/guimatter.png");
    private static final int TEXT_COLOR = 0x404040;
    private static final int TANK_HEIGHT = 47;
    /**
     * Keyed by object identity, so each block entity instance gets its own entry whatever its
     * equals says. It is shared by handleMachineState, stopAll, resumeSounds and each loop's own
     * tick.
     */
    public static final Map<MassFabBE, SoundState> SOUNDS = new IdentityHashMap<>();

    public MassFabScreen(MassFabMu pMenu, Inventory pInv, Component pTitle) {
        super(pMenu, pInv, pTitle);
        // 176 by 166 is the region blitted from the background texture, and the width is also used
        // to centre the title.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread instead of the parallel setup
        // worker.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(IC2Registries.MASS_FABRICATOR_MENU.get(), MassFabScreen::new);
            MassFabBE.setClientEventHandler(MassFabScreen::handleMachineState);
        });
    }

    // state 0 stops all loops; state 2 additionally plays the scrap loop
    public static void handleMachineState(MassFabBE be, int state) {
        Minecraft minecraft = Minecraft.m_91087_();
        // With sounds disabled in the config, every state is treated like state 0, so no loop is
        // ever started.
        if (!IC2Config.ALL_SOUNDS.get()) {
            stopAll(minecraft, be);
        } else if (state == 0) {
            stopAll(minecraft, be);
        } else {
            // The entry is created on the first non-zero state and lives until stopAll,
            // resumeSounds or the loops' own ticks remove it.
            SoundState sounds = SOUNDS.computeIfAbsent(be, v -> new SoundState());
            // A new base loop is only made when none exists or the old one reports m_7801_, so
            // repeated non-zero states do not stack duplicate loops.
            if (sounds.base == null || sounds.base.m_7801_()) {
                sounds.base = new MassFabricatorLoopSound(IC2Registries.MASS_FABRICATOR_LOOP_SOUND.get(), be, false);
                minecraft.m_91106_().m_120367_(sounds.base);
            }
            // For example, state 1 keeps or starts the base loop and stops any scrap loop, while
            // state 2 keeps both running.
            if (state == 2) {
                if (sounds.scrap == null || sounds.scrap.m_7801_()) {
                    sounds.scrap = new MassFabricatorLoopSound(IC2Registries.MASS_FABRICATOR_SCRAP_SOUND.get(), be, true);
                    minecraft.m_91106_().m_120367_(sounds.scrap);
                }
            } else if (sounds.scrap != null) {
                minecraft.m_91106_().m_120399_(sounds.scrap);
                // Clearing the slot lets a later state 2 start a fresh scrap instance.
                sounds.scrap = null;
            }
        }
    }

    /**
     * Removing the entry first means the next non-zero state builds a new SoundState. A machine
     * with no entry is a no-op.
     */
    public static void stopAll(Minecraft minecraft, MassFabBE be) {
        SoundState sounds = SOUNDS.remove(be);
        if (sounds == null) return;
        if (sounds.base != null) minecraft.m_91106_().m_120399_(sounds.base);
        if (sounds.scrap != null) minecraft.m_91106_().m_120399_(sounds.scrap);
    }

    public static void resumeSounds(Minecraft minecraft) {
        // An explicit iterator lets stale entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<MassFabBE, SoundState>> iterator = SOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<MassFabBE, SoundState> entry = iterator.next();
            MassFabBE be = entry.getKey();
            SoundState sounds = entry.getValue();
            // An entry is dropped when its machine reports m_58901_ or belongs to a level other
            // than the client's current f_91073_. Both loops are stopped on the instance and
            // through the sound manager before removal.
            if (be == null || sounds == null || be.m_58901_() || be.m_58904_() != minecraft.f_91073_) {
                if (sounds != null) {
                    if (sounds.base != null) {
                        sounds.base.stopSound();
                        minecraft.m_91106_().m_120399_(sounds.base);
                    }
                    if (sounds.scrap != null) {
                        sounds.scrap.stopSound();
                        minecraft.m_91106_().m_120399_(sounds.scrap);
                    }
                }
                iterator.remove();
            } else {
                // A flagged loop is replaced by a new instance rather than replayed, because the
                // old instance is stopped first.
                if (MechanismSoundsCt.shouldResume(minecraft, sounds.base)) {
                    sounds.base.stopSound();
                    minecraft.m_91106_().m_120399_(sounds.base);
                    sounds.base = new MassFabricatorLoopSound(IC2Registries.MASS_FABRICATOR_LOOP_SOUND.get(), be, false);
                    minecraft.m_91106_().m_120367_(sounds.base);
                }
                if (MechanismSoundsCt.shouldResume(minecraft, sounds.scrap)) {
                    sounds.scrap.stopSound();
                    minecraft.m_91106_().m_120399_(sounds.scrap);
                    sounds.scrap = new MassFabricatorLoopSound(IC2Registries.MASS_FABRICATOR_SCRAP_SOUND.get(), be, true);
                    minecraft.m_91106_().m_120367_(sounds.scrap);
                }
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        // When suppressSlotTooltip is false, the item and tank tooltips are drawn.
        // renderSlotTooltip runs in both cases.
        if (!suppressSlotTooltip(mouseX, mouseY)) {
            this.m_280072_(graphics, mouseX, mouseY);
            this.renderTankTooltip(graphics, mouseX, mouseY);
        }
        renderSlotTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, (this.f_97726_ - this.f_96547_.m_92852_(this.f_96539_)) / 2, 6, TEXT_COLOR, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.Matter.gui.info.progress"), 8, 22, TEXT_COLOR, false);
        graphics.m_280056_(this.f_96547_, this.f_97732_.getProgress(), 18, 31, TEXT_COLOR, false);
        // The amplifier label and count appear only while getScrap is positive, and a zero amount
        // hides both lines.
        if (this.f_97732_.getScrap() > 0) {
            graphics.m_280614_(this.f_96547_, Component.m_237115_("ic2.Matter.gui.info.amplifier"), 8, 46, TEXT_COLOR, false);
            graphics.m_280056_(this.f_96547_, Integer.toString(this.f_97732_.getScrap()), 8, 58, TEXT_COLOR, false);
        }
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280218_(BACKGROUND, this.f_97735_, this.f_97736_, 0, 0, this.f_97726_, this.f_97727_);
        FluidStack fluid = this.f_97732_.getTankFluid();
        int amount = this.f_97732_.getTankAmount();
        // The frame, fluid and overlay are skipped entirely for an empty stack or a zero amount.
        if (!fluid.isEmpty() && amount > 0) {
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 96, this.f_97736_ + 22, 176, 0, 20, 55);
            // Clamping to 1..47 keeps a small non-zero fill visible. A gauge value of 0 becomes 1
            // and 60 becomes 47.
            int height = Math.max(1, Math.min(TANK_HEIGHT, this.f_97732_.gaugeLiquidScaled(TANK_HEIGHT)));
            // The fluid top is 26 + 47 - height, so a height of 10 starts at 63 and fills down to
            // the gauge bottom at 73.
            renderFluid(graphics, fluid, this.f_97735_ + 100, this.f_97736_ + 26 + TANK_HEIGHT - height, 12, height);
            // The overlay is drawn after the fluid so the gauge markings sit on top of it.
            graphics.m_280218_(BACKGROUND, this.f_97735_ + 100, this.f_97736_ + 26, 176, 55, 12, TANK_HEIGHT);
        }
    }

    protected void renderFluid(GuiGraphics graphics, FluidStack fluid, int x, int y, int width, int height) {
        IClientFluidTypeExtensions extensions = IClientFluidTypeExtensions.of(fluid.getFluid());
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91258_(InventoryMenu.f_39692_).apply(extensions.getStillTexture(fluid));
        int color = extensions.getTintColor(fluid);
        // The tint is unpacked as ARGB. For example 0xFF3F76E4 gives red 63/255, green 118/255,
        // blue 228/255 and alpha 1.
        float red = (color >> 16 & 0xFF) / 255.0F;
        float green = (color >> 8 & 0xFF) / 255.0F;
        float blue = (color & 0xFF) / 255.0F;
        float alpha = (color >>> 24) / 255.0F;
        // A tint with a zero alpha byte, such as 0x3F76E4, would draw invisibly, so it is treated
        // as opaque.
        if (alpha <= 0.0F) alpha = 1.0F;
        graphics.m_280246_(red, green, blue, alpha);
        int bottom = y + height;
        // tile the sprite upwards from the bottom, clipped to the fluid area
        graphics.m_280588_(x, y, x + width, bottom);
        // The loop continues while a 16-pixel tile still reaches the area's top. For y 63 and
        // height 10, bottom is 73 and one tile is drawn at 57, and the scissor keeps only rows 63
        // to 72.
        for (int drawY = bottom - 16; drawY >= y - 15; drawY -= 16) {
            graphics.m_280159_(x, drawY, 0, 16, 16, sprite);
        }
        graphics.m_280618_();
        // Resetting the colour keeps later draws on this graphics object from inheriting the fluid
        // tint.
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    protected void renderTankTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        int relX = mouseX - this.f_97735_;
        int relY = mouseY - this.f_97736_;
        FluidStack fluid = this.f_97732_.getTankFluid();
        // The inclusive box 99..112 by 25..73 is one pixel wider on each side than the 12-pixel
        // fluid column drawn from 100. It checks only for a non-empty fluid, not the amount.
        if (!fluid.isEmpty() && relX >= 99 && relX <= 112 && relY >= 25 && relY <= 73) {
            graphics.m_280557_(this.f_96547_, Component.m_237110_("ic2.gui.tooltip.fluid.compact", fluid.getDisplayName(), fluid.getAmount()), mouseX, mouseY);
        }
    }

    /**
     * Per-machine loop slots, where null means that loop is not playing.
     */
    public static class SoundState {
        protected MassFabricatorLoopSound base;
        protected MassFabricatorLoopSound scrap;
    }

    /**
     * A block-sourced loop tied to one machine that stops itself during its tick once the machine
     * is gone, in another level, or sounds are disabled.
     */
    public static class MassFabricatorLoopSound extends AbstractTickableSoundInstance {
        protected MassFabBE massFabricator;
        protected boolean scrap;

        public MassFabricatorLoopSound(SoundEvent pSound, MassFabBE massFabricator, boolean scrap) {
            super(pSound, SoundSource.BLOCKS, RandomSource.m_216327_());
            this.massFabricator = massFabricator;
            this.scrap = scrap;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119582_ = false;
            // The position is set on construction so the first play already comes from the block.
            updatePosition();
        }

        public MassFabBE getMassFabricator() {
            return this.massFabricator;
        }

        public boolean isScrapSound() {
            return this.scrap;
        }

        public void stopSound() {
            this.m_119609_();
        }

        @Override
        public void m_7788_() {
            Minecraft minecraft = Minecraft.m_91087_();
            if (!IC2Config.ALL_SOUNDS.get() || this.massFabricator.m_58901_() || this.massFabricator.m_58904_() == null || this.massFabricator.m_58904_() != minecraft.f_91073_) {
                SoundState sounds = SOUNDS.get(this.massFabricator);
                if (sounds != null) {
                    // Only the slot still holding this exact instance is cleared, so a newer
                    // replacement in that slot is left alone.
                    if (this.scrap && sounds.scrap == this) {
                        sounds.scrap = null;
                    } else if (!this.scrap && sounds.base == this) {
                        sounds.base = null;
                    }
                    // The entry is removed once both slots are empty, so handleMachineState later
                    // starts over.
                    if (sounds.base == null && sounds.scrap == null) {
                        SOUNDS.remove(this.massFabricator);
                    }
                }
                this.m_119609_();
            } else {
                updatePosition();
            }
        }

        protected void updatePosition() {
            // The sound is placed at the block's centre by adding 0.5 to each coordinate.
            this.f_119575_ = this.massFabricator.m_58899_().m_123341_() + 0.5;
            this.f_119576_ = this.massFabricator.m_58899_().m_123342_() + 0.5;
            this.f_119577_ = this.massFabricator.m_58899_().m_123343_() + 0.5;
        }
    }

}
