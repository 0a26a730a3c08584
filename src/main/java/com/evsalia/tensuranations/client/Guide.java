/*
 * Builds the fixed help text for the in-game guide as an ordered list of titled sections, each
 * holding its own ordered list of sentences. The static factory is the only entry point: it takes
 * one flag saying whether money is Tensura coins and uses it to choose a single sentence, which is
 * spliced into the treasury section. Every other sentence is a string literal, so the whole guide
 * is otherwise the same on every call. No state is kept between calls, and there is no required
 * call order.
 */
package com.evsalia.tensuranations.client;

import java.util.List;

/** Plain-language rules shown in the in-game help tab. */
final class Guide {

    /**
     * The private constructor, together with the final class, means the type is never instantiated
     * or subclassed. All of its use goes through the static sections method and the nested record.
     */
    private Guide() {}

    /**
     * An immutable title-and-lines pair for one guide section. As a record it gets accessors
     * title() and lines(), plus value-based equals and hashCode. The canonical constructor has no
     * body, so it stores the list reference it is given as-is, without copying or checking it.
     * Here every instance is built from List.of, which makes lines unmodifiable and free of nulls.
     * The order of the list is the order the sentences were written in.
     */
    record Section(String title, List<String> lines) {}

    /**
     * Returns 24 sections in a fixed order, and that count and order are the same whichever flag
     * is passed. Both the outer list and each inner list come from List.of, so a caller that tries
     * to add, remove or set an element gets UnsupportedOperationException. A caller that wants a
     * changed guide has to copy the lists first. Worked example: sections(false) yields a
     * "Treasury and coins" section whose fifth line is the currency-item sentence about emeralds.
     * sections(true) puts the coin-pouch sentence in that same fifth slot, and every other line is
     * identical.
     */
    static List<Section> sections(boolean tensuraCoins) {
        // This is the only text that depends on the argument. With true it describes deposits
        // drawing first from the coin pouch and then from loose coins, and withdrawals filling the
        // pouch first with overflow going to the inventory. With false it describes a single
        // currency item taken from the inventory. The sentence is fixed text chosen by the flag
        // alone and does not read the server's actual currency item. Both branches are non-null
        // literals, which matters because List.of below rejects a null element with
        // NullPointerException.
        String moneyLine = tensuraCoins
                ? "Money is Tensura coins. Deposits take from your coin pouch first, then from loose coins in your inventory. Withdrawals go into your pouch, and any extra goes to your inventory."
                : "Money is the server's currency item (emeralds unless the server changed it). Deposits take them from your inventory.";

        // List.of keeps the order of its arguments, so sections show in the order written here,
        // and the lines within a section keep their written order too. Every figure in these
        // sentences is literal text: chunk distances, prices, percentages, timers, slot counts,
        // party sizes and EP tiers alike. None of them is tied to a constant or config value in
        // this code, so when the numbers a sentence describes change, the sentence must be edited
        // by hand to match. The one computed line, moneyLine, sits as the fifth entry of the
        // treasury section, between the war-plunder line and the upkeep-funding line.
        return List.of(
            new Section("Founding a nation", List.of(
                "Craft a Nation Core: stone in the corners, diamonds on the edges, a Medium Quality Magic Crystal in the middle.",
                "Place it in the Overworld. It needs free land around it: no other nation or claim within 5 chunks, and no protected structure close by.",
                "The core claims the 3x3 chunks around it for free and makes you the Ruler. Rename your nation and pick its color in Settings.",
                "The core can't be mined, blown up or pushed. You can only be in one nation at a time."
            )),
            new Section("Land", List.of(
                "Open the Land tab to see the chunks around you. Your land is in your nation's color.",
                "Click a chunk that touches your land, then Buy. The price rises a little with every chunk you own.",
                "Nations can share a border. Protected structures like the dwarf village can't be bought.",
                "Your level sets how many chunks you can hold. Released chunks give half their price back; the 3x3 around the core can't be released.",
                "There's no claiming in the Nether, the End or other dimensions."
            )),
            new Section("Trading and renting land", List.of(
                "All in peacetime, by the Ruler or Co-Ruler, in your own land. Open Land and switch between Map and Deals.",
                "Buying from a neighbour: on the Map, click their chunks and press Add to buy offer (up to 16, all from one nation), type a price and Send. The chunks must join onto your land, can't be within 2 chunks of their core, and can't cut their land in two.",
                "They accept, decline or counter with a new price in Deals, and you can answer a counter the same way. When it's accepted the money moves and the land is yours. Nation blocks in the chunks (vaults, workstations and so on) have to be packed up first.",
                "Renting out: click a chunk of yours, type a price per day and a number of days (up to 30), and List it. Any nation can rent it from Deals and pays it all up front.",
                "Rented land belongs to the renter until the lease ends, and doesn't count toward its land cap or upkeep. The renter can't put a Treasury Vault or Revival Circle there.",
                "The owner can only end a lease early by paying back all the rent. The renter can give the land back at any time, without a refund.",
                "If the owner and renter go to war with each other, the lease pauses: that land can't be captured, damaged or scored on, and the paused days are added back on.",
                "A day before a lease ends the renter is warned. At the end its workstations, circles, guard posts, boards, War Tables and containers there (with everything in them) go into a Lease Crate by its core; the rest of what was built stays with the land."
            )),
            new Section("Treasury and coins", List.of(
                "Deposits and withdrawals happen at a Treasury Vault. Craft one (iron blocks in the corners, gold ingots on the edges, a chest in the middle) and place it in your land. Right-click it to open the Treasury tab.",
                "A Settlement or Village can have 1 vault, a Town 2, a City 3, a Nation 4 and a Great Nation 5. Sneak and right-click a vault (Ruler or Co-Ruler) to pack it up.",
                "Anyone can donate at your vault, and hoppers or Create can feed it coins; they go straight into the treasury.",
                "In a war, enemies can plunder a vault for 5% of the treasury, once per war window. More vaults means more to defend.",
                moneyLine,
                "The treasury pays for land and upkeep. Every deposit, withdrawal and purchase is kept in the log on the Treasury tab.",
                "The Ruler and Co-Ruler can withdraw any amount. Generals and Stewards have a daily limit. Citizens can deposit but not withdraw.",
                "Type amounts like 50s, 2g or 1g 50s. b = bronze, s = silver, g = gold, sg = stellar gold."
            )),
            new Section("Storage network", List.of(
                "Your nation has one shared storage network. Place Storage Cells (the vaults) in your land to add item slots to it; a higher cell level adds more slots, and the best cell sets how many items fit in each slot.",
                "Cells that touch each other join up and look like one big vault. It's only looks: every cell counts toward your storage wherever it is.",
                "A Storage Terminal is the main screen. Click or shift-click items in your inventory to store them, click a stack to take it out, and use the Cells tab to upgrade cells from the treasury (Ruler, Co-Ruler or Steward). A broken cell keeps its level, so you can move it.",
                "It has a crafting grid too. When a craft uses up an ingredient, the grid refills it from the network, so shift-clicking the result crafts a whole stack. JEI's + button fills the grid from the network, and whatever is left goes back into the network when you close it.",
                "A Storage Interface connects hoppers, pipes and Create to the network: items go in and come out through any side. Right-click it to set a filter (whitelist or blacklist, up to 9 items) and switch input or output on or off. An empty filter lets everything through.",
                "Use several interfaces with different filters to sort what goes in and out. Terminals and interfaces are limited per nation (see the server config)."
            )),
            new Section("Trading Post", List.of(
                "A Trading Post lets your nation sell items from its storage network to other nations, buy from them, or barter. A nation needs one to trade (the server config sets how many it can have). The Ruler, Co-Ruler and Stewards trade; everyone else can browse.",
                "Sell tab: pick an item from your storage, type how many (any number, not just a stack) and a price per item like 5s or 1g 50s, then List. The items leave your storage and wait in escrow. Cancel a listing and they come straight back.",
                "Market tab: pick a listing and an amount (all or part). You pay the price plus tax from your treasury: 10% normally, 4% with a Trade Agreement, none for allies. The seller gets the full price; the tax is gone. The items go straight into your storage, and the purchase is refused, taking nothing, if they won't fit.",
                "Barter: list an item for barter instead of a price. Other nations put up an offer of their own items (held in escrow). You can accept or decline each one; the nation that made it can pull it back any time. Both storages need room to accept.",
                "No trading with a nation you're at war with, you can't buy your own listings, and sales are final. Items that don't fit when something is returned wait in the Collect tab."
            )),
            new Section("Upkeep and tax", List.of(
                "Every chunk beyond the free 3x3 costs a small daily upkeep, paid from the treasury once a day.",
                "If the treasury can't pay for 3 days in a row, your newest chunk is released, then one more each day until it can pay.",
                "The Ruler can set a daily tax in Settings. Each member pays it once a day while online."
            )),
            new Section("Citizens", List.of(
                "Naming or taming a subordinate inside your land makes it a citizen. Subordinates already with you can be sent home from anywhere: Party tab, Send home.",
                "At a Command Lectern (one at first, more as you level up) you can call a citizen to you, release it, and check homes. Right-click a lectern to open the Citizens tab.",
                "Citizens stay in the nation: Tensura subordinates wander around their home, tamed creatures sit there. Up to 15 of yours can follow you: press Follow at a Command Lectern, or tell it to follow with Tensura's own command. Stay sends a follower home from anywhere. The Party tab lists everyone following you.",
                "Citizens rest in stasis when nobody from your nation is online, and only the 40 closest to a player move around, so big nations don't lag.",
                "A citizen's first name has to be given in person with Tensura's naming. Unnamed citizens are marked in the roster: click the mark, or Find on its card, to make it glow and see where it is. Once named, it can be renamed from its card at the Nation Core.",
                "A citizen that dies is gone. Its name goes to the memorial, and the Revival Circle (coming soon) can try to bring it back."
            )),
            new Section("Homes", List.of(
                "A bed is a home only inside a closed room: walls, floor, a roof and a door, with no gaps. Walls and roof can be any blocks you can't walk through: full blocks, stairs, slabs, glass or fences. Open air (a missing block or a hole) breaks the room. Doors count as walls, so every room behind its own door is its own home.",
                "Each home counts 2 beds. A house whose floors join with open stairs is one home; bedrooms or apartments with their own doors each count.",
                "A room needs at least 3x3x2 of open space. Citizens get the nearest free bed in a home their body fits in, and only housed citizens count toward your level.",
                "Big creatures need big homes: a home has to be at least as wide and as high as the creature. At a Command Lectern, press Home on a citizen to pick its home yourself; Auto hands it back to the automatic choice.",
                "The Homes view lists every home with its size, beds and who lives there. When you pick a home for a citizen, each bed is listed too: press Sleep here to give it that exact bed, or Swap to trade beds with the citizen already sleeping there.",
                "Big creatures need a wide way out too. A Threshold Veil (8 from wool, glass panes and an amethyst shard) is a curtain creatures walk straight through, but the home check counts it as wall and door. Fill a big doorway with veils and the room still counts as closed. Veils side by side blend into one curtain, and once the home is found the curtain fades out, leaving a faint sparkle. Changing a block next to it shows it again until the next home check."
            )),
            new Section("Refugees", List.of(
                "While your nation has free beds in valid homes and someone from it is online, creatures looking for a new home now and then arrive at your core. Most are races you already have; now and then a new race, or a rare one, comes.",
                "Refugees are calm while they wait, even ones that are usually hostile, and nothing attacks them. They wait 48 hours.",
                "Answer them at any Command Lectern in your land, however far from the core: Citizens tab, Refugees. Accept makes the refugee your subordinate and a citizen; Send away makes it leave for good.",
                "Rulers, Co-Rulers, Generals and Stewards can send refugees away; anyone in the nation can accept one, and it becomes theirs."
            )),
            new Section("Ritual circles", List.of(
                "Circles are built around a focus block in your land. Place the focus first, then right-click it with an empty hand: see-through blocks show what's still missing and red outlines show blocks in the way. The Circle blueprints view at the top of this tab shows each circle layer by layer, with a block list.",
                "The Ruler, Co-Ruler, a General or a Steward can place a focus, and pack it up again with sneak + right-click. A nation can have one Revival Circle and up to 12 Teleportation Circles."
            )),
            new Section("Revival Circle", List.of(
                "Craft a Revival Focus: crying obsidian in the corners, ghast tears on the sides, a lodestone in the middle and a Medium Quality Magic Crystal at the bottom.",
                "Right-click a finished circle to open the memorial. Its owner, the Ruler or the Co-Ruler can press Revive on a fallen citizen and choose an offering.",
                "Offerings: Basic (4 Medium Quality Magic Crystals, 70% returns), Elemental (4 High Quality Magic Crystals and 4 elemental shards, 80%), Essence (8 High Quality Magic Crystals, an element core and Elemental Essence, 90%) and Draconic (16 High Quality Magic Crystals and Dragon or Daemon Essence, 97%).",
                "A returning citizen loses 10 to 25% of its EP. Otherwise it comes back corrupted (hostile and glowing, it has to be put down) or its soul has passed on. A corrupted or lost citizen can never be revived."
            )),
            new Section("Teleportation Circle", List.of(
                "Craft a Teleportation Focus: amethyst shards in the corners, Medium Quality Magic Crystals on the sides and a Warp Core in the middle.",
                "Right-click a finished circle and pick where to go: your nation's other circles, waystones you've found, or the circles of nations that let you in. Everyone and every friendly creature standing in the circle goes along.",
                "The circle charges for a few seconds first; stay inside it. Circles are free and have a 30 second cooldown. Waystones still cost their usual XP.",
                "The Ruler, Co-Ruler, a General or a Steward can name each circle from its screen, and make it Public: anyone, from any nation or none, can then travel to it and leave from it.",
                "In Settings, the Ruler or Co-Ruler chooses which nations may teleport to your circles, and whether they may while none of you is online. Their members can then also use your circles to travel home."
            )),
            new Section("Jobs", List.of(
                "Citizens that stay home can work. The Jobs tab lists every workstation and guard post by job; at a Command Lectern, press Add to put a citizen to work there, or Remove to take one off. A citizen's info card also has a Job line.",
                "Workstations (Mine, Farm) are cores that build their own building. Place the core facing where the building should go: see-through blocks show the building, with red boxes on blocks in the way. Only the building's own blocks are placed; the rest is left alone. Press Rotate to turn it, then Build. Blocks in the way drop as items, and it won't build over chests, other nation blocks or your border.",
                "A built workstation's blocks can't be broken, blown up or trampled. Sneak + right-click the core to pack it up: the building disappears with it, and its storage and tool come back to you.",
                "While someone from your nation is online, each workstation finishes a work cycle every 5 minutes and puts what its workers made into its storage. Right-click the core to see the workers and take items; hoppers, pipes and Create can pull items out of the core or the building's output ports.",
                "Storage grows with your nation: from 27 slots at Settlement to 81 at Great Nation, and each slot holds up to 8 stacks. Higher levels also give every worker extra loot rolls.",
                "Each worker rolls the loot table once per cycle, plus up to 3 more for high EP, 1 more for a fitting skill (like Earth Manipulation for miners) and 1 more for a fitting race (dwarves mine, goblins farm, direwolves guard).",
                "Right-click the core holding a pickaxe (Mine) or hoe (Farm) to give it a tool. A Farm grows whatever seeds you put in its Seeds slots (3 at level 1, 6 at level 2, 9 at level 3), vanilla or modded; with none planted it grows nothing. Iron, diamond, netherite and magisteel tools unlock better loot and shorter cycles, and wear down as they're used. Without a tool it works slower.",
                "Workers can't be hurt while they work. Only guards can die.",
                "A Guard Post is a single block; build your own tower around it. Guards patrol from it and attack monsters that come within 16 blocks. Right-click it to see its guards, their health and what they're doing, and to upgrade it.",
                "Workstations: Mine (miners, pickaxe), Farm (farmers, hoe), Hunting Lodge (hunters, a sword, axe or bow), Fishing Dock (fishers, a fishing rod; enchanted rods fish better), Kitchen (cooks) and Forge (smiths).",
                "The Kitchen and the Forge use what you give them: right-click the core with items, or pipe them in with hoppers or Create. Cooks smoke and roast raw food; a level 2 Kitchen also has a Potions screen with its own slots: glass bottles, potions and brewing ingredients go there on their own and it brews them while it keeps cooking (it fills glass bottles with water itself), and a level 3 Kitchen cooks modded dishes too, supplying its own bowls and plates. Smiths smelt ores and metals and repair worn tools and armour using their repair material (iron ingots for iron gear, and so on).",
                "Before building, pick the wood: any wood with planks works, modded woods too. Pieces that don't exist in that wood stay oak.",
                "Fires and cauldrons in the buildings are kept lit and full.",
                "Workstations have 3 levels, each a bigger building. Right-click a core and press Upgrade: level 2 needs a Town, 5,000 coins from the treasury and some materials; level 3 needs a Nation and 20,000. The level sets workers (2/4/6), storage (27/54/81 slots holding 1/2/4 stacks) and extra loot rolls (+0/+1/+2).",
                "Guard posts level up too, from the Jobs tab at a lectern: 4, then 6, then 8 guards.",
                "Don't stack the same workstation: the same kind must be 24 blocks apart, and each extra one of a kind makes less (100%, 75%, 50%, 35%, then 25%).",
                "Barrels on the outside of a building are its input and output; barrels inside stay ordinary barrels.",
                "You can also build your own workstation. Place the core inside your building and press My own building: it counts what's within 10 blocks of the core, like 60 stone or ore and 4 lights for a mine, or an anvil, a fire and a water cauldron for a forge. Once everything is ticked, press Make it a station.",
                "To pipe items in and out of your own building, craft a Workstation Output (a hopper on a barrel) and place it within 10 blocks of the core. Hoppers and Create can use it like the core.",
                "Your own buildings can reach level 2 (with stricter rules and the same upgrade cost); level 3 needs the official building. They're checked every few minutes: if you tear part down, work stops until it meets the rules again. Their items come out of the core."
            )),
            new Section("Expeditions", List.of(
                "Craft an Expedition Board (planks, paper and sticks) and place it in your land. Right-click it to send a party of up to 5 citizens somewhere: from the Grassland Patrol up to the Dragon Lands, each meant for a stronger party.",
                "Pick how long they're away: short (20 minutes), medium (1 hour) or long (4 hours). Longer trips bring back much more but are riskier. Time only counts down while the server is running.",
                "The board shows the odds before you send them: how strong your party is against the place, each member's chance of injury and death, and roughly how much they'll bring back. A party twice as strong as a place is almost always safe.",
                "While they're away, the party really leaves: they walk off and aren't in the world. When the time is up they come back to the board, a little stronger. Injured members rest for 30 minutes before they can work or go out again.",
                "A member who dies out there goes into the memorial with everything it had, so the Revival Circle can still bring it back.",
                "What they bring back goes into the Haul tab, shared by all your boards; hoppers and Create can pull it out of a board. Sometimes they meet a refugee on the way, who comes to your core if you have free beds.",
                "You can send any citizen, even one far from home: the board calls it over before the party leaves. Each region shows what it can bring back.",
                "Longer trips are riskier on purpose: a medium trip has more death and injury chance than a short one, and a long one more again, but they bring back far more.",
                "A party can only be called back while your nation is at war. They come home empty-handed, and each has a chance to be injured on the rushed way back. Your nation can have 1 expedition out at a time, 2 from Town and 3 from Nation."
            )),
            new Section("War", List.of(
                "Wars are run at a War Table: two blocks long, placed like a bed (planks, a map, banners and logs). The Ruler or Co-Ruler places it in your land; sneak and right-click to pack it up.",
                "A Town or bigger can declare on a nation with 60% to 140% of its total EP. Declaring costs 500 silver from the treasury. If someone kills one of your citizens outside a war, you can declare on their nation for free within 3 days, whatever their strength.",
                "A war starts 24 hours after it's declared, with a timer at the top of the screen for both nations. A nation can attack one nation and defend against one at a time; other declarations wait their turn.",
                "Fighting only counts during war windows: Saturday and Sunday 6pm to 11pm Pacific time (the server's war time zone) whoever is online, and on other days whenever both nations have someone online. Fire spreads in both nations' land while a window is open.",
                "The first side to 100 points wins, or the higher score after 3 windows. Either side can offer peace (even, or paying 5% or 10% of its treasury) or surrender.",
                "The winner takes part of the loser's treasury: 5% for a narrow win, 10% for a clear one and 15% for a crushing win or a surrender. The loser can't be declared on for 7 days, and the two can't fight again for 7 days.",
                "Kills score by EP tier (tier 1 under 5k EP up to tier 6 at 1M): an enemy player is worth 4 x its tier, a citizen, guard or party follower 2 x its tier. Players killed by an enemy during a window keep their items.",
                "War Banners (a banner, two iron and two sticks) capture land. A General or higher plants one in enemy land during a window, under open sky, and holds it 5 minutes. A defender within 16 blocks pauses it; if no attacker stays within 16 blocks it resets. Defenders can also tear it down. Each side can have 2 up at once.",
                "Your first capture must be on the outer edge or a corner of their land; after that each one must touch land you already captured. The 5x5 around a core can't be taken, and no capture may cut their land in two. A capture is worth 15 points, and every captured chunk scores 5 more each time a window closes.",
                "Vault raids: stand within 6 blocks of an enemy Treasury Vault for 5 minutes during a window (defenders nearby pause it). A raid takes 5% of their treasury and scores 10. Each vault can be raided once per window.",
                "The compass at the top of the screen points to banners, raids and vaults, with distance and how far above or below. Defenders always see their vaults; attackers see an enemy vault within 48 blocks. Banners glow through walls and send up a beam.",
                "During a window enemies can break and place blocks in your land, set fires and blow things up. Nothing they break drops, and they can't open or break containers or any nation block (cores, vaults, lecterns, workstations). Every block the war changed is put back as it was when the war ends, machines included.",
                "To take a captured chunk back, plant your own War Banner on it during a window and hold it the same way. It's worth the same 15 points.",
                "While a window is open, guards leave their posts to go after enemy players and citizens nearby, and workers stop and go home. Workstations on captured land stop working, and the side holding the chunk can take what's in them. Teleportation Circles on captured land shut down until the war ends or the land is taken back.",
                "If you die in a war you choose where to respawn: where you'd normally respawn, your Nation Core, or one of your Teleportation Circles. You can't be hurt for a few seconds after.",
                "A winner who captured land picks at the War Table: the money, or keeping up to the same share of the loser's land from the chunks it captured. Workstations, guard posts and Teleportation Circles on kept land change hands."
            )),
            new Section("Alliances", List.of(
                "Alliances unlock at City. At a War Table, open Allies: the Ruler or Co-Ruler offers an alliance to another City or bigger, and their Ruler or Co-Ruler accepts there.",
                "Allies can't declare war on each other, and can use each other's Teleportation Circles. Each nation decides whether its allies may use its circles while none of its members are online.",
                "When an ally is at war, its war shows in your Allies view: join on its side (or, if you're allied to both, either side), and leave whenever you like. A nation at war can ask all its allies for aid from its war card.",
                "Joining doesn't put your own land at war: nothing of yours can be captured, raided or damaged. Your players, guards and followers fight, plant banners and raid for the side you joined, and their kills score for it.",
                "Only the two warring nations' own players and citizens are worth points. Killing an ally's people scores nothing, except an ally's party followers fighting on a warring nation's land, which count like citizens.",
                "An alliance can be broken at any time, but the nation that breaks it can't declare war on its former ally for 7 days."
            )),
            new Section("Fire", List.of(
                "Fire doesn't spread or burn blocks inside a nation's land unless that nation is in an open war window. Fire on netherrack and similar blocks keeps burning; other fire goes out."
            )),
            new Section("Ranks", List.of(
                "Ruler: everything, including disbanding and handing over the nation.",
                "Co-Ruler: everything except disbanding or removing the Ruler. Acts as Ruler when the Ruler is away for 14 days, and becomes Ruler after 28.",
                "General: everything except nation settings: war, trade, land, invites and storage (daily withdraw limit). Warlord: war only. Steward: land, invites, storage and trade, withdraws up to the daily limit.",
                "Citizen: builds in nation land and deposits. A nation holds up to 5 players.",
                "Banishing removes a player and stops them rejoining until it's lifted."
            )),
            new Section("Levels", List.of(
                "Nations grow from Settlement to Village, Town, City, Nation and Great Nation. The Overview tab shows what the next level needs.",
                "When everything is met, your members are told the nation is ready. The Ruler or Co-Ruler then evolves it at the Nation Core: right-click the core and press Evolve.",
                "Each level raises your land cap and unlocks more: expeditions, war, glyphs and alliances.",
                "Every level can be reached by one player alone. Nation and Great Nation are announced by the Voice of the World."
            )),
            new Section("Protection", List.of(
                "Only members can break, place or use things in nation land. Explosions and mobs can't damage it, and there's no PvP outside a war.",
                "In Settings, the Ruler can let visitors use doors, gates, buttons and levers."
            )),
            new Section("Moving the core", List.of(
                "Stand next to the core and press Move core. It becomes a Core Seal item.",
                "Place the seal inside your land, at least 1 chunk from the border, within 10 minutes. If you don't, or you die holding it, the core goes back.",
                "Moving has a 1 hour cooldown. Your land stays the same."
            )),
            new Section("Inactive nations", List.of(
                "With no member online for 30 days a nation goes dormant: upkeep pauses and it can't be attacked.",
                "After 60 days everything except the free 3x3 is released. Logging in wakes the nation up."
            )),
            new Section("Keys and commands", List.of(
                "Press P (or right-click your Nation Core) to open this menu. The key can be changed in Controls.",
                "Managing your nation (land, settings, members, deposits and withdrawals) only works inside your nation's land or at the Nation Core. Anywhere else you can still look at your nation, its members and treasury, other nations and this guide.",
                "Every button here also works as a command: /nation, /nation claim, /nation deposit 50s, /nation withdraw, /nation invite, /nation join, /nation leave, /nation rank, /nation kick, /nation banish, /nation transfer, /nation rename, /nation color, /nation settings, /nation relocate, /nation level, /nation log, /nation list."
            ))
        );
    }
}
