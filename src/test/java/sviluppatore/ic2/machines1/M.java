package sviluppatore.ic2.machines1;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModLoader;

import sviluppatore.ic2.Host;

/** Shared steps of this group's tests: place a machine at x (y 64, z 0), open it, shift-click items in. */
final class M {
    /** Where the player stood before this test moved him; put back after it. */
    protected static Vec3 home;

    static ModLoader h() {
        return Host.get();
    }

    /** Closes the open menu and puts the player back where he was, for the other groups' tests. */
    static void goHome() {
        ModLoader h = h();
        if (h.player.f_36096_ != h.player.f_36095_) h.player.m_6915_();
        h.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        if (home != null) h.player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        home = null;
    }

    static BlockPos pos(int x) {
        return new BlockPos(x, 64, 0);
    }

    /** Resets the player (menu, inventory) next to x and places the block item there. */
    static <T extends BlockEntity> T place(int x, Item item) {
        return place(pos(x), item);
    }

    static <T extends BlockEntity> T place(BlockPos pos, Item item) {
        ModLoader h = h();
        if (h.player.f_36096_ != h.player.f_36095_) h.player.m_6915_();
        h.player.m_150109_().m_6211_();
        if (home == null) home = h.player.m_20182_();
        h.player.m_6034_(pos.m_123341_() + 0.5, 65, pos.m_123343_() + 2.5);
        return Host.place(pos, new ItemStack(item));
    }

    /** The player right-clicks the machine with an empty hand and gets its menu. */
    static AbstractContainerMenu open(BlockEntity be) {
        h().player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        h().useOn(be.m_58899_(), Direction.UP);
        return h().player.f_36096_;
    }

    /** Shift-clicks stack from the player's first main-inventory slot (menu slot 0) into the open menu. */
    static void shift(ItemStack stack) {
        h().player.m_150109_().m_6836_(9, stack);
        h().click(0, 0, ClickType.QUICK_MOVE);
    }
}
