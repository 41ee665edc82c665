/*
 * Helmet that, while worn, trickle-charges the item in the chest slot rather than itself.
 * onInventoryTick passes the worn stack to tickArmor, which returns early in several cases: when
 * level.f_46443_ is true, when the chest slot is empty, when SolarGenBE.isSunVisible fails, or
 * when the chest item has no energy capability that can receive.
 */
package sviluppatore.ic2.core.item.armor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.generator.SolarGenBE;
import sviluppatore.ic2.core.item.IMetalArmor;

public class SolarHelmet extends ArmorItem implements IMetalArmor {
    public static final int CHARGE_PER_TICK = 1;

    public SolarHelmet(Item.Properties properties) {
        super(SolarHelmetMat.INSTANCE, ArmorItem.Type.HELMET, properties);
    }

    @Override
    public void onInventoryTick(ItemStack stack, Level level, Player player, int itemSlot, int selectedSlot) {
        //Only tick while worn in the armor slot
        if (stack.m_150930_(this) && player.m_6844_(this.m_266204_().m_266308_()) == stack)
            this.tickArmor(stack, level, player);

        super.onInventoryTick(stack, level, player, itemSlot, selectedSlot);
    }

    protected void tickArmor(ItemStack stack, Level level, Player player) {
        if (level.f_46443_ || !stack.m_150930_(this))
            return;

        ItemStack chestArmor = player.m_6844_(EquipmentSlot.CHEST);

        if (chestArmor.m_41619_())
            return;

        // Sunlight is tested one block above the player's coordinates, not at the player's own
        // position.
        BlockPos playerPos = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() + 1, player.m_20189_());

        if (!SolarGenBE.isSunVisible(level, playerPos))
            return;

        IEnergyStorage storage = chestArmor.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);

        if (storage == null || !storage.canReceive())
            return;

        // Tries to push CHARGE_PER_TICK = 1 on each passing tick. Passing false commits the
        // transfer rather than simulating it, and a store that takes nothing returns 0, which
        // skips the f_36096_ call.
        int pushed = storage.receiveEnergy(CHARGE_PER_TICK, false);

        if (pushed > 0)
            player.f_36096_.m_38946_();
    }

    @Override
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack book) {
        //Prevent solar helmet from repairing in anvil
        return false;
    }

    @Nullable
    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // The same path is returned for every slot, entity and layer type.
        return "ic2:textures/models/armor/solar_layer_1.png";
    }

    @Override
    public boolean isMetalArmor(ItemStack stack, Player player) {
        return stack.m_150930_(this);
    }
}
