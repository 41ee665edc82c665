/*
 * An energy-storing item that, while it sits in a server player's inventory, pushes its charge
 * into the other items in the nine hotbar slots once every ten ticks. A mode byte on each stack,
 * read and written through getMode and setMode, decides whether charging runs and whether the
 * selected slot is skipped. Using the item cycles that mode and reports it in chat. The ratio of
 * stored energy to capacity is folded into a display damage from 1 (full) to 26 (empty), which
 * drives the charge level, the durability bar width and the bar color. Only disabled batteries may
 * go into a toolbox.
 */
package sviluppatore.ic2.core.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

public class ChargeBattery extends BaseEnergy implements IBoxable {
    /**
     * Scale of the display damage: getDisplayDamage maps charge onto 1 (full) through 26 (empty),
     * and the bar methods divide by this full value of 27.
     */
    private static final int DISPLAY_MAX_DAMAGE = 27;
    private static final String MODE_TAG = "mode";

    public ChargeBattery(Properties properties, int maxCapacity, int maxTransfer, int tier) {
        super(properties, maxCapacity, maxTransfer, tier, true);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean inventory) {
        super.m_6883_(stack, level, entity, slot, inventory);
        // The transfer runs only on the server side, only for server players, and only when the
        // ticking stack really is this item.
        if (level.f_46443_ || !(entity instanceof ServerPlayer player) || !stack.m_150930_(this)) {
            return;
        }

        Mode mode = this.getMode(stack);
        int tier = this.getEnergyTier(stack);
        // Runs once per ten game ticks, on the tick whose remainder matches the tier; a tier 2
        // battery fires at game times 2, 12, 22 and so on, so different tiers act on different
        // ticks.
        if (!mode.isEnabled() || level.m_46467_() % 10L != (long)tier) {
            return;
        }

        // Budget for this pass, shared across all slots; each transfer subtracts what the target
        // accepted, and the loop ends once the budget reaches zero.
        int available = this.getEnergyTransferLimit(stack);
        for (int scan = 0; scan < 9 && available > 0; ++scan) {
            ItemStack target = player.m_150109_().m_8020_(scan);
            // Empty slots and other charge batteries are skipped, so one battery never feeds
            // another.
            if (target.m_41619_() || target.m_41720_() instanceof ChargeBattery) {
                continue;
            }
            // NOT_IN_HAND leaves the currently selected hotbar slot uncharged.
            if (mode == Mode.NOT_IN_HAND && scan == player.m_150109_().f_35977_) {
                continue;
            }
            // Items whose tier is above the battery's tier are not charged; anything that is not
            // Powered counts as tier 0 and always passes this check.
            if (getTargetEnergyTier(target) > tier) {
                continue;
            }
            IEnergyStorage receiver = target.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            IEnergyStorage sender = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
            if (receiver == null || sender == null || !receiver.canReceive() || !sender.canExtract()) {
                continue;
            }

            // Simulate first: ask how much the target would take, then how much of that this
            // battery could give, so the real extraction never exceeds what the target asked for.
            int offer = receiver.receiveEnergy(available, true);
            if (offer <= 0) {
                continue;
            }
            int extractable = sender.extractEnergy(offer, true);
            // If the battery cannot give anything, later slots would get nothing either, so the
            // loop ends instead of continuing.
            if (extractable <= 0) {
                break;
            }
            extractable = sender.extractEnergy(extractable, false);
            if (extractable <= 0) {
                break;
            }
            int accepted = receiver.receiveEnergy(extractable, false);
            // If the target takes less than was actually pulled out, the difference goes back into
            // the battery; with 60 extracted and 50 accepted, 10 returns and the budget drops by
            // 50.
            if (accepted < extractable) {
                sender.receiveEnergy(extractable - accepted, false);
            }
            available -= accepted;
            if (sender.getEnergyStored() <= 0) {
                break;
            }
        }
    }

    /**
     * On the server, using the item advances the mode (ENABLED, DISABLED, NOT_IN_HAND, then back
     * to ENABLED) and tells the player the new mode. The client only reports success, and a stack
     * that is not this item passes.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!stack.m_150930_(this)) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (!level.f_46443_) {
            Mode mode = this.getMode(stack).next();
            this.setMode(stack, mode);
            player.m_213846_(Component.m_237110_("ic2.tooltip.mode", new Object[]{mode.getDisplayName()}));
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> list, TooltipFlag advanced) {
        super.m_7373_(stack, level, list, advanced);
        // Adds the current mode in gray below the base tooltip lines.
        list.add(this.getMode(stack).getDisplayName().m_6881_().m_130940_(ChatFormatting.GRAY));
    }

    public boolean canBeStoredInToolbox(ItemStack itemStack) {
        // Only a DISABLED battery fits in a toolbox, so a stored battery cannot be set to charge
        // anything.
        return itemStack != null && itemStack.m_150930_(this) && this.getMode(itemStack) == Mode.DISABLED;
    }

    public Mode getMode(ItemStack stack) {
        // Reading creates an empty tag on the stack if it had none; a missing mode entry means
        // ENABLED, so a new battery starts out charging.
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128441_("mode")) {
            return Mode.ENABLED;
        }
        return Mode.byId(tag.m_128445_("mode"));
    }

    public void setMode(ItemStack stack, Mode mode) {
        // Stored as the ordinal byte that byId reads back, so reordering the enum constants would
        // change the meaning of saved stacks.
        stack.m_41784_().m_128344_("mode", (byte)mode.ordinal());
    }

    /**
     * Buckets display damage into five levels: 1 or less gives 4, 26 or more gives 0, and values
     * between use integer math, e.g. damage 14 gives 3 - 36/24 = 2 and damage 25 gives 3 - 69/24 =
     * 1.
     */
    public int getChargeLevel(ItemStack stack) {
        int value = this.getDisplayDamage(stack);
        if (value <= 1) {
            return 4;
        }
        if (value >= 26) {
            return 0;
        }
        return 3 - 3 * (value - 2) / 24;
    }

    public boolean m_142522_(ItemStack itemStack) {
        return itemStack.m_150930_(this);
    }

    public int m_142158_(ItemStack itemStack) {
        if (!itemStack.m_150930_(this)) {
            return 0;
        }
        // Bar width runs 0..13 and shrinks as damage grows: damage 14 gives 13 - 182/27 ≈ 6.26,
        // which rounds to 6.
        return Mth.m_14045_(Math.round(13.0F - (float)this.getDisplayDamage(itemStack) * 13.0F / (float)DISPLAY_MAX_DAMAGE), 0, 13);
    }

    public int m_142159_(ItemStack itemStack) {
        if (!itemStack.m_150930_(this)) {
            return 0;
        }
        // Hue is a third of the remaining fraction, so a full battery (damage 1) sits near hue
        // 0.32, green, and an empty one (damage 26) near 0.01, red, at full saturation and
        // brightness.
        float damage = Math.max(0.0F, (float)(DISPLAY_MAX_DAMAGE - this.getDisplayDamage(itemStack)) / (float)DISPLAY_MAX_DAMAGE);
        return Mth.m_14169_(damage / 3.0F, 1.0F, 1.0F);
    }

    protected int getDisplayDamage(ItemStack stack) {
        if (!stack.m_150930_(this)) {
            // Foreign stacks read as empty.
            return DISPLAY_MAX_DAMAGE - 1;
        }
        // The long constant makes the product use long arithmetic before dividing. A half charge,
        // 50000 of 100000, gives 50000*25/100000 = 12 and damage 26 - 12 = 14; full charge gives
        // 25 and damage 1.
        int value = (int)(this.getStoredEnergy(stack) * ((long)DISPLAY_MAX_DAMAGE - 2L) / this.getEnergyCapacity(stack));
        return DISPLAY_MAX_DAMAGE - 1 - value;
    }

    protected static int getTargetEnergyTier(ItemStack stack) {
        Item item = stack.m_41720_();
        if (item instanceof Powered) {
            Powered powered = (Powered)item;
            return powered.getEnergyTier(stack);
        }
        return 0;
    }

    public enum Mode {
        ENABLED(true, "ic2.tooltip.mode.enabled"),
        DISABLED(false, "ic2.tooltip.mode.disabled"),
        NOT_IN_HAND(true, "ic2.tooltip.mode.not_in_hand");

        protected boolean enabled;
        protected String translationKey;

        Mode(boolean enabled, String translationKey) {
            this.enabled = enabled;
            this.translationKey = translationKey;
        }

        public boolean isEnabled() {
            return this.enabled;
        }

        public Component getDisplayName() {
            return Component.m_237115_(this.translationKey);
        }

        public Mode next() {
            Mode[] values = Mode.values();
            // Wraps from the last constant back to ENABLED.
            return values[(this.ordinal() + 1) % values.length];
        }

        public static Mode byId(byte id) {
            Mode[] values = Mode.values();
            // Ids outside the range fall back to ENABLED instead of throwing.
            return id >= 0 && id < values.length ? values[id] : ENABLED;
        }
    }
}
