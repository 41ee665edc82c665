/*
 * Electric drill whose enchantments follow a silk-touch mode flag and whether the stack holds
 * energy for one operation. The mode lives in the stack tag under SILK_MODE_TAG, and
 * toggleSilkTouch flips it. On the server, inventory ticks and block-break starts call
 * synchronizeMode, which rewrites the stored enchantments through applyMode. The enchantment
 * queries report nothing while energy is short, and they report silk touch from the mode flag
 * rather than from the stored list. Because of this, the reported and stored enchantments can
 * differ between syncs.
 */
package sviluppatore.ic2.core.item.tool;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.registries.ForgeRegistries;

public class IridiumDrill extends ElectricDrill {
    public static final int ENERGY_CAPACITY = 300_000;
    public static final int ENERGY_TRANSFER_LIMIT = 1000;
    public static final int ENERGY_TIER = 3;
    public static final int OPERATION_ENERGY_COST = 800;
    public static final float MINING_SPEED = 24.0F;
    private static final String SILK_MODE_TAG = "ic2SilkTouchMode";

    public IridiumDrill(Item.Properties properties) {
        super(properties, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER, OPERATION_ENERGY_COST, MINING_SPEED, Tiers.DIAMOND);
    }

    @Override
    public ItemStack m_7968_() {
        ItemStack stack = super.m_7968_();
        // A new stack starts in normal mode with only the base enchantment written.
        stack.m_41784_().m_128379_(SILK_MODE_TAG, false);
        applyMode(stack, false);
        return stack;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Syncing runs only on the server and only for stacks of this item.
        if (!level.f_46443_ && stack.m_150930_(this)) {
            this.synchronizeMode(stack);
        }
    }

    public boolean toggleSilkTouch(ItemStack stack) {
        boolean silkTouch = !this.isSilkModeSelected(stack);
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(SILK_MODE_TAG, silkTouch);
        // Syncs at once so the stored enchantments follow the new mode; the new mode is returned.
        this.synchronizeMode(stack);
        return silkTouch;
    }

    @Override
    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
        if (!player.m_9236_().f_46443_ && stack.m_150930_(this)) {
            this.synchronizeMode(stack);
        }

        // Always false, so breaking goes on after the sync.
        return false;
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Without energy for one operation, the drill is not the correct tool for drops and cannot
        // perform tool actions.
        return this.hasMiningEnergy(stack) && super.isCorrectToolForDrops(stack, state);
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction toolAction) {
        return this.hasMiningEnergy(stack) && super.canPerformAction(stack, toolAction);
    }

    public int getEnchantmentLevel(ItemStack stack, Enchantment enchantment) {
        // The energy check comes first, so a drill short of energy reports level 0 for every
        // enchantment, silk touch included.
        if (!this.hasMiningEnergy(stack)) {
            return 0;
        } else if (enchantment == Enchantments.f_44985_) {
            return this.isSilkModeSelected(stack) ? 1 : 0;
        } else {
            return getStoredEnchantmentLevel(stack, enchantment);
        }
    }

    public Map<Enchantment, Integer> getAllEnchantments(ItemStack stack) {
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        if (!this.hasMiningEnergy(stack)) {
            return enchantments;
        }

        ListTag tags = stack.m_41785_();
        for (int index = 0; index < tags.size(); index++) {
            CompoundTag entry = tags.m_128728_(index);
            // Entries whose id cannot be parsed are skipped, unregistered ids are dropped, and
            // levels are clamped to 0–255.
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            if (id == null) {
                continue;
            }

            Enchantment enchantment = ForgeRegistries.ENCHANTMENTS.getValue(id);
            if (enchantment != null) {
                enchantments.put(enchantment, Mth.m_14045_(entry.m_128451_("lvl"), 0, 255));
            }
        }

        // Silk touch comes from the mode flag and overrides whatever the stored list holds.
        if (this.isSilkModeSelected(stack)) {
            enchantments.put(Enchantments.f_44985_, 1);
        } else {
            enchantments.remove(Enchantments.f_44985_);
        }

        return enchantments;
    }

    private static int getStoredEnchantmentLevel(ItemStack stack, Enchantment enchantment) {
        ResourceLocation target = ForgeRegistries.ENCHANTMENTS.getKey(enchantment);
        if (target == null || stack.m_41619_()) {
            return 0;
        }

        ListTag tags = stack.m_41785_();
        for (int index = 0; index < tags.size(); index++) {
            CompoundTag entry = tags.m_128728_(index);
            ResourceLocation id = ResourceLocation.m_135820_(entry.m_128461_("id"));
            // The first matching entry wins; for example, a stored level of 300 is returned as
            // 255.
            if (target.equals(id)) {
                return Mth.m_14045_(entry.m_128451_("lvl"), 0, 255);
            }
        }

        return 0;
    }

    private boolean hasMiningEnergy(ItemStack stack) {
        return stack.m_150930_(this) && this.canUseEnergy(stack, this.operationEnergyCost);
    }

    private boolean isSilkModeSelected(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(SILK_MODE_TAG)) {
            return tag.m_128471_(SILK_MODE_TAG);
        }

        // Without an explicit mode, fall back to the stored enchantment
        return getStoredEnchantmentLevel(stack, Enchantments.f_44985_) > 0;
    }

    private void synchronizeMode(ItemStack stack) {
        boolean silkMode = this.isSilkModeSelected(stack);
        // Stores the resolved mode, so a stack that only had the stored enchantment gets an
        // explicit flag from then on.
        stack.m_41784_().m_128379_(SILK_MODE_TAG, silkMode);

        // Silk touch is written only when the mode is on and energy covers an operation. So a
        // drill in silk mode that runs dry loses its stored silk touch at the next sync.
        boolean active = silkMode && this.hasMiningEnergy(stack);
        boolean storedSilkTouch = getStoredEnchantmentLevel(stack, Enchantments.f_44985_) > 0;
        // Rewriting is skipped when the other enchantment is already at level 3 and the stored
        // silk touch already matches. For example, silk mode with enough energy, stored silk touch
        // 1 and the other at 3 returns early.
        if (getStoredEnchantmentLevel(stack, Enchantments.f_44987_) == 3 && storedSilkTouch == active) {
            return;
        }

        applyMode(stack, active);
    }

    @Override
    protected boolean hasSufficientTier(BlockState state) {
        // The tier check always passes, whatever the block state.
        return true;
    }

    protected static void applyMode(ItemStack stack, boolean silkTouch) {
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>(2);
        // The map holds only these entries: the base enchantment at level 3 and, in silk mode,
        // silk touch at level 1.
        enchantments.put(Enchantments.f_44987_, 3);
        if (silkTouch) {
            enchantments.put(Enchantments.f_44985_, 1);
        }

        EnchantmentHelper.m_44865_(enchantments, stack);
    }
}
