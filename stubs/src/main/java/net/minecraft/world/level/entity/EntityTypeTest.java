// Stand-in for net.minecraft.world.level.entity.EntityTypeTest (Minecraft): picks entities of one kind (an entity type or a class) out of a base type.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    /** A test that takes the instances of the class. */
    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> type) {
        return new EntityTypeTest<>() {
            @Override
            public T tryCast(B value) {
                return type.isInstance(value) ? type.cast(value) : null;
            }

            @Override
            public Class<? extends B> getBaseClass() {
                return type;
            }
        };
    }

    /** The value as T when it is one, else null. */
    T tryCast(B value);

    Class<? extends B> getBaseClass();
}
