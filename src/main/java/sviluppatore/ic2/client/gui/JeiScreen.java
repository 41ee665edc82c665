/*
 * Lets one shared, swappable Handler intercept input and tooltip work for every screen built on
 * this base. setHandler stores it in a static volatile field, so all screens see the same instance
 * and a change made on another thread becomes visible. Each method copies the field into a local
 * once, so a concurrent setHandler(null) cannot land between the null check and the call. The
 * input overrides offer the event to the handler first and fall back to the superclass only when
 * the handler is absent or returns false. m_7861_ notifies the handler and then always delegates.
 */
package sviluppatore.ic2.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class JeiScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    /**
     * Null until setHandler is called; with no handler, every hook below behaves as if nothing was
     * handled.
     */
    protected static volatile Handler handler;

    protected JeiScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    public static void setHandler(Handler value) {
        handler = value;
    }

    /**
     * Returns false when no handler is set, so slot tooltips are not suppressed by default.
     */
    protected boolean suppressSlotTooltip(double mouseX, double mouseY) {
        Handler current = handler;
        return current != null && current.suppressContainerTooltip(this, mouseX, mouseY);
    }

    /**
     * Does nothing when no handler is set; callers decide where in their render order this runs.
     */
    protected void renderSlotTooltip(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        Handler current = handler;
        if (current != null) {
            current.render(this, guiGraphics, mouseX, mouseY);
        }
    }

    protected boolean handleSlotJeiMouseClicked(double mouseX, double mouseY, int button) {
        Handler current = handler;
        return current != null && current.mouseClicked(this, mouseX, mouseY, button);
    }

    /**
     * A true result from the handler consumes the click, so super.m_6375_ never sees it.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (handleSlotJeiMouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        Handler current = handler;
        if (current != null && current.mouseDragged(this, mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        Handler current = handler;
        if (current != null && current.mouseReleased(this, mouseX, mouseY, button)) {
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        Handler current = handler;
        if (current != null && current.mouseScrolled(this, mouseX, mouseY, delta)) {
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Unlike the input hooks, this always reaches super.m_7861_ whatever the handler does.
     */
    @Override
    public void m_7861_() {
        Handler current = handler;
        if (current != null) {
            current.removed(this);
        }
        super.m_7861_();
    }

    /**
     * Every callback receives the calling screen, so one handler instance can serve many screens
     * at once; the boolean methods return true to consume the event.
     */
    public interface Handler {
        boolean suppressContainerTooltip(JeiScreen<?> screen, double mouseX, double mouseY);

        void render(JeiScreen<?> screen, GuiGraphics graphics, int mouseX, int mouseY);

        boolean mouseClicked(JeiScreen<?> screen, double mouseX, double mouseY, int button);

        boolean mouseDragged(JeiScreen<?> screen, double mouseX, double mouseY, int button, double dragX, double dragY);

        boolean mouseReleased(JeiScreen<?> screen, double mouseX, double mouseY, int button);

        boolean mouseScrolled(JeiScreen<?> screen, double mouseX, double mouseY, double delta);

        void removed(JeiScreen<?> screen);
    }
}
