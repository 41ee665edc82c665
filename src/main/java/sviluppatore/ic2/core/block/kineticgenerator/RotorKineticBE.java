package sviluppatore.ic2.core.block.kineticgenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.energy.IKineticSource;

/**
 * Shared part of the wind and water kinetic generators: one rotor slot, the rotor's sweep in
 * front of the FACING side, wear, and KU handed out on the back side at most kuOutput per tick.
 * Rotor and output are sent to the client, where the renderer reads them.
 */
public abstract class RotorKineticBE extends BlockEntity implements IKineticSource, IWrenchable, MenuProvider {
    public static final int ROTOR_SLOT = 0;
    /**
     * Ticks between two recomputations of the output; wear is applied in the same steps.
     */
    public static final int UPDATE_RATE = 20;

    private static final String INVENTORY_TAG = "inventory";
    private static final String OUTPUT_TAG = "kuOutput";

    protected ItemStackHandler inventory = new ItemStackHandler(1) {
        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, @NotNull ItemStack stack) {
            return stack.m_41720_() instanceof IKineticRotor rotor && rotor.isAcceptedType(stack, getGearboxType());
        }

        @Override
        protected void onContentsChanged(int slot) {
            RotorKineticBE.this.m_6596_();
            RotorKineticBE.this.sendUpdate();
        }
    };
    protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.inventory);

    protected int updateTicker;
    protected int kuOutput;
    /**
     * KU already handed out in the game tick kuGivenTick.
     */
    protected int kuGiven;
    protected long kuGivenTick = Long.MIN_VALUE;

    protected RotorKineticBE(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract IKineticRotor.GearboxType getGearboxType();

    protected abstract DirectionProperty getFacingProperty();

    /**
     * KU per tick the rotor makes now, 0 when it cannot turn.
     */
    protected abstract int computeKuOutput(IKineticRotor rotor, ItemStack stack);

    /**
     * Damage the rotor takes per tick of turning.
     */
    protected int getWearPerTick() {
        return 1;
    }

    /**
     * Whether the block at pos keeps the blades from turning.
     */
    protected abstract boolean isObstruction(Level level, BlockPos pos);

    protected abstract Item getWrenchDropItem();

    /**
     * Every UPDATE_RATE ticks the output is worked out again and a turning rotor wears by
     * UPDATE_RATE times its wear per tick; a worn-out rotor breaks.
     */
    public void serverTick() {
        if (this.updateTicker++ % UPDATE_RATE != 0) {
            return;
        }
        ItemStack stack = this.inventory.getStackInSlot(ROTOR_SLOT);
        int output = stack.m_41720_() instanceof IKineticRotor rotor ? computeKuOutput(rotor, stack) : 0;
        if (output > 0 && stack.m_41763_()) {
            ItemStack worn = stack.m_41777_();
            int damage = worn.m_41773_() + UPDATE_RATE * getWearPerTick();
            if (damage >= worn.m_41776_()) {
                worn = ItemStack.f_41583_;
                output = 0;
            } else {
                worn.m_41721_(damage);
            }
            this.inventory.setStackInSlot(ROTOR_SLOT, worn);
        }
        if (output != this.kuOutput) {
            this.kuOutput = output;
            m_6596_();
            sendUpdate();
        }
    }

    public ItemStackHandler getInventory() {
        return this.inventory;
    }

    public int getKuOutput() {
        return this.kuOutput;
    }

    public boolean hasRotor() {
        return !this.inventory.getStackInSlot(ROTOR_SLOT).m_41619_();
    }

    /**
     * 0 without a rotor.
     */
    public int getRotorDiameter() {
        ItemStack stack = this.inventory.getStackInSlot(ROTOR_SLOT);
        return stack.m_41720_() instanceof IKineticRotor rotor ? rotor.getDiameter(stack) : 0;
    }

    @Nullable
    public ResourceLocation getRotorRenderTexture() {
        ItemStack stack = this.inventory.getStackInSlot(ROTOR_SLOT);
        return stack.m_41720_() instanceof IKineticRotor rotor ? rotor.getRotorRenderTexture(stack) : null;
    }

    /**
     * Remaining rotor life in percent, 100 for a rotor that does not wear, 0 without a rotor.
     */
    public int getRotorHealthPercent() {
        ItemStack stack = this.inventory.getStackInSlot(ROTOR_SLOT);
        if (stack.m_41619_()) {
            return 0;
        }
        return stack.m_41763_() ? 100 - stack.m_41773_() * 100 / stack.m_41776_() : 100;
    }

    /**
     * Rotor angle in degrees for the renderer. There is no client ticker, so the angle follows
     * the wall clock at a speed that grows with the output and falls with the rotor's size.
     */
    public float getAngle() {
        int diameter = Math.max(1, getRotorDiameter());
        double degreesPerMilli = this.kuOutput * 0.02D / diameter;
        return (float) (System.currentTimeMillis() * degreesPerMilli % 360.0D);
    }

    /**
     * Checks the diameter x diameter square one block in front of the FACING side, centred on the
     * axis. With countObstructions it returns how many blocks obstruct it, otherwise it stops at
     * the first one and returns 1 (0 when the square is free).
     */
    public int checkSpace(int diameter, boolean countObstructions) {
        Level level = m_58904_();
        if (level == null) {
            return 0;
        }
        Direction facing = getFacingDirection();
        // Any horizontal direction across the axis will do, as the square is symmetric.
        Direction across = facing.m_122434_() == Direction.Axis.X ? Direction.SOUTH : Direction.EAST;
        int radius = diameter / 2;
        BlockPos centre = this.f_58858_.m_121945_(facing);
        int count = 0;
        for (int side = -radius; side <= radius; side++) {
            for (int up = -radius; up <= radius; up++) {
                if (isObstruction(level, centre.m_5484_(across, side).m_6630_(up))) {
                    if (!countObstructions) {
                        return 1;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * KU leaves only through the back (the side away from the rotor), at most kuOutput per game
     * tick in total.
     */
    @Override
    public int maxrequestkineticenergyTick(Direction directionFrom) {
        if (directionFrom != getFacingDirection().m_122424_()) {
            return 0;
        }
        Level level = m_58904_();
        long tick = level == null ? 0L : level.m_46467_();
        return tick == this.kuGivenTick ? Math.max(0, this.kuOutput - this.kuGiven) : this.kuOutput;
    }

    @Override
    public int requestkineticenergy(Direction directionFrom, int amount) {
        int given = Math.max(0, Math.min(amount, maxrequestkineticenergyTick(directionFrom)));
        Level level = m_58904_();
        long tick = level == null ? 0L : level.m_46467_();
        if (tick != this.kuGivenTick) {
            this.kuGivenTick = tick;
            this.kuGiven = 0;
        }
        this.kuGiven += given;
        return given;
    }

    protected Direction getFacingDirection() {
        BlockState state = m_58900_();
        return state.m_61138_(getFacingProperty()) ? state.m_61143_(getFacingProperty()) : Direction.NORTH;
    }

    /**
     * Sends rotor and output to clients (server side only).
     */
    protected void sendUpdate() {
        Level level = m_58904_();
        if (level != null && !level.f_46443_) {
            level.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 2);
        }
    }

    public void dropInventory(Level level) {
        ItemStack stack = this.inventory.getStackInSlot(ROTOR_SLOT);
        if (!stack.m_41619_()) {
            Containers.m_18992_(level, this.f_58858_.m_123341_(), this.f_58858_.m_123342_(), this.f_58858_.m_123343_(), stack);
            this.inventory.setStackInSlot(ROTOR_SLOT, ItemStack.f_41583_);
        }
    }

    @Override
    public boolean wrenchCanSetFacing(Player player, int side) {
        Direction direction = Direction.m_122376_(side);
        return direction.m_122434_().m_122479_() && direction != getFacingDirection();
    }

    @Override
    public short getFacing() {
        return (short) getFacingDirection().m_122411_();
    }

    @Override
    public void setFacing(short side) {
        Direction direction = Direction.m_122376_(side);
        Level level = m_58904_();
        BlockState state = m_58900_();
        if (level != null && direction.m_122434_().m_122479_() && state.m_61138_(getFacingProperty())
                && state.m_61143_(getFacingProperty()) != direction) {
            level.m_7731_(this.f_58858_, state.m_61124_(getFacingProperty(), direction), Block.UPDATE_ALL);
            m_6596_();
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

    @Override
    public ItemStack getWrenchDrop(Player player) {
        return new ItemStack(getWrenchDropItem());
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128425_(INVENTORY_TAG, Tag.TAG_COMPOUND)) {
            this.inventory.deserializeNBT(tag.m_128469_(INVENTORY_TAG));
        }
        // Present only in the update tag; on the server the output is worked out again.
        this.kuOutput = tag.m_128451_(OUTPUT_TAG);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_(INVENTORY_TAG, this.inventory.serializeNBT());
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = m_187482_();
        tag.m_128405_(OUTPUT_TAG, this.kuOutput);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public @NotNull <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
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

    @Override
    public void reviveCaps() {
        super.reviveCaps();
        this.itemCapability = LazyOptional.of(() -> this.inventory);
    }
}
