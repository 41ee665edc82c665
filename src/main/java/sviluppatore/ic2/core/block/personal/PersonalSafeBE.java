package sviluppatore.ic2.core.block.personal;

import com.mojang.authlib.GameProfile;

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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.network.IC2Network;

/**
 * Safe with 54 slots that only its owner (or an operator) may open. The first player to ask for
 * access becomes the owner. The server counts open menus and sends the count to clients, which
 * swing the door from it.
 */
public class PersonalSafeBE extends BlockEntity implements MenuProvider, IWrenchable, IPersonalBlock {
    public static final int CONTENT_SIZE = 54;
    /** Block event id whose parameter is the number of open menus. */
    public static final int EVENT_VIEWERS = 1;
    /** Share of a full swing the door moves per client tick. */
    protected static final float LID_SPEED = 0.1F;
    private static final String CONTENT_TAG = "content";
    private static final String OWNER_TAG = "ownerGameProfile";

    protected ItemStackHandler content = new ItemStackHandler(CONTENT_SIZE) {
        @Override
        protected void onContentsChanged(int slot) {
            PersonalSafeBE.this.m_6596_();
        }
    };
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.content);
    protected GameProfile owner;
    /** Menus open on it: counted on the server, received on the client. */
    protected int viewers;
    protected float lidAngle;
    protected float prevLidAngle;

    public PersonalSafeBE(BlockPos pos, BlockState state) {
        super(IC2Registries.PERSONAL_SAFE_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Once a second recounts the players within menu reach (8 blocks) whose open menu is this
     * safe's, so a menu closed without stopOpen does not keep the door open.
     */
    public void serverTick() {
        Level level = this.m_58904_();
        if (level == null || level.m_46467_() % 20 != 0) {
            return;
        }
        int count = 0;
        for (Player player : level.m_45976_(Player.class, new AABB(this.f_58858_).m_82400_(8.0))) {
            if (player.f_36096_ instanceof PersonalSafeMu menu && menu.safe == this) {
                count++;
            }
        }
        this.setViewers(count);
    }

    /**
     * Moves the door a step toward open while anyone views the safe, else toward closed.
     */
    public void clientTick() {
        this.prevLidAngle = this.lidAngle;
        if (this.viewers > 0) {
            this.lidAngle = Math.min(1.0F, this.lidAngle + LID_SPEED);
        } else {
            this.lidAngle = Math.max(0.0F, this.lidAngle - LID_SPEED);
        }
    }

    public ItemStackHandler getContent() {
        return this.content;
    }

    /** Counted on the server only; the client menu's call changes nothing. */
    public void startOpen() {
        this.setViewers(this.viewers + 1);
    }

    public void stopOpen() {
        this.setViewers(Math.max(0, this.viewers - 1));
    }

    /** 0 closed to 1 fully open. */
    public float getLidAngle() {
        return this.lidAngle;
    }

    public float getPrevLidAngle() {
        return this.prevLidAngle;
    }

    @Override
    public boolean m_7531_(int id, int type) {
        if (id == EVENT_VIEWERS) {
            this.viewers = type;
            return true;
        }
        return super.m_7531_(id, type);
    }

    @Override
    public boolean permitsAccess(@Nullable GameProfile profile) {
        // A null profile gets access only while the safe has no owner.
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
        return Component.m_237115_("ic2.blockPersonalChest");
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int windowId, Inventory playerInventory, Player player) {
        return new PersonalSafeMu(windowId, playerInventory, this);
    }

    @Override
    @NotNull
    public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
        // Offered so a neighbouring Trade-O-Mat or Energy-O-Mat of the same owner can stock from
        // the safe: only on a face whose neighbour is a personal block with the same owner.
        if (capability == ForgeCapabilities.ITEM_HANDLER && side != null && this.f_58857_ != null && this.owner != null
                && this.f_58857_.m_7702_(this.f_58858_.m_121945_(side)) instanceof IPersonalBlock neighbour
                && this.owner.equals(neighbour.getOwner())) {
            return this.itemCapability.cast();
        }
        return super.getCapability(capability, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        this.itemCapability.invalidate();
    }

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.content);
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        return false;
    }

    @Override
    public short getFacing() {
        BlockState state = this.m_58900_();
        return (short) (state.m_61138_(PersonalSafeBlock.FACING) ? state.m_61143_(PersonalSafeBlock.FACING) : Direction.DOWN).m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Level level = this.m_58904_();
        BlockState state = this.m_58900_();
        Direction direction = Direction.m_122376_(side);
        if (level != null && state.m_61138_(PersonalSafeBlock.FACING) && state.m_61143_(PersonalSafeBlock.FACING) != direction) {
            level.m_7731_(this.f_58858_, state.m_61124_(PersonalSafeBlock.FACING, direction), Block.UPDATE_ALL);
            this.m_6596_();
        }
    }

    @Override
    public boolean wrenchCanRemove(Player player) {
        return this.permitsAccess(player.m_36316_());
    }

    @Override
    public float getWrenchDropRate() {
        return 1.0F;
    }

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(IC2Registries.PERSONAL_SAFE_ITEM.get());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128425_(CONTENT_TAG, Tag.TAG_COMPOUND)) {
            this.content.deserializeNBT(tag.m_128469_(CONTENT_TAG));
        }
        this.readOwner(tag);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(CONTENT_TAG, this.content.serializeNBT());
        this.writeOwner(tag);
    }

    /**
     * Only the owner goes to clients; the contents travel through the menu.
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

    /**
     * Server only: stores a changed count and sends it to the clients tracking the safe.
     */
    protected void setViewers(int count) {
        Level level = this.m_58904_();
        if (level == null || level.f_46443_ || count == this.viewers) {
            return;
        }
        this.viewers = count;
        IC2Network.sendBlockEntityEvent(level, this.f_58858_, EVENT_VIEWERS, count);
    }

    protected void readOwner(CompoundTag tag) {
        this.owner = tag.m_128425_(OWNER_TAG, Tag.TAG_COMPOUND) ? NbtUtils.m_129228_(tag.m_128469_(OWNER_TAG)) : null;
    }

    protected void writeOwner(CompoundTag tag) {
        if (this.owner != null) {
            tag.m_128365_(OWNER_TAG, NbtUtils.m_129230_(new CompoundTag(), this.owner));
        }
    }
}
