/*
 * Menu for the steam generator, built in one of two ways. On the server it wraps the live
 * SteamKineticBE in a read-only ContainerData computed on demand. On the client it finds the
 * entity from the position in the buffer and starts from a zeroed SimpleContainerData. Slots are
 * added in a fixed order (27 inventory slots, 9 hotbar slots, the upgrade slot, then the turbine
 * slot), and the index constants and m_7648_ rely on that order. Tank contents travel as amount
 * and type-code pairs: fluidType encodes a fluid as a code from 1 to 4 and fluidStack decodes it.
 * The getters read these seven values.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.block.invslot.UpgradeSlotItemHandler;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.upgrade.UpgradeMu;

public class SteamKineticMu extends AbstractContainerMenu implements UpgradeMu {

    private static final int PLAYER_SLOT_COUNT = 36;
    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;
    /**
     * With 36 player slots first, the upgrade slot is menu index 36, the turbine slot is 37, and
     * MENU_SLOT_COUNT is 38.
     */
    private static final int UPGRADE_MENU_SLOT = MACHINE_SLOT_START;
    private static final int TURBINE_MENU_SLOT = UPGRADE_MENU_SLOT + 1;
    private static final int MENU_SLOT_COUNT = TURBINE_MENU_SLOT + 1;
    /**
     * The seven values are the water amount, water type code, steam amount, steam type code, KU
     * output, turbine-water flag and active flag, in that order. They must match the switch in
     * createServerData.
     */
    private static final int DATA_COUNT = 7;

    protected SteamKineticBE generator;
    protected ContainerData data;

    public SteamKineticMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // Client path: the buffer position picks the entity, and the data starts at zero, so the
        // getters report empty tanks until values are written in.
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public SteamKineticMu(int containerId, Inventory playerInventory, SteamKineticBE generator) {
        // Server path: the data reads straight from the generator on each query.
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected SteamKineticMu(int containerId, Inventory playerInventory, SteamKineticBE generator, ContainerData data) {
        super(IC2Registries.STEAM_KINETIC_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory index column + row * 9 + 9 skips the nine hotbar indices, and slots
                // sit 18 pixels apart. For example, row 1, column 2 is inventory index 20 at x 44,
                // y 102.
                m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // The order of these two adds fixes UPGRADE_MENU_SLOT at 36 and TURBINE_MENU_SLOT at 37.
        // Swapping them would break m_7648_ and hasTurbine.
        m_38897_(new UpgradeSlotItemHandler(generator.getUpgradeSlot(), 0, 152, 26));
        m_38897_(new SlotItemHandler(generator.getInventory(), 0, 80, 26));

        // Registers the data with the menu so the getters below can read it through the data
        // field.
        m_38884_(data);
    }

    public int getDistilledWaterAmount() {
        return data.m_6413_(0);
    }

    public FluidStack getDistilledWaterFluid() {
        // Index 1 holds a code from fluidType, decoded together with the amount at index 0. An
        // amount of 0 gives an empty stack whatever the code is.
        return fluidStack(data.m_6413_(1), getDistilledWaterAmount());
    }

    public int getSteamAmount() {
        return data.m_6413_(2);
    }

    public FluidStack getSteamFluid() {
        return fluidStack(data.m_6413_(3), getSteamAmount());
    }

    public int getKUOutput() {
        return data.m_6413_(4);
    }

    public boolean isTurbineFilledWithWater() {
        return data.m_6413_(5) != 0;
    }

    public boolean isActive() {
        return data.m_6413_(6) != 0;
    }

    public boolean hasTurbine() {
        // Checks the turbine menu slot directly rather than the synced data, so the result follows
        // the slot contents on this side.
        return f_38839_.get(TURBINE_MENU_SLOT).m_6657_();
    }

    public boolean isHotSteam() {
        var stack = getSteamFluid();
        // True only when the steam tank decodes to code 4. An empty tank or any other code gives
        // false.
        return !stack.isEmpty() && stack.getFluid().m_6212_(IC2Registries.SUPERHEATED_STEAM_SOURCE.get());
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while the entity is not m_58901_ and sits in the same level as
        // the player.
        if (generator.m_58901_() || generator.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = generator.m_58899_();
        // Distance is measured to the block centre, adding 0.5 on each axis, and compared against
        // 64.0.
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Indices outside 0 to 37 move nothing.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot slot = f_38839_.get(index);
        // An empty slot, or one the player may not take from, returns empty and stops the
        // transfer.
        if (!slot.m_6657_() || !slot.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack stackInSlot = slot.m_7993_();
        // The copy keeps the count from before the move. Comparing against it below shows whether
        // anything moved.
        ItemStack original = stackInSlot.m_41777_();

        if (index < MACHINE_SLOT_START) {
            // Items from the player inventory try the turbine slot first and only then the upgrade
            // slot. Items valid for neither stay where they are.
            if (generator.getInventory().isItemValid(0, stackInSlot)) {
                if (!m_38903_(stackInSlot, TURBINE_MENU_SLOT, MENU_SLOT_COUNT, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (generator.getUpgradeSlot().isItemValid(0, stackInSlot)) {
                if (!m_38903_(stackInSlot, UPGRADE_MENU_SLOT, TURBINE_MENU_SLOT, false)) {
                    return ItemStack.f_41583_;
                }
            } else {
                return ItemStack.f_41583_;
            }
        } else if (!m_38903_(stackInSlot, 0, MACHINE_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }

        // A fully moved stack is replaced with the empty constant. A partly moved stack stays, and
        // the slot's m_6654_ is called instead.
        if (stackInSlot.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // If the count did not change, nothing fit, and returning empty tells the caller to stop
        // repeating the transfer.
        if (stackInSlot.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stackInSlot);
        // Returns the copy taken before the move, not the reduced stack.
        return original;
    }

    @Override
    public SteamKineticBE getUpgradeHost() {
        return generator;
    }

    protected static SteamKineticBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // Looks up the entity in the player's own level, at the position that
        // NetworkHooks.openScreen wrote in the block class.
        return (SteamKineticBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static FluidStack fluidStack(int type, int amount) {
        // A non-positive amount decodes to empty whatever the code, and codes outside 1 to 4 also
        // decode to empty. For example, (3, 1000) gives 1000 of the steam source fluid.
        if (amount <= 0) {
            return FluidStack.EMPTY;
        }
        return switch (type) {
            case 1 -> new FluidStack(Fluids.f_76193_, amount);
            case 2 -> new FluidStack(IC2Registries.DISTILLED_WATER_SOURCE.get(), amount);
            case 3 -> new FluidStack(IC2Registries.STEAM_SOURCE.get(), amount);
            case 4 -> new FluidStack(IC2Registries.SUPERHEATED_STEAM_SOURCE.get(), amount);
            default -> FluidStack.EMPTY;
        };
    }

    /**
     * Encodes in the same order that fluidStack decodes. An empty stack or any unlisted fluid
     * becomes 0, which fluidStack turns back into empty.
     */
    protected static int fluidType(FluidStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        if (stack.getFluid().m_6212_(Fluids.f_76193_)) {
            return 1;
        }
        if (stack.getFluid().m_6212_(IC2Registries.DISTILLED_WATER_SOURCE.get())) {
            return 2;
        }
        if (stack.getFluid().m_6212_(IC2Registries.STEAM_SOURCE.get())) {
            return 3;
        }
        if (stack.getFluid().m_6212_(IC2Registries.SUPERHEATED_STEAM_SOURCE.get())) {
            return 4;
        }
        return 0;
    }

    protected static ContainerData createServerData(SteamKineticBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                return switch (index) {
                    case 0 -> generator.getDistilledWaterTank().getFluidAmount();
                    case 1 -> fluidType(generator.getDistilledWaterTank().getFluid());
                    case 2 -> generator.getSteamTank().getFluidAmount();
                    case 3 -> fluidType(generator.getSteamTank().getFluid());
                    case 4 -> generator.getKUOutput();
                    case 5 -> generator.isTurbineFilledWithWater() ? 1 : 0;
                    case 6 -> generator.isActive() ? 1 : 0;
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
