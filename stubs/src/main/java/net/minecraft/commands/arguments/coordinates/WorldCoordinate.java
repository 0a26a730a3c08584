// Stand-in for net.minecraft.commands.arguments.coordinates.WorldCoordinate (Minecraft): one coordinate, absolute ("12") or relative to the source ("~", "~-3").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class WorldCoordinate {
    public static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE = new SimpleCommandExceptionType(
            new LiteralMessage("Expected a decimal coordinate"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT = new SimpleCommandExceptionType(
            new LiteralMessage("Expected a block position"));

    private final boolean relative;
    private final double value;

    public WorldCoordinate(boolean relative, double value) {
        this.relative = relative;
        this.value = value;
    }

    public double get(double origin) {
        return relative ? value + origin : value;
    }

    public boolean isRelative() {
        return relative;
    }

    /** Reads an integer coordinate, or "~" with an optional decimal offset. */
    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') {
            // In this stub '^' is always refused; in Minecraft a position starting with '^' is
            // read as local coordinates before this method runs, and a '^' met here is a mixing
            // error.
            throw Vec3Errors.ERROR_LOCAL.createWithContext(reader);
        }
        if (!reader.canRead()) {
            throw ERROR_EXPECTED_INT.createWithContext(reader);
        }
        if (reader.peek() == '~') {
            reader.skip();
            double offset = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
            return new WorldCoordinate(true, offset);
        }
        return new WorldCoordinate(false, reader.readInt());
    }

    /** Holds the error for local ("^") coordinates, which need a facing the sources here do not have. */
    static final class Vec3Errors {
        static final SimpleCommandExceptionType ERROR_LOCAL = new SimpleCommandExceptionType(
                new LiteralMessage("Local coordinates (^) are not supported here; use absolute or ~ coordinates"));

        private Vec3Errors() {
        }
    }
}
