// Stand-in for com.mojang.blaze3d.vertex.DefaultVertexFormat (Minecraft): the named vertex layouts render types refer to.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    private DefaultVertexFormat() {}

    /**
     * Each format is built from a name alone, whereas Minecraft's formats list their vertex
     * elements.
     */
    public static final VertexFormat BLOCK = new VertexFormat("block");
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat POSITION = new VertexFormat("position");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal");
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color");
}
