/*
 * Implements a worn jetpack that burns biogas from a 30,000 mB tank kept in each stack and pushes
 * the wearer upward. onInventoryTick runs tickArmor only for the stack the player holds in this
 * item's slot. tickArmor flips a hover flag stored in the stack's tag when jump and mode-switch
 * are held and the toggle timer is zero, then calls useJetpack. useJetpack scales thrust by
 * remaining fuel and by height, and drains 1 or 2 mB per airborne tick through drainFuelExact.
 * isClientJetpackActive repeats the same key and timer test without writing anything, and the fuel
 * level also drives m_142158_, m_142159_, the tooltip and the HUD text.
 */
package sviluppatore.ic2.core.item.armor;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidHandlerItemStack;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.IMetalArmor;

public class Jetpack extends ArmorItem implements IMetalArmor, IItemHudInfo {

    /**
     * Tank size in mB, and the denominator of every fuel ratio below; useJetpack's 6000 divisor
     * equals 20% of it.
     */
    public static final int FLUID_CAPACITY = 30_000;

    /**
     * The hover flag persists between ticks; the toggle timer spaces out mode switches while the
     * key combo stays held.
     */
    private static final String HOVER_MODE_TAG = "hoverMode";
    private static final String TOGGLE_TIMER_TAG = "toggleTimer";

    public Jetpack(Item.Properties properties) {

        super(JetpackMaterial.INSTANCE, ArmorItem.Type.CHESTPLATE, properties);

    }

    @Override
    public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {

        // Both fill and drain accept only the two biogas fluids, so no other fluid can enter or
        // leave the tank.
        return new FluidHandlerItemStack(stack, FLUID_CAPACITY) {

            @Override
            public boolean canFillFluidType(FluidStack fluid) {

                return isBiogas(fluid);

            }

            @Override
            public boolean canDrainFluidType(FluidStack fluid) {

                return isBiogas(fluid);

            }

        };

    }

    public int getStoredFuel(ItemStack stack) {

        FluidStack fluid = this.getFluid(stack);

        return fluid.isEmpty() ? 0 : fluid.getAmount();

    }

    public int getFluidCapacity(ItemStack stack) {

        this.validateStack(stack);

        return FLUID_CAPACITY;

    }

    public FluidStack getFluid(ItemStack stack) {

        this.validateStack(stack);

        IFluidHandlerItem handler = this.getFluidHandler(stack);

        // A stack without a fluid capability reads as empty instead of failing; tank 0 is the only
        // tank read.
        return handler == null ? FluidStack.EMPTY : handler.getFluidInTank(0);

    }

    public boolean isHoverModeEnabled(ItemStack stack) {

        this.validateStack(stack);

        CompoundTag tag = stack.m_41783_();

        return tag != null && tag.m_128471_(HOVER_MODE_TAG);

    }

    public boolean isClientJetpackActive(ItemStack stack, Player player) {

        this.validateStack(stack);

        if (this.getStoredFuel(stack) <= 0) {

            return false;

        }

        CompoundTag tag = stack.m_41783_();
        boolean hoverMode = tag != null && tag.m_128471_(HOVER_MODE_TAG);
        // A missing tag counts as hover off with timer 0, so the first key combo on a fresh stack
        // can toggle.
        byte toggleTimer = tag == null ? (byte) 0 : tag.m_128445_(TOGGLE_TIMER_TAG);

        // Predicts this tick's toggle the way tickArmor does, but stores nothing; e.g. stored
        // hover true plus jump and switch at timer 0 gives hover false, so the result then rests
        // on jump alone.
        if (ElectricJetpack.isJumpKeyDown(player) && ElectricJetpack.isModeSwitchKeyDown(player) && toggleTimer == 0) {

            hoverMode = !hoverMode;

        }

        return ElectricJetpack.isJumpKeyDown(player) || hoverMode;

    }

    @Override
    public void onInventoryTick(ItemStack stack, Level level, Player player, int slotIndex, int selectedIndex) {

        // The stack must be the very instance m_6844_ returns for this item's own slot, so a
        // jetpack elsewhere in the inventory burns no fuel.
        if (stack.m_150930_(this) && player.m_6844_(m_266204_().m_266308_()) == stack) {

            this.tickArmor(stack, level, player);

        }
        super.onInventoryTick(stack, level, player, slotIndex, selectedIndex);

    }

    protected void tickArmor(ItemStack stack, Level level, Player player) {

        if (!stack.m_150930_(this)) {

            return;

        }

        // Repeats the worn check for direct callers, here fixed to the chest slot.
        if (player.m_6844_(EquipmentSlot.CHEST) != stack) {

            return;

        }

        CompoundTag nbtData = stack.m_41784_();

        boolean hoverMode = nbtData.m_128471_(HOVER_MODE_TAG);
        byte toggleTimer = nbtData.m_128445_(TOGGLE_TIMER_TAG);

        // The toggle is computed on both sides, but only the server stores the flag and sends the
        // message; this tick still uses the local value.
        if (ElectricJetpack.isJumpKeyDown(player) && ElectricJetpack.isModeSwitchKeyDown(player) && toggleTimer == 0) {

            // On the server the timer is counted down and stored this same tick as 9, then 8 and
            // so on, so with the keys held the next toggle happens ten ticks later.
            toggleTimer = 10;
            hoverMode = !hoverMode;

            if (!level.f_46443_) {

                nbtData.m_128379_(HOVER_MODE_TAG, hoverMode);
                player.m_213846_(Component.m_237113_(hoverMode ? "Hover Mode enabled." : "Hover Mode disabled."));

            }

        }

        boolean jetpackUsed = false;

        // Uses this tick's possibly toggled hover value.
        if (ElectricJetpack.isJumpKeyDown(player) || hoverMode) {

            jetpackUsed = this.useJetpack(stack, level, player, hoverMode);

        }

        if (!level.f_46443_ && toggleTimer > 0) {

            --toggleTimer;
            nbtData.m_128344_(TOGGLE_TIMER_TAG, toggleTimer);

        }

        // Runs only on the server and only after useJetpack reported success.
        if (!level.f_46443_ && jetpackUsed) {

            player.f_36095_.m_38946_();

        }

    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {

        // Incoming damage is always turned into 0.
        return 0;

    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack repairCandidate) {

        return false;

    }

    @Override
    public boolean m_142522_(ItemStack stack) {

        // True below a full tank; 29,999 mB gives true, 30,000 gives false.
        return stack.m_150930_(this) && this.getStoredFuel(stack) < FLUID_CAPACITY;

    }

    @Override
    public int m_142158_(ItemStack stack) {

        if (!stack.m_150930_(this)) {

            return 0;

        }

        // Rounds fuel to 0..13; 15,000 mB gives round(6.5) = 7 and 1 mB gives 0.
        return Math.round(13.0F * (float) this.getStoredFuel(stack) / FLUID_CAPACITY);

    }

    @Override
    public int m_142159_(ItemStack stack) {

        if (!stack.m_150930_(this)) {

            return 0;

        }

        // The clamped fraction divided by 3 runs from 0 when empty to about 0.333 when full.
        float ratio = Mth.m_14036_((float) this.getStoredFuel(stack) / (float) FLUID_CAPACITY, 0.0F, 1.0F);

        return Mth.m_14169_(ratio / 3.0F, 1.0F, 1.0F);

    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {

        super.m_7373_(stack, level, tooltip, flag);

        FluidStack fluid = this.getFluid(stack);

        if (fluid.isEmpty()) {

            tooltip.add(Component.m_237115_("ic2.item.FluidContainer.Empty").m_130940_(ChatFormatting.GRAY));

        } else {

            // Shows the fluid's registry id, or its toString when unregistered, and the amount.
            tooltip.add(Component.m_237110_("ic2.tooltip.fluid_container", getFluidName(fluid), fluid.getAmount()).m_130940_(ChatFormatting.GRAY));

        }

    }

    @Override
    public List<String> getHudInfo(ItemStack stack) {

        FluidStack fluid = this.getFluid(stack);

        if (fluid.isEmpty()) {

            return List.of(Component.m_237115_("ic2.item.FluidContainer.Empty").getString());

        }

        // E.g. 1500 mB gives "< id, 1500 mB >".
        return List.of("< " + getFluidName(fluid) + ", " + fluid.getAmount() + " mB >");

    }

    @Override
    public boolean isMetalArmor(ItemStack stack, Player player) {

        return true;

    }

    /**
     * Returns false when the tank is empty or this tick's fuel cannot be drained. Otherwise thrust
     * is applied and the result is true.
     */
    protected boolean useJetpack(ItemStack stack, Level level, Player player, boolean hoverMode) {

        int storedFuel = this.getStoredFuel(stack);

        if (storedFuel <= 0) {

            return false;

        }

        float power = 1.0F;

        // At or below 20% (6000 mB) power falls linearly: 3000 mB gives 0.5, 600 mB gives 0.1.
        if ((double) storedFuel / (double) FLUID_CAPACITY <= 0.2) {

            power = (float) ((double) power * ((double) storedFuel / 6000.0));

        }

        if (ElectricJetpack.isForwardKeyDown(player)) {

            // At full power the forward value is 0.3 outside hover and 2.0 in hover, so the z push
            // is 0.12 or 0.8.
            float retruster = hoverMode ? 1.0F : 0.15F;
            float forwardPower = power * retruster * 2.0F;

            if (forwardPower > 0.0F) {

                player.m_19920_(0.02F, new Vec3(0.0, 0.0, 0.4F * forwardPower));

            }

        }

        int maxFlightHeight = level.m_151558_();
        double y = player.m_20186_();

        // Within 25 blocks of m_151558_ thrust tapers to zero; y is clamped first so power never
        // goes negative. If the limit is 320 and y is 310, power is multiplied by 10/25 = 0.4.
        if (y > (double) (maxFlightHeight - 25)) {

            if (y > (double) maxFlightHeight) {

                y = maxFlightHeight;

            }

            power = (float) ((double) power * (((double) maxFlightHeight - y) / 25.0));

        }

        Vec3 movement = player.m_20184_();
        double previousMotionY = movement.f_82480_;
        // Adds power*0.2 to vertical speed, capped near 0.6; 0.1 upward becomes 0.3 at full power.
        double motionY = Math.min(previousMotionY + (double) (power * 0.2F), 0.6000000238418579);

        // Hover caps upward speed at 0, at 0.2 while jumping, or at -0.2 while m_6144_ holds,
        // which is checked last and wins over jump. An existing faster speed is kept: rising at
        // 0.4 with cap 0 stays 0.4, while falling at -0.5 becomes -0.3 because the cap is not
        // reached.
        if (hoverMode) {

            float maxHoverY = 0.0F;

            if (ElectricJetpack.isJumpKeyDown(player)) {

                maxHoverY = 0.2F;

            }

            if (player.m_6144_()) {

                maxHoverY = -0.2F;

            }

            if (motionY > (double) maxHoverY) {

                motionY = maxHoverY;

                if (previousMotionY > motionY) {

                    motionY = previousMotionY;

                }

            }

        }

        // Fuel is charged only while m_20096_ is false; a failed drain returns before velocity
        // changes.
        if (!player.m_20096_()) {

            if (!this.drainFuelExact(stack, hoverMode ? 1 : 2)) {

                return false;

            }

        }

        player.m_20334_(player.m_20184_().f_82479_, motionY, player.m_20184_().f_82481_);

        player.f_19789_ = 0.0F;
        player.f_19787_ = 0.0F;

        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {

            // Reset the server's airborne tick counter so the player is not kicked for flying.
            ObfuscationReflectionHelper.setPrivateValue(
                    ServerGamePacketListenerImpl.class,
                    serverPlayer.f_8906_,
                    0,
                    "f_9737_"
            );

        }

        return true;

    }

    protected boolean drainFuelExact(ItemStack stack, int amount) {

        // Zero asks for nothing and succeeds; negative amounts fail.
        if (amount <= 0) {

            return amount == 0;

        }

        IFluidHandlerItem handler = this.getFluidHandler(stack);

        if (handler == null) {

            return false;

        }

        // Simulating first means a partial amount, e.g. 1 mB left when 2 are needed, drains
        // nothing and returns false.
        FluidStack simulated = handler.drain(amount, IFluidHandler.FluidAction.SIMULATE);

        if (simulated.getAmount() < amount) {

            return false;

        }

        FluidStack drained = handler.drain(amount, IFluidHandler.FluidAction.EXECUTE);

        return drained.getAmount() == amount;

    }

    protected IFluidHandlerItem getFluidHandler(ItemStack stack) {

        // An absent capability yields null, which callers treat as empty or failure.
        return stack.getCapability(ForgeCapabilities.FLUID_HANDLER_ITEM).resolve().orElse(null);

    }

    protected static boolean isBiogas(FluidStack fluid) {

        // Empty stacks never match; either biogas variant does.
        return !fluid.isEmpty()
                && (fluid.getFluid().m_6212_(IC2Registries.BIOGAS_SOURCE.get())
                || fluid.getFluid().m_6212_(IC2Registries.BIOGAS_FLOWING.get()));

    }

    protected static String getFluidName(FluidStack fluid) {

        ResourceLocation id = ForgeRegistries.FLUIDS.getKey(fluid.getFluid());

        return id == null ? fluid.getFluid().toString() : id.toString();

    }

    /**
     * Does nothing here; the getters call it first, so subclasses can add checks in one place.
     */
    protected void validateStack(ItemStack stack) {
    }

}
