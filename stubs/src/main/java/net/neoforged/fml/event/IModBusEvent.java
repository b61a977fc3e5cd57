// Stand-in for FML (not served here): marker of the events that are posted on the mod bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
