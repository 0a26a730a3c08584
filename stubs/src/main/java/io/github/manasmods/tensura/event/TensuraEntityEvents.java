// Stand-in for io.github.manasmods.tensura.event.TensuraEntityEvents (Tensura): Architectury events Tensura fires when mobs are tamed or named.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Tensura's entity events. Whoever tames or names a mob fires them through
 * {@code EVENT.invoker()}; the result events stop at the first listener that interrupts.
 */
public final class TensuraEntityEvents {
    private TensuraEntityEvents() {}

    /** After a mob was tamed by {@code owner}. */
    public static final Event<PostTame> POST_TAME_EVENT = EventFactory.createLoop(PostTame.class);

    /** Before {@code entity} gets a name; an interrupt-false result cancels the naming. */
    public static final Event<Naming> NAMING_EVENT = EventFactory.createEventResult(Naming.class);

    /** Before {@code entity} is force-tamed; an interrupt-false result cancels it. */
    public static final Event<ForceTame> FORCE_TAME_EVENT = EventFactory.createEventResult(ForceTame.class);

    @FunctionalInterface
    public interface PostTame {
        void tame(LivingEntity entity, Player owner);
    }

    @FunctionalInterface
    public interface Naming {
        /**
         * @param entity   the mob being named
         * @param namer    who names it (null if nobody)
         * @param name     the new name
         * @param hand     the hand holding the naming item
         * @param oldName  the mob's name before, or null
         * @param typeName the mob's type name
         */
        EventResult naming(LivingEntity entity, LivingEntity namer, String name, InteractionHand hand,
                           Component oldName, String typeName);
    }

    @FunctionalInterface
    public interface ForceTame {
        /**
         * @param entity   the mob being tamed
         * @param tamer    who tames it
         * @param interact true when tamed by interacting with it
         */
        EventResult forceTame(LivingEntity entity, LivingEntity tamer, boolean interact);
    }
}
