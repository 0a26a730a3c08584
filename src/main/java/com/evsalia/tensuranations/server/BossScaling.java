/*
 * Scales configured boss entity types to nearby players. When a boss joins a level, and then once
 * every 60 ticks, scale takes the highest EP among non-spectator players in range and sets health
 * and attack damage modifiers from the configured curves; armor and toughness multipliers are
 * applied on the first scaling only. A freshly spawned boss can be refused inside claimed land.
 * For boss hits on a non-boss player, a HIGHEST listener records the raw incoming amount in RAW,
 * and LOWEST listeners on the incoming and Pre damage events raise the damage back to a floor
 * derived from that amount. A separate Pre listener caps boss hits on any non-boss victim by its
 * max health and armor.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.TensuraNations;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Scales configured boss entities to the strongest nearby player's EP: health
 * and damage follow the configured curves, armor gets a flat multiplier once,
 * and boss hits on players get a pierce floor and an optional ceiling.
 */
public final class BossScaling {
    private BossScaling() {}

    /**
     * Persistent-data key that stores the highest EP the boss has been scaled for. Its presence
     * marks that first-time setup has run.
     */
    private static final String KEY = "tn_boss_ep";
    /**
     * These modifier ids are fixed, so addOrReplacePermanentModifier replaces the previous
     * modifier instead of stacking a new one.
     */
    private static final ResourceLocation HP = TensuraNations.id("boss_health");
    private static final ResourceLocation DMG = TensuraNations.id("boss_damage");
    private static final ResourceLocation ARM = TensuraNations.id("boss_armor");
    private static final ResourceLocation TGH = TensuraNations.id("boss_toughness");

    /** Is this entity's type one of the configured bosses? */
    static boolean isBoss(LivingEntity e) {
        String id = idOf(e);
        // An exact match on the full registry id string; there are no patterns or wildcards.
        return com.evsalia.tensuranations.Config.BOSS_IDS.get().stream()
                .anyMatch(s -> s.equals(id));
    }

    /**
     * Returns the registry id of the entity's type as a "namespace:path" string, which both the
     * boss list and the override entries are matched against.
     */
    static String idOf(LivingEntity e) {
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(e.getType()).toString();
    }

    /** "modid:type=hp,dmg" — per-boss multipliers over the shared curves. */
    static double[] override(String id) {
        // Only the first entry whose id matches is used, and a bad number in it falls to break. A
        // bad number and no matching entry both give {1, 1}. For example, "=2,0.5" after the id
        // yields {2, 0.5}, while "=2" alone yields {2, 1}.
        for (String s : com.evsalia.tensuranations.Config.BOSS_OVERRIDES.get()) {
            int eq = s.indexOf('=');
            if (eq < 0 || !s.substring(0, eq).trim().equals(id)) continue;
            String[] parts = s.substring(eq + 1).split(",");
            try {
                return new double[]{Double.parseDouble(parts[0].trim()),
                        parts.length > 1 ? Double.parseDouble(parts[1].trim()) : 1.0};
            } catch (Exception ignored) {}
            break;
        }
        return new double[]{1, 1};
    }

    /**
     * Reads "ep=multiplier" entries in list order, which must ascend in EP; malformed entries and
     * entries with EP of 0 or less are skipped. At or below the first point, its multiplier is
     * returned; past the last point, the last multiplier; with no valid points, 1. Between two
     * points the multiplier is interpolated on log EP: with 1000=1 and 10000=3, EP 3162 lies
     * halfway on the log scale and gives about 2.
     */
    static double curve(List<? extends String> curve, double ep) {
        double prevEp = -1, prevMul = 1;
        boolean has = false;
        for (String s : curve) {
            int eq = s.indexOf('=');
            if (eq < 0) continue;
            double e, m;
            try {
                e = Double.parseDouble(s.substring(0, eq).trim());
                m = Double.parseDouble(s.substring(eq + 1).trim());
            } catch (Exception ex) { continue; }
            if (e <= 0) continue;
            if (ep <= e)
                return has ? prevMul + (m - prevMul) * (Math.log(Math.max(ep, prevEp) / prevEp)
                        / Math.log(e / prevEp)) : m;
            prevEp = e;
            prevMul = m;
            has = true;
        }
        return has ? prevMul : 1;
    }

    /**
     * Holds the raw amount of the latest boss hit per victim UUID. It is written at HIGHEST and
     * read by both floor listeners for the same hit.
     */
    private static final java.util.Map<java.util.UUID, Float> RAW = new java.util.HashMap<>();

    /**
     * True when either the causing or the direct entity is a boss and the victim is not, so damage
     * between bosses gets no floor.
     */
    private static boolean bossHit(DamageSource src, LivingEntity victim) {
        boolean bossDealt = (src.getEntity() instanceof LivingEntity a && isBoss(a))
                || (src.getDirectEntity() instanceof LivingEntity d && isBoss(d));
        return bossDealt && !isBoss(victim);
    }

    public static void register() {
        var bus = net.neoforged.neoforge.common.NeoForge.EVENT_BUS;
        bus.addListener((EntityJoinLevelEvent e) -> {
            if (e.getLevel().isClientSide() || !com.evsalia.tensuranations.Config.BOSS_ON.get()) return;
            if (e.getEntity() instanceof LivingEntity le && isBoss(le)) {
                // Only fresh spawns are refused. Bosses loaded from disk stay even where
                // Protection.ownerAt finds an owner.
                if (!e.loadedFromDisk() && com.evsalia.tensuranations.Config.BOSS_NO_CLAIMS.get()
                        && Protection.ownerAt(e.getLevel(), le.blockPosition()) != null) {
                    e.setCanceled(true);
                    return;
                }
                if (e.getLevel() instanceof ServerLevel lvl) scale(lvl, le);
            }
        });
        // Capture the raw amount before any reduction; at the very end restore
        // at least the unpierced share, even if the damage was canceled.
        bus.addListener(net.neoforged.bus.api.EventPriority.HIGHEST, false,
                LivingIncomingDamageEvent.class, e -> {
                    // Only player victims are tracked, and each new boss hit overwrites that
                    // player's stored amount.
                    if (e.getEntity().level().isClientSide()
                            || !(e.getEntity() instanceof ServerPlayer)
                            || !com.evsalia.tensuranations.Config.BOSS_ON.get()) return;
                    if (bossHit(e.getSource(), e.getEntity()))
                        RAW.put(e.getEntity().getUUID(), e.getAmount());
                });
        // The true argument makes this listener receive cancelled events too, which is what lets
        // it undo a cancellation.
        bus.addListener(net.neoforged.bus.api.EventPriority.LOWEST, true,
                LivingIncomingDamageEvent.class, e -> {
                    if (e.getEntity().level().isClientSide()
                            || !(e.getEntity() instanceof ServerPlayer)
                            || !com.evsalia.tensuranations.Config.BOSS_ON.get()) return;
                    if (!bossHit(e.getSource(), e.getEntity())) return;
                    Float raw = RAW.get(e.getEntity().getUUID());
                    if (raw == null) return;
                    // The local pierce is the share that must get through: 1 minus the configured
                    // BOSS_PIERCE. With BOSS_PIERCE 0.25 and a raw hit of 20, the floor is 15, and
                    // a cancelled or smaller hit becomes 15. With BOSS_PIERCE of 1 or more, pierce
                    // is not above 0 and no floor applies.
                    double pierce = 1.0 - com.evsalia.tensuranations.Config.BOSS_PIERCE.get();
                    float min = (float) (raw * pierce);
                    if (pierce > 0 && (e.isCanceled() || e.getAmount() < min)) {
                        e.setCanceled(false);
                        e.setAmount(min);
                    }
                });
        // Apply the same floor again on the Pre event, after armor and other reductions.
        bus.addListener(net.neoforged.bus.api.EventPriority.LOWEST, true,
                LivingDamageEvent.Pre.class, e -> {
                    if (e.getEntity().level().isClientSide()
                            || !(e.getEntity() instanceof ServerPlayer)
                            || !com.evsalia.tensuranations.Config.BOSS_ON.get()) return;
                    if (!bossHit(e.getSource(), e.getEntity())) return;
                    // No stored amount means no HIGHEST capture has happened for this player, so
                    // nothing is raised.
                    Float raw = RAW.get(e.getEntity().getUUID());
                    if (raw == null) return;
                    double pierce = 1.0 - com.evsalia.tensuranations.Config.BOSS_PIERCE.get();
                    float min = (float) (raw * pierce);
                    if (pierce > 0 && e.getNewDamage() < min) e.setNewDamage(min);
                });
        // The ceiling: a boss hits at most (1 + (cap-1)×fraction) times the
        // victim's max health, where fraction is the victim's armor over the
        // configured armor needed. Bosses hitting bosses are exempt.
        bus.addListener(net.neoforged.bus.api.EventPriority.LOWEST, (LivingDamageEvent.Pre e) -> {
            // A configured cap of zero or less turns the ceiling off.
            double cap = com.evsalia.tensuranations.Config.BOSS_HIT_CAP.get();
            if (cap <= 0 || !com.evsalia.tensuranations.Config.BOSS_ON.get()) return;
            LivingEntity victim = e.getEntity();
            if (victim.level().isClientSide()) return;
            var src = e.getSource();
            boolean bossDealt = (src.getEntity() instanceof LivingEntity a && isBoss(a))
                    || (src.getDirectEntity() instanceof LivingEntity d && isBoss(d));
            if (!bossDealt || isBoss(victim)) return;
            double fraction = Math.min(1.0, victim.getArmorValue()
                    / com.evsalia.tensuranations.Config.BOSS_ARMOR_NEEDED.get());
            // Worked example: cap 3, armor 10 of 20 needed, max health 20 gives fraction 0.5 and a
            // ceiling of 20 × (1 + 2 × 0.5) = 40. With no armor the ceiling is exactly max health.
            float ceiling = (float) (victim.getMaxHealth() * (1.0 + (cap - 1.0) * fraction));
            if (e.getNewDamage() > ceiling) e.setNewDamage(ceiling);
        });
        bus.addListener(net.neoforged.bus.api.EventPriority.LOWEST, true,
                LivingIncomingDamageEvent.class, e -> {
                    // These two listeners only log and change nothing, and they run whether or not
                    // BOSS_ON is set.
                    if (!com.evsalia.tensuranations.Config.BOSS_DEBUG.get()) return;
                    if (e.getEntity().level().isClientSide()
                            || !(e.getEntity() instanceof ServerPlayer)) return;
                    var src = e.getSource();
                    boolean bossDealt = (src.getEntity() instanceof LivingEntity a && isBoss(a))
                            || (src.getDirectEntity() instanceof LivingEntity d && isBoss(d));
                    if (!bossDealt) return;
                    // getEntity can be null for sources without a causing entity, which are logged
                    // as "?".
                    org.slf4j.LoggerFactory.getLogger("BossHits").info(
                            "incoming {} from {} type={} amount={} cancelled={}",
                            e.getEntity().getName().getString(),
                            src.getEntity() != null ? idOf(src.getEntity()) : "?",
                            src.type().msgId(), e.getAmount(), e.isCanceled());
                });
        bus.addListener(net.neoforged.bus.api.EventPriority.LOWEST, true,
                LivingDamageEvent.Pre.class, e -> {
                    if (!com.evsalia.tensuranations.Config.BOSS_DEBUG.get()) return;
                    if (e.getEntity().level().isClientSide()
                            || !(e.getEntity() instanceof ServerPlayer)) return;
                    var src = e.getSource();
                    boolean bossDealt = (src.getEntity() instanceof LivingEntity a && isBoss(a))
                            || (src.getDirectEntity() instanceof LivingEntity d && isBoss(d));
                    if (!bossDealt) return;
                    // Logs the Pre-stage damage together with the victim's max health and armor,
                    // to compare against the ceiling.
                    org.slf4j.LoggerFactory.getLogger("BossHits").info(
                            "applied to {}: {} (max health {}, armor {})",
                            e.getEntity().getName().getString(), e.getNewDamage(),
                            e.getEntity().getMaxHealth(), e.getEntity().getArmorValue());
                });
        // Rescale bosses every 60 ticks as stronger players come near.
        bus.addListener((EntityTickEvent.Post e) -> {
            if (!(e.getEntity() instanceof LivingEntity le))return;
            // The window check runs before the config and registry lookups, so on 59 of every 60
            // ticks the listener returns at once. Each boss rescales on its own tickCount.
            if (le.tickCount % 60 != 7) return;
            if (le.level().isClientSide() || !com.evsalia.tensuranations.Config.BOSS_ON.get() 
                    || !isBoss(le)) return;
            if (le.level() instanceof ServerLevel lvl) scale(lvl, le);
        });
    }

    /**
     * The same for any Entity, such as a non-living damage source.
     */
    static String idOf(Entity entity) {
        // Lets the debug log name a damage source entity that need not be living.
        return net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .getKey(entity.getType()).toString();
    }

    static void scale(ServerLevel level, LivingEntity boss) {
        double radius = com.evsalia.tensuranations.Config.BOSS_RADIUS.get();
        double ep = 0;
        // Compares squared distance with the squared radius; a radius of 32 means 1024.
        for (ServerPlayer p : level.players())
            if (!p.isSpectator() && p.distanceToSqr(boss) <= radius * radius)
                ep = Math.max(ep, WarFight.playerEp(p));

        CompoundTag data = boss.getPersistentData();
        double best = data.getDouble(KEY);
        boolean first = !data.contains(KEY);
        // Rescales only when EP beats the stored best by more than 5%: with a best of 1000, EP
        // must exceed 1050. Lower EP never weakens a boss already scaled.
        if (!first && ep <= best * 1.05) return;

        if (first) {
            // The armor and toughness multipliers are applied on the first scaling only.
            armor(boss, Attributes.ARMOR, ARM);
            armor(boss, Attributes.ARMOR_TOUGHNESS, TGH);
        }
        // From here on ep is at least best: best reads 0 on the first call and is below ep/1.05
        // afterwards, so the stored value becomes ep.
        best = Math.max(best, ep);
        data.putDouble(KEY, best);
        double[] m = override(idOf(boss));
        double hpMul = curve(com.evsalia.tensuranations.Config.BOSS_HP_CURVE.get(), ep) * m[0];
        double dmgMul = curve(com.evsalia.tensuranations.Config.BOSS_DMG_CURVE.get(), ep) * m[1];

        var hp = boss.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            // Keeps the boss's current health fraction across the max health change, so a boss at
            // half health stays at half. The first scaling heals it to full. Math.max(1f, …)
            // guards against dividing by a max health below 1.
            float frac = boss.getHealth() / Math.max(1f, boss.getMaxHealth());
            // ADD_MULTIPLIED_TOTAL with hpMul − 1 multiplies the attribute's total by hpMul: 2.5
            // turns 100 max health into 250.
            hp.addOrReplacePermanentModifier(new AttributeModifier(HP, hpMul - 1,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            boss.setHealth(first ? boss.getMaxHealth() : frac * boss.getMaxHealth());
        }
        var dmg = boss.getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null)
            dmg.addOrReplacePermanentModifier(new AttributeModifier(DMG, dmgMul - 1,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    private static void armor(LivingEntity boss, net.minecraft.core.Holder<Attribute> attr, ResourceLocation id) {
        // Multiplies the attribute's total by BOSS_ARMOR_MULT. An entity without the attribute is
        // left unchanged.
        var inst = boss.getAttribute(attr);
        if (inst != null) inst.addOrReplacePermanentModifier(new AttributeModifier(id,
                com.evsalia.tensuranations.Config.BOSS_ARMOR_MULT.get() - 1,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }
}
