// Stand-in for the game's Entity (net.minecraft.world.entity): position, rotation, UUID, riding, removal.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public abstract class Entity {
	private final EntityType<?> type;
	private final Level level;
	private UUID uuid = UUID.randomUUID();
	private double x;
	private double y;
	private double z;
	private float yRot;
	private float xRot;
	private float yHeadRot;
	private float yBodyRot;
	public float yRotO;
	public float xRotO;
	public boolean noPhysics;
	public int tickCount;
	private boolean shiftKeyDown;
	private boolean removed;
	private @Nullable Entity vehicle;
	private final List<Entity> passengers = new ArrayList<>();

	public Entity(EntityType<?> type, Level level) {
		this.type = type;
		this.level = level;
		defineSynchedData(new SynchedEntityData.Builder());
	}

	protected abstract void defineSynchedData(SynchedEntityData.Builder entityData);

	protected abstract void readAdditionalSaveData(ValueInput input);

	protected abstract void addAdditionalSaveData(ValueOutput output);

	public abstract boolean hurtServer(ServerLevel level, DamageSource source, float damage);

	public EntityType<?> getType() {
		return type;
	}

	public Level level() {
		return level;
	}

	public UUID getUUID() {
		return uuid;
	}

	/** Stand-in: the server and client copies of an entity share their UUID. */
	public void setUUID(UUID uuid) {
		this.uuid = uuid;
	}

	public String getPlainTextName() {
		// Gives the registry id of the type, where the game gives the entity's displayed name as
		// plain text.
		return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(type));
	}

	// ---- position and rotation

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public Vec3 position() {
		return new Vec3(x, y, z);
	}

	public Vec3 getEyePosition() {
		return new Vec3(x, y + type.getEyeHeight(), z);
	}

	public BlockPos blockPosition() {
		return BlockPos.containing(x, y, z);
	}

	public AABB getBoundingBox() {
		double w = type.getWidth() / 2;
		return new AABB(x - w, y, z - w, x + w, y + type.getHeight(), z + w);
	}

	public float getYRot() {
		return yRot;
	}

	public void setYRot(float yRot) {
		this.yRot = yRot;
	}

	public float getXRot() {
		return xRot;
	}

	public void setXRot(float xRot) {
		this.xRot = xRot;
	}

	public void setYHeadRot(float yHeadRot) {
		this.yHeadRot = yHeadRot;
	}


	public void setYBodyRot(float yBodyRot) {
		this.yBodyRot = yBodyRot;
	}

	/** The unit vector the entity looks along (pitch xRot, yaw yRot). */
	public Vec3 getViewVector(float partialTicks) {
		// partialTicks is ignored; the game blends the previous and current rotation by it.
		float pitch = xRot * Mth.DEG_TO_RAD;
		float yaw = -yRot * Mth.DEG_TO_RAD;
		float cosYaw = Mth.cos(yaw);
		float sinYaw = Mth.sin(yaw);
		float cosPitch = Mth.cos(pitch);
		return new Vec3(sinYaw * cosPitch, -Mth.sin(pitch), cosYaw * cosPitch);
	}

	public double distanceToSqr(double px, double py, double pz) {
		double dx = x - px;
		double dy = y - py;
		double dz = z - pz;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceToSqr(Vec3 v) {
		return distanceToSqr(v.x, v.y, v.z);
	}

	public boolean isShiftKeyDown() {
		return shiftKeyDown;
	}

	public void setShiftKeyDown(boolean down) {
		shiftKeyDown = down;
	}

	public PushReaction getPistonPushReaction() {
		return PushReaction.NORMAL;
	}

	// ---- ticking and removal

	/** One tick: the tick count, then the passengers are moved onto this vehicle. */
	public void tick() {
		// Here tick itself moves the passengers; in the game the level ticks each passenger, whose
		// riding tick asks the vehicle to position it.
		tickCount++;
		for (Entity p : List.copyOf(passengers)) positionRider(p);
	}

	public void discard() {
		removed = true;
		stopRiding();
		ejectPassengers();
	}

	public boolean isRemoved() {
		return removed;
	}

	// ---- riding

	public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
		// force and sendEvent are ignored and no canRide or canAddPassenger check runs, unlike the
		// game's startRiding.
		if (vehicle == this || vehicle == this.vehicle || vehicle.isRemoved()) return false;
		for (Entity v = vehicle.vehicle; v != null; v = v.vehicle) if (v == this) return false;
		if (this.vehicle != null) stopRiding();
		this.vehicle = vehicle;
		vehicle.passengers.add(this);
		return true;
	}

	/** Leaves the vehicle; a living rider is put where the vehicle says. */
	public void stopRiding() {
		Entity v = vehicle;
		if (v == null) return;
		vehicle = null;
		v.passengers.remove(this);
		if (this instanceof LivingEntity living) {
			Vec3 p = v.getDismountLocationForPassenger(living);
			setPos(p.x, p.y, p.z);
		}
	}

	public void ejectPassengers() {
		for (Entity p : List.copyOf(passengers)) p.stopRiding();
	}

	public @Nullable Entity getVehicle() {
		return vehicle;
	}

	public @Nullable Entity getFirstPassenger() {
		return passengers.isEmpty() ? null : passengers.get(0);
	}

	public List<Entity> getPassengers() {
		return List.copyOf(passengers);
	}

	public boolean hasPassenger(Entity entity) {
		return passengers.contains(entity);
	}

	public final void positionRider(Entity passenger) {
		positionRider(passenger, Entity::setPos);
	}

	protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
		// Puts the passenger at the vehicle's own position; the game adds the passenger's riding
		// offset.
		if (hasPassenger(passenger)) moveFunction.accept(passenger, x, y, z);
	}

	/** The game calls this when a passenger turns its head (mouse look). */
	public void onPassengerTurned(Entity passenger) {
	}

	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		return new Vec3(x, getBoundingBox().maxY, z);
	}

	@FunctionalInterface
	public interface MoveFunction {
		void accept(Entity entity, double x, double y, double z);
	}
}
