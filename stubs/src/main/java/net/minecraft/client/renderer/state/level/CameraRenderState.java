// Stand-in for the host, Minecraft: the camera as drawn this frame: position, rotation, the fog it is in, culling.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    /** World to view rotation (no translation: geometry is drawn relative to {@link #pos}). */
    public Matrix4f viewRotationMatrix = new Matrix4f();
    public FogType fogType = FogType.NONE;
    public Frustum cullFrustum = new Frustum(new Matrix4f(), new Matrix4f());
}
