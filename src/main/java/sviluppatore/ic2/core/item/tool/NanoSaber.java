/*
 * An energy sword whose on/off state lives as a boolean in the stack's tag. Right-clicking toggles
 * it, and activation requires some stored energy. While active, idle ticks, block-break starts and
 * hits each draw energy. Any failed draw switches the saber off through drainOrDeactivate, so
 * later steps re-check isActive. While active and able to pay for a hit, it raises the main-hand
 * attack damage from 4 to 20. Each hit also drains charge from the target's ic2 nano or quantum
 * armor, removing pieces that end up empty.
 */
package sviluppatore.ic2.core.item.tool;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.registries.ForgeRegistries;

import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.init.IC2Registries;

public class NanoSaber extends ElectricTool {

    public static final int ENERGY_CAPACITY = 160_000;
    public static final int ENERGY_TRANSFER_LIMIT = 500;
    public static final int ENERGY_TIER = 3;
    public static final int OPERATION_ENERGY_COST = 10;
    public static final float ACTIVE_MINING_SPEED = 4.0F;

    /**
     * Used both as the threshold for the 20-damage modifier and as the amount charged per hit.
     */
    private static final int ATTACK_ENERGY_COST = 400;
    private static final int ACTIVE_BLOCK_START_COST = 80;
    /**
     * Hotbar drain is 64 every 16 ticks (about 4 per tick), while elsewhere in the inventory it is
     * 16 every 64 ticks (0.25 per tick).
     */
    private static final int HOTBAR_IDLE_COST = 64;
    private static final int INVENTORY_IDLE_COST = 16;
    /**
     * Charged to the saber for each armor piece it drains, on top of the hit cost.
     */
    private static final int ARMOR_ATTACK_COST = 2_000;

    /**
     * Requested from each nano or quantum piece per hit; the discharge helper caps this at what
     * the piece holds.
     */
    private static final int NANO_ARMOR_DRAIN = 48_000;
    private static final int QUANTUM_ARMOR_DRAIN = 300_000;

    private static final double INACTIVE_ATTACK_DAMAGE = 4.0D;
    private static final double ACTIVE_ATTACK_DAMAGE = 20.0D;

    private static final String ACTIVE_TAG = "active";

    public NanoSaber(Item.Properties props) {
        super(props, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER,
                OPERATION_ENERGY_COST, ACTIVE_MINING_SPEED, Tiers.DIAMOND);
    }

    /**
     * False for other items or a stack with no tag, so a fresh saber starts inactive.
     */
    public boolean isActive(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return stack.m_150930_(this) && tag != null && tag.m_128471_(ACTIVE_TAG);
    }

    /**
     * Switching off removes the key instead of storing false, and clears the whole tag once
     * nothing else remains in it.
     */
    protected void setActive(ItemStack stack, boolean active) {
        CompoundTag tag = stack.m_41784_();
        if (active) {
            tag.m_128379_(ACTIVE_TAG, true);
        } else {
            tag.m_128473_(ACTIVE_TAG);
            if (tag.m_128456_()) {
                stack.m_41751_(null);
            }
        }
    }

    /**
     * Callers that ignore the result must re-check isActive before doing more work.
     */
    protected boolean drainOrDeactivate(ItemStack stack, int amount) {
        if (useEnergy(stack, amount)) {
            return true;
        }

        this.setActive(stack, false);
        return false;
    }

    /**
     * Toggles only when world.f_46443_ is false. Turning on needs INVENTORY_IDLE_COST (16)
     * available, but that energy is checked here and not taken; the powerup sound plays only on
     * activation.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!stack.m_150930_(this)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        if (!world.f_46443_) {
            if (this.isActive(stack)) {
                this.setActive(stack, false);
            } else if (this.canUseEnergy(stack, INVENTORY_IDLE_COST)) {
                this.setActive(stack, true);
                world.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        IC2Registries.NANO_SABER_POWERUP_SOUND.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            }
        }

        return InteractionResultHolder.m_19092_(stack, world.f_46443_);
    }

    @Override
    public void m_6883_(ItemStack stack, Level world, Entity entity, int slot, boolean inSelectedHand) {
        super.m_6883_(stack, world, entity, slot, inSelectedHand);
        if (world.f_46443_ || !(entity instanceof Player) || !this.isActive(stack)) {
            return;
        }

        // The time masks spread idle drain: (worldTime & 15) == 0 holds at ticks 0, 16, 32 and so
        // on, and & 63 holds once every 64 ticks.
        long worldTime = world.m_46467_();
        // Slots 0 to 8 are charged the hotbar rate; every higher slot is charged the inventory
        // rate.
        if (slot < 9) {
            if ((worldTime & 15) == 0) {
                this.drainOrDeactivate(stack, HOTBAR_IDLE_COST);
            }
        } else if ((worldTime & 63) == 0) {
            this.drainOrDeactivate(stack, INVENTORY_IDLE_COST);
        }
    }

    @Override
    public float m_8102_(ItemStack stack, BlockState state) {
        return this.isActive(stack) ? ACTIVE_MINING_SPEED : 1.0F;
    }

    /**
     * Charges 80 per block started while active; returning false lets the break continue as
     * normal.
     */
    @Override
    public boolean onBlockStartBreak(ItemStack stack, BlockPos pos, Player player) {
        if (!player.m_9236_().f_46443_ && this.isActive(stack)) {
            this.drainOrDeactivate(stack, ACTIVE_BLOCK_START_COST);
        }

        return false;
    }

    /**
     * The 20 damage needs both the active flag and at least 400 available, so a nearly drained
     * saber already reports 4 before it deactivates. Other slots or other items fall through to
     * the parent modifiers.
     */
    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND && stack.m_150930_(this)) {
            double attackDamage = this.isActive(stack) && this.canUseEnergy(stack, ATTACK_ENERGY_COST)
                    ? ACTIVE_ATTACK_DAMAGE
                    : INACTIVE_ATTACK_DAMAGE;

            return ImmutableMultimap.of(
                    Attributes.f_22281_,
                    new AttributeModifier(f_41374_, "Tool modifier", attackDamage, AttributeModifier.Operation.ADDITION)
            );
        }
        return super.getAttributeModifiers(slot, stack);
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (!stack.m_150930_(this)) {
            return false;
        }

        // The hit cost is paid first; if it fails, the saber turns off and the isActive check
        // below skips all armor work.
        if (!attacker.m_9236_().f_46443_ && this.isActive(stack)) {
            this.drainOrDeactivate(stack, ATTACK_ENERGY_COST);

            if (this.isActive(stack) && !NanoSaber.skipArmorDischarge(target, attacker)) {
                EquipmentSlot[] armorSlots = {
                        EquipmentSlot.FEET,
                        EquipmentSlot.LEGS,
                        EquipmentSlot.CHEST,
                        EquipmentSlot.HEAD
                };

                // Pieces are handled feet, legs, chest, head. The loop stops before a piece when
                // 2000 cannot be paid, or after one when paying switched the saber off. Non-ic2
                // slots are skipped at no cost.
                for (EquipmentSlot slot : armorSlots) {
                    if (!this.canUseEnergy(stack, ARMOR_ATTACK_COST)) {
                        break;
                    }

                    ItemStack armorStack = target.m_6844_(slot);
                    ArmorType armorType = NanoSaber.getArmorType(armorStack);
                    if (armorType == ArmorType.NONE) {
                        continue;
                    }

                    if (armorType == ArmorType.NANO) {
                        NanoSaber.dischargeArmorIgnoringTransferLimit(armorStack, NANO_ARMOR_DRAIN);
                    } else {
                        NanoSaber.dischargeArmorIgnoringTransferLimit(armorStack, QUANTUM_ARMOR_DRAIN);
                    }

                    // A piece with no energy capability also reads as 0 here and is removed. For
                    // example, nano boots holding 30000 lose min(48000, 30000) = 30000 and are
                    // then replaced with an empty stack.
                    if (NanoSaber.getEnergyStored(armorStack) <= 0) {
                        target.m_8061_(slot, ItemStack.f_41583_);
                    }

                    // The 2000 is charged per drained piece, whatever amount the piece actually
                    // gave up.
                    this.drainOrDeactivate(stack, ARMOR_ATTACK_COST);
                    if (!this.isActive(stack)) {
                        break;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Only player-vs-player hits can skip armor drain, and only when a server exists and its
     * m_129799_ returns false; with no server the drain proceeds.
     */
    protected static boolean skipArmorDischarge(LivingEntity target, LivingEntity attacker) {
        if (!(attacker instanceof Player) || !(target instanceof Player)) {
            return false;
        }

        MinecraftServer server = target.m_9236_().m_7654_();
        return server != null && !server.m_129799_();
    }

    /**
     * Only the "ic2" namespace with one of the eight listed nano or quantum paths counts; anything
     * else, including other ic2 items, is NONE.
     */
    protected static ArmorType getArmorType(ItemStack stack) {
        if (stack.m_41619_()) {
            return ArmorType.NONE;
        }

        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !"ic2".equals(id.m_135827_())) {
            return ArmorType.NONE;
        }

        return switch (id.m_135815_()) {
            case "armornanoboots", "armornanolegs", "armornanochestplate", "armornanohelmet" -> ArmorType.NANO;
            case "armorquantumboots", "armorquantumlegs", "armorquantumchestplate", "armorquantumhelmet" -> ArmorType.QUANTUM;
            default -> ArmorType.NONE;
        };
    }

    protected static int getEnergyStored(ItemStack stack) {
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage == null ? 0 : storage.getEnergyStored();
    }

    /**
     * Passes true, so this overload always attempts the discharge.
     */
    protected static int dischargeArmorIgnoringTransferLimit(ItemStack armorStack, int amount) {
        return NanoSaber.dischargeArmorIgnoringTransferLimit(armorStack, amount, true);
    }

    /**
     * Returns the energy actually taken. A false flag or a non-positive amount returns 0 without
     * touching the piece.
     */
    protected static int dischargeArmorIgnoringTransferLimit(ItemStack armorStack, int amount, boolean respectsArmorTransferLimit) {
        if (!respectsArmorTransferLimit || amount <= 0) {
            return 0;
        }

        IEnergyStorage storage = armorStack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        if (storage == null) {
            return 0;
        }

        // The request is clamped to the stored charge: asking 48000 from a piece holding 10000
        // takes at most 10000.
        int remaining = Math.min(amount, storage.getEnergyStored());
        if (remaining <= 0) {
            return 0;
        }

        // ItemEnergy is all-or-nothing: either the full clamped amount is reported or 0.
        if (storage instanceof ItemEnergy itemEnergy) {
            return itemEnergy.useEnergy(remaining) ? remaining : 0;
        }

        int stillNeeded = remaining;
        // A plain storage may hand over less per call than asked, so extraction repeats until the
        // amount is met or a call yields nothing. For example, a storage giving 500 per call needs
        // 96 calls for 48000.
        while (stillNeeded > 0) {
            int extracted = storage.extractEnergy(stillNeeded, false);
            if (extracted <= 0) {
                break;
            }
            stillNeeded -= extracted;
        }

        return remaining - stillNeeded;
    }

    /**
     * Only SWORD_DIG is reported, and only for this item.
     */
    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction toolAction) {
        return stack.m_150930_(this) && toolAction == ToolActions.SWORD_DIG;
    }

    @Override
    protected boolean isToolEffective(BlockState blockState) {
        return blockState.m_204336_(BlockTags.f_278398_);
    }

    protected enum ArmorType {
        NONE,
        NANO,
        QUANTUM
    }
}
