// Stand-in for the NeoForge/FML host (mod loader, game server and client): loads the mod the way the game would, then lets a user play it from typed lines.
package host;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.net.NationNet;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.github.manasmods.tensura.event.TensuraEntityEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.lwjgl.glfw.GLFW;

/**
 * The host's part: (1) builds the mod bus, constructs the {@code @Mod} class and fires the
 * mod-bus events, (2) starts a server with its config and data packs, (3) runs typed lines
 * and prints what the mod answers. The mod is loaded once per JVM; servers may be started and
 * stopped again on the same or another run folder.
 */
public final class Launcher {
    private static IEventBus modBus;
    private static ModContainer container;

    public final Dist dist;
    public final Path runDir;
    public MinecraftServer server;
    public Minecraft mc;
    /** The player attached as the local client (CLIENT dist): the first to join. */
    public UUID clientId;
    private final List<String> output = new ArrayList<>();
    private Consumer<String> echo = s -> { };
    private int mouseX, mouseY;

    public Launcher(Dist dist, Path runDir, Set<String> otherMods) {
        this.dist = dist;
        this.runDir = runDir;
        for (String id : otherMods) ModList.get().add(id);
    }

    /** Prints every output line as it comes, besides keeping it. */
    public Launcher echo(Consumer<String> echo) {
        this.echo = echo;
        return this;
    }

    /** Step 1: load the mod (once per JVM). */
    public Launcher load() {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(runDir);
        if (dist == Dist.CLIENT) mc = new Minecraft(runDir.toFile());
        if (modBus != null) return this;
        BuiltInRegistries.bootStrap();
        modBus = BusBuilder.builder().build();
        container = ModList.get().add(TensuraNations.MODID);
        new TensuraNations(modBus, container);
        RegisterEvent.postAll(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new ModifyDefaultComponentsEvent());
        modBus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.create(
                ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("creative_mode_tab")),
                ResourceLocation.withDefaultNamespace("functional_blocks"))));
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent(mc.options));
            modBus.post(new RegisterMenuScreensEvent());
        }
        return this;
    }

    /** Step 2: start a server on the run folder: config, data packs, commands, started event. */
    public Launcher start() {
        load();
        server = new MinecraftServer(runDir);
        server.setDedicatedServer(dist == Dist.DEDICATED_SERVER);
        ServerLifecycleHooks.setCurrentServer(server);
        container.loadConfigs(runDir);
        ServerPlayer.MESSAGE_HOOK = (player, message) -> {
            List<Component> broadcasts = server.getPlayerList().broadcasts;
            if (broadcasts.isEmpty() || broadcasts.get(broadcasts.size() - 1) != message)
                print("[" + player.getScoreboardName() + "] " + message.getString());
        };
        MinecraftServer.CONSOLE_HOOK = message -> print("[server] " + message.getString());
        PacketDistributor.SENT_HOOK = (player, payload) -> {
            if (payload instanceof NationNet.Sync sync) print(syncLine(player, sync.tag()));
        };
        PacketDistributor.client = null;
        clientId = null;
        reload();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                server.getCommands().getSelection()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        return this;
    }

    /** The data-pack reload: tags, loot tables, recipes, advancements and the mod's reload listeners. */
    public void reload() {
        ResourceManager resources = ResourceManager.ofClassPath("data");
        TagKey.clearAll();
        Blocks.bootstrapTags();
        Fluids.bootstrapTags();
        Map<String, ResourceKey<? extends net.minecraft.core.Registry<?>>> registries = Map.of(
                "block", Registries.BLOCK, "item", Registries.ITEM, "entity_type", Registries.ENTITY_TYPE,
                "fluid", Registries.FLUID);
        json(resources, "tags").forEach((id, json) -> {
            String path = id.getPath();
            int slash = path.indexOf('/');
            ResourceKey<? extends net.minecraft.core.Registry<?>> registry = registries.get(path.substring(0, slash));
            if (registry == null) return;
            @SuppressWarnings({"unchecked", "rawtypes"})
            TagKey<?> tag = TagKey.create((ResourceKey) registry,
                    ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path.substring(slash + 1)));
            TagKey.bind(tag);
            for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
                String entry = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
                if (entry.startsWith("#")) {
                    @SuppressWarnings({"unchecked", "rawtypes"})
                    TagKey<?> included = TagKey.create((ResourceKey) registry, ResourceLocation.parse(entry.substring(1)));
                    TagKey.addTag(tag, included);
                } else {
                    TagKey.addMember(tag, ResourceLocation.parse(entry));
                }
            }
        });
        Map<ResourceLocation, LootTable> loot = new HashMap<>();
        json(resources, "loot_table").forEach((id, json) -> loot.put(id, LootTable.fromJson(json)));
        server.reloadableRegistries().setLootTables(loot);
        server.getRecipeManager().apply(json(resources, "recipe"));
        server.getAdvancements().load(json(resources, "advancement"));
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        for (PreparableReloadListener listener : event.getListeners()) listener.reloadNow(resources);
    }

    /** The JSON files of one data folder, by id without the folder and the ".json". */
    private static Map<ResourceLocation, JsonElement> json(ResourceManager resources, String folder) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        resources.listResources(folder, id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            String path = id.getPath().substring(folder.length() + 1, id.getPath().length() - 5);
            try (Reader reader = resource.openAsReader()) {
                out.put(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path), JsonParser.parseReader(reader));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return out;
    }

    // ---- output --------------------------------------------------------------------------------

    private void print(String line) {
        output.add(line);
        echo.accept(line);
    }

    /** The lines printed since the last call. */
    public List<String> drain() {
        List<String> lines = new ArrayList<>(output);
        output.clear();
        return lines;
    }

    private static String syncLine(ServerPlayer player, CompoundTag tag) {
        String kind = tag.contains("kind") ? tag.getString("kind") : "menu";
        List<String> keys = new ArrayList<>(tag.getAllKeys());
        keys.remove("kind");
        String more = keys.size() > 12 ? " ..." : "";
        return "[" + player.getScoreboardName() + " sync] " + kind + " " + keys.subList(0, Math.min(12, keys.size())) + more;
    }

    // ---- lines ---------------------------------------------------------------------------------

    /** Runs one typed line (see the README for the verbs) and returns what it printed. */
    public List<String> run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return drain();
        try {
            if (line.startsWith("@")) {
                int space = line.indexOf(' ');
                String name = space < 0 ? line.substring(1) : line.substring(1, space);
                playerLine(player(name), space < 0 ? "" : line.substring(space + 1).strip());
            } else {
                hostLine(line);
            }
        } catch (RuntimeException e) {
            print("[host] error: " + e);
        }
        if (mc != null) mc.runAllTasks();
        return drain();
    }

    private void hostLine(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "reload" -> { reload(); print("[host] reloaded"); }
            case "save" -> { server.saveEverything(false, true, true); print("[host] saved"); }
            case "stop" -> stop();
            case "op" -> {
                GameProfile profile = profile(w[1]);
                server.getPlayerList().op(profile);
                print("[host] " + w[1] + " is an operator");
            }
            case "spawn" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(w[1]));
                Entity entity = type.create(server.overworld());
                entity.moveTo(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), 0, 0);
                server.overworld().addFreshEntity(entity);
                print("[host] spawned " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " #" + entity.getId()
                        + " at " + entity.blockPosition().toShortString());
            }
            case "kill" -> {
                Entity entity = entity(w[1]);
                entity.kill();
                print("[host] killed #" + entity.getId());
            }
            case "screen" -> screen();
            case "click" -> {
                mouseX = Integer.parseInt(w[1]); mouseY = Integer.parseInt(w[2]);
                if (frame() != null) {
                    mc.screen.mouseClicked(mouseX, mouseY, 0);
                    if (mc.screen != null) mc.screen.mouseReleased(mouseX, mouseY, 0);
                }
                mc.tick();
            }
            case "type" -> {
                String text = line.substring(line.indexOf(' ') + 1);
                text.codePoints().forEach(c -> mc.keyboardHandler.charTyped(0L, c, 0));
                mc.tick();
            }
            case "key" -> {
                int key = keyCode(w[1]);
                mc.keyboardHandler.keyPress(0L, key, 0, GLFW.GLFW_PRESS, 0);
                mc.keyboardHandler.keyPress(0L, key, 0, GLFW.GLFW_RELEASE, 0);
                mc.tick();
            }
            case "scroll" -> {
                mouseX = Integer.parseInt(w[1]); mouseY = Integer.parseInt(w[2]);
                if (frame() != null) mc.screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(w[3]));
                mc.tick();
            }
            case "close" -> { if (mc.screen != null) mc.screen.onClose(); }
            default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }
    }

    private void playerLine(ServerPlayer player, String rest) {
        String[] w = rest.isEmpty() ? new String[] {""} : rest.split("\\s+");
        switch (w[0]) {
            case "" -> { }
            case "place" -> {
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item(w[1])));
                BlockPos at = pos(w, 2);
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at.below()), Direction.UP, at.below(), false);
                player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
            }
            case "use" -> {
                BlockPos at = pos(w, 1);
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
                ItemStack held = player.getMainHandItem();
                InteractionResult result = player.gameMode.useItemOn(player, player.level(), held,
                        InteractionHand.MAIN_HAND, hit);
                if (result == InteractionResult.PASS)
                    player.gameMode.useItem(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND);
            }
            case "break" -> player.gameMode.destroyBlock(pos(w, 1));
            case "give" -> {
                ItemStack stack = new ItemStack(item(w[1]), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                player.getInventory().add(stack);
                print("[host] gave " + w[1] + (stack.isEmpty() ? "" : ", " + stack.getCount() + " did not fit"));
            }
            case "tp" -> player.teleportTo(player.serverLevel(), Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                    Double.parseDouble(w[3]), player.getYRot(), player.getXRot());
            case "sneak" -> player.setShiftKeyDown(w[1].equals("on"));
            case "action" -> PacketDistributor.receiveOnServer(player, new NationNet.Action(w[1],
                    w.length > 2 ? argument(rest, 2) : "", w.length > 3 ? argument(rest, 3) : ""));
            case "quit" -> server.getPlayerList().remove(player);
            case "respawn" -> server.getPlayerList().respawn(player, false);
            case "tame" -> {
                LivingEntity pet = (LivingEntity) entity(w[1]);
                if (pet instanceof TamableAnimal tamable) tamable.tame(player);
                TensuraEntityEvents.POST_TAME_EVENT.invoker().tame(pet, player);
                print("[host] " + player.getScoreboardName() + " tamed #" + pet.getId());
            }
            case "name" -> {
                LivingEntity named = (LivingEntity) entity(w[1]);
                String name = rest.substring(rest.indexOf(w[1]) + w[1].length()).strip();
                Component old = named.getCustomName();
                if (!TensuraEntityEvents.NAMING_EVENT.invoker().naming(named, player, name, InteractionHand.MAIN_HAND,
                        old, named.getType().getDescription().getString()).interruptsFurtherEvaluation()) {
                    named.setCustomName(Component.literal(name));
                    print("[host] #" + named.getId() + " is named " + name);
                }
            }
            default -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
        }
    }

    /** The action's argument n: a word, or a "quoted text" with spaces. */
    private static String argument(String rest, int n) {
        List<String> parts = new ArrayList<>();
        StringBuilder current = null;
        boolean quoted = false;
        for (char c : rest.toCharArray()) {
            if (c == '"') { quoted = !quoted; if (current == null) current = new StringBuilder(); continue; }
            if (Character.isWhitespace(c) && !quoted) {
                if (current != null) parts.add(current.toString());
                current = null;
            } else {
                if (current == null) current = new StringBuilder();
                current.append(c);
            }
        }
        if (current != null) parts.add(current.toString());
        return n < parts.size() ? parts.get(n) : "";
    }

    /** The online player of that name, who joins first when not online. */
    public ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player != null) return player;
        player = new ServerPlayer(server, server.overworld(), profile(name));
        player.moveTo(0.5, 65, 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(player);
        if (dist == Dist.CLIENT && clientId == null) attachClient(player);
        return player;
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** Makes this player the local client: its syncs reach the client handlers, its screens open here. */
    private void attachClient(ServerPlayer player) {
        clientId = player.getUUID();
        ClientLevel level = new ClientLevel(player.level());
        LocalPlayer local = new LocalPlayer(level, player.getGameProfile());
        local.setPos(player.getX(), player.getY(), player.getZ());
        mc.level = level;
        mc.player = local;
        mc.gameMode = new MultiPlayerGameMode(mc);
        mc.setSingleplayerServer(server);
        PacketDistributor.client = new PacketDistributor.Client() {
            @Override
            public ServerPlayer serverPlayer() {
                return server.getPlayerList().getPlayer(clientId);
            }

            @Override
            public net.minecraft.world.entity.player.Player localPlayer() {
                return mc.player;
            }
        };
    }

    private Entity entity(String ref) {
        if (ref.startsWith("@")) return player(ref.substring(1));
        int id = Integer.parseInt(ref.replace("#", ""));
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(id);
            if (entity != null) return entity;
        }
        throw new IllegalArgumentException("no entity #" + id);
    }

    private static Item item(String id) {
        ResourceLocation rl = id.contains(":") ? ResourceLocation.parse(id) : TensuraNations.id(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) rl = ResourceLocation.withDefaultNamespace(id);
        if (!BuiltInRegistries.ITEM.containsKey(rl)) throw new IllegalArgumentException("no item " + id);
        return BuiltInRegistries.ITEM.get(rl);
    }

    private static BlockPos pos(String[] w, int from) {
        return new BlockPos(Integer.parseInt(w[from]), Integer.parseInt(w[from + 1]), Integer.parseInt(w[from + 2]));
    }

    private static int keyCode(String name) {
        return switch (name.toLowerCase()) {
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            default -> {
                if (name.length() == 1 && Character.isLetterOrDigit(name.charAt(0)))
                    yield Character.toUpperCase(name.charAt(0));
                throw new IllegalArgumentException("unknown key " + name);
            }
        };
    }

    // ---- time, client screen, stop -------------------------------------------------------------

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tick();
            if (mc != null) {
                ServerPlayer player = clientId == null ? null : server.getPlayerList().getPlayer(clientId);
                if (player != null && mc.player != null) mc.player.setPos(player.getX(), player.getY(), player.getZ());
                mc.tick();
            }
        }
    }

    /** One frame of the open screen with the mouse where it was last put (screens lay out their hit areas as they draw). */
    private GuiGraphics frame() {
        if (mc == null || mc.screen == null) return null;
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        mc.screen.render(g, mouseX, mouseY, 0f);
        return g;
    }

    /** Prints what the open screen draws: each string with its position. */
    private void screen() {
        GuiGraphics g = frame();
        if (g == null) {
            print("[screen] none");
            return;
        }
        print("[screen] " + mc.screen.getClass().getSimpleName() + " " + mc.screen.width + "x" + mc.screen.height);
        for (GuiGraphics.DrawnText text : g.drawn) print("  " + text);
    }

    public void stop() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.stopServer();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        if (mc != null) mc.setScreen(null);
        ServerLifecycleHooks.setCurrentServer(null);
        print("[host] stopped");
    }

    /**
     * Options: {@code --dedicated} (no client), {@code --mods id,id} (outside mods present:
     * ftbchunks, ftbteams, ftbranks, lightmanscurrency, waystones, jei, w2w2), {@code --run DIR}
     * (default run); then an optional script file, else standard input.
     */
    public static void main(String[] args) throws IOException {
        Dist dist = Dist.CLIENT;
        Set<String> mods = new LinkedHashSet<>();
        Path run = Path.of("run");
        Path script = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dedicated" -> dist = Dist.DEDICATED_SERVER;
                case "--mods" -> mods.addAll(Arrays.asList(args[++i].split(",")));
                case "--run" -> run = Path.of(args[++i]);
                default -> script = Path.of(args[i]);
            }
        }
        Launcher launcher = new Launcher(dist, run, mods).echo(System.out::println).start();
        try (BufferedReader in = script != null ? Files.newBufferedReader(script)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (launcher.server.isRunning() && (line = in.readLine()) != null) {
                if (script != null && !line.isBlank() && !line.startsWith("#")) System.out.println("> " + line);
                launcher.run(line);
            }
        }
        if (launcher.server.isRunning()) launcher.stop();
    }
}
