// Stand-in for the host, Minecraft: an ordered list of named vertex attributes with their byte offsets.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

public final class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final List<String> names;
    private final int vertexSize;

    private VertexFormat(List<VertexFormatElement> elements, List<String> names, int vertexSize) {
        this.elements = List.copyOf(elements);
        this.names = List.copyOf(names);
        this.vertexSize = vertexSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    public int getVertexSize() {
        return this.vertexSize;
    }

    public List<VertexFormatElement> getElements() {
        return this.elements;
    }

    @Override
    public String toString() {
        return "VertexFormat" + this.names + " (" + this.vertexSize + " bytes)";
    }

    public static final class Builder {
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private final List<String> names = new ArrayList<>();
        private int offset;

        public Builder add(String name, VertexFormatElement element) {
            if (this.elements.contains(element) || this.names.contains(name)) {
                throw new IllegalStateException("Vertex element " + name + " added twice");
            }
            this.elements.add(element);
            this.names.add(name);
            this.offset += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            this.offset += bytes;
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(this.elements, this.names, this.offset);
        }
    }

    /**
     * Only two modes exist in this stub; Minecraft's Mode also has line, strip and fan modes.
     */
    public enum Mode {
        TRIANGLES,
        QUADS
    }

    /**
     * Only INT exists in this stub; Minecraft's IndexType also has SHORT, at 2 bytes.
     */
    public enum IndexType {
        INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }
    }
}
