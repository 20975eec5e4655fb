// Stand-in for the host, Minecraft: a moving thing in a level with a position, box, velocity and block collisions.
package net.minecraft.world.entity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public abstract class Entity {
    private static final double EPSILON = 1.0E-7;

    private final Level level;
    private final float width;
    private final float height;
    private double x, y, z;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    protected boolean onGround;
    public int tickCount;
    /** Blocks fallen since last on the ground. */
    protected double fallDistance;
    private @Nullable RemovalReason removalReason;

    protected Entity(Level level, float width, float height) {
        this.level = level;
        this.width = width;
        this.height = height;
        setPos(0, 0, 0);
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK
    }

    public Level level() {
        return level;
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

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    /** Moves the entity's bottom centre to the point. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        double r = width / 2.0;
        bb = new AABB(x - r, y, z - r, x + r, y + height, z + r);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void tick() {
        tickCount++;
        if (y < level.getMinY() - 64) {
            // Fell out of the world.
            discard();
        }
    }

    /**
     * Moves by the vector as far as the block collision shapes allow, the y axis first, then x
     * and z; lands (onGround) when the downward move was stopped, and then takes its fall damage.
     */
    public void move(Vec3 movement) {
        AABB box = bb;
        // Only block shapes stop the move here. Minecraft also collides with the world border and
        // with solid entities such as boats and shulkers, and lets entities with a step height
        // climb low ledges.
        List<VoxelShape> shapes = level.getBlockCollisions(this, box.expandTowards(movement.x, movement.y, movement.z));
        List<AABB> boxes = new java.util.ArrayList<>();
        for (VoxelShape shape : shapes) {
            boxes.addAll(shape.toAabbs());
        }
        double dy = movement.y;
        for (AABB b : boxes) dy = clipY(b, box, dy);
        box = box.move(0, dy, 0);
        double dx = movement.x;
        // X is always clipped before z here, while Minecraft clips z first when the z move is the
        // larger, so a corner collision can end in another place.
        for (AABB b : boxes) dx = clipX(b, box, dx);
        box = box.move(dx, 0, 0);
        double dz = movement.z;
        for (AABB b : boxes) dz = clipZ(b, box, dz);
        box = box.move(0, 0, dz);
        setPos((box.minX + box.maxX) / 2.0, box.minY, (box.minZ + box.maxZ) / 2.0);

        boolean verticalCollision = dy != movement.y;
        onGround = verticalCollision && movement.y < 0;
        deltaMovement = new Vec3(dx != movement.x ? 0 : deltaMovement.x, verticalCollision ? 0 : deltaMovement.y,
                dz != movement.z ? 0 : deltaMovement.z);
        if (onGround) {
            if (fallDistance > 0) causeFallDamage(fallDistance);
            fallDistance = 0;
        } else if (dy < 0) {
            fallDistance -= dy;
        }
    }

    private static double clipY(AABB b, AABB e, double d) {
        if (b.maxX <= e.minX + EPSILON || b.minX >= e.maxX - EPSILON || b.maxZ <= e.minZ + EPSILON || b.minZ >= e.maxZ - EPSILON) return d;
        if (d > 0 && b.minY >= e.maxY - EPSILON) return Math.min(d, b.minY - e.maxY);
        if (d < 0 && b.maxY <= e.minY + EPSILON) return Math.max(d, b.maxY - e.minY);
        return d;
    }

    private static double clipX(AABB b, AABB e, double d) {
        if (b.maxY <= e.minY + EPSILON || b.minY >= e.maxY - EPSILON || b.maxZ <= e.minZ + EPSILON || b.minZ >= e.maxZ - EPSILON) return d;
        if (d > 0 && b.minX >= e.maxX - EPSILON) return Math.min(d, b.minX - e.maxX);
        if (d < 0 && b.maxX <= e.minX + EPSILON) return Math.max(d, b.maxX - e.minX);
        return d;
    }

    private static double clipZ(AABB b, AABB e, double d) {
        if (b.maxY <= e.minY + EPSILON || b.minY >= e.maxY - EPSILON || b.maxX <= e.minX + EPSILON || b.minX >= e.maxX - EPSILON) return d;
        if (d > 0 && b.minZ >= e.maxZ - EPSILON) return Math.min(d, b.minZ - e.maxZ);
        if (d < 0 && b.maxZ <= e.minZ + EPSILON) return Math.max(d, b.maxZ - e.minZ);
        return d;
    }

    /** Called on landing with the distance fallen. */
    protected void causeFallDamage(double fallDistance) {
    }

    /**
     * Returns false for any entity that does not override it, while in Minecraft this method is
     * abstract and each kind of entity decides.
     */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isSpectator() {
        return false;
    }
}
