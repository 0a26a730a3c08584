// Stand-in for net.minecraft.network.chat.ClickEvent (Minecraft): what clicking a piece of chat does (run or suggest a command, open a URL, copy).
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent other && action == other.action && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    public enum Action {
        OPEN_URL("open_url"),
        OPEN_FILE("open_file"),
        RUN_COMMAND("run_command"),
        SUGGEST_COMMAND("suggest_command"),
        CHANGE_PAGE("change_page"),
        COPY_TO_CLIPBOARD("copy_to_clipboard");

        private final String name;

        Action(String name) {
            this.name = name;
        }

        public String getSerializedName() {
            return name;
        }

        /** The action with the serialized name, or null. */
        public static Action byName(String name) {
            // Finds every action by name here, open_file included, whereas Minecraft's chat parser
            // refuses open_file because it is not allowed from a server.
            for (Action a : values()) {
                if (a.name.equals(name)) return a;
            }
            return null;
        }
    }
}
