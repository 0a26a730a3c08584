// Stand-in for dev.ftb.mods.ftbchunks.api.ClaimResult (FTB Chunks): the outcome of a claim or unclaim.
package dev.ftb.mods.ftbchunks.api;

import net.minecraft.network.chat.Component;

/** Success, one of the {@link StandardProblem}s, or a custom problem with its own message. */
public interface ClaimResult {

    /** Id of the result, e.g. "success", "already_claimed" or "custom_problem". */
    String getResultId();

    boolean isSuccess();

    /** Text for the player. */
    Component getMessage();

    static ClaimResult success() {
        return StandardProblem.SUCCESS;
    }

    static ClaimResult customProblem(String message) {
        return new Custom(message);
    }

    enum StandardProblem implements ClaimResult {
        SUCCESS("success", "Success"),
        NOT_OWNER("not_owner", "You don't own this chunk"),
        NOT_CLAIMED("not_claimed", "This chunk isn't claimed"),
        ALREADY_CLAIMED("already_claimed", "This chunk is already claimed"),
        DIMENSION_FORBIDDEN("dimension_forbidden", "Claiming is not allowed in this dimension"),
        NOT_ENOUGH_POWER("not_enough_power", "Your team can't claim more chunks");

        private final String id;
        private final String message;

        StandardProblem(String id, String message) {
            this.id = id;
            this.message = message;
        }

        @Override public String getResultId() { return id; }
        @Override public boolean isSuccess() { return this == SUCCESS; }
        /**
         * Fixed English text here, where FTB Chunks returns a translatable component keyed by the
         * result id.
         */
        @Override public Component getMessage() { return Component.literal(message); }
    }

    record Custom(String message) implements ClaimResult {
        @Override public String getResultId() { return "custom_problem"; }
        @Override public boolean isSuccess() { return false; }
        @Override public Component getMessage() { return Component.literal(message); }
    }
}
