package com.evsalia.tensuranations.client;

import com.evsalia.tensuranations.TensuraNations;
import java.util.LinkedHashSet;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

public final class NationScreen extends Screen {

    public static CompoundTag data = new CompoundTag();
    private int px, py, pw, ph;   // panel bounds
    private int mxv, myv;         // mouse position
    private EditBox buyPriceBox;
    private EditBox rentPriceBox;
    private EditBox rentDaysBox;
    /**
     * One scroll offset per tab, indexed by ordinal, so the array size follows the Tab list.
     */
    private final float[] scroll = new float[Tab.values().length];
    /**
     * selZ means something only while selX is not MIN_VALUE.
     */
    private int selX = Integer.MIN_VALUE; // selected chunk, MIN_VALUE when none
    private int selZ;
    private String landView = "map";

    enum Tab {
        OVERVIEW("Overview"), MEMBERS("Members"), CITIZENS("Citizens"), PARTY("Party"),
        JOBS("Jobs"), LAND("Land"), TREASURY("Treasury"), NATIONS("Nations"),
        SEASON("Season"), TITLES("Titles"), SETTINGS("Settings"), GUIDE("Guide"), ADMIN("Admin");

        final String label;
        Tab(String label) { this.label = label; }
    }

    // Buy-offer selection and the nation it is aimed at.
    private final LinkedHashSet<Long> buyPick = new LinkedHashSet<>();
    /**
     * Id of the nation that every chunk in buyPick belongs to.
     */
    private String buyFrom = "";

// Land map.
    private int mapCell = 10; // pixels per chunk at the current zoom
    private int mapX0, mapY0, mapSize, mapPxW; // grid origin, side in chunks and in pixels
    // The map view: free panning and zoom.
    private boolean viewInit;
    private int viewCx, viewCz; // chunk at the centre of the map
    private int viewCell = 10; // pixels per chunk
    // Ownership lookup, rebuilt only when the nation list changes.
    private MapTiles.Own own = new MapTiles.Own();
    private ListTag ownSrc;
    private ListTag ownSrcCopy;

    // Land claim mode: drag boxes over the map to pick chunks to claim.
    private boolean claimMode;
    private final LinkedHashSet<Long> claimPick = new LinkedHashSet<>();
    private boolean boxing;          // currently dragging a selection box
    private boolean boxRemove;       // the box removes instead of adds
    private int boxAi, boxAj, boxBi, boxBj;
    private int lastBaseX, lastBaseZ, lastSize; // map of the last frame
    private int[] lastCells = new int[0];

    private void land(GuiGraphics g, long tick) {
        int x = px + 14, y = py + 12;

        heading(g, "Land", x, y, 0xFFCE6E);
        // Switch between the map and the deals list.
        if (has()) {
            int deals = 0;
            // Type 10 is the NBT compound tag. Only offers waiting on this side are counted.
            for (Tag t : data.getList("landOffers", 10)) if (((CompoundTag) t).getBoolean("myTurn")) deals++;
            // Switching to deals resets the Land tab scroll.
            button(g, deals > 0 ? "Deals (" + deals + ")" : "Deals", px + pw - 14 - 64, y - 2, 64, 14,
                    !landView.equals("deals"), () -> { landView = "deals"; scroll[Tab.LAND.ordinal()] = 0; });
            button(g, "Map", px + pw - 14 - 64 - 44, y - 2, 40, 14,
                    !landView.equals("map"), () -> landView = "map");
            if (landView.equals("deals")) { landDeals(g, x, y + 18); return; }
        }
        y += 18;
        // Big map on the left, panel with the selected chunk on the right.
        ListTag nations = data.getList("mapNations", 10);
        // Start the view on you.
        if (!viewInit) { viewCx = data.getInt("playerChunkX"); viewCz = data.getInt("playerChunkZ"); viewInit = true; }
        // Rebuild the ownership lookup only when the nation list changes.
        if (nations != ownSrc && !nations.equals(ownSrcCopy)) { own = MapTiles.build(nations); ownSrcCopy = nations.copy(); }
        // The lookup is rebuilt only for a different list object whose content differs from the
        // stored copy. The same object returned again is never re-checked.
        ownSrc = nations;
        // As big as fits next to the panel.
        int pxSize = Math.max(80, Math.min(ph - 68, px + pw - 14 - 150 - x));
        // Clamp the zoom; round the chunk count up so the map edge is covered.
        viewCell = Math.max(3, Math.min(24, viewCell));
        int cs2 = viewCell;
        // Ceiling division, so the grid always reaches the map's far edge. With pxSize 200 and 24
        // px cells that is 9 chunks (216 px); the overflow is cut off by the scissor.
        int n = (pxSize + cs2 - 1) / cs2;
        // baseX = centre - n/2. With n = 9 and viewCx = 100, columns cover chunks 96 to 104 and
        // the centre sits in column 4. With an even n the centre is one right of the middle.
        int pcx = viewCx, pcz = viewCz;
        // Look up the owner of every visible chunk.
        int baseX = pcx - n / 2, baseZ = pcz - n / 2;
        // Each cell holds an index into mapNations, plus 10000 on a nation's core chunk. -2 means
        // an FTB Chunks claim, and any other value shows as wilderness.
        int[] cells = new int[n * n];
        for (int z = 0; z < n; z++)
            for (int xx = 0; xx < n; xx++)
                cells[z * n + xx] = own.at(baseX + xx, baseZ + z);
        ListTag nations2 = data.getList("mapNations", 10);
        int mine = -1;
        // The last nation flagged "mine" wins; -1 when none is.
        for (int i = 0; i < nations2.size(); i++) if (nations2.getCompound(i).getBoolean("mine")) mine = i;
        // y is reassigned above, so the lambdas below need these unchanging copies.
        int n0 = n, px0 = pxSize, x0 = x, y0 = y, cs0 = cs2;
        mapCell = cs0; mapX0 = x0; mapY0 = y0; mapSize = n0; mapPxW = px0;
        // lastCells is this frame's array itself. A new array is made every frame, so later frames
        // don't change it.
        lastBaseX = baseX; lastBaseZ = baseZ; lastSize = n0; lastCells = cells;
        // Map frame, then clip drawing to the map.
        Draw.clippedPanel(g, x0 - 3, y0 - 3, px0 + 6, px0 + 6, 3, 1f);
        // Clips the partial last row and column left by rounding n up.
        scissor(g, x0, y0, x0 + px0, y0 + px0);
        // Tiles first, then the markers on top.
        String hover = null;
        MapTiles.draw(g, x0, y0, cs0, n0, baseX, baseZ, own, tick);
        // Chunk under the cursor.
        int hcx = -1, hcz = -1;
        if (mxv >= x0 && mxv < x0 + px0 && myv >= y0 && myv < y0 + px0) {
            // The mouse is below x0 + px0 and n is rounded up, so hcx and hcz always stay under
            // n0. That keeps the cells lookup below in range.
            hcx = (mxv - x0) / cs0; hcz = (myv - y0) / cs0;
        }
        for (int z = 0; z < n0; z++) {
            for (int xx = 0; xx < n0; xx++) {
                int raw = cells[z * n0 + xx];
                boolean center = raw >= 10000;
                int o = center ? raw - 10000 : raw;
                int bx = x0 + xx * cs0, by = y0 + z * cs0;
                // Star on a nation's core chunk.
                if (center) Draw.star(g, bx + cs0 / 2f, by + cs0 / 2f, 2.6f, 0xFFCE6E, 1f);
                int cx2 = baseX + xx, cz2 = baseZ + z;
                // Selected chunk.
                if (cx2 == selX && cz2 == selZ)
                    Draw.outline(g, bx - 1, by - 1, cs0 + 1, cs0 + 1, 1, Draw.argb(255, 0xFFCE6E));
                // Chunk picked for a buy offer.
                if (buyPick.contains(ChunkPos.asLong(cx2, cz2))) {
                    Draw.outline(g, bx, by, cs0 - 1, cs0 - 1, 1, Draw.argb(255, 0xFFE070));
                    g.fill(bx + cs0 / 2 - 1, by + cs0 / 2 - 1, bx + cs0 / 2 + 1, by + cs0 / 2 + 1, Draw.argb(255, 0xFFE070));
                }
                // Chunk picked in claim mode.
                if (claimPick.contains(ChunkPos.asLong(cx2, cz2))) {
                    g.fill(bx, by, bx + cs0, by + cs0, Draw.argb(128, 0xFFE070));
                    // Outlined only from 5 px up; on smaller cells the outline would leave little
                    // of the fill.
                    if (cs0 >= 5) Draw.outline(g, bx, by, cs0, cs0, 1, Draw.argb(255, 0xFFE070));
                }
                // Hovered chunk.
                if (xx == hcx && z == hcz)
                    Draw.outline(g, bx - 1, by - 1, cs0 + 1, cs0 + 1, 1, Draw.argb(160, 0xE6ECF5));
            }
        }
        // Box being dragged in claim mode. Gold to pick, red to unpick.
        if (boxing) {
            // The box is kept in chunk coordinates, turned into grid columns here and clamped. A
            // box partly off the map draws only its visible part.
            int ax = Math.min(boxAi, boxBi) - baseX, ax2 = Math.max(boxAi, boxBi) - baseX;
            int az = Math.min(boxAj, boxBj) - baseZ, az2 = Math.max(boxAj, boxBj) - baseZ;
            int x1 = Math.max(0, ax), z1 = Math.max(0, az);
            int x2 = Math.min(n0 - 1, ax2), z2 = Math.min(n0 - 1, az2);
            if (x2 >= x1 && z2 >= z1) {
                int bc = boxRemove ? 0xFF6060 : 0xFFE070;
                g.fill(x0 + x1 * cs0, y0 + z1 * cs0, x0 + (x2 + 1) * cs0, y0 + (z2 + 1) * cs0, Draw.argb(64, bc));
                Draw.outline(g, x0 + x1 * cs0, y0 + z1 * cs0, (x2 - x1 + 1) * cs0, (z2 - z1 + 1) * cs0, 1, Draw.argb(255, bc));
            }
        }
        // Captured chunks: darkened, with a diagonal cross in the captor's colour.
        String capWho = null;
        for (Tag t : data.getList("capturedCells", 10)) {
            CompoundTag c = (CompoundTag) t;
            int ax = c.getInt("x") - baseX, az = c.getInt("z") - baseZ;
            // Captured chunks outside the grid are skipped.
            if (ax < 0 || az < 0 || ax >= n0 || az >= n0) continue;
            int cx3 = x0 + ax * cs0, cy3 = y0 + az * cs0;
            int col = c.getInt("color");
            g.fill(cx3, cy3, cx3 + cs0, cy3 + cs0, Draw.argb(80, 0));
            int ember = Draw.argb(240, col);
            for (int s = 0; s < cs0; s++) {
                // diagonal both ways (corner to corner) for a clear X
                g.fill(cx3 + s, cy3 + s, cx3 + s + 1, cy3 + s + 1, ember);
                g.fill(cx3 + cs0 - 1 - s, cy3 + s, cx3 + cs0 - s, cy3 + s + 1, ember);
            }
            Draw.outline(g, cx3, cy3, cs0, cs0, 1, ember);
            // If several captured entries match the hovered chunk, the last one names the captor.
            if (ax == hcx && az == hcz) capWho = c.getString("by");
        }
        // Hover text for the chunk under the cursor.
        if (hcx >= 0 && hcz >= 0) {
            int a = cells[hcz * n0 + hcx];
            int o = a >= 10000 ? a - 10000 : a;
            String who = o >= 0 && o < nations2.size() ? nations2.getCompound(o).getString("name")
                    : o == -2 ? "Claimed (FTB)" : "Wilderness";
            hover = "Chunk " + (baseX + hcx) + ", " + (baseZ + hcz) + " · " + who
                    + (capWho != null ? " · captured by " + capWho : "");
        }
        // Clipping ends here, so the controls under the map draw.
        g.disableScissor();

        // Click a chunk on the map to see who owns it and what to do.
        if (n0 > 1) hit(x0, y0, px0, px0, () -> {
            // mxv and myv are read when the click runs, not when this frame drew, so the bounds
            // are checked again.
            int c2 = (mxv - x0) / cs0, rr = (myv - y0) / cs0;
            if (c2 >= 0 && rr >= 0 && c2 < n0 && rr < n0) {
                selX = baseX + c2; selZ = baseZ + rr;
            }
        });
        // Your position.
        int px2 = data.getInt("playerChunkX") - baseX, pz2 = data.getInt("playerChunkZ") - baseZ;
        if (px2 >= 0 && pz2 >= 0 && px2 < n0 && pz2 < n0) {
            int mxp = x0 + px2 * cs0 + cs0 / 2, myp = y0 + pz2 * cs0 + cs0 / 2;
            int pc2 = Draw.argb(255, 0xFFFFFF);
            g.fill(mxp - 1, myp - 1, mxp + 2, myp + 2, pc2);
        }
        small(g, "N ↑", x0, y0 + px0 + 3, Draw.argb(160, 0x8C9BB4));
        if (hover != null) small(g, hover, x0 + 26, y0 + px0 + 3, Draw.argb(230, 0xE6ECF5));
        // Zoom and map controls under the map.
        int by0 = y0 + px0 + 15;
        // Zoom steps by about 1.3x but always by at least one pixel, clamped to 3..24. 10 goes to
        // 7 here and to 13 with "+"; 3 goes to 4 with "+".
        button(g, "-", x0, by0, 16, 14, true, () -> viewCell = Math.max(3, Math.min(viewCell - 1, (int) (viewCell / 1.3))));
        button(g, "+", x0 + 19, by0, 16, 14, true, () -> viewCell = Math.min(24, Math.max(viewCell + 1, (int) Math.ceil(viewCell * 1.3))));
        int bx = x0 + 38;
        // Shown only once the view has moved off the player. Pressing it also sends map_reset.
        if (viewCx != data.getInt("playerChunkX") || viewCz != data.getInt("playerChunkZ")) {
            button(g, "Center on me", bx, by0, 70, 14, true, () -> {
                viewCx = data.getInt("playerChunkX"); viewCz = data.getInt("playerChunkZ");
                ClientSetup.send("map_reset", "", "");
            });
            bx += 74;
        }
        // Claim mode toggle for members who can manage land.
        if (has() && manage()) {
            button(g, claimMode ? "Claim mode: ON" : "Claim mode", bx, by0, 78, 14, true, () -> {
                // Toggling cancels any drag, and leaving claim mode drops the picks.
                claimMode = !claimMode; boxing = false; if (!claimMode) claimPick.clear();
            });
            bx += 82;
        }
        small(g, claimMode ? "Drag a box to pick chunks (drag over picks to unpick)"
                : "Scroll to zoom, drag to pan", bx, by0 + 3, Draw.argb(150, 0x8C9BB4));

        // Side panel right of the map.
        int sx = x0 + px0 + 12, sy = y, sw = pw - 14 - (x0 + px0 + 12 - px);
        // Returning here also skips the buy offer and the legend below.
        if (!data.getBoolean("mapAllowed")) {
            paraSmall(g, "Nations can only claim land in the Overworld.", sx, sy, sw,
                    Draw.argb(230, 0xFF6B6B));
            return;
        }
        if (has()) {
            text(g, data.getInt("chunks") + " / " + data.getInt("cap") + " chunks", sx, sy, 0xE6ECF5);
            sy += 12;
            small(g, "Next chunk: " + data.getString("nextPrice"), sx, sy, Draw.argb(220, 0xFFCE6E)); sy += 10;
            small(g, "Treasury: " + data.getString("treasury"), sx, sy, Draw.argb(200, 0x8C9BB4)); sy += 10;
            small(g, "Upkeep: " + data.getString("upkeep") + " a day", sx, sy, Draw.argb(200, 0x8C9BB4)); sy += 16;
        }
        // CLAIM MODE · pick wilderness chunks by dragging, cost shows live.
        if (claimMode && has() && manage()) {
            int picked = claimPick.size();
            text(g, "Claim mode", sx, sy, 0xFFCE6E);
            sy += 12;
            if (picked == 0) {
                paraSmall(g, "Drag a box over wilderness to pick chunks. Only chunks that connect to your land get bought.",
                        sx, sy, sw, Draw.argb(200, 0x8C9BB4));
                sy += 50;
            } else {
                int bought = data.getInt("bought");
                double base = data.getDouble("basePrice"), growth = data.getDouble("priceGrowth");
                // Each further chunk costs more than the last.
                long cost = 0;
                // Chunk i is priced at base * (1 + (bought + i) * growth), rounded one by one.
                // With base 100, growth 0.1, bought 5 and 2 picks: 150 + 160 = 310. It assumes
                // every pick gets bought.
                for (int i = 0; i < picked; i++) cost += Math.round(base * (1.0 + (bought + i) * growth));
                // A treasury below the estimate turns the treasury line red.
                long treas = data.getLong("treasuryRaw");
                small(g, picked + " chunk" + (picked == 1 ? "" : "s") + " picked", sx, sy, Draw.argb(240, 0xFFE070)); sy += 11;
                small(g, "Cost: " + TensuraNations.money.format(cost), sx, sy, Draw.argb(220, 0xFFCE6E)); sy += 10;
                small(g, "Treasury: " + data.getString("treasury"), sx, sy,
                        Draw.argb(treas >= cost ? 200 : 255, treas >= cost ? 0x8C9BB4 : 0xFF6B6B)); sy += 10;
                small(g, "Limit: " + data.getInt("chunks") + " / " + data.getInt("cap") + " chunks", sx, sy, Draw.argb(200, 0x8C9BB4));
                sy += 14;
                StringBuilder sb = new StringBuilder();
                // Sent as "x,z;x,z" in pick order. LinkedHashSet keeps insertion order.
                for (long key : claimPick) {
                    if (sb.length() > 0) sb.append(';');
                    sb.append(ChunkPos.getX(key)).append(',').append(ChunkPos.getZ(key));
                }
                // Built before the lambda, so the click sends the picks as drawn this frame.
                String claimList = sb.toString();
                button(g, "Claim " + picked, sx, sy, Math.min(sw, 80), 16, true, () -> {
                    ClientSetup.send("claim_many", claimList, "");
                    // Picks are cleared as soon as the request is sent, whatever the server
                    // answers.
                    claimPick.clear();
                });
                button(g, "Clear", sx + Math.min(sw, 80) + 4, sy, 40, 16, true, claimPick::clear);
                sy += 22;
            }
        } else if (selX != Integer.MIN_VALUE) {
            // The chunk you clicked. Its owner, and what your rank can do about it.
            int cx0 = selX - baseX, cz0 = selZ - baseZ;
            // -99 marks a selected chunk outside the current grid. The selection survives panning
            // away from it.
            int a = (cx0 < 0 || cz0 < 0 || cx0 >= n0 || cz0 >= n0) ? -99 : cells[cz0 * n0 + cx0];
            int o = a >= 10000 ? a - 10000 : a;
            text(g, "Chunk " + selX + ", " + selZ, sx, sy, 0xFFCE6E); sy += 12;
            int ax = selX, az = selZ;
            if (a == -99) { small(g, "Off the map. Walk closer.", sx, sy, Draw.argb(200, 0x8C9BB4)); }
            else if (o == mine && mine >= 0) {
                small(g, "Your land.", sx, sy, Draw.argb(200, 0xA8E6C0)); sy += 12;
                if (manage()) {
                    // Disabled on the core chunk (a >= 10000).
                    button(g, "Release (half back)", sx, sy, Math.min(sw, 120), 16, a < 10000,
                            () -> ask("Release chunk " + ax + ", " + az + "? You get half its price back.",
                                    () -> ClientSetup.send("unclaim", ax + "", az + "")));
                }
                sy += 22;
                // Lease it out.
                if (lead()) {
                    CompoundTag li = null;
                    for (Tag t : data.getList("market", 10)) {
                        CompoundTag c = (CompoundTag) t;
                        // The last matching listing of ours wins.
                        if (c.getBoolean("mine") && c.getInt("x") == ax && c.getInt("z") == az) li = c;
                    }
                    if (li != null) {
                        small(g, "Listed for rent: " + li.getString("perDay") + " a day, " + li.getInt("days") + " days.", sx, sy, Draw.argb(220, 0xFFCE6E)); sy += 11;
                        String lid = li.getString("id");
                        button(g, "Take off market", sx, sy, Math.min(sw, 100), 14, true, () -> ClientSetup.send("land_unlist", lid, ""));
                    } else {
                        small(g, "Rent it out (any nation can rent it):", sx, sy, Draw.argb(200, 0x8C9BB4)); sy += 11;
                        place(rentPriceBox, sx + 4, sy + 3, 56);
                        place(rentDaysBox, sx + 70, sy + 3, 22);
                        // Sends "x,z" and "price|days" straight from the two boxes.
                        button(g, "List", sx + 98, sy, 34, 14, true, () -> ClientSetup.send("land_list",
                                ax + "," + az, rentPriceBox.getValue() + "|" + rentDaysBox.getValue()));
                        sy += 16;
                        small(g, "Up to " + data.getInt("maxLeaseDays") + " days. Not the 5x5 around the core.", sx, sy, Draw.argb(160, 0x8C9BB4));
                    }
                }
            }
            else if (o >= 0) {
                small(g, "Belongs to " + nations2.getCompound(o).getString("name") + ".", sx, sy, Draw.argb(200, 0x8C9BB4)); sy += 12;
                String otherId = nations2.getCompound(o).getString("id");
                long key = ChunkPos.asLong(selX, selZ);
                // Needs lead rank and a nation with an id.
                if (lead() && !otherId.isEmpty()) {
                    boolean sel = buyPick.contains(key);
                    // At most 16 picks. Removing stays enabled even at the limit.
                    button(g, sel ? "Remove from offer" : "Add to buy offer", sx, sy, Math.min(sw, 110), 14, sel || buyPick.size() < 16, () -> {
                        // Picks from a different nation discard the current picks, so one offer
                        // only ever targets buyFrom.
                        if (!buyFrom.equals(otherId)) { buyPick.clear(); buyFrom = otherId; }
                        if (!buyPick.remove(key)) buyPick.add(key);
                    });
                    sy += 18;
                }
            }
            else if (o == -2) { small(g, "Claimed with FTB Chunks.", sx, sy, Draw.argb(200, 0x8C9BB4)); }
            else if (has()) {
                // Wilderness can only be bought next to your own land.
                boolean adjacent = mine >= 0 && (isOwner(cells, n0, cx0 + 1, cz0, mine)
                        || isOwner(cells, n0, cx0 - 1, cz0, mine) || isOwner(cells, n0, cx0, cz0 + 1, mine)
                        || isOwner(cells, n0, cx0, cz0 - 1, mine));
                // Adjacency counts only the four edge neighbours, not diagonals, and only within
                // the visible grid. It just enables the button.
                small(g, adjacent ? "Wilderness next to your land." : "Wilderness. Only chunks touching your land can be bought.", sx, sy, Draw.argb(200, 0x8C9BB4)); sy += 12;
                if (manage()) {
                    button(g, "Buy for " + data.getString("nextPrice"), sx, sy, Math.min(sw, 120), 16, adjacent,
                            () -> ClientSetup.send("claim", ax + "", az + ""));
                }
            } else { small(g, "Wilderness.", sx, sy, Draw.argb(200, 0x8C9BB4)); }
        } else {
            paraSmall(g, "Click a chunk on the map to see who owns it, buy it or release it.", sx, sy, sw, Draw.argb(200, 0x8C9BB4));
        }

        if (!buyPick.isEmpty() && lead()) {
            // Buy offer for the picked chunks.
            int oy = py + ph - 90;
            // Falls back to "them" when buyFrom is not in the current list.
            String target = "";
            for (int i = 0; i < nations2.size(); i++) if (nations2.getCompound(i).getString("id").equals(buyFrom)) target = nations2.getCompound(i).getString("name");
            small(g, "Offer to " + (target.isEmpty() ? "them" : target) + " for " + buyPick.size() + " chunk" + (buyPick.size() == 1 ? "" : "s") + ":", sx, oy, Draw.argb(230, 0xFFE070));
            place(buyPriceBox, sx + 4, oy + 13, 64);
            StringBuilder sb = new StringBuilder();
            for (long key : buyPick) { if (sb.length() > 0) sb.append(';'); sb.append(ChunkPos.getX(key)).append(',').append(ChunkPos.getZ(key)); }
            String offerList = sb.toString();
            String from = buyFrom;
            // Payload is the nation id, then "price|x,z;x,z" with the price box text as typed.
            button(g, "Send", sx + 74, oy + 10, 36, 14, true, () -> { ClientSetup.send("land_offer", from, buyPriceBox.getValue() + "|" + offerList); buyPick.clear(); });
            button(g, "Clear", sx + 114, oy + 10, 36, 14, true, buyPick::clear);
        }
        int lh = py + ph - 44;
        // Uses our nation's colour, or a default when we have none.
        legend(g, sx, lh, mine >= 0 ? nations2.getCompound(mine).getInt("color") : 0x5CC8FF, "Your land");
        legend(g, sx, lh + 10, 0x1A2C4C, "Wilderness");
    }

}
