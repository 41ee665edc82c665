package sviluppatore.ic2.items;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.RegistryObject;

import sviluppatore.ic2.Host;

/** Shared setup of the items tests: a clean player in this group's region (x 70000..79999). */
final class Kit {
    static final int X = 70000;

    static ModLoader host() {
        return Host.get();
    }

    /** Empties the player's inventory, closes menus, leaves creative and puts the player at x, 64, z. */
    static ServerPlayer player(int x, int z) {
        ServerPlayer player = Host.get().player;
        if (player.f_36096_ != player.f_36095_) player.m_6915_();
        var client = Host.get().client;
        if (client != null && client.f_91080_ != null) client.m_91152_(null); // the closed menu's screen goes too
        if (client != null) client.f_91074_.f_36096_ = client.f_91074_.f_36095_;
        player.m_150109_().m_6211_();
        player.m_150109_().f_35977_ = 0;
        player.m_150110_().f_35937_ = false;
        player.m_6034_(x + 0.5, 64, z + 0.5);
        player.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        player.m_146922_(0);
        player.m_146926_(0);
        player.m_6478_(net.minecraft.world.entity.MoverType.SELF, net.minecraft.world.phys.Vec3.f_82478_); // off the ground
        return player;
    }

    /** Puts back what these tests change on the shared player: items, armour, menu, effects, air, hunger, keys. */
    static void tidy() {
        ServerPlayer player = player(X, 0);
        new java.util.ArrayList<>(player.m_21220_()).forEach(e -> player.m_21195_(e.m_19544_()));
        player.m_20301_(300);
        player.f_19789_ = 0;
        player.m_36324_().m_38707_(20, 0);
        sviluppatore.ic2.core.network.IC2Network.sendElectricJetpackKeyState(false, false, false);
        sviluppatore.ic2.core.network.IC2Network.sendNightvisionKeyState(false, false, false);
        sviluppatore.ic2.core.network.IC2Network.sendWrenchAltKeyState(false);
        sviluppatore.ic2.core.network.IC2Network.sendQuantumChestplateKeyState(false, false, false, false);
        if (!player.m_6084_()) throw new IllegalStateException("a test killed the shared player");
    }

    static ItemStack stack(RegistryObject<? extends Item> item) {
        Host.get();
        return new ItemStack(item.get());
    }

    /** A stack of the item holding the given charge. */
    static ItemStack charged(RegistryObject<? extends Item> item, int charge) {
        ItemStack stack = stack(item);
        if (charge > 0) stack.m_41784_().m_128347_("charge", charge);
        return stack;
    }

    static int energy(ItemStack stack) {
        return stack.getCapability(ForgeCapabilities.ENERGY).resolve().map(e -> e.getEnergyStored()).orElse(-1);
    }

    static BlockPos pos(int dx, int y, int z) {
        return new BlockPos(X + dx, y, z);
    }
}
