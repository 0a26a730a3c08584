/*
 * Wires up the client side of the mod. It registers the menu key and the terminal menu's screen on
 * the mod bus, then adds game-bus listeners for item tooltips, the menu key press, a periodic
 * terrain tick and cleanup on disconnect. Server pushes arrive through NationNet.clientSync, which
 * is set here to a handler that reads the tag's "kind" string and then opens, refreshes or closes
 * the matching screen, or updates HUD and preview state. Any push whose kind is not recognised
 * becomes the shared NationScreen.data and is passed to whichever panel is open. The evolution
 * tooltip reads EvolutionScreen.PATHS, which only the "evo_paths" push replaces. Each call to init
 * adds another full set of listeners.
 */
package com.evsalia.tensuranations.client;

import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.net.NationNet;
import com.evsalia.tensuranations.server.TerminalMenu;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/** Client-only wiring: keybind, screen registration, and the server-data handler. */
public final class ClientSetup {
    private ClientSetup() {}

    /**
     * Defaults to P and only fires in game. It is registered at startup by the
     * RegisterKeyMappingsEvent listener and drained each client tick by the tick listener below.
     */
    public static final KeyMapping MENU = new KeyMapping("key.tensura_nations.menu", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, "key.categories.tensura_nations");

    public static void init(IEventBus modBus) {
        modBus.addListener((RegisterKeyMappingsEvent e) -> e.register(MENU));
        modBus.addListener((RegisterMenuScreensEvent e) ->
                e.register(TensuraNations.TERMINAL_MENU.get(), (TerminalMenu m, Inventory inv, Component t) -> new StorageScreen(m, inv, t)));

        // Ghost preview rendering.
        GhostRender.init();

        // Evolution tooltips: final forms, or what an item with EP evolves into.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.player.ItemTooltipEvent e) -> {
            net.minecraft.world.item.ItemStack stack = e.getItemStack();
            // Only stacks carrying the EP component get an evolution line. The map is keyed by the
            // item's registry id as a "namespace:path" string.
            if (stack.has(io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents.EP.get())) {
                java.util.List<String> paths = EvolutionScreen.PATHS.get(
                        net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
                // A missing or empty entry is treated as the end of the chain, so any EP item the
                // server sent no paths for reads "Final form".
                if (paths == null || paths.isEmpty()) {
                    e.getToolTip().add(Component.literal("Final form").withStyle(net.minecraft.ChatFormatting.DARK_AQUA));
                } else {
                    java.util.List<String> names = new java.util.ArrayList<>();
                    for (String id : paths) {
                        // Target ids that fail to parse or are not registered are shown raw
                        // instead of dropped. For example, two targets where only the first exists
                        // give "<first item's name>, <second id>".
                        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(id);
                        names.add(rl != null && net.minecraft.core.registries.BuiltInRegistries.ITEM.containsKey(rl)
                                ? new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.get(rl)).getHoverName().getString()
                                : id);
                    }
                    e.getToolTip().add(Component.literal("Evolves into: " + String.join(", ", names))
                            .withStyle(net.minecraft.ChatFormatting.DARK_AQUA));
                }
            }
            // Magicule charge level: how much EP still needed before the item reads as charged.
            Double curEp = stack.get(io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents.EP.get());
            Double maxEp = stack.get(io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents.MAX_EP.get());
            // Stacks with no positive maximum are skipped. Worked example: cur 1234.6 and max 2000
            // give missing 765.4, shown rounded up as 766, with the pair floored to "1,234 /
            // 2,000" (grouping depends on locale). Once cur reaches max, missing clamps to 0 and
            // the line turns AQUA instead of GRAY.
            if (curEp != null && maxEp != null && maxEp > 0) {
                java.text.NumberFormat nf = java.text.NumberFormat.getIntegerInstance();
                double missing = Math.max(0, maxEp - curEp);
                e.getToolTip().add(Component.literal("EP to full charge: " + nf.format(Math.ceil(missing))
                        + "  (" + nf.format(Math.floor(curEp)) + " / " + nf.format(Math.floor(maxEp)) + ")")
                        .withStyle(missing <= 0 ? net.minecraft.ChatFormatting.AQUA : net.minecraft.ChatFormatting.GRAY));
            }
            // Hihi'Irokane items with EP get a note about their magicule bonus.
            net.minecraft.resources.ResourceLocation ridKey = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Needs the tensura namespace, a path starting with "hihiirokane_" and the EP
            // component, all three together.
            if (ridKey.getNamespace().equals("tensura") && ridKey.getPath().startsWith("hihiirokane_")
                    && stack.has(io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents.EP.get())) {
                e.getToolTip().add(Component.literal("Hihi'Irokane: while worn or held, raises magicule gain and recovery")
                        .withStyle(net.minecraft.ChatFormatting.GOLD));
            }
            // Charged marker: the item is ready to evolve at an Evolution Altar.
            net.minecraft.world.item.component.CustomData cd = e.getItemStack().get(net.minecraft.core.component.DataComponents.CUSTOM_DATA);
            // The flag is just the presence of the "tn_charged" key in custom data. Inserting at
            // index 1 puts the line directly under the item name, which is the tooltip's first
            // line.
            if (cd != null && cd.contains("tn_charged")) {
                e.getToolTip().add(1, Component.literal("Charged: ready to evolve at an Evolution Altar")
                        .withStyle(net.minecraft.ChatFormatting.AQUA));
            }
        });

        // War status over the HUD.
        WarHud.init();

        // Open the nation menu on keypress while in-game and no other screen is up.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> {
            // The loop drains every queued press. Once the first press sets a screen, later
            // presses in the same tick do nothing.
            while (MENU.consumeClick()) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.screen == null && mc.player != null) {
                    mc.setScreen(new NationScreen());
                }
            }
        });

        // Terrain tick every 10 game ticks.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientTickEvent.Post e) -> {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // Runs only on ticks where the level's game time is a multiple of 10, and never while
            // no level is loaded.
            if (mc.level != null && mc.level.getGameTime() % 10L == 0L) Terrain.tick(mc);
        });
        // Disconnect: save terrain and drop session state.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e) -> {
            // Terrain is saved first, then the session state is reset. The empty tag keeps the
            // next server from showing this server's nation data.
            Terrain.save();
            NationScreen.data = new net.minecraft.nbt.CompoundTag();
            WarHud.clear();
        });

        // Route each server push by its kind; anything else updates (and, when asked, opens) the nation menu.
        NationNet.clientSync = nbt -> {
            // Each kind branch returns, so exactly one branch handles a push. Only the final
            // fallthrough writes NationScreen.data.
            Minecraft mc = Minecraft.getInstance();
            if (nbt.getString("kind").equals("evo_paths")) {
                // A fresh map replaces PATHS as a whole. If two entries share the same "from", the
                // later one wins.
                java.util.Map<String, java.util.List<String>> paths = new java.util.HashMap<>();
                for (net.minecraft.nbt.Tag t : nbt.getList("paths", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
                    net.minecraft.nbt.CompoundTag e = (net.minecraft.nbt.CompoundTag) t;
                    java.util.List<String> to = new java.util.ArrayList<>();
                    for (net.minecraft.nbt.Tag v : e.getList("to", net.minecraft.nbt.Tag.TAG_STRING)) to.add(v.getAsString());
                    paths.put(e.getString("from"), to);
                }
                EvolutionScreen.PATHS = paths;
                return;
            }
            if (nbt.getString("kind").equals("evolve")) {
                if (mc.player != null) mc.setScreen(new EvolveScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("warhud")) {
                WarHud.set(nbt);
                return;
            }
            if (nbt.getString("kind").equals("crate")) {
                // This is the pattern most kinds follow. A refresh updates the matching screen
                // only if it is already open, and is otherwise dropped. A push without refresh
                // opens a new screen, replacing whatever is up, including an open screen of the
                // same type.
                if (mc.screen instanceof CrateScreen cs && nbt.getBoolean("refresh")) cs.update(nbt);
                else if (!nbt.getBoolean("refresh") && mc.player != null) mc.setScreen(new CrateScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("respawn")) {
                if (mc.player != null) mc.setScreen(new RespawnScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("war")) {
                if (mc.screen instanceof WarScreen ws && nbt.getBoolean("refresh")) ws.update(nbt);
                else if (!nbt.getBoolean("refresh") && mc.player != null) mc.setScreen(new WarScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("ghost")) {
                GhostRender.set(nbt);
                return;
            }
            if (nbt.getString("kind").equals("build")) {
                // Build has no refresh flag. Apart from close, any push updates an open
                // BuildScreen or else opens one.
                if (nbt.getBoolean("close")) {
                    if (mc.screen instanceof BuildScreen bs) bs.onClose();
                    return;
                }
                if (mc.screen instanceof BuildScreen bs0) bs0.update(nbt);
                else if (mc.player != null) mc.setScreen(new BuildScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("editor")) {
                if (mc.player != null) mc.setScreen(new PlayerEditScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("board")) {
                if (mc.screen instanceof ExpeditionScreen es && nbt.getBoolean("refresh")) {
                    es.update(nbt);
                } else if (!nbt.getBoolean("refresh") && mc.player != null) {
                    mc.setScreen(new ExpeditionScreen(nbt));
                }
                return;
            }
            if (nbt.getString("kind").equals("post")) {
                if (mc.screen instanceof PostScreen ps && nbt.getBoolean("refresh")) {
                    ps.update(nbt);
                } else if (!nbt.getBoolean("refresh") && mc.player != null) {
                    mc.setScreen(new PostScreen(nbt));
                }
                return;
            }
            if (nbt.getString("kind").equals("cell")) {
                if (mc.screen instanceof CellScreen cs && nbt.getBoolean("refresh")) {
                    cs.update(nbt);
                } else if (!nbt.getBoolean("refresh") && mc.player != null) {
                    mc.setScreen(new CellScreen(nbt));
                }
                return;
            }
            if (nbt.getString("kind").equals("iface")) {
                if (mc.screen instanceof InterfaceScreen is && nbt.getBoolean("refresh")) {
                    is.update(nbt);
                } else if (!nbt.getBoolean("refresh") && mc.player != null) {
                    mc.setScreen(new InterfaceScreen(nbt));
                }
                return;
            }
            if (nbt.getString("kind").equals("storage")) {
                // Storage pushes never open a screen. StorageScreen is only opened through the
                // terminal menu registered in init.
                if (mc.screen instanceof StorageScreen ss) ss.update(nbt);
                return;
            }
            if (nbt.getString("kind").equals("trade")) {
                if (mc.screen instanceof TradeScreen ts && nbt.getBoolean("refresh")) ts.update(nbt);
                else if (!nbt.getBoolean("refresh") && mc.player != null) mc.setScreen(new TradeScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("check")) {
                // Like build, except that close and update are chained in one if/else rather than
                // returning early.
                if (nbt.getBoolean("close")) {
                    if (mc.screen instanceof CheckScreen cs) cs.onClose();
                } else if (mc.screen instanceof CheckScreen cs) cs.update(nbt);
                else if (mc.player != null) mc.setScreen(new CheckScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("work")) {
                if (mc.screen instanceof WorkScreen ws && nbt.getBoolean("refresh")) ws.update(nbt);
                else if (!nbt.getBoolean("refresh") && mc.player != null) mc.setScreen(new WorkScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("gate")) {
                // Close is checked before the refresh logic, so a close push never opens a
                // GateScreen.
                if (nbt.getBoolean("close")) {
                    if (mc.screen instanceof GateScreen gs) gs.onClose();
                    return;
                }
                if (mc.screen instanceof GateScreen gs && nbt.getBoolean("refresh")) gs.update(nbt);
                else if (!nbt.getBoolean("refresh") && mc.player != null) mc.setScreen(new GateScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("mail")) {
                if (mc.screen instanceof MailScreen ms && nbt.getBoolean("refresh")) ms.update(nbt);
                else if (!nbt.getBoolean("refresh") && mc.player != null) mc.setScreen(new MailScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("letter")) {
                if (mc.player != null) mc.setScreen(new LetterScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("pact")) {
                if (mc.screen instanceof PactScreen ps && nbt.getBoolean("refresh")) ps.update(nbt);
                else if (!nbt.getBoolean("refresh") && mc.player != null) mc.setScreen(new PactScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("evo")) {
                if (mc.screen instanceof EvolutionScreen es && nbt.getBoolean("refresh")) es.update(nbt);
                else if (!nbt.getBoolean("refresh") && mc.player != null) mc.setScreen(new EvolutionScreen(nbt));
                return;
            }
            if (nbt.getString("kind").equals("donate")) {
                if (mc.player != null) mc.setScreen(new DonateScreen(nbt));
                return;
            }
            // These checks run in order and the first matching type wins. Any other PanelScreen,
            // such as CrateScreen, gets the generic onSync.
            NationScreen.data = nbt;
            if (mc.screen instanceof DonateScreen ds) {
                ds.onSync(nbt);
            } else if (mc.screen instanceof GateScreen gs) {
                gs.onSync(nbt);
            } else if (mc.screen instanceof StorageScreen ss2) {
                ss2.onSync(nbt);
            } else if (mc.screen instanceof PanelScreen ps) {
                ps.onSync(nbt);
            } else if (mc.screen instanceof NationScreen ns) {
                ns.onSync(nbt);
                // A tab switch happens only when the server sets "open".
                if (nbt.getBoolean("open")) ns.openTab(nbt.getString("tab"));
            } else if (nbt.getBoolean("open") && mc.player != null) {
                // The screen is set before onSync and openTab, so it is already the active screen
                // when its data and tab arrive.
                NationScreen ns = new NationScreen();
                mc.setScreen(ns);
                ns.onSync(nbt);
                ns.openTab(nbt.getString("tab"));
            }
        };
    }

    /** Convenience for sending an action from any screen. */
    static void send(String action, String key, String arg) {
        // Null key or argument is sent as an empty string, so the packet never carries null.
        PacketDistributor.sendToServer(new NationNet.Action(action, key == null ? "" : key, arg == null ? "" : arg));
    }
}
