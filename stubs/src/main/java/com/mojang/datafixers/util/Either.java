// Stand-in for com.mojang.datafixers.util.Either (DataFixerUpper): a value that is either a left or a right, as Waystones' API returns.
package com.mojang.datafixers.util;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/** Exactly one of {@link #left()} and {@link #right()} is present. */
public final class Either<L, R> {
    private final L left;
    private final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value);
    }

    public Optional<L> left() {
        return Optional.ofNullable(left);
    }

    public Optional<R> right() {
        return Optional.ofNullable(right);
    }

    public <T> T map(Function<? super L, ? extends T> onLeft, Function<? super R, ? extends T> onRight) {
        // Picks the side by null, so Either.left(null) runs onRight with null, where
        // DataFixerUpper's Left always runs onLeft.
        return left != null ? onLeft.apply(left) : onRight.apply(right);
    }

    public Either<L, R> ifLeft(Consumer<? super L> action) {
        if (left != null) action.accept(left);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> action) {
        if (right != null) action.accept(right);
        return this;
    }

    @Override
    public String toString() {
        return left != null ? "Left[" + left + "]" : "Right[" + right + "]";
    }
}
