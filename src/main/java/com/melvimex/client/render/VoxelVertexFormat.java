/*
 * Registers four custom vertex elements and assembles the terrain vertex layout from them, then
 * checks its byte size once when the class loads.
 */
package com.melvimex.client.render;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;

public final class VoxelVertexFormat {
	/** projection normal as signed normalized bytes */
	public static final VertexFormatElement PROJ_NORMAL = VertexFormatElement
		.register(VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.BYTE, true, 4);

	/** four material-table indices */
	public static final VertexFormatElement MATERIALS = VertexFormatElement
		.register(VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.USHORT, false, 4);

	/** material blend weights */
	public static final VertexFormatElement WEIGHTS = VertexFormatElement
		.register(VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.UBYTE, true, 4);

	/** crease and wear bytes plus the octahedral shading normal */
	public static final VertexFormatElement MASKS = VertexFormatElement
		.register(VertexFormatElement.findNextId(), 0, VertexFormatElement.Type.UBYTE, true, 4);

	public static final VertexFormat FORMAT = VertexFormat.builder()
		.add("Position", VertexFormatElement.POSITION)
		.add("Color", VertexFormatElement.COLOR)
		.add("UV2", VertexFormatElement.UV2)
		.add("ProjNormal", VoxelVertexFormat.PROJ_NORMAL)
		.add("Materials", VoxelVertexFormat.MATERIALS)
		.add("Weights", VoxelVertexFormat.WEIGHTS)
		.add("Masks", VoxelVertexFormat.MASKS)
		.build();

	/**
	 * The size is 12 position + 4 color + 4 UV2 + 4 projection normal + 8 material indices + 4
	 * weights + 4 masks = 40 bytes. MeshBuilder.vertex uses it to decide when to grow its buffer.
	 */
	public static final int SIZE = 40;

	static {
		// A layout change that alters the byte count fails class initialization here, instead of
		// letting the format disagree with what mesh writers emit.
		if (FORMAT.getVertexSize() != SIZE) {
			throw new IllegalStateException("Voxel vertex is " + FORMAT.getVertexSize() + " bytes, expected " + SIZE);
		}
	}

	private VoxelVertexFormat() {
	}
}
