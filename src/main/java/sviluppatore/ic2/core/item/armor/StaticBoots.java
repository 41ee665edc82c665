/*
 * Worn boots that turn horizontal walking into energy for the chest-slot item. tickArmor keeps an
 * anchor x/z in the boots' own NBT. Once the player is at least 5 blocks from the anchor, it moves
 * the anchor to the current position and pushes between 1 and 3 units, depending on distance. An
 * ItemEnergy store receives that fraction directly, while any other IEnergyStorage gets whole
 * single-unit calls.
 */
package sviluppatore.ic2.core.item.armor;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.item.IMetalArmor;

public class StaticBoots extends ArmorItem implements IMetalArmor {
    private static final String X_TAG = "x";
    private static final String Z_TAG = "z";

    private static final double MINIMUM_DISTANCE = 5;
    private static final double MAX_GENERATION = 3;

    public StaticBoots(Item.Properties properties) {
        super(StaticBootsMat.INSTANCE, ArmorItem.Type.BOOTS, properties);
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

        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);

        if (chest.m_41619_())
            return;

        CompoundTag nbt = stack.m_41784_();

        // Casting truncates toward zero, so x = -0.7 and x = 0.7 both record 0.
        int currentX = (int) player.m_20185_();
        int currentZ = (int) player.m_20189_();

        // While either m_20159_() or m_20069_() holds, the anchor is rewritten every tick, so
        // movement in those states never adds distance.
        boolean inAir = player.m_20159_() || player.m_20069_();

        if (!nbt.m_128441_(X_TAG) || inAir) {
            nbt.m_128405_(X_TAG, currentX);
        }

        if (!nbt.m_128441_(Z_TAG) || inAir) {
            nbt.m_128405_(Z_TAG, currentZ);
        }

        int lastX = nbt.m_128451_(X_TAG);
        int lastZ = nbt.m_128451_(Z_TAG);

        int dx = lastX - currentX;
        int dz = lastZ - currentZ;

        double distance = Math.sqrt(dx * dx + dz * dz);

        // Below 5 blocks the anchor stays put, so slow movement still adds up until the player is
        // 5 blocks from where it was set.
        if (distance < MINIMUM_DISTANCE) {
            return;
        }

        nbt.m_128405_(X_TAG, currentX);
        nbt.m_128405_(Z_TAG, currentZ);

        IEnergyStorage storage = chest.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);

        if (storage == null)
            return;

        // Distance is divided by 5 and capped at 3: 5 blocks gives 1.0, 12 gives 2.4 and 20 gives
        // 3. The guard above keeps receile at 1 or more.
        double receile = Math.min(MAX_GENERATION, distance / MINIMUM_DISTANCE);

        boolean accepted;

        if (storage instanceof ItemEnergy itemStorage) {
            accepted = itemStorage.receiveEnergyIgnoringTransferLimit(receile, false) > 0.0D;
        } else {
            // Other storages receive whole units only, so 2.4 becomes 2.
            int ticks = (int) Math.floor(receile);

            accepted = receiveWholeEnergyIgnoringPerCallLimit(storage, ticks) > 0;
        }

        if (accepted)
            player.f_36096_.m_38946_();
    }

    @Override
    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
        //Prevent static boots from losing durability
        return 0;
    }

    @Override
    public boolean m_6832_(ItemStack stack, ItemStack book) {
        //Prevent static boots from repairing in anvil
        return false;
    }

    @Nullable
    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "ic2:textures/armor/rubber_1.png";
    }

    @Override
    public boolean isMetalArmor(ItemStack stack, Player player) {
        return stack.m_150930_(this);
    }

    /**
     * Calls receiveEnergy with 1 up to amount times and stops at the first call that takes
     * nothing, so a store that fills mid-loop ends it early. It returns the total accepted, or 0
     * for a non-positive amount or a storage that cannot receive.
     */
    protected static int receiveWholeEnergyIgnoringPerCallLimit(IEnergyStorage storage, int amount) {
        if (amount <= 0 || !storage.canReceive())
            return 0;

        int pushed = 0;

        for (int i = 0; i < amount; i++) {
            int accepted = storage.receiveEnergy(1, false);

            if (accepted <= 0)
                break;

            pushed += accepted;
        }

        return pushed;
    }
}
