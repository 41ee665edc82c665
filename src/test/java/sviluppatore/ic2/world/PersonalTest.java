/*
 * Tests the owner-bound blocks: the personal safe, the Trade-O-Mat and the Energy-O-Mat. The first
 * player to use one of these blocks becomes its owner; a stranger gets PASS and no menu, and a
 * profile added through the player list's m_11253_ may open any safe. A safe offers no item
 * handler to a neighbour owned by someone else or by nobody. The Trade-O-Mat takes its offer from
 * its owner's neighbouring safe, and both machines put payments there, traced with exact counts.
 * stranger, use and safe build the fixed-profile stranger, the direct block use and a freshly
 * placed, unowned safe.
 */
package sviluppatore.ic2.world;

import static org.junit.jupiter.api.Assertions.*;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.ModLoader;
import org.junit.jupiter.api.Test;

import sviluppatore.ic2.Host;
import sviluppatore.ic2.core.block.personal.EnergyOMatBE;
import sviluppatore.ic2.core.block.personal.PersonalSafeBE;
import sviluppatore.ic2.core.block.personal.PersonalSafeMu;
import sviluppatore.ic2.core.block.personal.TradeOMatBE;
import sviluppatore.ic2.core.init.IC2Registries;

class PersonalTest {
    static ServerPlayer stranger() {
        ModLoader host = Host.get();
        // nameUUIDFromBytes on a fixed one-byte array gives the same UUID on every call. Separate
        // stranger() calls therefore carry equal profiles, which lets ownership comparisons
        // against a later stranger() hold.
        return new ServerPlayer(host.server, host.level, new GameProfile(UUID.nameUUIDFromBytes(new byte[] {7}), "Stranger"));
    }

    /** The player right-clicks the block at pos; the block's use result. */
    static InteractionResult use(ServerPlayer player, BlockPos pos) {
        // Calls the block's use method directly instead of host.useOn, so any ServerPlayer can
        // act, not only host.player. The hit is at the block's centre on the UP face.
        var state = player.m_9236_().m_8055_(pos);
        return state.m_60734_().m_6227_(state, player.m_9236_(), pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5), Direction.UP, pos, false));
    }

    static PersonalSafeBE safe(BlockPos pos) {
        // Resetting both before and after placing leaves the safe unowned until somebody uses it,
        // as the last test checks with a null owner.
        ReactorTest.reset();
        PersonalSafeBE safe = Host.place(pos, new ItemStack(IC2Registries.PERSONAL_SAFE_ITEM.get()));
        ReactorTest.reset();
        return safe;
    }

    @Test
    void safeBelongsToItsFirstUserAndKeepsStrangersOut() {
        BlockPos pos = new BlockPos(60100, 64, 0);
        PersonalSafeBE safe = safe(pos);
        ModLoader host = Host.get();
        // Five resin in inventory slot 9 are quick-moved by the click into safe slot 0.
        host.player.m_150109_().m_6836_(9, new ItemStack(IC2Registries.RESIN.get(), 5));
        host.useOn(pos, Direction.NORTH);
        assertInstanceOf(PersonalSafeMu.class, host.player.f_36096_);
        host.click(0, 0, ClickType.QUICK_MOVE);
        assertEquals(5, safe.getContent().getStackInSlot(0).m_41613_());
        // The owner's first use of the safe makes host.player its owner.
        assertEquals(host.player.m_36316_(), safe.getOwner());

        ServerPlayer stranger = stranger();
        assertEquals(InteractionResult.PASS, use(stranger, pos));
        assertFalse(stranger.f_36096_ instanceof PersonalSafeMu);
        assertFalse(safe.permitsAccess(stranger.m_36316_()));
        // A hopper under the safe asks its bottom face and gets nothing, nor does a stranger's Trade-O-Mat beside it.
        assertFalse(safe.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.DOWN).isPresent());
        Host.place(pos.m_122024_(), new ItemStack(IC2Registries.TRADE_O_MAT_ITEM.get()));
        // The stranger's use claims the Trade-O-Mat, so the safe's west neighbour belongs to
        // another player.
        use(stranger, pos.m_122024_());
        assertFalse(safe.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.WEST).isPresent());
        // An operator may open any safe.
        // Owner and contents are saved with the block.
        PersonalSafeBE loaded = new PersonalSafeBE(pos, safe.m_58900_());
        loaded.m_142466_(safe.m_187482_());
        assertEquals(host.player.m_36316_(), loaded.getOwner());
        assertEquals(5, loaded.getContent().getStackInSlot(0).m_41613_());
        GameProfile op = new GameProfile(UUID.nameUUIDFromBytes(new byte[] {8}), "Op");
        host.server.m_6846_().m_11253_(op);
        assertTrue(safe.permitsAccess(op));
        ReactorTest.reset();
    }

    @Test
    void anOperatorsSafeOffersNoItemsToAStrangersMachineNorClaimsAnUnownedOne() {
        BlockPos pos = new BlockPos(60140, 64, 0);
        PersonalSafeBE safe = safe(pos);
        ModLoader host = Host.get();
        ServerPlayer op = new ServerPlayer(host.server, host.level, new GameProfile(UUID.nameUUIDFromBytes(new byte[] {8}), "Op"));
        host.server.m_6846_().m_11253_(op.m_36316_());
        // The operator's use of the still unowned safe makes the operator its owner.
        use(op, pos);
        assertEquals(op.m_36316_(), safe.getOwner());
        TradeOMatBE foreign = Host.place(pos.m_122024_(), new ItemStack(IC2Registries.TRADE_O_MAT_ITEM.get()));
        use(stranger(), pos.m_122024_());
        assertEquals(stranger().m_36316_(), foreign.getOwner());
        assertFalse(safe.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.WEST).isPresent());
        // The east Trade-O-Mat is never used, so its owner stays null. The safe still offers
        // nothing on that side.
        TradeOMatBE unowned = Host.place(pos.m_122029_(), new ItemStack(IC2Registries.TRADE_O_MAT_ITEM.get()));
        assertFalse(safe.getCapability(ForgeCapabilities.ITEM_HANDLER, Direction.EAST).isPresent());
        assertNull(unowned.getOwner());
        ReactorTest.reset();
    }

    @Test
    void tradeOMatSellsStockOfTheOwnersSafeToAStranger() {
        BlockPos pos = new BlockPos(60110, 64, 0);
        PersonalSafeBE safe = safe(pos.m_122029_());
        ModLoader host = Host.get();
        // host.player claims the safe first, so the Trade-O-Mat it claims next has the same owner
        // and can draw from the safe.
        host.useOn(pos.m_122029_(), Direction.NORTH);
        safe.getContent().setStackInSlot(0, new ItemStack(IC2Registries.RUBBER.get(), 5));
        ReactorTest.reset();
        TradeOMatBE trader = Host.place(pos, new ItemStack(IC2Registries.TRADE_O_MAT_ITEM.get()));
        ReactorTest.reset();
        host.useOn(pos, Direction.NORTH);
        assertEquals(host.player.m_36316_(), trader.getOwner());
        trader.getInventory().setStackInSlot(TradeOMatBE.DEMAND_SLOT, new ItemStack(IC2Registries.RESIN.get(), 1));
        // The price is 1 resin for 2 rubber, and the safe holds 5 rubber.
        trader.getInventory().setStackInSlot(TradeOMatBE.OFFER_SLOT, new ItemStack(IC2Registries.RUBBER.get(), 2));
        ReactorTest.reset();

        ServerPlayer stranger = stranger();
        use(stranger, pos);
        // Not the owner: demand and offer are read-only, the input slot takes the payment.
        var menu = stranger.f_36096_;
        stranger.m_150109_().m_6836_(0, new ItemStack(IC2Registries.RESIN.get(), 3));
        // The quick-move click on menu slot 27 must move all 3 resin from the stranger's inventory
        // into INPUT_SLOT.
        menu.m_150399_(27, 0, ClickType.QUICK_MOVE, stranger);
        assertEquals(3, trader.getInventory().getStackInSlot(TradeOMatBE.INPUT_SLOT).m_41613_());
        host.tick(1);
        // Two trades run on two ticks; the third is refused since only 1 rubber is left.
        host.tick(2);
        // Trace: 5 rubber less 2 per trade gives 4 in OUTPUT_SLOT and leaves 1 in the safe. Each
        // trade takes 1 resin, so 2 resin sit in safe slot 1 and 1 remains in INPUT_SLOT.
        assertEquals(4, trader.getInventory().getStackInSlot(TradeOMatBE.OUTPUT_SLOT).m_41613_());
        assertEquals(1, safe.getContent().getStackInSlot(0).m_41613_());
        assertEquals(2, safe.getContent().getStackInSlot(1).m_41613_());
        assertEquals(1, trader.getInventory().getStackInSlot(TradeOMatBE.INPUT_SLOT).m_41613_());
        assertEquals(2, trader.getTotalTradeCount());
    }

    @Test
    void energyOMatChargesABatteryForAPayment() {
        BlockPos pos = new BlockPos(60120, 64, 0);
        PersonalSafeBE safe = safe(pos.m_122029_());
        ModLoader host = Host.get();
        host.useOn(pos.m_122029_(), Direction.NORTH);
        ReactorTest.reset();
        var rtg = (sviluppatore.ic2.core.block.generator.RTGenBE) Host.place(pos.m_122024_(), new ItemStack(IC2Registries.RT_GENERATOR_ITEM.get()));
        // The generator placed west of the seller gets RTG pellets in slots 1 through 6 and is the
        // energy source for the charge.
        for (int slot = 1; slot <= 6; slot++) rtg.getInventory().setStackInSlot(slot, new ItemStack(IC2Registries.RTG_PELLET.get()));
        ReactorTest.reset();
        EnergyOMatBE seller = Host.place(pos, new ItemStack(IC2Registries.ENERGY_O_MAT.get().m_5456_()));
        ReactorTest.reset();
        host.useOn(pos, Direction.NORTH);
        // The owner presses menu button 7 twice, after which the offer reads 200.
        host.player.f_36096_.m_6366_(host.player, 7);
        host.player.f_36096_.m_6366_(host.player, 7);
        assertEquals(200, seller.getEuOffer());
        seller.getInventory().setStackInSlot(EnergyOMatBE.DEMAND_SLOT, new ItemStack(IC2Registries.RESIN.get(), 1));
        ReactorTest.reset();

        ServerPlayer stranger = stranger();
        use(stranger, pos);
        // The same button pressed by a stranger leaves the offer unchanged at 200.
        stranger.f_36096_.m_6366_(stranger, 7);
        assertEquals(200, seller.getEuOffer());
        seller.getInventory().setStackInSlot(EnergyOMatBE.INPUT_SLOT, new ItemStack(IC2Registries.RESIN.get(), 1));
        ItemStack battery = new ItemStack(IC2Registries.RE_BATTERY_DISCHARGED.get());
        seller.getInventory().setStackInSlot(EnergyOMatBE.CHARGE_SLOT, battery);
        // The loop ticks at least once, then continues while getPaidFor() is above 0, capped at
        // 1000 ticks.
        for (int i = 0; i < 1000 && (i == 0 || seller.getPaidFor() > 0); i++) host.tick(1);
        assertEquals(1, safe.getContent().getStackInSlot(0).m_41613_());
        ItemStack charged = seller.getInventory().getStackInSlot(EnergyOMatBE.CHARGE_SLOT);
        // The 1 resin paid ends up in the safe, and the battery holds 200, matching the offer.
        assertEquals(200, charged.getCapability(ForgeCapabilities.ENERGY).resolve().get().getEnergyStored());
        assertEquals(0, seller.getPaidFor());
    }

    @Test
    void tradeOMatWaitsForAWholeOfferUnlessAnAdminMakesItInfinite() {
        BlockPos pos = new BlockPos(60130, 64, 0);
        PersonalSafeBE safe = safe(pos.m_122029_());
        ModLoader host = Host.get();
        host.useOn(pos.m_122029_(), Direction.NORTH);
        safe.getContent().setStackInSlot(0, new ItemStack(IC2Registries.RUBBER.get(), 1));
        ReactorTest.reset();
        TradeOMatBE trader = Host.place(pos, new ItemStack(IC2Registries.TRADE_O_MAT_ITEM.get()));
        ReactorTest.reset();
        host.useOn(pos, Direction.NORTH);
        ReactorTest.reset();
        trader.getInventory().setStackInSlot(TradeOMatBE.DEMAND_SLOT, new ItemStack(IC2Registries.RESIN.get(), 1));
        trader.getInventory().setStackInSlot(TradeOMatBE.OFFER_SLOT, new ItemStack(IC2Registries.RUBBER.get(), 2));
        // The safe has 1 rubber but the offer needs 2, so 2 ticks with 2 resin in INPUT_SLOT leave
        // the output empty and the rubber in place.
        trader.getInventory().setStackInSlot(TradeOMatBE.INPUT_SLOT, new ItemStack(IC2Registries.RESIN.get(), 2));
        host.tick(2);
        assertTrue(trader.getInventory().getStackInSlot(TradeOMatBE.OUTPUT_SLOT).m_41619_());
        assertEquals(1, safe.getContent().getStackInSlot(0).m_41613_());

        ServerPlayer admin = new ServerPlayer(host.server, host.level, new GameProfile(UUID.nameUUIDFromBytes(new byte[] {9}), "Admin"));
        // A stranger who is not listed as an operator cannot switch infinite mode on.
        trader.toggleInfinite(stranger());
        assertFalse(trader.isInfinite());
        host.server.m_6846_().m_11253_(admin.m_36316_());
        // Once its profile is listed, the admin's toggle turns infinite on. One tick then
        // completes a trade of 2 rubber while the safe keeps its 1, and getStock reports -1.
        trader.toggleInfinite(admin);
        host.tick(1);
        assertEquals(2, trader.getInventory().getStackInSlot(TradeOMatBE.OUTPUT_SLOT).m_41613_());
        assertEquals(1, safe.getContent().getStackInSlot(0).m_41613_(), "infinite stock leaves the safe alone");
        assertEquals(-1, trader.getStock());
    }

    @Test
    void aSafePlacedBesideAStockedTradeOMatStaysFreeForItsUser() {
        BlockPos pos = new BlockPos(60150, 64, 0);
        ModLoader host = Host.get();
        ReactorTest.reset();
        TradeOMatBE trader = Host.place(pos, new ItemStack(IC2Registries.TRADE_O_MAT_ITEM.get()));
        ReactorTest.reset();
        host.useOn(pos, Direction.NORTH);
        trader.getInventory().setStackInSlot(TradeOMatBE.OFFER_SLOT, new ItemStack(IC2Registries.RUBBER.get(), 2));
        ReactorTest.reset();
        PersonalSafeBE safe = safe(pos.m_122029_());
        // 65 ticks beside a stocked Trade-O-Mat must not give the new safe an owner. The
        // stranger's first use claims it.
        host.tick(65);
        assertNull(safe.getOwner());
        ServerPlayer stranger = stranger();
        use(stranger, pos.m_122029_());
        assertEquals(stranger.m_36316_(), safe.getOwner());
    }
}
