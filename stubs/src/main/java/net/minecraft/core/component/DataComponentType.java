// Stand-in for net.minecraft.core.component.DataComponentType (Minecraft): the key of one kind of item data component (its value type is T).
package net.minecraft.core.component;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public interface DataComponentType<T> {
    /** The codec sending the value over the network, or null when the value is not sent. */
    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    class Builder<T> {
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            this.streamCodec = codec;
            return this;
        }

        public DataComponentType<T> build() {
            // This stub builds a type even when no stream codec was given, and streamCodec() then
            // returns null; Minecraft instead derives a stream codec from the type's codec and
            // fails at build when neither is set.
            return new Simple<>(streamCodec);
        }
    }

    /** The plain component type; identity is the key, its id comes from the registry. */
    class Simple<T> implements DataComponentType<T> {
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        Simple(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
        }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
            return streamCodec;
        }

        @Override
        public String toString() {
            return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
        }
    }
}
