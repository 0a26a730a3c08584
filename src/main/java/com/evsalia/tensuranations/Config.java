/*
 * Builds the mod's NeoForge configuration spec in one static initializer. Each public static final
 * field is the handle returned by a define call on a single ModConfigSpec.Builder, grouped into
 * sections with push and pop, and SPEC is built last from that builder. The handles store no value
 * themselves: code reads the live file value through get() once the spec is registered and loaded.
 * Two static helpers read those values, one testing a level's dimension id against the allowed
 * list and one matching a structure id against the protected list by exact id or by folder prefix.
 */
package com.evsalia.tensuranations;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ModConfigSpec;

/** Nation rules. */
public final class Config {
    /**
     * The finished spec covering every handle defined in the static block. It is assigned by the
     * block's last statement, after every define call, because the builder only includes values
     * defined before build() runs. A handle defined after that point would not belong to this
     * spec.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Each IntValue, LongValue and DoubleValue gets its bounds from its defineInRange call. A file
     * value outside those bounds fails the spec's validation and is corrected back to the default
     * given in the same call, so readers can rely on get() staying inside the listed range.
     */
    public static final ModConfigSpec.IntValue MAX_PLAYERS;
    /**
     * Read from the key nations.blockedTags. The element predicate only checks that an entry is a
     * String, so any text is kept, and the list may be empty because it is defined with
     * defineListAllowEmpty.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_TAGS;
    /**
     * Used by dimensionAllowed. Entries must be written exactly as a dimension's resource location
     * prints, in namespace:path form like the default, since the check is a case-sensitive list
     * contains. An empty list makes that check false for every level.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_DIMENSIONS;
    /**
     * Under the core section as core.checkRadius, in chunks, 1 to 32. The nations, core and land
     * sections are separate builder paths, so each key's full name is its section plus the define
     * key.
     */
    public static final ModConfigSpec.IntValue CHECK_RADIUS;
    /**
     * Radius in chunks around the core. Going by the option text's 1 = 3x3, the side is 2r+1: 0
     * gives a single chunk, the default 1 gives 9 chunks, and the maximum 8 gives 17x17 = 289
     * chunks.
     */
    public static final ModConfigSpec.IntValue FREE_RADIUS;
    public static final ModConfigSpec.IntValue STRUCTURE_CHECK_RADIUS;
    public static final ModConfigSpec.IntValue RELOCATE_MINUTES;
    /**
     * The upper bound 10080 minutes is 7 × 24 × 60, one week. Zero passes the range, and the
     * option text reads it as no wait between relocations.
     */
    public static final ModConfigSpec.IntValue RELOCATE_COOLDOWN_MINUTES;
    public static final ModConfigSpec.IntValue BORDER_GAP;
    /**
     * An int counted in the smallest coin, capped at 1,000,000,000. Under the option text for
     * priceGrowth, each bought chunk adds growth × base: with the defaults that is 0.01 × 5000 =
     * 50 more per chunk.
     */
    public static final ModConfigSpec.IntValue BASE_PRICE;
    public static final ModConfigSpec.DoubleValue PRICE_GROWTH;
    /**
     * A fraction from 0 to 1, so 0.5 returns half a chunk's price. Contrast LAND_UPKEEP_PERCENT,
     * which is a percent from 0 to 100 rather than a fraction.
     */
    public static final ModConfigSpec.DoubleValue REFUND_RATE;
    /**
     * Stored under land.chunkCap. The option text limits it to the case where no nation level
     * files are loaded; CHUNK_MULT applies to the caps those files list.
     */
    public static final ModConfigSpec.IntValue CHUNK_CAP;
    /**
     * Key land.chunkCapMultiplier, from 0.1 to 1000. With the default 3.0, the level cap of 9
     * named in the option text becomes 27 chunks, and 400 becomes 1,200.
     */
    public static final ModConfigSpec.DoubleValue CHUNK_MULT;
    /**
     * A multiplier from 0 to 1000; 0 passes the range. With the default 1.0, the level 2 upgrade
     * price of 50,000 named in the option text stays 50,000, and 2.0 would make it 100,000.
     */
    public static final ModConfigSpec.DoubleValue STATION_COST_MULT;
    /**
     * A fraction of max health per 2-second pulse, 0 to 1. At 0.03 a citizen with 40 max health
     * gets 1.2 health per pulse, so about 67 seconds (34 pulses) from near zero to full.
     */
    public static final ModConfigSpec.DoubleValue CITIZEN_HEAL_PCT;
    public static final ModConfigSpec.IntValue CITIZEN_HEAL_RADIUS;
    /**
     * Read by protectedStructureName. An entry ending in "/" is matched as a prefix and any other
     * entry as a whole id. The default list mixes both kinds, for example tensura:charybdis_cave/
     * matching every id that starts with that folder.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> PROTECTED_STRUCTURES;
    public static final ModConfigSpec.ConfigValue<String> CURRENCY_ITEM;
    /**
     * Minimum 1, so one currency item is always worth at least one unit of the smallest coin. This
     * and currencyItem sit under the treasury section.
     */
    public static final ModConfigSpec.IntValue CURRENCY_VALUE;
    /**
     * Each entry must be a String containing "=". For example s=100 passes and s100 is dropped,
     * but the predicate does not check that the part after "=" is a number or that suffixes
     * differ.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> COIN_SUFFIXES;
    /**
     * A long in the smallest coin, bounded from 0 to Long.MAX_VALUE. The money limits and upkeep
     * amounts in this class use LongValue for this reason, while basePrice stays an int capped at
     * one billion.
     */
    public static final ModConfigSpec.LongValue STEWARD_DAILY_LIMIT;
    /**
     * A percent, not a fraction: 2.0 means 2 percent. Under the option text, a nation whose bought
     * chunks cost 100,000 in total would owe 2,000 per day, before any station upkeep.
     */
    public static final ModConfigSpec.DoubleValue LAND_UPKEEP_PERCENT;
    /**
     * A double attack damage threshold from 1 to 10,000, key jobs.ascendedDamage. It works
     * alongside ASCENDED_IDS, which matches by item id text instead of damage.
     */
    public static final ModConfigSpec.DoubleValue ASCENDED_DAMAGE;
    /**
     * The market and season options below are defined inside the jobs section, so their keys are
     * jobs.marketSellPercent and so on. At the defaults an item with base value 100 sells for 60
     * and costs 150 to buy.
     */
    public static final ModConfigSpec.IntValue MARKET_SELL_PERCENT;
    public static final ModConfigSpec.IntValue MARKET_BUY_PERCENT;
    public static final ModConfigSpec.IntValue DWARGON_SELL_PERCENT;
    public static final ModConfigSpec.IntValue DWARGON_BUY_PERCENT;
    /**
     * Key jobs.marketSwingPercent, capped at 90. At 25 an item with base value 100 can drift
     * anywhere from 75 to 125 on a given day, as the option text describes.
     */
    public static final ModConfigSpec.IntValue MARKET_SWING_PERCENT;
    public static final ModConfigSpec.IntValue MARKET_STOCK_PERCENT;
    /**
     * Real days, 1 to 3650, key jobs.seasonDays. The option text ties it to server-mode seasons,
     * while SEASON_GAME_DAYS drives single-player seasons.
     */
    public static final ModConfigSpec.IntValue SEASON_DAYS;
    /**
     * The four season weights (land, treasury, stations, EP) are separate ints from 0 to 100 with
     * no shared total enforced here. The defaults 40, 30, 30 and 40 add up to 140.
     */
    public static final ModConfigSpec.IntValue SEASON_WEIGHT_LAND;
    public static final ModConfigSpec.IntValue SEASON_WEIGHT_TREASURY;
    public static final ModConfigSpec.IntValue SEASON_WEIGHT_STATIONS;
    public static final ModConfigSpec.IntValue SEASON_WEIGHT_EP;
    /**
     * From 1 to 50, so at least one nation always gets a ranked title. With 5, the option text
     * gives ranks 1 through 5 the ranked title and the rest the plain one.
     */
    public static final ModConfigSpec.IntValue SEASON_TOP_RANKS;
    /**
     * In-game days. With the option text's 24,000 ticks per day, the default 100 days is 2,400,000
     * ticks, and at 20 real minutes per day that is 2,000 minutes, about 33 hours of play.
     */
    public static final ModConfigSpec.IntValue SEASON_GAME_DAYS;
    /**
     * Ruin width is measured in blocks on either side, from 16 to 512. It is checked alongside
     * ruinMaxHeight, which runs from 8 to 384.
     */
    public static final ModConfigSpec.IntValue RUIN_MAX_WIDTH;
    public static final ModConfigSpec.IntValue RUIN_MAX_HEIGHT;
    public static final ModConfigSpec.IntValue RUIN_CHESTS;
    /**
     * Measured in chunks on a side. The default 200 chunks is 200 × 16 = 3,200 blocks, matching
     * the option text, and the range 16 to 4000 runs from 256 to 64,000 blocks.
     */
    public static final ModConfigSpec.IntValue RUIN_SPACING;
    /**
     * Restricted by defineInList to auto, server or single. The value must equal one of these
     * strings exactly; any other text fails validation and is replaced by the default auto.
     */
    public static final ModConfigSpec.ConfigValue<String> SEASON_MODE;
    /**
     * Id fragments, matched by containment according to the option text. The predicate only
     * requires Strings.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ASCENDED_IDS;
    /**
     * Three positive counts, one per Farm level. The predicate tests n.intValue() > 0, so a
     * fractional entry such as 1.9 passes because it truncates to 1, while 0.5 truncates to 0 and
     * is dropped.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> FARM_HARVESTS;
    /**
     * Three separate longs, one per workstation level, rather than a list. At the defaults a
     * nation with two level 1 stations and one level 3 station owes 2 × 1,000 + 25,000 = 27,000
     * per day from stations alone.
     */
    public static final ModConfigSpec.LongValue STATION_UPKEEP_1;
    public static final ModConfigSpec.LongValue STATION_UPKEEP_2;
    public static final ModConfigSpec.LongValue STATION_UPKEEP_3;
    /**
     * At least 1 day. Under the option text, with 3 grace days the newest chunk is released after
     * the third unpaid day and one more each day after.
     */
    public static final ModConfigSpec.IntValue UPKEEP_GRACE_DAYS;
    /**
     * The four inactivity periods are independent ints from 1 to 3650 days. At the defaults they
     * run in the order acting ruler 14, replacement 28, dormant 30, land release 60.
     */
    public static final ModConfigSpec.IntValue ACTING_RULER_DAYS;
    public static final ModConfigSpec.IntValue REPLACE_RULER_DAYS;
    public static final ModConfigSpec.IntValue DORMANT_DAYS;
    public static final ModConfigSpec.IntValue RELEASE_DAYS;
    public static final ModConfigSpec.BooleanValue ANNOUNCE_LEVELS;
    /**
     * Works together with NPC_ENABLED. The option text says that on a dedicated server this switch
     * keeps AI nations off even when enabled is true.
     */
    public static final ModConfigSpec.BooleanValue NPC_SOLO_ONLY;
    public static final ModConfigSpec.BooleanValue NPC_ENABLED;
    public static final ModConfigSpec.BooleanValue NPC_WARS;
    /**
     * 0 to 20; 0 passes the range and leaves no AI nations alive at once.
     */
    public static final ModConfigSpec.IntValue NPC_MAX;
    public static final ModConfigSpec.IntValue NPC_FIRST_DELAY_MINUTES;
    public static final ModConfigSpec.IntValue NPC_SPAWN_MINUTES;
    /**
     * Minimum and maximum founding distance are separate ranges (3 to 500 and 4 to 1000 chunks).
     * At the defaults a new AI nation lands 14 to 32 chunks from the edge of the nation it appears
     * near.
     */
    public static final ModConfigSpec.IntValue NPC_MIN_DISTANCE;
    public static final ModConfigSpec.IntValue NPC_MAX_DISTANCE;
    public static final ModConfigSpec.IntValue NPC_GROW_MINUTES;
    /**
     * Growth steps per level, 1 to 10,000. With growMinutes 30, growChancePercent 70 and 9 steps,
     * a level takes on average about 9 / 0.7 ≈ 12.9 timer rolls, roughly 6.4 hours.
     */
    public static final ModConfigSpec.IntValue NPC_STEPS_PER_LEVEL;
    /**
     * Capped at 4 by the range, matching the five levels named in the option text, numbered 0 for
     * Settlement to 4 for Nation.
     */
    public static final ModConfigSpec.IntValue NPC_MAX_LEVEL;
    public static final ModConfigSpec.IntValue NPC_LEAD_LEVELS;
    public static final ModConfigSpec.IntValue NPC_WAR_STANDING;
    public static final ModConfigSpec.IntValue NPC_PEACE_MINUTES;
    public static final ModConfigSpec.IntValue NPC_ENVOY_MINUTES;
    public static final ModConfigSpec.IntValue NPC_RAID_MINUTES;
    /**
     * 0 to 2, in the same order as the win sizes set by WAR_MARGINS: narrow, clear, crushing. With
     * 1, a clear or crushing win over an AI nation ends it.
     */
    public static final ModConfigSpec.IntValue NPC_FALL_MIN_TIER;
    public static final ModConfigSpec.IntValue NPC_CHECK_MINUTES;
    /**
     * Both chance options are whole percents from 0 to 100. At 35 with a 30-minute check, once the
     * spawn gap has passed a new AI nation appears after about 30 / 0.35 ≈ 86 minutes on average.
     */
    public static final ModConfigSpec.IntValue NPC_SPAWN_CHANCE;
    public static final ModConfigSpec.IntValue NPC_GROW_CHANCE;
    /**
     * Under the option text the count is 3 + 2 per level up to this cap: level 0 keeps 3, level 2
     * keeps 7, level 4 keeps 11.
     */
    public static final ModConfigSpec.IntValue NPC_CITIZEN_MAX;
    public static final ModConfigSpec.BooleanValue ENTER_MESSAGES;
    /**
     * 0 to 10,000, where 0 means no limit as the option text states. The citizens section holds
     * the home, refugee and follower options as well.
     */
    public static final ModConfigSpec.IntValue ACTIVE_CITIZEN_CAP;
    public static final ModConfigSpec.BooleanValue FORCE_LOAD_LAND;
    public static final ModConfigSpec.BooleanValue VANILLA_PETS;
    public static final ModConfigSpec.IntValue HOME_SCAN_MINUTES;
    /**
     * Open-block counts for a room. The minimum default 18 is 3 × 3 × 2, and the maximum must be
     * at least 64 by its range. The two bounds are checked separately.
     */
    public static final ModConfigSpec.IntValue MIN_ROOM_SPACE;
    public static final ModConfigSpec.IntValue MAX_ROOM_SPACE;
    public static final ModConfigSpec.IntValue BEDS_PER_HOME;
    public static final ModConfigSpec.IntValue MAX_FOLLOWERS;
    /**
     * Average minutes between arrivals; 0 passes the range and turns arrivals off.
     */
    public static final ModConfigSpec.IntValue REFUGEE_MINUTES;
    public static final ModConfigSpec.IntValue REFUGEE_WAIT_HOURS;
    /**
     * Key citizens.refugeeNewRaceChance, 0 to 1. Because of the range, new races can arrive at
     * most as often as known ones, never more.
     */
    public static final ModConfigSpec.DoubleValue REFUGEE_NEW_RACE;
    public static final ModConfigSpec.IntValue REFUGEE_MAX_WAITING;
    public static final ModConfigSpec.IntValue MAX_TELEPORT_CIRCLES;
    public static final ModConfigSpec.IntValue MAX_REVIVAL_CIRCLES;
    /**
     * Seconds, up to 86,400, one day. The warmup is capped at 60 seconds and may be 0.
     */
    public static final ModConfigSpec.IntValue TELEPORT_COOLDOWN;
    public static final ModConfigSpec.IntValue TELEPORT_WARMUP;
    /**
     * A long in the smallest coin; the default 50,000 is 500 silver at 100 per silver.
     * VASSAL_WAR_COST_MULT scales it when the target is a vassal.
     */
    public static final ModConfigSpec.LongValue WAR_COST;
    /**
     * Together with WAR_BAND_MAX these form a band around your own total EP. At the defaults, a
     * nation with 100,000 total EP may declare on targets between 60,000 and 140,000.
     */
    public static final ModConfigSpec.DoubleValue WAR_BAND_MIN;
    public static final ModConfigSpec.DoubleValue WAR_BAND_MAX;
    public static final ModConfigSpec.IntValue WAR_WARNING_HOURS;
    public static final ModConfigSpec.IntValue WAR_PAIR_COOLDOWN_DAYS;
    public static final ModConfigSpec.IntValue WAR_LOSER_PROTECT_DAYS;
    public static final ModConfigSpec.IntValue WAR_AGGRESSION_DAYS;
    /**
     * At least 1 day. The option text measures it from when the war goes active, so the warning
     * hours come before it.
     */
    public static final ModConfigSpec.IntValue WAR_DURATION_DAYS;
    /**
     * Day names as strings such as SATURDAY. Only the String type is checked, so the spec does not
     * catch misspelt names.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> WAR_WEEKEND_DAYS;
    /**
     * Hours on a 24-hour clock, start 0 to 23 and end 1 to 24, each checked on its own. The
     * defaults 18 and 23 give a five-hour window.
     */
    public static final ModConfigSpec.IntValue WAR_WEEKEND_START;
    public static final ModConfigSpec.IntValue WAR_WEEKEND_END;
    /**
     * The three online-window limits top out at 24 × 60 = 1,440 minutes, one day. At the defaults
     * a window lasts 30 to 180 minutes and the next cannot open for 60 minutes after one closes.
     */
    public static final ModConfigSpec.IntValue WAR_WEEKDAY_MIN_MINUTES;
    public static final ModConfigSpec.IntValue WAR_WEEKDAY_MAX_MINUTES;
    public static final ModConfigSpec.IntValue WAR_WEEKDAY_GAP_MINUTES;
    /**
     * A free string with no validator, defaulting to a region-style zone id. Any text passes the
     * spec.
     */
    public static final ModConfigSpec.ConfigValue<String> WAR_TIMEZONE;
    /**
     * Three fractions, one per win size, read together with WAR_MARGINS. At the defaults a score
     * gap of 40 falls between 25 and 60, a clear win, so the winner takes 0.10 of a 200,000
     * treasury, 20,000.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> WAR_SPOILS;
    /**
     * Two score gaps that split results into narrow, clear and crushing. The list has one entry
     * fewer than WAR_SPOILS, and a surrender counts as crushing per the option text.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> WAR_MARGINS;
    public static final ModConfigSpec.IntValue MAX_WAR_TABLES;
    /**
     * Stored under war.maxLeaseDays even though it concerns renting land, 1 to 365 days.
     */
    public static final ModConfigSpec.IntValue MAX_LEASE_DAYS;
    /**
     * Five EP thresholds for tiers 2 to 6. With the defaults a 30,000 EP player sits above 25,000
     * but below 100,000, tier 3, worth 4 × 3 = 12 points as a player kill or 2 × 3 = 6 as a
     * citizen kill.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> WAR_TIERS;
    public static final ModConfigSpec.IntValue WAR_PLAYER_MULT;
    public static final ModConfigSpec.IntValue WAR_CITIZEN_MULT;
    /**
     * Hold time in seconds, 5 to 86,400. With captureMaxPlayers 4 and four attackers present, the
     * default 300 seconds passes in 75 real seconds.
     */
    public static final ModConfigSpec.IntValue BANNER_SECONDS;
    /**
     * Blocks out from the banner in each direction, so the side is 2r+1. The default 16 gives 33 ×
     * 33, and the maximum 128 gives 257 × 257.
     */
    public static final ModConfigSpec.IntValue BANNER_RADIUS;
    public static final ModConfigSpec.IntValue MAX_BANNERS;
    /**
     * With the defaults, a chunk captured and still held when a window closes earns 15 + 5 = 20
     * points.
     */
    public static final ModConfigSpec.IntValue CAPTURE_POINTS;
    public static final ModConfigSpec.IntValue HOLD_POINTS;
    /**
     * Chunk radius with side 2r+1: the default 2 covers 5 × 5 = 25 chunks, and 0 leaves only the
     * core chunk.
     */
    public static final ModConfigSpec.IntValue CORE_SAFE_RADIUS;
    public static final ModConfigSpec.IntValue RAID_SECONDS;
    public static final ModConfigSpec.IntValue RAID_RADIUS;
    public static final ModConfigSpec.IntValue RAID_POINTS;
    public static final ModConfigSpec.IntValue VAULT_SEEN_RANGE;
    /**
     * A fraction from 0 to 1 of the treasury. At 0.05 a raid on a 200,000 treasury takes 10,000
     * and scores raidPoints 10.
     */
    public static final ModConfigSpec.DoubleValue RAID_SHARE;
    public static final ModConfigSpec.BooleanValue WAR_KEEP_INVENTORY;
    public static final ModConfigSpec.DoubleValue WAR_RECALL_INJURY;
    public static final ModConfigSpec.BooleanValue WAR_PERMANENT_DAMAGE;
    public static final ModConfigSpec.IntValue WAR_RESPAWN_PROTECT;
    /**
     * Key war.captureMaxPlayers. It caps the number of attackers counted, so speed stops growing
     * past this many; it applies to both banners and vaults per the option text.
     */
    public static final ModConfigSpec.IntValue BANNER_MAX_SPEED;
    /**
     * Two fractions from 0 to 1 checked separately. At the defaults a revived creature with
     * 100,000 EP loses between 10,000 and 25,000.
     */
    public static final ModConfigSpec.DoubleValue REVIVAL_LOSS_MIN;
    public static final ModConfigSpec.DoubleValue REVIVAL_LOSS_MAX;
    /**
     * 10 to 86,400 seconds; the default 300 is five minutes per cycle.
     */
    public static final ModConfigSpec.IntValue WORK_CYCLE_SECONDS;
    public static final ModConfigSpec.IntValue MAX_WORKSTATIONS;
    public static final ModConfigSpec.IntValue MAX_GUARD_POSTS;
    public static final ModConfigSpec.IntValue GUARDS_PER_POST;
    public static final ModConfigSpec.IntValue GUARD_RANGE;
    /**
     * Length sets the guard post's level count, here three. Entries must truncate to a positive
     * int, while GUARD_UPGRADE_COST only checks for Number and holds one cost per step up, two for
     * three levels.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> GUARDS_PER_LEVEL;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> GUARD_UPGRADE_COST;
    /**
     * Key jobs.sameKindOutput. The list is indexed by how many stations of one kind a nation has.
     * With five defaults, the sixth and seventh stations both reuse the last value 0.25.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> DIMINISHING;
    public static final ModConfigSpec.IntValue SAME_KIND_SPACING;
    /**
     * Recipe type ids as Strings, checked for type only. The key is jobs.kitchenModdedRecipeTypes.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> KITCHEN_RECIPE_TYPES;
    public static final ModConfigSpec.BooleanValue NO_FIRE_SPREAD;
    /**
     * The storage section holds fallback caps for storage cells, terminals, interfaces and trading
     * posts, plus trade listing limits and standing per trade. The option text limits the
     * fallbacks to level files that lack the matching value.
     */
    public static final ModConfigSpec.IntValue MAX_STORAGE_CELLS;
    public static final ModConfigSpec.IntValue MAX_STORAGE_TERMINALS;
    public static final ModConfigSpec.IntValue MAX_STORAGE_INTERFACES;
    public static final ModConfigSpec.IntValue MAX_TRADING_POSTS;
    public static final ModConfigSpec.IntValue MAX_TRADE_LISTINGS;
    public static final ModConfigSpec.IntValue MAX_TRADE_OFFERS;
    public static final ModConfigSpec.IntValue STANDING_PER_TRADE;
    /**
     * Slots per cell level; the list length of four sets four levels. STORAGE_UPGRADE_COST has
     * three entries, one per step from level 1 to 4.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> STORAGE_SLOTS_PER_LEVEL;
    /**
     * Per-slot multiplier per level. Going by the option text's 64 × this, the top default 256
     * lets one slot hold 64 × 256 = 16,384 items.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> STORAGE_MULT_PER_LEVEL;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> STORAGE_UPGRADE_COST;
    public static final ModConfigSpec.IntValue MAX_PARTY;
    public static final ModConfigSpec.IntValue MAX_BOARDS;
    /**
     * One entry per nation level, Settlement first, so the six defaults cover six levels. Entries
     * are checked only as Number.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> ACTIVE_EXPEDITIONS;
    /**
     * The three expedition lists share positions for short, medium and long. At the defaults a
     * long run lasts 240 minutes with 14 rolls per member and risk 1.5.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> EXPEDITION_MINUTES;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> EXPEDITION_ROLLS;
    public static final ModConfigSpec.ConfigValue<List<? extends Number>> EXPEDITION_RISK;
    public static final ModConfigSpec.IntValue REST_MINUTES;
    /**
     * Postage adds to a base plus a distance part, capped by postageMax. At the defaults a letter
     * sent 5,000 blocks costs 100 + 5 × 100 = 600, and one sent 30,000 blocks would reach 3,100,
     * so it is capped at 2,000.
     */
    public static final ModConfigSpec.LongValue MAIL_BASE_COST;
    public static final ModConfigSpec.LongValue MAIL_COST_PER_1000;
    public static final ModConfigSpec.LongValue MAIL_MAX_COST;
    /**
     * 1 to 10,000 letters per inbox. The option text drops read letters before unread ones once
     * the cap is reached.
     */
    public static final ModConfigSpec.IntValue MAIL_INBOX_CAP;
    public static final ModConfigSpec.IntValue MAIL_SUBJECT_LENGTH;
    public static final ModConfigSpec.IntValue MAIL_BODY_LENGTH;
    public static final ModConfigSpec.IntValue NAP_BREAK_COOLDOWN_DAYS;
    /**
     * A fraction fixed at the moment of claiming. A vassal with 100,000 in its treasury then can
     * be charged at most 10,000 per tribute period, whatever the treasury does later.
     */
    public static final ModConfigSpec.DoubleValue VASSAL_TRIBUTE_PCT;
    public static final ModConfigSpec.IntValue VASSAL_TRIBUTE_HOURS;
    public static final ModConfigSpec.IntValue VASSAL_REVASSAL_COOLDOWN_DAYS;
    /**
     * At least 1.0, so a vassal never costs less to declare on than a normal target. At the
     * defaults it is 2 × 50,000 = 100,000.
     */
    public static final ModConfigSpec.DoubleValue VASSAL_WAR_COST_MULT;
    /**
     * Both tax rates are fractions from 0 to 1. Sending 10,000 loses 1,000 at the default 0.10
     * with no pact, or 400 at 0.04 with a trade agreement.
     */
    public static final ModConfigSpec.DoubleValue TRANSFER_TAX_PCT;
    public static final ModConfigSpec.DoubleValue TRANSFER_TAX_TRADE_PCT;
    /**
     * Standing thresholds range from -1000 to 1000. At the defaults they climb from NAP -20 to
     * trade 0, vassal 10 and alliance 25.
     */
    public static final ModConfigSpec.IntValue STANDING_MIN_NAP;
    public static final ModConfigSpec.IntValue STANDING_MIN_TRADE;
    public static final ModConfigSpec.IntValue STANDING_MIN_VASSAL;
    public static final ModConfigSpec.IntValue STANDING_MIN_ALLY;
    /**
     * At 1 per 1,000 of the smallest coin, sending 10,000 raises standing by 10.
     */
    public static final ModConfigSpec.IntValue STANDING_PER_1000_SENT;
    public static final ModConfigSpec.IntValue STANDING_PER_ALLY_DAY;
    public static final ModConfigSpec.IntValue STANDING_PER_TRADE_DAY;
    public static final ModConfigSpec.IntValue STANDING_ON_TIME_PAYMENT;
    /**
     * The standing losses are stored as positive amounts from 0 to 1000, so subtraction happens
     * wherever they are applied. At the defaults declaring war costs 15 standing.
     */
    public static final ModConfigSpec.IntValue STANDING_MISSED_PAYMENT;
    public static final ModConfigSpec.IntValue STANDING_KILL_CITIZEN;
    public static final ModConfigSpec.IntValue STANDING_DECLARE_WAR;
    public static final ModConfigSpec.IntValue STANDING_BREAK_PACT_EARLY;
    public static final ModConfigSpec.IntValue STANDING_RAID_VAULT;
    /**
     * The three booleans sit under the ftbchunks section: mirrorClaims, blockManualClaims and
     * opsCanClaim.
     */
    public static final ModConfigSpec.BooleanValue FTB_MIRROR;
    public static final ModConfigSpec.BooleanValue FTB_BLOCK_MANUAL_CLAIMS;
    public static final ModConfigSpec.BooleanValue FTB_OPS_CAN_CLAIM;
    /**
     * Per-piece fractions capped by HIHI_MAX_PIECES. At the defaults five pieces give 5 × 0.05 =
     * +25 percent gain and 5 × 0.10 = +50 percent recovery.
     */
    public static final ModConfigSpec.DoubleValue HIHI_GAIN;
    public static final ModConfigSpec.DoubleValue HIHI_REGEN;
    public static final ModConfigSpec.IntValue HIHI_MAX_PIECES;
    public static final ModConfigSpec.BooleanValue EVO_ON;
    /**
     * A fraction of current max magicule, 0.001 to 1. With 50,000 max, one ritual can take 5,000,
     * which at gearEpPerMagicule 0.5 becomes 2,500 gear EP.
     */
    public static final ModConfigSpec.DoubleValue EVO_INFUSE_PCT;
    public static final ModConfigSpec.DoubleValue EVO_INFUSE_RATIO;
    /**
     * Counts the day's earlier infusions. With 50,000 max, at most 15,000 can be given per real
     * day, three full rituals at the 0.10 limit.
     */
    public static final ModConfigSpec.DoubleValue EVO_DAILY_PCT;
    /**
     * Key evolutionAltar.infuseFillLimit. Its upper bound 0.999 keeps it below 1, so infusion
     * stops short of the threshold: a 100,000 threshold fills to 90,000 at the default.
     */
    public static final ModConfigSpec.DoubleValue EVO_CAP_FRAC;
    public static final ModConfigSpec.DoubleValue EVO_REGROW_MIN;
    public static final ModConfigSpec.DoubleValue EVO_REGROW_KILL;
    /**
     * An int floor from 0 to 100,000,000. Infusion stops where max magicule would fall under it.
     */
    public static final ModConfigSpec.IntValue EVO_FLOOR;

    /**
     * The webhook, bot and store strings are defined with plain define and no validator, so the
     * spec checks neither the format nor the content. These values live in the file as written.
     */
    public static final ModConfigSpec.ConfigValue<String> DISCORD_WEBHOOK;
    public static final ModConfigSpec.ConfigValue<String> DISCORD_NAME;
    public static final ModConfigSpec.ConfigValue<String> DISCORD_BOT_URL;
    public static final ModConfigSpec.ConfigValue<String> DISCORD_BOT_SECRET;
    public static final ModConfigSpec.ConfigValue<String> STORE_URL;
    public static final ModConfigSpec.ConfigValue<String> STORE_KEY;

    /**
     * The bossScaling section holds the on switch, the boss ids, per-boss overrides, curves, armor
     * and hit limits, search radius and the no-spawn rule.
     */
    public static final ModConfigSpec.BooleanValue BOSS_NO_CLAIMS;
    public static final ModConfigSpec.BooleanValue BOSS_DEBUG;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BOSS_IDS;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BOSS_OVERRIDES;
    public static final ModConfigSpec.DoubleValue BOSS_ARMOR_MULT;
    /**
     * A fraction of the player's max health. At 0.4 a player with 40 max health takes at most 16
     * per hit, so 1 / 0.4 = 2.5 means at least three hits to die.
     */
    public static final ModConfigSpec.DoubleValue BOSS_HIT_CAP;
    public static final ModConfigSpec.DoubleValue BOSS_ARMOR_NEEDED;
    /**
     * Key bossScaling.maxResistedShare. At 0.75 a 100-damage hit always lands at least 25, and 1
     * lets resistances stop all of it.
     */
    public static final ModConfigSpec.DoubleValue BOSS_PIERCE;
    /**
     * Both curves are lists of ep=multiplier strings checked only as String. At the default
     * points, EP of 5,000 or less keeps health at 1×, and EP from 2,000,000 up stays at 40× since
     * the ends are flat.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BOSS_HP_CURVE;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BOSS_DMG_CURVE;
    public static final ModConfigSpec.IntValue BOSS_RADIUS;
    public static final ModConfigSpec.BooleanValue BOSS_ON;

    /**
     * The donors section holds the perk switches, bonus fractions and fade limits.
     */
    public static final ModConfigSpec.BooleanValue DONORS_ENABLED;
    public static final ModConfigSpec.BooleanValue DONORS_IN_SINGLEPLAYER;
    public static final ModConfigSpec.DoubleValue GOBLIN_EP_BONUS;
    public static final ModConfigSpec.DoubleValue HOBGOBLIN_EP_BONUS;
    public static final ModConfigSpec.DoubleValue LORD_EP_BONUS;
    public static final ModConfigSpec.DoubleValue GOBLIN_XP_BONUS;
    public static final ModConfigSpec.DoubleValue HOBGOBLIN_XP_BONUS;
    public static final ModConfigSpec.DoubleValue LORD_XP_BONUS;
    /**
     * The two fade limits are checked separately. With the defaults, a Goblin-tier player at
     * 300,000 EP is halfway between 100,000 and 500,000, so the straight-line fade halves the
     * bonus from 0.05 to 0.025.
     */
    public static final ModConfigSpec.DoubleValue DONOR_FADE_START;
    public static final ModConfigSpec.DoubleValue DONOR_FADE_END;

    static {
        // Single builder shared by every definition. Each push adds a path level and each pop
        // removes one, so pairs must stay balanced: a missing pop would nest every later key under
        // the previous section.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Keys defined until the next pop are stored under nations, for example
        // nations.maxPlayers. Renaming a pushed section or key string makes a new entry, so values
        // saved under the old name stop being read.
        b.push("nations");
        MAX_PLAYERS = b.comment("Most players one nation can have.")
                .defineInRange("maxPlayers", 5, 1, 1000);
        BLOCKED_TAGS = b.comment("Nation tags nobody may use (the 2 to 4 letter tag next to a name). "
                        + "A tag is refused if it equals or contains any of these, ignoring case.")
                .defineListAllowEmpty("blockedTags",
                        List.of("fuck", "shit", "cunt", "dick", "cock", "rape", "nazi", "slut", "fag",
                                "kkk", "admin", "mod", "staff", "owner"),
                        () -> "bad", o -> o instanceof String);
        ALLOWED_DIMENSIONS = b.comment("Dimensions where a Nation Core can be placed and land can be claimed.")
                .defineListAllowEmpty("allowedDimensions",
                        List.of("minecraft:overworld"), () -> "minecraft:overworld", o -> o instanceof String);
        b.pop();

        // Webhook, bot address, bot secret and bot name go under discord; the store url and apiKey
        // follow in their own store section.
        b.push("discord");
        DISCORD_WEBHOOK = b.comment("A Discord webhook URL. Server-wide boosts (and later, wars) are "
                + "announced there. Leave empty to turn it off. Keep this secret: anyone with the URL "
                + "can post to your channel.")
                .define("webhookUrl", "");
        DISCORD_BOT_URL = b.comment("Address of the community Discord bot (for example "
                + "http://203.0.113.20:8787). Players can then link their Discord account from the "
                + "Titles tab, and the bot gives them roles from their nation rank. Leave empty to "
                + "turn linking off.")
                .define("discordBotUrl", "");
        DISCORD_BOT_SECRET = b.comment("The shared secret that must match MOD_SECRET in the bot's "
                + "settings. Keep this private.")
                .define("discordBotSecret", "");
        DISCORD_NAME = b.comment("The name the announcements post under.")
                .define("botName", "Tensura: Reformed");
        b.pop();

        b.push("store");
        STORE_URL = b.comment("The web store's address, for example https://shop.example. "
                + "The server asks it about new purchases once a minute. Leave empty to turn it off.")
                .define("url", "");
        STORE_KEY = b.comment("The secret key from the store's SERVER_API_KEY setting. Keep this private.")
                .define("apiKey", "");
        b.pop();

        // Donor keys use the short name enabled. It does not clash with the enabled keys in
        // bossScaling, evolutionAltar and npcNations because each sits under its own section path.
        b.push("donors");
        DONORS_ENABLED = b.comment("Master switch for donor perks (the EP and XP bonuses). "
                + "Cosmetic titles are not affected.")
                .define("enabled", true);
        DONORS_IN_SINGLEPLAYER = b.comment("Donor perks only work on dedicated servers unless this is "
                + "on. Leave it off so single-player and LAN worlds never get them.")
                .define("allowInSingleplayer", false);
        GOBLIN_EP_BONUS = b.comment("Extra EP from kills for the Goblin tier (FTB rank goblin), as a "
                + "fraction: 0.05 = +5%. It fades out as the player's EP grows, see fadeStartEp and fadeEndEp.")
                .defineInRange("goblinEpBonus", 0.05, 0.0, 10.0);
        HOBGOBLIN_EP_BONUS = b.comment("Extra EP from kills for the Hobgoblin tier (FTB rank hobgoblin).")
                .defineInRange("hobgoblinEpBonus", 0.10, 0.0, 10.0);
        LORD_EP_BONUS = b.comment("Extra EP from kills for the Goblin Lord tier (FTB rank goblin_lord).")
                .defineInRange("goblinLordEpBonus", 0.15, 0.0, 10.0);
        DONOR_FADE_START = b.comment("Below this much EP a donor gets the full EP bonus.")
                .defineInRange("fadeStartEp", 100_000.0, 0.0, 1e15);
        DONOR_FADE_END = b.comment("At this much EP and above the donor EP bonus is gone. In between "
                + "it shrinks in a straight line.")
                .defineInRange("fadeEndEp", 500_000.0, 1.0, 1e15);
        GOBLIN_XP_BONUS = b.comment("Extra vanilla XP for the Goblin tier, as a fraction.")
                .defineInRange("goblinXpBonus", 0.05, 0.0, 10.0);
        HOBGOBLIN_XP_BONUS = b.comment("Extra vanilla XP for the Hobgoblin tier, as a fraction.")
                .defineInRange("hobgoblinXpBonus", 0.10, 0.0, 10.0);
        LORD_XP_BONUS = b.comment("Extra vanilla XP for the Goblin Lord tier, as a fraction.")
                .defineInRange("goblinLordXpBonus", 0.15, 0.0, 10.0);
        b.pop();

        b.push("core");
        CHECK_RADIUS = b.comment("Placing a core fails if another nation or an FTB Chunks claim is within this many chunks.")
                .defineInRange("checkRadius", 5, 1, 32);
        FREE_RADIUS = b.comment("Free land around the core, in chunks each way. 1 = a 3x3.")
                .defineInRange("freeRadius", 1, 0, 8);
        STRUCTURE_CHECK_RADIUS = b.comment("Placing a core fails if a protected structure touches a chunk within this many chunks.")
                .defineInRange("structureCheckRadius", 3, 0, 16);
        RELOCATE_MINUTES = b.comment("Minutes a Core Seal lasts before the core goes back to its old spot.")
                .defineInRange("relocateMinutes", 10, 1, 120);
        RELOCATE_COOLDOWN_MINUTES = b.comment("Minutes between relocations.")
                .defineInRange("relocateCooldownMinutes", 60, 0, 10080);
        b.pop();

        b.push("land");
        BORDER_GAP = b.comment("Chunks of empty land that must stay between two nations when buying wilderness. 0 = nations may touch, so land can be traded and fought over.")
                .defineInRange("borderGapChunks", 0, 0, 16);
        BASE_PRICE = b.comment("Price of the first bought chunk, in the smallest coin (Tensura Reformed: 5000 bronze = 50 silver).")
                .defineInRange("basePrice", 5000, 0, 1_000_000_000);
        PRICE_GROWTH = b.comment("Each bought chunk raises the price by this share of the base price.")
                .defineInRange("priceGrowth", 0.01, 0.0, 10.0);
        REFUND_RATE = b.comment("Share of a chunk's price returned when it's released.")
                .defineInRange("refundRate", 0.5, 0.0, 1.0);
        // The option text names the level files' chunk caps, which this multiplier scales. The
        // lower bound 0.1 keeps the multiplier above zero.
        CHUNK_MULT = b.comment("Multiplies every nation level's chunk cap (the level files list 9, 25, "
                + "60, 120, 220 and 400). 3 = three times the land at each level. Use this to size nations for your world.")
                .defineInRange("chunkCapMultiplier", 3.0, 0.1, 1000.0);
        STATION_COST_MULT = b.comment("Multiplies the treasury cost of upgrading a workstation "
                + "(the level files list 50,000 for level 2 and 250,000 for level 3 in the smallest coin).")
                .defineInRange("stationCostMultiplier", 1.0, 0.0, 1000.0);
        CITIZEN_HEAL_PCT = b.comment("Citizens resting at home heal this share of their max health "
                + "every 2 seconds. 0 = off.")
                .defineInRange("citizenHealPercent", 0.03, 0.0, 1.0);
        CITIZEN_HEAL_RADIUS = b.comment("How close to its bed (or the core, if it has none) a citizen "
                + "must be to count as home, in blocks.")
                .defineInRange("citizenHealRadius", 24, 1, 256);
        CHUNK_CAP = b.comment("Most chunks a nation can hold if no nation level files are loaded.")
                .defineInRange("chunkCap", 25, 1, 100_000);
        // The supplier gives namespace:structure as the starting text for a new entry. The
        // predicate only checks for String, so the trailing "/" that turns an entry into a folder
        // prefix is not validated.
        PROTECTED_STRUCTURES = b.comment("Structures nations can't claim. An entry ending in / covers every structure in that folder.")
                .defineListAllowEmpty("protectedStructures",
                        List.of("tensura:villages/dwarf_village", "tensura_guild:adventurer_guild",
                                "tensura:hell/hell_gate", "tensura:labyrinth/labyrinth_tree",
                                "tensura:charybdis_cave/", "mysticism:elemental_realm/",
                                "betterstrongholds:stronghold", "minecraft:stronghold", "minecraft:end_city"),
                        () -> "namespace:structure", o -> o instanceof String);
        b.pop();

        b.push("treasury");
        CURRENCY_ITEM = b.comment("Item deposited into the treasury when Lightman's Currency isn't installed.")
                .define("currencyItem", "minecraft:emerald");
        CURRENCY_VALUE = b.comment("Treasury value of one currency item, when Lightman's Currency isn't installed.")
                .defineInRange("currencyValue", 1000, 1, 1_000_000_000);
        // The pattern-matching instanceof both checks the type and binds s, so s.contains("=")
        // only runs on Strings.
        COIN_SUFFIXES = b.comment("Short coin names players can type in /nation deposit and withdraw, "
                + "as suffix=value. The defaults match Tensura coins in Lightman's Currency.")
                .defineListAllowEmpty("coinSuffixes",
                        List.of("b=1", "s=100", "g=10000", "sg=1000000"),
                        () -> "s=100", o -> o instanceof String s && s.contains("="));
        // Long bounds run to Long.MAX_VALUE, so effectively only the lower bound 0 is enforced.
        STEWARD_DAILY_LIMIT = b.comment("Most a Steward or General can withdraw per day, in the "
                + "smallest coin. The Ruler and Co-Ruler have no limit.")
                .defineInRange("stewardDailyLimit", 50_000L, 0L, Long.MAX_VALUE);
        LAND_UPKEEP_PERCENT = b.comment("Daily land upkeep as a percent of what the nation's bought "
                + "chunks cost in total (so it grows with the land). 0 = off.")
                .defineInRange("landUpkeepPercent", 2.0, 0.0, 100.0);
        STATION_UPKEEP_1 = b.comment("Daily upkeep of each built level 1 workstation, in the smallest "
                + "coin (1g = 10,000). Paid with land upkeep. 0 = off.")
                .defineInRange("stationUpkeepLevel1", 1_000L, 0L, Long.MAX_VALUE);
        STATION_UPKEEP_2 = b.comment("Daily upkeep of each built level 2 workstation, in the smallest coin.")
                .defineInRange("stationUpkeepLevel2", 6_000L, 0L, Long.MAX_VALUE);
        STATION_UPKEEP_3 = b.comment("Daily upkeep of each built level 3 workstation, in the smallest coin.")
                .defineInRange("stationUpkeepLevel3", 25_000L, 0L, Long.MAX_VALUE);
        UPKEEP_GRACE_DAYS = b.comment("Days of unpaid upkeep before the newest chunk is released (one more each day after).")
                .defineInRange("upkeepGraceDays", 3, 1, 365);
        b.pop();

        // The inactivity periods go under this section; the levels, protection and citizens
        // sections follow with one or a few keys each.
        b.push("inactivity");
        ACTING_RULER_DAYS = b.comment("Days the Ruler can be away before the Co-Ruler acts as Ruler.")
                .defineInRange("actingRulerDays", 14, 1, 3650);
        REPLACE_RULER_DAYS = b.comment("Days the Ruler can be away before the Co-Ruler becomes Ruler for good.")
                .defineInRange("replaceRulerDays", 28, 1, 3650);
        DORMANT_DAYS = b.comment("Days with no member online before the nation goes dormant.")
                .defineInRange("dormantDays", 30, 1, 3650);
        RELEASE_DAYS = b.comment("Days with no member online before all land except the free land is released.")
                .defineInRange("releaseDays", 60, 1, 3650);
        b.pop();

        b.push("levels");
        ANNOUNCE_LEVELS = b.comment("Announce to the whole server when a nation reaches a level marked \"announce\".")
                .define("announce", true);
        b.pop();

        b.push("protection");
        ENTER_MESSAGES = b.comment("Show the nation's name when a player walks into its land.")
                .define("enterMessages", true);
        NO_FIRE_SPREAD = b.comment("Fire doesn't spread or burn blocks in nation land unless that nation "
                + "is at war. Fire on netherrack and the like keeps burning.")
                .define("noFireSpreadInPeace", true);
        b.pop();

        b.push("citizens");
        ACTIVE_CITIZEN_CAP = b.comment("While members are online, only this many citizens closest to a player move around; the rest rest in stasis. 0 = no limit.")
                .defineInRange("activeCitizenCap", 40, 0, 10_000);
        FORCE_LOAD_LAND = b.comment("Keep every nation's land loaded all the time. Meant for single-player; heavy on a server.")
                .define("forceLoadNationLand", false);
        VANILLA_PETS = b.comment("Also count tamed vanilla animals (wolves, cats...) as citizens, not only Tensura subordinates.")
                .define("vanillaPets", false);
        HOME_SCAN_MINUTES = b.comment("How often loaded nation land is checked for valid homes.")
                .defineInRange("homeScanMinutes", 5, 1, 120);
        MIN_ROOM_SPACE = b.comment("Open blocks a room needs to count as a home (3x3x2 = 18).")
                .defineInRange("minRoomSpace", 18, 1, 10_000);
        MAX_ROOM_SPACE = b.comment("Rooms bigger than this many open blocks aren't counted as closed homes.")
                .defineInRange("maxRoomSpace", 2048, 64, 100_000);
        BEDS_PER_HOME = b.comment("Beds that count per home.")
                .defineInRange("bedsPerHome", 2, 1, 64);
        REFUGEE_MINUTES = b.comment("On average, minutes between refugee arrivals while the nation has "
                + "free beds and a member is online. 0 = off.")
                .defineInRange("refugeeMinutes", 45, 0, 100_000);
        REFUGEE_WAIT_HOURS = b.comment("Real hours refugees wait at the core for an answer before they leave.")
                .defineInRange("refugeeWaitHours", 48, 1, 10_000);
        REFUGEE_NEW_RACE = b.comment("How often races you have no citizens of arrive, compared to races "
                + "you have (1 = just as often).")
                .defineInRange("refugeeNewRaceChance", 0.15, 0.0, 1.0);
        REFUGEE_MAX_WAITING = b.comment("Most refugees waiting at once.")
                .defineInRange("refugeeMaxWaiting", 6, 1, 100);
        MAX_FOLLOWERS = b.comment("Citizens one player can have following them. Everyone else stays in the nation.")
                .defineInRange("maxFollowers", 15, 0, 200);
        b.pop();

        b.push("circles");
        MAX_TELEPORT_CIRCLES = b.comment("Most Teleportation Circles one nation can have.")
                .defineInRange("maxTeleportCircles", 12, 0, 1000);
        MAX_REVIVAL_CIRCLES = b.comment("Most Revival Circles one nation can have. Offerings and their chances are in the datapack file nation_circles/revival.json.")
                .defineInRange("maxRevivalCircles", 1, 0, 100);
        TELEPORT_COOLDOWN = b.comment("Seconds between teleports for one player.")
                .defineInRange("teleportCooldownSeconds", 30, 0, 86_400);
        TELEPORT_WARMUP = b.comment("Seconds the teleportation circle charges before it sends everyone.")
                .defineInRange("teleportWarmupSeconds", 3, 0, 60);
        REVIVAL_LOSS_MIN = b.comment("Smallest share of EP a revived creature loses.")
                .defineInRange("revivalEpLossMin", 0.10, 0.0, 1.0);
        REVIVAL_LOSS_MAX = b.comment("Largest share of EP a revived creature loses.")
                .defineInRange("revivalEpLossMax", 0.25, 0.0, 1.0);
        b.pop();

        // Besides station and guard limits, this section also holds the market, season, ruin,
        // ascended tool, farm and kitchen options, all under the jobs path.
        b.push("jobs");
        WORK_CYCLE_SECONDS = b.comment("Seconds per work cycle at a workstation (better tools make it "
                + "a bit shorter). Stations only work while a member of the nation is online.")
                .defineInRange("workCycleSeconds", 300, 10, 86_400);
        MAX_WORKSTATIONS = b.comment("Most workstations one nation can have.")
                .defineInRange("maxWorkstations", 12, 0, 1000);
        MAX_GUARD_POSTS = b.comment("Most guard posts one nation can have.")
                .defineInRange("maxGuardPosts", 8, 0, 1000);
        GUARDS_PER_POST = b.comment("Guards one guard post holds.")
                .defineInRange("guardsPerPost", 4, 1, 64);
        GUARD_RANGE = b.comment("How far from their post guards look for monsters, in blocks.")
                .defineInRange("guardRange", 16, 4, 64);
        // The supplier 4 is the value given to a new element; the predicate drops entries that are
        // not Numbers or whose intValue is 0 or less.
        GUARDS_PER_LEVEL = b.comment("Guards a guard post holds at each of its levels. The list's length is how many levels there are.")
                .defineListAllowEmpty("guardsPerLevel", List.of(4, 6, 8), () -> 4,
                        o -> o instanceof Number n && n.intValue() > 0);
        GUARD_UPGRADE_COST = b.comment("Treasury cost to upgrade a guard post to each next level, in the smallest coin.")
                .defineListAllowEmpty("guardUpgradeCost", List.of(5_000L, 20_000L), () -> 5_000L, o -> o instanceof Number);
        DIMINISHING = b.comment("Output of the 1st, 2nd, 3rd... workstation of the same kind in one nation. The last value is used for any more.")
                .defineListAllowEmpty("sameKindOutput", List.of(1.0, 0.75, 0.5, 0.35, 0.25),
                        () -> 1.0, o -> o instanceof Number);
        MARKET_SELL_PERCENT = b.comment("Server market at a Trading Post: the share of an item's base value a nation gets when it sells (percent).")
                .defineInRange("marketSellPercent", 60, 1, 1000);
        MARKET_BUY_PERCENT = b.comment("Server market at a Trading Post: what a nation pays when it buys, as a percent of the base value.")
                .defineInRange("marketBuyPercent", 150, 1, 1000);
        MARKET_SWING_PERCENT = b.comment("How far an item's price can drift from its base value each day, up or down (percent).")
                .defineInRange("marketSwingPercent", 25, 0, 90);
        // The accepted values are copied into a fresh ArrayList and passed to defineInList, which
        // limits the value to those exact strings.
        SEASON_MODE = b.comment("How seasons behave. \"auto\": dedicated servers use the server rules, "
                + "single player worlds use the single player rules. \"server\": real-time seasons that "
                + "end by the calendar, close claiming and trading at the end, wait for a new world, "
                + "and show the Hall of Fame. \"single\": seasons last a number of in-game days and "
                + "roll straight into the next season in the same world; no Hall of Fame.")
                .defineInList("seasonMode", "auto", new ArrayList<>(
                        List.of("auto", "server", "single")));
        SEASON_GAME_DAYS = b.comment("Single player rules: how many in-game days a season lasts "
                + "(24000 ticks each; 20 real minutes per day). There is no leaderboard in single "
                + "player; the season only changes the world's effects.")
                .defineInRange("seasonLengthInGameDays", 100, 1, 100_000);
        RUIN_MAX_WIDTH = b.comment("The widest a saved winner's ruin may be, in blocks, on either side "
                + "(/season ruin save).")
                .defineInRange("ruinMaxWidth", 160, 16, 512);
        RUIN_MAX_HEIGHT = b.comment("The tallest a saved winner's ruin may be, in blocks.")
                .defineInRange("ruinMaxHeight", 100, 8, 384);
        RUIN_CHESTS = b.comment("How many loot chests are added around a saved ruin.")
                .defineInRange("ruinChests", 4, 0, 32);
        RUIN_SPACING = b.comment("How rare each winner's ruin is: one may generate in each square of "
                + "this many chunks on a side (200 chunks = 3,200 blocks). Every saved ruin has its own "
                + "placement, so every past winner can be found in every world. Used when the data "
                + "folder is (re)built with /season ruin rebuild.")
                .defineInRange("ruinSpacingChunks", 200, 16, 4000);
        SEASON_TOP_RANKS = b.comment("How many of the best nations get a ranked season title (Season N #rank) "
                + "and appear on the Discord leaderboard and in the Hall of Fame. Everyone else who "
                + "played gets the plain Season N title.")
                .defineInRange("seasonTopRanks", 5, 1, 50);
        SEASON_WEIGHT_EP = b.comment("How much the combined EP of a nation's players counts toward the "
                + "season ranking. Citizens and monsters in the nation don't count.")
                .defineInRange("seasonWeightEp", 40, 0, 100);
        SEASON_DAYS = b.comment("How long a season lasts, in real days (about 6 months by default). "
                + "A new world starts a new season.")
                .defineInRange("seasonDays", 182, 1, 3650);
        SEASON_WEIGHT_LAND = b.comment("How much a nation's land counts toward the season ranking "
                + "(relative weight, against the other two).")
                .defineInRange("seasonWeightLand", 40, 0, 100);
        SEASON_WEIGHT_TREASURY = b.comment("How much a nation's treasury counts toward the season ranking.")
                .defineInRange("seasonWeightTreasury", 30, 0, 100);
        SEASON_WEIGHT_STATIONS = b.comment("How much a nation's built workstation levels count toward "
                + "the season ranking.")
                .defineInRange("seasonWeightStations", 30, 0, 100);
        MARKET_STOCK_PERCENT = b.comment("Share of the market's goods in stock on any one day (percent). The rest rotate out.")
                .defineInRange("marketStockPercent", 65, 1, 100);
        DWARGON_SELL_PERCENT = b.comment("Dwargon market (built by hand later): the share of base value a nation gets when it sells there.")
                .defineInRange("dwargonSellPercent", 100, 1, 1000);
        DWARGON_BUY_PERCENT = b.comment("Dwargon market: what a nation pays when it buys there, as a percent of the base value.")
                .defineInRange("dwargonBuyPercent", 115, 1, 1000);
        ASCENDED_IDS = b.comment("Tools whose item id contains one of these count as Ascended (tier 6) at a workstation.")
                .defineListAllowEmpty("ascendedItemNames", List.of("hihiirokane", "dragonsteel"), () -> "", o -> o instanceof String);
        ASCENDED_DAMAGE = b.comment("A weapon with at least this much attack damage counts as Ascended (tier 6). The top final evolutions are above this.")
                .defineInRange("ascendedDamage", 70.0, 1.0, 10_000.0);
        FARM_HARVESTS = b.comment("How many times each Farm roll harvests a seed, at Farm level 1, 2 and 3.")
                .defineListAllowEmpty("farmHarvestsPerRoll", List.of(3, 4, 6), () -> 3, o -> o instanceof Number n && n.intValue() > 0);
        KITCHEN_RECIPE_TYPES = b.comment("Recipe types a level 3 Kitchen cooks from its input (Cooking Pot style dishes). minecraft:crafting only counts for modded foods.")
                .defineListAllowEmpty("kitchenModdedRecipeTypes",
                        List.of("farmersdelight:cooking", "brewinandchewin:fermenting", "minecraft:crafting"),
                        () -> "", o -> o instanceof String);
        SAME_KIND_SPACING = b.comment("Blocks that must be between two workstations of the same kind.")
                .defineInRange("sameKindSpacing", 24, 0, 512);
        b.pop();

        // Trading post counts, listing and offer limits and standing per trade are defined here
        // too, so their keys start with storage.
        b.push("storage");
        MAX_STORAGE_CELLS = b.comment("Fallback: most Storage Cells one nation can have. Only used when a nation level file has no storage_cells value.")
                .defineInRange("maxStorageCells", 16, 0, 1000);
        MAX_STORAGE_TERMINALS = b.comment("Fallback: most Storage Terminals one nation can have. Only used when a nation level file has no storage_terminals value.")
                .defineInRange("maxStorageTerminals", 2, 0, 100);
        MAX_TRADING_POSTS = b.comment("Fallback: most Trading Posts one nation can have (a nation needs at least one to list, buy or barter). Only used when a nation level file has no trading_posts value.")
                .defineInRange("maxTradingPosts", 2, 0, 100);
        MAX_TRADE_LISTINGS = b.comment("Most active Trading Post listings (priced or barter) one nation can have at a time.")
                .defineInRange("maxTradeListings", 20, 1, 1000);
        MAX_TRADE_OFFERS = b.comment("Most barter offers one nation can have out at a time.")
                .defineInRange("maxTradeOffers", 10, 1, 1000);
        STANDING_PER_TRADE = b.comment("Standing the two nations gain from each completed Trading Post sale or barter.")
                .defineInRange("standingPerTrade", 1, 0, 1000);
        MAX_STORAGE_INTERFACES = b.comment("Fallback: most Storage Interfaces (the hopper/pipe/Create connectors) one nation can have. Only used when a nation level file has no storage_interfaces value.")
                .defineInRange("maxStorageInterfaces", 8, 0, 1000);
        STORAGE_SLOTS_PER_LEVEL = b.comment("Item-type slots one Storage Cell adds to the nation's shared network at each of its levels. The list's length is how many levels there are.")
                .defineListAllowEmpty("storageSlotsPerLevel", List.of(16, 32, 64, 128), () -> 16,
                        o -> o instanceof Number n && n.intValue() > 0);
        STORAGE_MULT_PER_LEVEL = b.comment("Per-slot stack multiplier a Storage Cell can reach at each "
                + "level; the whole network uses its highest cell's multiplier. 64 x this = the most one slot holds.")
                .defineListAllowEmpty("storageMultPerLevel", List.of(4, 16, 64, 256), () -> 4,
                        o -> o instanceof Number n && n.intValue() > 0);
        STORAGE_UPGRADE_COST = b.comment("Treasury cost to upgrade a Storage Cell to each next level, in the smallest coin.")
                .defineListAllowEmpty("storageUpgradeCost", List.of(10_000L, 50_000L, 250_000L),
                        () -> 10_000L, o -> o instanceof Number);
        b.pop();

        b.push("expeditions");
        MAX_PARTY = b.comment("Most citizens in one expedition party.")
                .defineInRange("maxParty", 5, 1, 20);
        MAX_BOARDS = b.comment("Most Expedition Boards one nation can have.")
                .defineInRange("maxBoards", 2, 0, 100);
        ACTIVE_EXPEDITIONS = b.comment("Expeditions a nation can have out at once, at each nation level (Settlement first).")
                .defineListAllowEmpty("activeExpeditions", List.of(1, 1, 2, 2, 3, 3), () -> 1, o -> o instanceof Number);
        EXPEDITION_MINUTES = b.comment("Real minutes for a short, medium and long expedition. Time only passes while the server runs.")
                .defineListAllowEmpty("expeditionMinutes", List.of(20, 60, 240), () -> 20, o -> o instanceof Number);
        EXPEDITION_ROLLS = b.comment("Loot rolls each member brings back from a short, medium and long expedition (before party strength).")
                .defineListAllowEmpty("expeditionRolls", List.of(2, 5, 14), () -> 2, o -> o instanceof Number);
        EXPEDITION_RISK = b.comment("How risky a short, medium and long expedition is, compared to normal.")
                .defineListAllowEmpty("expeditionRisk", List.of(0.6, 1.0, 1.5), () -> 1.0, o -> o instanceof Number);
        REST_MINUTES = b.comment("Real minutes an injured citizen rests before it can work or go out again.")
                .defineInRange("restMinutes", 30, 0, 10_080);
        b.pop();

        // War keys, including maxLeaseDays, live under war. The timeZone key has no validator,
        // unlike the ranged ints around it.
        b.push("war");
        WAR_COST = b.comment("Treasury cost to declare a war, in the smallest coin (100 = 1 silver).")
                .defineInRange("declareCost", 50_000L, 0L, Long.MAX_VALUE);
        WAR_BAND_MIN = b.comment("Smallest target total EP you can declare on, as a share of your own nation's total EP.")
                .defineInRange("epBandMin", 0.6, 0.0, 100.0);
        WAR_BAND_MAX = b.comment("Largest target total EP you can declare on, as a share of your own.")
                .defineInRange("epBandMax", 1.4, 0.0, 100.0);
        WAR_WARNING_HOURS = b.comment("Hours between a declaration and the war starting, so defenders can prepare.")
                .defineInRange("warningHours", 24, 0, 720);
        WAR_PAIR_COOLDOWN_DAYS = b.comment("Days before the same two nations can go to war again.")
                .defineInRange("pairCooldownDays", 7, 0, 365);
        WAR_LOSER_PROTECT_DAYS = b.comment("Days the loser of a war can't be declared on by anyone.")
                .defineInRange("loserProtectionDays", 7, 0, 365);
        WAR_AGGRESSION_DAYS = b.comment("Days a nation has to use the free declaration it gets when its citizen is killed outside a war.")
                .defineInRange("aggressionDays", 3, 0, 365);
        WAR_DURATION_DAYS = b.comment("Days a war runs, from when it goes active, before it's settled "
                + "on whoever has the higher score. No score cap or window cap otherwise.")
                .defineInRange("warDurationDays", 7, 1, 365);
        WAR_TIMEZONE = b.comment("Time zone for war windows, like America/Los_Angeles (Pacific) or America/New_York. Empty = Pacific time.")
                .define("timeZone", "America/Los_Angeles");
        WAR_WEEKEND_DAYS = b.comment("Days with a fixed war window (whoever is online).")
                .defineListAllowEmpty("fixedWindowDays", List.of("SATURDAY", "SUNDAY"), () -> "SATURDAY", o -> o instanceof String);
        WAR_WEEKEND_START = b.comment("Hour the fixed window opens on those days (0-23).")
                .defineInRange("fixedWindowStart", 18, 0, 23);
        // End hour runs 1 to 24 while start runs 0 to 23, so a window can close at midnight as
        // hour 24.
        WAR_WEEKEND_END = b.comment("Hour the fixed window closes on those days (1-24).")
                .defineInRange("fixedWindowEnd", 23, 1, 24);
        WAR_WEEKDAY_MIN_MINUTES = b.comment("On other days a window opens when both nations have a member online. It stays open at least this many minutes...")
                .defineInRange("onlineWindowMinMinutes", 30, 1, 24 * 60);
        WAR_WEEKDAY_MAX_MINUTES = b.comment("...and at most this many.")
                .defineInRange("onlineWindowMaxMinutes", 180, 1, 24 * 60);
        WAR_WEEKDAY_GAP_MINUTES = b.comment("Minutes after one of those windows closes before the next can open.")
                .defineInRange("onlineWindowGapMinutes", 60, 0, 24 * 60);
        // Win margins and spoils are plain Number lists; positions carry the meaning, with margins
        // splitting three results and spoils giving one share per result.
        WAR_MARGINS = b.comment("Score gaps for a clear and a crushing win. Below the first is a narrow win; a surrender counts as crushing.")
                .defineListAllowEmpty("winMargins", List.of(25, 60), () -> 25, o -> o instanceof Number);
        WAR_SPOILS = b.comment("Share of the loser's treasury (or, later, land) the winner takes for a narrow, clear and crushing win.")
                .defineListAllowEmpty("spoils", List.of(0.05, 0.10, 0.15), () -> 0.05, o -> o instanceof Number);
        MAX_WAR_TABLES = b.comment("Most War Tables one nation can have.")
                .defineInRange("maxWarTables", 2, 1, 100);
        MAX_LEASE_DAYS = b.comment("Longest a chunk can be rented out for, in days.")
                .defineInRange("maxLeaseDays", 30, 1, 365);
        // Five thresholds, checked only as Number; their order is not enforced by the spec.
        WAR_TIERS = b.comment("EP where kill tiers 2, 3, 4, 5 and 6 start. Below the first is tier 1.")
                .defineListAllowEmpty("killTierEp", List.of(5_000, 25_000, 100_000, 400_000, 1_000_000),
                        () -> 5_000, o -> o instanceof Number);
        WAR_PLAYER_MULT = b.comment("Points for killing an enemy player: this times its tier.")
                .defineInRange("playerKillMultiplier", 4, 0, 1000);
        WAR_CITIZEN_MULT = b.comment("Points for killing an enemy citizen (guards and party followers too): this times its tier.")
                .defineInRange("citizenKillMultiplier", 2, 0, 1000);
        WAR_KEEP_INVENTORY = b.comment("Players killed by an enemy during a war window keep their items.")
                .define("keepInventoryInWar", true);
        BANNER_SECONDS = b.comment("Seconds a War Banner must be held to capture its chunk.")
                .defineInRange("bannerSeconds", 300, 5, 86_400);
        BANNER_RADIUS = b.comment("Blocks out from a banner in every direction (16 = a 33x33 square area): a defender inside pauses it, and an attacker must stay inside.")
                .defineInRange("bannerRadius", 16, 2, 128);
        MAX_BANNERS = b.comment("War Banners one side can have up at once.")
                .defineInRange("maxBanners", 2, 1, 20);
        BANNER_MAX_SPEED = b.comment("Each attacking player near a banner or vault adds one second of progress per second, up to this many at once.")
                .defineInRange("captureMaxPlayers", 4, 1, 20);
        CAPTURE_POINTS = b.comment("Points for capturing a chunk.")
                .defineInRange("capturePoints", 15, 0, 10_000);
        HOLD_POINTS = b.comment("Points per captured chunk still held when a war window closes.")
                .defineInRange("holdPoints", 5, 0, 10_000);
        CORE_SAFE_RADIUS = b.comment("Chunks around the core that can never be captured, sold or rented out (2 = the 5x5).")
                .defineInRange("coreSafeRadius", 2, 0, 16);
        RAID_SECONDS = b.comment("Seconds attackers must hold the area next to a vault to raid it.")
                .defineInRange("raidSeconds", 300, 5, 86_400);
        RAID_RADIUS = b.comment("How close to the vault the raiders must stay.")
                .defineInRange("raidRadius", 6, 1, 64);
        RAID_SHARE = b.comment("Share of the treasury a successful raid takes.")
                .defineInRange("raidShare", 0.05, 0.0, 1.0);
        RAID_POINTS = b.comment("Points for a successful vault raid.")
                .defineInRange("raidPoints", 10, 0, 10_000);
        WAR_PERMANENT_DAMAGE = b.comment("Keep war damage. Off: every block enemies break, place, burn or blow up during a war is put back when the war ends.")
                .define("permanentWarDamage", false);
        WAR_RECALL_INJURY = b.comment("Chance each citizen called back from an expedition during a war comes home injured (calling back is only possible at war).")
                .defineInRange("warRecallInjuryChance", 0.35, 0.0, 1.0);
        WAR_RESPAWN_PROTECT = b.comment("Seconds a player killed in a war can't be hurt after respawning.")
                .defineInRange("respawnProtectSeconds", 6, 0, 120);
        VAULT_SEEN_RANGE = b.comment("Attackers see an enemy vault on their compass once this close to it.")
                .defineInRange("vaultSeenRange", 48, 0, 1024);
        b.pop();

        b.push("mail");
        MAIL_BASE_COST = b.comment("Postage for any letter sent from a Mailbox, before distance, in the smallest coin (100 = 1 silver). Paid by the player posting it.")
                .defineInRange("postageBase", 100L, 0L, Long.MAX_VALUE);
        MAIL_COST_PER_1000 = b.comment("Extra postage per 1000 blocks between you and where the letter goes (a nation's core; an offline player's nation core).")
                .defineInRange("postagePer1000Blocks", 100L, 0L, Long.MAX_VALUE);
        MAIL_MAX_COST = b.comment("Most postage can ever cost. Letters to another dimension cost this.")
                .defineInRange("postageMax", 2000L, 0L, Long.MAX_VALUE);
        MAIL_INBOX_CAP = b.comment("Most letters kept in one inbox (a player's, or a nation's) before the oldest is dropped (read ones go first).")
                .defineInRange("mailInboxCap", 60, 1, 10_000);
        MAIL_SUBJECT_LENGTH = b.comment("Longest a letter's subject can be.")
                .defineInRange("mailSubjectLength", 40, 1, 256);
        MAIL_BODY_LENGTH = b.comment("Longest a letter's body can be.")
                .defineInRange("mailBodyLength", 240, 1, 4096);
        b.pop();

        b.push("diplomacy");
        NAP_BREAK_COOLDOWN_DAYS = b.comment("Days after breaking a Non-Aggression Pact before you can declare war on that nation.")
                .defineInRange("napBreakCooldownDays", 3, 0, 365);
        VASSAL_TRIBUTE_PCT = b.comment("Most tribute an overlord can set, as a share of the vassal's "
                + "treasury at the moment they're claimed. Fixed then; doesn't change as the treasury does.")
                .defineInRange("vassalTributePct", 0.10, 0.0, 1.0);
        VASSAL_TRIBUTE_HOURS = b.comment("Hours between tribute payments.")
                .defineInRange("vassalTributeHours", 24, 1, 8760);
        VASSAL_REVASSAL_COOLDOWN_DAYS = b.comment("Days after breaking vassalage before the same two nations can vassalize again.")
                .defineInRange("vassalRevassalCooldownDays", 7, 0, 365);
        VASSAL_WAR_COST_MULT = b.comment("Declaring war on someone's vassal costs this many times the "
                + "normal declare cost, since the overlord is pulled in too.")
                .defineInRange("vassalWarCostMultiplier", 2.0, 1.0, 100.0);
        TRANSFER_TAX_PCT = b.comment("Tax taken (and removed from the economy) on a direct money "
                + "transfer between nations with no trade agreement or alliance.")
                .defineInRange("transferTaxPct", 0.10, 0.0, 1.0);
        TRANSFER_TAX_TRADE_PCT = b.comment("Reduced transfer tax between nations with a Trade "
                + "Agreement. Allied nations pay no tax at all.")
                .defineInRange("transferTaxTradePct", 0.04, 0.0, 1.0);
        STANDING_MIN_NAP = b.comment("Lowest standing with a nation before you can propose a Non-Aggression Pact.")
                .defineInRange("standingMinNap", -20, -1000, 1000);
        STANDING_MIN_TRADE = b.comment("Lowest standing with a nation before you can propose a Trade Agreement.")
                .defineInRange("standingMinTrade", 0, -1000, 1000);
        STANDING_MIN_VASSAL = b.comment("Lowest standing with a nation before you can offer (voluntary) vassalage.")
                .defineInRange("standingMinVassal", 10, -1000, 1000);
        STANDING_MIN_ALLY = b.comment("Lowest standing with a nation before you can propose an alliance.")
                .defineInRange("standingMinAlly", 25, -1000, 1000);
        STANDING_PER_1000_SENT = b.comment("Standing gained per 1000 of the smallest coin sent directly to another nation.")
                .defineInRange("standingPer1000Sent", 1, 0, 1000);
        STANDING_PER_ALLY_DAY = b.comment("Standing gained per day an alliance stays active.")
                .defineInRange("standingPerAllyDay", 1, 0, 1000);
        STANDING_PER_TRADE_DAY = b.comment("Standing gained per day a Trade Agreement is honored.")
                .defineInRange("standingPerTradeDay", 1, 0, 1000);
        STANDING_ON_TIME_PAYMENT = b.comment("Standing gained for an on-time tribute or lease payment.")
                .defineInRange("standingOnTimePayment", 1, 0, 1000);
        STANDING_MISSED_PAYMENT = b.comment("Standing lost for a missed tribute or lease payment. Kept "
                + "small on purpose; missing a payment isn't meant to be punishing.")
                .defineInRange("standingMissedPayment", 3, 0, 1000);
        STANDING_KILL_CITIZEN = b.comment("Standing lost for killing another nation's citizen or member outside a war.")
                .defineInRange("standingKillCitizen", 10, 0, 1000);
        STANDING_DECLARE_WAR = b.comment("Standing lost for declaring war on a nation.")
                .defineInRange("standingDeclareWar", 15, 0, 1000);
        STANDING_BREAK_PACT_EARLY = b.comment("Standing lost for breaking a pact (NAP, Trade Agreement, alliance or vassalage).")
                .defineInRange("standingBreakPactEarly", 10, 0, 1000);
        STANDING_RAID_VAULT = b.comment("Standing lost for raiding another nation's vault.")
                .defineInRange("standingRaidVault", 10, 0, 1000);
        b.pop();

        b.push("ftbchunks");
        FTB_MIRROR = b.comment("Show nation land on the FTB Chunks map as claims of a server team per nation.")
                .define("mirrorClaims", true);
        FTB_BLOCK_MANUAL_CLAIMS = b.comment("Stop players claiming chunks with FTB Chunks; land comes from Nation Cores.")
                .define("blockManualClaims", true);
        FTB_OPS_CAN_CLAIM = b.comment("Let operators still claim with FTB Chunks while /nation admin bypass is on (and the server console always).")
                .define("opsCanClaim", true);
        b.pop();

        b.push("bossScaling");
        BOSS_ON = b.comment("Bosses in the list below scale to the strongest player within the radius when they appear or a stronger player arrives. They never scale back down.")
                .define("enabled", true);
        BOSS_IDS = b.comment("Entity ids that count as bosses.")
                .defineListAllowEmpty("bosses",
                        List.of("cataclysm:ignis", "cataclysm:ender_guardian", "cataclysm:netherite_monstrosity",
                                "cataclysm:the_harbinger", "cataclysm:the_leviathan", "cataclysm:ancient_remnant",
                                "cataclysm:scylla", "cataclysm:maledictus"),
                        () -> "cataclysm:ignis", o -> o instanceof String);
        // Defaults to an empty list, so no per-boss multipliers apply until entries are added.
        // Each entry is checked only as a String, not against the id=health,damage form.
        BOSS_OVERRIDES = b.comment("Per-boss extra multipliers as id=health,damage "
                        + "(for example cataclysm:ignis=1.5,1.0). Cataclysm's own "
                        + "cataclysm-common.toml multipliers also still apply.")
                .defineListAllowEmpty("overrides", List.of(),
                        () -> "cataclysm:ignis=1.0,1.0", o -> o instanceof String);
        BOSS_HP_CURVE = b.comment("Boss health multiplier by the strongest nearby player's EP, as ep=multiplier. "
                        + "Between points it is smooth on a log scale; past the ends it stays flat. "
                        + "The points line up with the race health jumps (100k, 400k, 2M).")
                .defineListAllowEmpty("healthCurve", List.of("5000=1", "100000=4", "400000=15", "2000000=40"),
                        () -> "5000=1", o -> o instanceof String);
        BOSS_DMG_CURVE = b.comment("Boss damage multiplier by the same EP. Lower than health because a player's "
                        + "health jumps less than their damage.")
                .defineListAllowEmpty("damageCurve", List.of("5000=1", "100000=1.5", "400000=6", "2000000=14"),
                        () -> "5000=1", o -> o instanceof String);
        BOSS_ARMOR_MULT = b.comment("Boss armor and toughness are multiplied by this (0.4 = 40% of the "
                        + "original). Stops weak weapons from doing 3 damage.")
                .defineInRange("armorMultiplier", 0.4, 0.0, 1.0);
        BOSS_HIT_CAP = b.comment("Fairness cap for a well-prepared player: one boss hit (after armor and "
                        + "resistances) takes at most this fraction of their max health, so nobody who "
                        + "came ready dies in fewer than 1/this hits. An unprepared player has no cap "
                        + "and can be one-shot. 0 turns the cap off.")
                .defineInRange("maxHitFractionOfHealth", 0.4, 0.0, 1.0);
        BOSS_ARMOR_NEEDED = b.comment("Armor points that count as fully prepared. Below this the cap "
                        + "fades out smoothly, and at 0 armor there is no cap at all.")
                .defineInRange("armorForFullCap", 20.0, 1.0, 100.0);
        BOSS_DEBUG = b.comment("Log every boss hit on a player (the damage coming in, what survives, "
                        + "and whether something cancelled it) to the game log. Turn off when done testing.")
                .define("debugBossHits", false);
        BOSS_PIERCE = b.comment("Resistances and nullification can never stop more than this share of a "
                        + "listed boss's hit: at least (1 - this) of the original damage lands. 0.75 means "
                        + "25% always gets through. 1 turns it off.")
                .defineInRange("maxResistedShare", 0.75, 0.0, 1.0);
        BOSS_RADIUS = b.comment("Blocks around the boss searched for the strongest player.")
                .defineInRange("radius", 64, 8, 256);
        BOSS_NO_CLAIMS = b.comment("Bosses can't newly spawn inside a nation's claimed land.")
                .define("noSpawnInClaims", true);
        b.pop();

        b.push("evolutionAltar");
        HIHI_GAIN = b.comment("Each worn or held Hihi'Irokane piece raises magicule (EP) gain by this fraction. 0.05 = +5% per piece.")
                .defineInRange("hihiGainPerPiece", 0.05, 0.0, 10.0);
        HIHI_REGEN = b.comment("Each worn or held Hihi'Irokane piece raises magicule recovery by this fraction. 0.10 = +10% per piece.")
                .defineInRange("hihiRegenPerPiece", 0.10, 0.0, 10.0);
        HIHI_MAX_PIECES = b.comment("Most pieces that count (4 armor + 1 held = 5).")
                .defineInRange("hihiMaxPieces", 5, 0, 20);
        EVO_ON = b.comment("Charged gear glows and tells its owner to build an Evolution Altar.")
                .define("enabled", true);
        EVO_INFUSE_PCT = b.comment("One infusion ritual takes at most this fraction of your CURRENT max magicule.")
                .defineInRange("infusePercentOfMax", 0.10, 0.001, 1.0);
        EVO_INFUSE_RATIO = b.comment("Gear EP gained per magicule given up.")
                .defineInRange("gearEpPerMagicule", 0.5, 0.0, 1000.0);
        EVO_DAILY_PCT = b.comment("Most you can give up per real day, as a fraction of your max magicule (counting what you already gave today).")
                .defineInRange("dailyCapPercent", 0.30, 0.001, 1.0);
        EVO_FLOOR = b.comment("Infusion never takes your max magicule below this.")
                .defineInRange("magiculeFloor", 2000, 0, 100_000_000);
        EVO_CAP_FRAC = b.comment("Infusion can fill gear only up to this share of its EP threshold. "
                        + "The rest must be earned, so infusion alone never evolves an item.")
                .defineInRange("infuseFillLimit", 0.9, 0.0, 0.999);
        EVO_REGROW_MIN = b.comment("Lost max magicule grows back by this fraction of your total per minute played.")
                .defineInRange("regrowPerMinute", 0.0003, 0.0, 1.0);
        EVO_REGROW_KILL = b.comment("Each kill returns this fraction of what you still owe.")
                .defineInRange("regrowPerKill", 0.03, 0.0, 1.0);
        b.pop();

        // AI nation options go under npcNations, and this is the last section before the build.
        b.push("npcNations");
        NPC_SOLO_ONLY = b.comment("AI nations only run in single player (the built-in server). On a "
                + "dedicated or public server they stay off, whatever 'enabled' says.")
                .define("singlePlayerOnly", true);
        NPC_ENABLED = b.comment("AI nations: a few neighbours that found themselves, grow, trade, "
                + "send envoys and may go to war with you. Meant for single player; turn off on a public server.")
                .define("enabled", true);
        NPC_MAX = b.comment("Most AI nations alive at once. A fallen one is replaced later.")
                .defineInRange("maxNations", 3, 0, 20);
        NPC_FIRST_DELAY_MINUTES = b.comment("Minutes after your nation is founded before a neighbour can first appear.")
                .defineInRange("firstDelayMinutes", 60, 0, 100_000);
        NPC_SPAWN_MINUTES = b.comment("Least minutes between one AI nation appearing and the next.")
                .defineInRange("spawnMinutes", 180, 1, 100_000);
        NPC_MIN_DISTANCE = b.comment("Closest an AI nation is founded to the edge of any nation, in chunks.")
                .defineInRange("minDistanceChunks", 14, 3, 500);
        NPC_MAX_DISTANCE = b.comment("Furthest an AI nation is founded from the edge of the nation it appears near, in chunks.")
                .defineInRange("maxDistanceChunks", 32, 4, 1000);
        NPC_GROW_MINUTES = b.comment("Minutes between chances for an AI nation to grow a step (more citizens, EP, land).")
                .defineInRange("growMinutes", 30, 1, 100_000);
        NPC_STEPS_PER_LEVEL = b.comment("Growth steps an AI nation needs to climb one level.")
                .defineInRange("stepsPerLevel", 9, 1, 10_000);
        NPC_MAX_LEVEL = b.comment("Highest level an AI nation reaches: 0 Settlement, 1 Village, 2 Town, 3 City, 4 Nation.")
                .defineInRange("maxLevel", 4, 0, 4);
        NPC_LEAD_LEVELS = b.comment("How many levels an AI nation may be ahead of the strongest player nation.")
                .defineInRange("leadLevels", 1, 0, 5);
        NPC_CHECK_MINUTES = b.comment("Once the spawn gap has passed, how often (minutes) the game rolls the dice for a new AI nation.")
                .defineInRange("spawnCheckMinutes", 30, 1, 100_000);
        NPC_SPAWN_CHANCE = b.comment("Percent chance each roll founds a new AI nation.")
                .defineInRange("spawnChancePercent", 35, 0, 100);
        NPC_GROW_CHANCE = b.comment("Percent chance each growth timer actually advances an AI nation.")
                .defineInRange("growChancePercent", 70, 0, 100);
        NPC_CITIZEN_MAX = b.comment("Most named people an AI nation keeps on its land (3 + 2 per level, up to this). They respawn when they die.")
                .defineInRange("citizenMax", 12, 0, 100);
        NPC_WARS = b.comment("Let AI nations declare war on player nations.")
                .define("wars", true);
        NPC_WAR_STANDING = b.comment("An AI nation only considers war on a nation whose standing with it is at or below this.")
                .defineInRange("warStanding", -5, -1000, 1000);
        NPC_PEACE_MINUTES = b.comment("Minutes after an AI nation is founded before it will declare any war.")
                .defineInRange("peaceMinutes", 180, 0, 100_000);
        NPC_ENVOY_MINUTES = b.comment("Minutes between visits from an AI nation's envoy (offers, gifts or a war declaration).")
                .defineInRange("envoyMinutes", 40, 1, 100_000);
        NPC_RAID_MINUTES = b.comment("Minutes between an attacking AI nation's attempts to capture a chunk during a war window.")
                .defineInRange("raidMinutes", 8, 1, 1000);
        NPC_FALL_MIN_TIER = b.comment("A war you win over an AI nation destroys it from this win size up: 0 narrow, 1 clear, 2 crushing.")
                .defineInRange("fallMinTier", 1, 0, 2);
        b.pop();

        // Built after the final pop so every section is closed; the static final fields above are
        // all assigned before this line.
        SPEC = b.build();
    }

    /**
     * Private constructor: the class only holds static handles and helpers, so it is never
     * instantiated.
     */
    private Config() {
    }

    /**
     * Turns the level's dimension key into its resource location string, for example
     * minecraft:overworld, and checks exact membership in the configured list. The list is read
     * through get() on each call, so a reloaded file takes effect without caching.
     */
    public static boolean dimensionAllowed(Level level) {
        return ALLOWED_DIMENSIONS.get().contains(level.dimension().location().toString());
    }

    /** The protected structure to report, or null if this structure isn't protected. */
    public static String protectedStructureName(String structure) {
        // Walks the configured entries in order and stops at the first match. An empty list
        // returns null at once, and duplicate entries change nothing since the returned text is
        // the same either way.
        for (String entry : PROTECTED_STRUCTURES.get()) {
            // An entry ending in "/" matches by prefix, so tensura:charybdis_cave/ covers any id
            // under that folder. Other entries need an exact, case-sensitive match. The returned
            // value is the structure passed in, not the entry that matched.
            if (entry.endsWith("/") ? structure.startsWith(entry) : structure.equals(entry)) return structure;
        }
        return null;
    }

}
