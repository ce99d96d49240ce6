/*
 * Provides an invisible rideable seat for ChairBlock blocks. create places it inside a chair, and
 * the server tick removes it if it is not live, if its block is no longer a ChairBlock, or if it
 * sits empty after its first ticks. While it is ridden, both positionRider and onPassengerTurned
 * call clampRotation. getDismountLocationForPassenger sets the rider down behind the seat when
 * there is room.
 */
package dev.jalsatro.entity;

import dev.jalsatro.JalsatroBlocks;
import dev.jalsatro.block.ChairBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Oturulabilir koltuk:
 * - pozisyon bloğun merkezi, +0.35 Y, sırta doğru biraz geriye kaydırılmış;
 * - oturucunun bakış yönü koltuğun yönüne göre sınırlanır;
 * - kalkınca entity ölür; blok kırıldıysa da kendini temizler.
 */
public class SeatEntity extends Entity {
    /** Oturma yüksekliği. */
    public static final double SEAT_Y = 0.35;
    /** Oturucunun sırta doğru geriye kaydırılma miktarı. */
    public static final double BACK_OFFSET = 0.26;

    /**
     * Only create sets this flag. Save data reads and writes nothing, so an entity built any other
     * way, including one loaded back from a save, has live false and is discarded on its first
     * server tick.
     */
    private boolean live;

    public SeatEntity(EntityType<? extends SeatEntity> type, Level level) {
        super(type, level);
        // noPhysics makes movement skip block collision, so the seat can rest inside the chair's
        // own block.
        this.noPhysics = true;
    }

    public static SeatEntity create(Level level, BlockPos chair, Direction facing) {
        SeatEntity e = new SeatEntity(JalsatroBlocks.SEAT, level);
        e.live = true;
        // Hafif geri kaydır: oturucu sırta yaslansın
        e.setPos(chair.getX() + 0.5 - facing.getStepX() * BACK_OFFSET,
                chair.getY() + SEAT_Y,
                chair.getZ() + 0.5 - facing.getStepZ() * BACK_OFFSET);
        // Worked example for the offset above: NORTH has stepX 0 and stepZ -1, so the seat lands
        // at x+0.5, y+0.35, z+0.76, which is still inside the chair's block. yRotO is copied so
        // the first frame does not interpolate from yaw 0.
        e.setYRot(facing.toYRot());
        e.yRotO = e.getYRot();
        return e;
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server decides removal.
        if (level().isClientSide()) return;
        BlockState st = level().getBlockState(blockPosition());
        if (!live || !(st.getBlock() instanceof ChairBlock)) {
            ejectPassengers();
            discard();
            return;
        }
        // Koltuk boşaldıysa temizle
        if (getPassengers().isEmpty() && tickCount > 2) discard();
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        super.positionRider(passenger, moveFunction);
        clampRotation(passenger);
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
        clampRotation(passenger);
    }

    /** Oturucunun bakış yönünü koltuğun yönüne göre ±110° içinde tut. */
    private void clampRotation(Entity passenger) {
        // Body yaw always follows the seat. For example, with seat yaw 0 and rider yaw 150, the
        // delta 150 clamps to 110, so 40 is subtracted from both yRot and yRotO and the rider
        // turns without an interpolated jump. A rider at 370 wraps to 10 and is left unchanged.
        passenger.setYBodyRot(getYRot());
        float maxTurn = 110;
        float deltaWrapped =
                Mth.wrapDegrees(passenger.getYRot() - getYRot());
        float clamped = Mth.clamp(deltaWrapped, -maxTurn, maxTurn);
        passenger.yRotO += clamped - deltaWrapped;
        passenger.setYRot(passenger.getYRot() + clamped - deltaWrapped);
        passenger.setYHeadRot(passenger.getYRot());
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // Kalkınca koltuğun arkasına bırak; orası doluysa varsayılan konum
        Direction facing = Direction.fromYRot(getYRot());
        // The rider goes to the block opposite the seat's facing only if that block and the one
        // above it both have empty collision shapes. They are placed at that block's centre on its
        // floor.
        BlockPos back = blockPosition().relative(facing.getOpposite());
        if (level().getBlockState(back).getCollisionShape(level(), back).isEmpty()
                && level().getBlockState(back.above()).getCollisionShape(level(), back.above()).isEmpty()) {
            return new Vec3(back.getX() + 0.5, back.getY(), back.getZ() + 0.5);
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    /**
     * Nothing is synced or saved, so the seat's state exists only in memory.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        return false; // kırılmaz — blok kırılınca tick()'te temizleniyor
    }

    @Override
    public PushReaction getPistonPushReaction() {
        return PushReaction.IGNORE;
    }

}
