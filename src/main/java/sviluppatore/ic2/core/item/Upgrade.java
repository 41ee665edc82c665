package sviluppatore.ic2.core.item;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;
import sviluppatore.ic2.core.upgrade.UpgradeRegistry;

/**
 * The upgrade module item. The variant is stored in the stack's tag; the overclocker (0) is stored
 * as the absence of the key. Each module of a stack counts, so a stack of four overclockers works
 * as four.
 */
public class Upgrade extends Item implements MachineUpgrade {
    public static final int OVERCLOCKER = 0;
    public static final int TRANSFORMER = 1;
    public static final int ENERGY_STORAGE = 2;
    public static final int REDSTONE_INVERTER = 3;
    public static final int EJECTOR = 4;
    public static final int PULLING = 5;
    public static final int AUGMENTATION = 6;
    /** Name suffixes of the description ids, by variant. */
    protected static final String[] VARIANT_NAMES = {"overclocker", "transformer", "energy_storage", "redstone_inverter", "ejector", "pulling", "augmentation"};

    /** Per overclocker: operations take 0.75 of the time and 1.5 times the energy per tick. */
    protected static final double OVERCLOCKER_TIME = 0.75D;
    protected static final double OVERCLOCKER_ENERGY = 1.5D;
    protected static final int STORAGE_PER_MODULE = 10000;
    /** Energy an ejector or pulling upgrade takes from its host for each tick it moves something. */
    protected static final double ENERGY_PER_TRANSFER = 20.0D;
    /** Fluid moved per tick at most. */
    protected static final int FLUID_PER_TRANSFER = 1000;
    private static final String VARIANT_TAG = "upgradeVariant";

    public Upgrade(Item.Properties properties) {
        super(properties);
    }

    /** Lists every variant in the upgrade registry (common setup). */
    public void registerVariants() {
        for (int variant = 0; variant < VARIANT_NAMES.length; variant++) {
            UpgradeRegistry.register(createStack(variant));
        }
    }

    public ItemStack createStack(int variant) {
        ItemStack stack = new ItemStack(this);
        if (variant != OVERCLOCKER) {
            stack.m_41784_().m_128405_(VARIANT_TAG, variant);
        }
        return stack;
    }

    /** Missing or out-of-range values read as the overclocker. */
    public int getVariant(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        int variant = tag != null ? tag.m_128451_(VARIANT_TAG) : OVERCLOCKER;
        return variant >= 0 && variant < VARIANT_NAMES.length ? variant : OVERCLOCKER;
    }

    /** Value of the item model property (the client divides it by 32): one model per variant. */
    public int getModelIndex(ItemStack stack) {
        return getVariant(stack);
    }

    @Override
    public String m_5671_(ItemStack stack) {
        return m_5524_() + "." + VARIANT_NAMES[getVariant(stack)];
    }

    @Override
    public boolean supports(ItemStack stack, Set<UpgradableProperty> properties) {
        return switch (getVariant(stack)) {
            case TRANSFORMER -> properties.contains(UpgradableProperty.Transformer);
            case ENERGY_STORAGE -> properties.contains(UpgradableProperty.EnergyStorage);
            case REDSTONE_INVERTER -> properties.contains(UpgradableProperty.RedstoneSensitive);
            case EJECTOR -> properties.contains(UpgradableProperty.ItemProducing) || properties.contains(UpgradableProperty.FluidProducing);
            case PULLING -> properties.contains(UpgradableProperty.ItemConsuming) || properties.contains(UpgradableProperty.FluidConsuming);
            case AUGMENTATION -> properties.contains(UpgradableProperty.Augmentable);
            default -> properties.contains(UpgradableProperty.Processing);
        };
    }

    /**
     * Ejectors push items and fluid from the host to its neighbours, pulling upgrades draw them
     * from the neighbours into the host, each through the capabilities of the sides that touch.
     * At most one move a tick, paid with ENERGY_PER_TRANSFER.
     */
    @Override
    public boolean onTick(ItemStack stack, IUpgradableBlock host) {
        int variant = getVariant(stack);
        if ((variant != EJECTOR && variant != PULLING) || !(host instanceof BlockEntity be)) {
            return false;
        }
        Level level = be.m_58904_();
        if (level == null || level.f_46443_) {
            return false;
        }
        Set<UpgradableProperty> properties = host.getUpgradableProperties();
        boolean items = properties.contains(variant == EJECTOR ? UpgradableProperty.ItemProducing : UpgradableProperty.ItemConsuming);
        boolean fluids = properties.contains(variant == EJECTOR ? UpgradableProperty.FluidProducing : UpgradableProperty.FluidConsuming);
        for (Direction side : Direction.values()) {
            BlockPos pos = be.m_58899_().m_121945_(side);
            BlockEntity neighbour = level.m_46805_(pos) ? level.m_7702_(pos) : null;
            if (neighbour == null) {
                continue;
            }
            if (items) {
                IItemHandler own = get(be, ForgeCapabilities.ITEM_HANDLER, side);
                IItemHandler other = get(neighbour, ForgeCapabilities.ITEM_HANDLER, side.m_122424_());
                if (own != null && other != null
                        && (variant == EJECTOR ? moveItems(own, other, host) : moveItems(other, own, host))) {
                    return true;
                }
            }
            if (fluids) {
                IFluidHandler own = get(be, ForgeCapabilities.FLUID_HANDLER, side);
                IFluidHandler other = get(neighbour, ForgeCapabilities.FLUID_HANDLER, side.m_122424_());
                if (own != null && other != null
                        && (variant == EJECTOR ? moveFluid(own, other, host) : moveFluid(other, own, host))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** No variant changes the results of an operation. */
    @Override
    public void onProcessEnd(ItemStack stack, IUpgradableBlock host, List<ItemStack> results) {
    }

    @Override
    public double getProcessTimeMultiplier(ItemStack stack, IUpgradableBlock host) {
        return getVariant(stack) == OVERCLOCKER ? Math.pow(OVERCLOCKER_TIME, stack.m_41613_()) : 1.0D;
    }

    @Override
    public double getEnergyDemandMultiplier(ItemStack stack, IUpgradableBlock host) {
        return getVariant(stack) == OVERCLOCKER ? Math.pow(OVERCLOCKER_ENERGY, stack.m_41613_()) : 1.0D;
    }

    @Override
    public int getExtraEnergyStorage(ItemStack stack, IUpgradableBlock host) {
        return getVariant(stack) == ENERGY_STORAGE ? STORAGE_PER_MODULE * stack.m_41613_() : 0;
    }

    @Override
    public int getExtraTier(ItemStack stack, IUpgradableBlock host) {
        return getVariant(stack) == TRANSFORMER ? stack.m_41613_() : 0;
    }

    @Override
    public int getAugmentation(ItemStack stack, IUpgradableBlock host) {
        return getVariant(stack) == AUGMENTATION ? stack.m_41613_() : 0;
    }

    /** The inverter turns a signal of s into 15 - s, so an unpowered machine reads as powered. */
    @Override
    public int getRedstoneInput(ItemStack stack, IUpgradableBlock host, int signal) {
        return getVariant(stack) == REDSTONE_INVERTER ? 15 - Math.max(0, Math.min(15, signal)) : signal;
    }

    @Nullable
    protected static <T> T get(BlockEntity be, Capability<T> capability, Direction side) {
        return be.getCapability(capability, side).resolve().orElse(null);
    }

    /** Moves as much of one slot's stack as fits; false if nothing could move or be paid. */
    protected static boolean moveItems(IItemHandler from, IItemHandler to, IUpgradableBlock host) {
        for (int slot = 0; slot < from.getSlots(); slot++) {
            ItemStack offered = from.extractItem(slot, 64, true);
            if (offered.m_41619_()) {
                continue;
            }
            int count = offered.m_41613_() - ItemHandlerHelper.insertItemStacked(to, offered, true).m_41613_();
            if (count > 0) {
                if (!host.useEnergy(ENERGY_PER_TRANSFER)) {
                    return false;
                }
                ItemHandlerHelper.insertItemStacked(to, from.extractItem(slot, count, false), false);
                return true;
            }
        }
        return false;
    }

    protected static boolean moveFluid(IFluidHandler from, IFluidHandler to, IUpgradableBlock host) {
        if (FluidUtil.tryFluidTransfer(to, from, FLUID_PER_TRANSFER, false).isEmpty() || !host.useEnergy(ENERGY_PER_TRANSFER)) {
            return false;
        }
        FluidUtil.tryFluidTransfer(to, from, FLUID_PER_TRANSFER, true);
        return true;
    }
}
