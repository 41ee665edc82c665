/*
 * Provides the container menu for a generator: the player's 36 inventory slots plus the
 * generator's two item slots, and six 16-bit data values that carry the generator's energy and
 * fuel. The generator-based constructor builds data that reads the live generator on every access.
 * The buffer-based constructor reads a block position, looks up the generator there and uses plain
 * storage that the synced values fill. getEnergy and getFuel reassemble those values, and the
 * gauge methods scale them for drawing. Shift-clicks move stacks between the player's slots and
 * the generator's slots.
 */
package sviluppatore.ic2.core.block.generator;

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
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;

public class GeneratorMu extends AbstractContainerMenu {

    private static final int PLAYER_SLOT_COUNT = 36;
    /**
     * The player's slots are added first and take menu indices 0-35, so the two generator slots
     * land at 36 (charge) and 37 (fuel).
     */
    private static final int CHARGE_MENU_SLOT = PLAYER_SLOT_COUNT;
    private static final int FUEL_MENU_SLOT = PLAYER_SLOT_COUNT + 1;
    private static final int MENU_SLOT_COUNT = PLAYER_SLOT_COUNT + 2;
    private static final int DATA_COUNT = 6;

    protected GeneratorBE generator;
    protected ContainerData data;

    /**
     * Full-scale fuel value for the gauge. It is reset whenever fuel rises, which means it tracks
     * the burn time of the item now burning.
     */
    protected int itemFuelTime;
    /**
     * Fuel seen on the previous gauge update, used to notice when a new item starts burning.
     */
    private int lastFuel;

    public GeneratorMu(int id, Inventory playerInv, FriendlyByteBuf buf) {
        this(id, playerInv, readGenerator(playerInv, buf), new SimpleContainerData(DATA_COUNT));
    }

    public GeneratorMu(int id, Inventory playerInv, GeneratorBE generator) {
        this(id, playerInv, generator, createServerData(generator));
    }

    protected GeneratorMu(int id, Inventory playerInv, GeneratorBE generator, ContainerData data) {
        super(IC2Registries.GENERATOR_MENU.get(), id);
        this.generator = generator;
        this.data = data;

        // Main grid: inventory indices 9-35 become menu slots 0-26, then the hotbar (indices 0-8)
        // becomes slots 27-35. This order fixes PLAYER_SLOT_COUNT as the first generator index.
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.m_38897_(new Slot(playerInv, col + row * 9 + 9, 8 + col * 18,
                        84 + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new Slot(playerInv, col, 8 + col * 18, 142));
        }

        this.m_38897_(new SlotItemHandler(generator.getInventory(), 0,
                65, 17));
        this.m_38897_(new SlotItemHandler(generator.getInventory(), 1,
                65, 53));

        // Both constructors route through here, so the same six-value layout is registered
        // whichever data source is used.
        this.m_38884_(data);
    }

    public double getEnergy() {
        return Double.longBitsToDouble(combineLong(
                this.data.m_6413_(0), this.data.m_6413_(1),
                this.data.m_6413_(2), this.data.m_6413_(3)
        ));
    }

    public int getFuel() {
        // Index 4 holds the low half and index 5 the high half. For example, fuel 70000 arrives as
        // 4464 and 1, and 4464 | 1 << 16 gives 70000.
        return (this.data.m_6413_(4) & 0xffff) | ((this.data.m_6413_(5) & 0xffff) << 16);
    }

    public int gaugeStorageScaled(int i) {
        // The value is not clamped. For example, energy 2000 with i = 24 gives 12, and energy
        // above 4000 gives more than i.
        return (int)(this.getEnergy() * i / 4000.0);
    }

    public int gaugeFuelScaled(int i) {
        int powerStorage = this.getFuel();

        if (powerStorage <= 0) {
            this.lastFuel = 0;
            return 0;
        } else {
            // The first positive fuel value becomes the full-scale reference, and so does fuel that
            // rises, which means a new item started burning. For example, with a reference of 800,
            // fuel 200 and i = 13 give 3.
            if (this.itemFuelTime <= 0 || powerStorage > this.lastFuel) {
                this.itemFuelTime = powerStorage;
            }

            this.lastFuel = powerStorage;
            return Math.min(powerStorage * i / this.itemFuelTime, i);
        }
    }

    protected static GeneratorBE readGenerator(Inventory playerInv, FriendlyByteBuf buf) {
        BlockPos pos = buf.m_130135_();
        // The position is the one written into the buffer when the screen was opened, and the
        // block entity there is cast to GeneratorBE.
        return (GeneratorBE) playerInv.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static long combineLong(int x0, int x1, int x2, int x3) {
        // Each chunk is masked before shifting, so a chunk that arrives sign-extended adds only
        // its own 16 bits.
        return (long) (x0 & 0xffff) |
               (long) (x1 & 0xffff) << 16 |
               (long) (x2 & 0xffff) << 32 |
               (long) (x3 & 0xffff) << 48;
    }

    // Container data only syncs 16-bit values, so energy (as raw double bits) and fuel are split into chunks.
    protected static ContainerData createServerData(GeneratorBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Every read recomputes from the generator, so values stay current without any
                // stored copy.
                long energyBits = Double.doubleToRawLongBits(generator.getEnergy());
                int fuel = generator.getFuel();

                return switch (index) {
                    case 0 -> (int) energyBits & 0xffff;
                    case 1 -> (int) (energyBits >>> 16) & 0xffff;
                    case 2 -> (int) (energyBits >>> 32) & 0xffff;
                    case 3 -> (int) (energyBits >>> 48) & 0xffff;
                    case 4 -> fuel & 0xffff;
                    case 5 -> (fuel >>> 16) & 0xffff;
                    default -> 0;
                };
            }

            @Override
            public void m_8050_(int i, int val) {}

            @Override
            public int m_6499_() { return DATA_COUNT; }
        };
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes when the generator's own check fails or when the generator and the
        // player are in different levels.
        if (this.generator.m_58901_())
            return false;
        if (this.generator.m_58904_() != player.m_9236_())
            return false;
        BlockPos pos = this.generator.m_58899_();
        // The distance is measured to the block centre, offset 0.5 on each axis, and must be at
        // most 64.0.
        return player.m_20275_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack m_7648_(Player playerIn, int index) {
        // Only the 38 menu slots are handled, and any other index moves nothing.
        if (index < 0 || index >= MENU_SLOT_COUNT)
            return ItemStack.f_41583_;

        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_() || !slot.m_8010_(playerIn))
            return ItemStack.f_41583_;

        final ItemStack stack = slot.m_7993_();
        final ItemStack copy = stack.m_41777_();

        if (index < PLAYER_SLOT_COUNT) {
            boolean success = false;
            // Player stacks try the charge slot first and fall back to the fuel slot, each only if
            // the generator inventory accepts the item in that slot.
            if (this.generator.getInventory().isItemValid(0, stack)) {
                success = this.m_38903_(stack, CHARGE_MENU_SLOT, FUEL_MENU_SLOT, false);
            }
            if (!success && this.generator.getInventory().isItemValid(1, stack)) {
                success = this.m_38903_(stack, FUEL_MENU_SLOT, MENU_SLOT_COUNT, false);
            }
            if (!success)
                return ItemStack.f_41583_;
        } else {
            // Generator stacks go back to the player's range 0-35, passing true as the last
            // argument where player-to-generator moves pass false.
            if (!this.m_38903_(stack, 0, PLAYER_SLOT_COUNT, true)) {
                return ItemStack.f_41583_;
            }
        }

        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }

        // If no items moved, returning empty stops the caller from repeating the move.
        if (stack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(playerIn, stack);

        return copy;
    }
}
