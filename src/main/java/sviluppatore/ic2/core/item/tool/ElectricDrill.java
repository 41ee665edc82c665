/*
 * Adds drill behaviour on top of ElectricTool. Using the item on a block first walks inventory
 * slots 0 to 35. For each BlockItem stack whose m_41778_ text contains "torch", it tries a
 * placement at the clicked spot and returns the first result that passes m_19077_; otherwise
 * ElectricTool's m_6225_ handles the use. The drill also answers the pickaxe and shovel dig
 * actions and is effective on blocks in either of two block tags.
 */
package sviluppatore.ic2.core.item.tool;

import java.util.Locale;

import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

public abstract class ElectricDrill extends ElectricTool
{
	protected ElectricDrill(Properties props, int energyCapacity, int energyTransferLimit, int energyTier,
			int operationEnergyCost, float miningSpeed, Tier miningTier)
	{
		super(props, energyCapacity, energyTransferLimit, energyTier, operationEnergyCost, miningSpeed, miningTier);
	}

	@Override
	public InteractionResult m_6225_(UseOnContext ctx)
	{
		var player = ctx.m_43723_();
		if(player == null)
			return super.m_6225_(ctx);
		Inventory inv = player.m_150109_();
		
		// Built once from the use context's hit data, so every candidate stack is placed against
		// the same position and face.
		BlockHitResult rayTrace = new BlockHitResult(ctx.m_43720_(), ctx.m_43719_(), ctx.m_8083_(), ctx.m_43721_());
		// Try to place a torch-like block from the main inventory on the clicked face
		for(int i = 0; i < 36; i++)
		{
			ItemStack scannedStack = inv.f_35974_.get(i);
			if(!scannedStack.m_41619_() && scannedStack.m_41720_() instanceof BlockItem bi)
			{
				String s = scannedStack.m_41778_().toLowerCase(Locale.ROOT);
				if(s.contains("torch"))
				{
					// The value read from m_41613_ before placing is kept so it can be written
					// back when the player's f_35937_ flag is set, leaving the stack's count as it
					// was in that case.
					int size = scannedStack.m_41613_();
					var ctx2 = new BlockPlaceContext(ctx.m_43725_(), player, ctx.m_43724_(), scannedStack, rayTrace);
					InteractionResult result = bi.m_40576_(ctx2);
					if(player.m_150110_().f_35937_)
						scannedStack.m_41764_(size);
					else if(scannedStack.m_41619_())
						inv.f_35974_.set(i, ItemStack.f_41583_);
					inv.m_6596_();
					if(result.m_19077_())
						return result;
				}
			}
		}
		return super.m_6225_(ctx);
	}

	@Override
	public boolean canPerformAction(ItemStack stack, ToolAction action)
	{
		return stack.m_150930_(this) && (action == ToolActions.PICKAXE_DIG || action == ToolActions.SHOVEL_DIG);
	}
	
	@Override
	protected boolean isToolEffective(BlockState state)
	{
		return state.m_204336_(BlockTags.f_144282_) || state.m_204336_(BlockTags.f_144283_);
	}
}
