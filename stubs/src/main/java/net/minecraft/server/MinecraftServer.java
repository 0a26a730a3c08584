// Stand-in for net.minecraft.server.MinecraftServer (Minecraft): the server: its levels (overworld, nether, end), players, scoreboard, ticks and task queue, run from a folder.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Built on a run folder; the world lives in {@code <run>/world}. {@link #tick()} runs the queued
 * tasks, then one server tick: ServerTickEvent.Pre, each level's tick, each player's tick,
 * ServerTickEvent.Post. Messages to the console are kept in {@link #consoleMessages} and passed to
 * {@link #CONSOLE_HOOK}. Lifecycle events (started, stopping, stopped) are the launcher's to post.
 */
public class MinecraftServer implements CommandSource, Executor {
    /** Called with every message the console receives (broadcasts, console command feedback). */
    public static Consumer<Component> CONSOLE_HOOK;

    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final RegistryAccess.Frozen registryAccess;
    private final PlayerList playerList;
    private final ServerScoreboard scoreboard;
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final GameProfileCache profileCache;
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private RecipeManager recipeManager;
    private PotionBrewing potionBrewing;
    private final Queue<TickTask> pendingTasks = new ConcurrentLinkedQueue<>();
    /** Every message the console received, in order. */
    public final List<Component> consoleMessages = new ArrayList<>();
    private Commands commands;
    private Thread serverThread;
    private int tickCount;
    private boolean running = true;
    private boolean dedicated;
    private GameProfile singleplayerProfile;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
        this.serverThread = Thread.currentThread();
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.profileCache = new GameProfileCache(serverDirectory.resolve("usercache.json"));
        this.scoreboard = new ServerScoreboard(this);
        this.playerList = new PlayerList(this);
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
    }

    // ---- levels --------------------------------------------------------------------------------

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return Collections.unmodifiableCollection(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return Collections.unmodifiableSet(levels.keySet());
    }

    /** Adds another dimension (one the code needs beyond the three vanilla ones). */
    public ServerLevel addLevel(ResourceKey<Level> key) {
        return levels.computeIfAbsent(key, k -> new ServerLevel(this, k));
    }

    public GameRules getGameRules() {
        return overworld().getGameRules();
    }

    // ---- folders -------------------------------------------------------------------------------

    public Path getServerDirectory() {
        return serverDirectory;
    }

    /** {@code <run>/world/<resource>}. */
    public Path getWorldPath(LevelResource resource) {
        return serverDirectory.resolve("world").resolve(resource.getId()).normalize();
    }

    // ---- parts ---------------------------------------------------------------------------------

    public PlayerList getPlayerList() {
        return playerList;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public RecipeManager getRecipeManager() {
        if (recipeManager == null) {
            recipeManager = new RecipeManager(registryAccess);
        }
        return recipeManager;
    }

    /** The vanilla brewing mixes for the overworld's enabled features. */
    public PotionBrewing potionBrewing() {
        if (potionBrewing == null) {
            potionBrewing = PotionBrewing.bootstrap(overworld().enabledFeatures());
        }
        return potionBrewing;
    }

    /** The world's saved properties (its folder name). */
    public WorldData getWorldData() {
        return () -> "world";
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public Commands getCommands() {
        if (commands == null) {
            commands = new Commands(dedicated ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED);
        }
        return commands;
    }

    /** A console source at the overworld spawn with operator level 4. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, level == null ? Vec3.ZERO : Vec3.atLowerCornerOf(level.getSharedSpawnPos()),
                level, 4, "Server", Component.literal("Server"), this, null);
    }

    // ---- kind of server and permissions --------------------------------------------------------

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public void setDedicatedServer(boolean dedicated) {
        this.dedicated = dedicated;
    }

    public boolean isSingleplayer() {
        // This is true whenever the server is not marked dedicated, while Minecraft decides by
        // whether a singleplayer profile is set.
        return !dedicated;
    }

    public GameProfile getSingleplayerProfile() {
        return singleplayerProfile;
    }

    public void setSingleplayerProfile(GameProfile profile) {
        this.singleplayerProfile = profile;
    }

    public boolean isSingleplayerOwner(GameProfile profile) {
        return singleplayerProfile != null && singleplayerProfile.getName().equals(profile.getName());
    }

    public int getOperatorUserPermissionLevel() {
        return 4;
    }

    /** The op level from the player list (0 for a non-operator). */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.getOpLevel(profile);
    }

    // ---- console -------------------------------------------------------------------------------

    @Override
    public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
        Consumer<Component> hook = CONSOLE_HOOK;
        if (hook != null) {
            hook.accept(message);
        }
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return getGameRules().getBoolean(GameRules.RULE_SENDCOMMANDFEEDBACK);
    }

    // ---- tasks ---------------------------------------------------------------------------------

    /** Queues the runnable for the server thread (it runs before the next tick). */
    @Override
    public void execute(Runnable runnable) {
        // This always queues, even when called on the server thread, while Minecraft's event loop
        // runs the task at once when called from its own thread.
        tell(new TickTask(tickCount, runnable));
    }

    public void tell(TickTask task) {
        pendingTasks.add(task);
    }

    public CompletableFuture<Void> submit(Runnable runnable) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        execute(() -> {
            try {
                runnable.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> supplier) {
        CompletableFuture<V> future = new CompletableFuture<>();
        execute(() -> {
            try {
                future.complete(supplier.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        });
        return future;
    }

    /** Runs now when on the server thread, otherwise queues. */
    public void executeIfPossible(Runnable runnable) {
        if (isSameThread()) {
            runnable.run();
        } else {
            execute(runnable);
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public int getPendingTasksCount() {
        return pendingTasks.size();
    }

    /** Runs the tasks queued so far (tasks they queue wait for the next call). */
    public void runAllTasks() {
        // Tasks queued while this loop runs wait for the next call, while Minecraft's runAllTasks
        // keeps polling until the queue is empty.
        for (int n = pendingTasks.size(); n > 0; n--) {
            TickTask task = pendingTasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }

    // ---- ticking -------------------------------------------------------------------------------

    public int getTickCount() {
        return tickCount;
    }

    /** The pending tasks, then one tick. */
    public void tick() {
        serverThread = Thread.currentThread();
        runAllTasks();
        tickServer(() -> true);
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickChildren(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    public void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : new ArrayList<>(levels.values())) {
            level.tick(hasTimeLeft);
        }
        playerList.tick();
    }

    public boolean isRunning() {
        return running;
    }

    // ---- saving and stopping -------------------------------------------------------------------

    /** Saves players, every level (its saved data, blocks and entities) and the profile cache. */
    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        // suppressLogs and force are ignored, and the result is always true, while Minecraft
        // returns the outcome of saving the chunks.
        playerList.saveAll();
        for (ServerLevel level : levels.values()) {
            level.save(null, flush, false);
        }
        profileCache.save();
        return true;
    }

    /** Saves, disconnects everyone and stops; the launcher posts the lifecycle events around it. */
    public void stopServer() {
        if (!running) {
            return;
        }
        runAllTasks();
        saveEverything(false, true, true);
        playerList.removeAll();
        running = false;
    }

    public void halt(boolean waitForShutdown) {
        // waitForShutdown is ignored, and saving and disconnecting run here on the calling thread,
        // while Minecraft's halt only clears the running flag and, when asked, joins the server
        // thread.
        stopServer();
    }
}
