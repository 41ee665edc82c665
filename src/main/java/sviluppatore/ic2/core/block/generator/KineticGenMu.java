/*
 * Builds the kinetic generator's GUI container: the 36 player inventory slots plus eight synced
 * integers. These carry the generator's energy and its periodic production snapshot, each double
 * split into four 16-bit parts. On the server the values come from createServerData over the live
 * block entity; on the client they land in a SimpleContainerData, and the block entity is found
 * from the position in the open-screen buffer. getEnergy, getProduction and gaugeStorageScaled
 * rebuild the doubles and scale them for drawing.
 */
package sviluppatore.ic2.core.block.generator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.init.IC2Registries;

/**
 * Container for the kinetic generator GUI (eight short-split sync values, no generator item slots).
 */
public class KineticGenMu extends AbstractContainerMenu {
    /**
     * Indices 0..3 hold energy and 4..7 the GUI production; this must match the client holder size
     * and the count createServerData reports.
     */
    private static final int DATA_COUNT = 8;

    protected KineticGenBE generator;
    protected ContainerData data;

    public KineticGenMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        // The holder starts zeroed, so both doubles read 0.0 until the server's first sync.
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public KineticGenMu(int containerId, Inventory playerInventory, KineticGenBE generator) {
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected KineticGenMu(int containerId, Inventory playerInventory, KineticGenBE generator, ContainerData data) {
        super(IC2Registries.KINETIC_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Index col + row * 9 + 9 covers main inventory slots 9..35, which become menu
                // slots 0..26.
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            // Hotbar inventory slots 0..8 become menu slots 27..35.
            this.m_38897_(new Slot(playerInventory, col, 8 + col * 18, 142));
        }

        // Registers the eight values: the server reads them through createServerData, and the
        // client receives them into its holder.
        this.m_38884_(data);
    }

    public double getEnergy() {
        // Rebuilds the energy bits from indices 0..3, low part first; e.g. parts 0, 0, 0 and
        // 0x3FF0 give 1.0.
        return Double.longBitsToDouble(combineLong(data.m_6413_(0), data.m_6413_(1), data.m_6413_(2), data.m_6413_(3)));
    }

    public double getProduction() {
        // Same rebuild from indices 4..7; this carries guiProduction, so it changes only when the
        // generator takes a new sample.
        return Double.longBitsToDouble(combineLong(data.m_6413_(4), data.m_6413_(5), data.m_6413_(6), data.m_6413_(7)));
    }

    public int gaugeStorageScaled(int size) {
        // Linear scale against MAX_STORAGE: 50000 stored at size 24 gives 6.
        return (int) (this.getEnergy() * size / KineticGenBE.MAX_STORAGE);
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu closes once the block entity is removed or sits in a different level from the
        // player.
        if (this.generator.m_58901_() || this.generator.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos blockPos = this.generator.m_58899_();
        // Squared distance to the block centre, so 64.0 allows up to 8 blocks away.
        return player.m_20275_((double) blockPos.m_123341_() + 0.5D,
            (double) blockPos.m_123342_() + 0.5D, (double) blockPos.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // The generator has no item slots; shift-click is a no-op.
        return ItemStack.f_41583_;
    }

    // ===== client-side sync data helpers ===== //

    protected static KineticGenBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        // The block entity at the position the server wrote when opening the screen is cast to the
        // generator type.
        return (KineticGenBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    /**
     * @return long built from four 16-bit parts, least significant part first.
     */
    protected static long combineLong(int little, int medLittle, int medBig, int big) {
        // The mask stops a part's sign bits from filling the upper bits; e.g. parts 0xFFFF, 0, 0
        // and 0 give 0x000000000000FFFF.
        return (little & 0xFFFFL) | ((medLittle & 0xFFFFL) << 16) | ((medBig & 0xFFFFL) << 32) | ((big & 0xFFFFL) << 48);
    }

    protected static ContainerData createServerData(KineticGenBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                long energy = Double.doubleToRawLongBits(generator.getEnergy());
                // Reads the sampled guiProduction, not the per-tick production.
                long production = Double.doubleToRawLongBits(generator.getGuiProduction());
                return switch (index) {
                    // split each double into four individual short values
                    case 0 -> (int) energy & 0xFFFF;
                    // The unsigned shift brings each 16-bit part down; energy 1.0 (bits
                    // 0x3FF0000000000000) sends 0, 0, 0 and 0x3FF0.
                    case 1 -> (int) (energy >>> 16) & 0xFFFF;
                    case 2 -> (int) (energy >>> 32) & 0xFFFF;
                    case 3 -> (int) (energy >>> 48) & 0xFFFF;
                    // GUI production value
                    case 4 -> (int) production & 0xFFFF;
                    // e.g. a production of 2.0 (bits 0x4000000000000000) sends 0, 0, 0 and 0x4000
                    // at indices 4 to 7.
                    case 5 -> (int) (production >>> 16) & 0xFFFF;
                    case 6 -> (int) (production >>> 32) & 0xFFFF;
                    case 7 -> (int) (production >>> 48) & 0xFFFF;
                    // Any index outside 0..7 reports 0.
                    default -> 0;
                };
            }

            // Values come only from the generator; writes from the client side are ignored.
            @Override
            public void m_8050_(int index, int value) {
                // no data from client
            }

            // Reports DATA_COUNT so the container registers eight synced values.
            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}
