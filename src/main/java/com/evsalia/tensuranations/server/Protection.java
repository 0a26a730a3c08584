package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Core protection: owned land is closed for building, breaking, explosions, griefing mobs, and
 * player-vs-player combat, except inside an active war with that nation. Plus entry messages
 * and the unbreakable nation blocks.
 */
public final class Protection {

    private Protection() {
    }

    /** Players who bypass land protection. */
    public static final Set<UUID> BYPASS = new HashSet<>();

    /** Players visiting a Nation: barred from building. */
    public static final Set<UUID> VISITOR = new HashSet<>();

    /**
     * Game time of each player's last "land belongs to" warning; cleared on logout.
     */
    private static final Map<UUID, Long> LAST_WARNING = new HashMap<>();
    /**
     * Last nation id each player stood in, null for wilderness; cleared on logout.
     */
    private static final Map<UUID, UUID> LAST_LAND = new HashMap<>();

    /**
     * Mob-grief hook: may this mob not destroy the block here? Owned land is protected from mobs.
     */
    public static boolean mobMayNotBreak(Level level, BlockPos pos, Entity entity) {
        // Client-side checks and non-mob entities never deny.
        if (level.isClientSide || !(entity instanceof Mob)) {
            return false;
        }
        try {
            return ownerAt(level, pos) != null; // true = deny the break
        } catch (RuntimeException e) {
            return false; // never throw out of a vanilla hook
        }
    }

    static Nation ownerAt(Level level, BlockPos pos) {
        // With no server every position reads as unowned, so all checks here allow.
        if (level.isClientSide || level.getServer() == null) {
            return null;
        }
        return NationData.get(level.getServer()).ownerAt(level, pos);
    }

    /** Building permission for a player at a position: owner members, or bypass. */
    public static boolean allowed(Player player, BlockPos pos) {
        Nation owner = ownerAt(player.level(), pos);
        // Unowned land and bypass players are checked first; a bypass player is allowed even if
        // listed as a visitor.
        if (owner == null || BYPASS.contains(player.getUUID())) {
            return true;
        }
        // Players visiting a Nation may not build there.
        if (VISITOR.contains(player.getUUID())) {
            return false;
        }
        // On owned land, only members of the owning nation may build.
        return owner.members.containsKey(player.getUUID());
    }

    static void warn(Player player, Nation owner) {
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        long now = sp.level().getGameTime();
        Long last = LAST_WARNING.get(sp.getUUID());
        // At most one warning per 30 game ticks (1.5 s at 20 ticks per second) for each player.
        if (last != null && now - last < 30) {
            return;
        }
        LAST_WARNING.put(sp.getUUID(), now);
        sp.displayClientMessage(Component.literal("This land belongs to ")
                .withStyle(ChatFormatting.RED).append(owner.displayName()), true);
    }

    /** Cancel-and-warn helper. Returns true if the action should be blocked. */
    static boolean deny(Player player, BlockPos pos) {
        // A null player is never denied here, so no-player breaks have to be blocked separately.
        if (player == null || player.level().isClientSide) {
            return false;
        }
        if (allowed(player, pos)) {
            return false;
        }
        Nation owner = ownerAt(player.level(), pos);
        warn(player, owner);
        return true;
    }

    /** Doors and switches, which visitors may use where the nation allows it. */
    static boolean doorLike(BlockState state) {
        var block = state.getBlock();
        return block instanceof DoorBlock
                || block instanceof TrapDoorBlock
                || block instanceof FenceGateBlock
                || block instanceof ButtonBlock
                || block instanceof LeverBlock
                || block instanceof PressurePlateBlock;
    }

    public static void register() {
        IEventBus bus = NeoForge.EVENT_BUS;

        // Breaking on owned land. Command Lecterns, Treasury Vaults and the Nation Core are never broken.
        bus.addListener((BlockEvent.BreakEvent event) -> {
            // Nation blocks are checked before the war branch, so neither a war nor bypass lets
            // them break.
            if (event.getState().is(TensuraNations.COMMAND_LECTERN.get())) {
                event.setCanceled(true);
                if (event.getPlayer() instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.literal("Command Lecterns can't be broken. "
                            + "The Ruler or Co-Ruler can pack one up: sneak + right-click.")
                            .withStyle(ChatFormatting.GOLD), true);
                }
                return;
            }
            if (event.getState().is(TensuraNations.TREASURY_VAULT.get())) {
                event.setCanceled(true);
                if (event.getPlayer() instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.literal("Treasury Vaults can't be broken. "
                            + "The Ruler or Co-Ruler can pack one up: sneak + right-click.")
                            .withStyle(ChatFormatting.GOLD), true);
                }
                return;
            }
            if (event.getState().is(TensuraNations.NATION_CORE.get())) {
                event.setCanceled(true);
                if (event.getPlayer() instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.literal("The Nation Core can't be broken. "
                            + "The Ruler can move it with /nation relocate.")
                            .withStyle(ChatFormatting.GOLD), true);
                }
                return;
            }
            // WAR-STATE: an enemy's break is handed to WarDamage instead of happening normally.
            if (event.getPlayer() instanceof ServerPlayer attacker
                    && event.getLevel() instanceof Level level) {
                Nation nation = ownerAt(level, event.getPos());
                War war = nation == null ? null : WarDamage.enemyWar(
                        NationData.get(attacker.getServer()), attacker, nation, event.getPos());
                if (war != null) {
                    // The normal break is always cancelled; an allowed war break happens only
                    // through WarDamage.enemyBreak.
                    event.setCanceled(true);
                    if (WarDamage.breakable(level, event.getPos(), event.getState())) {
                        WarDamage.enemyBreak(level, war, event.getPos());
                    } else {
                        attacker.displayClientMessage(Component.literal(
                                        "Containers and nation blocks can't be broken, even in a war.")
                                .withStyle(ChatFormatting.RED), true);
                    }
                    return;
                }
            }
            // No-player breaks on owned land are blocked.
            if (event.getPlayer() == null && event.getLevel() instanceof Level level
                    && ownerAt(level, event.getPos()) != null) {
                // Needed because deny lets a null player through.
                event.setCanceled(true);
                return;
            }
            if (deny(event.getPlayer(), event.getPos())) {
                event.setCanceled(true);
            }
        });
        bus.addListener((BlockEvent.EntityPlaceEvent event) -> {
            if (event.getEntity() instanceof Player player) {
                // War Banners may always be placed.
                if (event.getPlacedBlock().is(TensuraNations.WAR_BANNER.get())) {
                    // Banner placement skips every land check, including on land where placing is
                    // otherwise refused.
                    return;
                }
                // Placing on an enemy's land during a war is logged for WarDamage and allowed.
                if (player instanceof ServerPlayer placer && event.getLevel() instanceof Level level) {
                    Nation nation = ownerAt(level, event.getPos());
                    War war = nation == null ? null : WarDamage.enemyWar(
                            NationData.get(placer.getServer()), placer, nation, event.getPos());
                    if (war != null) {
                        // Logged with the block snapshot's state and then allowed without the
                        // member check.
                        WarDamage.logState(level, war, event.getPos(), event.getBlockSnapshot().getState());
                        return;
                    }
                }
                if (deny(player, event.getPos())) {
                    event.setCanceled(true);
                }
            } else if (event.getEntity() != null
                    && ownerAt(event.getEntity().level(), event.getPos()) != null) {
                // Non-player entities may never place blocks on owned land.
                event.setCanceled(true);
            }
        });

        // Right-clicking blocks on owned land.
        bus.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            // Owner lookup and war state are server-side only.
            if (event.getLevel().isClientSide) {
                return;
            }
            Nation owner = ownerAt(event.getLevel(), event.getPos());
            // Applies to anyone, not only visitors, and only when the nation allows it; sneaking
            // with an item in hand still goes through the normal checks.
            boolean visitorDoor = owner != null && owner.visitorsUseDoors
                    && doorLike(event.getLevel().getBlockState(event.getPos()))
                    && (event.getEntity().getMainHandItem().isEmpty()
                    || !event.getEntity().isShiftKeyDown());
            if (visitorDoor) {
                return;
            }
            // War Banners may always be used.
            if (event.getItemStack().is(TensuraNations.WAR_BANNER_ITEM.get())) {
                return;
            }
            // Mailboxes are always usable, and so are Treasury Vaults (outsiders donate there) and
            // Nation Cores (outsiders get the nation's info).
            BlockState target = event.getLevel().getBlockState(event.getPos());
            if (target.is(TensuraNations.MAILBOX.get()) || target.is(TensuraNations.TREASURY_VAULT.get())
                    || target.is(TensuraNations.NATION_CORE.get())) {
                return;
            }
            // WAR-STATE: doors, switches and breakable blocks may be used on an enemy's land; using TNT is logged.
            if (owner != null && event.getEntity() instanceof ServerPlayer attacker) {
                // On enemy land in a war, blocks that are neither door-like nor breakable are
                // refused, while item use is left to continue.
                if (WarDamage.enemyWar(NationData.get(attacker.getServer()), attacker, owner, event.getPos())
                        != null) {
                    BlockState clicked = event.getLevel().getBlockState(event.getPos());
                    if (!doorLike(clicked)
                            && !WarDamage.breakable(event.getLevel(), event.getPos(), clicked)) {
                        event.setUseBlock(TriState.FALSE);
                        return;
                    }
                    // The war is looked up again here; the earlier call only confirmed it exists.
                    War war = WarDamage.enemyWar(NationData.get(attacker.getServer()), attacker, owner,
                            event.getPos());
                    if (war != null && clicked.getBlock() instanceof TntBlock) {
                        // Right-clicking TNT is logged so the war damage covers it.
                        WarDamage.log(event.getLevel(), war, event.getPos());
                    }
                    return;
                }
            }
            // The Teleport Focus may be used when not sneaking.
            if (event.getLevel().getBlockState(event.getPos()).is(TensuraNations.TELEPORT_FOCUS.get())
                    && !event.getEntity().isShiftKeyDown()) {
                return;
            }
            if (deny(event.getEntity(), event.getPos())) {
                event.setCanceled(true);
            }
        });
        bus.addListener((PlayerInteractEvent.EntityInteract event) -> {
            Entity target = event.getTarget();
            // Only armor stands and hanging entities are guarded; other entities can be interacted
            // with freely.
            if (target instanceof ArmorStand || target instanceof HangingEntity) {
                if (deny(event.getEntity(), target.blockPosition())) {
                    event.setCanceled(true);
                }
            }
        });
        bus.addListener((PlayerInteractEvent.EntityInteractSpecific event) -> {
            Entity target = event.getTarget();
            // "No placing or TAKING items into the armor stands or paintings ON the land."
            if (target instanceof ArmorStand || target instanceof HangingEntity) {
                if (deny(event.getEntity(), target.blockPosition())) {
                    event.setCanceled(true);
                }
            }
        });

        // Attacking armor stands, hangings and other non-living entities on owned land.
        bus.addListener((AttackEntityEvent event) -> {
            Entity target = event.getTarget();
            // Living targets pass here; combat between players is handled by the damage listener.
            if ((target instanceof ArmorStand || target instanceof HangingEntity
                    || !(target instanceof LivingEntity))
                    && deny(event.getEntity(), target.blockPosition())) {
                event.setCanceled(true);
            }
        });

        // Only permitted players may trample farmland on owned land.
        bus.addListener((BlockEvent.FarmlandTrampleEvent event) -> {
            var entity = event.getEntity();
            // Trampling outside owned land is never interfered with.
            if (ownerAt((Level) event.getLevel(), event.getPos()) == null) {
                return;
            }
            // On owned land, mobs and other non-player entities never trample farmland.
            if (!(entity instanceof Player player) || !allowed(player, event.getPos())) {
                event.setCanceled(true);
            }
        });

        // EXPLOSIONS: owned land is protected, except breakable blocks in an open, uncontested war,
        // which are logged and removed without drops. Nation Cores never break.
        bus.addListener((ExplosionEvent.Detonate event) -> {
            Level level = event.getLevel();
            if (level.isClientSide) {
                return;
            }
            // With no server there is no data, so every war lookup below yields null and owned
            // blocks are kept.
            NationData dataBoom = level.getServer() == null ? null : NationData.get(level.getServer());
            // War blocks to clear once the blast list is filtered.
            List<BlockPos> grinds = new ArrayList<>();
            // Returning true removes the position from the blast, keeping the block intact.
            event.getAffectedBlocks().removeIf(pos -> {
                // Nation Cores are spared even on unowned land.
                if (level.getBlockState(pos).is(TensuraNations.NATION_CORE.get())) {
                    return true;
                }
                Nation owner = ownerAt(level, pos);
                if (owner == null) {
                    return false;
                }
                War war = dataBoom == null ? null : WarDamage.openWar(dataBoom, owner);
                // Any contested chunk keeps its blocks even during an open war.
                if (war == null || LandService.contested(dataBoom, new ChunkPos(pos).toLong(), war)) {
                    return true; // no war / contested -> never broken
                }
                BlockState st = level.getBlockState(pos);
                // Air stays in the list; there is nothing to protect.
                if (st.isAir()) {
                    return false;
                }
                if (!WarDamage.breakable(level, pos, st)) {
                    return true; // unbreakable on claimed land even during a war
                }
                // Breakable war blocks are removed from the blast and set to air afterwards, so
                // they give no drops.
                WarDamage.log(level, war, pos);
                grinds.add(pos);
                return true;
            });
            // Removal happens after filtering so the blast list is not changed by block updates
            // while it is being filtered.
            for (BlockPos pos : grinds) {
                // Flag 3 updates neighbours and sends the change to clients.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        });

        // Mobs grief nothing in owned land.
        bus.addListener((EntityMobGriefingEvent event) -> {
            Entity entity = event.getEntity();
            // Judged by the mob's own position, not the block it targets; players are never
            // restricted here.
            if (entity != null && !(entity instanceof Player)
                    && ownerAt(entity.level(), entity.blockPosition()) != null) {
                event.setCanGrief(false);
            }
        });

        // PLAYER VS PLAYER: blocked in owned land unless the two are officially at war (player-vs-environment
        // still passes - this subscribes to player damage only).
        bus.addListener((LivingIncomingDamageEvent event) -> {
            if (!(event.getEntity() instanceof Player victim) || victim.level().isClientSide) {
                return;
            }
            // Damage not caused by a player, and self-inflicted damage, is never blocked.
            if (!(event.getSource().getEntity() instanceof Player attacker) || attacker == victim) {
                return;
            }
            if (victim.getServer() != null) {
                NationData d = NationData.get(victim.getServer());
                // A war fight is allowed anywhere, before land is considered.
                if (WarFight.fighting(d, d.of(victim.getUUID()), d.of(attacker.getUUID()))) {
                    return; // sanctioned war fight
                }
            }
            // Blocked if either the victim or the attacker stands on owned land.
            if (ownerAt(victim.level(), victim.blockPosition()) != null
                    || ownerAt(attacker.level(), attacker.blockPosition()) != null) {
                event.setCanceled(true);
                if (attacker instanceof ServerPlayer sp) {
                    sp.displayClientMessage(Component.literal("No fighting in nation land outside a war.")
                            .withStyle(ChatFormatting.RED), true);
                }
            }
        });

        // Entry messages: announce the nation, or the wilderness, when a player crosses a land border.
        bus.addListener((PlayerTickEvent.Post event) -> {
            if (!(event.getEntity() instanceof ServerPlayer player)
                    || player.tickCount % 10 != 0 || !Config.ENTER_MESSAGES.get()) {
                return;
            }
            Nation here = ownerAt(player.level(), player.blockPosition());
            UUID hereId = here == null ? null : here.id;
            UUID lastId = LAST_LAND.get(player.getUUID());
            // Staying in the same nation, or in wilderness, shows nothing.
            if (Objects.equals(hereId, lastId)) {
                return;
            }
            LAST_LAND.put(player.getUUID(), hereId);
            if (here != null) {
                player.displayClientMessage(Component.literal("\u2726 ").withStyle(ChatFormatting.AQUA)
                        .append(here.displayName())
                        .append(Component.literal(" \u2726").withStyle(ChatFormatting.AQUA)), true);
            } else if (lastId != null) {
                player.displayClientMessage(Component.literal("Wilderness").withStyle(ChatFormatting.DARK_GREEN),
                        true);
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // Clearing on logout means the nation is announced again on the next login.
            LAST_LAND.remove(event.getEntity().getUUID());
            LAST_WARNING.remove(event.getEntity().getUUID());
        });
    }
}
