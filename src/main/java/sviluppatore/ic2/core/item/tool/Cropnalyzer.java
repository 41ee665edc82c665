package sviluppatore.ic2.core.item.tool;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

import sviluppatore.ic2.core.item.BaseEnergy;
import sviluppatore.ic2.core.item.IHandheldInv;

/**
 * Hand-held seed analyser: an energy item whose own inventory (CropnalyzerHand) scans seed bags
 * one level at a time, paying up to 9000 per level from its charge.
 */
public class Cropnalyzer extends BaseEnergy implements IHandheldInv<CropnalyzerHand> {

    public static final int ENERGY_CAPACITY = 100_000;
    public static final int ENERGY_TRANSFER_LIMIT = 128;
    public static final int ENERGY_TIER = 1;

    public Cropnalyzer(Item.Properties properties) {
        super(properties, ENERGY_CAPACITY, ENERGY_TRANSFER_LIMIT, ENERGY_TIER, false);
    }

    @Override
    public CropnalyzerHand getInventory(Player player, ItemStack stack) {
        return new CropnalyzerHand(player, this, stack, getUid(stack));
    }

    /**
     * Opens the cropnalyzer menu on the held stack, which must be the very stack in the hand's
     * slot (slot 40 is the off hand). The server assigns the uid and sends the slot, then the uid.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        Inventory inventory = player.m_150109_();
        int slot = hand == InteractionHand.MAIN_HAND ? inventory.f_35977_ : 40;
        if (inventory.m_8020_(slot) != stack)
            return InteractionResultHolder.m_19098_(stack);

        if (player instanceof ServerPlayer serverPlayer) {
            int uid = assignUid(stack, level.m_213780_());
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider((containerId, playerInventory, p) -> new CropnalyzerMu(containerId, playerInventory, slot, uid),
                            Component.m_237115_(m_5524_())),
                    buf -> {
                        buf.m_130130_(slot);
                        buf.writeInt(uid);
                    });
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
