/*
 * Checks the terraformer with a flattening blueprint. The blueprint goes in when the machine is
 * used with it in hand and comes out when it is used with an empty hand. With a full buffer,
 * twenty ticks must raise some cells at the machine's height, and the energy spent must match a
 * cost per attempt that differs for hits and misses.
 */
package sviluppatore.ic2.machines2;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.machine.TerraformerBE;
import sviluppatore.ic2.core.init.IC2Registries;

class TerraformerTest {
    @Test
    void aFlatteningBlueprintRaisesLowColumnsPayingFullOnlyForSuccess() {
        ModLoader host = Kit.reset();
        // The two loops after this lay a 17 by 17 layer, offsets −8 to 8, one block below the
        // machine's height, under the same area the count below checks.
        BlockPos pos = new BlockPos(50330, 64, 0);
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++) host.level.m_7731_(pos.m_7918_(x, -1, z), Blocks.f_50069_.m_49966_(), Block.UPDATE_ALL);
        TerraformerBE terraformer = Host.place(pos, new ItemStack(IC2Registries.TERRAFORMER_ITEM.get()));
        host.player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(IC2Registries.FLAT_TFBP.get()));
        host.useOn(pos, Direction.UP);
        assertEquals(IC2Registries.FLAT_TFBP.get(), terraformer.getBlueprint().m_41720_());
        assertTrue(host.player.m_21205_().m_41619_(), "the blueprint went in");
        // The loop after this offers 512 at a time until receiveEnergy accepts nothing, so before
        // is read from a full buffer.
        IEnergyStorage power = terraformer.getCapability(ForgeCapabilities.ENERGY, Direction.NORTH).resolve().orElseThrow();
        while (power.receiveEnergy(512, false) > 0) ;
        double before = terraformer.getEnergyComponent().getBuffer().getEnergy();
        host.tick(20);
        // Raised cells are counted one level above that layer. The 20 ticks are taken as 20
        // attempts, so 5 raised would mean before − 5·4000 − 15·400 = before − 26000.
        int raised = 0;
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++) if (host.level.m_8055_(pos.m_7918_(x, 0, z)).m_60713_(Blocks.f_50493_)) raised++;
        assertTrue(raised > 0);
        // 4000 EU for each dirt block placed, 400 for each miss.
        assertEquals(before - 4000 * raised - 400 * (20 - raised), terraformer.getEnergyComponent().getBuffer().getEnergy(), 1e-6);

        host.player.m_21008_(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        host.useOn(pos, Direction.UP);
        assertTrue(terraformer.getBlueprint().m_41619_(), "an empty hand takes it out");
        Kit.clear(pos.m_7918_(-8, -1, -8), pos.m_7918_(8, 0, 8));
    }
}
