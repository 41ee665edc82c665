/*
 * Holds one 1000-unit fluid tank and a two-slot inventory. On each server tick it first fills a
 * container from the input slot, then pushes fluid from the tank into neighbouring fluid handlers.
 * The block state's ACTIVE flag picks the mode. In concentrate mode the whole tank is offered to
 * the neighbour on the facing side, and fluid is accepted from the other five sides. In distribute
 * mode fluid enters only through the facing side and is shared among the other five neighbours.
 * Each side gets its own fluid handler, which checks inserts through canFillFrom and returns
 * nothing on drain.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.EnumMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidActionResult;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.FluidUtil;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.fluids.capability.templates.FluidTank;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.init.IC2Registries;

public class FluidDistBE extends BlockEntity implements IWrenchable, MenuProvider {
  public static final int TANK_CAPACITY = 1000;
  public static final int INPUT_SLOT = 0;
  public static final int OUTPUT_SLOT = 1;
  public static final int INVENTORY_SIZE = 2;

  private static final String TANK_TAG = "fluidTank";
  private static final String INVENTORY_TAG = "inventory";
  /**
   * Order in which neighbours are visited. It decides which neighbour is offered fluid first in
   * every transfer pass of distribute.
   */
  private static final Direction[] DIRECTION_ORDER = {Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH};

  /**
   * Slot 0 is the container input and slot 1 the filled output; DistributorInventory checks what
   * slot 0 accepts.
   */
  protected DistributorInventory inventory = new DistributorInventory();
  /**
   * Exposed through the item capability so automation can only insert into slot 0 and only extract
   * from slot 1.
   */
  protected IItemHandler automationInventory = new MachineItemHandler();
  /**
   * Every change to the tank calls m_6596_, the same hook the inventory calls when its contents
   * change.
   */
  protected FluidTank fluidTank = new FluidTank(TANK_CAPACITY) {
    @Override
    protected void onContentsChanged() {
      FluidDistBE.this.m_6596_();
    }
  };
  /**
   * One lazy handler per side. invalidateCaps clears the map and rebuildFluidCapabilities refills
   * it; a side missing from the map gets an empty optional.
   */
  protected EnumMap<Direction, LazyOptional<IFluidHandler>> fluidCapabilities = new EnumMap<>(Direction.class);
  protected LazyOptional<IItemHandler> itemCapability = LazyOptional.of(() -> this.automationInventory);

  public FluidDistBE(BlockPos pos, BlockState state) {
    super((BlockEntityType<?>)IC2Registries.FLUID_DISTRIBUTOR_BLOCK_ENTITY.get(), pos, state);
    // Built here so side capabilities can be queried before any reviveCaps call.
    rebuildFluidCapabilities();
  }

  public void serverTick() {
    // Container filling runs before any transfer, so the input slot gets first claim on the tank
    // each tick.
    this.processContainerSlot();

    if(this.fluidTank.getFluidAmount() <= 0) {
      return;
    }

    if(this.isConcentrateMode()) {
      this.concentrate();
    } else
      this.distribute();
  }

  public FluidTank getFluidTank() {
    return this.fluidTank;
  }

  public ItemStackHandler getInventory() {
    return this.inventory;
  }

  public boolean isConcentrateMode() {
    BlockState state = this.m_58900_();

    // A state without the ACTIVE property counts as distribute mode.
    return state.m_61138_(FluidDistBlock.ACTIVE) && state.m_61143_(FluidDistBlock.ACTIVE);
  }

  public void toggleMode() {
    Level level = this.m_58904_();

    if(level == null) {
      return;
    }

    BlockState state = this.m_58900_();

    // With no ACTIVE property nothing changes; otherwise the state from m_61122_ is written back
    // with only Block.UPDATE_CLIENTS.
    if(state.m_61138_(FluidDistBlock.ACTIVE)) {
      level.m_7731_(this.m_58899_(), state.m_61122_(FluidDistBlock.ACTIVE), Block.UPDATE_CLIENTS);
      this.m_6596_();
    }
  }

  /**
   * Handles at most one item per tick. Empty cells are swapped whole-bucket for a filled cell,
   * while other containers are filled through FluidUtil.
   */
  protected void processContainerSlot() {
    if(this.fluidTank.getFluidAmount() <= 0) {
      return;
    }

    ItemStack input = this.inventory.getStackInSlot(0);

    if(input.m_41619_()) {
      return;
    }

    if(input.m_150930_(IC2Registries.EMPTY_CELL.get())) {
      Item filledCell = getFilledCell(this.fluidTank.getFluid().getFluid());

      // A cell needs a mapped fluid and a full 1000 units; with 999 units of water the cell waits.
      if(filledCell == null || this.fluidTank.getFluidAmount() < 1000) {
        return;
      }

      ItemStack result = new ItemStack((ItemLike)filledCell);

      if(!this.canAddToOutput(result)) {
        return;
      }

      // Output space was checked first, so draining, taking one cell and adding the result cannot
      // lose items or fluid.
      this.fluidTank.drain(1000, IFluidHandler.FluidAction.EXECUTE);
      this.inventory.extractItem(0, 1, false);
      this.addToOutput(result);
      return;
    }

    // A one-item copy, so the fill is worked out for a single container rather than the whole
    // stack.
    ItemStack single = input.m_41777_();

    single.m_41764_(1);

    FluidActionResult simulated = FluidUtil.tryFillContainer(single, this.fluidTank, this.fluidTank.getFluidAmount(), null, false);

    if(!simulated.isSuccess()) {
      return;
    }

    ItemStack simulatedResult = simulated.getResult();
    // True when the filled result can still take one more unit of the tank's fluid.
    boolean partial = canAcceptMore(simulatedResult, this.fluidTank.getFluid().getFluid());

    // A container that can still take more fluid stays in the input slot until full
    if(partial) {
      // Replacing slot 0 with one filled container would discard the rest of a larger stack, so
      // such stacks are left alone.
      if(input.m_41613_() > 1) {
        return;
      }

      // The partly filled container goes back into slot 0 and is topped up on later ticks until
      // canAcceptMore is false, then it moves to the output.
      FluidActionResult result = FluidUtil.tryFillContainer(single, this.fluidTank, this.fluidTank.getFluidAmount(), null, true);

      if(result.isSuccess()) {
        this.inventory.setStackInSlot(0, result.getResult());
      }

      return;
    }

    // A full container is only produced when it fits into the output slot.
    if(!this.canAddToOutput(simulatedResult)) {
      return;
    }

    FluidActionResult result = FluidUtil.tryFillContainer(single, this.fluidTank, this.fluidTank.getFluidAmount(), null, true);

    if(!result.isSuccess()) {
      return;
    }

    this.inventory.extractItem(0, 1, false);
    this.addToOutput(result.getResult());
  }

  /**
   * Only the facing neighbour is offered fluid. The full tank is simulated, and the simulated
   * amount is then filled and drained. For example, a tank of 800 and a target taking 300 leaves
   * 500.
   */
  protected void concentrate() {
    Level level = this.m_58904_();

    if(level == null) {
      return;
    }

    Direction facing = this.getFacingDirection();

    for(Direction direction : DIRECTION_ORDER) {
      if(direction != facing) {
        continue;
      }

      IFluidHandler target = this.getTargetHandler(level, direction);

      if(target == null) {
        continue;
      }

      FluidStack offered = this.fluidTank.getFluid().copy();

      offered.setAmount(this.fluidTank.getFluidAmount());

      int transferAmount = target.fill(offered, IFluidHandler.FluidAction.SIMULATE);

      if(transferAmount > 0) {
        offered.setAmount(transferAmount);
        target.fill(offered, IFluidHandler.FluidAction.EXECUTE);
        this.fluidTank.drain(transferAmount, IFluidHandler.FluidAction.EXECUTE);
      }
    }
  }

  protected void distribute() {
    Level level = this.m_58904_();

    if(level == null) {
      return;
    }

    Direction facing = this.getFacingDirection();
    int countNode = 0;
    int countVolume = 0;

    // Count the accepting neighbours and how much they could take in total
    for(Direction direction : DIRECTION_ORDER) {
      if(direction == facing) {
        continue;
      }

      IFluidHandler target = this.getTargetHandler(level, direction);

      if(target == null) {
        continue;
      }

      FluidStack offered = this.fluidTank.getFluid().copy();

      offered.setAmount(this.fluidTank.getFluidAmount());

      int transferAmount = target.fill(offered, IFluidHandler.FluidAction.SIMULATE);

      if(transferAmount > 0) {
        countNode++;
        countVolume += transferAmount;
      }
    }

    // Split the tank evenly between the accepting neighbours
    if(countNode > 0) {
      for(Direction direction : DIRECTION_ORDER) {
        if(direction == facing) {
          continue;
        }

        IFluidHandler target = this.getTargetHandler(level, direction);

        if(target == null) {
          continue;
        }

        // Stops once the tank holds less than the average remaining demand per counted neighbour,
        // or is empty. countNode is never reduced, so the average is taken over the first-pass
        // count.
        if(this.fluidTank.getFluidAmount() < countVolume / countNode || this.fluidTank.getFluidAmount() == 0) {
          break;
        }

        FluidStack offered = this.fluidTank.getFluid().copy();

        offered.setAmount(this.fluidTank.getFluidAmount() / countNode);

        int transferAmount = target.fill(offered, IFluidHandler.FluidAction.EXECUTE);

        this.fluidTank.drain(transferAmount, IFluidHandler.FluidAction.EXECUTE);
        countVolume -= transferAmount;
      }
    }

    // Hand out whatever demand is left over in direction order
    if(countVolume > 0) {
      for(Direction direction : DIRECTION_ORDER) {
        if(direction == facing) {
          continue;
        }

        IFluidHandler target = this.getTargetHandler(level, direction);

        if(target == null) {
          continue;
        }

        if(this.fluidTank.getFluidAmount() >= countVolume) {
          FluidStack offered = this.fluidTank.getFluid().copy();

          offered.setAmount(countVolume);

          int transferAmount = target.fill(offered, IFluidHandler.FluidAction.EXECUTE);

          if(transferAmount > 0) {
            this.fluidTank.drain(transferAmount, IFluidHandler.FluidAction.EXECUTE);
            countVolume -= transferAmount;
          }

          if(countVolume == 0) {
            break;
          }
        }
      }
    }
  }

  /**
   * Returns null when there is no block entity in that direction or it offers no fluid handler for
   * the queried side.
   */
  protected IFluidHandler getTargetHandler(Level level, Direction direction) {
    BlockEntity target = level.m_7702_(this.m_58899_().m_121945_(direction));

    if(target == null) {
      return null;
    }

    return target.getCapability(ForgeCapabilities.FLUID_HANDLER, direction.m_122424_()).resolve().orElse(null);
  }

  protected boolean canFillFrom(@Nullable Direction side, Fluid fluid) {
    // A null side is always refused, so unsided fluid handling cannot fill the tank.
    if(side == null) {
      return false;
    }

    Direction facing = this.getFacingDirection();

    // Concentrate mode accepts from every side but the front, distribute mode only from the front
    if(this.isConcentrateMode()) {
      if(side == facing) {
        return false;
      }
    } else if(side != facing) {
      return false;
    }

    // The tank must be empty or already hold the same fluid, which is checked with m_6212_.
    return this.fluidTank.isEmpty() || this.fluidTank.getFluid().getFluid().m_6212_(fluid);
  }

  protected Direction getFacingDirection() {
    BlockState state = this.m_58900_();

    // Falls back to NORTH when the state has no FACING property.
    return state.m_61138_(FluidDistBlock.FACING) ? state.m_61143_(FluidDistBlock.FACING) : Direction.NORTH;
  }

  /**
   * Probes with one unit in simulation. An empty stack, or one without a fluid handler, counts as
   * full and goes to the output.
   */
  protected static boolean canAcceptMore(ItemStack stack, Fluid fluid) {
    if(stack.m_41619_()) {
      return false;
    }

    IFluidHandlerItem handler = FluidUtil.getFluidHandler(stack).resolve().orElse(null);

    return (handler != null && handler.fill(new FluidStack(fluid, 1), IFluidHandler.FluidAction.SIMULATE) > 0);
  }

  /**
   * An empty stack always fits. Otherwise the output must be empty, or match by m_150942_ with the
   * sum within m_41741_. For example, 15 plus 1 fits a limit of 16, but 16 plus 1 does not.
   */
  protected boolean canAddToOutput(ItemStack stack) {
    if(stack.m_41619_()) {
      return true;
    }

    ItemStack existing = this.inventory.getStackInSlot(1);

    if(existing.m_41619_()) {
      return true;
    }

    return (ItemStack.m_150942_(existing, stack) && existing.m_41613_() + stack.m_41613_() <= existing.m_41741_());
  }

  /**
   * The existing stack is grown and then written back through setStackInSlot, so the handler's
   * change callback runs.
   */
  protected void addToOutput(ItemStack stack) {
    if(stack.m_41619_()) {
      return;
    }

    ItemStack existing = this.inventory.getStackInSlot(1);

    if(existing.m_41619_()) {
      this.inventory.setStackInSlot(1, stack.m_41777_());
    } else {
      existing.m_41769_(stack.m_41613_());
      this.inventory.setStackInSlot(1, existing);
    }
  }

  /**
   * Returns null for any fluid not listed here. That blocks the cell path and makes empty cells
   * invalid input while the tank holds such a fluid.
   */
  @Nullable
  protected static Item getFilledCell(Fluid fluid) {
    if(fluid.m_6212_(Fluids.f_76193_)) {
      return IC2Registries.WATER_CELL.get();
    }

    if(fluid.m_6212_(Fluids.f_76195_)) {
      return IC2Registries.LAVA_CELL.get();
    }

    if(fluid.m_6212_((Fluid)IC2Registries.UU_MATTER_SOURCE.get())) {
      return IC2Registries.UU_MATTER_CELL.get();
    }

    if(fluid.m_6212_((Fluid)IC2Registries.PAHOEHOE_LAVA_SOURCE.get())) {
      return IC2Registries.PAHOEHOE_LAVA_CELL.get();
    }

    if(fluid.m_6212_((Fluid)IC2Registries.CONSTRUCTION_FOAM_SOURCE.get())) {
      return IC2Registries.CONSTRUCTION_FOAM_CELL.get();
    }

    if(fluid.m_6212_((Fluid)IC2Registries.BIOMASS_SOURCE.get())) {
      return IC2Registries.BIOMASS_CELL.get();
    }

    if(fluid.m_6212_((Fluid)IC2Registries.BIOGAS_SOURCE.get())) {
      return IC2Registries.BIOGAS_CELL.get();
    }

    if(fluid.m_6212_((Fluid)IC2Registries.COOLANT_SOURCE.get())) {
      return IC2Registries.COOLANT_CELL.get();
    }

    if(fluid.m_6212_((Fluid)IC2Registries.HOT_COOLANT_SOURCE.get())) {
      return IC2Registries.HOT_COOLANT_CELL.get();
    }

    if(fluid.m_6212_((Fluid)IC2Registries.DISTILLED_WATER_SOURCE.get())) {
      return IC2Registries.DISTILLED_WATER_CELL.get();
    }

    if(fluid.m_6212_((Fluid)IC2Registries.SUPERHEATED_STEAM_SOURCE.get())) {
      return IC2Registries.SUPERHEATED_STEAM_CELL.get();
    }

    if(fluid.m_6212_((Fluid)IC2Registries.STEAM_SOURCE.get())) {
      return IC2Registries.STEAM_CELL.get();
    }

    return null;
  }

  /**
   * Each slot is cleared after its stack is spawned, so calling this twice does not drop items
   * twice.
   */
  public void dropInventory(Level level) {
    for(int slot = 0; slot < this.inventory.getSlots(); slot++) {
      ItemStack stack = this.inventory.getStackInSlot(slot);

      if(stack.m_41619_()) {
        continue;
      }

      Containers.m_18992_(level, this.m_58899_().m_123341_(), this.m_58899_().m_123342_(), this.m_58899_().m_123343_(), stack);
      this.inventory.setStackInSlot(slot, ItemStack.f_41583_);
    }
  }

  public Component m_5446_() {
    return Component.m_237115_("block.ic2.fluiddistributor");
  }

  @Nullable
  public AbstractContainerMenu m_7208_(int containerId, Inventory playerInventory, Player player) {
    return new FluidDistMu(containerId, playerInventory, this);
  }

  /**
   * Each part is read only when its tag exists; a missing tag leaves the current contents in
   * place.
   */
  public void m_142466_(CompoundTag tag) {
    super.m_142466_(tag);

    if(tag.m_128441_("fluidTank")) {
      this.fluidTank.readFromNBT(tag.m_128469_("fluidTank"));
    }

    if(tag.m_128441_("inventory")) {
      this.inventory.deserializeNBT(tag.m_128469_("inventory"));
    }
  }

  /**
   * Writes the tank and inventory under the same keys that loading reads.
   */
  protected void m_183515_(CompoundTag tag) {
    super.m_183515_(tag);
    tag.m_128365_("fluidTank", this.fluidTank.writeToNBT(new CompoundTag()));
    tag.m_128365_("inventory", this.inventory.serializeNBT());
  }

  @NotNull
  public <T> LazyOptional<T> getCapability(@NotNull Capability<T> capability, @Nullable Direction side) {
    if(capability == ForgeCapabilities.ITEM_HANDLER) {
      return this.itemCapability.cast();
    }

    if(capability == ForgeCapabilities.FLUID_HANDLER && side != null) {
      LazyOptional<IFluidHandler> handler = this.fluidCapabilities.get(side);

      return (handler == null) ? LazyOptional.empty() : handler.cast();
    }

    return super.getCapability(capability, side);
  }

  /**
   * After this, fluid queries return empty until reviveCaps rebuilds the map.
   */
  public void invalidateCaps() {
    super.invalidateCaps();
    this.itemCapability.invalidate();

    for(LazyOptional<IFluidHandler> capability : this.fluidCapabilities.values()) {
      capability.invalidate();
    }

    this.fluidCapabilities.clear();
  }

  /**
   * New optionals are created because the invalidated ones stay invalid.
   */
  public void reviveCaps() {
    super.reviveCaps();
    this.itemCapability = LazyOptional.of(() -> this.automationInventory);
    this.rebuildFluidCapabilities();
  }

  /**
   * Each lambda creates its SidedFluidHandler only when that side's optional is first resolved.
   */
  protected void rebuildFluidCapabilities() {
    this.fluidCapabilities.clear();

    for(Direction direction : Direction.values()) {
      this.fluidCapabilities.put(direction, LazyOptional.of(() -> new SidedFluidHandler(direction)));
    }
  }

  /**
   * The wrench may only set a side index different from the current facing.
   */
  public boolean wrenchCanSetFacing(Player player, int side) {
    return (getFacing() != side);
  }

  public short getFacing() {
    return (short)this.getFacingDirection().m_122411_();
  }

  /**
   * Ignored when there is no level, no FACING property, or no change. Otherwise the new state is
   * written with Block.UPDATE_ALL.
   */
  public void setFacing(short side) {
    Direction direction = Direction.m_122376_(side);
    Level level = this.m_58904_();

    if(level == null) {
      return;
    }

    BlockState state = this.m_58900_();

    if(state.m_61138_(FluidDistBlock.FACING) && state.m_61143_(FluidDistBlock.FACING) != direction) {
      level.m_7731_(this.m_58899_(), state.m_61124_(FluidDistBlock.FACING, direction), Block.UPDATE_ALL);
      this.m_6596_();
    }
  }

  /**
   * Always removable by wrench at full drop rate. The drop is a fresh distributor item, and the
   * inventory is not stored on it.
   */
  public boolean wrenchCanRemove(Player player) {
    return true;
  }

  public float getWrenchDropRate() {
    return 1.0F;
  }

  public ItemStack getWrenchDrop(Player player) {
    return new ItemStack((ItemLike)IC2Registries.FLUID_DISTRIBUTOR_ITEM.get());
  }

  /**
   * Two-slot storage that marks the block entity through m_6596_ whenever a slot changes.
   */
  protected class DistributorInventory extends ItemStackHandler {
    protected DistributorInventory() {
      super(2);
    }

    /**
     * Only slot 0 accepts items. Cells need an empty tank or a fluid with a mapped cell. Other
     * items need a fluid handler with at least one tank: it must accept the stored fluid in
     * simulation, or, with the tank empty, have free room in tank 0.
     */
    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
      if(slot != 0) {
        return false;
      }

      if(stack.m_150930_(IC2Registries.EMPTY_CELL.get())) {
        return (FluidDistBE.this.fluidTank.isEmpty() || FluidDistBE.getFilledCell(FluidDistBE.this.fluidTank.getFluid().getFluid()) != null);
      }

      ItemStack single = stack.m_41777_();

      single.m_41764_(1);

      IFluidHandlerItem handler = FluidUtil.getFluidHandler(single).resolve().orElse(null);

      if(handler != null && handler.getTanks() > 0) {
        FluidStack contained = handler.getFluidInTank(0);

        if(!FluidDistBE.this.fluidTank.isEmpty()) {
          return (handler.fill(FluidDistBE.this.fluidTank.getFluid().copy(), IFluidHandler.FluidAction.SIMULATE) > 0);
        }

        return (contained.isEmpty() || contained.getAmount() < handler.getTankCapacity(0));
      }

      return false;
    }

    protected void onContentsChanged(int slot) {
      FluidDistBE.this.m_6596_();
    }
  }

  /**
   * Automation view over the inventory that limits which slots can be inserted into and extracted
   * from.
   */
  protected class MachineItemHandler implements IItemHandler {
    public int getSlots() {
      return 2;
    }

    @NotNull
    public ItemStack getStackInSlot(int slot) {
      return FluidDistBE.this.inventory.getStackInSlot(slot);
    }

    @NotNull
    public ItemStack insertItem(int slot, @NotNull ItemStack stack, boolean simulate) {
      // Inserts into any slot but 0 are rejected by returning the stack unchanged.
      return (slot == 0) ? FluidDistBE.this.inventory.insertItem(slot, stack, simulate) : stack;
    }

    @NotNull
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
      // Only the output slot can be emptied by automation.
      return (slot == 1) ? FluidDistBE.this.inventory.extractItem(slot, amount, simulate) : ItemStack.f_41583_;
    }

    public int getSlotLimit(int slot) {
      return FluidDistBE.this.inventory.getSlotLimit(slot);
    }

    public boolean isItemValid(int slot, @NotNull ItemStack stack) {
      return (slot == 0 && FluidDistBE.this.inventory.isItemValid(slot, stack));
    }
  }

  /**
   * Tied to one side, so canFillFrom can judge each fill by the side it comes through. Drains
   * always return empty, so fluid leaves only through the machine's own transfers.
   */
  protected class SidedFluidHandler implements IFluidHandler {
    protected Direction side;

    protected SidedFluidHandler(Direction side) {
      this.side = side;
    }

    public int getTanks() {
      return 1;
    }

    @NotNull
    public FluidStack getFluidInTank(int tank) {
      return (tank == 0) ? FluidDistBE.this.fluidTank.getFluid().copy() : FluidStack.EMPTY;
    }

    public int getTankCapacity(int tank) {
      // Reports the same 1000 as TANK_CAPACITY.
      return (tank == 0) ? 1000 : 0;
    }

    public boolean isFluidValid(int tank, @NotNull FluidStack stack) {
      return (tank == 0 && !stack.isEmpty() && FluidDistBE.this.canFillFrom(this.side, stack.getFluid()));
    }

    /**
     * Empty fluid, or a fluid or side refused by canFillFrom, fills nothing; otherwise the tank
     * decides how much fits.
     */
    public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
      if(resource.isEmpty() || !FluidDistBE.this.canFillFrom(this.side, resource.getFluid())) {
        return 0;
      }

      return FluidDistBE.this.fluidTank.fill(resource, action);
    }

    @NotNull
    public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
      return FluidStack.EMPTY;
    }

    @NotNull
    public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
      return FluidStack.EMPTY;
    }
  }
}
