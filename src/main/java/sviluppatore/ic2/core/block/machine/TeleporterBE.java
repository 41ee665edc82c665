/*
 * A teleporter block entity that, on each server tick, moves the nearest weighted entity near it
 * to a stored target teleporter. It pays for the move from energy storages on its six sides. The
 * tick runs only when a level check on its position passes and a target is set. It clears the
 * target if that position no longer holds a teleporter block with a TeleporterBE, and it keeps the
 * block's ACTIVE property in step with the outcome. The cost grows with the entity's weight and
 * the distance, and it is taken evenly from the neighbours through consumeEnergy. The target is
 * saved in and loaded from NBT. The client tick reads ACTIVE to drive particles and an optional
 * static handler.
 */
package sviluppatore.ic2.core.block.machine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

import sviluppatore.ic2.core.block.IEnergyStorage;
import sviluppatore.ic2.core.block.IWrenchable;
import sviluppatore.ic2.core.config.IC2Config;
import sviluppatore.ic2.core.init.IC2Registries;

public class TeleporterBE extends BlockEntity implements IWrenchable {
   private static final String TARGET_SET_TAG = "targetSet";
   private static final String TARGET_X_TAG = "targetX";
   private static final String TARGET_Y_TAG = "targetY";
   private static final String TARGET_Z_TAG = "targetZ";
   private static final DustParticleOptions BLUE_DUST = new DustParticleOptions(new Vector3f(0.0F, 0.0F, 1.0F), 1.0F);
   private static final EquipmentSlot[] ARMOR_SLOTS = new EquipmentSlot[]{EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
   /**
    * This handler is shared by every teleporter; while it is null, clientTick calls nothing.
    */
   @Nullable
   protected static BiConsumer<TeleporterBE, Boolean> clientEventHandler = null;
   protected boolean targetSet;
   protected int targetX;
   protected int targetY;
   protected int targetZ;

   public TeleporterBE(BlockPos pos, BlockState state) {
      super((BlockEntityType)IC2Registries.TELEPORTER_BLOCK_ENTITY.get(), pos, state);
   }

   public static void setClientEventHandler(@Nullable BiConsumer<TeleporterBE, Boolean> handler) {
      clientEventHandler = handler;
   }

   public void serverTick() {
      Level currentLevel = this.m_58904_();
      if (currentLevel instanceof ServerLevel level) {
         // Without a passing check or a target, the block is set inactive and nothing is scanned.
         if (!level.m_276867_(this.f_58858_) || !this.targetSet) {
            this.updateActiveState(false);
            return;
         }

         BlockPos targetPos = new BlockPos(this.targetX, this.targetY, this.targetZ);
         // The target position goes through m_46745_ before its block and block entity are read.
         level.m_46745_(targetPos);
         BlockEntity targetTileEntity = level.m_7702_(targetPos);
         // A target that is no longer a teleporter with a TeleporterBE is dropped, so later ticks
         // stop early at the target check.
         if (!level.m_8055_(targetPos).m_60713_(IC2Registries.TELEPORTER.get()) || !(targetTileEntity instanceof TeleporterBE)) {
            this.clearTarget();
            this.updateActiveState(false);
            return;
         }

         this.updateActiveState(true);
         // The box covers the 3×3 block columns centred on the teleporter, from the block's own y
         // up to y+3.
         AABB aabb = new AABB((double)this.f_58858_.m_123341_() - (double)1.0F, (double)this.f_58858_.m_123342_(), (double)this.f_58858_.m_123343_() - (double)1.0F, (double)this.f_58858_.m_123341_() + (double)2.0F, (double)this.f_58858_.m_123342_() + (double)3.0F, (double)this.f_58858_.m_123343_() + (double)2.0F);
         List<Entity> entityList = level.m_45976_(Entity.class, aabb);
         if (entityList.isEmpty()) {
            return;
         }

         Entity nearest = null;
         double nearestSqDist = Double.MAX_VALUE;
         double px = (double)this.f_58858_.m_123341_();
         double py = (double)this.f_58858_.m_123342_() + (double)1.0F;
         // Distances are measured from the block's lower corner raised one block, not from the
         // block centre.
         double pz = (double)this.f_58858_.m_123343_();

         for(Entity entity : entityList) {
            // Entities that pass the m_20159_ check, or that weigh 0, are never chosen.
            if (!entity.m_20159_() && this.getWeightOf(entity) != 0) {
               double x = px - entity.m_20185_();
               double y = py - entity.m_20186_();
               double z = pz - entity.m_20189_();
               double distSq = x * x + y * y + z * z;
               if (distSq < nearestSqDist) {
                  nearestSqDist = distSq;
                  nearest = entity;
               }
            }
         }

         if (nearest != null) {
            // Only the single nearest entity is moved per tick; others in the box wait for later
            // ticks.
            this.teleport(nearest);
         }
      }

   }

   public void clientTick() {
      Level level = this.m_58904_();
      if (level != null && level.f_46443_) {
         boolean active = this.isActive();
         if (clientEventHandler != null) {
            clientEventHandler.accept(this, active);
         }

         if (active) {
            spawnBlueParticles(level, 2, this.f_58858_);
         }

      }
   }

   public boolean teleport(Entity entity) {
      int diffX = this.f_58858_.m_123341_() - this.targetX;
      int diffY = this.f_58858_.m_123342_() - this.targetY;
      int diffZ = this.f_58858_.m_123343_() - this.targetZ;
      // The squares are summed as long values because a coordinate difference of a few tens of
      // millions would overflow an int when squared.
      long distanceSq = (long)diffX * diffX + (long)diffY * diffY + (long)diffZ * diffZ;
      double distance = Math.sqrt((double)distanceSq);
      int weight = this.getWeightOf(entity);
      if (weight == 0) {
         return false;
      } else {
         // Example: a 1000-weight player sent 90 blocks pays 1000 × 100^0.7 × 5 ≈ 125594 after
         // truncation. A cast from a huge double clamps at Integer.MAX_VALUE.
         int needed = (int)((double)weight * Math.pow(distance + (double)10.0F, 0.7) * (double)5.0F);
         // The full cost must be available before anything is drained, so consumeEnergy is never
         // asked for more than the neighbours hold.
         if (needed > this.getAvailableEnergy()) {
            return false;
         } else {
            this.consumeEnergy(needed);
            double x = (double)this.targetX + (double)0.5F;
            // The entity lands centred on the target block, 1.5 above it, plus a per-type height
            // offset.
            double y = (double)this.targetY + (double)1.5F + getYOffset(entity);
            double z = (double)this.targetZ + (double)0.5F;
            entity.m_6021_(x, y, z);
            Level currentLevel = this.m_58904_();
            if (currentLevel instanceof ServerLevel) {
               ServerLevel world = (ServerLevel)currentLevel;
               if (IC2Config.ALL_SOUNDS.get()) {
                  world.m_5594_((Player)null, this.f_58858_, IC2Registries.TELEPORTER_USE_SOUND.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
                  world.m_5594_((Player)null, new BlockPos(this.targetX, this.targetY, this.targetZ), IC2Registries.TELEPORTER_USE_SOUND.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
               }

               // Because world is typed ServerLevel, these calls use the ServerLevel overload,
               // which sends the particles from the server.
               spawnBlueParticles(world, 20, this.f_58858_);
               spawnBlueParticles(world, 20, new BlockPos(this.targetX, this.targetY, this.targetZ));
            }

            return true;
         }
      }
   }

   // Drains the neighbouring storages evenly, dropping each one once it is empty.
   public void consumeEnergy(int amount) {
      // Empty storages are left out from the start, so each source in the list holds something.
      List<IEnergyStorage> sources = this.getEnergySources(true);

      while(amount > 0 && !sources.isEmpty()) {
         // The ceiling division spreads the rest evenly. Example: 10 over stores holding 100, 2
         // and 100 gives shares of 4. The first pays 4, leaving 6. The second is emptied and
         // removed, leaving 4. The third pays 4, leaving 0.
         int average = (amount + sources.size() - 1) / sources.size();
         Iterator<IEnergyStorage> iterator = sources.iterator();

         while(iterator.hasNext()) {
            IEnergyStorage source = iterator.next();
            if (average > amount) {
               // The share is clamped to what is still owed, so the last sources never take more
               // than needed.
               average = amount;
            }

            int sourceEnergy = source.getStored();
            if (sourceEnergy <= average) {
               amount -= sourceEnergy;
               source.setStored(0);
               // An emptied source leaves the list, so the next pass splits the remainder among
               // fewer sources; the outer loop also ends once the list is empty.
               iterator.remove();
            } else {
               amount -= average;
               source.addEnergy(-average);
            }
         }
      }

   }

   public int getAvailableEnergy() {
      int energy = 0;

      // Empty storages are counted here as well, adding zero.
      for(IEnergyStorage energySource : this.getEnergySources(false)) {
         energy += energySource.getStored();
      }

      return energy;
   }

   public int getWeightOf(Entity entity) {
      boolean countInventory = IC2Config.TELEPORTER_USE_INVENTORY_WEIGHT.get();
      int weight = 0;

      // The weights of the whole chain reached through m_146895_ are added together, so a linked
      // entity adds its own weight.
      for(Entity current = entity; current != null; current = current.m_146895_()) {
         weight += this.getSingleEntityWeight(current, countInventory);
      }

      return weight;
   }

   protected int getSingleEntityWeight(Entity entity, boolean countInventory) {
      int weight = 0;
      if (entity instanceof ItemEntity) {
         ItemEntity input = (ItemEntity)entity;
         ItemStack stack = input.m_32055_();
         weight += getStackWeight(stack);
      } else if (!(entity instanceof Animal) && !(entity instanceof AbstractMinecart) && !(entity instanceof Boat)) {
         if (entity instanceof Player) {
            Player player = (Player)entity;
            weight += 1000;
            if (countInventory) {
               // With inventory weight enabled, each non-empty stack in the player's f_35974_ list
               // adds its own stack weight.
               for(ItemStack inventoryStack : player.m_150109_().f_35974_) {
                  if (!inventoryStack.m_41619_()) {
                     weight += getStackWeight(inventoryStack);
                  }
               }
            }
         } else if (entity instanceof Ghast) {
            weight += 2500;
         } else if (entity instanceof EnderDragon) {
            weight += 10000;
         } else if (entity instanceof PathfinderMob) {
            weight += 500;
         }
      } else {
         weight += 100;
      }

      if (countInventory && entity instanceof LivingEntity) {
         LivingEntity livingEntity = (LivingEntity)entity;
         // Players skip the hand stack here; every living entity, players included, still adds its
         // four armour slots.
         if (!(entity instanceof Player)) {
            ItemStack mainHand = livingEntity.m_21205_();
            if (!mainHand.m_41619_()) {
               weight += getStackWeight(mainHand);
            }
         }

         for(EquipmentSlot slot : ARMOR_SLOTS) {
            ItemStack stack = livingEntity.m_6844_(slot);
            if (!stack.m_41619_()) {
               weight += getStackWeight(stack);
            }
         }
      }

      return weight;
   }

   protected static int getStackWeight(ItemStack stack) {
      // A full stack weighs 100 and smaller stacks weigh in proportion, rounded down; 16 of 64
      // gives 25, and 1 of 64 gives 1.
      return 100 * stack.m_41613_() / stack.m_41741_();
   }

   protected static double getYOffset(Entity entity) {
      if (entity instanceof Player) {
         Player player = (Player)entity;
         // The player offset is -0.3 or 1.12, chosen by the m_5803_ check.
         return player.m_5803_() ? -0.3 : 1.12;
      } else if (entity instanceof ItemEntity) {
         return (double)0.125F;
      } else if (entity instanceof AbstractMinecart) {
         return 0.35;
      } else {
         return entity instanceof Boat ? 0.3 : (double)0.0F;
      }
   }

   protected List<IEnergyStorage> getEnergySources(boolean ignoreEmpty) {
      Level level = this.m_58904_();
      List<IEnergyStorage> sources = new ArrayList<>(6);
      if (level == null) {
         return sources;
      } else {
         for(Direction dir : Direction.values()) {
            BlockEntity tileEntity = level.m_7702_(this.f_58858_.m_121945_(dir));
            if (tileEntity instanceof IEnergyStorage) {
               IEnergyStorage target = (IEnergyStorage)tileEntity;
               // The storage is asked about the face pointing back at this teleporter, the
               // opposite of dir. With ignoreEmpty set, stores holding nothing are skipped.
               if (target.isTeleporterCompatible(dir.m_122424_()) && (!ignoreEmpty || target.getStored() > 0)) {
                  sources.add(target);
               }
            }
         }

         return sources;
      }
   }

   protected static void spawnBlueParticles(Level level, int amount, BlockPos pos) {
      for(int i = 0; i < amount; ++i) {
         // Each loop spawns two puffs, at 1 and 2 blocks up with random offsets of 0 to 1 per
         // axis, so amount 20 yields 40 particles.
         level.m_7106_(BLUE_DUST, (double)pos.m_123341_() + level.f_46441_.m_188501_(), (double)pos.m_123342_() + (double)1.0F + level.f_46441_.m_188501_(), (double)pos.m_123343_() + level.f_46441_.m_188501_(), (double)0.0F, (double)0.0F, (double)0.0F);
         level.m_7106_(BLUE_DUST, (double)pos.m_123341_() + level.f_46441_.m_188501_(), (double)pos.m_123342_() + (double)2.0F + level.f_46441_.m_188501_(), (double)pos.m_123343_() + level.f_46441_.m_188501_(), (double)0.0F, (double)0.0F, (double)0.0F);
      }

   }

   protected static void spawnBlueParticles(ServerLevel level, int amount, BlockPos pos) {
      for(int i = 0; i < amount; ++i) {
         // This overload sends each particle from the server with count 1 and zero spread.
         level.m_8767_(BLUE_DUST, (double)pos.m_123341_() + level.f_46441_.m_188501_(), (double)pos.m_123342_() + (double)1.0F + level.f_46441_.m_188501_(), (double)pos.m_123343_() + level.f_46441_.m_188501_(), 1, (double)0.0F, (double)0.0F, (double)0.0F, (double)0.0F);
         level.m_8767_(BLUE_DUST, (double)pos.m_123341_() + level.f_46441_.m_188501_(), (double)pos.m_123342_() + (double)2.0F + level.f_46441_.m_188501_(), (double)pos.m_123343_() + level.f_46441_.m_188501_(), 1, (double)0.0F, (double)0.0F, (double)0.0F, (double)0.0F);
      }

   }

   public boolean hasTarget() {
      return this.targetSet;
   }

   public int getTargetX() {
      return this.targetX;
   }

   public int getTargetY() {
      return this.targetY;
   }

   public int getTargetZ() {
      return this.targetZ;
   }

   public BlockPos getTargetPos() {
      return new BlockPos(this.targetX, this.targetY, this.targetZ);
   }

   public void setTarget(int x, int y, int z) {
      this.targetSet = true;
      this.targetX = x;
      this.targetY = y;
      this.targetZ = z;
      // Every setTarget call counts as a change, even when the coordinates are the same as before.
      this.targetChanged();
   }

   public void setTarget(BlockPos target) {
      this.setTarget(target.m_123341_(), target.m_123342_(), target.m_123343_());
   }

   public void clearTarget() {
      // Clearing an unset target does nothing, so neighbours are not updated without need.
      if (this.targetSet) {
         this.targetSet = false;
         this.targetChanged();
      }
   }

   protected void targetChanged() {
      // Marks the block entity changed; only on the server side does it also pass the position and
      // the block to m_46717_.
      this.m_6596_();
      Level level = this.m_58904_();
      if (level != null && !level.f_46443_) {
         level.m_46717_(this.f_58858_, this.m_58900_().m_60734_());
      }

   }

   protected boolean isActive() {
      BlockState state = this.m_58900_();
      // A state without the ACTIVE property counts as inactive.
      return state.m_61138_(TeleporterBlock.ACTIVE) && state.m_61143_(TeleporterBlock.ACTIVE);
   }

   protected void updateActiveState(boolean active) {
      Level level = this.m_58904_();
      if (level != null) {
         BlockState state = this.m_58900_();
         // The state is written only when the property exists and differs, so a steady teleporter
         // does not trigger a full block update every tick.
         if (state.m_61138_(TeleporterBlock.ACTIVE) && state.m_61143_(TeleporterBlock.ACTIVE) != active) {
            level.m_7731_(this.f_58858_, state.m_61124_(TeleporterBlock.ACTIVE, active), Block.UPDATE_ALL);
         }

      }
   }

   public void m_142466_(CompoundTag tag) {
      super.m_142466_(tag);
      // Keys missing from the tag read as false or 0, so an old save loads with no target.
      this.targetSet = tag.m_128471_("targetSet");
      this.targetX = tag.m_128451_("targetX");
      this.targetY = tag.m_128451_("targetY");
      this.targetZ = tag.m_128451_("targetZ");
   }

   protected void m_183515_(CompoundTag tag) {
      super.m_183515_(tag);
      tag.m_128379_("targetSet", this.targetSet);
      tag.m_128405_("targetX", this.targetX);
      tag.m_128405_("targetY", this.targetY);
      tag.m_128405_("targetZ", this.targetZ);
   }

   public boolean wrenchCanSetFacing(Player player, int side) {
      return false;
   }

   public short getFacing() {
      BlockState state = this.m_58900_();
      // A state without FACING reports the NORTH index.
      return (short)(state.m_61138_(TeleporterBlock.FACING) ? state.m_61143_(TeleporterBlock.FACING).m_122411_() : Direction.NORTH.m_122411_());
   }

   public void setFacing(short facing) {
      Direction direction = Direction.m_122376_(facing);
      Level level = this.m_58904_();
      // Ignored when the level is missing or the state has no FACING property.
      if (level != null && this.m_58900_().m_61138_(TeleporterBlock.FACING)) {
         level.m_7731_(this.f_58858_, this.m_58900_().m_61124_(TeleporterBlock.FACING, direction), Block.UPDATE_ALL);
      }

   }

   public boolean wrenchCanRemove(Player player) {
      return true;
   }

   public float getWrenchDropRate() {
      return 1.0F;
   }

   @Nullable
   public ItemStack getWrenchDrop(Player player) {
      return new ItemStack((ItemLike)IC2Registries.TELEPORTER_ITEM.get());
   }
}
