package sviluppatore.ic2.core.block.personal;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.EnergyBE;
import sviluppatore.ic2.core.block.invslot.InvSlotUpgrade;
import sviluppatore.ic2.core.energy.EnergyAccess;
import sviluppatore.ic2.core.energy.EnergyBuffer;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Powered;
import sviluppatore.ic2.core.upgrade.IUpgradableBlock;
import sviluppatore.ic2.core.upgrade.UpgradableProperty;

/**
 * Sells energy. The owner puts a demand template in slot 0 and sets the offer in EU; the machine
 * is fed from the energy net on every side. A customer's payment in the input slot (the demand
 * item and count) is passed to adjacent inventories and adds the offer to paidFor; the item in
 * the charge slot is then charged from the buffer until what was paid for is delivered.
 */
public class EnergyOMatBE extends EnergyBE implements MenuProvider, IPersonalBlock, IUpgradableBlock {
    public static final int DEMAND_SLOT = 0;
    public static final int INPUT_SLOT = 1;
    public static final int CHARGE_SLOT = 2;
    public static final int INVENTORY_SIZE = 3;
    public static final int UPGRADE_SLOT_COUNT = 1;
    public static final int DEFAULT_TIER = 1;
    public static final int DEFAULT_ENERGY_STORAGE = 1000;
    /** Offer change of the buttons 0-7: -100k, -10k, -1k, -100, +100k, +10k, +1k, +100. */
    protected static final int[] OFFER_STEPS = {-100000, -10000, -1000, -100, 100000, 10000, 1000, 100};
    private static final String INVENTORY_TAG = "inventory";
    private static final String UPGRADE_TAG = "upgrade";
    private static final String OWNER_TAG = "ownerGameProfile";
    private static final String OFFER_TAG = "euOffer";
    private static final String PAID_FOR_TAG = "paidFor";

    protected ItemStackHandler inventory = new EnergyOMatInventory();
    protected InvSlotUpgrade upgradeSlot = new InvSlotUpgrade(this, UPGRADE_SLOT_COUNT, this::onUpgradeChanged);
    protected GameProfile owner;
    protected int euOffer;
    /** EU paid for and not yet charged into a customer's item. */
    protected int paidFor;

    public EnergyOMatBE(BlockPos pos, BlockState state) {
        super(IC2Registries.ENERGY_O_MAT_BLOCK_ENTITY.get(), pos, state, DEFAULT_ENERGY_STORAGE, DEFAULT_TIER, 0);
        this.getEnergyComponent().setAccess(EnergyAccess.INPUT);
        this.setOverclockRates();
    }

    public void serverTick() {
        boolean changed = this.trade();
        if (this.chargeItem()) {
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

    public int getEuOffer() {
        return this.euOffer;
    }

    public int getPaidFor() {
        return this.paidFor;
    }

    public double getBufferedEnergy() {
        return this.getEnergyComponent().getBuffer().getEnergy();
    }

    public int getMachineTier() {
        return this.getEnergyComponent().getSinkTier();
    }

    /**
     * Moves the offer by the step of button id, kept within 0 and Integer.MAX_VALUE. Only a
     * player with access may change it.
     */
    public void handleOfferButton(Player player, int id) {
        if (id < 0 || id >= OFFER_STEPS.length || !this.permitsAccess(player.m_36316_())) {
            return;
        }
        this.euOffer = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) this.euOffer + OFFER_STEPS[id]));
        this.m_6596_();
    }

    /**
     * A single item of at most the given tier that takes Forge energy in a simulated receive.
     * Items that are not Powered count as the given tier.
     */
    public static boolean canChargeItem(ItemStack stack, int tier) {
        if (stack.m_41619_() || stack.m_41613_() > 1
                || stack.m_41720_() instanceof Powered powered && powered.getEnergyTier(stack) > tier) {
            return false;
        }
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        return storage != null && storage.canReceive() && storage.receiveEnergy(Integer.MAX_VALUE, true) > 0;
    }

    /**
     * Takes one payment when the input holds the demand and less than one offer is still owed.
     * The payment must fit whole into the adjacent inventories, or nothing happens.
     */
    protected boolean trade() {
        ItemStack demand = this.inventory.getStackInSlot(DEMAND_SLOT);
        ItemStack input = this.inventory.getStackInSlot(INPUT_SLOT);
        if (this.euOffer <= 0 || this.paidFor >= this.euOffer || demand.m_41619_() || input.m_41613_() < demand.m_41613_()
                || !ItemStack.m_150942_(demand, input)) {
            return false;
        }
        ItemStack payment = input.m_41777_();
        payment.m_41764_(demand.m_41613_());
        List<IItemHandler> targets = this.getAdjacentInventories();
        if (!this.distribute(targets, payment, true)) {
            return false;
        }
        this.distribute(targets, this.inventory.extractItem(INPUT_SLOT, demand.m_41613_(), false), false);
        this.paidFor = (int) Math.min(Integer.MAX_VALUE, (long) this.paidFor + this.euOffer);
        return true;
    }

    /**
     * Charges the item in the charge slot with at most what is paid for and buffered.
     */
    protected boolean chargeItem() {
        EnergyBuffer buffer = this.getEnergyComponent().getBuffer();
        int amount = (int) Math.min(this.paidFor, Math.floor(buffer.getEnergy()));
        ItemStack stack = this.inventory.getStackInSlot(CHARGE_SLOT);
        if (amount <= 0 || !canChargeItem(stack, this.getMachineTier())) {
            return false;
        }
        IEnergyStorage storage = stack.getCapability(ForgeCapabilities.ENERGY).resolve().orElse(null);
        int received = storage == null ? 0 : storage.receiveEnergy(amount, false);
        if (received <= 0) {
            return false;
        }
        buffer.removeEnergy(received);
        this.paidFor -= received;
        this.inventory.setStackInSlot(CHARGE_SLOT, stack);
        return true;
    }

    /**
     * Item handlers of the neighbours, asked on the face toward this machine. A personal
     * neighbour is used only if it has an owner and grants this machine's owner access.
     */
    protected List<IItemHandler> getAdjacentInventories() {
        List<IItemHandler> handlers = new ArrayList<>();
        Level level = this.m_58904_();
        if (level == null) {
            return handlers;
        }
        for (Direction direction : Direction.values()) {
            BlockEntity target = level.m_7702_(this.f_58858_.m_121945_(direction));
            if (target == null || target instanceof IPersonalBlock personal
                    && (personal.getOwner() == null || !personal.permitsAccess(this.owner))) {
                continue;
            }
            target.getCapability(ForgeCapabilities.ITEM_HANDLER, direction.m_122424_()).resolve().ifPresent(handlers::add);
        }
        return handlers;
    }

    /**
     * Inserts the stack slot by slot across the handlers; true if all of it fits (simulated) or
     * went in.
     */
    protected boolean distribute(List<IItemHandler> handlers, ItemStack stack, boolean simulate) {
        ItemStack remaining = stack.m_41777_();
        for (IItemHandler handler : handlers) {
            for (int slot = 0; slot < handler.getSlots() && !remaining.m_41619_(); slot++) {
                remaining = handler.insertItem(slot, remaining, simulate);
            }
        }
        return remaining.m_41619_();
    }

    protected void onUpgradeChanged() {
        this.setOverclockRates();
        this.m_6596_();
    }

    /**
     * Tier 1 plus transformer upgrades; capacity (1000 + extra) * multiplier, at least 0. The net
     * is refreshed only when the tier changes.
     */
    protected void setOverclockRates() {
        int tier = InvSlotUpgrade.saturatedAdd(DEFAULT_TIER, this.upgradeSlot.extraTier);
        double capacity = Math.max(0.0, Math.round((DEFAULT_ENERGY_STORAGE + (double) this.upgradeSlot.extraEnergyStorage) * this.upgradeSlot.energyStorageMultiplier));
        this.getEnergyComponent().getBuffer().setCapacityPreservingEnergy(capacity);
        if (this.getEnergyComponent().getSinkTier() != tier) {
            this.getEnergyComponent().setSinkTier(tier);
            this.refreshEnergyNet();
        }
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
        return EnumSet.of(UpgradableProperty.Transformer, UpgradableProperty.EnergyStorage);
    }

    @Override
    public boolean permitsAccess(@Nullable GameProfile profile) {
        // A null profile gets access only while the machine has no owner.
        if (profile == null) {
            return this.owner == null;
        }
        Level level = this.m_58904_();
        if (level != null && !level.f_46443_) {
            // On the server the first non-null profile to ask becomes the owner.
            if (this.owner == null) {
                this.owner = profile;
                this.m_6596_();
                level.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 2);
                return true;
            }
            if (level instanceof ServerLevel serverLevel && serverLevel.m_7654_().m_6846_().m_11303_(profile)) {
                return true;
            }
        } else if (this.owner == null) {
            return true;
        }
        return this.owner.equals(profile);
    }

    @Override
    @Nullable
    public GameProfile getOwner() {
        return this.owner;
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("ic2.blockPersonalTraderEnergy");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int windowId, Inventory playerInventory, Player player) {
        return new EnergyOMatMu(windowId, playerInventory, this, this.permitsAccess(player.m_36316_()));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        // Raised first so a buffer filled beyond the default capacity by upgrades loads whole;
        // setOverclockRates sets the real capacity after the upgrades are read.
        this.getEnergyComponent().getBuffer().setCapacity(Integer.MAX_VALUE);
        super.m_142466_(tag);
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        if (tag.m_128425_(UPGRADE_TAG, Tag.TAG_COMPOUND)) {
            this.upgradeSlot.deserializeNBT(tag.m_128469_(UPGRADE_TAG));
        }
        this.readOwner(tag);
        this.euOffer = tag.m_128451_(OFFER_TAG);
        this.paidFor = tag.m_128451_(PAID_FOR_TAG);
        this.setOverclockRates();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
        tag.m_128365_(UPGRADE_TAG, this.upgradeSlot.serializeNBT());
        this.writeOwner(tag);
        tag.m_128405_(OFFER_TAG, this.euOffer);
        tag.m_128405_(PAID_FOR_TAG, this.paidFor);
    }

    /**
     * Only the owner goes to clients; offer and payment travel through the menu data.
     */
    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        this.writeOwner(tag);
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        this.readOwner(tag);
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) {
            this.handleUpdateTag(tag);
        }
    }

    @Override
    @Nullable
    public Packet m_58483_() {
        return this.getUpdatePacket();
    }

    protected void readOwner(CompoundTag tag) {
        this.owner = tag.m_128425_(OWNER_TAG, Tag.TAG_COMPOUND) ? NbtUtils.m_129228_(tag.m_128469_(OWNER_TAG)) : null;
    }

    protected void writeOwner(CompoundTag tag) {
        if (this.owner != null) {
            tag.m_128365_(OWNER_TAG, NbtUtils.m_129230_(new CompoundTag(), this.owner));
        }
    }

    protected class EnergyOMatInventory extends ItemStackHandler {
        protected EnergyOMatInventory() {
            super(INVENTORY_SIZE);
        }

        /**
         * The demand takes anything, the input only the demanded item, the charge slot what
         * canChargeItem accepts at the machine's tier.
         */
        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return switch (slot) {
                case DEMAND_SLOT -> true;
                case INPUT_SLOT -> {
                    ItemStack demand = this.getStackInSlot(DEMAND_SLOT);
                    yield !demand.m_41619_() && ItemStack.m_150942_(demand, stack);
                }
                case CHARGE_SLOT -> canChargeItem(stack, EnergyOMatBE.this.getMachineTier());
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            EnergyOMatBE.this.m_6596_();
        }
    }
}
