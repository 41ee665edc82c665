/*
 * Menu for the low-voltage transformer screen. It shows only the player's 36 inventory slots and
 * exposes three integers (mode, input flow and output flow) through a ContainerData. On the server
 * that data reads the block entity live. On the client it is a plain SimpleContainerData, so the
 * getters return whatever values have been stored into it. Button ids 0 to 3 are forwarded to the
 * block entity, and only on the server side of the player's level.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.init.IC2Registries;

public class LVTransformerMu extends AbstractContainerMenu {
    /**
     * Size of the slot list. Indices 0 to 26 are the main inventory rows and 27 to 35 are the
     * hotbar, because the constructor adds them in that order.
     */
    private static final int PLAYER_SLOT_COUNT = 36;

    /**
     * Number of values in the ContainerData: mode, input flow and output flow, in that order.
     */
    private static final int DATA_COUNT = 3;

    protected LVTransformerBE transformer;

    protected ContainerData data;

    /**
     * Client-side constructor. The transformer is found from the position in the buffer, and the
     * data starts as an empty three-value holder.
     */
    public LVTransformerMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readTransformer(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * Server-side constructor. The data reads the given transformer on every access.
     */
    public LVTransformerMu(int containerId, Inventory playerInventory, LVTransformerBE transformer) {
        this(containerId, playerInventory, transformer, createServerData(transformer));
    }

    protected LVTransformerMu(int containerId, Inventory playerInventory, LVTransformerBE transformer,
                              ContainerData data) {
        super((MenuType) IC2Registries.LV_TRANSFORMER_MENU.get(), containerId);

        this.transformer = transformer;
        this.data = data;

        // Maps player inventory indices 9 to 35 onto three rows of 18-pixel cells. For example,
        // row 1, column 2 becomes inventory index 20 at x 44, y 155.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 137 + row * 18));
            }
        }

        // Hotbar inventory indices 0 to 8 sit in one row at y 195, below the three main rows.
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 195));
        }

        this.m_38884_(data);
    }

    public int getMode() {
        return this.data.m_6413_(0);
    }

    public int getInputFlow() {
        return this.data.m_6413_(1);
    }

    public int getOutputFlow() {
        return this.data.m_6413_(2);
    }

    @Override
    public boolean m_6366_(Player player, int id) {
        // Ids 0 to 3 return true on both sides so the click counts as handled. Only the side where
        // f_46443_ is false passes the id to handleGuiEvent. Other ids return false.
        if (id >= 0 && id <= 3) {
            if (!player.m_9236_().f_46443_) {
                this.transformer.handleGuiEvent(id);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the transformer reports m_58901_ or sits in a different level from
        // the player.
        if (this.transformer.m_58901_() || this.transformer.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = this.transformer.m_58899_();

        // Measures from the block's centre (each coordinate + 0.5) and allows values up to 64.0.
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The menu has no machine slots, so any index outside the 36 player slots moves nothing.
        if (index < 0 || index >= PLAYER_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = this.f_38839_.get(index);

        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        // Copy taken before the move, so the count compare below can tell whether anything was
        // moved.
        ItemStack result = sourceStack.m_41777_();

        int hotbarStart = 27;

        // Shift-click swaps sections. For example, index 5 (main inventory) is merged into hotbar
        // range 27 to 35, and index 30 (hotbar) into range 0 to 26.
        if (index < hotbarStart) {
            if (!this.m_38903_(sourceStack, hotbarStart, PLAYER_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(sourceStack, 0, hotbarStart, false)) {
            return ItemStack.f_41583_;
        }

        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // If the merge moved nothing, f_41583_ is returned instead of the copy.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        source.m_142406_(player, sourceStack);

        return result;
    }

    protected static LVTransformerBE readTransformer(Inventory playerInventory, FriendlyByteBuf buffer) {
        // Expects the block position written by the server when it opened the menu. A block entity
        // there that is not an LVTransformerBE fails the cast.
        BlockPos pos = buffer.m_130135_();

        return (LVTransformerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(LVTransformerBE transformer) {
        // Live view with no stored copy. Writes through m_8050_ are ignored, and any index other
        // than 0 to 2 reads as 0.
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                switch (index) {
                    case 0:
                        return transformer.getMode();
                    case 1:
                        return transformer.getInputFlow();
                    case 2:
                        return transformer.getOutputFlow();
                    default:
                        return 0;
                }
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
}
