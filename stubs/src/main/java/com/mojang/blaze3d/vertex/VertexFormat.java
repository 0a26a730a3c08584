// Stand-in for com.mojang.blaze3d.vertex.VertexFormat (Minecraft): a named vertex layout and the primitive modes; nothing is uploaded.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    /**
     * Only a name is kept, while Minecraft builds a format from an ordered list of vertex
     * elements.
     */
    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode {
        LINES(2),
        LINE_STRIP(2),
        DEBUG_LINES(2),
        DEBUG_LINE_STRIP(2),
        TRIANGLES(3),
        TRIANGLE_STRIP(3),
        TRIANGLE_FAN(3),
        QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
