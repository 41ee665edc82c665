/*
 * Builds the 39-slot menu for a handheld crop analyzer: its input, output and discharge slots at
 * menu indices 0–2, then 27 main-inventory slots and 9 hotbar slots. The constructors chain the
 * same way as in the containment menu and end with a CropnalyzerHand whose uid was written onto
 * the held stack. Each call to the m_38946_ override first runs the analyzer's serverTick when
 * synchronization succeeds. The transfer override sends player stacks to the input or discharge
 * slot by what each accepts, and returns analyzer stacks to the player range.
 */
package sviluppatore.ic2.core.item.tool;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import sviluppatore.ic2.core.init.IC2Registries;
import sviluppatore.ic2.core.item.HandheldInv;

public class CropnalyzerMu extends HandheldInv<CropnalyzerHand> {

    public static final int CROPNALYZER_SLOT_COUNT = CropnalyzerHand.SIZE;
    public static final int PLAYER_INVENTORY_SLOT_COUNT = 27;
    public static final int HOTBAR_SLOT_COUNT = 9;
    public static final int PLAYER_SLOT_START = CROPNALYZER_SLOT_COUNT;
    /**
     * 3 + 27 + 9 = 39, so player slots span menu indices 3 to 38.
     */
    public static final int PLAYER_SLOT_END = PLAYER_SLOT_START + PLAYER_INVENTORY_SLOT_COUNT + HOTBAR_SLOT_COUNT;

    public CropnalyzerMu(int containerId, Inventory playerInventory, FriendlyByteBuf data) {
        // Arguments are evaluated left to right, so the buffer must hold the source slot before
        // the uid.
        this(containerId, playerInventory, readSourceInventorySlot(data), readUid(data));
    }

    public CropnalyzerMu(int containerId, Inventory playerInventory, int sourceInventorySlot) {
        this(containerId, playerInventory, sourceInventorySlot, readUid(playerInventory, sourceInventorySlot));
    }

    public CropnalyzerMu(int containerId, Inventory playerInventory, int sourceInventorySlot, int uid) {
        this(containerId, playerInventory, createCropnalyzer(playerInventory, sourceInventorySlot, uid), sourceInventorySlot);
    }

    public CropnalyzerMu(int containerId, Inventory playerInventory, CropnalyzerHand cropnalyzer, int sourceInventorySlot) {
        super(IC2Registries.CROPNALYZER_MENU.get(), containerId, playerInventory, cropnalyzer, sourceInventorySlot);

        // The input and discharge slots pass their placement check to CropnalyzerHand.m_7013_, so
        // the menu and the inventory apply one rule.
        this.m_38897_(new Slot(cropnalyzer, CropnalyzerHand.INPUT_SLOT, 8, 7) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return cropnalyzer.m_7013_(CropnalyzerHand.INPUT_SLOT, stack);
            }
        });
        // The output takes nothing placed through the menu, and the analyzer fills it through
        // processInputSeed.
        this.m_38897_(new Slot(cropnalyzer, CropnalyzerHand.OUTPUT_SLOT, 41, 7) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }
        });
        this.m_38897_(new Slot(cropnalyzer, CropnalyzerHand.DISCHARGE_SLOT, 152, 7) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return cropnalyzer.m_7013_(CropnalyzerHand.DISCHARGE_SLOT, stack);
            }
        });

        for (int row = 0; row < 3; row++)
            for (int column = 0; column < 9; column++) {
                int inventorySlot = column + row * 9 + 9;
                // Main rows sit at y 141, 159 and 177, with the hotbar below at y 199.
                this.m_38897_(new Slot(playerInventory, inventorySlot, 8 + column * 18, 141 + row * 18));
            }

        for (int column = 0; column < 9; column++)
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 199));
    }

    public CropnalyzerHand getCropnalyzer() {
        return this.getHandHeldInventory();
    }

    @Override
    public void m_38946_() {
        // The tick runs before the inherited m_38946_, so its slot changes are already in place
        // when that step runs.
        if (this.synchronizeContainerStack())
            this.getCropnalyzer().serverTick();
        super.m_38946_();
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        CropnalyzerHand cropnalyzer = this.getCropnalyzer();
        if (cropnalyzer.isInvalidated() || !this.synchronizeContainerStack() || index < 0 || index >= this.f_38839_.size())
            return ItemStack.f_41583_;

        Slot source = this.f_38839_.get(index);
        if (!source.m_6657_() || !source.m_8010_(player))
            return ItemStack.f_41583_;

        ItemStack sourceStack = source.m_7993_();
        ItemStack result = sourceStack.m_41777_();
        // Analyzer slots 0–2, including the output, go to player range 3–39 with the reverse flag
        // true.
        if (index < CROPNALYZER_SLOT_COUNT) {
            if (!this.m_38903_(sourceStack, PLAYER_SLOT_START, PLAYER_SLOT_END, true))
                return ItemStack.f_41583_;
        } else if (cropnalyzer.m_7013_(CropnalyzerHand.INPUT_SLOT, sourceStack)) {
            if (!this.m_38903_(sourceStack, CropnalyzerHand.INPUT_SLOT, CropnalyzerHand.INPUT_SLOT + 1, false))
                return ItemStack.f_41583_;
        } else if (cropnalyzer.m_7013_(CropnalyzerHand.DISCHARGE_SLOT, sourceStack)) {
            if (!this.m_38903_(sourceStack, CropnalyzerHand.DISCHARGE_SLOT, CropnalyzerHand.DISCHARGE_SLOT + 1, false))
                return ItemStack.f_41583_;
        } else
            return ItemStack.f_41583_;

        if (sourceStack.m_41619_())
            source.m_5852_(ItemStack.f_41583_);
        else
            source.m_6654_();

        // Equal counts mean nothing moved, so the empty stack is returned.
        if (sourceStack.m_41613_() == result.m_41613_())
            return ItemStack.f_41583_;

        source.m_142406_(player, sourceStack);
        return result;
    }

    protected static CropnalyzerHand createCropnalyzer(Inventory playerInventory, int sourceInventorySlot, int uid) {
        int slot = validateSourceInventorySlot(playerInventory, sourceInventorySlot);
        ItemStack stack = playerInventory.m_8020_(slot);
        Cropnalyzer cropnalyzerItem = getCropnalyzerItem(stack);
        // The uid is written onto the held stack before the inventory is built from it, and the
        // cast in getCropnalyzerItem throws if the stack holds a different item.
        cropnalyzerItem.setUid(stack, uid);
        return cropnalyzerItem.getInventory(playerInventory.f_35978_, stack);
    }

    protected static int readSourceInventorySlot(FriendlyByteBuf data) {
        return data.m_130242_();
    }

    protected static int readUid(FriendlyByteBuf data) {
        return data.readInt();
    }

    protected static int readUid(Inventory playerInventory, int sourceInventorySlot) {
        int slot = validateSourceInventorySlot(playerInventory, sourceInventorySlot);
        ItemStack stack = playerInventory.m_8020_(slot);
        return getCropnalyzerItem(stack).getUid(stack);
    }

    protected static Cropnalyzer getCropnalyzerItem(ItemStack stack) {
        return (Cropnalyzer) stack.m_41720_();
    }
}
