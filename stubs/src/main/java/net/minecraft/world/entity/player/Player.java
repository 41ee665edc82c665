// Stand-in for the host's (Minecraft) class net.minecraft.world.entity.player.Player: only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.stats.Stat;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    /** inventoryMenu */
    public final InventoryMenu f_36095_;
    /** containerMenu: the open menu, the inventory menu when none is open */
    public AbstractContainerMenu f_36096_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(null, level);
        this.gameProfile = gameProfile;
        m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        m_146922_(yRot);
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    /** tick: then every stack in the inventory gets its Forge inventory tick (index within its part, selected slot). */
    public void m_8119_() {
        super.m_8119_();
        for (NonNullList<ItemStack> part : List.of(inventory.f_35974_, inventory.armor, inventory.offhand)) {
            for (int i = 0; i < part.size(); i++) {
                ItemStack stack = part.get(i);
                if (!stack.m_41619_()) stack.m_41720_().onInventoryTick(stack, m_9236_(), this, i, inventory.f_35977_);
            }
        }
    }

    /** getInventory */
    public Inventory m_150109_() {
        return inventory;
    }

    /** getAbilities */
    public Abilities m_150110_() {
        return abilities;
    }

    /** getGameProfile */
    public GameProfile m_36316_() {
        return gameProfile;
    }

    /** getFoodData */
    public FoodData m_36324_() {
        return foodData;
    }

    /** causeFoodExhaustion: hunger is not kept here. */
    public void m_36399_(float exhaustion) {
    }

    /** getItemBySlot: hands and armour live in the inventory. */
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.f_35974_.get(inventory.f_35977_);
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(armorIndex(slot));
        };
    }

    /** setItemSlot */
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.f_35974_.set(inventory.f_35977_, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(armorIndex(slot), stack);
        }
    }

    private static int armorIndex(EquipmentSlot slot) {
        return slot.ordinal() - EquipmentSlot.FEET.ordinal();
    }

    /** mayUseItemAt */
    public boolean m_36204_(BlockPos pos, Direction face, ItemStack stack) {
        return true;
    }

    /** drop: throws the stack into the level from eye height. */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        ItemEntity entity = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        if (!m_9236_().f_46443_) m_9236_().m_7967_(entity);
        return entity;
    }

    /** closeContainer: the open menu is removed and the inventory menu is current again. */
    public void m_6915_() {
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    /** playNotifySound: no sound here. */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** sendSystemMessage: no chat here. */
    public void m_213846_(Component message) {
    }

    /** awardStat: statistics are not kept here. */
    public void m_36246_(Stat<?> stat) {
    }

    /** isSleeping */
    public boolean m_5803_() {
        return false;
    }

    /** displayClientMessage: no screen here. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    /** Forge: digging speed against the state, from the main-hand item. */
    public float getDigSpeed(BlockState state, BlockPos pos) {
        return 1.0F;
    }
}
