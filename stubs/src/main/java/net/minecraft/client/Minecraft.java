// Stand-in for net.minecraft.client.Minecraft (Minecraft): the client singleton: player, level, open screen, font, options, window size and the client's managers; nothing is rendered.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public MultiPlayerGameMode gameMode;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;

    private final Window window = new Window(1708, 960, 2.0);
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Thread clientThread = Thread.currentThread();
    private MinecraftServer singleplayerServer;
    private ServerData currentServer;

    /** The client, with its files under {@code gameDirectory}; it becomes the instance. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
    }

    /** The client; made on first use (files under the working directory) when the host did not make one. */
    public static Minecraft getInstance() {
        // Minecraft's getInstance never builds a client and only returns the one already
        // constructed; this stub makes one on the spot.
        if (instance == null) new Minecraft(new File("."));
        return instance;
    }

    // ---- screens ---------------------------------------------------------------

    /**
     * Shows {@code newScreen} (null closes the current one): the old screen is told it was
     * removed, the new one is built at the window's GUI size.
     */
    public void setScreen(Screen newScreen) {
        // In this stub a null screen only closes the current one, while Minecraft opens the title
        // screen when there is no level, or the death screen when the player is dead, and NeoForge
        // fires screen opening and closing events.
        Screen old = this.screen;
        if (old != null && newScreen != old) old.removed();
        this.screen = newScreen;
        if (newScreen != null) {
            KeyMapping.releaseAll();
            newScreen.added();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** The window changed size: the open screen is laid out again. */
    public void resizeDisplay() {
        if (screen != null) screen.resize(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    // ---- ticking and tasks -------------------------------------------------------

    /** One client tick: the tick events around the queued tasks and the screen's tick. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runAllTasks();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Runs the task now when called on the client thread, else queues it for the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == clientThread;
    }

    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    // ---- server and world --------------------------------------------------------

    /** The integrated server when playing single-player, else null. */
    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    /** Stand-in for starting a single-player world: the server running in this process. */
    public void setSingleplayerServer(MinecraftServer server) {
        singleplayerServer = server;
    }

    /** The multiplayer server joined, or null in single-player. */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData serverData) {
        currentServer = serverData;
    }

    public boolean isLocalServer() {
        return singleplayerServer != null;
    }

    // ---- managers ----------------------------------------------------------------

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }
}
