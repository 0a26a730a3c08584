// Stand-in for net.neoforged.fml.event.IModBusEvent (FML): marks events that are posted on a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
