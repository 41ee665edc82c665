/*
 * Builds the container menu for a NukeBE block entity. The player's 36 inventory slots come first,
 * then nine machine slots backed by the block entity's item handler, and shift-clicks move stacks
 * between the two groups. The client constructor rebuilds the same layout by reading a block
 * position from the network buffer and looking up the block entity there. Both sides must
 * therefore add slots in the same order so that menu indexes match.
 */
package sviluppatore.ic2.core.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;

public class NukeMu extends AbstractContainerMenu {
    /**
     * Menu indexes 0–35 are player slots, 36 is the centre machine slot, and 37–44 are the eight
     * slots that all share handler index 1.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    private static final int MACHINE_SLOT_COUNT = 9;

    protected NukeBE nuke;

    public NukeMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readNuke(playerInventory, buffer));
    }

    public NukeMu(int containerId, Inventory playerInventory, NukeBE nuke) {
        super(IC2Registries.NUKE_MENU.get(), containerId);

        this.nuke = nuke;

        // Main inventory rows map menu index k to inventory index k+9; for example, i=1 and j=2
        // give inventory index 20, drawn at x 44 and y 155.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 9; j++) {
                m_38897_(new Slot(playerInventory, j + i * 9 + 9, 8 + j * 18, 137 + i * 18));
            }
        }

        // Hotbar slots take inventory indexes 0–8 and sit in one row at y 195, below the three
        // main rows.
        for (int i = 0; i < 9; i++) {
            m_38897_(new Slot(playerInventory, i, 8 + i * 18, 195));
        }

        // Centre slot for inventory index 0; the eight surrounding slots all show inventory index 1.
        m_38897_(new SlotItemHandler(nuke.getInventory(), 0, 79, 62));
        m_38897_(new SlotItemHandler(nuke.getInventory(), 1, 52, 8));
        m_38897_(new SlotItemHandler(nuke.getInventory(), 1, 106, 8));
        m_38897_(new SlotItemHandler(nuke.getInventory(), 1, 26, 35));
        m_38897_(new SlotItemHandler(nuke.getInventory(), 1, 133, 35));
        m_38897_(new SlotItemHandler(nuke.getInventory(), 1, 26, 89));
        m_38897_(new SlotItemHandler(nuke.getInventory(), 1, 133, 89));
        m_38897_(new SlotItemHandler(nuke.getInventory(), 1, 52, 116));
        m_38897_(new SlotItemHandler(nuke.getInventory(), 1, 106, 116));
    }

    /**
     * Fails when the block entity check fails or when the block entity is in a different level
     * from the player. Otherwise the squared distance to the block centre must be at most 64,
     * which keeps the player within 8 blocks.
     */
    public boolean m_6875_(Player player) {
        if (nuke.m_58901_() || nuke.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = nuke.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    /**
     * An empty return tells the caller that nothing was moved; indexes outside 0–44, empty slots
     * and slots the player may not take from all end here.
     */
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        // From player slots, an item valid for handler index 0 goes only to the centre slot;
        // otherwise an item valid for index 1 fills menu slots 37–44, and anything else stays put.
        // Machine slots empty back into player slots, filling from the end of the range first.
        if (index < PLAYER_SLOT_COUNT) {
            if (nuke.getInventory().isItemValid(0, sourceStack)) {
                if (!m_38903_(sourceStack, MACHINE_SLOT_START, MACHINE_SLOT_START + 1, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (nuke.getInventory().isItemValid(1, sourceStack)) {
                if (!m_38903_(sourceStack, MACHINE_SLOT_START + 1, MACHINE_SLOT_START + MACHINE_SLOT_COUNT, false)) {
                    return ItemStack.f_41583_;
                }
            } else {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(sourceStack, 0, PLAYER_SLOT_COUNT, true)) {
            return ItemStack.f_41583_;
        }

        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // An unchanged count means nothing moved, so empty is returned and the caller stops
        // repeating the transfer.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        source.m_142406_(player, sourceStack);
        return result;
    }

    /**
     * Reads the block position written by the server and casts whatever block entity the player's
     * level holds at that position.
     */
    protected static NukeBE readNuke(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (NukeBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }
}
