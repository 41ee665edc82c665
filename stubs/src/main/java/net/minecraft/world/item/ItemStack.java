// Stand-in for the host's (Minecraft) class net.minecraft.world.item.ItemStack: only what the mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0, null);

    private final Item item;
    private int count;
    private CompoundTag tag;
    private ICapabilityProvider caps;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) { this(item == null ? null : item.m_5456_(), count, null); }

    private ItemStack(Item item, int count, CompoundTag capNbt) {
        this.item = item;
        this.count = count;
        initCaps(capNbt);
    }

    private ItemStack(CompoundTag nbt) {
        this.item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(nbt.m_128461_("id")));
        this.count = nbt.m_128445_("Count");
        if (nbt.m_128425_("tag", 10)) this.tag = nbt.m_128469_("tag").m_6426_();
        initCaps(nbt.m_128425_("ForgeCaps", 10) ? nbt.m_128469_("ForgeCaps") : null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initCaps(CompoundTag capNbt) {
        if (item == null || item == Items.f_41852_) return;
        caps = item.initCapabilities(this, capNbt);
        if (capNbt != null && caps instanceof ICapabilitySerializable s) s.deserializeNBT(capNbt);
    }

    @SuppressWarnings("rawtypes")
    private CompoundTag capsNbt() {
        return caps instanceof ICapabilitySerializable s && s.serializeNBT() instanceof CompoundTag t ? t : null;
    }

    public static ItemStack m_41712_(CompoundTag nbt) {
        try {
            ItemStack s = new ItemStack(nbt);
            return s.item == null ? f_41583_ : s;
        } catch (RuntimeException e) {
            return f_41583_;
        }
    }

    public CompoundTag m_41739_(CompoundTag nbt) {
        nbt.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(m_41720_()).toString());
        nbt.m_128344_("Count", (byte) count);
        if (tag != null) nbt.m_128365_("tag", tag.m_6426_());
        CompoundTag c = capsNbt();
        if (c != null && !c.m_128456_()) nbt.m_128365_("ForgeCaps", c);
        return nbt;
    }

    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }

    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    public int m_41613_() { return m_41619_() ? 0 : count; }

    public void m_41764_(int count) { this.count = count; }

    public void m_41769_(int n) { m_41764_(count + n); }

    public void m_41774_(int n) { m_41769_(-n); }

    public int m_41741_() { return m_41720_().m_41459_(); }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack s = new ItemStack(item, count, capsNbt());
        if (tag != null) s.tag = tag.m_6426_();
        return s;
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack s = m_41777_();
        s.m_41764_(count);
        return s;
    }

    /** split: takes up to n items off into a new stack. */
    public ItemStack m_41620_(int n) {
        int i = Math.min(n, m_41613_());
        ItemStack s = m_255036_(i);
        m_41774_(i);
        return s;
    }

    public boolean m_150930_(Item item) { return m_41720_() == item; }

    public boolean m_204117_(TagKey<Item> key) {
        return BuiltInRegistries.f_257033_.m_263177_(m_41720_()).m_203656_(key);
    }

    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_150930_(b.m_41720_()); }

    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (!a.m_150930_(b.m_41720_())) return false;
        // Compares only item and tag; Forge's version also requires the two stacks' capabilities
        // to be compatible.
        return a.m_41619_() && b.m_41619_() || Objects.equals(a.tag, b.tag);
    }

    public CompoundTag m_41783_() { return tag; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public boolean m_41782_() { return !m_41619_() && tag != null && !tag.m_128456_(); }

    /**
     * Stores the tag as given; Minecraft's setTag also reapplies the damage value for damageable
     * items.
     */
    public void m_41751_(CompoundTag tag) { this.tag = tag; }

    public boolean m_41763_() {
        return !m_41619_() && item.isDamageable(this) && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    public int m_41773_() { return m_41619_() ? 0 : item.getDamage(this); }

    public void m_41721_(int damage) { if (!m_41619_()) item.setDamage(this, damage); }

    public int m_41776_() { return m_41619_() ? 0 : item.getMaxDamage(this); }

    /** hurt: adds damage; true when the stack is used up. */
    public boolean m_220157_(int amount, RandomSource random, ServerPlayer player) {
        // Ignores the random source and player: Minecraft lets Unbreaking cancel some of the
        // damage and triggers the durability advancement for the player, while here the full
        // amount always lands.
        if (!m_41763_() || amount <= 0) return false;
        int d = m_41773_() + amount;
        m_41721_(d);
        return d >= m_41776_();
    }

    /**
     * Matches Minecraft's checks, but does not award the item-broken statistic when a player
     * breaks the item.
     */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
        if (entity.m_9236_().f_46443_ || !m_41763_()) return;
        if (entity instanceof Player p && p.m_150110_().f_35937_) return;
        amount = item.damageItem(this, amount, entity, onBroken);
        if (m_220157_(amount, entity.m_217043_(), entity instanceof ServerPlayer sp ? sp : null)) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    public boolean m_41735_(BlockState state) { return m_41720_().isCorrectToolForDrops(this, state); }

    public String m_41778_() { return m_41720_().m_5671_(this); }

    public Component m_41786_() { return m_41720_().m_7626_(this); }

    /**
     * Gives only the name, the item's own lines and the Forge tooltip event; Minecraft also adds
     * enchantment, attribute, durability and advanced id lines and styles the name by rarity.
     */
    public List<Component> m_41651_(Player player, TooltipFlag flag) {
        List<Component> list = new ArrayList<>();
        list.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), list, flag);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.ItemTooltipEvent(this, player, list));
        return list;
    }

    public ListTag m_41785_() { return tag != null ? tag.m_128437_("Enchantments", 10) : new ListTag(); }

    public boolean m_41790_() { return tag != null && tag.m_128425_("Enchantments", 9) && !m_41785_().isEmpty(); }

    // Forge extensions (IForgeItemStack / capabilities)
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return caps == null ? LazyOptional.empty() : caps.getCapability(cap, side);
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap) { return getCapability(cap, null); }

    public int getEnchantmentLevel(Enchantment enchantment) { return m_41720_().getEnchantmentLevel(this, enchantment); }

    public boolean canEquip(EquipmentSlot slot, Entity entity) { return m_41720_().canEquip(this, slot, entity); }

    public boolean hasCraftingRemainingItem() { return m_41720_().hasCraftingRemainingItem(this); }

    public ItemStack getCraftingRemainingItem() { return m_41720_().getCraftingRemainingItem(this); }

    public FoodProperties getFoodProperties(LivingEntity entity) { return m_41720_().getFoodProperties(this, entity); }

    @Override
    public String toString() { return m_41613_() + " " + BuiltInRegistries.f_257033_.m_7981_(m_41720_()); }
}
