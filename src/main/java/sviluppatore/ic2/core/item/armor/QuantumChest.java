/*
 * Implements an energy-storing chestplate with a built-in jetpack driven by per-player key flags.
 * setKeyState packs key presses into a bitmask in a shared static map, which tickArmor and
 * useJetpack read each tick. A second static map of countdown timers limits how often the modes
 * can be toggled. The jetpack and hover settings persist as booleans in the stack's tag under
 * "jetpack" and "hoverMode". Energy lives in an ItemEnergy capability created by initCapabilities,
 * and every read or drain goes through getEnergyStorage, so a stack without that capability reads
 * as empty.
 */
package sviluppatore.ic2.core.item.armor;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.energy.ItemEnergy;
import sviluppatore.ic2.core.item.IItemHudInfo;
import sviluppatore.ic2.core.item.IMetalArmor;
import sviluppatore.ic2.core.item.Powered;

public class QuantumChest extends ArmorItem implements IMetalArmor, IItemHudInfo, Powered {

	/**
	 * Energy amounts are in FE, the unit shown by getHudInfo; a full charge equals 500 times
	 * ENERGY_PER_DAMAGE.
	 */
	public static final int ENERGY_CAPACITY = 10000000;
	public static final int ENERGY_TRANSFER_LIMIT = 12000;
	public static final int ENERGY_TIER = 4;
	public static final int ENERGY_PER_DAMAGE = 20000;
	private static final double DAMAGE_ABSORPTION_RATIO = 1.1D;
	private static final double BASE_ABSORPTION_RATIO = 0.4D;
	/**
	 * These bit flags are OR-ed into one byte per player; all four held gives 15.
	 */
	private static final int FORWARD_KEY_MASK = 1;
	private static final int JUMP_KEY_MASK = 2;
	private static final int BOOST_KEY_MASK = 4;
	private static final int MODE_SWITCH_KEY_MASK = 8;
	private static final String JETPACK_TAG = "jetpack";
	private static final String HOVER_MODE_TAG = "hoverMode";
	/**
	 * Weak keys drop a player's entry once the Player object is otherwise unreferenced, and every
	 * access synchronizes on the map itself.
	 */
	private static final Map<Player, Byte> KEY_STATES = new WeakHashMap<>();
	/**
	 * Holds per-player countdowns that block repeated mode toggles; a missing entry reads as 0.
	 */
	private static final Map<Player, Byte> TOGGLE_TIMERS = new WeakHashMap<>();

	public QuantumChest(Item.Properties properties) {
		super(QuantumMaterial.INSTANCE, ArmorItem.Type.CHESTPLATE, properties);
	}

	/**
	 * Returns 0 when the stack has no ItemEnergy capability, so callers need no null check.
	 */
	public int getStoredEnergy(ItemStack stack) {
		ItemEnergy storage = this.getEnergyStorage(stack);
		return storage == null ? 0 : storage.getEnergyStored();
	}

	@Override
	public int getEnergyCapacity(ItemStack stack) {
		this.validateStack(stack);
		return ENERGY_CAPACITY;
	}

	@Override
	public int getEnergyTransferLimit(ItemStack stack) {
		this.validateStack(stack);
		return ENERGY_TRANSFER_LIMIT;
	}

	@Override
	public int getEnergyTier(ItemStack stack) {
		this.validateStack(stack);
		return ENERGY_TIER;
	}

	public int getEnergyPerDamage() {
		return ENERGY_PER_DAMAGE;
	}

	public double getDamageAbsorptionRatio() {
		return DAMAGE_ABSORPTION_RATIO;
	}

	public double getBaseAbsorptionRatio() {
		return BASE_ABSORPTION_RATIO;
	}

	public boolean isJetpackEnabled(ItemStack stack) {
		this.validateStack(stack);
		CompoundTag tag = stack.m_41783_();
		return tag != null && tag.m_128471_("jetpack");
	}

	public boolean isHoverModeEnabled(ItemStack stack) {
		this.validateStack(stack);
		CompoundTag tag = stack.m_41783_();
		return tag != null && tag.m_128471_("hoverMode");
	}

	/**
	 * Drains at most what is stored: asking for 10 with 6 stored drains 6. Returns the amount
	 * actually removed, and 0 for missing storage, a zero or negative request, an empty stack, or
	 * a refused useEnergy.
	 */
	public int drainEnergyUpTo(ItemStack stack, int amount) {
		ItemEnergy storage = this.getEnergyStorage(stack);
		if (storage == null || amount == 0) {
			return 0;
		} else {
			int drained = Math.min(amount, storage.getEnergyStored());
			return drained > 0 && storage.useEnergy(drained) ? drained : 0;
		}
	}

	/**
	 * Jump plus mode switch packs to 2|8 = 10. An all-released state removes the entry instead of
	 * storing 0, and isKeyDown treats a missing entry as no keys down.
	 */
	public static void setKeyState(Player player, boolean forwardKeyDown, boolean jumpKeyDown,
								   boolean boostKeyDown, boolean modeSwitchKeyDown) {
		int state = 0;
		if (forwardKeyDown) {
			state |= FORWARD_KEY_MASK;
		}
		if (jumpKeyDown) {
			state |= JUMP_KEY_MASK;
		}
		if (boostKeyDown) {
			state |= BOOST_KEY_MASK;
		}
		if (modeSwitchKeyDown) {
			state |= MODE_SWITCH_KEY_MASK;
		}
		synchronized (KEY_STATES) {
			if (state == 0) {
				KEY_STATES.remove(player);
			} else {
				KEY_STATES.put(player, (byte) state);
			}

		}
	}

	/**
	 * Repeats the activation test from tickArmor without changing anything. The jetpack counts as
	 * active only with stored energy, the jetpack flag set, and either jump held or hover mode
	 * with vertical motion below about -0.03.
	 */
	public boolean isClientJetpackActive(ItemStack stack, Player player) {
		this.validateStack(stack);
		if (this.getStoredEnergy(stack) <= 0) {
			return false;
		} else {
			CompoundTag tag = stack.m_41783_();
			boolean jetpack = tag != null && tag.m_128471_("jetpack");
			boolean hoverMode = tag != null && tag.m_128471_("hoverMode");
			return jetpack && (isKeyDown(player, JUMP_KEY_MASK) ||
					hoverMode && (player.m_20184_()).f_82480_ < -0.029999999329447746D);
		}
	}

	/**
	 * Each stack gets its own ItemEnergy with this class's capacity and transfer limit; the nbt
	 * argument is not read.
	 */
	public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) {
		return new ItemEnergy(stack, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, false);
	}

	@Override
	public void onInventoryTick(ItemStack stack, Level level, Player player, int slotIndex, int selectedIndex) {
		// The == check ticks only the exact stack instance in the slot from
		// m_266204_().m_266308_(), not an equal copy elsewhere in the inventory; tickArmor then
		// re-checks against the chest slot.
		if (stack.m_150930_(this) && player.m_6844_(m_266204_().m_266308_()) == stack) {
			this.tickArmor(stack, level, player);
		}

		super.onInventoryTick(stack, level, player, slotIndex, selectedIndex);
	}

	protected void tickArmor(ItemStack stack, Level level, Player player) {
		if (stack.m_150930_(this) && player.m_6844_(EquipmentSlot.CHEST) == stack) {
			CompoundTag tag = stack.m_41784_();
			boolean jetpack = tag.m_128471_("jetpack");
			boolean hoverMode = tag.m_128471_("hoverMode");
			// Toggling runs only when level.f_46443_ is false. Both toggles read the same
			// toggleTimer, so once one fires and sets 10, the other cannot fire in the same tick.
			if (!level.f_46443_) {
				byte toggleTimer = getToggleTimer(player);
				// Holding jump plus mode switch flips hover mode again every 10 ticks: the timer
				// is stored as 9 right away, counts down to 0, and the next tick may toggle.
				if (isKeyDown(player, JUMP_KEY_MASK) && isKeyDown(player, MODE_SWITCH_KEY_MASK) && toggleTimer == 0) {
					toggleTimer = 10;
					hoverMode = !hoverMode;
					tag.m_128379_("hoverMode", hoverMode);
					player.m_213846_(Component.m_237113_(hoverMode ? "Quantum Hover Mode enabled." : "Quantum Hover Mode disabled."));
				}

				if (isKeyDown(player, BOOST_KEY_MASK) && isKeyDown(player, MODE_SWITCH_KEY_MASK) && toggleTimer == 0) {
					toggleTimer = 10;
					jetpack = !jetpack;
					tag.m_128379_("jetpack", jetpack);
					player.m_213846_(Component.m_237113_(jetpack ? "Quantum Jetpack enabled." : "Quantum Jetpack disabled."));
				}

				// A timer that reaches 0 is deleted rather than stored.
				if (toggleTimer > 0) {
					setToggleTimer(player, (byte) (toggleTimer - 1));
				}
			}

			// Uses the same condition as isClientJetpackActive, applied to the flags as they stand
			// after any toggle this tick.
			boolean jetpackUsed = false;
			if (jetpack && (isKeyDown(player, JUMP_KEY_MASK) ||
					hoverMode && (player.m_20184_()).f_82480_ < -0.029999999329447746D)) {
				jetpackUsed = useJetpack(stack, level, player, hoverMode);
			}

			player.m_20095_();
			if (!level.f_46443_ && jetpackUsed) {
				player.f_36095_.m_38946_();
			}

		}
	}

	/**
	 * Returning 0 turns any requested durability damage into none.
	 */
	public <T extends LivingEntity> int damageItem(ItemStack stack, int amount, T entity, Consumer<T> onBroken) {
		return 0;
	}

	public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
		return false;
	}

	public boolean m_6832_(ItemStack stack, ItemStack repairCandidate) {
		return false;
	}

	public boolean m_142522_(ItemStack stack) {
		return stack.m_150930_(this);
	}

	/**
	 * Maps stored energy onto 0 to 13 with rounding: 5,000,000 stored gives round(6.5) = 7, and a
	 * stack of another item gives 0.
	 */
	public int m_142158_(ItemStack stack) {
		if (!stack.m_150930_(this)) {
			return 0;
		} else {
			return Math.round(13.0F * (float) this.getStoredEnergy(stack) / (float) ENERGY_CAPACITY);
		}
	}

	public int m_142159_(ItemStack stack) {
		if (!stack.m_150930_(this)) {
			return 0;
		} else {
			// Clamps the charge fraction to 0..1 and divides it by 3 before passing it to
			// Mth.m_14169_; at half charge that first argument is about 0.167.
			float ratio = Mth.m_14036_((float) this.getStoredEnergy(stack) / (float) ENERGY_CAPACITY, 0.0F, 1.0F);
			return Mth.m_14169_(ratio / 3.0F, 1.0F, 1.0F);
		}
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		super.m_7373_(stack, level, tooltip, flag);
		tooltip.add(Component.m_237110_("ic2.tooltip.power_tier", ENERGY_TIER)
				.m_130940_(ChatFormatting.GRAY));
	}

	@Override
	public List<String> getHudInfo(ItemStack stack) {
		// Produces a line such as "5000/10000000 FE", then the translated power-tier label
		// followed by 4.
		return List.of(this.getStoredEnergy(stack) + "/" + ENERGY_CAPACITY + " FE",
				Component.m_237115_("ic2.item.tooltip.PowerTier").getString() + " " + ENERGY_TIER);
	}

	@Override
	public boolean isMetalArmor(ItemStack stack, Player player) {
		return true;
	}

	/**
	 * Returns false without touching motion when the stack holds no energy. Otherwise it applies
	 * thrust, drains energy and returns true, even if the drain removes less than requested.
	 */
	protected boolean useJetpack(ItemStack stack, Level level, Player player, boolean hoverMode) {
		int storedEnergy = this.getStoredEnergy(stack);
		if (storedEnergy <= 0) {
			return false;
		} else {
			float power = 1.0F;
			// thrust fades out once the charge drops to 5% or less
			if ((double) storedEnergy / ENERGY_CAPACITY <= 0.05D) {
				// Dividing by 500000, which is 5% of capacity, keeps power continuous at the
				// threshold: 250,000 stored gives 0.5.
				power = (float) ((double) power * ((double) storedEnergy / 500000.0D));
			}

			if (isKeyDown(player, FORWARD_KEY_MASK)) {
				// At full power the forward push is 7 without hover and 1 with hover; m_19920_
				// receives 0.4 times that, for example 2.8.
				float retruster = hoverMode ? 0.5F : 3.5F;
				float forwardPower = power * retruster * 2.0F;
				if (forwardPower > 0.0F) {
					player.m_19920_(0.02F, new Vec3(0.0D, 0.0D, 0.4F * forwardPower));
				}
			}

			// thrust fades out over the last 25 blocks below the build limit
			int worldHeight = level.m_151558_();
			double y = player.m_20186_();
			if (y > (double) (worldHeight - 25)) {
				if (y > (double) worldHeight) {
					y = (double) worldHeight;
				}

				// With worldHeight 320 and y at 310, power is scaled by (320-310)/25 = 0.4; the
				// clamp above makes it 0 at or above the limit.
				power = (float) ((double) power * (((double) worldHeight - y) / 25.0D));
			}

			Vec3 movement = player.m_20184_();
			double previousMotionY = movement.f_82480_;
			// Adds at most 0.2 of upward speed per tick and caps the result at about 0.6.
			double motionY = Math.min(previousMotionY + (double) (power * 0.2F), 0.6000000238418579D);
			// Hover caps the rise at -0.025, at -0.1 while m_6144_() is true, or at 0.1 while jump
			// is held (jump wins over m_6144_()). A previous speed already above the cap is kept
			// rather than pulled down.
			if (hoverMode) {
				float maxHoverY = -0.025F;
				if (player.m_6144_()) {
					maxHoverY = -0.1F;
				}

				if (isKeyDown(player, JUMP_KEY_MASK)) {
					maxHoverY = 0.1F;
				}

				if (motionY > (double) maxHoverY) {
					motionY = (double) maxHoverY;
					if (previousMotionY > motionY) {
						motionY = previousMotionY;
					}
				}
			}

			player.m_20334_((player.m_20184_()).f_82479_, motionY, (player.m_20184_()).f_82481_);
			// Hover costs 10 per tick and normal flight 8, so at 8 per tick a full charge lasts
			// 1,250,000 ticks.
			this.drainEnergyUpTo(stack, hoverMode ? 10 : 8);
			player.f_19789_ = 0.0F;
			player.f_19787_ = 0.0F;
			// reset the server's airborne tick counter so the player is not kicked for flying
			if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
				ObfuscationReflectionHelper.setPrivateValue(
						ServerGamePacketListenerImpl.class, serverPlayer.f_8906_, 0, "f_9737_");
			}

			return true;
		}
	}

	protected static boolean isKeyDown(Player player, int keyMask) {
		synchronized (KEY_STATES) {
			Byte state = KEY_STATES.get(player);
			return state != null && (state & keyMask) != 0;
		}
	}

	protected static byte getToggleTimer(Player player) {
		synchronized (TOGGLE_TIMERS) {
			return TOGGLE_TIMERS.getOrDefault(player, (byte) 0);
		}
	}

	/**
	 * Values of 0 or below remove the entry, so the map only holds players still on cooldown.
	 */
	protected static void setToggleTimer(Player player, byte timer) {
		synchronized (TOGGLE_TIMERS) {
			if (timer <= 0) {
				TOGGLE_TIMERS.remove(player);
			} else {
				TOGGLE_TIMERS.put(player, timer);
			}

		}
	}

	/**
	 * Returns null when the capability is absent or is a different IEnergyStorage, because the
	 * drain path needs ItemEnergy's useEnergy.
	 */
	protected ItemEnergy getEnergyStorage(ItemStack stack) {
		this.validateStack(stack);
		IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
		return storage instanceof ItemEnergy ? (ItemEnergy) storage : null;
	}

	protected void validateStack(ItemStack stack) {
	}
}
