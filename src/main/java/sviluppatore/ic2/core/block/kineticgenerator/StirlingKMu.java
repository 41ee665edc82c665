/*
 * Menu for the Stirling generator, built the same two ways as the steam menu. On the server it
 * wraps StirlingKineticBE in a live, read-only ContainerData. On the client it finds the entity
 * from the buffer position and starts with zeroed SimpleContainerData. Menu indices 0 to 35 are
 * player slots, 36 to 39 are generator inventory slots 0 to 3, and 40 to 42 are upgrade slots.
 * Fluids sync as raw ids from BuiltInRegistries, which fluidStack looks up again. Shift-clicks
 * into the machine go through SlotMove.transfer across all seven machine slots.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.slot.SlotMove;
import sviluppatore.ic2.core.slot.SlotOutput;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class StirlingKMu extends AbstractContainerMenu implements UpgradeMu {

    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    private static final int MACHINE_SLOT_COUNT = 7;
    /**
     * 36 player slots plus 7 machine slots give 43, so valid menu indices are 0 to 42.
     */
    private static final int MENU_SLOT_COUNT = MACHINE_SLOT_START + MACHINE_SLOT_COUNT;
    /**
     * The four values are the input amount, output amount, input fluid raw id and output fluid raw
     * id, in that order, matching createServerData.
     */
    private static final int DATA_COUNT = 4;

    protected StirlingKineticBE generator;
    protected ContainerData data;

    public StirlingKMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public StirlingKMu(int containerId, Inventory playerInventory, StirlingKineticBE generator) {
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected StirlingKMu(int containerId, Inventory playerInventory, StirlingKineticBE generator, ContainerData data) {
        super(IC2Registries.STIRLING_KINETIC_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Player rows start at y 122 here, lower than in the steam menu. For example, row
                // 2, column 0 is inventory index 27 at x 8, y 158.
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 122 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 180));
        }

        // Inventory slots 0 and 2 accept items normally, while 1 and 3 use SlotOutput. They take
        // menu indices 36 to 39 in that order.
        m_38897_(new SlotItemHandler(generator.getInventory(), 0, 8, 103));
        m_38897_(new SlotOutput(generator.getInventory(), 1, 26, 103));
        m_38897_(new SlotItemHandler(generator.getInventory(), 2, 134, 103));
        m_38897_(new SlotOutput(generator.getInventory(), 3, 152, 103));

        for (int i = 0; i < 3; i++) {
            // Upgrade slots 0 to 2 sit at x 62, 80 and 98 and take menu indices 40 to 42.
            m_38897_(new UpgradeSlotItemHandler(generator.getUpgradeSlot(), i, 62 + i * 18, 103));
        }

        m_38884_(data);
    }

    public int getInputAmount() {
        return data.m_6413_(0);
    }

    public int getOutputAmount() {
        return data.m_6413_(1);
    }

    public FluidStack getInputFluid() {
        // Index 2 holds a raw id decoded with the amount at index 0. An amount of 0 gives an empty
        // stack.
        return fluidStack(data.m_6413_(2), getInputAmount());
    }

    public FluidStack getOutputFluid() {
        return fluidStack(data.m_6413_(3), getOutputAmount());
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the entity is m_58901_ or the player is in a different level.
        if (generator.m_58901_() || generator.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = generator.m_58899_();
        // Distance is measured to the block centre, each coordinate plus 0.5, against 64.0.
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Indices outside 0 to 42 move nothing.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack stackInSlot = slot.m_7993_();
        // The pre-move copy is used below to detect whether anything moved.
        ItemStack original = stackInSlot.m_41777_();

        if (index < MACHINE_SLOT_START) {
            // Player items are offered to menu indices 36 up to 43 through SlotMove.transfer, and
            // a false result leaves the stack in place.
            if (!SlotMove.transfer(f_38839_, stackInSlot, MACHINE_SLOT_START, MENU_SLOT_COUNT, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stackInSlot, 0, MACHINE_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }

        // An emptied stack clears the slot. Otherwise the slot's m_6654_ is called for the partly
        // moved stack.
        if (stackInSlot.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // An unchanged count means nothing fit, so empty is returned to end the transfer.
        if (stackInSlot.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stackInSlot);
        return original;
    }

    @Override
    public StirlingKineticBE getUpgradeHost() {
        return generator;
    }

    protected static StirlingKineticBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // Looks up the entity in the player's level at the position written by
        // NetworkHooks.openScreen in StirlingKBlock.
        return (StirlingKineticBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static FluidStack fluidStack(int rawId, int amount) {
        // A non-positive amount decodes to empty before the registry is consulted.
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }
        Fluid fluid = BuiltInRegistries.f_257020_.m_7942_(rawId);
        // A null lookup or Fluids.f_76191_ both decode to empty, so an empty tank never becomes a
        // real stack.
        if (fluid == null || fluid == Fluids.f_76191_) {
            return FluidStack.EMPTY;
        }
        return new FluidStack(fluid, amount);
    }

    protected static ContainerData createServerData(StirlingKineticBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return switch (index) {
                    case 0 -> generator.getInputTank().getFluidAmount();
                    case 1 -> generator.getOutputTank().getFluidAmount();
                    // The raw id comes from the same registry that fluidStack reads with m_7942_,
                    // so encoding and decoding agree only while both use that registry's
                    // numbering.
                    case 2 -> BuiltInRegistries.f_257020_.m_7447_(generator.getInputTank().getFluid().getFluid());
                    case 3 -> BuiltInRegistries.f_257020_.m_7447_(generator.getOutputTank().getFluid().getFluid());
                    default -> 0;
                };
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
