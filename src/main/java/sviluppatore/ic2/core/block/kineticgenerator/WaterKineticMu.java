/*
 * Builds the menu for a water kinetic generator, with the player's 36 inventory slots, one slot
 * backed by the generator's item handler, and five integer values read from a ContainerData. Both
 * public constructors feed the protected one. The buffer constructor finds the block entity at a
 * position read from the buffer and uses a SimpleContainerData of five entries. The block-entity
 * constructor wraps the generator's live getters. The getters read fixed indices, so their order
 * must match the switch in createServerData.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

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
import net.minecraft.world.level.Level;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;

public class WaterKineticMu extends AbstractContainerMenu {

    /**
     * Menu indices 0 to 35 are player slots and index 36 is the machine slot. MENU_SLOT_COUNT is
     * the exclusive end of the whole range.
     */
    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = 36;
    private static final int MENU_SLOT_COUNT = 37;
    private static final int DATA_COUNT = 5;

    protected WaterKineticBE generator;
    protected ContainerData data;

    public WaterKineticMu(int containerId, Inventory playerInventory, FriendlyByteBuf buf) {
        // Until values are filled in, each of the five entries of a fresh SimpleContainerData
        // reads as zero.
        this(containerId, playerInventory, readGenerator(playerInventory, buf), new SimpleContainerData(DATA_COUNT));
    }

    public WaterKineticMu(int containerId, Inventory playerInventory, WaterKineticBE source) {
        this(containerId, playerInventory, source, createServerData(source));
    }

    protected WaterKineticMu(int containerId, Inventory playerInventory, WaterKineticBE source, ContainerData data) {
        super((MenuType<?>) IC2Registries.WATER_KINETIC_GENERATOR_MENU.get(), containerId);
        WaterKineticBE generator = source;
        this.generator = generator;
        this.data = data;

        // Inventory indices 9 to 35 fill menu indices 0 to 26. For example, row 1, column 2 maps
        // to inventory index 20 at x 44, y 102. The hotbar loop then puts inventory 0 to 8 at menu
        // indices 27 to 35.
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 9; j++) {
                this.m_38897_(new Slot(playerInventory, j + i * 9 + 9, 8 + j * 18, 84 + i * 18));
            }
        }

        for (int i = 0; i < 9; i++) {
            this.m_38897_(new Slot(playerInventory, i, 8 + i * 18, 142));
        }

        // This slot is added last so that it lands at menu index 36, matching MACHINE_SLOT_START.
        this.m_38897_(new SlotItemHandler(generator.getInventory(), 0, 80, 26));
        this.m_38884_(data);
    }

    public int getWaterType() {
        return this.data.m_6413_(0);
    }

    public int getOutput() {
        return this.data.m_6413_(1);
    }

    public int getRotorHealth() {
        return this.data.m_6413_(2);
    }

    public boolean hasRotor() {
        return this.data.m_6413_(3) != 0;
    }

    public int getRotorSpaceObstructions() {
        return this.data.m_6413_(4);
    }

    public boolean m_6875_(Player player) {
        // Returns false as soon as the generator check is true or the player is in a different
        // level.
        if (generator.m_58901_() || generator.m_58904_() != player.m_9236_()) {
            return false;
        } else {
            BlockPos blockPos = this.generator.m_58899_();
            // Distance is measured to the centre of the block through the 0.5 offsets.
            return player.m_20275_(blockPos.m_123341_() + 0.5, blockPos.m_123342_() + 0.5, blockPos.m_123343_() + 0.5) <= 64;
        }
    }

    public ItemStack m_7648_(Player player, int index) {
        // Any index outside 0 to 36 yields an empty stack, so nothing moves.
        if (index >= 0 && index < MENU_SLOT_COUNT) {
            Slot sourceSlot = this.f_38839_.get(index);
            if (!sourceSlot.m_6657_() || !sourceSlot.m_8010_(player)) {
                return ItemStack.f_41583_;
            } else {
                ItemStack sourceItemStack = sourceSlot.m_7993_();
                ItemStack copyOfSourceItemStack = sourceItemStack.m_41777_();
                if (index < PLAYER_SLOT_COUNT) {
                    // A stack from a player slot is tried only against the range 36 to 37, and
                    // only when the handler's slot 0 accepts it. Otherwise the empty stack is
                    // returned.
                    if (!this.generator.getInventory().isItemValid(0, sourceItemStack)
                            || !this.m_38903_(sourceItemStack, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                        return ItemStack.f_41583_;
                    }
                } else if (!this.m_38903_(sourceItemStack, 0, PLAYER_SLOT_COUNT, true)) {
                    return ItemStack.f_41583_;
                }

                if (sourceItemStack.m_41619_()) {
                    sourceSlot.m_5852_(ItemStack.f_41583_);
                } else {
                    sourceSlot.m_6654_();
                }

                // The count is compared with the copy taken before the move. An unchanged count
                // means nothing moved, so empty is returned.
                if (sourceItemStack.m_41613_() == copyOfSourceItemStack.m_41613_()) {
                    return ItemStack.f_41583_;
                } else {
                    sourceSlot.m_142406_(player, sourceItemStack);
                    return copyOfSourceItemStack;
                }
            }
        } else {
            return ItemStack.f_41583_;
        }
    }

    protected static WaterKineticBE readGenerator(Inventory playerInventory, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        Level level = playerInventory.f_35978_.m_9236_();
        // If a block entity of another type sits at pos, the cast throws. If none is there, the
        // result is null and the constructor fails when it calls getInventory.
        return (WaterKineticBE) level.m_7702_(pos);
    }

    protected static ContainerData createServerData(WaterKineticBE sourcePass) {
        return new ContainerData() {
            // 0: water type, 1: KU output, 2: rotor health %, 3: rotor present, 4: rotor space obstructions
            public int m_6413_(int index) {
                return switch (index) {
                    case 0 -> sourcePass.getWaterType();
                    case 1 -> sourcePass.getKuOutput();
                    case 2 -> sourcePass.getRotorHealthPercent();
                    case 3 -> sourcePass.getInventory().getStackInSlot(0).m_41619_() ? 0 : 1;
                    // The obstruction count is computed only while slot 0 holds a stack, and is 0
                    // otherwise.
                    case 4 -> sourcePass.getInventory().getStackInSlot(0).m_41619_() ? 0 : sourcePass.checkSpace(sourcePass.getRotorDiameter(), true);
                    default -> 0;
                };
            }

            // Writes are ignored, so every value always comes from the generator.
            public void m_8050_(int index, int value) {
            }

            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}
