// Stand-in for org.joml.Quaternionf (JOML, not on the class path): a rotation quaternion, as far as pose rotations need it.
package org.joml;

public class Quaternionf {
    public float x;
    public float y;
    public float z;
    public float w;

    /** The identity rotation. */
    public Quaternionf() {
        this.w = 1f;
    }

    public Quaternionf(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Quaternionf rotationX(float angle) {
        return set((float) Math.sin(angle * 0.5), 0f, 0f, (float) Math.cos(angle * 0.5));
    }

    public Quaternionf rotationY(float angle) {
        return set(0f, (float) Math.sin(angle * 0.5), 0f, (float) Math.cos(angle * 0.5));
    }

    public Quaternionf rotationZ(float angle) {
        return set(0f, 0f, (float) Math.sin(angle * 0.5), (float) Math.cos(angle * 0.5));
    }

    public Quaternionf set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    @Override
    public String toString() {
        return "(" + x + " " + y + " " + z + " " + w + ")";
    }
}
