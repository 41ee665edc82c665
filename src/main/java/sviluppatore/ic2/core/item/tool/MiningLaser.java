/*
 * Handheld energy tool that fires MiningLaserEntity projectiles. There are two firing paths. The
 * m_7203_ override fires every mode except HORIZONTAL, and onItemUseFirst fires only in HORIZONTAL
 * mode. Each path checks the IC2Config switch, reads the stored mode through getMode, checks and
 * then draws that mode's energy cost through the BaseEnergy methods, and hands the mode's range,
 * power, block breaks, explosive and smelt values to spawnLaser. spawnLaser posts a
 * LaserShootEvent so listeners can change or cancel a shot before its entity is added to the
 * level. toggleMode cycles the stored mode, and the remaining overrides shape repair, enchanting,
 * charge display and the tooltip.
 */
package sviluppatore.ic2.core.item.tool;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.event.LaserEvent;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.BaseEnergy;
import sviluppatore.ic2.core.item.IBoxable;

public class MiningLaser extends BaseEnergy implements IBoxable {
    /**
     * Key under which toggleMode writes the mode id as a byte and from which getMode reads it back
     * through MiningLaserMode.byId.
     */
    private static final String MODE_TAG = "laserSetting";
    /**
     * Flag set only by createCreativeTabIconStack, so m_142522_ can tell that stack apart from
     * ordinary lasers.
     */
    private static final String CREATIVE_TAB_ICON_TAG = "ic2CreativeTabIcon";
    /**
     * Capacity, transfer limit and tier handed straight to the BaseEnergy constructor.
     */
    private static final int ENERGY_CAPACITY = 300000;
    private static final int TRANSFER_LIMIT = 512;
    private static final int ENERGY_TIER = 3;

    public MiningLaser(Item.Properties properties) {
        super(
            properties.m_41487_(1).m_41497_(Rarity.UNCOMMON),
            ENERGY_CAPACITY,
            TRANSFER_LIMIT,
            ENERGY_TIER,
            false
        );
    }

    /**
     * Both sides check the mode and energy before branching on f_46443_, so they reject a shot for
     * the same reasons. Energy is drawn only on the ServerLevel path, which gives one charge per
     * use.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.m_21120_(usedHand);
        if (!IC2Config.ENABLE_MINING_LASER.get()) {
            return InteractionResultHolder.m_19098_(stack);
        }
        MiningLaserMode mode = this.getMode(stack);
        // HORIZONTAL is turned away here because that mode only fires through onItemUseFirst
        // against a clicked block.
        if (mode == MiningLaserMode.HORIZONTAL || !this.canUseEnergy(stack, mode.getEnergyCost())) {
            return InteractionResultHolder.m_19098_(stack);
        }
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }
        if (!(level instanceof ServerLevel)) return InteractionResultHolder.m_19098_(stack);
        ServerLevel serverLevel = (ServerLevel)level;
        // useEnergy can still fail after canUseEnergy passed, and in that case no laser is
        // spawned.
        if (!this.useEnergy(stack, mode.getEnergyCost())) {
            return InteractionResultHolder.m_19098_(stack);
        }
        // SCATTER fires a 5 by 5 fan for a single energy cost. Yaw and pitch each step by 20
        // degrees from -40 to +40 around the player's view, giving 25 lasers (for example yawStep
        // -2 with pitchStep 2 gives yaw-40, pitch+40).
        if (mode == MiningLaserMode.SCATTER) {
            for (int yawStep = -2; yawStep <= 2; ++yawStep) {
                for (int pitchStep = -2; pitchStep <= 2; ++pitchStep) {
                    this.spawnLaser(serverLevel, player, stack, mode, player.m_146908_() + (float)yawStep * 20.0f, player.m_146909_() + (float)pitchStep * 20.0f, player.m_20188_() - 0.1);
                }
            }
        } else {
            // Other modes fire one laser along the player's view, starting 0.1 below
            // player.m_20188_().
            this.spawnLaser(serverLevel, player, stack, mode, player.m_146908_(), player.m_146909_(), player.m_20188_() - 0.1);
        }
        // The sound plays once per use, even when SCATTER spawns 25 lasers.
        MiningLaser.playShotSound(serverLevel, player, mode);
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
        MiningLaserMode mode;
        Player player = context.m_43723_();
        if (!IC2Config.ENABLE_MINING_LASER.get()) {
            return InteractionResult.PASS;
        }
        if (player == null) {
            return InteractionResult.PASS;
        }
        // The ternary collapses every mode other than HORIZONTAL to MINING, so the equals test
        // passes only when the stored mode is HORIZONTAL. Every other mode returns PASS here and
        // is left to m_7203_.
        if (!(mode = this.getMode(stack) == MiningLaserMode.HORIZONTAL ? MiningLaserMode.HORIZONTAL : MiningLaserMode.MINING).equals(MiningLaserMode.HORIZONTAL) || !this.canUseEnergy(stack, mode.getEnergyCost())) {
            return InteractionResult.PASS;
        }
        // The shot height is the centre of the clicked block's row. With player.m_20188_() at
        // 65.62, the shot origin is 65.52. Clicking a block at y 64 gives 64.5, a gap of 1.02, so
        // the laser fires. A block at y 63 gives 63.5, a gap of 2.02, which fails the 1.5 limit.
        double laserHeightY = (double)context.m_8083_().m_123342_() + 0.5;
        if (Math.abs(player.m_20188_() - 0.1 - laserHeightY) >= 1.5) {
            if (!context.m_43725_().f_46443_) {
                player.m_213846_(Component.m_237115_("message.ic2.mining_laser.angle_too_steep"));
            }
            return InteractionResult.PASS;
        }
        if (!context.m_43725_().f_46443_ && context.m_43725_() instanceof ServerLevel) {
            ServerLevel serverLevel = (ServerLevel)context.m_43725_();
            if (!this.useEnergy(stack, mode.getEnergyCost())) {
                return InteractionResult.PASS;
            }
            // Pitch 0 keeps the shot level at the block-centre height rather than following the
            // player's view angle.
            this.spawnLaser(serverLevel, player, stack, mode, player.m_146908_(), 0.0f, laserHeightY);
            MiningLaser.playShotSound(serverLevel, player, mode);
        }
        // PASS is returned on every path, including after a shot was fired.
        return InteractionResult.PASS;
    }

    /**
     * Only stacks of this same item are accepted; a null stack is refused.
     */
    @Override
    public boolean canBeStoredInToolbox(ItemStack stack) {
        return stack != null && stack.m_150930_((Item)this);
    }

    /**
     * Repair is refused for any material.
     */
    public boolean m_6832_(ItemStack toRepair, ItemStack repairer) {
        return false;
    }

    public boolean m_8120_(ItemStack stack) {
        return false;
    }

    /**
     * Enchanting from books is refused as well.
     */
    public boolean isBookEnchantable(ItemStack stack, ItemStack book) {
        return false;
    }

    /**
     * Returns false for the creative-tab icon stack and true for any other stack of this item.
     */
    public boolean m_142522_(ItemStack stack) {
        if (!stack.m_150930_((Item)this)) {
            return false;
        }
        CompoundTag nbt = stack.m_41783_();
        return nbt == null || !nbt.m_128471_(CREATIVE_TAB_ICON_TAG);
    }

    /**
     * Produces a default stack carrying the icon flag, which m_142522_ then excludes.
     */
    public ItemStack createCreativeTabIconStack() {
        ItemStack stack = this.m_7968_();
        stack.m_41784_().m_128379_(CREATIVE_TAB_ICON_TAG, true);
        return stack;
    }

    /**
     * Scales stored energy to 0..13. For example 150000 of 300000 gives 6.5, which Math.round
     * turns into 7.
     */
    public int m_142158_(ItemStack stack) {
        if (!stack.m_150930_((Item)this)) {
            return 0;
        }
        int capacity = this.getEnergyCapacity(stack);
        // A capacity of zero or less returns 0 before the division.
        if (capacity <= 0) {
            return 0;
        }
        return Math.round(13.0f * (float)this.getStoredEnergy(stack) / (float)capacity);
    }

    /**
     * The clamped charge fraction divided by 3 is passed with two 1.0 arguments to Mth.m_14169_:
     * full charge gives 0.333 and half charge gives 0.167.
     */
    public int m_142159_(ItemStack stack) {
        if (!stack.m_150930_((Item)this)) {
            return 0;
        }
        int capacity = this.getEnergyCapacity(stack);
        if (capacity <= 0) {
            return 0;
        }
        float charge = Mth.m_14036_((float)this.getStoredEnergy(stack) / (float)capacity, 0.0f, 1.0f);
        return Mth.m_14169_(charge / 3.0f, 1.0f, 1.0f);
    }

    /**
     * Adds the mode name and energy tier in gray below the lines written by the superclass.
     */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipLines, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltipLines, flag);
        tooltipLines.add(Component.m_237110_("ic2.tooltip.mode", new Object[]{this.getMode(stack).getDisplayName()}).m_130940_(ChatFormatting.GRAY));
        tooltipLines.add(Component.m_237110_("ic2.tooltip.power_tier", new Object[]{this.getEnergyTier(stack)}).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Stacks of other items report MINING without their tag being read.
     */
    public MiningLaserMode getMode(ItemStack stack) {
        if (!stack.m_150930_((Item)this)) {
            return MiningLaserMode.MINING;
        }
        return MiningLaserMode.byId(stack.m_41784_().m_128445_(MODE_TAG));
    }

    /**
     * Advances to the mode after the current one, stores its id and returns it so the caller can
     * report the new mode.
     */
    public MiningLaserMode toggleMode(ItemStack stack) {
        if (!stack.m_150930_((Item)this)) {
            return MiningLaserMode.MINING;
        }
        MiningLaserMode mode = this.getMode(stack).next();
        stack.m_41784_().m_128344_(MODE_TAG, (byte)mode.getId());
        return mode;
    }

    /**
     * Each mode with its own registered sound uses it; MINING, HORIZONTAL and any other mode fall
     * back to the plain mining laser sound. The sound is played at the player's position in the
     * PLAYERS category.
     */
    public static void playShotSound(ServerLevel level, Player player, MiningLaserMode mode) {
        SoundEvent sound = switch (mode) {
            case LOW_FOCUS -> IC2Registries.MINING_LASER_LOW_FOCUS_SOUND.get();
            case LONG_RANGE -> IC2Registries.MINING_LASER_LONG_RANGE_SOUND.get();
            case SCATTER -> IC2Registries.MINING_LASER_SCATTER_SOUND.get();
            case EXPLOSIVE -> IC2Registries.MINING_LASER_EXPLOSIVE_SOUND.get();
            default -> IC2Registries.MINING_LASER_SOUND.get();
        };
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), sound, SoundSource.PLAYERS, 1.0f, 1.0f);
    }

    /**
     * The entity is initialized from the mode first, and the event is then built from the same
     * values. applyEvent copies whatever listeners left in the event back onto the entity, and the
     * entity is added to the level only when the event was not canceled.
     */
    protected void spawnLaser(ServerLevel level, Player player, ItemStack stack, MiningLaserMode mode, float yaw, float pitch, double y) {
        MiningLaserEntity laser = new MiningLaserEntity((EntityType)IC2Registries.MINING_LASER_ENTITY.get(), (Level)level);
        laser.initialize(player, mode.getRange(), mode.getPower(), mode.getBlockBreaks(), mode.isExplosive(), mode.isSmelt(), yaw, pitch, y);
        LaserEvent.LaserShootEvent event = new LaserEvent.LaserShootEvent((Level)level, laser, player, mode.getRange(), mode.getPower(), mode.getBlockBreaks(), mode.isExplosive(), mode.isSmelt(), stack);
        MinecraftForge.EVENT_BUS.post(event);
        if (laser.applyEvent(event)) {
            level.m_7967_(laser);
        }
    }
}
