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
import net.minecraft.client.gui.screens.MenuScreens;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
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
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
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
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockState;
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
    /** What the mod's JEI plugin registered (client with jei loaded), else null. */
    public mezz.jei.library.JeiRecorder jei;
    private final List<String> output = new ArrayList<>();
    /** The web store, Discord webhook and Discord bot stand-ins, once {@link #web()} started them. */
    public host.web.StoreServer store;
    public host.web.WebhookServer webhook;
    public host.web.BotServer bot;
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

    /** Loads the mod (once per JVM). */
    public Launcher load() {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(runDir);
        if (dist == Dist.CLIENT) mc = new Minecraft(runDir.toFile());
        if (modBus != null) return this;
        BuiltInRegistries.bootStrap();
        modBus = BusBuilder.builder().build();
        container = ModList.get().add(TensuraNations.MODID);
        new TensuraNations(modBus, container);
        NeoForge.EVENT_BUS.addListener(io.github.manasmods.tensura.command.TensuraEditCommand::register);
        // No common or client setup events are posted, unlike FML's loading, so listeners for them
        // never run.
        RegisterEvent.postAll(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new ModifyDefaultComponentsEvent());
        // This fires for one tab only, the vanilla functional blocks tab; the game fires it for
        // every creative tab as each tab's contents are built.
        modBus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.create(
                ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("creative_mode_tab")),
                ResourceLocation.withDefaultNamespace("functional_blocks"))));
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent(mc.options));
            modBus.post(new RegisterMenuScreensEvent());
        }
        return this;
    }

    /** Starts the web stand-ins on 127.0.0.1; {@link #start()} points the config file at them. */
    public Launcher web() {
        try {
            store = new host.web.StoreServer();
            webhook = new host.web.WebhookServer();
            bot = new host.web.BotServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** Stops the web stand-ins. */
    public void stopWeb() {
        if (store == null) return;
        store.stop();
        webhook.stop();
        bot.stop();
    }

    /** Starts a server on the run folder: config, data packs, commands, started event. */
    public Launcher start() {
        load();
        server = new MinecraftServer(runDir);
        server.setDedicatedServer(dist == Dist.DEDICATED_SERVER);
        ServerLifecycleHooks.setCurrentServer(server);
        container.loadConfigs(runDir);
        if (store != null) {
            com.evsalia.tensuranations.Config.STORE_URL.set(store.url());
            com.evsalia.tensuranations.Config.STORE_KEY.set(store.key);
            com.evsalia.tensuranations.Config.DISCORD_WEBHOOK.set(webhook.url());
            com.evsalia.tensuranations.Config.DISCORD_BOT_URL.set(bot.url());
            com.evsalia.tensuranations.Config.DISCORD_BOT_SECRET.set(bot.secret);
            com.evsalia.tensuranations.Config.STORE_URL.save();
        }
        ServerPlayer.MESSAGE_HOOK = (player, message) -> {
            List<Component> broadcasts = server.getPlayerList().broadcasts;
            if (broadcasts.isEmpty() || broadcasts.get(broadcasts.size() - 1) != message)
                print("[" + player.getScoreboardName() + "] " + message.getString());
        };
        MinecraftServer.CONSOLE_HOOK = message -> print("[server] " + message.getString());
        PacketDistributor.SENT_HOOK = (player, payload) -> {
            if (payload instanceof NationNet.Sync sync) {
                print(syncLine(player, sync.tag()));
                // The menu's own messages (what an action answered) are messages to the player.
                for (net.minecraft.nbt.Tag m : sync.tag().getList("messages", net.minecraft.nbt.Tag.TAG_COMPOUND))
                    print("[" + player.getScoreboardName() + "] " + ((CompoundTag) m).getString("text"));
            }
        };
        PacketDistributor.client = null;
        ServerPlayer.MENU_HOOK = null;
        clientId = null;
        reload();
        // Ascension's EP Attunement (an enchantment from its data pack; the registry outlives the server, so added once).
        Registry<Enchantment> enchantments = server.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        ResourceLocation attunement = ResourceLocation.fromNamespaceAndPath("ascension", "ep_attunement");
        if (ModList.get().isLoaded("ascension") && !enchantments.containsKey(attunement))
            Registry.registerForHolder(enchantments, attunement, new Enchantment(Component.literal("EP Attunement"), 1));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher(),
                server.getCommands().getSelection()));
        // Only the started event is posted. A real server start also posts the about-to-start and
        // starting events, so listeners for those never run here.
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        // JEI (client, when loaded) runs the mod's @JeiPlugin through its registrations.
        if (mc != null && ModList.get().isLoaded("jei")) {
            jei = mezz.jei.library.JeiRecorder.run(new com.evsalia.tensuranations.compat.NationsJei());
            for (var category : jei.getCategories())
                print("[host] jei category " + category.getTitle().getString() + ": " + jei.getRecipes(category.getRecipeType()).size()
                        + " recipes, catalysts " + jei.getCatalysts(category.getRecipeType()).stream().map(ItemStack::getItem)
                        .map(BuiltInRegistries.ITEM::getKey).toList() + ", " + jei.getTransfers().size() + " transfer handler(s)");
        }
        return this;
    }

    /** The data-pack reload: tags, loot tables, recipes, advancements and the mod's reload listeners. */
    public void reload() {
        ResourceManager resources = ResourceManager.ofClassPath("data");
        TagKey.clearAll();
        Blocks.bootstrapTags();
        net.minecraft.world.item.Items.bootstrapTags();
        Fluids.bootstrapTags();
        Map<String, ResourceKey<? extends net.minecraft.core.Registry<?>>> registries = Map.of(
                "block", Registries.BLOCK, "item", Registries.ITEM, "entity_type", Registries.ENTITY_TYPE,
                "fluid", Registries.FLUID);
        json(resources, "tags").forEach((id, json) -> {
            String path = id.getPath();
            int slash = path.indexOf('/');
            ResourceKey<? extends net.minecraft.core.Registry<?>> registry = registries.get(path.substring(0, slash));
            // Tags of any other registry are skipped, though the game loads tags for every
            // registry.
            if (registry == null) return;
            @SuppressWarnings({"unchecked", "rawtypes"})
            TagKey<?> tag = TagKey.create((ResourceKey) registry,
                    ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path.substring(slash + 1)));
            TagKey.bind(tag);
            for (JsonElement value : json.getAsJsonObject().getAsJsonArray("values")) {
                // An object entry's required flag is not read. The game lets a missing optional
                // entry pass and fails the whole tag on a missing required one; here every entry
                // is added as is.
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
        // Each listener runs at once on this thread, with no separate background preparation
        // before the apply step as in the game's reload. No TagsUpdatedEvent is posted after the
        // tags change.
        for (PreparableReloadListener listener : event.getListeners()) listener.reloadNow(resources);
        if (!server.getPlayerList().getPlayers().isEmpty())
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(server.getPlayerList(), null));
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
        if (line.isEmpty() || comment(line)) return drain();
        try {
            if (line.startsWith("@")) {
                int space = line.indexOf(' ');
                String name = space < 0 ? line.substring(1) : line.substring(1, space);
                playerLine(player(name), space < 0 ? "" : line.substring(space + 1).strip());
            } else if (line.startsWith("#")) {
                mobLine(line.split("\\s+"));
            } else {
                hostLine(line);
            }
        } catch (RuntimeException e) {
            print("[host] error: " + e);
        }
        if (mc != null) mc.runAllTasks();
        syncMenu();
        return drain();
    }

    /** A comment: '#' not followed by a digit ("#3 attack @bob" is a line of mob 3). */
    private static boolean comment(String line) {
        return line.startsWith("#") && !line.matches("#\\d.*");
    }

    /** "#n attack @name|#m": mob n hits the target for its attack damage, through the damage events. */
    private void mobLine(String[] w) {
        Mob mob = (Mob) entity(w[0]);
        switch (w[1]) {
            case "attack" -> {
                LivingEntity target = (LivingEntity) entity(w[2]);
                if (!mob.doHurtTarget(target)) print("[host] " + w[2] + " took no damage");
                else print("[host] " + w[2] + " was hit, health " + target.getHealth());
            }
            default -> throw new IllegalArgumentException("no mob verb " + w[1]);
        }
    }

    private void hostLine(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
            case "reload" -> { reload(); print("[host] reloaded"); }
            case "save" -> { server.saveEverything(false, true, true); print("[host] saved"); }
            case "stop" -> stop();
            case "wait" -> { // wait <ms>: lets answers from the web stand-ins arrive, then runs the queued tasks
                try { Thread.sleep(Long.parseLong(w[1])); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                tick(1);
            }
            case "webhook" -> webhook.log().forEach(m -> print("[webhook] " + m));
            case "store" -> print("[host] store: asked " + store.polls() + " time(s), " + store.pending() + " grant(s) pending, acknowledged " + store.acked());
            case "bot" -> { // bot link <code>|@name (the code the mod gave that player) | bot title <player> <key>: what a player does in Discord
                if (w[1].equals("link")) { String who = bot.link(w[2].startsWith("@") ? bot.codeOf(w[2].substring(1)) : w[2]); print("[host] bot: " + (who == null ? "no such code" : who + " linked")); }
                else print("[host] bot: " + (bot.choose(profile(w[2]).getId(), w[3]) ? "title chosen" : "not linked"));
            }
            case "op" -> {
                GameProfile profile = profile(w[1]);
                server.getPlayerList().op(profile);
                print("[host] " + w[1] + " is an operator");
            }
            case "spawn" -> {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(w[1]));
                Entity entity = type.create(server.overworld());
                entity.moveTo(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), 0, 0);
                // The mob is added as created: finalizeSpawn is never called, as the summon
                // command would call it, so spawn-time equipment and variants aren't chosen.
                if (!server.overworld().addFreshEntity(entity))
                    print("[host] the spawn of " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " was refused");
                else print("[host] spawned " + BuiltInRegistries.ENTITY_TYPE.getKey(type) + " #" + entity.getId()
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
                boolean shift = w.length > 3 && w[3].equals("shift");
                if (shift) InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
                if (frame() != null) {
                    mc.screen.mouseClicked(mouseX, mouseY, 0);
                    if (mc.screen != null) mc.screen.mouseReleased(mouseX, mouseY, 0);
                }
                if (shift) InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
                mc.tick();
            }
            case "type" -> {
                String text = line.substring(line.indexOf(' ') + 1);
                // Only character events are sent, with no key presses, where the game sends both.
                // A screen that handles letters in keyPressed sees nothing from this verb.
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
            case "setblock" -> { // setblock x y z <block> [{nbt}]: the block, then its block entity loads the NBT
                BlockPos at = pos(w, 1);
                ServerLevel level = server.overworld();
                int brace = line.indexOf('{');
                String id = (brace < 0 ? line : line.substring(0, brace)).strip().split("\\s+")[4];
                level.setBlock(at, BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState(), 3);
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(at);
                if (be != null && brace >= 0) {
                    be.loadWithComponents(net.minecraft.nbt.TagParser.parseTag(line.substring(brace)), level.registryAccess());
                    be.setChanged();
                }
                print("[host] set " + BuiltInRegistries.BLOCK.getKey(level.getBlockState(at).getBlock()) + " at "
                        + at.toShortString() + (be == null ? "" : " " + be.saveWithoutMetadata(level.registryAccess())));
            }
            case "block" -> { // block x y z: the block state there, and its block entity's id if it has one
                BlockPos at = pos(w, 1);
                ServerLevel level = server.overworld();
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(at);
                print("[host] " + at.toShortString() + ": " + level.getBlockState(at)
                        + (be == null ? "" : " with " + BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType())));
            }
            case "explode" -> explode(pos(w, 1), w.length > 4 ? Integer.parseInt(w[4]) : 2, w.length > 5 ? entity(w[5]) : null);
            case "hopper" -> { // hopper x y z <item> [count]: a hopper above inserts into the block's item handler, slot by slot
                BlockPos at = pos(w, 1);
                net.neoforged.neoforge.items.IItemHandler handler = itemHandler(at, Direction.UP);
                if (handler == null) return;
                Item item = item(w[4]);
                ItemStack stack = new ItemStack(item, w.length > 5 ? Integer.parseInt(w[5]) : 1);
                int count = stack.getCount();
                // The whole stack goes in at once, slot after slot; a real hopper moves one item
                // per transfer, every 8 ticks.
                for (int slot = 0; slot < handler.getSlots() && !stack.isEmpty(); slot++) stack = handler.insertItem(slot, stack, false);
                print("[host] the hopper put " + (count - stack.getCount()) + " of " + count + " " + BuiltInRegistries.ITEM.getKey(item)
                        + " into " + at.toShortString());
            }
            case "unhopper" -> { // unhopper x y z [count]: a hopper below extracts from the block's item handler, slot by slot
                BlockPos at = pos(w, 1);
                net.neoforged.neoforge.items.IItemHandler handler = itemHandler(at, Direction.DOWN);
                if (handler == null) return;
                int left = w.length > 4 ? Integer.parseInt(w[4]) : 1;
                List<String> taken = new ArrayList<>();
                for (int slot = 0; slot < handler.getSlots() && left > 0; slot++) {
                    ItemStack stack = handler.extractItem(slot, left, false);
                    left -= stack.getCount();
                    if (!stack.isEmpty()) taken.add(stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
                }
                print("[host] the hopper took " + (taken.isEmpty() ? "nothing" : String.join(", ", taken)) + " from " + at.toShortString());
            }
            case "ftb" -> { // the FTB teams (with ftbteams and ftbchunks): members and claimed chunks
                for (dev.ftb.mods.ftbteams.api.Team team : dev.ftb.mods.ftbteams.api.FTBTeamsAPI.api().getManager().getTeams())
                    print("[host] ftb team " + team.getShortName() + ": members " + team.getMembers().stream().map(id -> server.getPlayerList().getPlayer(id))
                            .map(p -> p == null ? "?" : p.getScoreboardName()).toList() + ", claims " + dev.ftb.mods.ftbchunks.api.FTBChunksAPI.api().getManager()
                            .getOrCreateData(team).getClaimedChunks().stream().map(c -> c.getPos().x() + "," + c.getPos().z()).toList());
            }
            default -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
        }
    }

    private void playerLine(ServerPlayer player, String rest) {
        String[] w = rest.isEmpty() ? new String[] {""} : rest.split("\\s+");
        switch (w[0]) {
            case "" -> { }
            case "place" -> {
                Inventory inventory = player.getInventory();
                // by item alone, so stacks with data (a Core Seal, a letter) are found too
                int slot = -1;
                for (int i = 0; i < inventory.getContainerSize() && slot < 0; i++) if (inventory.getItem(i).is(item(w[1]))) slot = i;
                if (slot < 0) {
                    print("[host] " + player.getScoreboardName() + " has no " + w[1]);
                    return;
                }
                ItemStack selected = inventory.getItem(inventory.selected);
                inventory.setItem(inventory.selected, inventory.getItem(slot));
                inventory.setItem(slot, selected);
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
            case "give" -> { // give <item>[ns:component=value,...] [count]: each value read as the type its component's codec sends
                int bracket = w[1].indexOf('[');
                ItemStack stack = new ItemStack(item(bracket < 0 ? w[1] : w[1].substring(0, bracket)), w.length > 2 ? Integer.parseInt(w[2]) : 1);
                if (bracket >= 0) for (String kv : w[1].substring(bracket + 1, w[1].length() - 1).split(",")) {
                    String[] p = kv.split("=", 2);
                    if (p[0].equals("minecraft:enchantments")) { enchant(stack, p[1]); continue; }
                    @SuppressWarnings("unchecked")
                    net.minecraft.core.component.DataComponentType<Object> type = (net.minecraft.core.component.DataComponentType<Object>)
                            BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(p[0]));
                    if (type == null) throw new IllegalArgumentException("no component " + p[0]);
                    Object codec = type.streamCodec();
                    // Only components whose stream codec is VAR_INT, BOOL or DOUBLE can be set,
                    // apart from enchantments. The give command reads a component of any type
                    // through its codec.
                    Object value = codec == ByteBufCodecs.VAR_INT ? (Object) Integer.valueOf(p[1])
                            : codec == ByteBufCodecs.BOOL ? (Object) Boolean.valueOf(p[1])
                            : codec == ByteBufCodecs.DOUBLE ? (Object) Double.valueOf(p[1]) : null;
                    if (value == null) throw new IllegalArgumentException("component " + p[0] + " takes no number or flag");
                    stack.set(type, value);
                }
                player.getInventory().add(stack);
                print("[host] gave " + w[1] + (stack.isEmpty() ? "" : ", " + stack.getCount() + " did not fit"));
            }
            case "tp" -> player.teleportTo(player.serverLevel(), Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                    Double.parseDouble(w[3]), player.getYRot(), player.getXRot());
            case "sneak" -> player.setShiftKeyDown(w[1].equals("on"));
            case "action" -> PacketDistributor.receiveOnServer(player, new NationNet.Action(w[1],
                    w.length > 2 ? ref(argument(rest, 2)) : "", w.length > 3 ? ref(argument(rest, 3)) : ""));
            case "attack" -> {
                Entity target = entity(w[1]);
                // Every hit deals 1 damage. A real player attack uses the attack-damage attribute,
                // the held weapon, its enchantments and critical hits.
                if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(player, target)).isCanceled())
                    print("[host] the attack on #" + target.getId() + " was stopped");
                else if (target instanceof LivingEntity living && !living.hurt(
                        player.damageSources().source(DamageTypes.PLAYER_ATTACK, player), 1f))
                    print("[host] #" + target.getId() + " took no damage");
                else if (target instanceof LivingEntity living)
                    print("[host] #" + target.getId() + " was hit, health " + living.getHealth());
                else { target.discard(); print("[host] #" + target.getId() + " was broken"); }
            }
            case "interact" -> {
                Entity target = entity(w[1]);
                // Only the two events are posted. The entity's own interaction never runs, where
                // the game would run it once the events pass.
                boolean stopped = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(player,
                        InteractionHand.MAIN_HAND, target, Vec3.ZERO)).isCanceled()
                        || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player,
                        InteractionHand.MAIN_HAND, target)).isCanceled();
                print("[host] using #" + target.getId() + (stopped ? " was stopped" : " went through"));
            }
            case "trample" -> {
                BlockPos at = pos(w, 1);
                if (player.level().getBlockState(at).getBlock() instanceof FarmBlock farm)
                    farm.fallOn(player.level(), player.level().getBlockState(at), at, player, 1.5f);
            }
            case "waystone" -> { // places a waystone there and activates it for the player (Waystones loaded)
                if (!ModList.get().isLoaded("waystones")) { print("[host] waystones isn't loaded"); return; }
                var stone = net.blay09.mods.waystones.api.WaystonesAPI.createWaystone(player.level().dimension(), pos(w, 2), w[1]);
                net.blay09.mods.waystones.api.WaystonesAPI.activateWaystone(player, stone);
                print("[host] waystone " + w[1] + " " + stone.getWaystoneUid() + " at " + stone.getPos().toShortString());
            }
            case "ftbclaim" -> { // the player claims the chunk they stand in for their FTB team, through FTB Chunks
                var team = dev.ftb.mods.ftbteams.api.FTBTeamsAPI.api().getManager().getTeamForPlayer(player).orElseThrow();
                var chunk = new dev.ftb.mods.ftblibrary.math.ChunkDimPos(player.level().dimension(), player.chunkPosition());
                print("[host] " + player.getScoreboardName() + " claims chunk " + chunk.x() + "," + chunk.z() + " through FTB Chunks: " + dev.ftb.mods.ftbchunks.api.FTBChunksAPI
                        .api().getManager().getOrCreateData(team).claim(player.createCommandSourceStack(), chunk, false).getMessage().getString());
            }
            case "xp" -> { // xp <points>: the player gains experience (as from an orb)
                player.giveExperiencePoints(Integer.parseInt(w[1]));
                print("[host] " + player.getScoreboardName() + " has " + player.totalExperience + " xp");
            }
            case "pickup" -> { // the items lying within the game's pickup reach: 1 block around the player sideways, half a block up and down
                boolean any = false;
                for (net.minecraft.world.entity.item.ItemEntity lying : player.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                        player.getBoundingBox().inflate(1, 0.5, 1), e -> !e.hasPickUpDelay())) {
                    ItemStack stack = lying.getItem();
                    int count = stack.getCount();
                    ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                    // The stack goes straight into the inventory. No pickup event is posted and
                    // the item's owner or target is not checked, unlike the game's item pickup.
                    player.getInventory().add(stack);
                    if (stack.isEmpty()) lying.discard();
                    if (count == stack.getCount()) continue;
                    any = true;
                    print("[host] " + player.getScoreboardName() + " picked up " + (count - stack.getCount()) + " " + id);
                }
                if (!any) print("[host] " + player.getScoreboardName() + " picked up nothing");
            }
            case "quit" -> server.getPlayerList().remove(player);
            case "respawn" -> server.getPlayerList().respawn(player, false);
            case "tame" -> {
                LivingEntity pet = (LivingEntity) entity(w[1]);
                if (TensuraEntityEvents.FORCE_TAME_EVENT.invoker().forceTame(pet, player, true).interruptsFurtherEvaluation()) {
                    print("[host] #" + pet.getId() + " can't be tamed");
                    return;
                }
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
                    io.github.manasmods.tensura.storage.TensuraStorages.getExistenceFrom(named).setName(name);
                    // Naming makes the mob the namer's subordinate.
                    if (named instanceof io.github.manasmods.tensura.entity.template.subclass.ISubordinate sub) sub.tame(player);
                    print("[host] #" + named.getId() + " is named " + name);
                } else print("[host] #" + named.getId() + " can't be named");
            }
            default -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), rest);
        }
    }

    /**
     * An explosion of the given radius: every non-air block but bedrock in it, less what the
     * Detonate listeners spare, turns to air. A mob as its source asks the mob-griefing event
     * first, as a creeper does, and breaks no blocks when refused.
     */
    private void explode(BlockPos at, int radius, Entity source) {
        ServerLevel level = server.overworld();
        List<BlockPos> blocks = new ArrayList<>();
        boolean grief = !(source instanceof Mob) || NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(level, source,
                level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING))).canGrief();
        if (grief) for (BlockPos p : BlockPos.betweenClosed(at.offset(-radius, -radius, -radius), at.offset(radius, radius, radius))) {
            BlockState state = level.getBlockState(p);
            // Blast resistance is not weighed, unlike the game's explosion rays, so only bedrock
            // and air are spared before the listeners.
            if (p.distSqr(at) <= radius * radius && !state.isAir() && !state.is(Blocks.BEDROCK)) blocks.add(p.immutable());
        }
        // The entity list is empty and no ExplosionEvent.Start is posted first, so listeners see
        // no entities and cannot cancel. A game explosion posts Start and passes the entities it
        // reaches.
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, Vec3.atCenterOf(at), blocks, new ArrayList<>()));
        for (BlockPos p : blocks) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        print("[host] the explosion broke " + blocks.size() + " blocks");
    }

    /** A give verb's "{ns:enchantment:level}": puts that enchantment on the stack. */
    private void enchant(ItemStack stack, String value) {
        String entry = value.substring(1, value.length() - 1);
        int colon = entry.lastIndexOf(':');
        ResourceLocation id = ResourceLocation.parse(entry.substring(0, colon));
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(stack.getEnchantments());
        enchantments.set(server.registryAccess().registryOrThrow(Registries.ENCHANTMENT).getHolder(id)
                .orElseThrow(() -> new IllegalArgumentException("no enchantment " + id)), Integer.parseInt(entry.substring(colon + 1)));
        stack.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
    }

    /** The overworld block's item handler on that side, as a hopper there reaches it; null (and said) when it has none. */
    private net.neoforged.neoforge.items.IItemHandler itemHandler(BlockPos at, Direction side) {
        net.neoforged.neoforge.items.IItemHandler handler = server.overworld().getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, at, side);
        if (handler == null) print("[host] " + at.toShortString() + " has no item handler");
        return handler;
    }

    /** "#n" in an action stands for entity n's UUID, as the client sends it from a list. */
    private String ref(String arg) {
        return arg.matches("#\\d+") ? entity(arg).getUUID().toString() : arg;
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
        // New players join at this fixed spot rather than at the world spawn with its spawn
        // radius, as the game places them.
        player.moveTo(0.5, 65, 0.5, 0, 0);
        server.getPlayerList().placeNewPlayer(player);
        if (dist == Dist.CLIENT && clientId == null) attachClient(player);
        // The data-pack sync a joining player gets (after the client is attached, so it reaches it).
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(server.getPlayerList(), player));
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
        // Menus: the server opening one opens its registered screen here; clicks and closing go back.
        ServerPlayer.MENU_HOOK = (opened, title) -> {
            if (opened.getUUID().equals(clientId))
                MenuScreens.create(opened.containerMenu.getType(), mc, opened.containerMenu.containerId, title);
        };
        mc.gameMode.clickSender = (id, slot, button, type) -> {
            ServerPlayer sp = clientPlayer();
            if (sp != null && sp.containerMenu != null && sp.containerMenu.containerId == id)
                sp.containerMenu.clicked(slot, button, type, sp);
        };
        local.containerCloseSender = () -> {
            ServerPlayer sp = clientPlayer();
            if (sp != null) sp.closeContainer();
        };
        PacketDistributor.client = new PacketDistributor.Client() {
            @Override
            public ServerPlayer serverPlayer() {
                return clientPlayer();
            }

            @Override
            public net.minecraft.world.entity.player.Player localPlayer() {
                return mc.player;
            }
        };
    }

    /** The server's player object of the attached client (it changes on respawn), or null. */
    private ServerPlayer clientPlayer() {
        return clientId == null ? null : server.getPlayerList().getPlayer(clientId);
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
                ServerPlayer player = clientPlayer();
                // The client player just follows the server player's position each tick, where the
                // game would send movement packets.
                if (player != null && mc.player != null) mc.player.setPos(player.getX(), player.getY(), player.getZ());
                mc.tick();
            }
        }
    }

    /** The server's open menu copied into the client's (what the game's slot packets do). */
    private void syncMenu() {
        ServerPlayer sp = mc == null ? null : clientPlayer();
        if (sp == null || sp.containerMenu == null || mc.player == null) return;
        AbstractContainerMenu local = mc.player.containerMenu;
        if (local == null || local.containerId != sp.containerMenu.containerId) return;
        List<ItemStack> items = new ArrayList<>();
        for (Slot slot : sp.containerMenu.slots) items.add(slot.getItem().copy());
        local.initializeContents(sp.containerMenu.getStateId(), items, sp.containerMenu.getCarried().copy());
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
        if (mc != null && mc.player != null) { // the world first, as the level renderer draws it, seen from the player's eyes
            net.minecraft.client.Camera camera = new net.minecraft.client.Camera();
            camera.setup(mc.player.getEyePosition(), mc.player.getXRot(), mc.player.getYRot());
            net.minecraft.client.renderer.LevelRenderer.DRAWN_HOOK = (corner, state) -> {
                Vec3 c = camera.getPosition();
                BlockPos at = new BlockPos((int) Math.round(c.x + corner[0]), (int) Math.round(c.y + corner[1]), (int) Math.round(c.z + corner[2]));
                print(state != null ? "[world] model " + BuiltInRegistries.BLOCK.getKey(state.getBlock()) + " at " + at.toShortString()
                        : "[world] box at " + at.toShortString() + " on " + BuiltInRegistries.BLOCK.getKey(mc.level.getBlockState(at).getBlock()));
            };
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(
                    net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                    new net.minecraft.client.renderer.LevelRenderer(), new com.mojang.blaze3d.vertex.PoseStack(), (int) mc.level.getGameTime(), 0f, camera));
        }
        GuiGraphics g = frame();
        if (g != null) {
            print("[screen] " + mc.screen.getClass().getSimpleName() + " " + mc.screen.width + "x" + mc.screen.height);
        } else if (mc != null && mc.player != null) {
            // No screen open: the in-game overlay (HUD) is what is drawn.
            g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderGuiEvent.Post(g, 0f));
            print("[screen] none, HUD");
        } else {
            print("[screen] none");
            return;
        }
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
     * ftbchunks, ftbteams, ftbranks, lightmanscurrency, waystones, jei, w2w2, ascension), {@code --run DIR}
     * (default run), {@code --web} (web store, Discord webhook and bot stand-ins); then an optional script file, else standard input.
     */
    public static void main(String[] args) throws IOException {
        Dist dist = Dist.CLIENT;
        Set<String> mods = new LinkedHashSet<>();
        Path run = Path.of("run");
        Path script = null;
        boolean web = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--dedicated" -> dist = Dist.DEDICATED_SERVER;
                case "--mods" -> mods.addAll(Arrays.asList(args[++i].split(",")));
                case "--run" -> run = Path.of(args[++i]);
                case "--web" -> web = true;
                default -> script = Path.of(args[i]);
            }
        }
        Launcher launcher = new Launcher(dist, run, mods).echo(System.out::println);
        if (web) launcher.web();
        launcher.start();
        try (BufferedReader in = script != null ? Files.newBufferedReader(script)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (launcher.server.isRunning() && (line = in.readLine()) != null) {
                if (script != null && !line.isBlank() && !comment(line.strip())) System.out.println("> " + line);
                launcher.run(line);
            }
        }
        if (launcher.server.isRunning()) launcher.stop();
        launcher.stopWeb();
    }
}
