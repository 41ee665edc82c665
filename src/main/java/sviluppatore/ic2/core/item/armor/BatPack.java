/*
 * Makes a chest-slot item that keeps energy in a per-stack ItemEnergy capability. Capacity,
 * transfer limit and tier come from fields fixed at construction. Stored energy is read back by
 * resolving the energy capability on the stack. That charge becomes a display damage from 1 to 26,
 * which feeds the values returned by m_142158_ and m_142159_. Durability loss and book enchanting
 * are switched off. Most getters first run validateStack, a no-op hook that subclasses may
 * override.
 */
package sviluppatore.ic2.core.item.armor;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.IMetalArmor;
import sviluppatore.ic2.core.item.Powered;

public class BatPack extends ArmorItem implements IMetalArmor, IItemHudInfo, Powered {

    public static final int ENERGY_CAPACITY = 60_000;
    public static final int ENERGY_TRANSFER_LIMIT = 100;
    public static final int ENERGY_TIER = 1;

    /**
     * This is the scale for getDisplayDamage, whose results run from 1 when full to 26 when empty,
     * so they stay below this bound.
     */
    private static final int DISPLAY_MAX_DAMAGE = 27;

    /**
     * These three fields are set once by the constructor. AdvBatPack supplies larger values
     * through the same path.
     */
    protected int energyCapacity;
    protected int energyTransferLimit;
    protected int energyTier;

    public BatPack(Properties properties) {
        this(properties, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER);
    }

    protected BatPack(Properties properties, int energyCapacity, int energyTransferLimit, int energyTier) {
        // Every instance shares BatPackMaterial and the chest slot; only the energy numbers
        // differ.
        super(BatPackMaterial.INSTANCE, ArmorItem.Type.CHESTPLATE, properties);
        this.energyCapacity = energyCapacity;
        this.energyTransferLimit = energyTransferLimit;
        this.energyTier = energyTier;
    }

    public int getStoredEnergy(ItemStack stack) {
        ItemEnergy storage = getEnergyStorage(stack);
        // This returns 0 when the stack has no ItemEnergy capability.
        return storage == null ? 0 : storage.getEnergyStored();
    }

    @Override
    public int getEnergyCapacity(ItemStack stack) {
        validateStack(stack);
        return energyCapacity;
    }

    @Override
    public int getEnergyTransferLimit(ItemStack stack) {
        validateStack(stack);
        return energyTransferLimit;
    }

    @Override
    public int getEnergyTier(ItemStack stack) {
        validateStack(stack);
        return energyTier;
    }

    @Override
    public boolean canProvideEnergy(ItemStack stack) {
        validateStack(stack);
        return true;
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // Each stack gets its own ItemEnergy sized from this instance's fields. getEnergyStorage
        // later finds it through the energy capability.
        return new ItemEnergy(stack, energyCapacity, energyTransferLimit, true);
    }

    protected void validateStack(ItemStack stack) {
        // Hook for subclasses; no check by default.
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        // Forge applies the returned amount as damage, so 0 leaves the item's durability
        // untouched.
        return 0;
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repairCandidate) {
        return false;
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return stack.m_150930_(this);
    }

    @Override
    public int m_142158_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }
        // Example: 30000 of 60000 gives display damage 14, and 13 - 14*13/27 ≈ 6.26 rounds to 6.
        // Full gives 12.52, which rounds to 13, and empty gives 0.48, which rounds to 0.
        return Mth.m_14045_(Math.round(13.0F - (float) getDisplayDamage(stack) * 13.0F / (float) DISPLAY_MAX_DAMAGE), 0, 13);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }
        // With display damage 14 the ratio is 13/27 ≈ 0.48, so about 0.16 is passed on. The max
        // keeps the ratio from going negative.
        var ratio = Math.max(0.0F, (float) (DISPLAY_MAX_DAMAGE - getDisplayDamage(stack)) / (float) DISPLAY_MAX_DAMAGE);
        return Mth.m_14169_(ratio / 3.0F, 1.0F, 1.0F);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);
        // The gray line is added after the inherited tooltip lines and carries this instance's
        // tier.
        tooltip.add(Component.m_237110_("ic2.tooltip.power_tier", energyTier).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        // Stored energy comes from the capability but capacity from the field, for example
        // "30000/60000 FE", followed by the translated tier label and the tier.
        return List.of(
            getStoredEnergy(stack) + "/" + energyCapacity + " FE",
            Component.m_237115_("ic2.item.tooltip.PowerTier").getString() + " " + energyTier
        );
    }

    @Override
    public boolean isMetalArmor(ItemStack stack, Player player) {
        validateStack(stack);
        return true;
    }

    protected int getDisplayDamage(ItemStack stack) {
        // Charge is mapped onto 0..25 in long arithmetic, so stored*25 cannot overflow int, and
        // zero capacity counts as empty. For example, 30000 of 60000 gives 12, so display damage
        // is 26 - 12 = 14.
        int chargeStep = energyCapacity == 0 ? 0 : (int) ((long) getStoredEnergy(stack) * 25L / (long) energyCapacity);
        return (DISPLAY_MAX_DAMAGE - 1) - chargeStep;
    }

    protected @Nullable ItemEnergy getEnergyStorage(ItemStack stack) {
        validateStack(stack);
        // A missing capability, or an IEnergyStorage that is not an ItemEnergy, yields null.
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage instanceof ItemEnergy itemEnergy ? itemEnergy : null;
    }
}
