/*
 * Holds the three-slot inventory of a handheld crop analyzer: a seed input, an output that only
 * this code fills, and a slot that charges the tool. Each serverTick first pulls energy from the
 * discharge slot into the tool's own stack and then scans the input seed, so energy gained in a
 * tick can pay for that tick's scan. The getters for name, tier, discoverer, description and stats
 * all read the output slot only. They therefore describe the seed that last passed through.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

import sviluppatore.ic2.core.crop.CropCard;
import sviluppatore.ic2.core.crop.Crops;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.CropSeed;
import sviluppatore.ic2.core.item.SingleBattery;

public class CropnalyzerHand extends HandHeldInventory {

    public static final int INPUT_SLOT = 0;
    public static final int OUTPUT_SLOT = 1;
    public static final int DISCHARGE_SLOT = 2;
    public static final int SIZE = 3;

    protected Cropnalyzer cropnalyzerItem;

    public CropnalyzerHand(Player player, Cropnalyzer cropnalyzerItem, ItemStack containerStack, int uid) {
        super(player, cropnalyzerItem, containerStack, uid, SIZE);
        this.cropnalyzerItem = cropnalyzerItem;
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Empty stacks and an invalidated inventory are rejected for every slot, and the output
        // slot never accepts a stack from outside.
        if (this.isInvalidated() || stack.m_41619_())
            return false;

        return switch (slot) {
            case INPUT_SLOT -> stack.m_150930_(IC2Registries.CROP_SEED.get());
            case OUTPUT_SLOT -> false;
            case DISCHARGE_SLOT -> canDischarge(stack);
            default -> false;
        };
    }

    public void serverTick() {
        // Skipped when invalidated or when the player's level reports f_46443_, so work happens
        // only where that flag is false.
        if (this.isInvalidated() || this.getPlayer().m_9236_().f_46443_)
            return;

        chargeFromDischargeSlot();
        processInputSeed();
    }

    /**
     * Gives the cost of raising a seed from the given scanned level: 1→90, 2→900, 3→9000, and any
     * other level, such as 0, -1 or 5, costs 10.
     */
    public static int energyForLevel(int level) {
        return switch (level) {
            case 1 -> 90;
            case 2 -> 900;
            case 3 -> 9000;
            default -> 10;
        };
    }

    public CropCard crop() {
        ItemStack output = this.m_8020_(OUTPUT_SLOT);
        return Crops.instance.getCropCard(output);
    }

    public int getScannedLevel() {
        ItemStack output = this.m_8020_(OUTPUT_SLOT);
        // Returns -1 when the output is empty or holds anything other than a crop seed.
        return output.m_150930_(IC2Registries.CROP_SEED.get()) ? CropSeed.getScannedFromStack(output) : -1;
    }

    public Component getSeedName() {
        CropCard crop = this.crop();
        if (crop == null)
            return Component.m_237115_("ic2.crop.invalid");
        return Component.m_237115_(crop.displayName());
    }

    public String getSeedTier() {
        CropCard crop = this.crop();
        if (crop == null)
            return "0";
        // Tiers 1 to 16 map to Roman numerals, and a null crop or a tier outside that range reads
        // "0".
        return switch (crop.tier()) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            case 10 -> "X";
            case 11 -> "XI";
            case 12 -> "XII";
            case 13 -> "XIII";
            case 14 -> "XIV";
            case 15 -> "XV";
            case 16 -> "XVI";
            default -> "0";
        };
    }

    public String getSeedDiscovered() {
        CropCard crop = this.crop();
        return crop == null ? "" : crop.discoveredBy();
    }

    public String getSeedDesc(int index) {
        CropCard crop = this.crop();
        return crop == null ? "" : crop.desc(index);
    }

    public int getSeedGrowth() {
        return CropSeed.getGrowthFromStack(this.m_8020_(OUTPUT_SLOT));
    }

    public int getSeedGain() {
        return CropSeed.getGainFromStack(this.m_8020_(OUTPUT_SLOT));
    }

    public int getSeedResistance() {
        return CropSeed.getResistanceFromStack(this.m_8020_(OUTPUT_SLOT));
    }

    protected void chargeFromDischargeSlot() {
        ItemStack sourceStack = this.m_8020_(DISCHARGE_SLOT);
        // Skips an empty slot and the tool's own stack, which would otherwise feed energy into
        // itself.
        if (sourceStack.m_41619_() || this.isThisContainer(sourceStack))
            return;

        IEnergyStorage source = sourceStack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        IEnergyStorage target = this.getContainerStack().getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        // Redstone and the single-use battery have no energy capability: one is used up whole once
        // the tool has room for all of its energy.
        int consumableEnergy = sourceStack.m_150930_(Items.f_42451_) ? 800
                : sourceStack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get()) ? SingleBattery.ENERGY_CAPACITY : 0;
        if (consumableEnergy > 0) {
            // The item is used up only when the free space covers all of its energy: a tool with
            // capacity 10000 holding 9500 has 500 free, below 800, so nothing happens.
            if (target != null && target.getMaxEnergyStored() - target.getEnergyStored() >= consumableEnergy) {
                this.m_7407_(DISCHARGE_SLOT, 1);
                receiveIgnoringTransferLimit(target, consumableEnergy);
                this.m_6596_();
            }
            // A consumable returns here whether or not it was used, so it never reaches the
            // capability path below.
            return;
        }
        if (source == null || target == null || !source.canExtract() || !target.canReceive())
            return;

        int need = target.getMaxEnergyStored() - target.getEnergyStored();
        if (need <= 0)
            return;

        // Only the missing amount is requested: a tool at 9000 of 10000 extracts at most 1000.
        int extracted = source.extractEnergy(need, false);
        if (extracted <= 0)
            return;

        int received = receiveIgnoringTransferLimit(target, extracted);
        // Energy the tool did not take is offered back to the source when the source can receive.
        if (received < extracted && source.canReceive())
            receiveIgnoringTransferLimit(source, extracted - received);
        if (received > 0)
            this.m_6596_();
    }

    protected void processInputSeed() {
        // Nothing is scanned while the output is occupied, so the seed waits in the input.
        if (!this.m_8020_(OUTPUT_SLOT).m_41619_())
            return;

        ItemStack input = this.m_8020_(INPUT_SLOT);
        if (!input.m_150930_(IC2Registries.CROP_SEED.get()))
            return;

        int level = CropSeed.getScannedFromStack(input);
        // A level-4 seed moves to the output free and unchanged. A level-2 seed costs 900, becomes
        // level 3 and then moves.
        if (level != 4) {
            int energy = energyForLevel(level);
            // If the tool cannot pay, the seed stays in the input and the next tick tries again.
            if (!cropnalyzerItem.useEnergy(getContainerStack(), energy))
                return;

            CropSeed.incrementScannedOfStack(input);
        }

        // The whole input stack is taken out and placed in the output in one step.
        ItemStack moved = this.m_8016_(INPUT_SLOT);
        this.m_6836_(OUTPUT_SLOT, moved);
    }

    protected static boolean canDischarge(ItemStack stack) {
        if (stack.m_150930_(Items.f_42451_) || stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get()))
            return true;

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        // The simulated extraction (second argument true) rejects a storage that allows extraction
        // but holds nothing right now.
        return storage != null && storage.canExtract() && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
    }

    protected static int receiveIgnoringTransferLimit(IEnergyStorage storage, int amount) {
        int remaining = amount;
        // Repeats receiveEnergy to get past a per-call limit. With a limit of 100 and 250 offered,
        // the calls accept 100, 100 and 50, and 250 is returned. A call that accepts nothing ends
        // the loop, and the shortfall is left out of the result.
        while (remaining > 0) {
            int received = storage.receiveEnergy(remaining, false);
            if (received <= 0)
                break;
            remaining -= received;
        }
        return amount - remaining;
    }
}
