/*
 * Boots the mod through Host, checks that the macerator block and more than 200 items are
 * registered under the ic2 namespace, then places a macerator and ticks once to see the redstone
 * put in slot 1 turned into stored energy.
 */
package sviluppatore.ic2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.core.block.machine.MaceratorBE;
import sviluppatore.ic2.core.block.machine.MaceratorBlock;
import sviluppatore.ic2.core.init.IC2Registries;

class StartTest {
    @Test
    void bootRegistersContentAndAPlacedMaceratorTicks() {
        ModLoader host = Host.get();
        assertInstanceOf(MaceratorBlock.class, ForgeRegistries.BLOCKS.getValue(new ResourceLocation("ic2", "macerator")));
        // Only registry ids in the ic2 namespace count, so vanilla items and other mods' items
        // never count toward the 200.
        assertTrue(ForgeRegistries.ITEMS.getKeys().stream().filter(id -> id.m_135827_().equals("ic2")).count() > 200);

        MaceratorBE macerator = Host.place(new BlockPos(0, 64, 0), new ItemStack(IC2Registries.MACERATOR_ITEM.get()));
        assertNotNull(macerator);
        // Redstone in the discharge slot is burnt into the buffer by the next tick.
        macerator.getInventory().setStackInSlot(1, new ItemStack(Items.f_42451_));
        // A single tick must be enough: the slot has to be empty and the energy above zero right
        // after it.
        host.tick(1);
        assertTrue(macerator.getInventory().getStackInSlot(1).m_41619_());
        assertTrue(macerator.getEnergy() > 0);
    }
}
