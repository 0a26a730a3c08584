// Stand-in for com.mojang.blaze3d.vertex.PoseStack (Minecraft): a real stack of affine transforms (translate, scale, rotate).
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.addLast(new Pose());
    }

    public void pushPose() {
        stack.addLast(stack.getLast().copy());
    }

    public void popPose() {
        if (stack.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        stack.removeLast();
    }

    /** The pose on top of the stack. */
    public Pose last() {
        return stack.getLast();
    }

    /** True when only the base pose is left. */
    public boolean clear() {
        return stack.size() == 1;
    }

    public void setIdentity() {
        stack.getLast().setIdentity();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        stack.getLast().multiply(new float[] {
                1, 0, 0, x,
                0, 1, 0, y,
                0, 0, 1, z,
                0, 0, 0, 1});
    }

    public void scale(float x, float y, float z) {
        stack.getLast().multiply(new float[] {
                x, 0, 0, 0,
                0, y, 0, 0,
                0, 0, z, 0,
                0, 0, 0, 1});
    }

    public void mulPose(Quaternionf q) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        stack.getLast().multiply(new float[] {
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w), 0,
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w), 0,
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y), 0,
                0, 0, 0, 1});
    }

    /** One entry of the stack: a 4x4 affine matrix, row-major. */
    public static final class Pose {
        /**
         * Only a position matrix is kept; Minecraft's Pose also carries a normal matrix, which
         * scale and mulPose update as well.
         */
        private final float[] m = new float[16];

        Pose() {
            setIdentity();
        }

        void setIdentity() {
            for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1 : 0;
        }

        Pose copy() {
            Pose p = new Pose();
            System.arraycopy(m, 0, p.m, 0, 16);
            return p;
        }

        /** this = this * other. */
        void multiply(float[] o) {
            float[] r = new float[16];
            for (int row = 0; row < 4; row++)
                for (int col = 0; col < 4; col++) {
                    float s = 0;
                    for (int k = 0; k < 4; k++) s += m[row * 4 + k] * o[k * 4 + col];
                    r[row * 4 + col] = s;
                }
            System.arraycopy(r, 0, m, 0, 16);
        }

        /** The point (x, y, z) mapped through this pose. */
        public float[] transform(float x, float y, float z) {
            return new float[] {
                    m[0] * x + m[1] * y + m[2] * z + m[3],
                    m[4] * x + m[5] * y + m[6] * z + m[7],
                    m[8] * x + m[9] * y + m[10] * z + m[11]};
        }

        /** How much this pose stretches lengths along X, as seen on screen. */
        public float scaleX() {
            return (float) Math.sqrt(m[0] * m[0] + m[4] * m[4]);
        }

        /** How much this pose stretches lengths along Y, as seen on screen. */
        public float scaleY() {
            return (float) Math.sqrt(m[1] * m[1] + m[5] * m[5]);
        }
    }
}
