/*
 * Runs the server side of nation wars: a listener calls tick every 20th server tick, moving each
 * war from QUEUED through WARNING to ACTIVE, opening and closing war windows by the weekend
 * schedule or by both sides being online, and settling wars whose duration has run out. Player
 * actions at a War Table (declaring, peace, surrender, spoils, operator tools) first pass the
 * leads and nearTable checks, then change NationData and mark it dirty so it is saved. Every
 * settlement in this class goes through end, which sets the pair truce, picks a spoils tier from
 * the score margin, and for a winner either opens a 24-hour spoils choice or pays money through
 * applySpoils. The static maps and sets for window gaps, open screens, HUD recipients, respawn
 * picks and war deaths live only in memory, beside the saved data. Screens and the HUD reach
 * clients as CompoundTag syncs built by open, warTag and hud.
 */
package com.evsalia.tensuranations.server;

import com.evsalia.tensuranations.Config;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.data.Citizen;
import com.evsalia.tensuranations.data.Lands;
import com.evsalia.tensuranations.data.Levels;
import com.evsalia.tensuranations.data.Nation;
import com.evsalia.tensuranations.data.NationData;
import com.evsalia.tensuranations.data.War;
import com.evsalia.tensuranations.net.NationNet;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The war system: declarations, war windows, scoring, peace, spoils, the
 * War Table screen and the war HUD.
 */
public final class WarService {

	/**
	 * Millisecond units. Config values in hours, days or minutes are ints, and multiplying them by
	 * these longs keeps the product a long, so 30 days becomes 2,592,000,000 ms, more than an int
	 * can hold.
	 */
	private static final long HOUR = 3_600_000L;
	private static final long DAY = 86_400_000L;
	private static final long MINUTE = 60_000L;

	private WarService() {
	}

	/**
	 * Hooks the war system into the NeoForge event bus. The tick listener acts only on every 20th
	 * server tick, about once a second at the normal 20 ticks per second, and wraps tick in a
	 * catch so a failure is logged and the next second simply tries again. The death listener runs
	 * at HIGH priority. The listed services register their own listeners here as well, so this one
	 * call at startup wires all of them.
	 */
	public static void register() {
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post post) -> {
			if (post.getServer().getTickCount() % 20 != 0) return;
			try {
				tick(post.getServer());
			} catch (Exception e) {
				TensuraNations.LOG.warn("[Tensura Nations] War tick failed: {}", e.toString());
			}
		});
		NeoForge.EVENT_BUS.addListener(EventPriority.HIGH,
				net.neoforged.neoforge.event.entity.living.LivingDeathEvent.class, WarService::onDeath);
		WarFight.register();
		WarDamage.register();
		LandService.register();
		DiplomacyService.register();
		NeoForge.EVENT_BUS.addListener(WarService::onRespawn);
	}

	// ---- the war day ----------------------------------------------------

	/**
	 * Now, in the configured war timezone. America/Los_Angeles when the
	 * setting is blank or not a valid zone.
	 */
	static ZonedDateTime now() {
		// A null or blank setting falls back too: isBlank on null throws inside the try and lands
		// in the catch, the same as an unknown zone id, for which ZoneId.of throws.
		String zone = Config.WAR_TIMEZONE.get();
		try {
			return ZonedDateTime.now(ZoneId.of(zone.isBlank() ? "America/Los_Angeles" : zone));
		} catch (Exception badZone) {
			return ZonedDateTime.now(ZoneId.of("America/Los_Angeles"));
		}
	}

	/**
	 * A day is a fixed war day when its enum name, such as SATURDAY, matches any configured entry
	 * ignoring case, so "saturday" and "Saturday" both work. An empty list makes no day fixed, and
	 * every day then follows the weekday rule in windowWanted.
	 */
	static boolean fixedDay(ZonedDateTime t) {
		DayOfWeek day = t.getDayOfWeek();
		for (String d : Config.WAR_WEEKEND_DAYS.get())
			if (d.equalsIgnoreCase(day.name())) return true;
		return false;
	}

	/**
	 * The start hour is inclusive and the end hour exclusive: with 18 and 22, 21:59 is inside and
	 * 22:00 is not. A start at or after the end never matches, since the range does not wrap past
	 * midnight.
	 */
	static boolean inFixedHours(ZonedDateTime t) {
		int hour = t.getHour();
		return fixedDay(t)
				&& hour >= Config.WAR_WEEKEND_START.get() && hour < Config.WAR_WEEKEND_END.get();
	}

	/**
	 * Test and NPC nations count as online so windows can open against them; any other nation
	 * counts once any of its members is in the server's player list.
	 */
	static boolean online(MinecraftServer server, Nation nation) {
		if (nation.test || nation.npc) return true; // rivals are always there
		for (UUID id : nation.members.keySet())
			if (server.getPlayerList().getPlayer(id) != null) return true;
		return false;
	}

	/** Whether the window should stand open right now. */
	static boolean windowWanted(MinecraftServer server, War war, Nation attacker, Nation defender, long now) {
		// Rules in order: an operator force wins; on a fixed day only the fixed hours matter, and
		// online players and the gap are ignored; on other days an open window stays at least the
		// minimum, closes at the maximum, and between them stays only while both sides have
		// someone online. Example with 30 and 120 minutes: opened at 10:00, it holds at 10:20 even
		// if the defender logs off, and closes at 12:00 whoever is on.
		if (war.forced == 1) return true;
		if (war.forced == 2) return false;

		ZonedDateTime zt = now();
		if (fixedDay(zt)) return inFixedHours(zt);

		if (war.inWindow) {
			long open = now - war.windowOpenedAt;
			if (open < Config.WAR_WEEKDAY_MIN_MINUTES.get() * MINUTE) return true;
			if (open >= Config.WAR_WEEKDAY_MAX_MINUTES.get() * MINUTE) return false;
			return online(server, attacker) && online(server, defender);
		}
		// A closed window waits for GAP_UNTIL, which defaults to 0, so a war's first window can
		// open at once. The map lives only in memory, so after a server restart no gap holds back
		// the next weekday window.
		if (now < GAP_UNTIL.getOrDefault(war.id, 0L)) return false;
		return online(server, attacker) && online(server, defender);
	}

	/** Plain wording for the window rule, for the GUI and the warning. */
	static String windowRule() {
		// Each day keeps its first character as written and lower-cases the rest, so SATURDAY and
		// SUNDAY give, for example, "Saturday and Sunday 6pm to 10pm PST; other days whenever both
		// nations have someone online". With no days listed only the last clause remains.
		String days = String.join(" and ", Config.WAR_WEEKEND_DAYS.get().stream()
				.map(d -> d.charAt(0) + d.substring(1).toLowerCase()).toList());
		String on = days.isEmpty() ? "" : days + " " + hour(Config.WAR_WEEKEND_START.get())
				+ " to " + hour(Config.WAR_WEEKEND_END.get()) + " " + zoneName() + "; other days ";
		return on + "whenever both nations have someone online";
	}

	static String zoneName() {
		// Formats the current time with the short zone-name pattern, so the abbreviation follows
		// daylight saving, for example PST in winter and PDT in summer for the default zone.
		return now().format(DateTimeFormatter.ofPattern("zzz",
				java.util.Locale.US));
	}

	/**
	 * Turns a 24-hour value into 12-hour text: 0 gives "12am", 12 gives "12pm", 13 gives "1pm",
	 * and 24 wraps to "12am" through the modulo.
	 */
	private static String hour(int h) {
		int v = h % 24;
		int display = v == 0 ? 12 : v > 12 ? v - 12 : v;
		return display + (v < 12 ? "am" : "pm");
	}

	// ---- the tick -------------------------------------------------------

	/** GAP TRACKING. Per war, when the next weekday window may open. */
	private static final Map<UUID, Long> GAP_UNTIL = new java.util.HashMap<>();

	/**
	 * One pass per second over all wars. It advances states, rebuilds the inWarWindow flags,
	 * expires timed map entries, trims old settled wars, saves only when something changed, then
	 * sends the HUD and drops OPEN entries of players who have logged off. setDirty is called once
	 * at the end rather than per change.
	 */
	static void tick(MinecraftServer server) {
		NationData data = NationData.get(server);
		long now = System.currentTimeMillis();
		boolean dirty = false;

		// Loops over a snapshot, so anything called from here that adds or removes wars cannot
		// disturb the iteration; the trimming further down works on the live list afterwards.
		for (War war : List.copyOf(data.wars)) {
			// Settled wars only need the spoils timeout: once choiceUntil, a day after the win,
			// has passed, applySpoils takes the money and clears choicePending, so this fallback
			// runs just once per war.
			if (!war.live()) {
				// An unanswered spoils choice falls back to the money.
				if (war.choicePending && now > war.choiceUntil) {
					applySpoils(server, data, war, "money");
					dirty = true;
				}
				continue;
			}
			Nation attacker = data.byId(war.attacker);
			Nation defender = data.byId(war.defender);
			// A war whose attacker or defender no longer exists ends with no winner; end still
			// records the pair truce between the two ids.
			if (attacker == null || defender == null) {
				end(server, data, war, null, "a nation is gone", false);
				dirty = true;
				continue;
			}

			switch (war.state) {
				case QUEUED -> {
					// A queued war leaves the queue only when the defender has no other WARNING or
					// ACTIVE war as defender and the attacker none as attacker; this war itself is
					// skipped in both checks. The warning period then starts from now, replacing
					// the startsAt set at declaration.
					if (!busyDefending(data, defender, war) && !busyAttacking(data, attacker, war)) {
						war.state = War.State.WARNING;
						war.startsAt = now + Config.WAR_WARNING_HOURS.get() * HOUR;
						tellBoth(server, attacker, defender, war("The war between ").append(attacker.displayName())
								.append(war(" and ")).append(defender.displayName()).append(war(
										" is no longer waiting. It begins in "
												+ Config.WAR_WARNING_HOURS.get() + " hours.")));
						dirty = true;
					}
				}
				case WARNING -> {
					// activeAt starts the duration clock used below and by endsIn in warTag, and
					// lastWindowEnd starts at the moment fighting begins.
					if (now >= war.startsAt) {
						war.state = War.State.ACTIVE;
						war.lastWindowEnd = now;
						war.activeAt = now;
						voice(server, attacker.displayName().append(Component.literal(" and ")
								.withStyle(ChatFormatting.WHITE))
								.append(defender.displayName()).append(Component.literal(" are now at war.")
										.withStyle(ChatFormatting.WHITE)));
						tellBoth(server, attacker, defender, info("Fighting only counts during war windows: "
								+ windowRule() + "."));
						sound(server, attacker, defender, true);
						dirty = true;
					}
				}
				case ACTIVE -> {
					// Opening and closing are decided once per second, and between passes inWindow
					// keeps its value. windowsDone counts only closed windows.
					boolean wanted = windowWanted(server, war, attacker, defender, now);
					if (wanted && !war.inWindow) {
						war.inWindow = true;
						war.windowOpenedAt = now;
						tellBoth(server, attacker, defender, war("\u2694 A war window has opened between ")
								.append(attacker.displayName()).append(war(" and "))
								.append(defender.displayName()).append(war(". Fighting counts now.")));
						sound(server, attacker, defender, true);
						dirty = true;
					} else if (!wanted && war.inWindow) {
						// WarFight.windowClosed runs while inWindow is still true; the flag flips
						// only after it returns.
						WarFight.windowClosed(server, data, war, attacker, defender);
						war.inWindow = false;
						war.windowsDone++;
						// Example gap: with 60 minutes, a window closing at 20:00 cannot reopen on
						// a weekday before 21:00 even if both sides stay online; fixed days skip
						// this check entirely.
						war.lastWindowEnd = now;
						// No weekday window reopens before the gap has passed.
						GAP_UNTIL.put(war.id, now + Config.WAR_WEEKDAY_GAP_MINUTES.get() * MINUTE);
						tellBoth(server, attacker, defender, war("The war window closed (window " + war.windowsDone
								+ "). Score: ").append(attacker.displayName())
								.append(war(" " + war.attackerScore + " \u2013 " + war.defenderScore + " "))
								.append(defender.displayName()));
						dirty = true;
					}
					// tickWindow runs every second the window is open, including the second it
					// opened, and each such pass marks the data dirty.
					if (war.inWindow) {
						WarFight.tickWindow(server, data, war, attacker, defender);
						dirty = true;
					}
					// The duration counts from activeAt regardless of windows: with 7 days, a war
					// active since Monday noon ends by score the next Monday noon, even in the
					// middle of a window.
					if (now - war.activeAt >= Config.WAR_DURATION_DAYS.get() * DAY) {
						finishByScore(server, data, war,
								"the war's " + Config.WAR_DURATION_DAYS.get() + " days ran out");
						dirty = true;
					}
				}
			}
		}

		// The flags are rebuilt from nothing each pass: all are cleared, then both sides of every
		// ACTIVE war with an open window are set, so a nation in several wars stays flagged while
		// any one of its windows is open.
		for (Nation n : data.all()) n.inWarWindow = false;
		for (War war : data.wars)
			if (war.state == War.State.ACTIVE && war.inWindow) {
				Nation attacker = data.byId(war.attacker);
				Nation defender = data.byId(war.defender);
				if (attacker != null) attacker.inWarWindow = true;
				if (defender != null) defender.inWarWindow = true;
			}

		// Drops truce, protection and free-war entries whose time has passed; blocker and
		// hasAggression compare against the clock anyway, so this keeps the maps from growing.
		data.pairCooldown.values().removeIf(until -> until < now);
		data.protectedUntil.values().removeIf(until -> until < now);
		data.aggression.values().removeIf(until -> until < now);

		// GROWTH BOUND. Drop the oldest settled wars. Live wars and wars with damage on record stay.
		int settledLeft = 0;
		// Walks from the newest war to the oldest, counting settled wars with no damage on record,
		// and removes each from the 31st on. Removing at i leaves the lower indices still to visit
		// unchanged, so the downward walk stays valid. Example: 35 such wars lose their 5 oldest.
		for (int i = data.wars.size() - 1; i >= 0; i--) {
			if (data.wars.get(i).live() || !data.wars.get(i).damage.isEmpty()) continue;
			settledLeft++;
			if (settledLeft > 30) data.wars.remove(i); // oldest first, keep the 30 newest
		}

		if (dirty) data.setDirty();
		// The HUD goes out every pass, even when nothing changed, so countdowns on clients stay
		// current.
		hud(server, data);

		// Forget the open screens of players who logged off.
		for (UUID id : List.copyOf(OPEN.keySet()))
			if (server.getPlayerList().getPlayer(id) == null) OPEN.remove(id);
	}

	// ---- helpers --------------------------------------------------------

	public static Nation capturedHolder(NationData data, Nation owner, BlockPos pos) {
		// The chunk key comes from the block position; a null owner answers null without asking
		// WarFight.
		return owner == null ? null : WarFight.holderOf(data, owner, new ChunkPos(pos).toLong());
	}

	public static boolean atWarNow(NationData data, Nation nation) {
		// QUEUED wars do not count as being at war here; only WARNING and ACTIVE do.
		for (War war : data.wars)
			if ((war.state == War.State.WARNING || war.state == War.State.ACTIVE)
					&& war.involves(nation.id))
				return true;
		return false;
	}

	/**
	 * skip lets a QUEUED war ignore itself when it checks whether it may leave the queue; passing
	 * null counts every war. Only the defender role matters here, and busyAttacking mirrors it for
	 * the attacker role.
	 */
	static boolean busyDefending(NationData data, Nation nation, War skip) {
		for (War war : data.wars)
			if (war != skip && (war.state == War.State.WARNING || war.state == War.State.ACTIVE)
					&& war.defender.equals(nation.id)) return true;
		return false;
	}

	static boolean busyAttacking(NationData data, Nation nation, War skip) {
		for (War war : data.wars)
			if (war != skip && (war.state == War.State.WARNING || war.state == War.State.ACTIVE)
					&& war.attacker.equals(nation.id)) return true;
		return false;
	}

	/** Score only lands during a live window. */
	public static boolean addScore(MinecraftServer server, UUID scorer, UUID rival, int points) {
		// Returns whether the points landed: only an ACTIVE war between the two with an open
		// window takes them, so kills or captures outside a window score nothing. Saving is
		// requested at once rather than waiting for the tick.
		NationData data = NationData.get(server);
		War war = data.liveWarBetween(scorer, rival);
		if (war == null || war.state != War.State.ACTIVE || !war.inWindow) return false;
		war.addScore(scorer, points);
		data.setDirty();
		return true;
	}

	static void finishByScore(MinecraftServer server, NationData data, War war, String why) {
		// A tie ends with no winner and the score in the reason, for example "the war's 7 days ran
		// out, tied 12 – 12"; otherwise the side with more points wins.
		if (war.attackerScore == war.defenderScore) {
			end(server, data, war, null, why + ", tied " + war.attackerScore
					+ " \u2013 " + war.defenderScore, false);
			return;
		}
		UUID winner = war.attackerScore > war.defenderScore ? war.attacker : war.defender;
		end(server, data, war, winner, why, false);
	}

	static void end(MinecraftServer server, NationData data, War war, UUID winner, String why,
					boolean givenUp) {
		// The order matters: WarFight.ended sees the war before its state changes, and clearing
		// peaceFrom and the gap entry stops a pending offer or gap from outliving the war. The
		// pair truce is set on every ending, whether won, tied or made by peace.
		long now = System.currentTimeMillis();
		WarFight.ended(server, war);
		war.state = War.State.ENDED;
		war.inWindow = false;
		war.endedAt = now;
		war.winner = winner;
		war.peaceFrom = null;
		GAP_UNTIL.remove(war.id);
		data.pairCooldown.put(NationData.pair(war.attacker, war.defender),
				now + Config.WAR_PAIR_COOLDOWN_DAYS.get() * DAY);

		Nation attacker = data.byId(war.attacker);
		Nation defender = data.byId(war.defender);

		// With no winner nothing else follows: no protection, no win counted and no spoils; the
		// broadcast is skipped when either nation is gone.
		if (winner == null) {
			war.result = "No winner: " + why;
			if (attacker != null && defender != null)
				voice(server, Component.literal("The war between ").withStyle(ChatFormatting.WHITE)
						.append(attacker.displayName()).append(Component.literal(" and ")
								.withStyle(ChatFormatting.WHITE))
						.append(defender.displayName()).append(Component.literal(" has ended with no winner ("
								+ why + ").").withStyle(ChatFormatting.WHITE)));
			data.setDirty();
			return;
		}

		// Either nation may be gone; the result then names the winner "?", and the block below is
		// skipped, leaving only the recorded tier and result.
		Nation win = data.byId(winner);
		Nation lose = data.byId(war.other(winner));
		int margin = Math.abs(war.attackerScore - war.defenderScore);
		List<?> tiers = Config.WAR_MARGINS.get();
		// A surrender (givenUp) is always tier 2. Otherwise the second WAR_MARGINS entry, default
		// 60, gives tier 2, the first, default 25, tier 1, and anything less tier 0. Example with
		// the defaults: 80 to 30 is a margin of 50, so tier 1, "a clear win".
		int tier = givenUp ? 2
				: margin >= at(tiers, 1, 60) ? 2 : margin >= at(tiers, 0, 25) ? 1 : 0;
		war.spoilsTier = tier;
		String kind = kindOf(tier);
		war.result = (win == null ? "?" : win.name) + " won, " + kind + " (" + why + ")";

		// Only when both nations exist does the winner gain a win, the loser get protection and
		// the spoils follow; checkLevel comes after warsWon is raised so it sees the new count.
		if (win != null && lose != null) {
			win.warsWon++;
			data.protectedUntil.put(lose.id, now + Config.WAR_LOSER_PROTECT_DAYS.get() * DAY);
			voice(server, win.displayName()
					.append(Component.literal(" has defeated ").withStyle(ChatFormatting.WHITE))
					.append(lose.displayName())
					.append(Component.literal(", " + kind + ", "
							+ war.scoreOf(win.id) + " to " + war.scoreOf(lose.id) + ".")
							.withStyle(ChatFormatting.WHITE)));
			NationService.tellMembers(server, lose,
					war("Nobody can declare on you for "
							+ Config.WAR_LOSER_PROTECT_DAYS.get() + " days."));
			NationTicker.checkLevel(server, win);

			// A beaten NPC nation falls on a big enough win. No spoil choice there.
			if (lose.npc && tier >= Config.NPC_FALL_MIN_TIER.get()) {
				// An NPC loser falls when the tier reaches NPC_FALL_MIN_TIER; the data is marked
				// dirty before NpcService.fall runs, and the return means no spoils are offered.
				data.setDirty();
				NpcService.fall(server, data, war, win, lose);
				return;
			}

			// A player winner that captured at least one chunk gets a day to choose spoils;
			// otherwise, and for NPC winners, the money is paid straight away.
			if (war.capturedBy(win.id) > 0 && !win.npc) {
				war.choicePending = true;
				war.choiceUntil = now + DAY;
				NationService.tellMembers(server, win,
						war("Choose your spoils at a War Table within 24 hours: "
								+ pct(share(tier)) + " of their treasury, or keep up to "
								+ landCap(war, win, lose) + " of the chunks you captured. If nobody"
								+ " chooses, you get the money."));
			} else {
				applySpoils(server, data, war, "money");
			}
		}
		data.setDirty();
	}

	static String kindOf(int tier) {
		// Clamps the tier to 0..2, so any out-of-range value still names a win.
		return new String[]{"a narrow win", "a clear win", "a crushing win"}[Math.max(0,
				Math.min(2, tier))];
	}

	static double share(int tier) {
		// Picks the spoils fraction for a tier, using the last entry when the list is shorter:
		// with [0.1, 0.2, 0.3], tier 2 gives 0.3, and with [0.1] every tier gives 0.1. An empty
		// list gives 0.
		List<?> spoils = Config.WAR_SPOILS.get();
		if (spoils.isEmpty()) return 0;
		return ((Number) spoils.get(Math.min(tier, spoils.size() - 1))).doubleValue();
	}

	/**
	 * Rounds to a whole percent: 0.25 gives "25%", 0.333 gives "33%".
	 */
	static String pct(double f) {
		return Math.round(f * 100) + "%";
	}

	static int landCap(War war, Nation win, Nation lose) {
		// The land allowed is the spoils fraction of the loser's chunk count, rounded down but at
		// least one, then limited to what the winner captured. Example: 40 chunks at 0.2 gives 8,
		// and with 5 captured the cap is 5. With a share of 0 the cap is still 1 when anything was
		// captured.
		int byFraction = Math.max(1,
				(int) Math.floor(lose.chunks.size() * share(war.spoilsTier)));
		return Math.min(byFraction, war.capturedBy(win.id));
	}

	static boolean vassalChoiceAvailable(NationData data, Nation win, Nation lose) {
		// Vassalage is offered only when neither nation already has an entry in vassalageOf.
		return win != null && lose != null
				&& data.vassalageOf(lose.id) == null
				&& data.vassalageOf(win.id) == null;
	}

	/** Take the chosen spoil (or the money by default). */
	static void applySpoils(MinecraftServer server, NationData data, War war, String choice) {
		// choicePending is cleared first, so the tick's timeout cannot apply spoils a second time,
		// even when a nation is gone and the method returns early below.
		war.choicePending = false;
		Nation win = data.byId(war.winner);
		Nation lose = war.winner == null ? null : data.byId(war.other(war.winner));
		if (win == null || lose == null) return;

		double share = share(war.spoilsTier);
		// Only "vassal" at tier 2 with both nations free of vassalage forces vassalage, and only
		// "land" keeps chunks; every other choice, including a vassal request that doesn't
		// qualify, takes the money.
		if (choice.equals("vassal") && war.spoilsTier == 2
				&& vassalChoiceAvailable(data, win, lose)) {
			DiplomacyService.forceVassalage(server, data, win, lose);
			war.result = war.result + "; forced vassalage";
		} else if (choice.equals("land")) {
			int taken = WarFight.keepLand(server, data, war, win, lose,
					landCap(war, win, lose));
			war.result = war.result + "; kept " + taken + " chunk" + (taken == 1 ? "" : "s");
			NationService.tellMembers(server, win, war("You keep " + taken
					+ " captured chunk" + (taken == 1 ? "" : "s") + " of "
					+ lose.name + "'s land."));
			NationService.tellMembers(server, lose, war(win.name + " keeps " + taken
					+ " chunk" + (taken == 1 ? "" : "s") + " of your land. Win them back in a later"
					+ " war, or buy them back."));
		} else {
			// The money is rounded down: a treasury of 12,345 at 0.25 gives 3,086. Log entries are
			// written only when something moves, but the result and both messages are always sent.
			long take = (long) Math.floor(lose.treasury * share);
			lose.treasury -= take;
			win.treasury += take;
			if (take > 0) {
				lose.addLog("War", -take, "Spoils paid to " + win.name);
				win.addLog("War", take, "Spoils from " + lose.name);
			}
			war.spoils = take;
			war.result = war.result + "; took " + NationService.fmt(take);
			NationService.tellMembers(server, win,
					war("Spoils: " + pct(share) + " of their treasury, " + NationService.fmt(take) + "."));
			NationService.tellMembers(server, lose, war("You lost " + NationService.fmt(take)
					+ " (" + pct(share) + " of the treasury)."));
		}
		data.setDirty();
	}

	public static void chooseSpoils(ServerPlayer player, String warId, String choice) {
		// Only a leader at one of their War Tables whose nation won a war with a pending choice
		// can choose. A malformed id is dropped silently; an unknown war or one without a pending
		// choice gets the error message.
		MinecraftServer server = player.getServer();
		NationData data = NationData.get(server);
		Nation nation = leaderAtTable(player, data);
		if (nation == null) return;
		War war;
		try {
			war = data.warById(UUID.fromString(warId));
		} catch (IllegalArgumentException e) {
			return;
		}
		if (war == null || !war.choicePending || !nation.id.equals(war.winner)) {
			NationService.say(player, NationService.err("There are no spoils to choose."));
			return;
		}
		applySpoils(server, data, war, choice);
		NationService.say(player, NationService.ok(choice.equals("vassal")
				? "Vassalage forced." : "Spoils taken."));
	}

	private static double at(List<?> list, int i, double fallback) {
		// Reads entry i as a number, falling back when the list is too short, so a short
		// WAR_MARGINS list still has both thresholds.
		return i < list.size() ? ((Number) list.get(i)).doubleValue() : fallback;
	}

	// ---- eligibility ----------------------------------------------------

	/** Why you can't declare on them, or null when you can. */
	public static String blocker(NationData data, Nation attacker, Nation defender) {
		// Reasons are checked in a fixed order and the first match is returned. A free war from
		// aggression skips the protection, level and strength checks, but not self, dormant,
		// existing war, ally, pact, vassalage, broken alliance, truce or the one-attack rule.
		// brokeAlliance and aggression keys join the ids as attacker|defender, so each entry works
		// in that direction only.
		if (defender == attacker) return "your nation";
		if (defender.dormant) return "dormant";
		if (data.liveWarBetween(attacker.id, defender.id) != null) return "already at war";
		if (attacker.allies.contains(defender.id)) return "your ally";
		if (data.napBetween(attacker.id, defender.id) != null) return "Non-Aggression Pact";
		if (DiplomacyService.vassalageBetween(data, attacker.id, defender.id) != null)
			return "vassalage between you (break it instead, at the War Table)";

		Long broke = data.brokeAlliance.get(attacker.id + "|" + defender.id);
		if (broke != null && broke > System.currentTimeMillis())
			return "former ally, " + left(broke - System.currentTimeMillis());

		long now = System.currentTimeMillis();
		Long cooldown = data.pairCooldown.get(NationData.pair(attacker.id, defender.id));
		if (cooldown != null && cooldown > now) return "truce, " + left(cooldown - now);

		Long immune = data.protectedUntil.get(defender.id);
		boolean aggression = hasAggression(data, attacker, defender);
		if (immune != null && immune > now && !aggression)
			return "protected, " + left(immune - now);

		// One attack at a time, counting wars still queued as well as those in warning or active.
		if (busyAttacking(data, attacker, null) || queuedAttack(data, attacker))
			return "you're already attacking";

		if (!aggression) {
			Levels.Level rank = Levels.get(attacker.level);
			if (rank == null || !rank.canDeclareWar()) return "needs Town";
			double ours = attacker.totalEp();
			double theirs = defender.totalEp();
			// The band compares total EP: with ours at 1,000 and a band of 0.5 to 2.0, a rival
			// under 500 is too weak and one over 2,000 too strong.
			if (theirs < ours * (double) Config.WAR_BAND_MIN.get()) return "too weak";
			if (theirs > ours * (double) Config.WAR_BAND_MAX.get()) return "too strong";
		}
		return null;
	}

	static boolean queuedAttack(NationData data, Nation nation) {
		// Counts only QUEUED wars, the one state busyAttacking leaves out.
		for (War war : data.wars)
			if (war.state == War.State.QUEUED && war.attacker.equals(nation.id)) return true;
		return false;
	}

	static boolean hasAggression(NationData data, Nation attacker, Nation defender) {
		// onDeath writes the key as victim nation|killer nation, so the nation whose citizen died
		// holds the free war against the killer's nation until the stored time.
		Long until = data.aggression.get(attacker.id + "|" + defender.id);
		return until != null && until > System.currentTimeMillis();
	}

	static boolean leads(Nation nation, UUID who) {
		// Null when the player holds no rank in the nation; canWar decides which ranks may run
		// wars.
		var rank = nation.powerOf(who);
		return rank != null && rank.canWar();
	}

	// ---- declaring ------------------------------------------------------

	public static void declare(ServerPlayer player, UUID defenderId) {
		// Checks run in order: both nations exist, the player leads, stands at a table, and
		// blocker allows it; only then is the cost charged. A free war costs nothing; otherwise
		// WAR_COST times the defender's warCostMultiplier is rounded, so 1,000 at 1.5 gives 1,500.
		MinecraftServer server = player.getServer();
		NationData data = NationData.get(server);
		Nation attacker = data.of(player.getUUID());
		Nation defender = data.byId(defenderId);
		if (attacker == null || defender == null) {
			NationService.say(player, NationService.err("That nation is gone."));
			return;
		}
		if (!leads(attacker, player.getUUID())) {
			NationService.say(player, NationService.err(
					"Only the Ruler, Co-Ruler, a General or a Warlord can declare war."));
			return;
		}
		if (!nearTable(player, attacker)) {
			NationService.say(player, NationService.err("War is declared at one of your War Tables."));
			return;
		}
		String reason = blocker(data, attacker, defender);
		if (reason != null) {
			NationService.say(player, NationService.err("You can't declare on "
					+ defender.name + ": " + reason + "."));
			return;
		}

		boolean free = hasAggression(data, attacker, defender);
		long cost = free ? 0L : Math.round(Config.WAR_COST.get().longValue()
				* DiplomacyService.warCostMultiplier(data, defender));
		if (attacker.treasury < cost) {
			NationService.say(player, NationService.err("Declaring costs "
					+ NationService.fmt(cost) + "; the treasury has "
					+ NationService.fmt(attacker.treasury) + "."));
			return;
		}
		attacker.treasury -= cost;
		if (cost > 0) attacker.addLog(player.getGameProfile().getName(), -cost,
				"Declared war on " + defender.name);
		// Removing the aggression entry does nothing when none exists; the standing penalty
		// applies to every declaration, free or paid.
		data.aggression.remove(attacker.id + "|" + defender.id); // a free war is used up
		data.addStanding(attacker.id, defender.id, -Config.STANDING_DECLARE_WAR.get());

		// start decides queued or warning and broadcasts; the defender's overlord is drawn in
		// afterwards, on the war object start returned.
		War war = start(server, data, attacker, defender, free);
		DiplomacyService.dragOverlordIn(server, data, war, defender); // the defender's overlord joins in

		int drawn = data.vassalageOf(defender.id) == null ? 0 : 1;
		NationService.say(player, NationService.ok("War declared on " + defender.name
				+ (cost > 0 ? " for " + NationService.fmt(cost)
				+ (drawn != 0 ? " (their overlord is drawn in too)" : "") : " (free: they killed your citizen)") + "."));
	}

	static War start(MinecraftServer server, NationData data, Nation attacker, Nation defender,
					 boolean free) {
		// Only the defender's current defence decides QUEUED. startsAt is set even for a queued
		// war, and tick replaces it when the queue clears.
		long now = System.currentTimeMillis();
		War war = new War();
		war.attacker = attacker.id;
		war.defender = defender.id;
		war.attackerName = attacker.name;
		war.defenderName = defender.name;
		war.declaredAt = now;
		war.aggression = free;

		boolean busy = busyDefending(data, defender, null);
		war.state = busy ? War.State.QUEUED : War.State.WARNING;
		war.startsAt = now + Config.WAR_WARNING_HOURS.get() * HOUR;
		data.wars.add(war);
		data.setDirty();
		voice(server, attacker.displayName()
				.append(Component.literal(" has declared war on ").withStyle(ChatFormatting.WHITE))
				.append(defender.displayName())
				.append(Component.literal(busy
						? ". It waits until their current war ends."
						: ". It begins in " + Config.WAR_WARNING_HOURS.get()
						+ " hours.").withStyle(ChatFormatting.WHITE)));
		sound(server, attacker, defender, false);
		return war;
	}

	// ---- peace ----------------------------------------------------------

	static War ownWar(ServerPlayer player, NationData data, Nation nation, String id) {
		// Null for a malformed id, an unknown war, a settled one, or one the nation is not part
		// of; callers treat every case alike.
		try {
			War war = data.warById(UUID.fromString(id));
			return war == null || !war.live() || !war.involves(nation.id) ? null : war;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The leader check every diplomacy action shares. */
	static Nation leaderAtTable(ServerPlayer player, NationData data) {
		// A player without a nation gets null with no message, while the leader and table failures
		// tell the player why. Peace, surrender and spoils actions all start here.
		Nation nation = data.of(player.getUUID());
		if (nation == null) return null;
		if (!leads(nation, player.getUUID())) {
			NationService.say(player, NationService.err(
					"Only the Ruler, Co-Ruler, a General or a Warlord can do that."));
			return null;
		}
		if (!nearTable(player, nation)) {
			NationService.say(player, NationService.err("Do that at one of your War Tables."));
			return null;
		}
		return nation;
	}

	/**
	 * Offer peace. A number is a percent of your treasury (at most 50) that
	 * you pay. A "pay:" offers a lump out of your treasury. An "ask:" wants
	 * one out of theirs.
	 */
	public static void offerPeace(ServerPlayer player, String warId, String offer) {
		MinecraftServer server = player.getServer();
		NationData data = NationData.get(server);
		Nation nation = leaderAtTable(player, data);
		if (nation == null) return;
		War war = ownWar(player, data, nation, warId);
		if (war == null) {
			NationService.say(player, NationService.err("That war is over."));
			return;
		}
		// Only one offer stands per war: the same side may replace its own, but an offer from the
		// other side must be answered first.
		if (war.peaceFrom != null && !war.peaceFrom.equals(nation.id)) {
			NationService.say(player, NationService.err(
					"They already offered peace. Accept or decline it first."));
			return;
		}

		long pay;
		// "pay:" and "ask:" are cut after their four characters and the rest parsed as an amount;
		// an amount of zero or less is refused. A "pay:" above the offerer's treasury is refused
		// here, while an "ask:" is checked only when accepted.
		if (offer.startsWith("pay:") || offer.startsWith("ask:")) {
			pay = NationService.parseAmount(offer.substring(4).trim());
			if (pay <= 0) {
				NationService.say(player, NationService.err(
						"Type an amount like 50s, 2g or 1g 50s."));
				return;
			}
			if (offer.startsWith("pay:") && pay > nation.treasury) {
				NationService.say(player, NationService.err("Your treasury only has "
						+ NationService.fmt(nation.treasury) + "."));
				return;
			}
			// peacePay is signed: positive means the offerer pays, negative that it asks the other
			// side for that much.
			if (offer.startsWith("ask:")) pay = -pay;
		} else {
			// A plain number is a percent of the offerer's treasury at this moment, clamped to
			// 0..50: 30 with 10,000 gives 3,000, and 80 is treated as 50.
			int percent = Math.max(0, Math.min(50, Integer.parseInt(offer)));
			pay = nation.treasury * percent / 100L;
		}

		war.peaceFrom = nation.id;
		war.peacePay = pay;
		data.setDirty();
		Nation them = data.byId(war.other(nation.id));
		String terms = pay > 0 ? " and will pay you " + NationService.fmt(pay)
				: pay < 0 ? " if you pay them " + NationService.fmt(-pay) : "";
		if (them != null)
			NationService.tellMembers(server, them,
					war("").append(nation.displayName()).append(war(" offers peace" + terms
							+ ". Answer at a War Table.")));
		NationService.say(player, NationService.ok("Peace offered"
				+ (pay > 0 ? ", paying " + NationService.fmt(pay)
				: pay < 0 ? ", asking " + NationService.fmt(-pay) : "") + "."));
	}

	public static void withdrawPeace(ServerPlayer player, String warId) {
		NationData data = NationData.get(player.getServer());
		Nation nation = leaderAtTable(player, data);
		if (nation == null) return;
		War war = ownWar(player, data, nation, warId);
		// Only the side that made the offer can withdraw it; anyone else gets no reply.
		if (war == null || !nation.id.equals(war.peaceFrom)) return;
		war.peaceFrom = null;
		war.peacePay = 0;
		data.setDirty();
		NationService.say(player, NationService.ok("Peace offer withdrawn."));
	}

	public static void answerPeace(ServerPlayer player, String warId, boolean accept) {
		MinecraftServer server = player.getServer();
		NationData data = NationData.get(server);
		Nation nation = leaderAtTable(player, data);
		if (nation == null) return;
		War war = ownWar(player, data, nation, warId);
		// Only the side that did not make the offer can answer it.
		if (war == null || war.peaceFrom == null || war.peaceFrom.equals(nation.id)) {
			NationService.say(player, NationService.err("There's no peace offer to answer."));
			return;
		}
		Nation them = data.byId(war.peaceFrom);

		if (!accept) {
			war.peaceFrom = null;
			war.peacePay = 0;
			data.setDirty();
			if (them != null)
				NationService.tellMembers(server, them,
						war("").append(nation.displayName()).append(war(" declined your peace offer.")));
			NationService.say(player, NationService.ok("Peace offer declined."));
			return;
		}

		// Accept: move the money, then end the war.
		String paid = "";
		// A paying offer moves at most what the offerer holds now, since its treasury may have
		// shrunk since offering. An asking offer needs the full sum from the accepting side, and
		// if it is short the war goes on and the offer stays. With the offering nation gone, peace
		// comes without payment.
		if (them != null && war.peacePay > 0) {
			long take = Math.min(war.peacePay, them.treasury);
			them.treasury -= take;
			nation.treasury += take;
			them.addLog("War", -take, "Peace with " + nation.name);
			nation.addLog("War", take, "Peace with " + them.name);
			paid = ", " + them.name + " paid " + NationService.fmt(take);
		} else if (them != null && war.peacePay < 0) {
			long take = -war.peacePay;
			if (nation.treasury < take) {
				NationService.say(player, NationService.err("They ask "
						+ NationService.fmt(take) + " and your treasury has "
						+ NationService.fmt(nation.treasury) + "."));
				return;
			}
			nation.treasury -= take;
			them.treasury += take;
			nation.addLog("War", -take, "Peace with " + them.name);
			them.addLog("War", take, "Peace with " + nation.name);
			paid = ", " + nation.name + " paid " + NationService.fmt(take);
		}
		// Peace always ends with no winner, so no protection or spoils follow, only the truce set
		// in end.
		end(server, data, war, null, "peace" + paid, false);
		NationService.say(player, NationService.ok("Peace made."));
	}

	public static void surrender(ServerPlayer player, String warId) {
		MinecraftServer server = player.getServer();
		NationData data = NationData.get(server);
		Nation nation = leaderAtTable(player, data);
		if (nation == null) return;
		War war = ownWar(player, data, nation, warId);
		if (war == null) return;
		// Before ACTIVE only the attacker can pull out, ending with no winner; the defender is
		// sent to offer peace instead.
		if (war.state != War.State.ACTIVE) {
			// Before it begins, pulling out is a called off war, not a defeat.
			if (war.attacker.equals(nation.id)) {
				end(server, data, war, null, nation.name + " called it off before it began", false);
				NationService.say(player, NationService.ok("War called off."));
			} else NationService.say(player, NationService.err(
					"The war hasn't begun. Offer peace instead."));
			return;
		}
		// Surrender hands the other side the win with givenUp set, so end treats it as tier 2, a
		// crushing win, whatever the score.
		end(server, data, war, war.other(nation.id), nation.name + " surrendered", true);
	}

	// ---- aggression -----------------------------------------------------

	static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
		// The dead entity's nation is looked up as a citizen and the killer's as a member; a
		// killer that is not a player, either side without a nation, or a kill within one nation
		// gives nothing.
		if (event.getEntity().level().isClientSide) return;
		if (!(event.getSource().getEntity() instanceof ServerPlayer killer)) return;
		MinecraftServer server = killer.getServer();
		NationData data = NationData.get(server);

		Nation victim = data.citizenOf(event.getEntity().getUUID());
		Nation enemy = data.of(killer.getUUID());
		if (victim == null || enemy == null || victim == enemy) return;

		// Inside a window it's just a fight, no free war card.
		War live = data.liveWarBetween(victim.id, enemy.id);
		// Outside an open window, including during WARNING, a kill gives the victim's nation a
		// free war for WAR_AGGRESSION_DAYS, costs standing and is broadcast.
		if (live != null && live.state == War.State.ACTIVE && live.inWindow) return;

		data.aggression.put(victim.id + "|" + enemy.id,
				System.currentTimeMillis() + Config.WAR_AGGRESSION_DAYS.get() * DAY);
		data.addStanding(victim.id, enemy.id, -Config.STANDING_KILL_CITIZEN.get());
		data.setDirty();
		voice(server, Component.literal(killer.getGameProfile().getName() + " of ")
				.withStyle(ChatFormatting.WHITE)
				.append(enemy.displayName())
				.append(Component.literal(" killed " + event.getEntity().getName().getString()
						+ ", a citizen of ").withStyle(ChatFormatting.WHITE))
				.append(victim.displayName())
				.append(Component.literal(".").withStyle(ChatFormatting.WHITE)));
		NationService.tellMembers(server, victim,
				war("You may declare war on ").append(enemy.displayName())
						.append(war(" for free within "
								+ Config.WAR_AGGRESSION_DAYS.get()
								+ " days, whatever their strength.")));
	}

	// ---- War Table ------------------------------------------------------

	public static Component checkPlace(ServerPlayer player, ServerLevel level,
									   BlockPos base, BlockPos head) {
		// Returns the error text to show, or null when the table may go down. Both the base and
		// head block must lie in the player's own land, and the nation must have fewer tables than
		// MAX_WAR_TABLES.
		NationData data = NationData.get(level.getServer());
		Nation nation = data.of(player.getUUID());
		if (nation == null) return NationService.err(
				"Found or join a nation before placing a War Table.");
		if (!leads(nation, player.getUUID())) return NationService.err(
				"Only the Ruler, Co-Ruler, a General or a Warlord can place a War Table.");
		if (data.ownerAt(level, base) != nation || data.ownerAt(level, head) != nation)
			return NationService.err("Place the War Table inside your nation's land.");
		if (nation.warTables.size() >= Config.MAX_WAR_TABLES.get())
			return NationService.err("Your nation already has " + nation.warTables.size()
					+ " War Tables, the most it can have.");
		return null;
	}

	public static void placed(ServerPlayer player, BlockPos base) {
		NationData data = NationData.get(player.getServer());
		Nation nation = data.of(player.getUUID());
		if (nation == null) return;
		// Tables are kept as packed BlockPos longs with no dimension; nearTable compares the
		// player's dimension with the nation's instead.
		nation.warTables.add(base.asLong());
		data.setDirty();
		player.sendSystemMessage(NationService.ok(
				"War Table placed. Right-click it to declare and run wars."));
	}

	public static void forget(Level level, BlockPos base) {
		if (level.getServer() == null) return;
		NationData data = NationData.get(level.getServer());
		// Removes the position from the first nation that lists it and stops there.
		for (Nation nation : data.all())
			if (nation.warTables.remove(base.asLong())) {
				data.setDirty();
				return;
			}
	}

	static boolean nearTable(ServerPlayer player, Nation nation) {
		// Players in Protection.BYPASS pass from anywhere. Otherwise the player must be in the
		// nation's dimension and within 8 blocks of a table's block centre, since 64 is 8 squared.
		if (Protection.BYPASS.contains(player.getUUID())) return true;
		if (!player.level().dimension().location().toString().equals(nation.dimension)) return false;
		var it = nation.warTables.iterator();
		while (it.hasNext())
			if (player.distanceToSqr(BlockPos.of(it.nextLong()).getCenter()) <= 64.0) return true;
		return false;
	}

	/** Right click opens it. Sneaking packs it. */
	public static void use(ServerPlayer player, BlockPos base, BlockPos head, boolean sneaking) {
		NationData data = NationData.get(player.getServer());
		ServerLevel level = player.serverLevel();
		// A table counts only if the nation owning the land under it also lists it; otherwise
		// whoever uses it packs it and gets the item.
		Nation nation = data.ownerAt(level, base);
		if (nation == null || !nation.warTables.contains(base.asLong())) {
			pack(player, level, base, head);
			player.sendSystemMessage(NationService.info(
					"This War Table belonged to no nation, so you packed it up."));
			return;
		}
		if (!nation.members.containsKey(player.getUUID())) {
			player.sendSystemMessage(NationService.info("A War Table of ")
					.append(nation.displayName()));
			return;
		}
		// A sneaking leader packs the table; a sneaking member who does not lead just opens the
		// screen.
		if (sneaking && leads(nation, player.getUUID())) {
			pack(player, level, base, head);
			player.sendSystemMessage(NationService.info("Packed up the War Table."));
			return;
		}
		open(player, nation, base, false);
	}

	private static void pack(ServerPlayer player, ServerLevel level, BlockPos base, BlockPos head) {
		// Flag 3 updates neighbours and sends the change to clients. The head goes first, then the
		// base, then the record; the item goes to the inventory, or drops at the player when it is
		// full.
		level.setBlock(head, Blocks.AIR.defaultBlockState(), 3);
		level.setBlock(base, Blocks.AIR.defaultBlockState(), 3);
		forget(level, base);
		net.minecraft.world.item.ItemStack item =
				new net.minecraft.world.item.ItemStack(TensuraNations.WAR_TABLE_ITEM.get());
		if (!player.getInventory().add(item)) player.drop(item, false);
	}

	// ---- the screen -----------------------------------------------------

	/** The War Table each player has open, so the screen can update live. */
	private static final Map<UUID, Long> OPEN = new java.util.HashMap<>();

	static void open(ServerPlayer player, Nation nation, BlockPos base, boolean refresh) {
		NationData data = NationData.get(player.getServer());
		// Builds one CompoundTag with everything the War Table screen shows and sends it as a Sync
		// packet. A refresh resends the screen without touching OPEN; only a fresh open records
		// the table.
		long now = System.currentTimeMillis();
		CompoundTag tag = new CompoundTag();
		tag.putString("kind", "war");
		tag.putBoolean("refresh", refresh);
		tag.putLong("pos", base.asLong());
		tag.putString("nation", nation.name);
		tag.putInt("color", nation.color);
		tag.putDouble("ep", nation.totalEp());
		tag.putString("treasury", NationService.fmt(nation.treasury));
		tag.putBoolean("lead", leads(nation, player.getUUID()));
		tag.putString("cost", NationService.fmt(Config.WAR_COST.get()));
		tag.putBoolean("afford", nation.treasury >= Config.WAR_COST.get());
		tag.putString("band", Math.round(Config.WAR_BAND_MIN.get() * 100)
				+ "% to " + Math.round(Config.WAR_BAND_MAX.get() * 100) + "%");
		tag.putInt("warningHours", Config.WAR_WARNING_HOURS.get());
		tag.putString("rule", windowRule());
		tag.putInt("warDurationDays", Config.WAR_DURATION_DAYS.get());
		Levels.Level rank = Levels.get(nation.level);
		tag.putBoolean("levelOk", rank != null && rank.canDeclareWar());

		ListTag wars = new ListTag();
		for (War war : data.warsFor(nation.id)) wars.add(warTag(data, war, nation, now));
		tag.put("wars", wars);

		ListTag targets = new ListTag();
		List<Nation> nations = new ArrayList<>(data.all());
		// Rivals are sorted by total EP, strongest first, each carrying the blocker reason or an
		// empty string when a declaration is allowed.
		nations.sort((x, y) -> Double.compare(y.totalEp(), x.totalEp()));
		for (Nation other : nations) {
			if (other == nation) continue;
			CompoundTag t = new CompoundTag();
			t.putString("id", other.id.toString());
			t.putString("name", other.name);
			t.putInt("color", other.color);
			t.putDouble("ep", other.totalEp());
			t.putString("level", Levels.nameOf(other));
			String why = blocker(data, nation, other);
			t.putString("why", why == null ? "" : why);
			t.putBoolean("free", hasAggression(data, nation, other));
			t.putBoolean("test", other.test);
			targets.add(t);
		}
		tag.put("targets", targets);

		ListTag settled = new ListTag();
		// History walks data.wars from the end, taking up to 8 settled wars of this nation, newest
		// first.
		for (int i = data.wars.size() - 1; i >= 0 && settled.size() < 8; i--) {
			War war = data.wars.get(i);
			if (war.live() || !war.involves(nation.id)) continue;
			CompoundTag t = new CompoundTag();
			boolean asAttacker = war.attacker.equals(nation.id);
			t.putString("vs", asAttacker ? war.defenderName : war.attackerName);
			t.putBoolean("attacked", asAttacker);
			t.putString("result", war.result);
			t.putInt("us", war.scoreOf(nation.id));
			t.putInt("them", war.scoreOf(war.other(nation.id)));
			t.putBoolean("won", nation.id.equals(war.winner));
			t.putBoolean("lost", war.winner != null && !nation.id.equals(war.winner));
			t.putLong("ago", now - war.endedAt);
			settled.add(t);
		}
		tag.put("history", settled);

		// Spoils waiting on you.
		ListTag choices = new ListTag();
		// Lists each pending spoils choice this nation won, with the money figure computed from
		// the loser's treasury at this moment; "left" is in seconds and never below zero.
		for (War war : data.wars) {
			if (!war.choicePending || !nation.id.equals(war.winner)) continue;
			Nation them = data.byId(war.other(nation.id));
			if (them == null) continue;
			CompoundTag t = new CompoundTag();
			t.putString("id", war.id.toString());
			t.putString("vs", them.name);
			t.putString("kind", kindOf(war.spoilsTier));
			t.putString("money", pct(share(war.spoilsTier)) + " of their treasury ("
					+ NationService.fmt((long) Math.floor(them.treasury * share(war.spoilsTier))) + ")");
			t.putString("land", landCap(war, nation, them) + " of the "
					+ war.capturedBy(nation.id) + " chunk" + (war.capturedBy(nation.id) == 1 ? "" : "s")
					+ " you captured");
			t.putBoolean("canVassal", war.spoilsTier == 2
					&& vassalChoiceAvailable(data, nation, them));
			t.putLong("left", Math.max(0, war.choiceUntil - now) / 1000);
			choices.add(t);
		}
		tag.put("choices", choices);

		// The alliance and diplomacy sections.
		AllianceService.addToTable(tag, data, nation, now);
		DiplomacyService.addToTable(tag, data, nation, now);

		// OPEN is updated before sending, so refreshOpen and reopen can resend this table later.
		if (!refresh) OPEN.put(player.getUUID(), base.asLong());
		PacketDistributor.sendToPlayer(player, new NationNet.Sync(tag));
	}

	/** One war row, seen from the given nation's side. Also used by the HUD. */
	static CompoundTag warTag(NationData data, War war, Nation nation, long now) {
		// The nation's side in this war, which is its own unless it's an ally.
		UUID mine = war.sideOf(nation.id);
		// When sideOf gives no side, or the side nation is gone, the row falls back to the nation
		// itself.
		Nation us = mine == null ? nation : data.byId(mine);
		if (us == null) us = nation;
		Nation them = data.byId(war.other(us.id));

		CompoundTag c = new CompoundTag();
		c.putBoolean("asAlly", us != nation); // fighting on an ally's side
		c.putString("sideName", us.name);
		// Who stands with each side.
		ListTag withUs = new ListTag(), withThem = new ListTag();
		for (UUID allyId : war.alliesOf(us.id)) {
			Nation n = data.byId(allyId);
			if (n != null) withUs.add(StringTag.valueOf(n.name));
		}
		if (them != null)
			for (UUID allyId : war.alliesOf(them.id)) {
				Nation n = data.byId(allyId);
				if (n != null) withThem.add(StringTag.valueOf(n.name));
			}
		c.put("alliesUs", withUs);
		c.put("alliesThem", withThem);
		// Allies you can still ask in.
		int canAsk = 0;
		// Counts the side's allies that are neither in the war nor already asked for aid.
		for (UUID allyId : us.allies)
			if (!war.participant(allyId) && !war.aidAsked.contains(allyId)) canAsk++;
		c.putInt("canAsk", canAsk);
		c.putString("id", war.id.toString());
		c.putString("vs", them == null ? "?" : them.name);
		c.putInt("vsColor", them == null ? 0xFFFFFF : them.color);
		c.putBoolean("attacker", war.attacker.equals(us.id));
		c.putString("state", war.state.name());
		// Time fields are whole seconds and never negative; endsIn is nonzero only while ACTIVE.
		c.putLong("startsIn", Math.max(0, war.startsAt - now) / 1000);
		c.putBoolean("window", war.inWindow);
		c.putLong("windowFor", war.inWindow ? (now - war.windowOpenedAt) / 1000 : 0);
		c.putInt("us", war.scoreOf(us.id));
		c.putInt("them", them == null ? 0 : war.scoreOf(them.id));
		c.putInt("windows", war.windowsDone);
		// The calendar deadline.
		c.putLong("endsIn", war.state == War.State.ACTIVE
				? Math.max(0, Config.WAR_DURATION_DAYS.get() * DAY - (now - war.activeAt)) / 1000 : 0);
		c.putInt("forced", war.forced);
		c.putBoolean("aggression", war.aggression);
		// Captured chunks and standing banners, for each side.
		c.putInt("capturedUs", war.capturedBy(us.id));
		c.putInt("capturedThem", them == null ? 0 : war.capturedBy(them.id));
		int bannersUs = 0, bannersThem = 0;
		// Any banner whose side is not us counts for them, so banners of third nations land in the
		// second total.
		for (War.Banner banner : war.banners) {
			if (banner.side.equals(us.id)) bannersUs++;
			else bannersThem++;
		}
		c.putInt("bannersUs", bannersUs);
		c.putInt("bannersThem", bannersThem);
		// A standing peace offer, shown only on the nation's own war.
		if (war.peaceFrom != null && us == nation) {
			// The peace fields are written only on the nation's own side; a nation fighting as an
			// ally sees no offer. peacePay is shown as its absolute amount, with peacePays or
			// peaceAsks telling the direction.
			c.putBoolean("peaceOurs", war.peaceFrom.equals(us.id));
			c.putBoolean("peaceTheirs", !war.peaceFrom.equals(us.id));
			c.putString("peacePay", NationService.fmt(Math.abs(war.peacePay)));
			c.putBoolean("peacePays", war.peacePay > 0);
			c.putBoolean("peaceAsks", war.peacePay < 0);
		}
		return c;
	}

	/** Resend the player's open War Table screen, or forget it once closed or out of reach. */
	public static void refreshOpen(ServerPlayer player, boolean picked) {
		// picked false means the screen was closed, so the entry goes. Otherwise it resends only
		// while the nation still lists the table and the player is within 20 blocks of it (400 is
		// 20 squared); failing that, the entry is dropped.
		if (!picked) {
			OPEN.remove(player.getUUID());
			return;
		}
		Long pos = OPEN.get(player.getUUID());
		if (pos == null) return;
		Nation nation = NationData.get(player.getServer()).of(player.getUUID());
		if (nation == null || !nation.warTables.contains(pos)
				|| player.distanceToSqr(BlockPos.of(pos).getCenter()) > 400) {
			OPEN.remove(player.getUUID());
			return;
		}
		open(player, nation, BlockPos.of(pos), true);
	}

	static void reopen(ServerPlayer player) {
		Long pos = OPEN.get(player.getUUID());
		Nation nation = NationData.get(player.getServer()).of(player.getUUID());
		// Unlike refreshOpen, this has no distance check and keeps the entry when it cannot
		// resend.
		if (pos == null || nation == null || !nation.warTables.contains(pos)) return;
		open(player, nation, BlockPos.of(pos), true);
	}

	// ---- the HUD --------------------------------------------------------

	private static final Set<UUID> HUD_SHOWN = new java.util.HashSet<>();

	/** Sends the war HUD to every player whose nation is at war, and clears it for the rest. */
	static void hud(MinecraftServer server, NationData data) {
		// Runs each second from tick. Every online player whose nation has wars gets the war rows,
		// markers and nearby captured land. A player shown last time but without wars now gets one
		// empty list, which clears the line, and is then left out.
		long now = System.currentTimeMillis();
		java.util.Set<UUID> shown = new java.util.HashSet<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			Nation nation = data.of(player.getUUID());
			List<War> wars = nation == null ? List.of() : data.warsFor(nation.id);
			if (wars.isEmpty()) continue;

			CompoundTag tag = new CompoundTag();
			tag.putString("kind", "warhud");
			ListTag list = new ListTag();
			for (War war : wars) list.add(warTag(data, war, nation, now));
			tag.put("wars", list);
			// War markers and captured land around the player.
			tag.put("markers", WarFight.markers(server, data, player, nation));
			tag.put("captured", WarFight.capturedNear(data, player, nation));
			PacketDistributor.sendToPlayer(player, new NationNet.Sync(tag));
			shown.add(player.getUUID());
		}
		// Clear the line for those who no longer have a war.
		for (UUID id : HUD_SHOWN) {
			// Players who went offline are skipped and, not being in shown, are forgotten.
			if (shown.contains(id)) continue;
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player == null) continue;
			CompoundTag tag = new CompoundTag();
			tag.putString("kind", "warhud");
			tag.put("wars", new ListTag());
			PacketDistributor.sendToPlayer(player, new NationNet.Sync(tag));
		}
		// HUD_SHOWN becomes exactly this pass's recipients.
		HUD_SHOWN.clear();
		HUD_SHOWN.addAll(shown);
	}

	// ---- operator test tools --------------------------------------------

	public static void admin(ServerPlayer player, String action, String first, String second) {
		MinecraftServer server = player.getServer();
		NationData data = NationData.get(server);
		// Each action reads its ids from first and second; the data is marked dirty after every
		// action, including unknown ones.
		switch (action) {
			case "admin_war_rival" -> makeRival(player, data);
			case "admin_war_testally" -> AllianceService.makeTestAlly(player, data);
			case "admin_war_ally" -> {
				// Ally two nations given by id.
				Nation ally = data.byId(UUID.fromString(first));
				Nation rival = data.byId(UUID.fromString(second));
				if (ally != null && rival != null && ally != rival)
					AllianceService.adminAlly(player, data, ally, rival);
			}
			case "admin_war_allyjoin" -> {
				// Drop a specific test nation into a side, now.
				String[] parts = second.split("\\|");
				// second holds two nation ids joined by "|", the side and then the ally.
				War war = byId(data, first);
				Nation side = parts.length > 1 ? data.byId(UUID.fromString(parts[0])) : null;
				Nation ally = parts.length > 1 ? data.byId(UUID.fromString(parts[1])) : null;
				if (war == null || side == null || ally == null || war.participant(side.id)) return;
				AllianceService.joinNow(server, data, war, side, ally);
			}
			case "admin_war_removerival" -> {
				Nation rival = data.byId(UUID.fromString(first));
				if (rival == null || !rival.test) {
					NationService.say(player, NationService.err("Only test rivals can be removed here."));
					return;
				}
				NationService.disbandNow(server, rival);
				NationService.say(player, NationService.ok("Removed " + rival.name + "."));
			}
			case "admin_war_start" -> {
				Nation initiator = data.byId(UUID.fromString(first));
				Nation rival = null;
				// The rival is the first test nation in data.all() that is neither the initiator
				// nor its ally; "attack" in second makes the initiator the attacker, anything else
				// the defender.
				for (Nation n : data.all())
					if (n.test && n != initiator && !n.allies.contains(initiator == null ? null : initiator.id)) { rival = n; break; }
				if (initiator == null) return;
				if (rival == null) {
					NationService.say(player, NationService.err("Make a test rival first."));
					return;
				}
				if (data.liveWarBetween(initiator.id, rival.id) != null) {
					NationService.say(player, NationService.err("They're already at war."));
					return;
				}
				if (second.equals("attack")) start(server, data, initiator, rival, false);
				else start(server, data, rival, initiator, false);
				NationService.say(player, NationService.ok("War started. Use Skip warning to begin it now."));
			}
			case "admin_war_skip" -> {
				War war = byId(data, first);
				if (war == null) return;
				// Puts a queued or warning war into WARNING with startsAt now, so the next tick
				// turns it ACTIVE; a queued war skips the busy check this way.
				if (war.state == War.State.QUEUED || war.state == War.State.WARNING) {
					war.state = War.State.WARNING;
					war.startsAt = System.currentTimeMillis();
				}
				NationService.say(player, NationService.ok("The war begins on the next second."));
			}
			case "admin_war_window" -> {
				War war = byId(data, first);
				if (war == null) return;
				// Cycles forced through 0 schedule, 1 open and 2 closed, then back to 0;
				// windowWanted reads it on the next tick.
				war.forced = (war.forced + 1) % 3;
				NationService.say(player, NationService.ok("War window: "
						+ new String[]{"follows the schedule", "forced open", "forced closed"}[war.forced] + "."));
			}
			case "admin_war_score" -> {
				String[] parts = second.split("\\|");
				War war = byId(data, first);
				if (war == null || parts.length < 3) return;
				UUID who = UUID.fromString(parts[0]);
				// parts hold id|side|points: "us" adds the points to the named nation, anything
				// else to its opponent, with no window check.
				war.addScore(parts[1].equals("us") ? who : war.other(who), Integer.parseInt(parts[2]));
				NationService.say(player, NationService.ok("Score now "
						+ war.attackerName + " " + war.attackerScore + " \u2013 " + war.defenderScore
						+ " " + war.defenderName + "."));
			}
			case "admin_war_end" -> {
				War war = byId(data, first);
				if (war == null || !war.live()) return;
				// Ends a live war the normal way, by score.
				finishByScore(server, data, war, "an operator ended it");
			}
			case "admin_war_rivalbanner" -> {
				// The test rival plants a banner where the player stands.
				Nation mine = data.ownerAt(player.level(), player.blockPosition());
				Nation rival = null;
				for (Nation n : data.all())
					if (n.test && n != mine && !n.allies.contains(mine == null ? null : mine.id)) { rival = n; break; }
				if (mine == null || rival == null) { NationService.say(player, NationService.err(
						"Stand in your own land, and make a test rival first.")); return; }
				War war = data.liveWarBetween(mine.id, rival.id);
				if (war == null || war.state != War.State.ACTIVE || !war.inWindow) {
					NationService.say(player, NationService.err("Start the war and open a window first."));
					return; }
				BlockPos spot = player.blockPosition();
				// The rival must be allowed to capture this chunk; then the banner block is
				// placed, registered for the rival through WarFight.placeBanner, and the player is
				// moved 1.5 blocks along x.
				String blocked = WarFight.captureBlocker(data, war, rival, mine,
						new net.minecraft.world.level.ChunkPos(spot));
				if (blocked != null) { NationService.say(player, NationService.err(
						"The rival can't plant here: " + blocked)); return; }
				player.serverLevel().setBlock(spot,
						TensuraNations.WAR_BANNER.get().defaultBlockState(), 3);
				WarFight.placeBanner(server, data, war, rival, mine, spot, null);
				player.teleportTo(player.getX() + 1.5, player.getY(), player.getZ()); // step off the banner
				NationService.say(player, NationService.ok("The rival planted a banner here. Stay within "
						+ Config.BANNER_RADIUS.get() + " blocks to stop it, walk away to let it count, or break it."));
			}
			case "admin_war_soldier" -> {
				// Spawns a rival soldier citizen next to you, for the kill test.
				Nation mine = data.of(player.getUUID());
				Nation rival = null;
				for (Nation n : data.all())
					if (n.test && n != mine && (mine == null || !n.allies.contains(mine.id))) { rival = n; break; }
				if (rival == null) {
					NationService.say(player, NationService.err("Make a test rival first."));
					return;
				}
				ServerLevel level = player.serverLevel();
				// Spawns a persistent vindicator named after the rival and registers it as a
				// settled guard citizen owned by the rival's ruler, with EP from CitizenService,
				// so killing it during a window can score.
				var zombie = net.minecraft.world.entity.EntityType.VINDICATOR.create(level);
				if (zombie == null) return;
				zombie.moveTo(player.getX() + 3, player.getY(), player.getZ(), 0, 0);
				zombie.setPersistenceRequired();
				zombie.setCustomName(Component.literal(rival.name + " soldier"));
				level.addFreshEntity(zombie);
				Citizen citizen = new Citizen(zombie.getUUID());
				citizen.owner = rival.ruler();
				citizen.name = rival.name + " soldier";
				citizen.type = "minecraft:vindicator";
				citizen.ep = CitizenService.epOf(zombie);
				citizen.job = "guard";
				citizen.registeredAt = System.currentTimeMillis();
				citizen.named = true;
				citizen.settled = true;
				data.addCitizen(rival, citizen);
				NationService.say(player, NationService.ok(
						"A rival soldier (tier " + WarFight.tier(citizen.ep)
								+ ") appeared. Kill it during a window for points."));
			}
			case "admin_land_rivallist" -> {
				// Lists a free outer chunk of the first test rival, so it is up
				// to rent from the GUI.
				Nation rival = null;
				for (Nation n : data.all()) if (n.test) { rival = n; break; }
				if (rival == null) {
					NationService.say(player, NationService.err("Make a test rival first."));
					return;
				}
				// Lists the first chunk of the first test rival that is outside the core-safe
				// area, not leased, not already listed and clear in blocksIn, for one day.
				for (long key : rival.chunks)
					if (!LandService.coreSafe(rival, key) && data.leaseOf(key) == null
							&& data.listingOf(key) == null && LandService.blocksIn(rival, key) == null) {
						Lands.Listing listing = new Lands.Listing();
						listing.owner = rival.id;
						listing.chunk = key;
						listing.perDay = 100;
						listing.days = 1;
						data.listings.add(listing);
						NationService.say(player, NationService.ok(rival.name
								+ " listed chunk " + net.minecraft.world.level.ChunkPos.getX(key)
								+ ", " + net.minecraft.world.level.ChunkPos.getZ(key)
								+ " for 1 silver a day. Rent it from Land, Deals."));
						return;
					}
				NationService.say(player, NationService.err("The rival has no free outer chunk to list."));
			}
			case "admin_land_endleases" -> {
				// Ends every lease the nation rents, without waiting for the clock.
				Nation renter = data.byId(UUID.fromString(first));
				if (renter == null) return;
				int ended = 0;
				// Loops over a copy because LandService.finish may change the lease list.
				for (Lands.Lease lease : List.copyOf(data.leases))
					if (lease.renter.equals(renter.id)) {
						LandService.finish(server, data, lease, "an operator ended it");
						ended++;
					}
				NationService.say(player, NationService.ok(ended == 0
						? "They aren't renting anything."
						: "Ended " + ended + " lease" + (ended == 1 ? "" : "s") + "."));
			}
			case "admin_war_cooldowns" -> {
				// Clears the truce and the post-war protection.
				data.pairCooldown.clear();
				// Clears every pair truce and all post-war protection, for all nations at once.
				data.protectedUntil.clear();
				NationService.say(player, NationService.ok("War cooldowns and protection cleared."));
			}
			case "admin_war_aggression" -> {
				Nation attacker = data.byId(UUID.fromString(first));
				Nation rival = null;
				for (Nation n : data.all())
					if (n.test && n != attacker && !n.allies.contains(attacker == null ? null : attacker.id)) { rival = n; break; }
				if (attacker == null || rival == null) return;
				// Gives the nation a free war against the first test nation that is neither it nor
				// its ally, for the normal aggression period.
				data.aggression.put(attacker.id + "|" + rival.id,
						System.currentTimeMillis() + Config.WAR_AGGRESSION_DAYS.get() * DAY);
				NationService.say(player, NationService.ok(
						attacker.name + " can now declare on " + rival.name + " for free."));
			}
			default -> {
			}
		}
		data.setDirty();
	}

	private static War byId(NationData data, String id) {
		try {
			// Null for a malformed id as well as an unknown one.
			return data.warById(UUID.fromString(id));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Founds a test rival nation where the player stands. */
	static void makeRival(ServerPlayer player, NationData data) {
		makeTestNation(player, data, "Test Rivals", 0xFF6B6B);
	}

	static void makeTestNation(ServerPlayer player, NationData data, String name, int color) {
		ServerLevel level = player.serverLevel();
		if (!Config.dimensionAllowed(level)) {
			NationService.say(player, NationService.err("Stand somewhere nations are allowed (the Overworld)."));
			return;
		}
		// Scan and claim the same square of chunks around the player.
		int radius = Math.max(Config.FREE_RADIUS.get(), Config.CORE_SAFE_RADIUS.get() + 1);
		// The square uses the larger of FREE_RADIUS and one more than CORE_SAFE_RADIUS; with 2 and
		// 2 that is 3, a 7 by 7 square of 49 chunks. The whole square is checked before anything
		// is created, so a refusal leaves nothing behind.
		ChunkPos center = player.chunkPosition();
		String dimension = level.dimension().location().toString();
		for (int dx = -radius; dx <= radius; dx++)
			for (int dz = -radius; dz <= radius; dz++)
				if (data.ownerAt(dimension, new ChunkPos(center.x + dx, center.z + dz)) != null) {
					NationService.say(player, NationService.err("Stand away from other nations: "
							+ "the rival needs the " + (2 * radius + 1) + "x" + (2 * radius + 1)
							+ " chunks around you free."));
					return;
				}

		// The core goes in the block under the player.
		BlockPos core = player.blockPosition().below();

		Nation founder = data.of(player.getUUID());
		// The ruler id is a name-based UUID from a nanoTime string, so each test rival gets a
		// fresh fake ruler.
		UUID fake = UUID.nameUUIDFromBytes(("tensura_nations:test_rival:" + System.nanoTime()).getBytes());
		Nation rival = data.create(NationService.uniqueName(data, name), color, level, core, fake, "Test Ruler");
		rival.test = true;
		// Match the player's nation in strength and level.
		rival.memberEp.put(fake, founder == null ? 10000 : Math.max(1.0, founder.totalEp()));
		// Without a founder nation the rival gets level 2 and 10,000 EP; otherwise it copies the
		// founder's level and total EP, at least 1.
		rival.level = founder == null ? 2 : founder.level;
		rival.readyNotified = rival.level;
		rival.treasury = 1_000_000;

		// Claim a block of land so it has somewhere to be attacked.
		for (int dx = -radius; dx <= radius; dx++)
			for (int dz = -radius; dz <= radius; dz++) {
				ChunkPos chunk = new ChunkPos(center.x + dx, center.z + dz);
				data.addChunk(rival, chunk);
				TensuraNations.mirror.claim(player.getServer(), rival, chunk);
			}
		// The core replaces the block under the player and the vault goes three blocks toward
		// positive x; the player is then lifted to stand on the core.
		level.setBlock(core, TensuraNations.NATION_CORE.get().defaultBlockState(), 3);
		// A Treasury Vault beside the core.
		BlockPos vault = core.offset(3, 0, 0);
		level.setBlock(vault, TensuraNations.TREASURY_VAULT.get().defaultBlockState(), 3);
		rival.vaults.add(vault.asLong());
		player.teleportTo(player.getX(), core.getY() + 1, player.getZ());

		data.setDirty();
		NationService.say(player, NationService.ok("Founded " + rival.name
				+ " here: a test nation with " + NationScreenEp.ep(rival.totalEp())
				+ " EP and the same level as your nation. It counts as always online, "
				+ "so weekday windows open while you're on."));
	}

	// ---- respawn --------------------------------------------------------

	/** When each player's respawn choice runs out. */
	private static final Map<UUID, Long> RESPAWN_PICK = new java.util.HashMap<>();

	/** Players who died in a war and have yet to respawn. */
	private static final java.util.Set<UUID> DIED = new java.util.HashSet<>();

	/**
	 * Marks the player so onRespawn opens the respawn choice; the mark is used up on the next
	 * respawn.
	 */
	static void diedInWar(ServerPlayer player) {
		DIED.add(player.getUUID());
	}

	static void onRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		// Leaving the End is not a death.
		if (event.isEndConquered() || !DIED.remove(player.getUUID())) return;
		// Every war death gets respawn protection, including players without a nation or in a
		// sealOut nation, who get no menu.
		protect(player);
		Nation nation = NationData.get(player.getServer()).of(player.getUUID());
		if (nation == null || nation.sealOut) return;
		// The pick must arrive within 60 seconds; chooseRespawn checks this deadline.
		RESPAWN_PICK.put(player.getUUID(), System.currentTimeMillis() + 60_000L);
		CompoundTag tag = new CompoundTag();
		tag.putString("kind", "respawn");
		ListTag options = new ListTag();
		// The core is always an option, and teleport circles only while not held by the enemy.
		CompoundTag core = new CompoundTag();
		core.putString("id", "core");
		core.putString("name", "Nation Core");
		core.putString("where", nation.core.getX() + ", " + nation.core.getY() + ", " + nation.core.getZ());
		options.add(core);
		NationData data = NationData.get(player.getServer());
		// Only "teleport" circles are offered, and one whose chunk the enemy holds is left out;
		// the core is listed without that check.
		for (var entry : nation.circles.entrySet()) {
			if (!entry.getValue().kind.equals("teleport")) continue;
			BlockPos pos = BlockPos.of(entry.getKey());
			// A circle held by the enemy does not get to answer for you.
			if (WarFight.holderOf(data, nation,
					new net.minecraft.world.level.ChunkPos(pos).toLong()) != null) continue;
			CompoundTag t = new CompoundTag();
			t.putString("id", Long.toString(entry.getKey()));
			t.putString("name", entry.getValue().name);
			t.putString("where", pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
			options.add(t);
		}
		tag.put("options", options);
		tag.putInt("protect", Config.WAR_RESPAWN_PROTECT.get());
		PacketDistributor.sendToPlayer(player, new NationNet.Sync(tag));
	}

	static void protect(ServerPlayer player) {
		// Resistance at amplifier 4 is level V, which cancels ordinary damage, for the configured
		// seconds times 20 ticks; 0 or less gives nothing.
		int secs = Config.WAR_RESPAWN_PROTECT.get();
		if (secs > 0)
			player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
					net.minecraft.world.effect.MobEffects.DAMAGE_RESISTANCE, secs * 20, 4, false, true));
	}

	public static void chooseRespawn(ServerPlayer player, String choice) {
		// The entry is removed first, so each death allows one pick; a late, missing or empty
		// choice does nothing and the player stays where they respawned.
		Long until = RESPAWN_PICK.remove(player.getUUID());
		if (until == null || until < System.currentTimeMillis() || choice.isEmpty()) {
			return;
		}
		NationData data = NationData.get(player.getServer());
		Nation nation = data.of(player.getUUID());
		if (nation == null) return;
		ServerLevel level = NationService.levelOf(player.getServer(), nation);
		if (level == null) return;

		BlockPos dest;
		// Any other choice is a circle's packed position, checked again because the circle may
		// have been removed or captured since the menu was sent.
		if (choice.equals("core")) {
			dest = nation.core.above();
		} else {
			long key = Long.parseLong(choice);
			Nation.Circle circle = nation.circles.get(key);
			if (circle == null || WarFight.holderOf(data, nation,
					new net.minecraft.world.level.ChunkPos(BlockPos.of(key)).toLong()) != null) {
				NationService.say(player, NationService.err(
						"That circle is gone or held by the enemy."));
				return;
			}
			dest = BlockPos.of(key).above();
		}
		// Climb up to two free blocks, at most 8 steps.
		for (int i = 0; i < 8 && !(level.getBlockState(dest).isAir() && level.getBlockState(dest.above()).isAir()); i++)
			dest = dest.above();
		// The destination climbs until the feet and head blocks are both air, at most 8 blocks up;
		// the player lands at x+0.5 and z+1.5, and protection is applied again from that moment.
		player.teleportTo(level, dest.getX() + 0.5, dest.getY(), dest.getZ() + 1.5,
				player.getYRot(), player.getXRot());
		protect(player);
	}

	// ---- text and sound -------------------------------------------------

	static MutableComponent war(String text) {
		// Gold marks war notices; info gives gray for plain hints.
		return Component.literal(text).withStyle(ChatFormatting.GOLD);
	}

	static MutableComponent info(String text) {
		return Component.literal(text).withStyle(ChatFormatting.GRAY);
	}

	static void voice(MinecraftServer server, Component body) {
		// Sent to every player on the server, prefixed by the light purple "Voice of the World"
		// tag.
		server.getPlayerList().broadcastSystemMessage(
				Component.literal("<<Voice of the World>> ")
						.withStyle(ChatFormatting.LIGHT_PURPLE)
						.append(Component.literal("Notice. ").withStyle(ChatFormatting.WHITE))
						.append(body), false);
	}

	static void tellBoth(MinecraftServer server, Nation attacker, Nation defender, Component text) {
		NationService.tellMembers(server, attacker, text);
		NationService.tellMembers(server, defender, text);
	}

	static void sound(MinecraftServer server, Nation attacker, Nation defender, boolean warHorn) {
		// Plays to each online member at their own position: the raid horn, at volume 2, for a war
		// beginning or a window opening, the bell for a declaration.
		for (Nation nation : new Nation[]{attacker, defender})
			for (UUID id : nation.members.keySet()) {
				ServerPlayer player = server.getPlayerList().getPlayer(id);
				if (player != null)
					player.serverLevel().playSound(null, player.blockPosition(),
							warHorn ? SoundEvents.RAID_HORN.value() : SoundEvents.BELL_BLOCK,
							SoundSource.PLAYERS, warHorn ? 2.0F : 1.0F, 1.0F);
			}
	}

	static String left(long ms) {
		// Shows whole days from 48 hours up, else whole hours, else minutes with at least 1: 50
		// hours gives "2 days left", 5 hours "5h left", 30 seconds "1m left".
		long hours = ms / HOUR;
		if (hours >= 48) return (hours / 24) + " days left";
		if (hours >= 1) return hours + "h left";
		return Math.max(1, ms / MINUTE) + "m left";
	}

	/** Short readable EP text. */
	static final class NationScreenEp {
		/**
		 * One decimal with a dot whatever the server locale: 1,234,567 gives "1.2M", 4,560 gives
		 * "4.6k", and 999.6 rounds to "1000".
		 */
		static String ep(double ep) {
			if (ep >= 1_000_000) return String.format(java.util.Locale.ROOT, "%.1fM", ep / 1_000_000);
			if (ep >= 1_000) return String.format(java.util.Locale.ROOT, "%.1fk", ep / 1_000);
			return Long.toString(Math.round(ep));
		}
	}
}
