/*
 * Runs a mining machine as a block entity that, on each server tick, fills its energy buffer from
 * the discharge slot, charges the scanner item from that buffer, ticks installed upgrades and then
 * moves a square sweep downward through the layers below itself. serverTick calls these steps in
 * that order, and applyUpgradeState runs again before work so the sink tier and the per-cycle scan
 * budget follow the upgrades now installed. The sweep position lives in mineLayer, xCounter and
 * zCounter, which are saved to NBT and read back along with the blacklist and silk touch flags and
 * both inventories. Mined drops go first to item handlers on neighbouring block entities, and
 * whatever is left spawns in the world. Outside automation sees only the scanner slot, through a
 * one-slot item handler.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.IFluidBlock;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.IC2;
import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.BaseEnergy;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.item.tool.Scanner;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;
import sviluppatore.ic2.core.util.Stacks;

public class AdvMinerBE extends EnergyBE implements MenuProvider, IWrenchable, IUpgradableBlock {

    /**
     * Layout of the 17-slot inventory: slot 0 feeds energy, slot 1 holds the scanner and slots 2
     * to 16 are the 15 filter slots, so FILTER_SLOT_START plus FILTER_SLOT_COUNT equals
     * INVENTORY_SIZE.
     */
    public static final int DISCHARGE_SLOT = 0;
    public static final int SCANNER_SLOT = 1;
    public static final int FILTER_SLOT_START = 2;
    public static final int FILTER_SLOT_COUNT = 15;
    public static final int INVENTORY_SIZE = 17;
    public static final int UPGRADE_SLOT_COUNT = 4;
    /**
     * Buffer size. It is also the clamp for energy read from an item tag and the level that
     * dischargeItem tops up to.
     */
    public static final int ENERGY_CAPACITY = 4_000_000;
    public static final int DEFAULT_TIER = 3;
    /**
     * The buffer must hold at least this much before work runs, and this amount is removed once
     * for each block actually mined. Positions that are inspected but not mined cost only scanner
     * charge.
     */
    public static final int ENERGY_CONSUME = 512;
    /**
     * ticker counts from 0 up to this value, and the cycle runs on the tick that finds it equal.
     * One sweep cycle therefore takes 21 calls of work: 20 increments and then the cycle itself.
     */
    public static final int WORK_TICK = 20;
    /**
     * Event codes handled by applyNetworkEvent; any other code changes nothing.
     */
    public static final int EVENT_RESET = 0;
    public static final int EVENT_MODE = 1;
    public static final int EVENT_SILK_TOUCH = 2;
    public static final String ITEM_ENERGY_TAG = "energy";

    /**
     * Scanner charge taken for each block position inspected, whether or not it is mined.
     */
    private static final int SCANNER_DISCHARGE = 64;

    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_INVENTORY_TAG = "upgrade";
    private static final String MINE_LAYER_TAG = "minelayer";
    private static final String X_COUNTER_TAG = "xcounter";
    private static final String Z_COUNTER_TAG = "zcounter";
    private static final String BLACKLIST_TAG = "blacklist";
    private static final String SILK_TOUCH_TAG = "silktouch";

    protected MinerInventory inventory = new MinerInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    protected IItemHandler automationInventory = new ScannerAutomationInventory();
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> automationInventory);

    /**
     * Positions left to inspect in the running cycle; work sets it from blockScanCount when a
     * cycle starts.
     */
    protected int currentBlockScanCount;
    /**
     * Most positions inspected per cycle: 5 times (augmentation + 1), kept within int range by
     * applyUpgradeState.
     */
    protected int blockScanCount;
    protected boolean blacklist = true;
    protected boolean silkTouch = false;
    /**
     * 99 marks a counter as unset. On its next cycle, work replaces it with -range / 2, so the
     * sweep starts at the corner of the square.
     */
    protected int xCounter = 99;
    protected int zCounter = 99;
    /**
     * Integer.MIN_VALUE means no layer has been set yet, and onLoad replaces it with the layer
     * just below the miner.
     */
    protected int mineLayer = Integer.MIN_VALUE;
    protected int mineTargetX = -1;
    protected int mineTargetZ = -1;
    protected short ticker = 0;

    public AdvMinerBE(BlockPos pos, BlockState state) {
        super(
                IC2Registries.ADVANCED_MINER_BLOCK_ENTITY.get(),
                pos,
                state,
                ENERGY_CAPACITY,
                DEFAULT_TIER,
                0);

        // Budget without augmentation. applyUpgradeState below recomputes it from the upgrade
        // slot.
        this.blockScanCount = 5;
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        this.applyUpgradeState();
    }

    @Override
    public void onLoad() {
        super.onLoad();

        // Only the field default, no layer of any world, is replaced on load. A saved layer is
        // kept, also one below y 0.
        if (this.mineLayer == Integer.MIN_VALUE) {
            this.mineLayer = this.m_58899_().m_123342_() - 1;
        }

        // Brings the sink tier and the scan budget in line with the installed upgrades. If the
        // tier changes, this also refreshes the energy net.
        this.applyUpgradeState();
    }

    /**
     * Each step reports whether it changed saved state, and setChanged is called once at the end
     * if any step did.
     */
    public void serverTick() {
        boolean changed = this.dischargeItem();

        if (this.chargeScanner()) {
            changed = true;
        }

        // Each installed MachineUpgrade gets its own tick, and a true result from any of them
        // counts as a change.
        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            if (!stack.m_41619_()
                    && stack.m_41720_() instanceof MachineUpgrade upgrade
                    && upgrade.onTick(stack, this)) {
                changed = true;
            }
        }

        // Runs every tick before work, so an upgrade changed on this tick already affects this
        // tick's tier and scan budget.
        this.applyUpgradeState();

        // work returns true both while counting toward WORK_TICK and on the cycle tick, and that
        // result sets the ACTIVE block state.
        boolean active = this.work();

        if (this.updateActiveState(active)) {
            changed = true;
        }

        if (changed) {
            this.m_6596_();
        }
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public InvSlotUpgrade getUpgradeSlot() {
        return this.upgradeSlot;
    }

    public boolean isBlacklist() {
        return this.blacklist;
    }

    public boolean isSilkTouch() {
        return this.silkTouch;
    }

    public int getXCounter() {
        return this.xCounter;
    }

    public int getZCounter() {
        return this.zCounter;
    }

    public int getMineLayer() {
        return this.mineLayer;
    }

    public int getEnergyCapacity() {
        return ENERGY_CAPACITY;
    }

    /**
     * Events are ignored while the block state shows ACTIVE true, so the sweep and its modes can
     * only change while the machine is idle.
     */
    public void applyNetworkEvent(int event) {
        if (this.m_58900_().m_61138_(AdvMinerBlock.ACTIVE)
                && this.m_58900_().m_61143_(AdvMinerBlock.ACTIVE)) {
            return;
        }

        switch (event) {
            case EVENT_RESET -> {
                // Returns the sweep to the layer directly below the miner with both counters
                // unset, so the next cycle starts again at the corner.
                this.mineLayer = this.m_58899_().m_123342_() - 1;
                this.xCounter = 99;
                this.zCounter = 99;
                this.m_6596_();
            }

            case EVENT_MODE -> {
                this.blacklist = !this.blacklist;
                this.m_6596_();
            }

            case EVENT_SILK_TOUCH -> {
                this.silkTouch = !this.silkTouch;
                this.m_6596_();
            }
        }
    }

    /**
     * Restores energy that getWrenchDrop stored on the item. Other items, and items with no
     * numeric energy tag, leave the buffer unchanged.
     */
    public void loadEnergyFromItem(ItemStack stack) {
        if (!stack.m_150930_(IC2Registries.ADVANCED_MINER_ITEM.get())) {
            return;
        }

        CompoundTag tag = stack.m_41783_();

        // 99 matches any numeric tag type
        if (tag == null || !tag.m_128425_(ITEM_ENERGY_TAG, Tag.TAG_ANY_NUMERIC)) {
            return;
        }

        // Clamped to 0..ENERGY_CAPACITY; for example, a tag of 5,000,000 gives 4,000,000 and a tag
        // of -10 gives 0.
        double value = Math.max(0.0D, Math.min((double) ENERGY_CAPACITY, tag.m_128459_(ITEM_ENERGY_TAG)));
        this.getEnergyComponent().getBuffer().setEnergy(value);
        this.m_6596_();
    }

    /**
     * Returns false when the machine cannot run: the level is not a server level, the buffer holds
     * less than 512, a redstone signal stops it, the sweep is finished, or there is no charged
     * scanner of a known kind. Otherwise it returns true.
     */
    protected boolean work() {
        Level level = this.m_58904_();

        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }

        if (this.getEnergyComponent().getBuffer().getEnergy() < ENERGY_CONSUME) {
            return false;
        }

        if (this.hasRedstoneInput()) {
            return false;
        }

        // A mineLayer at or below the world's minimum build height means the sweep has nothing
        // left to cover.
        if (this.mineLayer <= level.m_141937_()) {
            return false;
        }

        ItemStack scannerStack = this.inventory.getStackInSlot(SCANNER_SLOT);

        if (scannerStack.m_41619_() || !(scannerStack.m_41720_() instanceof Scanner scanner)) {
            return false;
        }

        if (!scanner.haveChargeforScan(scannerStack)) {
            return false;
        }

        // Sets the side of the swept square. The counters run from -range / 2 to range / 2
        // inclusive, so the scanner covers 17 by 17 columns and the advanced scanner 33 by 33.
        int range;

        if (scannerStack.m_150930_(IC2Registries.SCANNER.get())) {
            range = 16;
        } else if (scannerStack.m_150930_(IC2Registries.ADVANCED_SCANNER.get())) {
            range = 32;
        } else {
            return false;
        }

        if (this.ticker != WORK_TICK) {
            this.ticker++;
            return true;
        }

        // A new budget for each cycle, so positions left unused in one cycle do not carry over to
        // the next.
        this.currentBlockScanCount = this.blockScanCount;

        // Walk the square around the miner row by row, moving one layer down once it is done;
        // at most one block is mined per work cycle.
        while (this.mineLayer > level.m_141937_() && this.currentBlockScanCount > 0) {
            // An unset counter is placed at the low edge; with range 16 that is -8.
            if (this.xCounter == 99) {
                this.xCounter = -range / 2;
            }

            if (this.zCounter == 99) {
                this.zCounter = -range / 2;
            }

            // When x passes the high edge, the layer is finished: the sweep drops one layer and
            // restarts at the corner. This pass uses no scan budget and no scanner charge.
            if (this.xCounter > range / 2) {
                this.mineLayer--;
                this.xCounter = -range / 2;
                this.zCounter = -range / 2;
                continue;
            }

            // z steps along the row until it reaches range / 2. At that edge the target is taken
            // from the current values first, then x moves on and z returns to the low edge. With
            // range 16, the position (x -8, z 8) is targeted and leaves x -7, z -8.
            if (this.zCounter < range / 2) {
                // The target is the miner's x and z minus the counters, which centres the square
                // on the miner.
                this.mineTargetX = this.m_58899_().m_123341_() - this.xCounter;
                this.mineTargetZ = this.m_58899_().m_123343_() - this.zCounter;
                this.zCounter++;
            } else {
                this.mineTargetX = this.m_58899_().m_123341_() - this.xCounter;
                this.mineTargetZ = this.m_58899_().m_123343_() - this.zCounter;
                this.xCounter++;
                this.zCounter = -range / 2;
            }

            // Writing the discharged stack back lets onContentsChanged mark the block entity
            // changed.
            scanner.discharge(scannerStack, SCANNER_DISCHARGE);
            this.inventory.setStackInSlot(SCANNER_SLOT, scannerStack);

            BlockPos target = new BlockPos(this.mineTargetX, this.mineLayer, this.mineTargetZ);
            BlockState state = serverLevel.m_8055_(target);

            // Air and blocks that canMine refuses each use one unit of budget. A mined block
            // leaves the loop without spending any.
            if (!state.m_60795_() && this.canMine(serverLevel, target, state)) {
                this.doMine(serverLevel, target, state);
                break;
            }

            this.currentBlockScanCount--;
        }

        // ticker is reset and setChanged is called even when nothing was mined, because the
        // counters or the layer have moved.
        this.ticker = 0;
        this.m_6596_();
        return true;
    }

    /**
     * Drops are computed and handed out before the block is removed, while its state and any block
     * entity are still in place. ENERGY_CONSUME is then taken from the buffer.
     */
    protected void doMine(ServerLevel level, BlockPos pos, BlockState state) {
        List<ItemStack> drops = this.getMiningDrops(level, pos, state);

        this.distributeDrops(drops);
        level.m_7471_(pos, false);
        this.getEnergyComponent().getBuffer().removeEnergy(ENERGY_CONSUME);
        this.m_6596_();
    }

    /**
     * Decides from the block kind, its destroy speed and the first drop stack only. The drop list
     * is computed here and computed again in doMine.
     */
    protected boolean canMine(ServerLevel level, BlockPos pos, BlockState state) {
        // A block that has a block entity is only mined when its item form counts as valuable in
        // IC2.VALUABLE_ORES. A block with no item form is refused.
        if (state.m_155947_()) {
            ItemStack blockStack = new ItemStack(state.m_60734_().m_5456_());

            if (blockStack.m_41619_() || !IC2.VALUABLE_ORES.isValuable(blockStack)) {
                return false;
            }
        }

        Block block = state.m_60734_();

        if (block instanceof IFluidBlock || block instanceof LiquidBlock) {
            return false;
        }

        // A negative destroy speed marks a block as unbreakable.
        if (state.m_60800_(level, pos) < 0.0F) {
            return false;
        }

        List<ItemStack> drops = this.getMiningDrops(level, pos, state);

        if (drops.isEmpty()) {
            return false;
        }

        // Filtering looks only at the first stack in the list; any further drops never affect the
        // decision.
        ItemStack first = drops.get(0);

        if (first.m_41619_()) {
            return false;
        }

        // Blacklist mode mines every drop that matches no filter, so empty filter slots let
        // everything through. Whitelist mode mines only matches, so empty filter slots let nothing
        // through.
        if (this.blacklist) {
            for (int slot = 0; slot < FILTER_SLOT_COUNT; slot++) {
                ItemStack filter = this.inventory.getStackInSlot(FILTER_SLOT_START + slot);

                if (!filter.m_41619_() && Stacks.isStackEqual(first, filter)) {
                    return false;
                }
            }

            return true;
        }

        for (int slot = 0; slot < FILTER_SLOT_COUNT; slot++) {
            ItemStack filter = this.inventory.getStackInSlot(FILTER_SLOT_START + slot);

            if (!filter.m_41619_() && Stacks.isStackEqual(first, filter)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Drops are computed as if the block were broken with a fixed tool item, with no entity
     * involved. When silkTouch is set, a copy of that tool enchanted at level 1 is tried first,
     * and the plain tool is used only if the enchanted one yields no drops.
     */
    protected List<ItemStack> getMiningDrops(ServerLevel level, BlockPos pos, BlockState state) {
        BlockEntity blockEntity = state.m_155947_() ? level.m_7702_(pos) : null;
        ItemStack miningTool = new ItemStack(Items.f_42390_);

        if (!this.silkTouch) {
            return Block.m_49874_(state, level, pos, blockEntity, null, miningTool);
        }

        ItemStack silkTool = miningTool.m_41777_();
        EnchantmentHelper.m_44865_(Map.of(Enchantments.f_44985_, 1), silkTool);

        List<ItemStack> drops = Block.m_49874_(state, level, pos, blockEntity, null, silkTool);

        if (!drops.isEmpty()) {
            return drops;
        }

        return Block.m_49874_(state, level, pos, blockEntity, null, miningTool);
    }

    /**
     * Each drop is offered to neighbours in Direction.values() order, asking for each handler on
     * the face that points back at the miner. Whatever no handler accepts spawns as an item at the
     * miner's position.
     */
    protected void distributeDrops(List<ItemStack> drops) {
        Level level = this.m_58904_();

        if (level == null) {
            return;
        }

        for (ItemStack drop : drops) {
            // The copy keeps insertion from touching the stacks held in the drops list.
            ItemStack remainder = drop.m_41777_();

            for (Direction direction : Direction.values()) {
                BlockEntity target = level.m_7702_(this.m_58899_().m_121945_(direction));

                if (target == null) {
                    continue;
                }

                IItemHandler handler = target.getCapability(
                        ForgeCapabilities.ITEM_HANDLER,
                        direction.m_122424_()
                ).resolve().orElse(null);

                if (handler == null) {
                    continue;
                }

                remainder = insertIntoHandler(handler, remainder);

                if (remainder.m_41619_()) {
                    break;
                }
            }

            if (!remainder.m_41619_()) {
                Block.m_49840_(level, this.m_58899_(), remainder);
            }
        }
    }

    /**
     * Fills the handler's slots in index order, really inserting rather than simulating, and stops
     * once the stack is used up. Returns what is left, which is empty if everything fit.
     */
    protected static ItemStack insertIntoHandler(IItemHandler handler, ItemStack stack) {
        ItemStack remainder = stack;

        for (int slot = 0; slot < handler.getSlots() && !remainder.m_41619_(); slot++) {
            remainder = handler.insertItem(slot, remainder, false);
        }

        return remainder;
    }

    /**
     * Charges only energy items of tier 2 or lower. A simulated receive finds how much fits, and
     * then the amount the real receive accepts is what leaves the buffer. For example, with 4,000
     * whole units available and room for 1,500 in the item, 1,500 moves.
     */
    protected boolean chargeScanner() {
        ItemStack stack = this.inventory.getStackInSlot(SCANNER_SLOT);

        if (stack.m_41619_()
                || !(stack.m_41720_() instanceof BaseEnergy item)
                || item.getEnergyTier(stack) > 2) {
            return false;
        }

        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        int available = buffer.getWholeEnergy();

        if (available <= 0) {
            return false;
        }

        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);

        if (storage == null || !storage.canReceive()) {
            return false;
        }

        int accepted = storage.receiveEnergy(available, true);

        if (accepted <= 0) {
            return false;
        }

        accepted = storage.receiveEnergy(accepted, false);

        if (accepted <= 0) {
            return false;
        }

        buffer.removeEnergy(accepted);
        // Writing the stack back lets onContentsChanged mark the block entity changed.
        this.inventory.setStackInSlot(SCANNER_SLOT, stack);
        return true;
    }

    /**
     * First tries to drain an item that exposes extractable energy at or below the sink tier,
     * asking for up to the missing amount. If that gives nothing, it uses up one consumable item
     * for its fixed value.
     */
    protected boolean dischargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        // The missing energy: for example, 3,999,500 stored leaves 500 demanded. Anything below 1
        // counts as a full buffer.
        double demanded = ENERGY_CAPACITY - buffer.getEnergy();

        if (demanded < 1.0D) {
            return false;
        }

        ItemStack stack = this.inventory.getStackInSlot(DISCHARGE_SLOT);

        if (stack.m_41619_()) {
            return false;
        }

        int machineTier = this.getEnergyComponent().getSinkTier();

        // Items that report no tier are given the machine's own tier, so they pass this check.
        if (getEnergyTier(stack, machineTier) <= machineTier) {
            IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);

            if (storage != null && storage.canExtract()) {
                // Clamped to the int range before the cast.
                int request = demanded >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) demanded;
                int extracted = storage.extractEnergy(request, false);

                if (extracted > 0) {
                    buffer.addEnergy(extracted);
                    return true;
                }
            }
        }

        // The fixed value is passed to addEnergy whole, not cut down to demanded; for example, 500
        // missing and energium dust still passes 16,000.
        int consumableEnergy = getConsumableEnergyValue(stack);

        if (consumableEnergy <= 0) {
            return false;
        }

        stack.m_41774_(1);
        this.inventory.setStackInSlot(DISCHARGE_SLOT, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        buffer.addEnergy(consumableEnergy);
        return true;
    }

    /**
     * Fixed values for items that are used up whole rather than drained. Any other item gives 0,
     * which marks it as not a consumable.
     */
    protected static int getConsumableEnergyValue(ItemStack stack) {
        if (stack.m_150930_(IC2Registries.SINGLE_USE_BATTERY.get())) {
            return 1_200;
        }

        if (stack.m_150930_(Items.f_42451_)) {
            return 800;
        }

        if (stack.m_150930_(IC2Registries.ENERGIUM_DUST.get())) {
            return 16_000;
        }

        return 0;
    }

    /**
     * Items that are not Powered report fallbackTier, so callers treat them as matching the tier
     * they pass in.
     */
    protected static int getEnergyTier(ItemStack stack, int fallbackTier) {
        if (stack.m_41720_() instanceof Powered item) {
            return item.getEnergyTier(stack);
        }

        return fallbackTier;
    }

    /**
     * The upgrade slot turns the raw signal at the miner's position into the value checked here,
     * and work stops while it is positive.
     */
    protected boolean hasRedstoneInput() {
        Level level = this.m_58904_();
        return level != null && this.upgradeSlot.getRedstoneInput(level.m_277086_(this.m_58899_())) > 0;
    }

    protected void onUpgradeChanged() {
        this.applyUpgradeState();
        this.m_6596_();
    }

    /**
     * The sink tier is DEFAULT_TIER plus the upgrades' extra tier, capped by saturatedAdd, and the
     * energy net is refreshed only when the tier actually changes. The scan budget is 5 times
     * (augmentation + 1): augmentation 0 gives 5, 2 gives 15, and -2 gives -5, which is clamped to
     * 0.
     */
    protected void applyUpgradeState() {
        int tier = saturatedAdd(DEFAULT_TIER, this.upgradeSlot.extraTier);

        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }

        long scans = 5L * (this.upgradeSlot.augmentation + 1L);
        this.blockScanCount = scans > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) Math.max(0L, scans);
    }

    /**
     * Adds in long so the sum cannot wrap, then clamps it to 0..Integer.MAX_VALUE; for example, 3
     * + (-5) gives 0.
     */
    protected static int saturatedAdd(int first, int second) {
        long value = (long) first + second;

        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }

        if (value < 0L) {
            return 0;
        }

        return (int) value;
    }

    /**
     * Sends the new ACTIVE value with the client update flag. It returns true only when the state
     * really changed, so serverTick does not mark the block changed on every tick.
     */
    protected boolean updateActiveState(boolean active) {
        Level level = this.m_58904_();

        if (level == null) {
            return false;
        }

        BlockState state = this.m_58900_();

        if (!state.m_61138_(AdvMinerBlock.ACTIVE)
                || state.m_61143_(AdvMinerBlock.ACTIVE) == active) {
            return false;
        }

        level.m_7731_(this.m_58899_(), state.m_61124_(AdvMinerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        return true;
    }

    /**
     * Spills each non-empty slot of both inventories at the miner's position and empties that
     * slot, so the items are gone from the block entity afterwards.
     */
    public void dropInventory(Level level) {
        for (int slot = 0; slot < this.inventory.getSlots(); slot++) {
            ItemStack stack = this.inventory.getStackInSlot(slot);

            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        this.m_58899_().m_123341_(),
                        this.m_58899_().m_123342_(),
                        this.m_58899_().m_123343_(),
                        stack
                );
                this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

        for (int slot = 0; slot < this.upgradeSlot.getSlots(); slot++) {
            ItemStack stack = this.upgradeSlot.getStackInSlot(slot);

            if (!stack.m_41619_()) {
                Containers.m_18992_(
                        level,
                        this.m_58899_().m_123341_(),
                        this.m_58899_().m_123342_(),
                        this.m_58899_().m_123343_(),
                        stack
                );
                this.upgradeSlot.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.AdvMiner.gui.name");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
        return new AdvMinerMu(containerId, playerInventory, this);
    }

    /**
     * Missing counter tags read as 0, not as the 99 or MIN_VALUE markers. blacklist is true unless
     * a byte tag says otherwise, and silkTouch is false when its tag is missing. Inventories are
     * replaced only when their compound tag exists, and applyUpgradeState then follows the loaded
     * upgrades.
     */
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.mineLayer = tag.m_128451_(MINE_LAYER_TAG);
        this.xCounter = tag.m_128451_(X_COUNTER_TAG);
        this.zCounter = tag.m_128451_(Z_COUNTER_TAG);
        this.blacklist = !tag.m_128425_(BLACKLIST_TAG, Tag.TAG_BYTE) || tag.m_128471_(BLACKLIST_TAG);
        this.silkTouch = tag.m_128471_(SILK_TOUCH_TAG);

        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }

        if (tag.m_128425_(UPGRADE_INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_INVENTORY_TAG));
        }

        this.applyUpgradeState();
    }

    /**
     * Writes the keys that load reads. mineTargetX, mineTargetZ and ticker are not written, so
     * after a reload ticker starts again from 0.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128405_(MINE_LAYER_TAG, this.mineLayer);
        tag.m_128405_(X_COUNTER_TAG, this.xCounter);
        tag.m_128405_(Z_COUNTER_TAG, this.zCounter);
        tag.m_128379_(BLACKLIST_TAG, this.blacklist);
        tag.m_128379_(SILK_TOUCH_TAG, this.silkTouch);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_INVENTORY_TAG, this.upgradeSlot.serializeNBT());
    }

    /**
     * Item handler queries from any side get the scanner-only handler; every other capability goes
     * to EnergyBE.
     */
    @NotNull
    @Override
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            return this.itemCapability.cast();
        }

        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
    }

    /**
     * Creates a new LazyOptional because invalidateCaps has invalidated the old one.
     */
    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    }

    @Override
    public double getEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    @Override
    public boolean useEnergy(double amount) {
        return this.getEnergyComponent().getBuffer().useEnergy(amount);
    }

    @Override
    public Set<UpgradableProperty> getUpgradableProperties() {
        return EnumSet.of(
                UpgradableProperty.Augmentable,
                UpgradableProperty.RedstoneSensitive,
                UpgradableProperty.Transformer
        );
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    /**
     * Falls back to north when the state has no FACING property, and returns the direction's 3D
     * data value as a short.
     */
    @Override
    public short getFacing() {
        BlockState state = this.m_58900_();
        Direction direction = state.m_61138_(AdvMinerBlock.FACING)
                ? state.m_61143_(AdvMinerBlock.FACING)
                : Direction.NORTH;

        return (short) direction.m_122411_();
    }

    /**
     * Only horizontal directions are applied, and only when they differ from the current facing;
     * the change is made with a full block update.
     */
    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);

        if (!direction.m_122434_().m_122479_()) {
            return;
        }

        Level level = this.m_58904_();

        if (level == null) {
            return;
        }

        BlockState state = this.m_58900_();

        if (state.m_61138_(AdvMinerBlock.FACING)
                && state.m_61143_(AdvMinerBlock.FACING) != direction) {
            level.m_7731_(this.m_58899_(), state.m_61124_(AdvMinerBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return true;
    }

    @Override
    public float getWrenchDropRate() {
        return 1.0F;
    }

    /**
     * Stored energy times the configured drop factor goes into the item's energy tag, which
     * loadEnergyFromItem later reads back. For example, 100,000 stored with a factor of 0.8 writes
     * 80,000; no positive amount means no tag is written.
     */
    @Override
    public ItemStack getWrenchDrop(Player player) {
        ItemStack stack = new ItemStack(IC2Registries.ADVANCED_MINER_ITEM.get());
        double retained = this.getEnergyComponent().getBuffer().getEnergy() * IC2Config.STORAGE_BLOCK_DROPS.get().doubleValue();

        if (retained > 0.0D) {
            stack.m_41784_().m_128347_(ITEM_ENERGY_TAG, retained);
        }

        return stack;
    }

    /**
     * The discharge slot takes consumables, or energy items at or below the sink tier that give
     * energy in a simulated extract. The scanner slot takes only the two scanner items, the filter
     * slots take anything, and any other index is refused.
     */
    protected class MinerInventory extends ItemStackHandler {
        protected MinerInventory() {
            super(INVENTORY_SIZE);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            if (slot == DISCHARGE_SLOT) {
                if (getConsumableEnergyValue(stack) > 0) {
                    return true;
                }

                int tier = AdvMinerBE.this.getEnergyComponent().getSinkTier();

                if (getEnergyTier(stack, tier) > tier) {
                    return false;
                }

                IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY)
                        .resolve()
                        .orElse(null);

                return storage != null && storage.extractEnergy(Integer.MAX_VALUE, true) > 0;
            }

            if (slot == SCANNER_SLOT) {
                return stack.m_150930_(IC2Registries.SCANNER.get())
                        || stack.m_150930_(IC2Registries.ADVANCED_SCANNER.get());
            }

            return slot >= FILTER_SLOT_START && slot < INVENTORY_SIZE;
        }

        /**
         * Every slot change, including the machine's own setStackInSlot calls, marks the block
         * entity changed.
         */
        @Override
        protected void onContentsChanged(int slot) {
            AdvMinerBE.this.m_6596_();
        }
    }

    /**
     * Exposes the scanner slot as slot 0 and forwards each call to MinerInventory, so its validity
     * rules and change marking still apply. For example, an automated insert into slot 0 lands in
     * SCANNER_SLOT, and only if it is a scanner.
     */
    protected class ScannerAutomationInventory implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            this.validateSlot(slot);
            return AdvMinerBE.this.inventory.getStackInSlot(SCANNER_SLOT);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            this.validateSlot(slot);
            return AdvMinerBE.this.inventory.insertItem(SCANNER_SLOT, stack, simulate);
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            this.validateSlot(slot);
            return AdvMinerBE.this.inventory.extractItem(SCANNER_SLOT, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            this.validateSlot(slot);
            return AdvMinerBE.this.inventory.getSlotLimit(SCANNER_SLOT);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            this.validateSlot(slot);
            return AdvMinerBE.this.inventory.isItemValid(SCANNER_SLOT, stack);
        }

        protected void validateSlot(int slot) {
            // Slots outside 0 to getSlots() - 1 are refused the way ItemStackHandler refuses them.
            if (slot < 0 || slot >= this.getSlots()) {
                throw new RuntimeException("Slot " + slot + " not in valid range - [0," + this.getSlots() + ")");
            }
        }
    }
}
