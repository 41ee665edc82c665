/*
 * Server and client menu for the wind generator. The server side wraps a live WindKineticBE, and
 * the client side rebuilds the same layout from a position read off the network buffer. Both paths
 * end in the protected constructor, which adds 36 player slots first and one machine slot at index
 * 36, then registers six int data entries. On the server those entries are computed from the
 * generator on each read. On the client they fill a SimpleContainerData that the getters read back
 * by index. Shift-click moves stacks only between the player range and the machine slot.
 */
package sviluppatore.ic2.core.block.kineticgenerator;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

import sviluppatore.ic2.core.init.IC2Registries;

/**
 * CN：风力发电机容器菜单。
 * EN：Menu for the IC2 wind kinetic generator.
 *
 * 职责：
 * - 同步风力发电机的数据：产量(kU/t)、转子状态、障碍物、最小风速、超负荷等。
 *
 * 技术重点：
 * - 因为 ContainerData 只能传递整型，所以布尔值全部转换成 0/1。
 */
public class WindKineticMu extends AbstractContainerMenu {
    /**
     * Menu indices 0..35 belong to the player, so the machine slot begins right after them.
     */
    private static final int PLAYER_SLOT_COUNT = 36;

    private static final int MACHINE_SLOT_START = PLAYER_SLOT_COUNT;

    /**
     * 36 player slots plus one machine slot. Quick-move rejects any index at or above this.
     */
    private static final int MENU_SLOT_COUNT = 37;

    /**
     * Must match the cases served by createServerData, since the client allocates exactly this
     * many entries.
     */
    private static final int DATA_COUNT = 6;

    protected WindKineticBE generator;

    protected ContainerData data;

    /**
     * CN：客户端构造函数，由网络数据还原 BlockEntity。
     */
    public WindKineticMu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, readGenerator(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    /**
     * CN：服务器构造函数，直接引用当前 BlockEntity。
     */
    public WindKineticMu(int containerId, Inventory playerInventory, WindKineticBE generator) {
        this(containerId, playerInventory, generator, createServerData(generator));
    }

    protected WindKineticMu(int containerId, Inventory playerInventory, WindKineticBE generator, ContainerData data) {
        super(IC2Registries.WIND_KINETIC_GENERATOR_MENU.get(), containerId);
        this.generator = generator;
        this.data = data;

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu indices 0..26 map to player inventory slots 9..35. For example, row 2,
                // column 8 gives inventory slot 35, drawn at x=152, y=120.
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            // Hotbar slots 0..8 follow as menu indices 27..35 on their own row at y=142.
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }

        // Added after all player slots, so it becomes menu index 36, which is MACHINE_SLOT_START.
        this.m_38897_(new SlotItemHandler(generator.getInventory(), 0, 80, 26));

        this.m_38884_(data);
    }

    /**
     * CN：读取当前 kU 输出。
     * EN：Gets the current kU/t output.
     */
    public int getOutput() {
        return this.data.m_6413_(0);
    }

    /**
     * CN：读取转子耐久百分比。
     * EN：Gets the rotor durability percentage.
     */
    public int getRotorHealth() {
        return this.data.m_6413_(1);
    }

    /**
     * CN：判断是否装有转子。
     * EN：True when a rotor is installed.
     */
    public boolean hasRotor() {
        return this.data.m_6413_(2) != 0;
    }

    /**
     * CN：读取转子空间障碍数量。
     */
    public int getRotorSpaceObstructions() {
        // Always 0 while no rotor is installed, because the server side only calls checkSpace when
        // hasRotor is true.
        return this.data.m_6413_(3);
    }

    /**
     * CN：风速是否达到最小工作风速。
     */
    public boolean hasMinimumWindStrength() {
        return this.data.m_6413_(4) != 0;
    }

    /**
     * CN：是否过载。
     */
    public boolean isOverloaded() {
        return this.data.m_6413_(5) != 0;
    }

    @Override
    public boolean m_6875_(Player player) {
        // The menu stays valid only while the generator does not report m_58901_ and sits in the
        // player's level. Range is then measured to the block centre, offset by 0.5 on each axis,
        // with a limit of 64.0 on m_20275_.
        if (this.generator.m_58901_() || this.generator.m_58904_() != player.m_9236_()) {
            return false;
        }
        BlockPos pos = this.generator.m_58899_();
        return player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D;
    }

    /**
     * CN：Shift 点击处理。只允许转子在机器槽和玩家背包之间转移，其余物品阻断。
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Indices outside the 37 slots of this menu move nothing.
        if (index < 0 || index >= MENU_SLOT_COUNT) {
            return ItemStack.f_41583_;
        }

        Slot source = this.f_38839_.get(index);
        // Nothing moves unless the slot passes both m_6657_ and m_8010_ for this player.
        if (!source.m_6657_() || !source.m_8010_(player)) {
            return ItemStack.f_41583_;
        }

        ItemStack sourceStack = source.m_7993_();
        // The copy keeps the count from before the move, for the comparison below.
        ItemStack result = sourceStack.m_41777_();
        if (index < MACHINE_SLOT_START) {
            // From the player range, the generator inventory's slot 0 must first accept the stack.
            // The stack must then fit into the single index 36, or nothing moves.
            if (!this.generator.getInventory().isItemValid(0, sourceStack)
                    || !this.m_38903_(sourceStack, MACHINE_SLOT_START, MACHINE_SLOT_START + 1, false)) {
                return ItemStack.f_41583_;
            }
        } else if (!this.m_38903_(sourceStack, 0, MACHINE_SLOT_START, true)) {
            return ItemStack.f_41583_;
        }

        if (sourceStack.m_41619_()) {
            source.m_5852_(ItemStack.f_41583_);
        } else {
            source.m_6654_();
        }

        // Equal counts mean nothing moved, so f_41583_ is returned. Otherwise the slot is notified
        // through m_142406_ and the pre-move copy is returned.
        if (sourceStack.m_41613_() == result.m_41613_()) {
            return ItemStack.f_41583_;
        }
        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static WindKineticBE readGenerator(Inventory playerInventory, FriendlyByteBuf buffer) {
        // The position must hold a WindKineticBE in the player's level, or the cast fails.
        BlockPos pos = buffer.m_130135_();
        return (WindKineticBE) playerInventory.f_35978_.m_9236_().m_7702_(pos);
    }

    protected static ContainerData createServerData(WindKineticBE generator) {
        return new ContainerData() {
            @Override
            public int m_6413_(int index) {
                // Booleans are encoded as 1 or 0, and each value is read from the generator at the
                // moment of the call.
                return switch (index) {
                    case 0 -> generator.getKuOutput();
                    case 1 -> generator.getRotorHealthPercent();
                    case 2 -> generator.hasRotor() ? 1 : 0;
                    case 3 -> generator.hasRotor() ? generator.checkSpace(generator.getRotorDiameter(), true) : 0;
                    case 4 -> generator.hasMinimumWindStrength() ? 1 : 0;
                    case 5 -> generator.isOverloaded() ? 1 : 0;
                    default -> 0;
                };
            }

            // Each value is recomputed from the generator on read, so incoming writes are dropped.
            @Override
            public void m_8050_(int index, int value) {
            }

            @Override
            public int m_6499_() {
                return DATA_COUNT;
            }
        };
    }
}
