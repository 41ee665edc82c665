/*
 * Runs a personal trading machine with four slots: the demand and offer slots set the price and
 * the goods, buyers put payment in the input slot, and goods appear in the output slot. Each
 * serverTick call runs trade. Trade checks the input against the demand, pulls the offered items
 * out of neighbouring inventories and pushes the payment into them. When the infinite flag is set,
 * it instead pays out copies of the offer without touching neighbours. Stock is a cached count of
 * offer items held by neighbours; it is recounted every 64 ticks, on load and when infinite is
 * switched off. The owner is claimed through permitsAccess, saved with the slots and trade count,
 * and is the only state put in update tags, while side handlers wrap the same inventory for
 * automation.
 */
package sviluppatore.ic2.core.block.personal;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.IC2;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Implements IPersonalBlock both to guard its own menu and wrench removal and so that
 * getAdjacentInventories can treat other personal blocks by the same rule.
 */
public class TradeOMatBE
extends BlockEntity
implements MenuProvider,
IWrenchable,
IPersonalBlock {
    /**
     * Slot indices of the shared inventory; the methods below use the literal values 0 to 3, so
     * this numbering must stay in step with them and with the slot names written to NBT.
     */
    public static final int DEMAND_SLOT = 0;
    public static final int OFFER_SLOT = 1;
    public static final int INPUT_SLOT = 2;
    public static final int OUTPUT_SLOT = 3;
    public static final int INVENTORY_SIZE = 4;
    /**
     * Ticks between stock recounts while the machine is not infinite.
     */
    private static final int STOCK_UPDATE_RATE = 64;
    private static final String INV_SLOTS_TAG = "InvSlots";
    private static final String DEMAND_TAG = "demand";
    private static final String OFFER_TAG = "offer";
    private static final String INPUT_TAG = "input";
    private static final String OUTPUT_TAG = "output";
    private static final String CONTENTS_TAG = "Contents";
    private static final String INDEX_TAG = "Index";
    private static final String OWNER_TAG = "ownerGameProfile";
    private static final String TOTAL_TRADE_COUNT_TAG = "totalTradeCount";
    private static final String INFINITE_TAG = "infinite";
    /**
     * Fixed probe order for neighbours; together with the sort in getAdjacentInventories it
     * decides which inventory is drained or filled first.
     */
    private static final Direction[] ADJACENT_DIRECTIONS = new Direction[]{Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};
    protected TradeInventory inventory = new TradeInventory();
    protected EnumMap<Direction, LazyOptional<IItemHandler>> itemCapabilities = new EnumMap<Direction, LazyOptional<IItemHandler>>(Direction.class);
    /**
     * Handler with a null side, served for unsided capability requests; its side rules treat null
     * like any face but DOWN for input and any face but UP for output.
     */
    protected IItemHandler unsidedAutomationInventory = new AutomationInventory(null);
    protected LazyOptional<IItemHandler> unsidedItemCapability = LazyOptional.of(() -> this.unsidedAutomationInventory);
    /**
     * The random start in 0 to 63 spreads the recount tick of each machine over the 64-tick cycle.
     */
    protected int ticker = IC2.random.nextInt(STOCK_UPDATE_RATE);
    /**
     * Null while unowned; set by permitsAccess, read from the save and replaced on the client by
     * update tags.
     */
    protected GameProfile owner;
    protected int totalTradeCount;
    /**
     * Cached count of offer items in neighbours, never saved, and -1 while infinite; trades
     * subtract the offer count between recounts, so it can lag what neighbours really hold.
     */
    protected int stock;
    protected boolean infinite;

    public TradeOMatBE(BlockPos pos, BlockState state) {
        super((BlockEntityType)IC2Registries.TRADE_O_MAT_BLOCK_ENTITY.get(), pos, state);
        // The side handlers must exist before any capability query; reviveCaps rebuilds them after
        // invalidateCaps has cleared the map.
        this.rebuildItemCapabilities();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        Level level = this.m_58904_();
        // Stock is not saved, so it is recounted here; nothing is counted when there is no level
        // or its f_46443_ flag is set.
        if (level != null && !level.f_46443_) {
            this.updateStock();
        }
    }

    public void serverTick() {
        // Trade runs on every call, before the stock bookkeeping.
        this.trade();
        if (this.infinite) {
            // An infinite machine holds -1 on every tick, overwriting any earlier count.
            this.stock = -1;
        } else if (this.ticker++ % STOCK_UPDATE_RATE == 0) {
            this.updateStock();
        }
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public int getTotalTradeCount() {
        return this.totalTradeCount;
    }

    public int getStock() {
        return this.stock;
    }

    public boolean isInfinite() {
        return this.infinite;
    }

    public void toggleInfinite(Player player) {
        Level level = this.m_58904_();
        // Only a ServerLevel can run the admin check, so a call on any other level changes
        // nothing.
        if (!(level instanceof ServerLevel)) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel)level;
        // Only profiles passing the player-list check that also sets the admin flag in createMenu
        // may flip the mode.
        if (!serverLevel.m_7654_().m_6846_().m_11303_(player.m_36316_())) {
            return;
        }
        this.infinite = !this.infinite;
        // Switching back to finite recounts at once instead of keeping -1 until the next scheduled
        // recount.
        if (!this.infinite) {
            this.updateStock();
        }
        this.m_6596_();
    }

    public void updateStock() {
        // An empty offer leaves stock at 0; otherwise the count is everything a simulated fetch of
        // up to Integer.MAX_VALUE items could pull from neighbours.
        this.stock = 0;
        ItemStack offer = this.inventory.getStackInSlot(1);
        if (!offer.m_41619_()) {
            this.stock = this.countAvailable(offer);
        }
    }

    @Override
    public boolean permitsAccess(@Nullable GameProfile profile) {
        // A null profile passes only while the machine is unowned.
        if (profile == null) {
            return this.owner == null;
        }
        Level level = this.m_58904_();
        if (level != null && !level.f_46443_) {
            // The first non-null profile asked about claims the machine; the owner is saved and a
            // block update with flag 2 is sent so it can reach clients through getUpdatePacket.
            // createMenu and wrenchCanRemove both call this method, so opening or wrenching an
            // unowned machine claims it.
            if (this.owner == null) {
                this.owner = profile;
                this.m_6596_();
                level.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
                return true;
            }
            // Profiles passing the admin check get access to machines they do not own.
            if (level instanceof ServerLevel) {
                ServerLevel serverLevel = (ServerLevel)level;
                if (serverLevel.m_7654_().m_6846_().m_11303_(profile)) {
                    return true;
                }
            }
        } else if (this.owner == null) {
            return true;
        }
        // Exact GameProfile equality; in the first branch a level that is not a ServerLevel also
        // ends here.
        return this.owner.equals(profile);
    }

    @Override
    @Nullable
    public GameProfile getOwner() {
        return this.owner;
    }

    public Component m_5446_() {
        return Component.m_237115_("ic2.blockPersonalTrader");
    }

    @Nullable
    public AbstractContainerMenu m_7208_(int windowId, Inventory playerInventory, Player player) {
        // Calling permitsAccess here can claim an unowned machine for the opener, who then gets an
        // editable menu.
        boolean editable = this.permitsAccess(player.m_36316_());
        Level level = this.m_58904_();
        // Admin is worked out apart from ownership, so an owner who fails the admin check gets an
        // editable menu without admin rights.
        boolean admin = level instanceof ServerLevel && ((ServerLevel)level).m_7654_().m_6846_().m_11303_(player.m_36316_());
        return new TradeOMatMu(windowId, playerInventory, this, editable, admin);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        if (capability == ForgeCapabilities.ITEM_HANDLER) {
            // Unsided requests get the handler with a null side; sided ones get their face
            // handler, or empty after invalidateCaps has cleared the map.
            if (side == null) {
                return this.unsidedItemCapability.cast();
            }
            LazyOptional<IItemHandler> value = this.itemCapabilities.get(side);
            return value != null ? value.cast() : LazyOptional.empty();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Every handed-out optional is invalidated so holders see it as gone; with the map
        // cleared, getCapability returns empty until reviveCaps.
        this.unsidedItemCapability.invalidate();
        for (LazyOptional<IItemHandler> value : this.itemCapabilities.values()) {
            value.invalidate();
        }
        this.itemCapabilities.clear();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        // A fresh optional is needed because an invalidated one stays invalid.
        this.unsidedItemCapability = LazyOptional.of(() -> this.unsidedAutomationInventory);
        this.rebuildItemCapabilities();
    }

    @Override
    public boolean wrenchCanSetFacing(Player entityPlayer, int side) {
        // The wrench cannot turn the machine; setFacing still changes the block state when it is
        // called directly.
        return false;
    }

    @Override
    public short getFacing() {
        BlockState state = this.m_58900_();
        // Block states without the FACING property report DOWN.
        Direction direction = state.m_61138_(TradeOMatBlock.FACING) ? state.m_61143_(TradeOMatBlock.FACING) : Direction.DOWN;
        return (short)direction.m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_((int)side);
        Level level = this.m_58904_();
        if (level == null) {
            return;
        }
        BlockState state = this.m_58900_();
        // The block state is written only when it has FACING and the value really changes, using
        // the Block.UPDATE_ALL flags.
        if (state.m_61138_(TradeOMatBlock.FACING) && state.m_61143_(TradeOMatBlock.FACING) != direction) {
            level.m_7731_(this.f_58858_, state.m_61124_(TradeOMatBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player entityPlayer) {
        // Same access rule as the menu, so wrenching an unowned machine first claims it for that
        // player.
        return this.permitsAccess(entityPlayer.m_36316_());
    }

    @Override
    public float getWrenchDropRate() {
        return 1.0f;
    }

    @Override
    public ItemStack getWrenchDrop(Player entityPlayer) {
        // The drop is a plain item stack with no tag, so inventory, owner and trade count are not
        // carried on it.
        return new ItemStack((ItemLike)IC2Registries.TRADE_O_MAT_ITEM.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Slots missing from the tag become empty instead of keeping earlier contents.
        this.clearInventory();
        if (tag.m_128425_(INV_SLOTS_TAG, Tag.TAG_COMPOUND)) {
            CompoundTag invSlots = tag.m_128469_(INV_SLOTS_TAG);
            this.readSlot(invSlots, "demand", 0);
            this.readSlot(invSlots, "offer", 1);
            this.readSlot(invSlots, "input", 2);
            this.readSlot(invSlots, "output", 3);
        }
        // A missing owner tag resets the owner to null.
        this.owner = tag.m_128425_("ownerGameProfile", Tag.TAG_COMPOUND) ? NbtUtils.m_129228_(tag.m_128469_("ownerGameProfile")) : null;
        // The trade count reads as 0 when absent, and infinite is true only when a byte tag holds
        // true; stock is left to onLoad.
        this.totalTradeCount = tag.m_128451_(TOTAL_TRADE_COUNT_TAG);
        this.infinite = tag.m_128425_(INFINITE_TAG, Tag.TAG_BYTE) && tag.m_128471_(INFINITE_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        CompoundTag invSlots = new CompoundTag();
        // Every slot is written, an empty one as a Contents list with no entries, which readSlot
        // skips.
        this.writeSlot(invSlots, "demand", 0);
        this.writeSlot(invSlots, "offer", 1);
        this.writeSlot(invSlots, "input", 2);
        this.writeSlot(invSlots, "output", 3);
        tag.m_128365_(INV_SLOTS_TAG, invSlots);
        this.writeOwner(tag);
        tag.m_128405_(TOTAL_TRADE_COUNT_TAG, this.totalTradeCount);
        // Infinite is written only when true, and load reads a missing tag as false.
        if (this.infinite) {
            tag.m_128379_(INFINITE_TAG, true);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag holds only the owner, so clients learn ownership through it but not the
        // slots or counters.
        CompoundTag tag = new CompoundTag();
        this.writeOwner(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Replaces the owner outright, so a tag without the owner entry clears it on the client.
        this.owner = tag.m_128425_("ownerGameProfile", Tag.TAG_COMPOUND) ? NbtUtils.m_129228_(tag.m_128469_("ownerGameProfile")) : null;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_((BlockEntity)this);
    }

    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        // A packet with no tag leaves the client's owner unchanged.
        if (tag != null) {
            this.handleUpdateTag(tag);
        }
    }

    protected void trade() {
        // First check: the input must hold at least the demanded count of the demanded item.
        ItemStack tradedIn = this.simulateConsumeLinked();
        if (tradedIn.m_41619_()) {
            return;
        }
        ItemStack offer = this.inventory.getStackInSlot(1);
        // Second check: the whole offer must fit onto the output stack, tested before any item
        // moves.
        if (offer.m_41619_() || !this.canAddToOutput(offer)) {
            return;
        }
        // Infinite mode takes the payment from input and creates a copy of the offer in output;
        // neighbours and stock stay untouched.
        if (this.infinite) {
            this.consumeLinked();
            this.addToOutput(offer.m_41777_());
        } else {
            // The finite path simulates pulling the whole offer and placing the whole payment
            // before moving anything, so a trade is skipped when either side falls short. Example:
            // demand 4 gold, offer 16 cobblestone, input 10 gold: 16 cobblestone are pulled, 4
            // gold go to neighbours, input drops to 6, output grows by 16 and stock drops by 16.
            ItemStack simulatedOffer = this.fetch(offer, offer.m_41613_(), true);
            if (simulatedOffer.m_41619_() || simulatedOffer.m_41613_() != offer.m_41613_()) {
                return;
            }
            if (this.distribute(tradedIn, true) != tradedIn.m_41613_()) {
                return;
            }
            // The real fetch is checked again for the full count before any payment is consumed.
            ItemStack transferredIn = this.fetch(offer, offer.m_41613_(), false);
            if (transferredIn.m_41619_() || transferredIn.m_41613_() != offer.m_41613_()) {
                return;
            }
            ItemStack payment = this.consumeLinked();
            this.distribute(payment, false);
            this.addToOutput(transferredIn);
            // Keeps the cached stock close to the truth between recounts.
            this.stock -= offer.m_41613_();
        }
        // Counted in both modes; serverTick calls trade every tick, so a stocked machine with
        // enough payment trades again on the next tick.
        ++this.totalTradeCount;
        Level level = this.m_58904_();
        // The sound plays only with the ALL_SOUNDS config on.
        if (level != null && IC2Config.ALL_SOUNDS.get()) {
            level.m_5594_(null, this.f_58858_, IC2Registries.TRADE_O_MAT_SOUND.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        }
        this.m_6596_();
    }

    protected ItemStack simulateConsumeLinked() {
        ItemStack required = this.inventory.getStackInSlot(0);
        ItemStack available = this.inventory.getStackInSlot(2);
        // Empty demand, empty input or a demand count of 0 or less gives EMPTY, so no trade can
        // start.
        if (required.m_41619_() || available.m_41619_() || required.m_41613_() <= 0) {
            return ItemStack.f_41583_;
        }
        if (TradeOMatBE.sameItem(required, available) && available.m_41613_() >= required.m_41613_()) {
            // Returns a copy carrying the demand's count, so demand 4 with input 10 gives a 4-item
            // stack and the input itself is untouched.
            ItemStack result = available.m_41777_();
            result.m_41764_(required.m_41613_());
            return result;
        }
        return ItemStack.f_41583_;
    }

    protected ItemStack consumeLinked() {
        ItemStack simulated = this.simulateConsumeLinked();
        if (simulated.m_41619_()) {
            return ItemStack.f_41583_;
        }
        // Extracts through the inner handler, so the automation side rules do not apply here.
        return this.inventory.extractItem(2, simulated.m_41613_(), false);
    }

    protected boolean canAddToOutput(ItemStack stack) {
        ItemStack existing = this.inventory.getStackInSlot(3);
        // An empty output accepts any offer, whatever its size.
        if (existing.m_41619_()) {
            return true;
        }
        if (!TradeOMatBE.sameItem(existing, stack)) {
            return false;
        }
        // The cap is the smaller of slot limit and max stack size: output 60 plus offer 8 against
        // a cap of 64 gives 68, so the offer is refused.
        int limit = Math.min(this.inventory.getSlotLimit(3), existing.m_41741_());
        return existing.m_41613_() + stack.m_41613_() <= limit;
    }

    protected void addToOutput(ItemStack stack) {
        ItemStack existing = this.inventory.getStackInSlot(3);
        if (existing.m_41619_()) {
            // setStackInSlot is used because insertItem on this inventory goes through
            // isItemValid, which refuses slot 3.
            this.inventory.setStackInSlot(3, stack.m_41777_());
            return;
        }
        ItemStack result = existing.m_41777_();
        result.m_41769_(stack.m_41613_());
        this.inventory.setStackInSlot(3, result);
    }

    protected ItemStack fetch(ItemStack template, int amount, boolean simulate) {
        // An empty template or a non-positive amount yields EMPTY without visiting any neighbour.
        if (template.m_41619_() || amount <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack result = ItemStack.f_41583_;
        int remaining = amount;
        // Neighbours are drained in getAdjacentInventories order; the first non-empty transfer
        // becomes the result and later ones grow it, stopping once the amount is met. A partial
        // result is normal, so callers compare its count with what they asked for.
        for (AdjacentInventory adjacent : this.getAdjacentInventories()) {
            ItemStack transferred = this.fetchFromHandler(adjacent.handler, template, remaining, simulate);
            if (transferred.m_41619_()) continue;
            if (result.m_41619_()) {
                result = transferred;
            } else {
                result.m_41769_(transferred.m_41613_());
            }
            remaining -= transferred.m_41613_();
            if (remaining > 0) continue;
            break;
        }
        return result;
    }

    protected ItemStack fetchFromHandler(IItemHandler handler, ItemStack template, int amount, boolean simulate) {
        ItemStack result = ItemStack.f_41583_;
        int remaining = amount;
        // Each matching slot is asked for whatever is still missing; the item is compared again
        // after extraction in case the handler returns something else.
        for (int slot = 0; slot < handler.getSlots() && remaining > 0; ++slot) {
            ItemStack existing = handler.getStackInSlot(slot);
            if (existing.m_41619_() || !TradeOMatBE.sameItem(template, existing)) continue;
            ItemStack extracted = handler.extractItem(slot, remaining, simulate);
            if (extracted.m_41619_() || !TradeOMatBE.sameItem(template, extracted)) continue;
            if (result.m_41619_()) {
                // The first extracted stack is copied so that growing the result never changes a
                // stack the handler returned.
                result = extracted.m_41777_();
            } else {
                result.m_41769_(extracted.m_41613_());
            }
            remaining -= extracted.m_41613_();
        }
        return result;
    }

    protected int distribute(ItemStack stack, boolean simulate) {
        if (stack.m_41619_()) {
            return 0;
        }
        // Returns how many items neighbours accepted, never more than the stack's count; trade
        // requires it to equal the full payment.
        int remaining = stack.m_41613_();
        int transferred = 0;
        for (AdjacentInventory adjacent : this.getAdjacentInventories()) {
            int accepted = this.putInHandler(adjacent.handler, stack, remaining, simulate);
            transferred += accepted;
            if ((remaining -= accepted) <= 0) break;
        }
        return transferred;
    }

    protected int putInHandler(IItemHandler handler, ItemStack stack, int amount, boolean simulate) {
        int remaining = amount;
        // The first pass tops up slots already holding the same item and the second fills empty
        // slots, so payment merges into existing stacks first. Example: 4 items with room for 3 on
        // a partial stack put 3 there and 1 in the first empty slot.
        for (int slot = 0; slot < handler.getSlots() && remaining > 0; ++slot) {
            ItemStack existing = handler.getStackInSlot(slot);
            if (existing.m_41619_() || !TradeOMatBE.sameItem(existing, stack)) continue;
            remaining -= this.insertIntoSlot(handler, slot, stack, remaining, simulate);
        }
        for (int slot = 0; slot < handler.getSlots() && remaining > 0; ++slot) {
            if (!handler.getStackInSlot(slot).m_41619_()) continue;
            remaining -= this.insertIntoSlot(handler, slot, stack, remaining, simulate);
        }
        return amount - remaining;
    }

    protected int insertIntoSlot(IItemHandler handler, int slot, ItemStack stack, int amount, boolean simulate) {
        // The offered copy may exceed the stack size; the handler returns what it would not take,
        // and the difference counts as accepted.
        ItemStack offered = stack.m_41777_();
        offered.m_41764_(amount);
        ItemStack remainder = handler.insertItem(slot, offered, simulate);
        return amount - remainder.m_41613_();
    }

    protected int countAvailable(ItemStack template) {
        // Integer.MAX_VALUE as the amount makes the simulated fetch count everything reachable.
        ItemStack available = this.fetch(template, Integer.MAX_VALUE, true);
        return available.m_41619_() ? 0 : available.m_41613_();
    }

    protected List<AdjacentInventory> getAdjacentInventories() {
        Level level = this.m_58904_();
        if (level == null) {
            // Without a level there are no neighbours to use.
            return List.of();
        }
        ArrayList<AdjacentInventory> inventories = new ArrayList<AdjacentInventory>(ADJACENT_DIRECTIONS.length);
        for (Direction direction : ADJACENT_DIRECTIONS) {
            boolean personal;
            BlockEntity target = level.m_7702_(this.f_58858_.m_121945_(direction));
            // A neighbouring personal block is used only if it has an owner and grants access to
            // this machine's owner. The personal flag is set only when a block entity exists.
            if (target == null || (personal = target instanceof IPersonalBlock) && (((IPersonalBlock)target).getOwner() == null || !((IPersonalBlock)target).permitsAccess(this.owner))) continue;
            // Each neighbour is asked on its face that touches this block, hence the opposite
            // direction.
            IItemHandler handler = target.getCapability(ForgeCapabilities.ITEM_HANDLER, direction.m_122424_()).resolve().orElse(null);
            if (handler == null) continue;
            inventories.add(new AdjacentInventory(handler, personal));
        }
        // personal inventories come before non-personal ones
        inventories.sort((a, b) -> a.personal || !b.personal ? -1 : 1);
        return inventories;
    }

    protected static boolean sameItem(ItemStack first, ItemStack second) {
        // Every item comparison in this class goes through here, so trade, automation and slot
        // checks match items by one rule.
        return ItemStack.m_150942_(first, second);
    }

    protected void rebuildItemCapabilities() {
        // Clearing first lets reviveCaps replace the map's contents, each face getting its own
        // handler and optional.
        this.itemCapabilities.clear();
        for (Direction value : Direction.values()) {
            AutomationInventory handler = new AutomationInventory(value);
            this.itemCapabilities.put(value, LazyOptional.of(() -> handler));
        }
    }

    protected void clearInventory() {
        // Goes through setStackInSlot, so each slot also triggers onContentsChanged.
        for (int slot = 0; slot < 4; ++slot) {
            this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
        }
    }

    protected void readSlot(CompoundTag invSlots, String name, int slot) {
        // An absent slot, an empty Contents list or a first entry whose Index byte is not 0 leaves
        // the slot as load cleared it.
        if (!invSlots.m_128425_(name, Tag.TAG_COMPOUND)) {
            return;
        }
        ListTag contents = invSlots.m_128469_(name).m_128437_(CONTENTS_TAG, Tag.TAG_COMPOUND);
        if (contents.isEmpty()) {
            return;
        }
        // Only the first entry is read, matching writeSlot, which writes at most one entry with
        // Index 0.
        CompoundTag content = contents.m_128728_(0);
        if ((content.m_128445_(INDEX_TAG) & 0xFF) == 0) {
            this.inventory.setStackInSlot(slot, ItemStack.m_41712_(content));
        }
    }

    protected void writeSlot(CompoundTag invSlots, String name, int slot) {
        CompoundTag slotTag = new CompoundTag();
        ListTag contents = new ListTag();
        ItemStack stack = this.inventory.getStackInSlot(slot);
        if (!stack.m_41619_()) {
            CompoundTag content = new CompoundTag();
            content.m_128344_(INDEX_TAG, (byte)0);
            stack.m_41739_(content);
            contents.add(content);
        }
        slotTag.m_128365_(CONTENTS_TAG, contents);
        invSlots.m_128365_(name, slotTag);
    }

    protected void writeOwner(CompoundTag tag) {
        // Nothing is written for an unowned machine, which load and handleUpdateTag read back as
        // null.
        if (this.owner != null) {
            CompoundTag ownerTag = new CompoundTag();
            NbtUtils.m_129230_(ownerTag, this.owner);
            tag.m_128365_("ownerGameProfile", ownerTag);
        }
    }

    @Nullable
    public Packet m_58483_() {
        // Delegates to getUpdatePacket so both methods give the same packet.
        return (Packet)this.getUpdatePacket();
    }

    protected class TradeInventory
    extends ItemStackHandler {
        protected TradeInventory() {
            // Four slots in the order demand, offer, input, output.
            super(4);
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            boolean valid;
            switch (slot) {
                case 0: 
                case 1: {
                    // The demand and offer slots accept any item.
                    valid = true;
                    break;
                }
                case 2: {
                    ItemStack required = this.getStackInSlot(0);
                    // Input accepts only the demanded item, and nothing while the demand slot is
                    // empty.
                    valid = !required.m_41619_() && TradeOMatBE.sameItem(required, stack);
                    break;
                }
                default: {
                    // Output and any other index refuse insertion, so trade fills output with
                    // setStackInSlot.
                    valid = false;
                }
            }
            return valid;
        }

        protected void onContentsChanged(int slot) {
            // Every slot change is reported to the outer block entity.
            TradeOMatBE.this.m_6596_();
        }
    }

    protected static class AdjacentInventory {
        /**
         * True when the neighbour block entity implements IPersonalBlock; the flag only drives the
         * sort order.
         */
        protected IItemHandler handler;
        protected boolean personal;

        protected AdjacentInventory(IItemHandler handler, boolean personal) {
            this.handler = handler;
            this.personal = personal;
        }
    }

    protected class AutomationInventory
    implements IItemHandler {
        /**
         * Null for the unsided handler.
         */
        protected Direction side;

        protected AutomationInventory(@Nullable Direction side) {
            this.side = side;
        }

        @Override
        public int getSlots() {
            return 4;
        }

        @Override
        @NotNull
        public ItemStack getStackInSlot(int slot) {
            this.validate(slot);
            return TradeOMatBE.this.inventory.getStackInSlot(slot);
        }

        @Override
        @NotNull
        public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
            this.validate(slot);
            // Only the input slot takes insertion, under the inner inventory's demand check; other
            // slots hand the whole stack back.
            return slot == 2 ? TradeOMatBE.this.inventory.insertItem(2, stack, simulate) : stack;
        }

        @Override
        @NotNull
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            this.validate(slot);
            if (slot == 3) {
                // Output can leave through any face but UP, and through UP only while the input is
                // empty or matches the demand.
                return this.canExtractOutput() ? TradeOMatBE.this.inventory.extractItem(3, amount, simulate) : ItemStack.f_41583_;
            }
            if (slot != 2) {
                return ItemStack.f_41583_;
            }
            ItemStack input = TradeOMatBE.this.inventory.getStackInSlot(2);
            ItemStack required = TradeOMatBE.this.inventory.getStackInSlot(0);
            // Input can be extracted only once it no longer matches the demand, such as after the
            // demand is changed, so payment still usable for trading stays in place; DOWN may
            // never extract it.
            boolean inputCanOutput = !input.m_41619_() && (required.m_41619_() || !TradeOMatBE.sameItem(input, required));
            if (inputCanOutput && this.canExtractInput()) {
                return TradeOMatBE.this.inventory.extractItem(2, amount, simulate);
            }
            return ItemStack.f_41583_;
        }

        protected boolean canExtractInput() {
            // Equal to side != DOWN; the null test keeps the unsided handler allowed.
            return this.side == null || this.side != Direction.DOWN;
        }

        protected boolean canExtractOutput() {
            if (this.side != Direction.UP) {
                return true;
            }
            ItemStack input = TradeOMatBE.this.inventory.getStackInSlot(2);
            ItemStack required = TradeOMatBE.this.inventory.getStackInSlot(0);
            // Blocks UP extraction of output while the input holds a stack that does not match the
            // demand.
            return input.m_41619_() || !required.m_41619_() && TradeOMatBE.sameItem(input, required);
        }

        public int getSlotLimit(int slot) {
            this.validate(slot);
            return TradeOMatBE.this.inventory.getSlotLimit(slot);
        }

        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            this.validate(slot);
            // Only slot 2 reports valid, in line with insertItem.
            return slot == 2 && TradeOMatBE.this.inventory.isItemValid(2, stack);
        }

        protected void validate(int slot) {
            // Slots outside 0 to getSlots() - 1 are refused the way ItemStackHandler refuses them.
            if (slot < 0 || slot >= this.getSlots()) {
                throw new RuntimeException("Slot " + slot + " not in valid range - [0," + this.getSlots() + ")");
            }
        }
    }
}
