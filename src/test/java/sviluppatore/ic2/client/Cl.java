package sviluppatore.ic2.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModLoader;

import sviluppatore.ic2.Host;

/** Shared steps of the client tests: positions in x 80000.., a reset player, and a drawing target that records text. */
public final class Cl {
    public static ModLoader h() {
        return Host.get();
    }

    public static BlockPos pos(int dx) {
        return new BlockPos(80000 + dx, 64, 0);
    }

    /** Closes menus and screens, empties both players' inventories and places the block item at pos(dx). */
    public static <T extends BlockEntity> T place(int dx, ItemStack item) {
        ModLoader h = h();
        if (h.player.f_36096_ != h.player.f_36095_) h.player.m_6915_();
        h.client.m_91152_(null);
        h.player.m_150109_().m_6211_();
        h.client.f_91074_.m_150109_().m_6211_();
        h.player.m_6034_(80000.5 + dx, 65, 2.5);
        return Host.place(pos(dx), item);
    }

    /** The player right-clicks the block with an empty hand (opens its menu and screen). */
    public static void open(BlockEntity be) {
        h().player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        h().useOn(be.m_58899_(), Direction.UP);
    }

    /** Records the text, tooltips and textures drawn on it. */
    public static class Draw extends GuiGraphics {
        public final List<String> text = new ArrayList<>();
        public final List<List<Component>> tooltips = new ArrayList<>();
        public final List<String> blits = new ArrayList<>();

        @Override
        public int m_280614_(Font font, Component line, int x, int y, int color, boolean shadow) {
            text.add(line.getString());
            return super.m_280614_(font, line, x, y, color, shadow);
        }

        @Override
        public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
            tooltips.add(lines);
        }

        @Override
        public void m_280557_(Font font, Component line, int mouseX, int mouseY) {
            tooltips.add(List.of(line));
        }

        @Override
        public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
            blits.add(texture.m_135815_() + " " + x + "," + y + " " + u + "," + v);
        }
    }
}
