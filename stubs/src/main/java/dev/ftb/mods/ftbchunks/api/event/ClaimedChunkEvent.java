// Stand-in for dev.ftb.mods.ftbchunks.api.event.ClaimedChunkEvent (FTB Chunks): events fired before a chunk is claimed or unclaimed.
package dev.ftb.mods.ftbchunks.api.event;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.ftb.mods.ftbchunks.api.ClaimResult;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import net.minecraft.commands.CommandSourceStack;

/**
 * Fired by the chunk team data before it changes a claim. A listener returning an interrupt-false
 * result refuses, and its object is the {@link ClaimResult} handed back.
 */
public interface ClaimedChunkEvent {

    Event<Before> BEFORE_CLAIM = EventFactory.createCompoundEventResult(Before.class);

    Event<Before> BEFORE_UNCLAIM = EventFactory.createCompoundEventResult(Before.class);

    @FunctionalInterface
    interface Before {
        CompoundEventResult<ClaimResult> before(CommandSourceStack source, ClaimedChunk chunk);
    }
}
