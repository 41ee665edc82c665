/*
 * Tills blocks when used on them and draws energy for each till. m_6225_ returns PASS unless the
 * held stack is this item, canUseEnergy allows OPERATION_ENERGY_COST, and any player present
 * passes m_36204_ for the position and face. A block with no HOE_TILL modified state falls back to
 * ElectricTool's handling. The sound plays on both sides, while the block change, game event and
 * useEnergy run only when f_46443_ is false.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public class ElectricHoe extends ElectricTool
{
	public static final int ENERGY_CAPACITY = 10_000;
	public static final int ENERGY_TRANSFER_LIMIT = 100;
	public static final int ENERGY_TIER = 1;
	public static final int OPERATION_ENERGY_COST = 50;
	public static final float MINING_SPEED = 16;
	
	public ElectricHoe(Properties props)
	{
		super(props, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER, OPERATION_ENERGY_COST, MINING_SPEED, Tiers.IRON);
	}

	@Override
	public InteractionResult m_6225_(UseOnContext context)
	{
		ItemStack held = context.m_43722_();
		if(!held.m_150930_(this) || !canUseEnergy(held, OPERATION_ENERGY_COST))
			return InteractionResult.PASS;
		Level world = context.m_43725_();
		BlockPos pos = context.m_8083_();
		Player player = context.m_43723_();
		if(player != null && !player.m_36204_(pos, context.m_43719_(), held))
			return InteractionResult.PASS;
		// The final false is Forge's simulate argument, so a real result is requested; null means
		// the block has no tilled form.
		BlockState modified = world.m_8055_(pos).getToolModifiedState(context, ToolActions.HOE_TILL, false);
		if(modified == null)
			return super.m_6225_(context);
		world.m_5594_(player, pos, SoundEvents.f_11955_, SoundSource.BLOCKS, 1, 1);
		if(!world.f_46443_)
		{
			world.m_7731_(pos, modified, 11);
			world.m_220407_(GameEvent.f_157792_, pos, GameEvent.Context.m_223719_(player, modified));
			// Drawn only inside this branch, so a single till costs OPERATION_ENERGY_COST (50)
			// once rather than once per side.
			useEnergy(held, OPERATION_ENERGY_COST);
		}
		return InteractionResult.m_19078_(world.f_46443_);
	}

	@Override
	public boolean canPerformAction(ItemStack stack, ToolAction action)
	{
		return stack.m_150930_(this) && ToolActions.DEFAULT_HOE_ACTIONS.contains(action);
	}

	@Override
	protected boolean isToolEffective(BlockState state)
	{
		return state.m_204336_(BlockTags.f_144281_);
	}
}
