/*
 * Backs the transformer screen with a menu holding only the player's 36 inventory slots plus three
 * integers: mode, input flow and output flow. On the server the integers are read live from the
 * MVTransformerBE. On the client, the buffer constructor finds the same block entity by the
 * position sent when the screen opened, and the registered data fills an initially empty
 * SimpleContainerData. Button ids 0 to 3 reach handleGuiEvent on the server, and shift-clicks only
 * move stacks between main inventory and hotbar.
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

public class MVTransformerMu extends AbstractContainerMenu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int DATA_COUNT = 3;

    protected MVTransformerBE transformer;
    protected ContainerData data;

    public MVTransformerMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readTransformer(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public MVTransformerMu(int containerId, Inventory playerInventory, MVTransformerBE transformer) {
        this(containerId, playerInventory, transformer, createServerData(transformer));
    }

    protected MVTransformerMu(int containerId, Inventory playerInventory, MVTransformerBE transformer, ContainerData data) {
        super((MenuType<?>) IC2Registries.MV_TRANSFORMER_MENU.get(), containerId);
        this.transformer = transformer;
        this.data = data;

        // Menu slots 0-26 are the main rows, player inventory indices 9-35; e.g. row 1, column 2
        // is inventory index 20, drawn at x 44, y 155.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 137 + row * 18));
            }
        }

        // Menu slots 27-35 are the hotbar, inventory indices 0-8, drawn on one row at y 195.
        for (int column = 0; column < 9; column++) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 195));
        }
        // Registering data here makes getMode and the two flow getters return server values on the
        // client too.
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
        // Ids outside 0 to 3 are refused; accepted ids return true on both sides, but only the
        // server forwards them.
        if (id < 0 || id > 3) {
            return false;
        }
        if (!player.m_9236_().f_46443_) {
            this.transformer.handleGuiEvent(id);
        }
        return true;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays open only while the block entity is still there, in the player's level,
        // and the player is within the 64.0 limit measured to the block's centre.
        if (this.transformer.m_58901_() || this.transformer.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = this.transformer.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= PLAYER_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int playerHotbarStart = 27;
        // Main-inventory slots merge into the hotbar and hotbar slots into the main inventory;
        // e.g. 64 items with room for 10 in the hotbar leave 54 behind, and the 64-item copy is
        // returned.
        if (index < playerHotbarStart) {
            if (!this.m_38903_(stack, playerHotbarStart, PLAYER_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(stack, 0, playerHotbarStart, false)) {
            return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing moved, so empty is returned.
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }

        slot.m_142406_(player, stack);
        return original;
    }

    /**
     * The position must hold a MVTransformerBE in the player's level, since the result is cast
     * without a check.
     */
    protected static MVTransformerBE readTransformer(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (MVTransformerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(MVTransformerBE transformer) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Each read asks the transformer afresh, and any index beyond 2 reads as 0.
                return switch (index) {
                    case 0 -> transformer.getMode();
                    case 1 -> transformer.getInputFlow();
                    case 2 -> transformer.getOutputFlow();
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
                // Read-only view of the transformer state.
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}
