/*
 * Makes a chest item that holds up to 80000 mB of one fluid in a per-stack FluidHandlerItemStack.
 * Filling and draining are limited to construction foam. Reads go through getFluid, which resolves
 * the fluid capability and takes tank 0, or FluidStack.EMPTY when no handler exists. The stored
 * amount feeds the values returned by m_142158_ and m_142159_. The same fluid feeds the tooltip
 * and HUD text, which name the fluid by its registry key. Durability loss and book enchanting are
 * switched off.
 */
package sviluppatore.ic2.core.item.armor;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidHandlerItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.IMetalArmor;

public class CFPack extends ArmorItem implements IMetalArmor, IItemHudInfo {

    public static final int FLUID_CAPACITY = 80_000;

    public CFPack(Properties properties) {
        super(BatPackMaterial.INSTANCE, ArmorItem.Type.CHESTPLATE, properties);
    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
        // The anonymous subclass gates both directions with isConstructionFoam, so any other fluid
        // is refused on fill and drain alike.
        return new FluidHandlerItemStack(stack, FLUID_CAPACITY) {
            @Override
            public boolean canFillFluidType(FluidStack fluid) {
                return isConstructionFoam(fluid);
            }

            @Override
            public boolean canDrainFluidType(FluidStack fluid) {
                return isConstructionFoam(fluid);
            }
        };
    }

    public int getStoredFluid(ItemStack stack) {
        FluidStack fluid = getFluid(stack);
        // An empty stack counts as 0 whatever amount it carries.
        return fluid.isEmpty() ? 0 : fluid.getAmount();
    }

    public int getFluidCapacity(ItemStack stack) {
        validateStack(stack);
        return FLUID_CAPACITY;
    }

    public FluidStack getFluid(ItemStack stack) {
        validateStack(stack);
        IFluidHandlerItem cap = getFluidHandler(stack);
        // Only tank 0 is read; an absent handler yields EMPTY rather than null.
        return cap == null ? FluidStack.EMPTY : cap.getFluidInTank(0);
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        // Forge applies the returned amount as damage, so 0 leaves durability untouched.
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
        // This rounds the fill fraction onto 0..13. For example, 40000 of 80000 gives 6.5, and
        // Math.round makes that 7.
        return Mth.m_14045_(Math.round(13.0F * (float) getStoredFluid(stack) / (float) FLUID_CAPACITY), 0, 13);
    }

    @Override
    public int m_142159_(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            return 0;
        }
        // The fill fraction is passed with limits 0 and 1 before being divided by 3. Half full
        // gives about 0.167.
        float ratio = Mth.m_14036_((float) getStoredFluid(stack) / (float) FLUID_CAPACITY, 0.0F, 1.0F);
        return Mth.m_14169_(ratio / 3.0F, 1.0F, 1.0F);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level world, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, world, tooltip, flag);
        FluidStack fluid = getFluid(stack);
        // An empty container adds a single line and returns early, so getFluidName is never called
        // with an empty stack.
        if (fluid.isEmpty()) {
            tooltip.add(Component.m_237115_("ic2.item.FluidContainer.Empty").m_130940_(ChatFormatting.GRAY));
            return;
        }
        tooltip.add(Component.m_237110_("ic2.tooltip.fluid_container", getFluidName(fluid), fluid.getAmount()).m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {
        FluidStack fluid = getFluid(stack);
        if (fluid.isEmpty()) {
            return List.of(Component.m_237115_("ic2.item.FluidContainer.Empty").getString());
        }
        // This yields text like "< name, 40000 mB >", where name is the registry key string.
        return List.of("< " + getFluidName(fluid) + ", " + fluid.getAmount() + " mB >");
    }

    @Override
    public boolean isMetalArmor(ItemStack stack, Player player) {
        validateStack(stack);
        return true;
    }

    /**
     * This is a no-op hook that subclasses can override. getFluid, getFluidCapacity and
     * isMetalArmor call it first.
     */
    protected void validateStack(ItemStack stack) {
        // Hook for subclasses; no check by default.
    }

    protected @Nullable IFluidHandlerItem getFluidHandler(ItemStack stack) {
        return FluidUtil.getFluidHandler(stack).resolve().orElse(null);
    }

    protected static boolean isConstructionFoam(FluidStack fluid) {
        // The empty check short-circuits before the fluid is compared with
        // CONSTRUCTION_FOAM_SOURCE through m_6212_.
        return !fluid.isEmpty() && fluid.getFluid().m_6212_(IC2Registries.CONSTRUCTION_FOAM_SOURCE.get());
    }

    protected static String getFluidName(FluidStack fluid) {
        ResourceLocation key = ForgeRegistries.FLUIDS.getKey(fluid.getFluid());
        // When the fluid has no registry key, its toString output is used instead.
        return key == null ? fluid.getFluid().toString() : key.toString();
    }
}
