package sviluppatore.ic2.core.item.tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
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

import sviluppatore.ic2.core.IC2;
import sviluppatore.ic2.core.item.BaseEnergy;
import sviluppatore.ic2.core.item.IHandheldInv;
import sviluppatore.ic2.core.network.IC2Network;
import sviluppatore.ic2.core.util.Tuple;

/**
 * The OD scanner: an energy item that, when used, counts the valuable ores in the ground below
 * the player and shows them in the scanner menu. Machines (the advanced miner) also draw on its
 * charge per scanned position through discharge.
 */
public class Scanner extends BaseEnergy implements IHandheldInv<HandHeldScanner> {
    public static final int SCAN_RANGE = 6;
    public static final int SCAN_ENERGY_COST = 50;

    public Scanner(Item.Properties properties, int energyCapacity, int energyTransferLimit, int energyTier) {
        super(properties, energyCapacity, energyTransferLimit, energyTier, false);
    }

    /**
     * Pays one scan and returns the radius to scan around the player, or 0 when the charge is too
     * low (nothing is drawn then).
     */
    public int startLayerScan(ItemStack stack) {
        if (!this.useEnergy(stack, this.getScanEnergyCost())) {
            return 0;
        }

        return this.getScannrange() / 2;
    }

    /**
     * Width of the scanned square. The basic scanner's 6 is what the scanner screen checks to pick
     * its title.
     */
    public int getScannrange() {
        return SCAN_RANGE;
    }

    protected int getScanEnergyCost() {
        return SCAN_ENERGY_COST;
    }

    public boolean haveChargeforScan(ItemStack stack) {
        return this.canUseEnergy(stack, this.getScanEnergyCost());
    }

    /**
     * Takes up to amount from the stack; a charge below amount is drained to 0.
     */
    public void discharge(ItemStack stack, int amount) {
        this.useEnergy(stack, Math.min(amount, this.getStoredEnergy(stack)));
    }

    @Override
    public HandHeldScanner getInventory(Player player, ItemStack stack) {
        return new HandHeldScanner(player, this, stack, this.getUid(stack));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        Inventory inventory = player.m_150109_();
        // Slot 40 is the offhand slot. The menu finds the scanner again through this slot.
        int sourceInventorySlot = hand == InteractionHand.MAIN_HAND ? inventory.f_35977_ : 40;

        if (inventory.m_8020_(sourceInventorySlot) != stack || !this.haveChargeforScan(stack)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            int radius = this.startLayerScan(stack);

            if (radius <= 0) {
                return InteractionResultHolder.m_19098_(stack);
            }

            List<Tuple.T2<ItemStack, Integer>> results = scanOres(level, player.m_20183_(), radius);
            int uid = this.assignUid(stack, level.m_213780_());
            NetworkHooks.openScreen(serverPlayer,
                    new SimpleMenuProvider(
                            (containerId, playerInventory, p) -> new ToolScannerMu(containerId, playerInventory, sourceInventorySlot, uid),
                            Component.m_237115_(this.getScannrange() == SCAN_RANGE ? "ic2.itemScanner" : "ic2.itemScannerAdv")),
                    (Consumer<FriendlyByteBuf>) data -> {
                        // Slot first, then uid: the order ToolScannerMu reads them back in.
                        data.m_130130_(sourceInventorySlot);
                        data.writeInt(uid);
                    });

            if (serverPlayer.f_36096_ instanceof ToolScannerMu menu) {
                menu.scanResults = results;
                IC2Network.sendScanResults(serverPlayer, menu.f_38840_, results);
            }
        }

        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * Counts the valuable ores in the square of the given radius around the column of start, from
     * start's height down to the bottom of the level. Each ore item is listed once with its count,
     * the most frequent first.
     */
    protected static List<Tuple.T2<ItemStack, Integer>> scanOres(Level level, BlockPos start, int radius) {
        Map<Item, Integer> counts = new LinkedHashMap<>();

        for (int y = start.m_123342_(); y >= level.m_141937_(); y--) {
            for (int x = start.m_123341_() - radius; x <= start.m_123341_() + radius; x++) {
                for (int z = start.m_123343_() - radius; z <= start.m_123343_() + radius; z++) {
                    Item item = level.m_8055_(new BlockPos(x, y, z)).m_60734_().m_5456_();
                    ItemStack stack = new ItemStack(item);

                    if (!stack.m_41619_() && IC2.VALUABLE_ORES.isValuable(stack)) {
                        counts.merge(item, 1, Integer::sum);
                    }
                }
            }
        }

        List<Tuple.T2<ItemStack, Integer>> results = new ArrayList<>();
        counts.forEach((item, count) -> results.add(new Tuple.T2<>(new ItemStack(item), count)));
        results.sort((first, second) -> Integer.compare(second.b, first.b));
        return results;
    }
}
