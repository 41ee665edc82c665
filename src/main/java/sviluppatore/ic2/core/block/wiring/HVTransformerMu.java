/*
 * Backs the transformer screen with the 36 player inventory slots and three synced integers: mode,
 * input flow and output flow. The buffer constructor rebuilds the menu from the position sent when
 * the screen opened and starts with an empty three-value store. The block-entity constructor
 * builds a view that reads live values from HVTransformerBE. Both pass the store to m_38884_, so
 * the index order in getMode, getInputFlow and getOutputFlow must match createServerData.
 */
package sviluppatore.ic2.core.block.wiring;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.init.IC2Registries;

public class HVTransformerMu extends AbstractContainerMenu {
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int DATA_COUNT = 3;

    protected HVTransformerBE transformer;
    protected ContainerData data;

    public HVTransformerMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readTransformer(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public HVTransformerMu(int containerId, Inventory playerInventory, HVTransformerBE transformer) {
        this(containerId, playerInventory, transformer, createServerData(transformer));
    }

    protected HVTransformerMu(int containerId, Inventory playerInventory, HVTransformerBE transformer, ContainerData data) {
        super(IC2Registries.HV_TRANSFORMER_MENU.get(), containerId);
        this.transformer = transformer;
        this.data = data;

        // Menu slots 0..26 hold inventory indices 9..35 in three rows 18 pixels apart; row 2,
        // column 8 is index 35 at x 152, y 173.
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 137 + row * 18));
            }
        }

        // Menu slots 27..35 hold the hotbar, inventory indices 0..8, in one row at y 195; m_7648_
        // depends on this order.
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

    public boolean m_6366_(Player player, int id) {
        // Ids 0 to 3 are accepted on both sides, but only the server passes them to
        // handleGuiEvent; any other id returns false.
        if (id < 0 || id > 3) {
            return false;
        }
        if (!player.m_9236_().f_46443_) {
            this.transformer.handleGuiEvent(id);
        }
        return true;
    }

    public boolean m_6875_(Player player) {
        // The menu stays usable only while the block entity fails the m_58901_ check, sits in the
        // player's level, and the m_20275_ value to the block's center is at most 64.
        if (this.transformer.m_58901_() || this.transformer.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = this.transformer.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    public ItemStack m_7648_(Player player, int index) {
        // Indices outside the 36 player slots yield an empty stack.
        if (index < 0 || index >= PLAYER_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        // The copy taken before merging lets the count change be detected afterwards.
        ItemStack result = sourceStack.m_41777_();

        int hotbarStart = PLAYER_SLOT_COUNT - 9;
        // Main inventory slots move into the hotbar range 27..35, and hotbar slots move into
        // 0..26; for example, index 5 goes to 27..35.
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

        // An unchanged count means nothing moved, and returning empty tells the caller to stop
        // repeating the move.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }

        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static HVTransformerBE readTransformer(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The block entity at the received position is cast directly; if none is there, the result
        // is null.
        return (HVTransformerBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(HVTransformerBE transformer) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Each read queries the block entity, so the values follow its current state; any
                // index other than 0 to 2 gives 0.
                return switch (index) {
                    case 0 -> transformer.getMode();
                    case 1 -> transformer.getInputFlow();
                    case 2 -> transformer.getOutputFlow();
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int index, int value) {
                // Values are driven by server state.
            }

            @Override
            public int m_6499_() {
                // This count equals the size of the SimpleContainerData built by the buffer
                // constructor, so both stores hold the same indices.
                return DATA_COUNT;
            }
        };
    }
}
