/*
 * Electric tool that spends OPERATION_ENERGY_COST (100) per hit, per sheared entity and per block
 * broken through the shearing path. Much of its behaviour depends on whether that much charge is
 * available. A per-stack boolean under disableShear switches shearing off: it gates entity
 * shearing through IForgeShearable, the block path for the BlockTags.f_13035_ tag, and the
 * SHEARS_DIG and SHEARS_DISARM actions. Main-hand attack damage is 9 while one operation can be
 * paid for and 2 otherwise.
 */
package sviluppatore.ic2.core.item.tool;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.IForgeShearable;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public class Chainsaw extends ElectricTool {

	public static final int ENERGY_CAPACITY = 30000;
	public static final int ENERGY_TRANSFER_LIMIT = 100;
	public static final int ENERGY_TIER = 1;
	public static final int OPERATION_ENERGY_COST = 100;
	
	public static final float MINING_SPEED = 12.0F;
	private static final double UNCHARGED_ATTACK_DAMAGE = 2.0F;
	private static final double CHARGED_ATTACK_DAMAGE = 9.0F;

	private static final String DISABLE_SHEAR_TAG = "disableShear";
	
	public Chainsaw(Item.Properties props) {
		super(props, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER, OPERATION_ENERGY_COST, MINING_SPEED, Tiers.IRON);
	}
    
    /**
     * Flips the stored flag and returns its value from before the flip, so true means shearing was
     * off and is now on.
     */
    public boolean toggleShearing(final ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        boolean old = tag.m_128471_(DISABLE_SHEAR_TAG);
        tag.m_128379_(DISABLE_SHEAR_TAG, !old);
        return old;
    }

    public boolean isShearingEnabled(final ItemStack stack) {
        return stack.m_150930_(this) &&
        !stack.m_41784_().m_128471_(DISABLE_SHEAR_TAG);
    }

    @Override
	public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
		// Damage is recomputed from the current charge on every query, so once charge drops below
		// 100 the main-hand value falls from 9 to 2 with no other update.
		if (slot == EquipmentSlot.MAINHAND && stack.m_150930_(this)) {
			double dmg = this.canUseEnergy(stack, OPERATION_ENERGY_COST) ? CHARGED_ATTACK_DAMAGE : UNCHARGED_ATTACK_DAMAGE; 
			return ImmutableMultimap.of(
                Attributes.f_22281_,
                new AttributeModifier(f_41374_, "Tool modifier", dmg, AttributeModifier.Operation.ADDITION)
            );
		}
		
		return super.getAttributeModifiers(slot, stack);
	}
	
	@Override
	public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
		if (!stack.m_150930_(this)) return false;
        // Energy is drawn only on the server. The useEnergy result is not checked, so the hit
        // returns true even with too little charge.
        if (!attacker.m_9236_().f_46443_) {
            this.useEnergy(stack, Chainsaw.OPERATION_ENERGY_COST);
        }
		return true;
	}
    
    @Override
	public InteractionResult m_6880_(ItemStack stack, Player entityPlayer, LivingEntity entity, InteractionHand hand) {
		if (!stack.m_150930_(this) || !this.isShearingEnabled(stack) || !(entity instanceof IForgeShearable)) return InteractionResult.PASS;
		
		final Level world = entity.m_9236_();
		final BlockPos pos = entity.m_20183_();
		
		IForgeShearable target = (IForgeShearable)entity;
		
        // The charge check runs on both sides so the client can answer SUCCESS without spending
        // anything. Energy is actually taken only on the server, before shearing.
        if (!this.canUseEnergy(stack, Chainsaw.OPERATION_ENERGY_COST)) return InteractionResult.PASS;
		
        if (world.f_46443_) return InteractionResult.SUCCESS;
        
		if (!this.useEnergy(stack, Chainsaw.OPERATION_ENERGY_COST)) return InteractionResult.PASS;
        
		// Energy has already been taken at this point; a target that reports it cannot be sheared
		// still yields SUCCESS.
		if (!target.isShearable(stack, world, pos)) return InteractionResult.SUCCESS;
		
		List<ItemStack> drops = target.onSheared(entityPlayer, stack, world, pos, stack.getEnchantmentLevel(Enchantments.f_44987_));
        
        // Each drop gets a small random push. Because nextFloat is in [0, 1), x and z land in
        // (-0.1, 0.1) and y in [0, 0.05).
        final Random rng = new Random();
		for (ItemStack drop : drops) {
			ItemEntity ent = entity.m_5552_(drop, 1.0F);
			if (ent != null) {
				ent.m_20256_(ent.m_20184_().m_82520_((rng.nextFloat() - rng.nextFloat()) * 0.1F, rng.nextFloat() * 0.05F, (rng.nextFloat() - rng.nextFloat()) * 0.1F));
			}
		}
		
		return InteractionResult.SUCCESS;
	}

    @Override
    public boolean onBlockStartBreak(final ItemStack stack, final BlockPos pos, final Player player) {
        if (stack.m_150930_(this) &&
        this.isShearingEnabled(stack)
        && this.canUseEnergy(stack, OPERATION_ENERGY_COST)) {
            Level level = player.m_9236_();
            // The client returns false at once. On the server the block must carry
            // BlockTags.f_13035_ and energy must be taken; otherwise false leaves the break to the
            // normal path.
            if (level.f_46443_) return false;
            if (level instanceof ServerLevel) {
                ServerLevel server = (ServerLevel) level;
                final BlockState state = server.m_8055_(pos);
                if (state.m_204336_(BlockTags.f_13035_) && this.useEnergy(stack, Chainsaw.OPERATION_ENERGY_COST)) {
                    final Block block = state.m_60734_();
                    // Drops are computed for the local shears stack, not the chainsaw stack, so
                    // the chainsaw's own enchantments do not enter this calculation.
                    final ItemStack shears = new ItemStack(Items.f_42574_);
                    final List<ItemStack> drops = Block.m_49874_(state, server, pos, server.m_7702_(pos), player, shears);
                    for (final ItemStack drop : drops) {
                        Block.m_49840_(server, pos, drop);
                    }
                    // Drops are spawned before the block is removed, so a failed removal returns
                    // false after they already exist.
                    if (!server.m_46953_(pos, false, player)) return false;
                    // Returning true after recording the stat marks the break as handled by this
                    // method.
                    player.m_36246_(Stats.f_12949_.m_12902_(block));
                    return true;
                }
            }
        }
        return false;
    }
    
    @Override
    public boolean canPerformAction(final ItemStack stack, final ToolAction toolAction) {
        if (!stack.m_150930_(this))
            return false;
        // Axe and sword digging are reported regardless of charge or the shear flag. The two
        // shears actions need both the flag enabled and 100 energy available.
        if (toolAction == ToolActions.AXE_DIG ||
            toolAction == ToolActions.SWORD_DIG)
            return true;
        if (this.isShearingEnabled(stack)
            && this.canUseEnergy(stack, Chainsaw.OPERATION_ENERGY_COST))
            return (toolAction == ToolActions.SHEARS_DIG
                || toolAction == ToolActions.SHEARS_DISARM);
        return false;
    }
	
	@Override
	protected boolean isToolEffective(BlockState state) {
        // The tool is effective on any of four block tags. One of them, f_13035_, is also the tag
        // the shearing break path acts on.
        return state.m_204336_(BlockTags.f_144280_) 
            ||
            state.m_204336_(BlockTags.f_278398_)
            ||
            state.m_204336_(BlockTags.f_13035_)
            ||
            state.m_204336_(BlockTags.f_13089_);
	}
}
