// Stand-in for the host's (Minecraft) class net.minecraft.world.item.Item: only what the mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Keeps only stack size, durability, repair flag, rarity and remainder from its properties;
 * Minecraft's Item also keeps food and fire resistance, so those settings cannot be made here.
 */
public class Item implements ItemLike {
    /** BY_BLOCK: the item of each block, filled by BlockItem. */
    public static final Map<Block, Item> f_41373_ = new HashMap<>();
    /**
     * Derived from a fixed name here, so it differs from the constant UUID Minecraft uses for the
     * base attack damage modifier.
     */
    protected static final UUID f_41374_ = UUID.nameUUIDFromBytes("ic2-stand-in:base_attack_damage".getBytes());
    protected final int maxStackSize;
    protected final int maxDamage;
    protected final boolean canRepair;
    protected final Rarity rarity;
    protected final Item craftingRemainingItem;

    public Item(Properties p) {
        this.maxStackSize = p.maxStackSize;
        this.maxDamage = p.maxDamage;
        this.canRepair = p.canRepair;
        this.rarity = p.rarity;
        this.craftingRemainingItem = p.remainder;
    }

    @Override
    public Item m_5456_() { return this; }

    /** getDescriptionId: "item.namespace.path" from the registry name. */
    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_();
    }

    public String m_5671_(ItemStack stack) { return m_5524_(); }

    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }

    /** getDescription */
    public Component m_41466_() { return Component.m_237115_(m_5524_()); }

    public ItemStack m_7968_() { return new ItemStack(this); }

    public int m_41459_() { return maxStackSize; }

    /**
     * Always passes here; Minecraft's Item starts eating when the item is food.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }

    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}

    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}

    public boolean m_6832_(ItemStack stack, ItemStack repair) { return false; }

    public boolean m_8120_(ItemStack stack) { return maxStackSize == 1 && maxDamage > 0; }

    public float m_8102_(ItemStack stack, BlockState state) { return 1.0F; }

    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) { return false; }

    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }

    /** Bar shown while damaged; width 0..13 by the remaining durability. */
    public boolean m_142522_(ItemStack stack) { return stack.m_41763_() && isDamaged(stack); }

    public int m_142158_(ItemStack stack) {
        return Math.round(13.0F - stack.m_41773_() * 13.0F / stack.m_41776_());
    }

    public int m_142159_(ItemStack stack) {
        float f = Math.max(0.0F, (stack.m_41776_() - (float) stack.m_41773_()) / stack.m_41776_());
        return Mth.m_14169_(f / 3.0F, 1.0F, 1.0F);
    }

    /** getPlayerPOVHitResult: ray of 5 blocks from the eyes along the view. */
    protected static BlockHitResult m_41435_(Level level, Player player, ClipContext.Fluid fluid) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20154_().m_82490_(5.0D));
        // Reaches a fixed 5 blocks; Forge's version reaches as far as the player's block reach
        // attribute.
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.OUTLINE, fluid, player));
    }

    // Forge extensions (IForgeItem)
    public ICapabilityProvider initCapabilities(ItemStack stack, CompoundTag nbt) { return null; }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    public boolean canPerformAction(ItemStack stack, ToolAction action) { return false; }

    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        return ImmutableMultimap.of();
    }

    public boolean isBookEnchantable(ItemStack stack, ItemStack book) { return true; }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return false; }

    public boolean isDamageable(ItemStack stack) { return maxDamage > 0; }

    public boolean isDamaged(ItemStack stack) { return getDamage(stack) > 0; }

    public boolean isRepairable(ItemStack stack) { return canRepair && isDamageable(stack); }

    public int getMaxDamage(ItemStack stack) { return maxDamage; }

    public int getDamage(ItemStack stack) {
        return stack.m_41783_() == null ? 0 : stack.m_41783_().m_128451_("Damage");
    }

    public void setDamage(ItemStack stack, int damage) { stack.m_41784_().m_128405_("Damage", Math.max(0, damage)); }

    public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) { return amount; }

    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) { return false; }

    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) { return InteractionResult.PASS; }

    /** Forge: the per-slot inventory tick; by default the vanilla inventory tick (selected only for the held main slot). */
    public void onInventoryTick(ItemStack stack, Level level, Player player, int slotIndex, int selectedIndex) {
        m_6883_(stack, level, player, slotIndex, slotIndex == selectedIndex && player.m_150109_().m_8020_(slotIndex) == stack);
    }

    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }

    public boolean hasCraftingRemainingItem(ItemStack stack) { return craftingRemainingItem != null; }

    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return craftingRemainingItem == null ? ItemStack.f_41583_ : new ItemStack(craftingRemainingItem);
    }

    /** Armour goes in its own slot (ArmorItem); anything else only in the main hand. */
    public boolean canEquip(ItemStack stack, EquipmentSlot slot, Entity entity) {
        // Only ArmorItem gets its own slot here; Minecraft asks for the mob's slot for the item,
        // which also sends shields to the off hand and equipable items such as elytra and heads to
        // theirs.
        return (this instanceof ArmorItem a ? a.m_266204_().m_266308_() : EquipmentSlot.MAINHAND) == slot;
    }

    /**
     * Always null, and Properties holds no food, while Minecraft returns the food set on the
     * item's properties.
     */
    public FoodProperties getFoodProperties(ItemStack stack, LivingEntity entity) { return null; }

    /** The level stored in the stack's "Enchantments" list (first entry of that id), 0 if absent. */
    public int getEnchantmentLevel(ItemStack stack, Enchantment enchantment) {
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(enchantment);
        ListTag list = stack.m_41785_();
        for (int i = 0; id != null && i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            if (id.toString().equals(e.m_128461_("id"))) return Mth.m_14045_(e.m_128451_("lvl"), 0, 255);
        }
        return 0;
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        boolean canRepair = true;
        Rarity rarity = Rarity.COMMON;
        Item remainder;

        public Properties m_41487_(int size) {
            if (maxDamage > 0) throw new RuntimeException("Unable to have damage AND stack.");
            maxStackSize = size;
            return this;
        }

        public Properties m_41503_(int durability) {
            maxDamage = durability;
            maxStackSize = 1;
            return this;
        }

        /** defaultDurability: the tool's or armour's own durability unless one is set already. */
        Properties defaultDurability(int durability) { return maxDamage == 0 ? m_41503_(durability) : this; }

        public Properties m_41497_(Rarity r) { rarity = r; return this; }

        public Properties m_41495_(Item item) { remainder = item; return this; }

        public Properties setNoRepair() { canRepair = false; return this; }
    }
}
