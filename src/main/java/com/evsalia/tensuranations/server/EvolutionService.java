/*
 * Runs the server side of the Evolution Altar and of magicule infusion into items that carry EP.
 * register hooks a tick that does its work every 40 ticks: it flags charged items, refreshes the
 * hihiirokane attribute bonuses and, every 1200 ticks, pays back infusion debt. Kills also pay
 * back debt, and datapack sync pushes the evolution paths to clients. The altar screen is fed by
 * send, which packs the player's EP items, their paths and catalyst counts into one NationNet.Sync
 * tag. act takes the client's reply and routes it to evolve or infuse, each ending with another
 * send carrying a toast, while infuse and regrow share the day, today and debt values under
 * tn_infusion in the player's persistent data.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.block.EvolutionAltarBlock;
import com.evsalia.tensuranations.data.Circles;
import com.evsalia.tensuranations.data.Evolutions;
import com.evsalia.tensuranations.net.NationNet;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.item.misc.TensuraDataComponents;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Item evolution and infusion at the Evolution Altar: an item charged to its max EP can evolve
 * along its configured paths, and players can give up max magicule to add EP to an item at a
 * configurable ratio, limited by a daily percentage, a minimum max-magicule floor and a per-item cap.
 */
public final class EvolutionService {

    /** Persistent-data key holding the player's infusion bookkeeping (day, today, debt). */
    private static final String KEY = "tn_infusion";

    /** Marks an item whose charged state has already been announced. */
    private static final String FLAG = "tn_charged";
    /**
     * Fixed modifier ids let apply find and replace the same modifier on every pass instead of
     * stacking new ones.
     */
    private static final ResourceLocation HIHI_GAIN_ID = TensuraNations.id("hihi_gain");
    private static final ResourceLocation HIHI_REGEN_ID = TensuraNations.id("hihi_regen");

    /**
     * True only for a non-empty stack that carries the EP component and whose registry id is in
     * the "tensura" namespace with a path starting "hihiirokane_".
     */
    private static boolean hihi(ItemStack s) {
        if (s.isEmpty() || !s.has(TensuraDataComponents.EP.get())) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(s.getItem());
        return id.getNamespace().equals("tensura") && id.getPath().startsWith("hihiirokane_");
    }

    /** Counts equipped hihiirokane pieces (armor and main hand) and scales the magicule gain
     *  and regeneration bonuses by that count. */
    private static void hihiEffect(ServerPlayer p) {
        int n = 0;
        for (ItemStack s : p.getArmorSlots()) if (hihi(s)) n++;
        if (hihi(p.getMainHandItem())) n++;
        // The count is capped by config before scaling: three pieces with a per-piece gain of 0.05
        // give a 0.15 ADD_MULTIPLIED_BASE modifier, and zero pieces give 0, which apply turns into
        // removal.
        n = Math.min(n, Config.HIHI_MAX_PIECES.get());
        apply(p, TensuraAttributes.MAGICULE_GAIN, HIHI_GAIN_ID, n * Config.HIHI_GAIN.get());
        apply(p, TensuraAttributes.MAGICULE_REGENERATION_MULTIPLIER, HIHI_REGEN_ID, n * Config.HIHI_REGEN.get());
    }

    /** Keeps one bonus EXACT (no double-stacking across re-runs) and converges on config changes. */
    private static void apply(ServerPlayer p, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr, ResourceLocation id, double add) {
        var inst = p.getAttribute(attr);
        if (inst == null) return;
        var m = inst.getModifier(id);
        // A zero or negative bonus removes any existing modifier, so taking the pieces off clears
        // the bonus on the next pass.
        if (add <= 0) { if (m != null) inst.removeModifier(id); return; }
        // The same amount within 1e-9 leaves the modifier alone, so the 2-second tick does not
        // churn it.
        if (m != null && Math.abs(m.amount() - add) < 1e-9) return;
        // The old modifier must go first because vanilla rejects adding a modifier whose id is
        // already applied, so a changed config value replaces the old amount. Transient modifiers
        // are not saved with the player, and the tick re-creates them.
        inst.removeModifier(id);
        inst.addTransientModifier(new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, add, net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
    }

    /**
     * Every call adds another full set of listeners, so it is meant to run once during setup.
     */
    public static void register() {
        // 2s tick: announce charged items, refresh hihiirokane bonuses, and regrow infusion debt every minute.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            int tk = e.getServer().getTickCount();
            // 40 ticks is 2 seconds at the normal 20 ticks per second, and every other tick
            // returns at once.
            if (tk % 40 != 0) return;
            for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
                if (Config.EVO_ON.get()) scanCharged(p);
                hihiEffect(p);
                // 1200 is a multiple of 40, so this once-a-minute branch only runs inside the
                // 2-second pass. Passing true makes regrow scale by the player's whole max
                // magicule.
                if (tk % 1200 == 0) regrow(p, Config.EVO_REGROW_MIN.get(), true);
            }
        });
        // Send the evolution paths to players on datapack sync.
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.event.OnDatapackSyncEvent e) -> e.getRelevantPlayers().forEach(EvolutionService::syncPaths));
        // Killing something regrows part of the infusion debt.
        NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) -> {
            // Only a server player killing some other living entity counts. Passing false makes
            // regrow work from the debt with a floor of 1.
            if (e.getSource().getEntity() instanceof ServerPlayer p && e.getEntity() != p)
                regrow(p, Config.EVO_REGROW_KILL.get(), false);
        });
    }

    /**
     * Sends only the source id and target ids of each path, while the catalysts reach the client
     * in the altar packet built by send.
     */
    public static void syncPaths(ServerPlayer player) {
        CompoundTag root = new CompoundTag();
        root.putString("kind", "evo_paths");
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        Evolutions.all().forEach((k, v) -> {
            CompoundTag t = new CompoundTag();
            t.putString("from", k);
            net.minecraft.nbt.ListTag tos = new net.minecraft.nbt.ListTag();
            v.forEach(path -> tos.add(net.minecraft.nbt.StringTag.valueOf(path.to())));
            t.put("to", tos);
            list.add(t);
        });
        root.put("paths", list);
        PacketDistributor.sendToPlayer(player, new NationNet.Sync(root));
    }

    // ── item state ─────────────────────────────────────────────────────────

    static double ep(ItemStack s) { Double v = s.get(TensuraDataComponents.EP.get()); return v == null ? 0 : v; }
    /**
     * A missing component reads as 0, which charged treats as not chargeable and takeFor treats as
     * having no fill cap.
     */
    static double maxEp(ItemStack s) { Double v = s.get(TensuraDataComponents.MAX_EP.get()); return v == null ? 0 : v; }

    static String id(ItemStack s) {
        return BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
    }

    /** Sets an item's EP to the given amount (capped at its max EP when it has one),
     *  or to its max EP when the amount is &lt;= 0. */
    public static boolean adminCharge(ItemStack s, double pct) {
        if (s.isEmpty() || !s.has(TensuraDataComponents.EP.get())) return false;
        double m = maxEp(s);
        // With no max EP and no positive amount there is nothing to set.
        if (m <= 0 && pct <= 0) return false;
        s.set(TensuraDataComponents.EP.get(),
                pct <= 0 ? m : Math.min(pct, (m > 0 ? m : pct)));
        return true;
    }

    /**Charged = at/over max EP AND it actually has a lineage to evolve into */
    public static boolean charged(ItemStack s) {
        if (s.isEmpty()) return false;
        double m = maxEp(s);
        // The 0.999 factor allows for rounding, so with max 1000 an EP of 999 already counts. An
        // item with no evolution path is never charged.
        return m > 0 && ep(s) >= m * 0.999 && !Evolutions.from(id(s)).isEmpty();
    }

    private static void scanCharged(ServerPlayer p) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!charged(s)) continue;
            CustomData cd = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
            // The flag stays on the stack, so the message goes out once per stack. An evolved item
            // is a new stack and starts without the flag.
            if (cd.contains(FLAG)) continue; // already announced
            CustomData.update(DataComponents.CUSTOM_DATA, s, t -> t.putBoolean(FLAG, true));
            // Nothing here removes the glint again once the item is charged.
            s.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            p.sendSystemMessage(Component.literal("The " + s.getHoverName().getString()
                    + " is vibrating with Magicules. It is ready to evolve,"
                    + " build an evolution altar to continue.").withStyle(ChatFormatting.AQUA));
        }
    }

    // ── the altar GUI ──────────────────────────────────────────────────────

    public static void open(ServerPlayer p, BlockPos pos) {
        // The first open sends no toast and refresh false, while every send after an action passes
        // refresh true.
        send(p, pos, "", false, false);
    }

    private static void send(ServerPlayer p, BlockPos pos, String toast, boolean bad, boolean reopen) {
        // If the altar is gone or the player has walked away, nothing is sent and the screen is
        // not updated.
        if (!valid(p, pos)) return;
        CompoundTag root = new CompoundTag();
        root.putString("kind", "evo");
        root.putBoolean("refresh", reopen);
        root.putLong("pos", pos.asLong());
        root.putString("toast", toast);
        root.putBoolean("toastError", bad);

        Inventory inv = p.getInventory();
        net.minecraft.nbt.ListTag items = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            // Only stacks carrying the EP component are listed. The slot index stored below is
            // what act later receives back.
            if (s.isEmpty() || !s.has(TensuraDataComponents.EP.get())) continue;
            CompoundTag t = new CompoundTag();
            t.putInt("slot", i);
            t.putString("id", id(s));
            t.putString("name", s.getHoverName().getString());
            t.putDouble("ep", ep(s));
            t.putDouble("max", maxEp(s));
            t.putBoolean("charged", charged(s));
            // How much max magicule one infusion into this item would take right now, under all
            // the caps of infuseAmount and takeFor.
            t.putDouble("take", takeFor(p, s));

            net.minecraft.nbt.ListTag paths = new net.minecraft.nbt.ListTag();
            for (Evolutions.Path path : Evolutions.from(id(s))) {
                CompoundTag pt = new CompoundTag();
                pt.putString("to", path.to());
                ResourceLocation toRl = ResourceLocation.tryParse(path.to());
                // If the target id is not a registered item, the raw id string is shown as its
                // name.
                pt.putString("toName", toRl != null && BuiltInRegistries.ITEM.containsKey(toRl)
                        ? new ItemStack(BuiltInRegistries.ITEM.get(toRl)).getHoverName().getString() : path.to());
                boolean ready = true;
                net.minecraft.nbt.ListTag cat = new net.minecraft.nbt.ListTag();
                for (Circles.Req r : path.catalyst()) {
                    CompoundTag c = new CompoundTag();
                    int have = count(p, r);
                    // The first entry of the requirement's item list is sent as its display item.
                    c.putString("item", r.items().get(0));
                    c.putString("label", r.label());
                    c.putInt("need", r.count());
                    c.putInt("have", have);
                    // ready reflects catalysts only, because the nation level is checked solely in
                    // evolve.
                    if (have < r.count()) ready = false;
                    cat.add(c);
                }
                pt.put("catalyst", cat);
                pt.putBoolean("ready", ready);
                paths.add(pt);
            }
            t.put("paths", paths);
            items.add(t);
        }
        root.put("items", items);

        CompoundTag keep = keep(p);
        root.putDouble("maxMagicule", maxMag(p));
        root.putDouble("debt", keep.getDouble("debt"));
        root.putDouble("ratio", Config.EVO_INFUSE_RATIO.get());
        root.putDouble("fill", Config.EVO_CAP_FRAC.get());
        PacketDistributor.sendToPlayer(p, new NationNet.Sync(root));
    }

    private static boolean valid(ServerPlayer p, BlockPos pos) {
        // Both send and act gate on this. A squared distance under 144 means within 12 blocks of
        // the player's block position.
        return p.level().getBlockState(pos).getBlock() instanceof EvolutionAltarBlock
                && p.blockPosition().distSqr(pos) < 144;
    }

    private static int count(ServerPlayer p, Circles.Req r) {
        int total = 0;
        Inventory inv = p.getInventory();
        // Adds up the counts of every matching slot, so a catalyst may be spread over several
        // stacks.
        for (int i = 0; i < inv.getContainerSize(); i++) if (r.matches(inv.getItem(i))) total += inv.getItem(i).getCount();
        return total;
    }

    private static void take(ServerPlayer p, Circles.Req r) {
        int rem = r.count();
        Inventory inv = p.getInventory();
        // Shrinks matching stacks in slot order until the need is met: for a need of 5 with stacks
        // of 3 and 4, the first gives 3 and the second 2. evolve checks count first.
        for (int i = 0; i < inv.getContainerSize() && rem > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (r.matches(s)) { int t = Math.min(rem, s.getCount()); s.shrink(t); rem -= t; }
        }
    }

    public static void act(ServerPlayer p, String action, BlockPos pos, String arg) {
        if (!valid(p, pos)) return;
        // evo_go expects "slot|targetId" and evo_infuse expects "slot". A missing part or a
        // non-numeric slot throws and is caught below.
        String[] a = arg.split("\\|");
        try {
            switch (action) {
                case "evo_go" -> evolve(p, pos, Integer.parseInt(a[0]), a[1]);
                case "evo_infuse" -> infuse(p, pos, Integer.parseInt(a[0]));
                default -> send(p, pos, "", false, true);
            }
        } catch (Exception ex) {
            send(p, pos, "That didn't work.", true, true);
        }
    }

    /** Consume every catalyst of the chosen path and swap the item in place.*/
    private static void evolve(ServerPlayer p, BlockPos pos, int slot, String to) {
        Inventory inv = p.getInventory();
        // An out-of-range slot returns without sending anything.
        if (slot < 0 || slot >= inv.getContainerSize()) return;
        ItemStack s = inv.getItem(slot);
        if (!charged(s)) { send(p, pos, "That item is not charged yet.", true, true); return; }

        Evolutions.Path path = null;
        // If two paths share a target, the last one in the list is used.
        for (Evolutions.Path c : Evolutions.from(id(s))) if (c.to().equals(to)) path = c;
        if (path == null) { send(p, pos, "No such path.", true, true); return; }

        // A path can demand that the player's nation reach a level. Checked on the server, since the
        // altar screen is client-side. A path with no level requirement is unaffected.
        if (path.level() > 0) {
            var own = com.evsalia.tensuranations.data.NationData.get(p.getServer()).of(p.getUUID());
            // A player with no nation counts as level -1, which fails every positive requirement.
            if ((own == null ? -1 : own.level) < path.level()) {
                var lv = com.evsalia.tensuranations.data.Levels.get(path.level());
                // Falls back to a generic phrase when the level number has no entry in Levels.
                String need = lv == null ? "higher level" : lv.name();
                send(p, pos, "Your nation must be a " + need + " or greater to do this.", true, true);
                return;
            }
        }

        // All catalysts, and the target below, are checked before any item is consumed, so a
        // failed attempt leaves the inventory as it was.
        for (Circles.Req r : path.catalyst()) {
            if (count(p, r) < r.count()) { send(p, pos, "You are missing: " + r.label(), true, true); return; }
        }
        ResourceLocation toRl = ResourceLocation.tryParse(path.to());
        if (toRl == null || !BuiltInRegistries.ITEM.containsKey(toRl)) {
            send(p, pos, "That form is not installed.", true, true); return;
        }
        for (Circles.Req r : path.catalyst()) take(p, r);

        // The new stack starts from its own defaults, so the old EP, charged flag and glint are
        // not carried over; only the name and enchantments below are.
        ItemStack next = new ItemStack(BuiltInRegistries.ITEM.get(toRl));
        // Carry the custom name and enchantments over to the new form.
        if (s.has(DataComponents.CUSTOM_NAME)) next.set(DataComponents.CUSTOM_NAME, s.get(DataComponents.CUSTOM_NAME));
        if (s.has(DataComponents.ENCHANTMENTS)) next.set(DataComponents.ENCHANTMENTS, s.get(DataComponents.ENCHANTMENTS));
        // Any throwable from the gear setup is ignored, and the swap still goes ahead.
        try { io.github.manasmods.tensura.handler.GearHandler.initiateGearExistence(p.level(), next); } catch (Throwable ignored) { }
        inv.setItem(slot, next);

        // A null player means the sound plays to everyone nearby, the acting player included.
        p.level().playSound(null, pos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS, 1, 0.8f);
        p.sendSystemMessage(Component.literal(s.getHoverName().getString() + " evolved into "
                + next.getHoverName().getString() + ".").withStyle(ChatFormatting.GOLD));
        send(p, pos, "Evolved into " + next.getHoverName().getString() + ".", false, true);
    }

    // ── Infusion ───────────────────────────────────────

    private static CompoundTag keep(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        // Creates the compound on first use. getCompound then returns the stored tag, so later
        // writes to it land in the persistent data.
        if (!root.contains(KEY)) root.put(KEY, new CompoundTag());
        return root.getCompound(KEY);
    }

    /** Base value of the player's max magicule attribute. */
    private static double maxMag(ServerPlayer p) {
        AttributeInstance a = p.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // Only the base value counts, which is the part infuse lowers and regrow raises. The
        // hihiirokane modifiers leave it untouched.
        return a == null ? 0 : a.getBaseValue();
    }

    /** The current real-time day number (so the daily %-cap resets each new day). */
    private static long today() {
        // Whole days since the Unix epoch in UTC, so the daily counter resets at UTC midnight.
        return System.currentTimeMillis() / 86_400_000L;
    }

    /** The most max magicule the next infusion may take*/
    private static double infuseAmount(ServerPlayer p) {
        CompoundTag keep = keep(p);
        double m = maxMag(p);
        // An amount stored under an earlier day is ignored, so a new day starts with nothing
        // given.
        double today = keep.getLong("day") == today() ? keep.getDouble("today") : 0;
        // Adding back today's total applies the daily share to the amount before today's
        // infusions. With a share of 0.2, 800 left and 200 given today, 0.2 × 1000 − 200 leaves 0.
        double dailyLeft = Config.EVO_DAILY_PCT.get() * (m + today) - today;
        double floorLeft = m - Config.EVO_FLOOR.get();
        // Takes the smallest of three limits (the per-infusion share of m, the daily room and the
        // room above the floor) and never goes below 0.
        return Math.max(0, Math.min(Config.EVO_INFUSE_PCT.get() * m, Math.min(dailyLeft, floorLeft)));
    }

    /** The most max magicule that can go into ONE item, limited by its fill cap. */
    private static double takeFor(ServerPlayer p, ItemStack s) {
        double ratio = Config.EVO_INFUSE_RATIO.get();
        // A ratio of zero or less yields 0, which infuse then refuses as below 1.
        if (ratio <= 0) return 0;
        double want = infuseAmount(p);
        double maxEp = maxEp(s);
        if (maxEp > 0) {
            // Room is counted in EP up to the fill fraction of max EP, then divided by the ratio
            // to turn it into magicule. With max 1000, fraction 0.9, EP 700 and ratio 2, the room
            // is 200 EP, or at most 100 magicule.
            double room = maxEp * Config.EVO_CAP_FRAC.get() - ep(s);
            want = Math.min(want, Math.max(0, room / ratio));
        }
        return want;
    }

    private static void infuse(ServerPlayer p, BlockPos pos, int slot) {
        ItemStack s = p.getInventory().getItem(slot);
        if (s.isEmpty() || !s.has(TensuraDataComponents.EP.get())) {
            send(p, pos, "Pick an item to infuse.", true, true); return;
        }
        double maxEp = maxEp(s);
        if (maxEp > 0 && maxEp * Config.EVO_CAP_FRAC.get() - ep(s) <= 0) {
            send(p, pos, "It cannot hold more. The last part has to be earned.", true, true); return;
        }
        double ratio = Config.EVO_INFUSE_RATIO.get();
        double amt = takeFor(p, s);
        // Anything under 1 is refused, which also covers a zero ratio, a used-up daily cap and a
        // player at the floor.
        if (amt < 1) { send(p, pos, "You have given all you can for now. Your magicules will grow back.", true, true); return; }

        AttributeInstance a = p.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // The cost is taken straight from the base value, and it is added to debt below so regrow
        // can pay it back.
        a.setBaseValue(a.getBaseValue() - amt);

        CompoundTag keep = keep(p);
        // On a new day the daily counter restarts before this infusion is added.
        if (keep.getLong("day") != today()) { keep.putLong("day", today()); keep.putDouble("today", 0); }
        keep.putDouble("today", keep.getDouble("today") + amt);
        keep.putDouble("debt", keep.getDouble("debt") + amt);   // owed back to max magicule by regrow

        // takeFor capped amt at room divided by ratio, so the granted EP never takes the item past
        // the fill fraction. For example, 100 magicule at ratio 2 gives 200 EP.
        double grant = amt * ratio;
        s.set(TensuraDataComponents.EP.get(), ep(s) + grant);
        p.level().playSound(null, pos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.BLOCKS, 1, 0.7f);
        send(p, pos, "You gave up " + Math.round(amt) + " max magicule. The item gained "
                + Math.round(grant) + " EP.", false, true);
    }

    /** Restores part of the infusion debt to max magicule, at most the whole debt. */
    private static void regrow(ServerPlayer p, double rate, boolean over1200) {
        CompoundTag keep = keep(p);
        double debt = keep.getDouble("debt");
        if (debt <= 0) return;
        // On the minute path the rate applies to max magicule plus debt, so 0.01 with 800 max and
        // 200 debt pays back 10. On a kill it applies to the debt with a floor of 1, so 0.05 of a
        // debt of 10 pays back 1.
        double want = over1200 ? rate * (maxMag(p) + debt) : Math.max(1, rate * debt);
        // Never pays back more than is owed, so the debt cannot go negative.
        double back = Math.min(debt, want);
        if (back <= 0) return;
        AttributeInstance a = p.getAttribute(TensuraAttributes.MAX_MAGICULE);
        if (a == null) return;
        a.setBaseValue(a.getBaseValue() + back);
        keep.putDouble("debt", debt - back);
    }

}
