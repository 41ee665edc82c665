/*
 * Builds the menu for an EV transformer: it holds the player's 36 inventory slots and three shared
 * integers (mode, input flow, output flow), and it forwards button ids to the transformer block
 * entity. The buffer constructor decodes a block position and pairs the block entity found there
 * with a blank three-value SimpleContainerData. The other public constructor wraps a given block
 * entity in a read-only ContainerData that asks it for fresh values on each read. Both end in the
 * protected constructor, which lays out the slots and registers the data. Shift-clicks only move
 * stacks between the main inventory and the hotbar.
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

public class EVTransformerMu extends AbstractContainerMenu {

    /**
     * Slots 0-26 are the main inventory rows and 27-35 the hotbar, in the order the constructor
     * adds them; m_7648_ relies on this split.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int DATA_COUNT = 3;

    protected EVTransformerBE transformer;
    protected ContainerData data;

    public EVTransformerMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readTransformer(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public EVTransformerMu(int containerId, Inventory playerInventory, EVTransformerBE transformer) {
        this(containerId, playerInventory, transformer, createServerData(transformer));
    }

    protected EVTransformerMu(int containerId, Inventory playerInventory, EVTransformerBE transformer, ContainerData data) {
        super((MenuType) IC2Registries.EV_TRANSFORMER_MENU.get(), containerId);
        this.transformer = transformer;
        this.data = data;

        // Main rows take inventory indices 9-35 on an 18-pixel grid: row 1, column 2 gives index
        // 20 at x 44, y 155.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 137 + row * 18));
            }
        }

        // The hotbar uses inventory indices 0-8 on one row at y 195, below the three main rows.
        for (int column = 0; column < 9; ++column) {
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
        // Ids outside 0-3 are refused. Accepted ids reach the transformer unchanged, and only when
        // the player's level has f_46443_ false.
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
        // The menu is invalid once the transformer reports m_58901_ or sits in a different level
        // than the player. Otherwise it stays valid while the m_20275_ value for the block's
        // center is at most 64.
        if (this.transformer.m_58901_() || this.transformer.m_58904_() != player.m_9236_()) {
            return false;
        }

        BlockPos pos = this.transformer.m_58899_();
        return player.m_20275_((double) pos.m_123341_() + 0.5D, (double) pos.m_123342_() + 0.5D, (double) pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        if (index < 0 || index >= PLAYER_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();

        // Index 27 starts the hotbar: a stack in slot 10 is moved into 27-35, and one in slot 30
        // is moved into 0-26.
        int hotbarStart = PLAYER_SLOT_COUNT - 9;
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

        // If the count did not change, nothing moved and empty is returned; otherwise the copy
        // taken before the move is returned.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static EVTransformerBE readTransformer(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        return (EVTransformerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(EVTransformerBE transformer) {
        // Writes are ignored and indexes past 2 read 0. Each read goes straight to the
        // transformer, so no value is held here.
        return new ContainerData() {

            @Override
            public int m_6413_(int index) {
                switch (index) {
                    case 0 -> {
                        return transformer.getMode();
                    }
                    case 1 -> {
                        return transformer.getInputFlow();
                    }
                    case 2 -> {
                        return transformer.getOutputFlow();
                    }
                    default -> {
                        return 0;
                    }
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
