// Stand-in for net.minecraft.ResourceLocationException (Minecraft): thrown for a namespace or path with characters a resource id may not have.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }

    public ResourceLocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
