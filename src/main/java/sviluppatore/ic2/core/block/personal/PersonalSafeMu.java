/*
 * Builds the menu for a PersonalSafeBE: 36 player inventory slots followed by 54 slots backed by
 * the safe's content handler. One constructor looks the safe up from a block position in the extra
 * buffer, and the other takes it directly. Construction calls the safe's startOpen and m_6877_
 * calls stopOpen, so the two are paired for each menu. Shift-clicking moves stacks between the
 * player slots (indices 0 to 35) and the safe slots (36 to 89).
 */
package sviluppatore.ic2.core.block.personal;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;

public class PersonalSafeMu extends AbstractContainerMenu {

    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int CONTENT_SLOT_START = 36;
    /**
     * 36 player slots plus 6 rows of 9 safe slots give 90, and the quick-move ranges depend on the
     * slots being added in that order.
     */
    private static final int MENU_SLOT_COUNT = 90;

    protected PersonalSafeBE safe;

    public PersonalSafeMu(final int containerId, final Inventory inv, final FriendlyByteBuf extra) {
        this(containerId, inv, readSafe(inv, extra));
    }

    public PersonalSafeMu(final int containerId, final Inventory inv, final PersonalSafeBE safe) {
        super(IC2Registries.PERSONAL_SAFE_MENU.get(), containerId);
        this.safe = safe;

        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 9; j++) {
                // Main inventory rows use inventory indices 9 to 35: for i=2 and j=8 the index is
                // 8+18+9=35, placed at x 152 and y 176.
                m_38897_(new Slot(inv, j + i * 9 + 9, 8 + j * 18, 140 + i * 18));
            }
        }
        for (int i = 0; i < 9; i++) {
            m_38897_(new Slot(inv, i, 8 + i * 18, 198));
        }

        safe.startOpen();
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 9; j++) {
                final int index = j + i * 9;
                m_38897_(new SlotItemHandler(safe.getContent(), index, 8 + j * 18, 18 + i * 18));
            }
        }
    }

    public boolean m_6875_(final Player pPlayer) {
        // A removed safe, or one in a different level from the player, makes the menu invalid at
        // once.
        if (safe.m_58901_() || safe.m_58904_() != pPlayer.m_9236_()) {
            return false;
        }
        final BlockPos pos = safe.m_58899_();
        // The block centre is its corner plus 0.5 on each axis, and the menu stays valid while
        // m_20275_ to that point is at most 64.
        return pPlayer.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    public ItemStack m_7648_(final Player player, final int index) {
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }
        final Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }
        final ItemStack stack2 = slot.m_7993_();
        // The copy keeps the original count, so the result can be compared after m_38903_ changes
        // stack2.
        final ItemStack stack1 = stack2.m_41777_();
        if (index < CONTENT_SLOT_START) {
            // Player slots move into the safe range 36 to 89 from its start, while safe slots move
            // back into 0 to 35 with the last flag true, so that range fills from its end.
            if (!m_38903_(stack2, CONTENT_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stack2, 0, CONTENT_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }
        if (stack2.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // An unchanged count means nothing moved, so an empty stack is returned instead of the
        // copy.
        if (stack2.m_41613_() == stack1.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack2);
        return stack1;
    }

    public void m_6877_( Player pPlayer) {
        super.m_6877_(pPlayer);
        safe.stopOpen();
    }

    protected static PersonalSafeBE readSafe(final Inventory inv, final FriendlyByteBuf extra) {
        final BlockPos pos = extra.m_130135_();
        // The cast needs a PersonalSafeBE at that position in the level of inv.f_35978_.
        return (PersonalSafeBE) inv.f_35978_.m_9236_().m_7702_(pos);
    }
}
