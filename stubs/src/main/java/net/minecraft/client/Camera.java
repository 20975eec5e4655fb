// Stand-in for the host, Minecraft: the camera the level is seen from; placed by the game (or a scene/test) each frame.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    /** Degrees: yaw 0 looks south (+z), 90 west (-x); pitch positive looks down. */
    private float yRot;
    private float xRot;

    public Vec3 position() {
        return position;
    }

    public void setPosition(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /** The direction the camera looks along. */
    private Vector3f forwardVector() {
        double yaw = Math.toRadians(yRot);
        double pitch = Math.toRadians(xRot);
        return new Vector3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch),
                (float) (Math.cos(yaw) * Math.cos(pitch)));
    }

    /** World to view rotation. */
    public Matrix4f viewRotation() {
        Vector3f forward = forwardVector();
        // Looking straight up or down, "up" is the horizontal direction the yaw faces.
        Vector3f up = Math.abs(forward.y) > 0.999F
                ? new Vector3f((float) -Math.sin(Math.toRadians(yRot)), 0, (float) Math.cos(Math.toRadians(yRot)))
                : new Vector3f(0, 1, 0);
        return new Matrix4f().lookAlong(forward, up);
    }
}
