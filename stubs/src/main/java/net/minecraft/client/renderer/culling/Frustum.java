// Stand-in for the host, Minecraft: the camera's view volume; boxes in world coordinates are tested against its planes.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class Frustum {
    private final FrustumIntersection planes;
    private double camX, camY, camZ;

    /** @param modelView the camera's rotation; @param projection its projection. */
    public Frustum(Matrix4fc modelView, Matrix4fc projection) {
        this.planes = new FrustumIntersection(new Matrix4f(projection).mul(modelView));
    }

    /** The camera position the boxes are made relative to. */
    public void prepare(double camX, double camY, double camZ) {
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    public boolean isVisible(AABB box) {
        return planes.testAab((float) (box.minX - camX), (float) (box.minY - camY), (float) (box.minZ - camZ),
                (float) (box.maxX - camX), (float) (box.maxY - camY), (float) (box.maxZ - camZ));
    }
}
