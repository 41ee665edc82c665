// Stand-in for the host's (Minecraft) class net.minecraft.client.gui.components.Button: only what the mod calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A clickable rectangle that runs its action on a left click inside it. */
public class Button implements GuiEventListener {
    protected final OnPress f_93717_;
    public int f_93618_;
    public int f_93619_;
    protected int f_93620_;
    protected int f_93621_;
    public boolean f_93623_ = true;
    public boolean f_93624_ = true;

    protected Button(int x, int y, int width, int height, OnPress onPress) {
        this.f_93620_ = x;
        this.f_93621_ = y;
        this.f_93618_ = width;
        this.f_93619_ = height;
        this.f_93717_ = onPress;
    }

    /**
     * The message is ignored here, so the button has no label, unlike Minecraft's Button.
     */
    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(onPress);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || !f_93624_ || button != 0 || mouseX < f_93620_ || mouseY < f_93621_
                || mouseX >= f_93620_ + f_93618_ || mouseY >= f_93621_ + f_93619_) {
            return false;
        }
        // No click sound plays here, unlike Minecraft's Button, which plays one before running the
        // action.
        f_93717_.m_93750_(this);
        return true;
    }

    @FunctionalInterface
    public interface OnPress {
        void m_93750_(Button button);
    }

    public static class Builder {
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        public Builder(OnPress onPress) {
            this.onPress = onPress;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button m_253136_() {
            return new Button(x, y, width, height, onPress);
        }
    }
}
