/*
 * Meter menu that, where a target is set and its level is a ServerLevel, samples the energy
 * network on every call of its update override. It folds each reading into a running minimum,
 * maximum, average and count, then sends them to the player. setResults stores the values on the
 * receiving side. Both construction routes, from a buffer or from slot and uid, end in
 * createMeter. The menu also lays out 27 inventory slots and 9 hotbar slots.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.block.EnergyNetBE;
import sviluppatore.ic2.core.energy.EnergyNetEvents;
import sviluppatore.ic2.core.energy.EnergyNetwork;
import sviluppatore.ic2.core.energy.LevelEnergyNet;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.HandheldInv;
import sviluppatore.ic2.core.item.IHandheldInv;
import sviluppatore.ic2.core.network.IC2Network;

public class MeterMu extends HandheldInv<MeterInventory> {

    public static final int PLAYER_INVENTORY_SLOT_COUNT = 27;
    public static final int HOTBAR_SLOT_COUNT = 9;

    /**
     * Running statistics; resultCount of 0 marks them as stale, and the next sample overwrites all
     * three.
     */
    protected double resultAvg;
    protected double resultMin;
    protected double resultMax;
    protected int resultCount;

    /**
     * Chooses which network reading is sampled; ENERGY_IN until setMode changes it.
     */
    protected Mode mode = Mode.ENERGY_IN;

    protected EnergyNetBE target;

    /**
     * Reads the values in the order Meter writes them: slot, then uid.
     */
    public MeterMu(final int windowId, final Inventory playerInv, final FriendlyByteBuf additionalData) {
        this(
                windowId, playerInv, readSourceInventorySlot(additionalData), readUid(additionalData)
        );
    }

    public MeterMu(final int windowId, final Inventory playerInv, final int sourceInventorySlot,
                   final int uid) {
        this(windowId, playerInv, createMeter(playerInv, sourceInventorySlot, uid), sourceInventorySlot);
    }

    public MeterMu(
            final int windowId,
            final Inventory playerInv,
            final MeterInventory meter,
            final int sourceInventorySlot
    ) {
        super((MenuType) IC2Registries.METER_MENU.get(), windowId, playerInv, meter, sourceInventorySlot);
        /* Add PLAYER_INVENTORY */
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices start at 9, after the hotbar; for example, row 1, column 2 is
                // index 20, drawn at x 44, y 154.
                final int inventorySlot = column + row * 9 + 9;
                this.m_38897_(new Slot(
                        playerInv,
                        inventorySlot,
                        8 + column * 18,
                        136 + row * 18
                ));
            }
        }

        /* Add HOTBAR */
        for (int column = 0; column < 9; column++) {
            final int inventorySlot = column;
            // Hotbar indices 0 to 8 sit in one row below the inventory, at y 194.
            this.m_38897_(new Slot(playerInv, inventorySlot, 8 + column * 18, 194));
        }
    }

    public MeterInventory getMeter() {
        return getHandHeldInventory();
    }

    public double getResultAvg() {
        return resultAvg;
    }

    public double getResultMin() {
        return resultMin;
    }

    public double getResultMax() {
        return resultMax;
    }

    public int getResultCount() {
        return resultCount;
    }

    public void setResults(final double resultAvg, final double resultMin, final double resultMax, final int resultCount
    ) {
        this.resultAvg = resultAvg;
        this.resultMin = resultMin;
        this.resultMax = resultMax;
        this.resultCount = resultCount;
    }

    public Mode getMode() {
        return mode;
    }

    public void setMode(final Mode mode) {
        this.mode = mode;
    }

    public void reset() {
        // When the level's flag is set, the reset is sent through IC2Network instead of being
        // applied here. Otherwise only the count is zeroed, so the next sample restarts all three
        // statistics.
        if (getPlayerInventory().f_35978_.m_9236_().f_46443_) {
            IC2Network.sendMeterReset(f_38840_);
        } else {
            resultCount = 0;
        }
    }

    // The first target set is kept
    public void setTarget(final EnergyNetBE target) {
        if (this.target == null) {
            this.target = target;
        }
    }

    @Override
    public void m_38946_() {
        super.m_38946_();
        if (target != null && target.m_58904_() instanceof final ServerLevel world) {
            final LevelEnergyNet levelNet = EnergyNetEvents.find(world);
            // With no active net for the level, nothing is sampled and the count stays unchanged.
            if (levelNet == null || !levelNet.isActive()) {
                return;
            }
            final EnergyNetwork network = levelNet.getNetwork();
            final double result = switch (mode) {
                case ENERGY_IN -> network.getEnergyIn(target);
                case ENERGY_OUT -> network.getEnergyOut(target);
                // Gain is the net flow: for example, 120 in and 80 out gives 40.
                case ENERGY_GAIN -> network.getEnergyIn(target) - network.getEnergyOut(target);
                case VOLTAGE -> network.getVoltage(target);
            };
            if (resultCount == 0) {
                resultMax = resultMin = resultAvg = result;
            } else {
                if (result < resultMin) {
                    resultMin = result;
                }
                if (result > resultMax) {
                    resultMax = result;
                }
                // Incremental mean: with average 10 over 2 samples and a reading of 16, (10 * 2 +
                // 16) / 3 gives 12.
                resultAvg = (resultAvg * resultCount + result) / (resultCount + 1);
            }
            resultCount++;
            if (getPlayerInventory().f_35978_ instanceof final ServerPlayer player) {
                IC2Network.sendMeterValues(player, f_38840_, resultAvg, resultMin, resultMax, resultCount);
            }
        }
    }

    @Override
    public ItemStack m_7648_(final Player playerIn, final int index) {
        // Returns the same constant stack for every index and moves nothing between slots.
        return ItemStack.f_41583_;
    }

    protected static MeterInventory createMeter(final Inventory playerInv, final int sourceInventorySlot, final int uid
    ) {
        // The slot passes through validateSourceInventorySlot first, and the stack is then read
        // from the slot that call returns.
        final int realInventorySlot = validateSourceInventorySlot(playerInv, sourceInventorySlot);
        final ItemStack stack = playerInv.m_8020_(realInventorySlot);
        final IHandheldInv<?> handHeldInvItem = getMeterItem(stack);
        // Writes the received uid onto the stack before building the inventory, since getInventory
        // reads the uid back from the stack.
        handHeldInvItem.setUid(stack, uid);
        return (MeterInventory) handHeldInvItem.getInventory(playerInv.f_35978_, stack);
    }

    protected static int readSourceInventorySlot(final FriendlyByteBuf data) {
        return data.m_130242_();
    }

    protected static int readUid(final FriendlyByteBuf data) {
        return data.readInt();
    }

    protected static IHandheldInv<?> getMeterItem(final ItemStack stack) {
        // Throws ClassCastException if the item in that slot does not implement IHandheldInv.
        return (IHandheldInv<?>) stack.m_41720_();
    }

    public enum Mode {
        ENERGY_IN,
        ENERGY_OUT,
        ENERGY_GAIN,
        VOLTAGE
    }

}
