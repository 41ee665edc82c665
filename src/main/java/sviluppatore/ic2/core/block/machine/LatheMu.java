/*
 * Builds the lathe's container menu: player inventory slots first, then three slots backed by the
 * LatheBE's item handler (tool, workpiece, and an output that accepts no insertion). One synced
 * value, the KU buffer, is read live from the lathe through createServerData, or held in a plain
 * SimpleContainerData in the constructor that takes a FriendlyByteBuf. That constructor finds the
 * LatheBE at the BlockPos that LatheBlock passes to openScreen. Button ids 0 to 4 are forwarded to
 * lathe.process, and shift-clicks move stacks between the player slots and the matching machine
 * slot.
 */
package sviluppatore.ic2.core.block.machine;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.ILathe;

public class LatheMu extends AbstractContainerMenu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_COUNT = 3;
    /**
     * Machine slots follow the 36 player slots, so menu indices 36, 37 and 38 map to handler slots
     * 0, 1 and 2.
     */
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + MACHINE_SLOT_COUNT;
    private static final int DATA_COUNT = 1;

    protected LatheBE lathe;
    protected ContainerData data;

    public LatheMu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, readLathe(inv, buf), new SimpleContainerData(DATA_COUNT));
    }

    public LatheMu(int id, Inventory inv, LatheBE lathe) {
        this(id, inv, lathe, createServerData(lathe));
    }

    protected LatheMu(int id, Inventory inv, LatheBE lathe, ContainerData data) {
        super(IC2Registries.LATHE_MENU.get(), id);
        this.lathe = lathe;
        this.data = data;

        // Menu indices 0 to 26 take inventory indices 9 to 35; for example y=2, x=8 gives
        // inventory index 35 drawn at (152, 120).
        for (int y = 0; y < 3; ++y) {
            for (int x = 0; x < 9; ++x) {
                this.m_38897_(new Slot(inv, x + y * 9 + 9, 8 + x * 18, 84 + y * 18));
            }
        }

        // Menu indices 27 to 35 take inventory indices 0 to 8 in the bottom row at y=142.
        for (int x = 0; x < 9; ++x) {
            this.m_38897_(new Slot(inv, x, 8 + x * 18, 142));
        }

        this.m_38897_(new SlotItemHandler(lathe.getInventory(), 0, 10, 30));
        this.m_38897_(new SlotItemHandler(lathe.getInventory(), 1, 10, 12));
        this.m_38897_(new OutputSlot(lathe.getInventory(), 2, 10, 57));
        // Registers the single data value so it is kept in sync while the menu is open.
        this.m_38884_(data);
    }

    public ItemStack getToolStack() {
        return lathe.getInventory().getStackInSlot(0);
    }

    public ItemStack getLatheStack() {
        return lathe.getInventory().getStackInSlot(1);
    }

    public int getKUBuffer() {
        return this.data.m_6413_(0);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Any id outside 0 to 4 returns false; valid ids return true, but process runs only where
        // player.m_9236_().f_46443_ is false.
        if (id >= 0 && id < 5) {
            if (!player.m_9236_().f_46443_) {
                lathe.process(id);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean m_6875_(Player player) {
        // Invalid once lathe.m_58901_() is true or the player is in another level; otherwise the
        // distance to the block centre (+0.5 on each axis) must be at most 64.0.
        if (!lathe.m_58901_() && lathe.m_58904_() == player.m_9236_()) {
            BlockPos pos = lathe.m_58899_();
            return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
        }
        return false;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot sourceSlot = this.f_38839_.get(index);
        if (!sourceSlot.m_6657_() || !sourceSlot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = sourceSlot.m_7993_();
        ItemStack result = sourceStack.m_41777_();

        // Player slots (0 to 35) go only to their matching machine slot; machine slots (36 to 38)
        // go back to player indices 0 to 35 with the last argument set to true.
        if (index < MACHINE_SLOT_START) {
            if (!this.movePlayerStackToMachine(sourceStack)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(sourceStack, 0, MACHINE_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }

        if (sourceStack.m_41619_()) {
            sourceSlot.m_5852_(ItemStack.f_41583_);
        } else {
            sourceSlot.m_6654_();
        }

        // An unchanged count means nothing moved, so empty is returned instead of the copy.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        sourceSlot.m_142406_(player, sourceStack);
        return result;
    }

    protected boolean movePlayerStackToMachine(ItemStack stack) {
        // The tool check comes first, so an item that is both kinds goes to menu slot 36; any
        // other item is not moved.
        if (stack.m_41720_() instanceof ILathe.ILatheTool) {
            int slot = MACHINE_SLOT_START;
            return this.m_38903_(stack, slot, slot + 1, false);
        }
        if (stack.m_41720_() instanceof ILathe) {
            int slot = MACHINE_SLOT_START + 1;
            return this.m_38903_(stack, slot, slot + 1, false);
        }
        return false;
    }

    protected static LatheBE readLathe(Inventory inv, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        // Casts whatever block entity is at pos without a check, so a LatheBE must be at that
        // position.
        return (LatheBE) inv.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(LatheBE lathe) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Only index 0 carries a value, the lathe's current KU buffer; any other index
                // reads 0.
                return index == 0 ? lathe.getKUBuffer() : 0;
            }

            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }

    protected static class OutputSlot extends SlotItemHandler {
        protected OutputSlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            // Rejects every stack, so players can only take from the output slot.
            return false;
        }
    }
}
