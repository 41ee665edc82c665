/*
 * Checks upgrade modules in machines. A pump takes overclocker, transformer and energy storage
 * modules by shift-click, which change its operation length, energy use, sink tier and capacity,
 * and it refuses augmentation. Ejector and pulling modules move fluid out of the pump into a
 * neighbour's tank and pull empty cells in from a buffer. A redstone inverter makes a mass
 * fabricator refuse energy until it is removed.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.ItemBufferBE;
import sviluppatore.ic2.core.block.machine.MassFabBE;
import sviluppatore.ic2.core.block.machine.PumpBE;
import sviluppatore.ic2.core.block.machine.PumpBlock;
import sviluppatore.ic2.core.block.machine.SteamGenBE;
import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.Upgrade;
import sviluppatore.ic2.core.upgrade.MachineUpgrade;
import sviluppatore.ic2.core.upgrade.UpgradeMu;
import sviluppatore.ic2.core.upgrade.UpgradeRegistry;

class UpgradeTest {
    /**
     * Makes a module stack of one variant and sets its count, as upgrade(Upgrade.OVERCLOCKER, 2)
     * does for the two overclockers below.
     */
    static ItemStack upgrade(int variant, int count) {
        ItemStack stack = IC2Registries.UPGRADE_MODULE.get().createStack(variant);
        stack.m_41764_(count);
        return stack;
    }

    @Test
    void upgradesShiftClickedIntoAPumpChangeItsRatesAndTheInfoListsWhatFits() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50130, 64, 0);
        PumpBE pump = Host.place(pos, new ItemStack(IC2Registries.PUMP_ITEM.get()));
        // The 20 ticks checked here are the base the overclockers scale: 20 × 0.75² = 11.25,
        // expected as 11.
        assertEquals(20, pump.getOperationLength());
        var inventory = host.player.m_150109_();
        inventory.m_6836_(9, upgrade(Upgrade.OVERCLOCKER, 2));
        inventory.m_6836_(10, upgrade(Upgrade.TRANSFORMER, 1));
        inventory.m_6836_(11, upgrade(Upgrade.ENERGY_STORAGE, 1));
        inventory.m_6836_(12, upgrade(Upgrade.AUGMENTATION, 1));
        host.useOn(pos, Direction.UP);
        // Quick-moves menu slots 0 to 3 once each. The checks below expect three of the four
        // stacks to land in the pump and augmentation to stay behind.
        for (int slot = 0; slot < 4; slot++) host.click(slot, 0, ClickType.QUICK_MOVE);
        // 20·0.75² ticks, 1·1.5² EU/t rounded, tier 2 + 1, 20 + 10000 + one operation of storage.
        assertEquals(11, pump.getOperationLength());
        assertEquals(2, pump.getEnergyConsume());
        assertEquals(3, pump.getEnergyComponent().getSinkTier());
        // The last term is one operation of storage: 2 EU per tick over the 11-tick operation is
        // 22.
        assertEquals(20 + 10_000 + 22, pump.getConfiguredEnergyCapacity());
        assertEquals(Upgrade.AUGMENTATION, ((Upgrade) inventory.m_8020_(12).m_41720_()).getVariant(inventory.m_8020_(12)), "a pump is not augmentable");
        assertTrue(pump.getUpgradeSlot().getStackInSlot(3).m_41619_());

        // The client's menu names its host; the info lists the registered upgrades that fit it.
        UpgradeMu shown = (UpgradeMu) host.client.f_91074_.f_36096_;
        List<Integer> listed = new ArrayList<>();
        for (ItemStack s : UpgradeRegistry.getUpgrades())
            if (((MachineUpgrade) s.m_41720_()).supports(s, shown.getUpgradeHost().getUpgradableProperties())) listed.add(((Upgrade) s.m_41720_()).getVariant(s));
        // Augmentation and redstone inverter are absent from the expected list, so the pump's
        // properties must not match either of them.
        assertEquals(List.of(Upgrade.OVERCLOCKER, Upgrade.TRANSFORMER, Upgrade.ENERGY_STORAGE, Upgrade.EJECTOR, Upgrade.PULLING), listed);
    }

    @Test
    void ejectorAndPullingMoveFluidOutOfAPumpAndCellsIntoIt() {
        ModLoader host = Kit.reset();
        BlockPos pos = new BlockPos(50140, 64, 0);
        PumpBE pump = Host.place(pos, new ItemStack(IC2Registries.PUMP_ITEM.get()));
        Direction front = host.level.m_8055_(pos).m_61143_(PumpBlock.FACING);
        host.level.m_7731_(pos.m_121945_(front), Blocks.f_49990_.m_49966_(), Block.UPDATE_ALL);
        // Uses EAST when the pump faces along Z and NORTH otherwise, so neither neighbour takes
        // the cell in front of the pump, which holds the block it pumps.
        Direction side = front.m_122434_() == Direction.Axis.Z ? Direction.EAST : Direction.NORTH;
        SteamGenBE tank = Host.place(pos.m_121945_(side), new ItemStack(IC2Registries.STEAM_GENERATOR_ITEM.get()));
        ItemBufferBE cells = Host.place(pos.m_121945_(side.m_122424_()), new ItemStack(IC2Registries.ITEM_BUFFER_ITEM.get()));
        cells.getRightContent().setStackInSlot(0, new ItemStack(IC2Registries.EMPTY_CELL.get(), 3));
        pump.getInventory().setStackInSlot(PumpBE.DISCHARGE_SLOT, new ItemStack(Items.f_42451_));
        pump.getUpgradeSlot().setStackInSlot(0, upgrade(Upgrade.EJECTOR, 1));
        // With no overclocker the operation is 20 ticks, so 22 ticks allow one run to finish and
        // its output to be handled.
        host.tick(22);
        // The bucket went on to the neighbour's tank instead of into a cell.
        assertEquals(1000, tank.getWaterTank().getFluidAmount());
        assertEquals(0, pump.getFluidTank().getFluidAmount());
        assertTrue(pump.getInventory().getStackInSlot(PumpBE.CONTAINER_SLOT).m_41619_());
        pump.getUpgradeSlot().setStackInSlot(1, upgrade(Upgrade.PULLING, 1));
        // One tick after the pulling module goes in, all three empty cells are expected to have
        // left the buffer for CONTAINER_SLOT.
        host.tick(1);
        assertEquals(3, pump.getInventory().getStackInSlot(PumpBE.CONTAINER_SLOT).m_41613_());
        assertTrue(cells.getRightContent().getStackInSlot(0).m_41619_());
    }

    @Test
    void aRedstoneInverterMakesAnUnpoweredMassFabricatorRefuseEnergy() {
        Kit.reset();
        MassFabBE fab = Host.place(new BlockPos(50145, 64, 0), new ItemStack(IC2Registries.MASS_FABRICATOR_ITEM.get()));
        IEnergyStorage input = fab.getCapability(ForgeCapabilities.ENERGY, Direction.UP).resolve().orElseThrow();
        assertFalse(fab.getUpgradeSlot().isItemValid(0, upgrade(Upgrade.OVERCLOCKER, 1)), "nothing to speed up");
        fab.getUpgradeSlot().setStackInSlot(0, upgrade(Upgrade.REDSTONE_INVERTER, 1));
        // With the inverter fitted and no signal placed nearby, none of the 100 is accepted.
        // Clearing the slot then lets all 100 in, which shows the module alone causes the refusal.
        assertEquals(0, input.receiveEnergy(100, false));
        fab.getUpgradeSlot().setStackInSlot(0, ItemStack.f_41583_);
        assertEquals(100, input.receiveEnergy(100, false));
    }
}
