/*
 * Draws and drives the client-side nation menu: a full-screen custom UI that reads every value it
 * shows from the static synced tag `data` and turns clicks and typed text into action strings
 * passed to ClientSetup.send. Each frame, render clears the click-target list `hits` and the list
 * of shown edit boxes, then the active tab's page method draws itself in virtual coordinates and
 * registers clickable rectangles through hit/button and text boxes through place. The mouse
 * handlers divide window coordinates by uiScale and test the result against the targets gathered
 * in the last drawn frame, from last added to first, so overlays drawn later take the click.
 * Per-tab scroll offsets live in `scroll` and are clamped by scrollFor while drawing. Confirm
 * questions, info cards, pickers and the claim-box drag are extra state layered over the tab
 * switch, and the next draw reflects any change to them.
 */
package com.evsalia.tensuranations.client;
import com.evsalia.tensuranations.TensuraNations;
import com.evsalia.tensuranations.net.NationNet;
import com.evsalia.tensuranations.server.PactService;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The nation menu: a custom-drawn screen whose whole state is the server-synced {@link #data}.
 * Actions are sent to the server through {@link NationNet}.
 */
public final class NationScreen extends Screen {
    /**
     * Pages in rail order. The ordinal also indexes the per-tab `scroll` array, which is sized
     * from values(), so adding or reordering constants keeps the two in step. ADMIN is only put on
     * the rail while data's "op" flag is set.
     */
    enum Tab { OVERVIEW("Overview"), MEMBERS("Members"), CITIZENS("Citizens"), PARTY("Party"),
        JOBS("Jobs"), LAND("Land"), TREASURY("Treasury"), NATIONS("Nations"),
        SEASON("Season"), TITLES("Titles"), SETTINGS("Settings"), GUIDE("Guide"), ADMIN("Admin");
        final String label; Tab(String label) { this.label = label; }
    }

    /**
     * A clickable rectangle in virtual coordinates, rebuilt every frame. mouseClicked scans these
     * from the last added to the first, so a target registered later, such as a card drawn over
     * the page, takes the click before one drawn beneath it.
     */
    private record Hit(int x, int y, int w, int h, Runnable run) {}

    /**
     * A transient message from a sync; `at` is the local millisecond time it arrived, from which
     * render fades it in over 200 ms, holds it, fades it out over its last 600 ms and drops it
     * after 5000 ms.
     */
    private record Toast(String text, boolean error, long at) {}

    /** Latest state synced from the server. */
    public static CompoundTag data = new CompoundTag();

    /**
     * Matches the 0.75 factor that small, paraSmall and the width sums around them apply directly,
     * so a change of text scale must be made in those places as well.
     */
    static final float SMALL = 0.75F;
    /**
     * RGB colours offered as clickable swatches on the Settings page. A click sends the swatch as
     * a "#RRGGBB" string, and the swatch equal to the nation's current colour gets a white
     * outline.
     */
    static final int[] SWATCHES = {6281471, 16764526, 8188540, 16739179, 12880895,
            16751164, 5219327, 15757000, 3989685, 15133941};
    /**
     * Static, so the next NationScreen instance reopens on the tab shown when the last one closed;
     * removed() writes it back.
     */
    private static Tab lastTab = Tab.OVERVIEW;
    /**
     * Start time of every entry animation in render: the backdrop fade, the underline, and the
     * staggered slide of the tab rail are all eased from here.
     */
    private final long openedAt = Util.getMillis();
    /**
     * Reset by switchTab, so the page body replays its 300 ms slide-in from the right each time
     * the tab changes.
     */
    private long tabChangedAt = openedAt;
    /**
     * Starts on the remembered tab; renderScaled falls back to OVERVIEW when this is ADMIN but the
     * op flag is gone.
     */
    private Tab tab = lastTab;

    // --- virtual layout (mouse divided by uiScale) ---
    private float uiScale = 1f;
    // Panel bounds and the mouse position of the current frame.
    private int vw, vh, tabsX, tabsY, tabsW, tabH, px, py, pw, ph, mxv, myv;
    /**
     * Filled by hit and button while drawing and cleared at the start of the next render, so a
     * click acts on what was drawn last. Cards and the confirm question clear it mid-frame so
     * nothing under them stays clickable.
     */
    private final List<Hit> hits = new ArrayList<>();   // click targets
    /**
     * Boxes placed this frame. Only these are framed and drawn by renderScaled, and only these can
     * take focus in mouseClicked, so a box on another page ignores clicks at its stale position.
     */
    private final List<EditBox> shownBoxes = new ArrayList<>();

    // --- shared widgets ---
    private EditBox amountBox, inviteBox, renameBox, colorBox, taxBox, citizenBox, gateBox, adminSkillBox, adminCmdBox,
            buyPriceBox, rentPriceBox, rentDaysBox, counterBox, tagBox, adminTitleBox;
    /**
     * Id of the citizen whose name was last loaded into citizenBox. infoCard reloads the box only
     * when the shown citizen differs, so typed text isn't overwritten every frame, and pressing
     * the submit key sends the rename for this id.
     */
    private String citizenBoxFor;
    // The citizen whose job is being picked, or null.
    private String jobPickFor;
    /**
     * One offset per tab, indexed by Tab ordinal. Wheel input adds to it without bounds, and
     * scrollFor clamps it to the page's overflow on the next draw, so an out-of-range value lasts
     * at most one frame.
     */
    private final float[] scroll = new float[Tab.values().length];
    /**
     * Matched by name, not id; members() clears it when no member of that name remains after a
     * sync.
     */
    private String selectedMember;
    /**
     * Selected chunk, MIN_VALUE when none; selZ means something only while selX is not MIN_VALUE.
     */
    private int selX = Integer.MIN_VALUE;
    /**
     * Read only while selX is not MIN_VALUE; the map and side panel compare both against chunk
     * coordinates.
     */
    private int selZ;
    /**
     * One of "name", "land", "level" or "ep"; nations() treats any other value as the ep ordering.
     */
    private String nationSort = "ep";
    /** Citizens tab sub-view: roster, homes, refugees, memorial, or home picking for one citizen. */
    private String citizenView = "roster";
    /**
     * Citizen id the homes view is choosing a home for, set by the roster's Home button together
     * with pickName; homesView leaves pick mode when this id is no longer in the roster.
     */
    private String pickFor;
    /**
     * Display name used in the pick view's heading and bed labels; it is not refreshed if the
     * citizen is renamed while picking.
     */
    private String pickName;
    /** The roster entry open in the details window, or null. */
    private String infoId;
    /**
     * Nation whose info card is open. The card only draws once data's "nationInfo" carries this
     * same id, so it stays hidden until the matching reply arrives; Escape and Close clear it and
     * send nation_info_close.
     */
    private String nationInfoId;
    // A pending Yes/No question and what Yes does.
    private String confirmText;
    /**
     * What Yes runs. confirm() clears this and confirmText before running it, and Cancel or Escape
     * drop it without running.
     */
    private Runnable confirmYes;
    /**
     * At most three entries after a sync; render also removes each one once it is older than 5000
     * ms.
     */
    private final List<Toast> toasts = new ArrayList<>();
    /** Admin tab: which nation is selected. */
    private int adminNation;
    /** Admin tab sub-view: "nations" or "players". */
    private String adminView = "nations";
    // player selected in admin view
    private String adminSel;
    /**
     * Pixel scroll of the admin player list, kept apart from `scroll` because the list and the
     * detail pane on the same tab scroll independently; adminPlayers clamps it each frame.
     */
    private int adminListScroll;
    /**
     * Pixel scroll of the admin detail pane, bounded by the content height measured on the
     * previous draw.
     */
    private int adminDetScroll;
    /**
     * Height of the detail pane's content at the end of the last draw, measured from the pane's
     * unscrolled top; used to clamp adminDetScroll in adminPlayers and mouseScrolled.
     */
    private int adminDetH;
    // pact: blessing/blessing/curse indices into PactService
    private int pB1;
    /**
     * pB1, this and pCu are stepped by one per click without bounds and wrapped with floorMod
     * against the current list sizes each time the admin detail is drawn, so stepping past either
     * end cycles round.
     */
    private int pB2;
    private int pCu;
    // pact tier index
    private int pTier = 1;
    /**
     * Recomputed on each admin players draw from whether the pointer is over the detail pane;
     * mouseScrolled reads it to scroll the pane instead of the list.
     */
    private boolean hoverDetail;
    private static final String[] PACT_TIERS = {"Humble", "Fair", "Grand", "Legendary"};
    /**
     * Packed block position of the station whose Add was pressed, or 0 for none. jobs() shows the
     * picker only while this is set and the player is at a lectern, and resets it to 0 otherwise.
     */
    private long jobAddFor;
    /** Citizen being revived and its name, while the offering picker is open. */
    private String reviveFor;
    /**
     * Name shown in the offering picker heading and its confirm text, set together with reviveFor
     * by the memorial's Revive button.
     */
    private String reviveName;
    /**
     * "map" or "deals"; the mouse handlers only pan, zoom or box-select while it is "map".
     */
    private String landView = "map";
    // Buy-offer selection and the nation it is aimed at.
    private final LinkedHashSet<Long> buyPick = new LinkedHashSet<>();
    /**
     * Id of the nation the buy offer targets; compared with each picked chunk's owner to decide
     * whether the set must be restarted.
     */
    private String buyFrom = "";
    // Land map: pixels per chunk at the current zoom.
    private int mapCell = 10;
    // grid origin, side in chunks and in pixels
    private int mapX0;
    /**
     * mapCell, mapX0 and the fields below are copies of the geometry land() last drew, so the
     * mouse handlers turn a pointer position into a chunk using exactly what the player saw.
     */
    private int mapY0;
    /**
     * Chunks per side of the drawn grid; each map input handler requires it above 1, which keeps
     * input off until the map has been drawn at least once.
     */
    private int mapSize;
    /**
     * Pixel side of the square map; the hit tests use it for both width and height.
     */
    private int mapPxW;
    /**
     * Pan distance in virtual pixels not yet turned into whole chunks. mouseDragged keeps the
     * remainder between events so that a slow drag of a few pixels at a time still adds up to a
     * move.
     */
    private double dragAccumX;
    private double dragAccumZ;
    // The map view: free panning and zoom.
    private boolean viewInit;
    // chunk at the centre of the map
    private int viewCx;
    /**
     * viewCx/viewCz are the chunk at the map's centre, seeded from the player's chunk on first
     * draw; viewCell below is the zoom in pixels per chunk, clamped to 3..24 in land() before use.
     */
    private int viewCz;
    // pixels per chunk
    private int viewCell = 10;
    // Ownership lookup, rebuilt only when the nation list changes.
    private MapTiles.Own own = new MapTiles.Own();
    /**
     * The ListTag the ownership lookup was last built from, and a deep copy of it. land() rebuilds
     * only when a different list object arrives and its content differs from the copy, so an
     * unchanged resync doesn't rebuild the lookup.
     */
    private ListTag ownSrc;
    private ListTag ownSrcCopy;
    // Land claim mode: drag boxes over the map to pick chunks to claim.
    private boolean claimMode;
    /**
     * Packed chunk keys chosen in claim mode, capped at 600 by mouseReleased; cleared when claim
     * mode is turned off, when Claim is sent, or by Clear.
     */
    private final LinkedHashSet<Long> claimPick = new LinkedHashSet<>();
    // currently dragging a selection box
    private boolean boxing;
    // the box removes instead of adds
    private boolean boxRemove;
    /**
     * boxAi/boxAj is the press corner and boxBi/boxBj follows the drag, both in absolute chunk
     * coordinates. boxRemove is decided at press time from whether the first chunk was already
     * picked, and the whole box then removes or adds.
     */
    private int boxAi;
    private int boxAj;
    private int boxBi;
    private int boxBj;
    // map of the last frame
    private int lastBaseX;
    /**
     * lastBaseX/lastBaseZ, lastSize and lastCells hold the top-left chunk, side length and owner
     * codes of the map as last drawn; mouseReleased only adds chunks whose code is -1, the value
     * land() labels wilderness.
     */
    private int lastBaseZ;
    private int lastSize;
    private int[] lastCells = new int[0];
    /**
     * "now" or "hall"; forced to "now" when the season is single.
     */
    private String seasonView = "now";
    /**
     * Last "left" value seen for the season and the local time it changed. The countdown subtracts
     * local time elapsed since then, so it keeps ticking between syncs and restarts from each new
     * value.
     */
    private long seasonLeftSeen = -1L;
    private long seasonLeftAt;
    /**
     * "guide" or "circles"; selects the section reader or the circle blueprints page.
     */
    private String guideView = "guide";
    // The blueprint page: which pattern is laid out, and whether the grid shows every layer at once
    // or one layer alone.
    private String blueprint = "revival";
    /**
     * -1 shows every layer stacked; 0 and up show that one layer alone. Switching blueprint resets
     * it to -1.
     */
    private int blueprintLayer = -1;
    /**
     * Index into the guide's sections, clamped into range each time the guide draws, so a shorter
     * section list can't leave it out of bounds.
     */
    private int guideSection;
    /**
     * Pixel scroll of the guide's section list, separate from the page scroll that moves the
     * section text.
     */
    private int guideListScroll;
    /**
     * Recomputed while drawing the guide and the admin player list; mouseScrolled reads it to
     * scroll the side list rather than the page.
     */
    private boolean hoverList;
    // Gathered while drawing and tipped afterwards, so it sits above everything else on the page.
    private String hoverName;

    /**
     * List.of rejects null elements, so this may only be called once init has created every box;
     * switchTab, mouseClicked and focused all go through it.
     */
    private List<EditBox> boxes() {
        return List.of(amountBox, inviteBox, renameBox, colorBox, taxBox, citizenBox, gateBox,
                adminSkillBox, adminCmdBox, buyPriceBox, rentPriceBox, rentDaysBox, counterBox, tagBox, adminTitleBox);
    }

    /**
     * Keeps the game running while the menu is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * The title component is fixed; what the player sees as a title is drawn by renderScaled from
     * data.
     */
    public NationScreen() { super(Component.literal("Nation")); }

    /**
     * Runs when the screen opens and again on every resize. It tells the server the menu is open,
     * recomputes the virtual layout from the window size, and rebuilds every box while carrying
     * over its typed text.
     */
    @Override
    protected void init() {
        // Paired with the MenuState(false) sent in removed().
        PacketDistributor.sendToServer(new NationNet.MenuState(true));
        // Scales so a 560 by 340 virtual window fills 94% of the real window on its tighter axis,
        // clamped to 0.6..3. Example: a 1280 by 720 window gives fw about 2.15 and fh about 1.99,
        // so uiScale is about 1.99 and the virtual size is 643 by 361.
        float fw = width * 0.94f / 560f, fh = height * 0.94f / 340f;
        uiScale = Mth.clamp(Math.min(fw, fh), 0.6f, 3.0f);
        vw = (int) (width / uiScale); vh = (int) (height / uiScale);
        // The UI is at most 560 virtual pixels wide, keeps 12 free at each side, and is centred.
        // Continuing the example: ww is 560, wx is 41, the rail takes 100 pixels and the page
        // starts at px 149 with pw 452 and ph 305.
        int ww = Math.min(vw - 24, 560), wx = (vw - ww) / 2;
        tabsW = 100; tabsX = wx; tabsY = 44; tabH = 20;
        px = wx + tabsW + 8; py = 38; pw = ww - tabsW - 8; ph = vh - py - 18;

        // box() copies the old box's text into the new one, so a resize keeps what was typed; the
        // third argument is each box's maximum length.
        amountBox = box(amountBox, "50s", 24);
        inviteBox = box(inviteBox, "Player name", 16);
        renameBox = box(renameBox, "New name", 32);
        colorBox = box(colorBox, "#5FD8FF or gold", 16);
        taxBox = box(taxBox, "5s", 24);
        citizenBox = box(citizenBox, "New name", 32);
        gateBox = box(gateBox, "Nation name", 32);
        adminSkillBox = box(adminSkillBox, "tensura:skill_id", 80);
        adminCmdBox = box(adminCmdBox, "give {player} diamond 1", 200);
        buyPriceBox = box(buyPriceBox, "price, e.g. 5g", 24);
        rentPriceBox = box(rentPriceBox, "per day", 24);
        rentDaysBox = box(rentDaysBox, "days", 3);
        counterBox = box(counterBox, "new price", 24);
        tagBox = box(tagBox, "TAG", 4);
        adminTitleBox = box(adminTitleBox, "&6Title", 20);
    }

    /**
     * Creates an unbordered box at a placeholder position and width; place() moves and sizes it
     * every frame before it is drawn.
     */
    private EditBox box(EditBox old, String hint, int max) {
        EditBox b = new EditBox(font, 0, 0, 80, 12, Component.literal(hint));
        b.setMaxLength(max); b.setBordered(false); b.setTextColor(-1643275);
        b.setHint(Component.literal(hint).withStyle(s -> s.withColor(5925508)));
        // Keeps the previous box's text across init; on first open old is null and the box starts
        // empty.
        if (old != null) b.setValue(old.getValue());
        return b;
    }

    /**
     * Runs when the screen closes: tells the server the menu closed, calls Terrain.save, and
     * remembers the tab for the next open.
     */
    @Override
    public void removed() {
        PacketDistributor.sendToServer(new NationNet.MenuState(false));
        Terrain.save();
        lastTab = tab;
    }

    /**
     * Opens a tab by its enum name. Example: "CITIZENS:refugees" sets citizenView to refugees,
     * resets the Citizens scroll and opens Citizens; "LAND:deals" only opens Land because other
     * prefixes drop the suffix; an unknown name leaves the tab as it is.
     */
    void openTab(String tabName) {
        // "CITIZENS:<view>" opens a specific citizen sub-view; any other suffix after ':' is dropped.
        int colon = tabName.indexOf(':');
        // A colon at index 0 isn't treated as a separator, so such a name matches no tab.
        if (colon > 0) {
            if (tabName.startsWith("CITIZENS")) { citizenView = tabName.substring(colon + 1); scroll[Tab.CITIZENS.ordinal()] = 0; }
            tabName = tabName.substring(0, colon);
        }
        // switchTab ignores the tab already shown, so reopening the current tab keeps its
        // animation and box focus.
        for (Tab t : Tab.values()) if (t.name().equals(tabName)) switchTab(t);
    }

    /**
     * Turns the sync's "messages" list into toasts stamped with the local arrival time, keeping
     * only the newest three by dropping from the front; it doesn't touch `data`.
     */
    void onSync(CompoundTag tag) {
        long now = Util.getMillis();
        for (Tag t : tag.getList("messages", Tag.TAG_COMPOUND)) {
            CompoundTag m = (CompoundTag) t;
            toasts.add(new Toast(m.getString("text"), m.getBoolean("error"), now));
        }
        while (toasts.size() > 3) toasts.remove(0);
    }

    // ------- state helpers -------
    boolean has() { return data.getBoolean("has"); }
    /**
     * Empty when the key is missing, so every rank test below is false for a player without a
     * nation.
     */
    String power() { return data.getString("power"); }
    /**
     * True for RULER and CO_RULER only; these gate rank changes, kicks, banishment, land deals and
     * settings.
     */
    boolean lead() { return power().equals("RULER") || power().equals("CO_RULER"); }
    /**
     * Widens lead() with STEWARD and GENERAL; WARLORD and CITIZEN get neither.
     */
    boolean manage() { return lead() || power().equals("STEWARD") || power().equals("GENERAL"); }
    boolean ruler() { return power().equals("RULER"); }
    /** No nation, or viewing the home nation. */
    boolean home() { return !has() || data.getBoolean("home"); }
    /** Land and Settings are locked while viewing a nation other than home. */
    boolean locked(Tab t) { return has() && !home() && (t == Tab.LAND || t == Tab.SETTINGS); }
    /**
     * Unknown ranks, CITIZEN included, fall to the default colour, as rankTitle below falls to
     * "Citizen".
     */
    static int rankColor(String power) { return switch (power) { case "RULER" -> 16764526; case "CO_RULER" -> 16773242; case "GENERAL" -> 16739179; case "STEWARD" -> 10477823; case "WARLORD" -> -5627358; default -> 15133941; }; }
    static String rankTitle(String p) { return switch (p) { case "RULER" -> "Ruler"; case "CO_RULER" -> "Co-Ruler"; case "GENERAL" -> "General"; case "STEWARD" -> "Steward"; case "WARLORD" -> "Warlord"; default -> "Citizen"; }; }
    /**
     * Truncates toward zero and groups thousands with the default locale's separator: 1234567.9
     * prints as 1,234,567 in an English locale.
     */
    static String ep(double v) { return String.format("%,d", (long) v); }

    // ------- rendering -------
    @Override public void renderBackground(GuiGraphics g, int vx, int vy, float pt) { /* starfield drawn in render */ }

    /**
     * Draws the backdrop in real window pixels, then the rest inside a pose scaled by uiScale so
     * every page method works in virtual coordinates.
     */
    @Override
    public void render(GuiGraphics g, int vx, int vy, float pt) {
        long now = Util.getMillis();
        // Entry fade eased over 450 ms from openedAt; it drives the backdrop, the starfield and
        // the title's alpha.
        float ent = Draw.easeOut((now - openedAt) / 450f);
        g.fillGradient(0, 0, width, height, Draw.argb((int) (224 * ent), 330262), Draw.argb((int) (240 * ent), 726576));
        Draw.starfield(g, 0, 0, width, height, 110, now, ent);
        // Pointer in virtual coordinates, read by over() for hover states during this frame.
        mxv = (int) (vx / uiScale); myv = (int) (vy / uiScale);
        // Cleared before drawing so only targets and boxes from this frame exist; they stay filled
        // after render for the input handlers.
        hits.clear(); shownBoxes.clear();
        // All chrome draws in virtual coordinates, scaled by uiScale.
        g.pose().pushPose(); g.pose().scale(uiScale, uiScale, 1f);
        // The finally keeps the pose stack balanced even if a page throws.
        try { renderScaled(g, now, ent, pt); } finally { g.pose().popPose(); }
    }

    /**
     * Draws the title, tab rail, page, shown boxes, toasts, overlay cards and footer, in that
     * order: hit targets added later win clicks, and the cards clear everything added before them.
     */
    private void renderScaled(GuiGraphics g, long now, float ent, float pt) {
        String title = has() ? "\u2726 " + data.getString("name") + " \u2726" : "\u2726 Nations \u2726";
        g.pose().pushPose(); g.pose().translate(vw / 2f, 11, 0); g.pose().scale(1.5f, 1.5f, 1f);
        g.drawCenteredString(font, title, 0, 0, Draw.argb((int) (255 * ent), has() ? data.getInt("color") : 16764526));
        g.pose().popPose();
        // The underline under the title starts growing 120 ms after opening and spans at most 300
        // virtual pixels.
        int lineW = (int) (Math.min(300, vw - 40) * Draw.easeOut((now - openedAt - 120) / 450f));
        g.fill(vw / 2 - lineW / 2, 27, vw / 2 + lineW / 2, 28, Draw.argb(0x90, 16764526));

        // Tabs rail — cascading slide-in, active tab pulses
        List<Tab> visible = new ArrayList<>();
        // The Admin tab is only listed while data's op flag is set.
        for (Tab t : Tab.values()) if (t != Tab.ADMIN || data.getBoolean("op")) visible.add(t);
        // Leaves the Admin page if op was lost while it was open.
        if (tab == Tab.ADMIN && !data.getBoolean("op")) tab = Tab.OVERVIEW;
        Tab[] tabs = visible.toArray(new Tab[0]);
        for (int i = 0; i < tabs.length; i++) {
            Tab t = tabs[i];
            // Each tab's slide-in starts 45 ms after the one above it and 60 ms after opening;
            // until it finishes a tab sits up to 20 pixels left of its place.
            float te = Draw.easeOut((now - openedAt - 60 - i * 45) / 360f);
            int tx = tabsX - (int) ((1 - te) * 20), ty = tabsY + i * (tabH + 3);
            boolean active = t == tab, hov = over(tx, ty, tabsW, tabH);
            Draw.clippedPanel(g, tx, ty, tabsW, tabH, 4, te * (active ? 1f : 0.75f));
            // The active tab's outline pulses between alpha 96 and 192 on a sine of now/300, a
            // period of about 1.9 s; a hovered inactive tab gets a steady 96.
            if (active || hov) Draw.outline(g, tx, ty, tabsW, tabH, 4, Draw.argb((int) (192 * (active ? 0.75f + 0.25f * Mth.sin(now / 300f) : 0.5f) * te), active ? 16764526 : 0x5CC8FF));
            if (active) Draw.star(g, tx + 9, ty + tabH / 2f, 2.2f, 16764526, te);
            // Locked tabs are dimmed and padlocked but stay clickable; they open the locked page
            // instead of their content.
            g.drawString(font, t.label, tx + 18, ty + 6, Draw.argb((int) ((locked(t) ? 140 : 255) * te), active ? 15133941 : 9214900), false);
            if (locked(t)) lock(g, tx + tabsW - 14, ty + 6, te);
            hit(tx, ty, tabsW, tabH, () -> switchTab(t));
        }
        // Page — content slides in from the right
        float pe = Draw.easeOut((now - tabChangedAt) / 300f);
        Draw.clippedPanel(g, px, py, pw, ph, 7, pt);
        // The page body slides in up to 14 pixels from the right as the tab eases in.
        g.pose().pushPose(); g.pose().translate((1 - pe) * 14, 0, 0);
        // While a confirm question is pending no page body is drawn, so none of its buttons
        // register; the question card is drawn further down.
        if (confirmText == null && locked(tab)) lockedPage(g); else if (confirmText == null) switch (tab) {
            case OVERVIEW -> overview(g, now);
            case MEMBERS -> members(g, now);
            case CITIZENS -> citizens(g, now);
            case PARTY -> party(g, now);
            case JOBS -> jobs(g, now);
            case LAND -> land(g, now);
            case TREASURY -> treasury(g, now);
            case NATIONS -> nations(g, now);
            case SEASON -> season(g, now);
            case TITLES -> titles(g, now);
            case SETTINGS -> settings(g, now);
            case GUIDE -> guide(g, now);
            case ADMIN -> admin(g, now);
        }
        // Shown boxes are framed and drawn after the page, inside the same slide translation, so
        // they sit over the page content.
        for (EditBox b : shownBoxes) {
            Draw.clippedPanel(g, b.getX() - 4, b.getY() - 3, b.getWidth() + 8, 14, 2, 1f);
            if (b.isFocused()) Draw.outline(g, b.getX() - 4, b.getY() - 3, b.getWidth() + 8, 14, 2, Draw.argb(0xC0, 16764526));
            b.render(g, mxv, myv, pt);
        }
        g.pose().popPose();
        // Toasts — centred, stacking upward from the page's bottom (fade in, hold, fade out)
        int ty = py + ph - 16;
        // Newest toast first at the bottom, each older one 15 pixels higher; removing at index i
        // while walking downward leaves the indices still to visit unchanged.
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast t = toasts.get(i); long age = now - t.at();
            if (age > 5000) { toasts.remove(i); continue; }
            // Alpha ramps up over the first 200 ms, holds at 1, and falls over the last 600 ms: at
            // age 100 ms and at age 4700 ms it is 0.5.
            float a = age < 200 ? age / 200f : age > 4400 ? (5000 - age) / 600f : 1f;
            // Width is the text at 0.75 scale plus 16 pixels of padding, capped at the page width
            // minus 24, then centred on the page.
            int tw = Math.min(pw - 24, (int) (font.width(t.text()) * 0.75f) + 16);
            int tx = px + (pw - tw) / 2;
            Draw.clippedPanel(g, tx, ty - 2, tw, 13, 3, a);
            Draw.outline(g, tx, ty - 2, tw, 13, 3, Draw.argb((int) (0xC0 * a), t.error() ? 16739179 : 8188584));
            small(g, t.text(), tx + 8, ty + 2, Draw.argb((int) (255 * a), t.error() ? 16756912 : 12121551));
            ty -= 15;
        }
        // Card overlays float above the animated page
        if (confirmText != null) confirm(g);
        else if (infoId != null && (tab == Tab.CITIZENS || tab == Tab.PARTY)) infoCard(g);
        else if (nationInfoId != null && tab == Tab.NATIONS) nationInfoCard(g);

        // Names the bound menu key so the footer follows the player's key binding.
        String closeMsg = ClientSetup.MENU.getTranslatedKeyMessage().getString() + " or Esc to close";
        small(g, closeMsg, vw / 2 - (int) (font.width(closeMsg) * 0.75f / 2), vh - 11, Draw.argb(150, 9214900));
    }

    /**
     * Drops focus from every box so typing doesn't go into a box hidden on the new page; each
     * tab's scroll offset is kept.
     */
    private void switchTab(Tab t) {
        if (t == tab) return;
        tab = t; tabChangedAt = Util.getMillis();
        for (EditBox b : boxes()) b.setFocused(false);
    }


    // =========================================================================
    // Overview
    // =========================================================================

    private void overview(GuiGraphics graphics, long time) {
        int x = px + 14;
        int y = py + 12;
        int w = pw - 28;

        // Without a nation the page explains founding, lists invites with Join buttons, and links
        // to the guide, then returns before any nation data is read.
        if (!has()) {
            heading(graphics, "You're not in a nation yet", x, y, 0xFFCE6E);
            y += 20;
            y = para(graphics, "Craft a Nation Core (stone in the corners, diamonds on the edges, a Medium Quality Magic Crystal in the middle) and place it in the Overworld. It claims the 3x3 chunks around it and makes you the Ruler.", x, y, w, 0xE6ECF5);
            y = para(graphics, "Or join a nation: its Ruler, Co-Ruler, a General or a Steward can invite you.", x, y + 6, w, 0x8C9BB4);
            y += 10;

            // getList returns an empty list when the key is missing or holds another type, so a
            // missing "invites" key simply shows no invites.
            ListTag invites = data.getList("invites", Tag.TAG_STRING);
            if (!invites.isEmpty()) {
                text(graphics, "Invites", x, y, 0xFFCE6E);
                y += 14;
                for (Tag t : invites) {
                    String name = t.getAsString();
                    text(graphics, name, x + 4, y + 4, 0xE6ECF5);
                    // Join sends the invite's own text as the first argument.
                    button(graphics, "Join", x + 150, y, 60, 16, true,
                            () -> ClientSetup.send("join", name, ""));
                    y += 20;
                }
            }

            // Pinned 40 pixels above the page bottom, independent of how far the text above ran.
            button(graphics, "Read the guide", x, py + ph - 40, 110, 16, true,
                    () -> switchTab(Tab.GUIDE));
            return;
        }

        String rank = data.getString("rank");
        small(graphics, data.getString("level") + " · you are " + rankTitle(rank),
              x, y, Draw.argb(230, rankColor(rank)));
        y += 12;

        // The four numbers, as a row of chips — scaled to the panel's width.
        int chipW = (w - 18) / 4;
        // Four chips separated by three 6-pixel gaps: chipW is (w - 18) / 4, so with pw 452, w is
        // 424 and each chip is 101 wide.
        String[][] stats = {
                {"Treasury", data.getString("treasury")},
                {"Land", data.getInt("chunks") + " / " + data.getInt("cap") + " chunks"},
                {"Total EP", ep(data.getDouble("ep"))},
                {"Players", data.getList("members", Tag.TAG_COMPOUND).size() + " / " + data.getInt("maxPlayers")},
        };
        // Each value is clipped to its chip's width minus 10; the first and third chips get their
        // own colours.
        for (int i = 0; i < 4; i++) {
            int cx = x + i * (chipW + 6);
            Draw.clippedPanel(graphics, cx, y, chipW, 30, 3, 1f);
            small(graphics, stats[i][0], cx + 6, y + 5, Draw.argb(200, 0x8C9BB4));
            text(graphics, clipText(stats[i][1], chipW - 10), cx + 6, y + 15,
                 i == 0 ? 0xFFCE6E : i == 2 ? 0xD8A8FF : 0xE6ECF5);
        }
        y += 38;

        small(graphics, "Upkeep " + data.getString("upkeep") + " a day"
                + " · Tax " + data.getString("tax")
                + " · Core at " + data.getString("core"), x, y, Draw.argb(210, 0x8C9BB4));
        y += 10;
        // An empty "acting" string means nobody is acting for the Ruler, and the line is skipped.
        if (!data.getString("acting").isEmpty()) {
            small(graphics, data.getString("acting") + " is acting as Ruler.",
                  x, y, Draw.argb(230, 0xFFCE6E));
            y += 10;
        }
        if (data.getBoolean("dormant")) {
            small(graphics, "This nation is dormant: nobody has been online for a long time.",
                  x, y, Draw.argb(230, 0xFF6B6B));
            y += 10;
        }
        if (data.getBoolean("sealOut")) {
            small(graphics, "The core is sealed for moving. Place the Core Seal inside your land.",
                  x, y, Draw.argb(230, 0xFFCE6E));
            y += 10;
        }
        y += 4;

        // The evolution requirements, in a panel filling the rest of the body.
        String nextName = data.getString("nextLevel");
        // The requirements panel fills down to 44 pixels above the page bottom, clear of the
        // button row drawn at ph - 36.
        int boxH = ph - (y - py) - 44;
        Draw.clippedPanel(graphics, x, y, pw - 28, boxH, 4, 1f);
        y += 8;
        // An empty "nextLevel" means the nation is at its top level.
        if (nextName.isEmpty()) {
            text(graphics, "✦ Your nation is at the highest level.", x + 10, y, 0xFFCE6E);
        } else {
            text(graphics, "Next level: " + nextName, x + 10, y, 0xFFCE6E);
            y += 14;
            // Each requirement carries its own "ok" flag and text from the server; nothing is
            // checked here.
            for (Tag r : data.getList("req", Tag.TAG_COMPOUND)) {
                CompoundTag req = (CompoundTag) r;
                boolean ok = req.getBoolean("ok");
                // A bright star for a met requirement, a dimmed one otherwise.
                Draw.star(graphics, x + 14, y + 3, 2f, ok ? 0x7CF2A8 : 0x8C9BB4, ok ? 1f : 0.6f);
                small(graphics, req.getString("text"), x + 22, y, Draw.argb(ok ? 200 : 240, ok ? 0xA8E6C0 : 0xE6ECF5));
                y += 10;
            }
            y += 4;
            paraSmall(graphics, "Unlocks: " + data.getString("unlocks"), x + 10, y, pw - 48, Draw.argb(200, 0x9FE0FF));
        }

        int by = py + ph - 36;
        // Only leaders see Move core, and only at home; it is disabled while the core is sealed
        // for moving.
        if (lead() && home()) {
            button(graphics, "Move core", x, by, 80, 16, !data.getBoolean("sealOut"),
                    () -> ClientSetup.send("relocate", "", ""));
        }
        button(graphics, "Refresh", x + pw - 28 - 60, by, 60, 16, true,
                () -> ClientSetup.send("refresh", "", ""));

        // The evolve button is centred in the button row; only a leader at the core gets a
        // clickable button, anyone else gets a hint in its place.
        if (data.getBoolean("canEvolve")) {
            String text = "✦ Evolve into " + data.getString("nextLevel");
            int ew = font.width(text) + 20;
            int ex = x + (pw - 28 - ew) / 2;
            if (lead() && data.getBoolean("atCore")) {
                // A slow golden alpha pulse around the evolve button.
                float pulse = 0.5f + 0.5f * Mth.sin(time / 260f);
                // The pulsing outline's alpha runs from 96 to 255 on a sine of time/260, a period
                // of about 1.6 s.
                Draw.outline(graphics, ex - 2, by - 2, ew + 4, 20, 4,
                        Draw.argb((int) (96 + 159 * pulse), 0xFFCE6E));
                button(graphics, text, ex, by, ew, 16, true,
                        () -> ClientSetup.send("evolve", "", ""));
            } else {
                String hint = lead()
                        ? "Ready! Go to the Nation Core to evolve."
                        : "Ready! The Ruler or Co-Ruler can evolve it at the core.";
                small(graphics, hint, x + (pw - 28 - (int) (font.width(hint) * 0.75f)) / 2,
                      by + 4, Draw.argb(230, 0xFFCE6E));
            }
        }
    }


    // =========================================================================
    // Members
    // =========================================================================

    private void members(GuiGraphics graphics, long time) {
        int x = px + 14;
        int y = py + 12;
        int w = pw - 28;
        // Without a nation the page shows only its heading and a pointer to Overview.
        if (!has()) {
            notInNation(graphics, x, y);
            return;
        }

        heading(graphics, "Members", x, y, 0xFFCE6E);
        // The count is right-aligned by a fixed 70-pixel offset rather than by measured width.
        small(graphics, data.getList("members", Tag.TAG_COMPOUND).size() + " of "
                        + data.getInt("maxPlayers") + " players",
                x + w - 70, y + 3, Draw.argb(200, 0x8C9BB4));
        y += 18;

        // One row per member; clicking a row selects it and shows its actions below.
        ListTag members = data.getList("members", Tag.TAG_COMPOUND);
        // Rows are 18 pixels tall at a 21-pixel stride and this page doesn't scroll.
        for (Tag t : members) {
            CompoundTag m = (CompoundTag) t;
            String name = m.getString("name");
            boolean selected = name.equals(selectedMember);
            boolean hovered = over(x, y, w, 18);
            Draw.clippedPanel(graphics, x, y, w, 18, 3, selected ? 1f : hovered ? 0.85f : 0.6f);
            if (selected) Draw.outline(graphics, x, y, w, 18, 3, Draw.argb(192, 0xFFCE6E));
            graphics.fill(x + 7, y + 7, x + 11, y + 11,
                    Draw.argb(255, m.getBoolean("online") ? 0x7CF2A8 : 0x4A5668));
            text(graphics, name + (m.getBoolean("me") ? " (you)" : ""), x + 16, y + 5, 0xE6ECF5);
            String rank = m.getString("rank");
            text(graphics, rankTitle(rank), x + 150, y + 5, rankColor(rank));
            String epStr = ep(m.getDouble("ep")) + " EP";
            small(graphics, epStr, x + w - 8 - (int) (font.width(epStr) * 0.75f), y + 6,
                      Draw.argb(220, 0xD8A8FF));
            // Clicking the selected row clears the selection; the lambda captures `selected` as it
            // was when drawn.
            hit(x, y, w, 18, () -> selectedMember = selected ? null : name);
            y += 21;
        }
        y += 4;

        if (selectedMember != null) {
            CompoundTag found = null;
            // When two members share a name, the last one matched wins.
            for (Tag t : members) {
                if (((CompoundTag) t).getString("name").equals(selectedMember)) found = (CompoundTag) t;
            }
            // The selected member left in a sync, so the selection is dropped.
            if (found == null) {
                selectedMember = null;
            } else if (!home() && !found.getBoolean("me")) {
                awayNote(graphics, "Manage members", x, y + 3);
                y += 18;
            } else if (found.getBoolean("me")) {
                text(graphics, "You", x, y + 4, 0x8C9BB4);
                button(graphics, "Leave nation", x + 60, y, 90, 16, true,
                        () -> ask("Leave " + data.getString("name")
                                + "? You'll need a new invite to come back.",
                                () -> ClientSetup.send("leave", "", "")));
                y += 22;
            } else {
                String target = selectedMember;
                text(graphics, target + ":", x, y + 4, 0xE6ECF5);
                // Rank buttons after the target, wrapping so they never run off the panel.
                int ax = x + 70;
                // Rank buttons are only for leaders; others see a note instead.
                if (lead()) {
                    for (String r : new String[]{"CO_RULER", "GENERAL",
                            "WARLORD", "STEWARD", "CITIZEN"}) {
                        // Only the Ruler can make someone Co-Ruler, so the button is skipped for a
                        // Co-Ruler.
                        if (r.equals("CO_RULER") && !ruler()) continue;
                        int bw = font.width(rankTitle(r)) + 14;
                        // Starts a new row when the next button would cross the page's right
                        // padding, unless it is already first in its row, so an oversized button
                        // is still drawn.
                        if (ax + bw > px + pw - 14 && ax > x + 70) {
                            ax = x + 70;
                            y += 20;
                        }
                        String rkey = r;
                        // The button for the member's current rank is disabled.
                        button(graphics, rankTitle(r), ax, y, bw, 16,
                                !r.equals(found.getString("rank")),
                                () -> ClientSetup.send("rank", target, rkey));
                        ax += bw + 4;
                    }
                    y += 20;
                    int lx = x + 70;
                    // Kick, Banish and Make Ruler all go through ask(), so nothing is sent until
                    // Yes.
                    button(graphics, "Kick", lx, y, 50, 16, true,
                            () -> ask("Remove " + target + " from the nation?",
                                    () -> ClientSetup.send("kick", target, "")));
                    button(graphics, "Banish", lx + 54, y, 60, 16, true,
                            () -> ask("Banish " + target
                                    + "? They're removed and can't rejoin until you lift it.",
                                    () -> ClientSetup.send("banish", target, "")));
                    if (ruler()) {
                        button(graphics, "Make Ruler", lx + 118, y, 76, 16, true,
                                () -> ask("Make " + target + " the Ruler? You'll become Co-Ruler.",
                                        () -> ClientSetup.send("transfer", target, "")));
                    }
                    y += 22;
                } else {
                    small(graphics, "Only the Ruler and Co-Ruler can change ranks.",
                            ax, y + 4, Draw.argb(200, 0x8C9BB4));
                    y += 18;
                }
            }
        } else {
            small(graphics, "Click a member to manage them.", x, y + 2, Draw.argb(180, 0x8C9BB4));
            y += 14;
        }
        y += 4;

        // Inviting needs a managing rank and being at home.
        if (manage() && home()) {
            text(graphics, "Invite", x, y + 2, 0xFFCE6E);
            place(inviteBox, x + 50, y + 2, 120);
            // The box is emptied after sending so the next name starts fresh.
            button(graphics, "Send invite", x + 186, y - 1, 80, 16, true, () -> {
                ClientSetup.send("invite", inviteBox.getValue(), "");
                inviteBox.setValue("");
            });
            y += 22;
        }
        ListTag banished = data.getList("banished", Tag.TAG_STRING);
        // Each banished name is a button that sends unbanish; the row doesn't wrap.
        if (!banished.isEmpty() && lead() && home()) {
            small(graphics, "Banished:", x, y + 4, Draw.argb(200, 0xFF6B6B));
            int bx = x + 50;
            for (Tag t : banished) {
                String name = t.getAsString();
                int bw = font.width(name + " ✖") + 12;
                button(graphics, name + " ✖", bx, y, bw, 14, true,
                        () -> ClientSetup.send("unbanish", name, ""));
                bx += bw + 4;
            }
        }
    }


    /**
     * Turns an entity type id into a display name: an unparsable id is returned as it is, a
     * registry hit gives the type's description text, and an empty lookup gives the id's path, so
     * "mod:thing" shows as "thing".
     */
    static String typeName(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        if (location == null) return id;
        return BuiltInRegistries.ENTITY_TYPE
                .getOptional(location)
                .map(t -> t.getDescription().getString())
                .orElse(location.getPath());
    }


    /**
     * Citizens tab: a header of view buttons, a summary line and lectern status, then one view
     * chosen by citizenView. Roster and memorial are drawn here; homes, pick and refugees are
     * handed to their own methods.
     */
    private void citizens(GuiGraphics g, long t) {
        int x = px + 14;
        int y = py + 12;

        if (!has()) {
            notInNation(g, x, y);
            return;
        }

        heading(g, "Citizens", x, y, 0xFFCE6E);
        int rx = x + pw - 28;
        // A missing key or other element type reads as an empty list.
        int refugeesWaiting = data.getList("refugees", Tag.TAG_COMPOUND).size();
        // There is no nearby view here; fall back to the roster.
        if (citizenView.equals("nearby")) citizenView = "roster";
        // Buttons are laid out right to left from the header's right edge, so the array is the
        // reverse of their on-screen order: Roster ends up leftmost and Memorial rightmost.
        for (String key : new String[] {"memorial", "refugees", "homes", "roster"}) {
            String nm = key.equals("roster") ? "Roster"
                : key.equals("homes") ? "Homes"
                : key.equals("refugees") ? "Refugees" + (refugeesWaiting > 0 ? " (" + refugeesWaiting + ")" : "")
                : "Memorial";
            int bw = font.width(nm) + 12;
            rx -= bw + 3;
            // The button for the current view is disabled, and changing view resets the Citizens
            // scroll.
            button(g, nm, rx, y - 2, bw, 14, !key.equals(citizenView), () -> {
                citizenView = key;
                scroll[Tab.CITIZENS.ordinal()] = 0;
            });
        }
        y += 17;

        // The roster list; its size is the citizen count in the summary and it feeds the roster
        // view below.
        ListTag nearby = data.getList("roster", Tag.TAG_COMPOUND);
        small(g, nearby.size() + " citizens \u00b7 " + data.getInt("housed") + " housed \u00b7 "
                + ep(data.getDouble("citizenEp")) + " EP \u00b7 " + data.getInt("homes") + " homes, "
                + data.getInt("beds") + " beds (" + data.getInt("freeBeds") + " free) \u00b7 following you "
                + data.getInt("myFollowers") + "/" + data.getInt("maxFollowers"),
            x, y, Draw.argb(210, 0x8C9BB4));
        y += 11;
        // Summoning, releasing, following and home changes all need a Command Lectern, signalled
        // by "atLectern".
        boolean canCommand = data.getBoolean("atLectern");
        if (!canCommand) {
            lock(g, x, y, 1f);
            // The hint differs depending on whether the nation has any lectern at all.
            small(g,
                data.getInt("lecterns") == 0
                    ? "Build a Command Lectern in your land to summon, release and check homes."
                    : "Summon, release and check homes at a Command Lectern.",
                x + 11,
                y + 1,
                Draw.argb(220, 0xFFCE6E));
        } else {
            button(g, "Check homes now", x, y - 2, 96, 14, true, () -> ClientSetup.send("rescan", "", ""));
            small(g, "Lecterns " + data.getInt("lecterns") + " / " + data.getInt("lecternCap"), x + 104, y + 1, Draw.argb(200, 0x8C9BB4));
        }
        y += 14;
        // The view's clip area, from here down to 22 pixels above the page bottom; every view's
        // rows are culled and scissored against it.
        int viewTop = y;
        int viewBottom = py + ph - 22;
        int rowStride = 18;
        switch (citizenView) {
            // "pick" shares homesView, which shows the home chooser when citizenView is pick and
            // the plain list otherwise.
            case "homes", "pick" -> {
                homesView(g, x, y, viewTop, viewBottom, canCommand);
                return;
            }
            case "refugees" -> {
                refugeesView(g, x, y, viewTop, viewBottom, canCommand);
                return;
            }
            case "memorial" -> {
                ListTag fallen = data.getList("fallen", Tag.TAG_COMPOUND);
                boolean canRevive = data.getBoolean("atRevival");
                if (!canRevive) {
                    lock(g, x, y, 1f);
                    small(g,
                        "Revive fallen citizens at your nation's Revival Circle. Stronger offerings give better odds.",
                        x + 11,
                        y + 1,
                        Draw.argb(220, 0xFFCE6E));
                } else {
                    small(g,
                        "At the Revival Circle. A revival may work, come back corrupted, or fail for good. Stronger offerings give better odds.",
                        x,
                        y + 1,
                        Draw.argb(220, 0xD8A8FF));
                }
                y += 12;
                viewTop = y;
                // The offering picker only opens at the Revival Circle.
                if (reviveFor != null && canRevive) {
                    offeringPicker(g, x, viewTop, viewBottom);
                    return;
                }
                // Away from the circle the pending revive is dropped, so the picker doesn't reopen
                // on return.
                reviveFor = null;
                if (fallen.isEmpty()) {
                    paraSmall(g,
                        "No citizen has fallen. When one dies, its name is kept here, and the Revival Circle can try to bring it back.",
                        x,
                        viewTop,
                        pw - 28,
                        Draw.argb(190, 0x8C9BB4));
                    return;
                }
                // Formats the server's epoch millisecond time in the local time zone, for example
                // "Mar 4 17:05".
                SimpleDateFormat df = new SimpleDateFormat("MMM d HH:mm");
                rowStride = 18;
                // The scroll limit is the content height beyond the view: 12 fallen at 18 pixels
                // is 216, so a 150-pixel view allows 66 pixels of scroll.
                int fmax = Math.max(0, fallen.size() * rowStride - (viewBottom - viewTop));
                int fOff = scrollFor(fmax);
                scissor(g, px + 2, viewTop, px + pw - 2, viewBottom);
                for (int i = 0; i < fallen.size(); i++) {
                    CompoundTag e = fallen.getCompound(i);
                    int fy = viewTop + i * rowStride - fOff;
                    // Skips rows wholly outside the view; rows partly outside are drawn and cut by
                    // the scissor.
                    if (fy < viewTop - rowStride || fy > viewBottom) continue;
                    // A citizen marked noRevive is dimmed, reads "can't return" and gets no
                    // button.
                    boolean gone = e.getBoolean("noRevive");
                    Draw.clippedPanel(g, x, fy, pw - 28, 16, 3, gone ? 0.35f : 0.6f);
                    small(g, "\u2020 " + e.getString("name"), x + 6, fy + 5, Draw.argb(230, gone ? 0x8A5A5A : 0xE6ECF5));
                    small(g, typeName(e.getString("type")), x + 110, fy + 5, Draw.argb(190, 0x9FE0FF));
                    small(g, ep(e.getDouble("ep")) + " EP", x + 185, fy + 5, Draw.argb(200, 0xD8A8FF));
                    small(
                        g,
                        gone
                            ? "can't return"
                            : e.getString("owner")
                                + " \u00b7 "
                                + df.format(new Date(e.getLong("diedAt"))),
                        x + 230,
                        fy + 5,
                        Draw.argb(170, 0x8C9BB4));
                    // Revive needs the circle, a revivable citizen, and either ownership or a
                    // leader's rank.
                    if (canRevive && !gone && (e.getBoolean("mine") || lead())) {
                        String idF = e.getString("id");
                        String nmF = e.getString("name");
                        // Revive opens the offering picker rather than sending anything.
                        button(g, "Revive", x + pw - 28 - 52, fy + 1, 48, 14, true, () -> {
                            reviveFor = idF;
                            reviveName = nmF;
                        }, 0xD8A8FF);
                    }
                }
                g.disableScissor();
                return;
            }
            default -> {
            }
        }

        // An empty roster shows a hint and returns before the scissor is set.
        if (nearby.isEmpty()) {
            paraSmall(
                g,
                "No citizens yet. Name or tame a subordinate inside your land, or use Party > Send home.",
                x,
                y,
                pw - 28,
                Draw.argb(190, 0x8C9BB4));
            return;
        }
        rowStride = 24;
        // With 24-pixel rows, 10 citizens need 240 pixels; a 200-pixel view gives 40 pixels of
        // scroll.
        int max = Math.max(0, nearby.size() * rowStride - (viewBottom - viewTop));
        int off = scrollFor(max);
        scissor(g, px + 2, viewTop, px + pw - 2, viewBottom);
        for (int i = 0; i < nearby.size(); i++) {
            CompoundTag s = nearby.getCompound(i);
            int cy2 = viewTop + i * rowStride - off;
            if (cy2 < viewTop - rowStride || cy2 > viewBottom) continue;
            Draw.clippedPanel(g, x, cy2, pw - 28, 22, 3, 0.6f);
            text(g, clipText(s.getString("name"), 92), x + 6, cy2 + 4, 0xE6ECF5);
            // The minimum home size is the body size rounded up, at least 1: a body 0.6 wide and
            // 1.95 high needs 1x2.
            int homeWidth = Math.max(1, (int) Math.ceil(s.getFloat("width")));
            int homeHeight = Math.max(1, (int) Math.ceil(s.getFloat("height")));
            String summary = typeName(s.getString("type"))
                + " \u00b7 "
                + ep(s.getDouble("ep"))
                + " EP \u00b7 home "
                + homeWidth
                + "x"
                + homeHeight
                + "+";
            small(g, summary, x + 6, cy2 + 14, Draw.argb(190, 0x9FE0FF));
            // Unnamed citizens get a clickable tag right after the summary text.
            if (!s.getBoolean("named")) {
                unnamedTag(g, x + 6 + (int) (font.width(summary) * 0.75f) + 5, cy2 + 12, s.getString("id"));
            }
            // Status priority is following, then away, then resting, then home.
            String state = s.getBoolean("follower")
                ? "Following"
                : s.getBoolean("away") ? "Away" : s.getBoolean("frozen") ? "Resting" : "Home";
            int stateCol = s.getBoolean("follower")
                ? 0x9FE0FF
                : s.getBoolean("away") ? 0xFFCE6E : s.getBoolean("frozen") ? 0x8C9BB4 : 0x7CF2A8;
            // With a home, the suffix shows "chosen home" only when it is pinned; without one it
            // shows "no bed".
            small(
                g,
                state
                    + (s.getBoolean("home") ? s.getBoolean("pinned") ? " \u00b7 chosen home" : "" : " \u00b7 no bed"),
                x + 102,
                cy2 + 5,
                Draw.argb(220, stateCol));
            // The owner's name is shown only away from a lectern, in the space the action buttons
            // would take.
            if (!canCommand) small(g, s.getString("owner"), x + 210, cy2 + 5, Draw.argb(170, 0x8C9BB4));
            String idC = s.getString("id");
            String nmC = s.getString("name");
            // Buttons are placed right to left; each step moves bx left by the button's width plus
            // a gap.
            int bx = x + pw - 28 - 4;
            bx -= 16;
            button(g, "i", bx, cy2 + 4, 14, 14, true, () -> infoId = idC, 0x5CC8FF);
            bx -= 4;
            if (canCommand && (s.getBoolean("mine") || lead())) {
                bx -= 34;
                // Free asks first; the text says the citizen stays a subordinate.
                button(g, "Free", bx, cy2 + 4, 34, 14, true, () -> ask("Release " + nmC + " from the nation? It stays your subordinate.", () -> ClientSetup.send("release", idC, "")));
                bx -= 4;
            }
            // Stay is offered anywhere; Follow only at a Lectern.
            if (s.getBoolean("follower") && (s.getBoolean("mine") || lead())) {
                // Stay works anywhere for a following citizen, so it appears even away from a
                // lectern.
                bx -= 40;
                button(g, "Stay", bx, cy2 + 4, 40, 14, true, () -> ClientSetup.send("stay", idC, ""));
            } else if (canCommand && s.getBoolean("mine")) {
                bx -= 44;
                button(g, "Follow", bx, cy2 + 4, 44, 14, true, () -> ClientSetup.send("follow", idC, ""));
            }
            // Home switches to pick mode for this citizen and resets the scroll.
            if (canCommand && (s.getBoolean("mine") || lead())) {
                bx -= 42;
                button(g, "Home", bx, cy2 + 4, 38, 14, true, () -> {
                    pickFor = idC;
                    pickName = nmC;
                    citizenView = "pick";
                    scroll[Tab.CITIZENS.ordinal()] = 0;
                });
            }
        }
        g.disableScissor();
    }


    /**
     * Values outside 1..4, 0 included, show as "Tier n".
     */
    static String tierName(int t) {
        return switch (t) {
            case 1 -> "Common";
            case 2 -> "Uncommon";
            case 3 -> "Rare";
            case 4 -> "Legendary";
            default -> "Tier " + t;
        };
    }


    static int tierColor(int t) {
        return switch (t) {
            case 1 -> 0xE6ECF5;
            case 2 -> 0x7CF2A8;
            case 3 -> 0x5CC8FF;
            case 4 -> 0xFFCE6E;
            default -> 0x8C9BB4;
        };
    }


    /**
     * Lists refugees waiting at the core with a countdown until each leaves; Accept and Send away
     * appear only at a lectern, and Send away only for managing ranks.
     */
    private void refugeesView(GuiGraphics g, int x, int y, int viewTop, int viewBottom, boolean canCommand) {
        ListTag refugees = data.getList("refugees", Tag.TAG_COMPOUND);
        if (refugees.isEmpty()) {
            // The empty message depends on whether the nation has free beds.
            paraSmall(g,
                data.getInt("freeBeds") > 0
                    ? "No one is waiting. Now and then, creatures looking for a new home come to your core while you have free beds and someone from your nation is online."
                    : "No one is waiting. Refugees only come while you have free beds in valid homes, so build more homes to take some in.",
                x, y, pw - 28, Draw.argb(190, 0x8C9BB4));
            return;
        }

        int stride = 20;
        // Wall-clock milliseconds, compared directly with the server's "arrivedAt".
        long now = System.currentTimeMillis();
        // waitHours is an int, but multiplying by a long literal makes the product a long.
        long leaveAfter = data.getInt("waitHours") * 3600000L;
        int max = Math.max(0, refugees.size() * stride - (viewBottom - viewTop));
        int off = scrollFor(max);
        scissor(g, px + 2, viewTop, px + pw - 2, viewBottom);
        for (int i = 0; i < refugees.size(); i++) {
            CompoundTag r = refugees.getCompound(i);
            int ry = viewTop + i * stride - off;
            if (ry < viewTop - stride || ry > viewBottom) continue;
            int tier = r.getInt("tier");
            Draw.clippedPanel(g, x, ry, pw - 28, 18, 3, 0.6f);
            // Rare tiers and above get an outline in their tier colour.
            if (tier >= 3) Draw.outline(g, x, ry, pw - 28, 18, 3, Draw.argb(144, tierColor(tier)));
            text(g, clipText(r.getString("name"), 100), x + 6, ry + 5, 0xE6ECF5);
            small(g, typeName(r.getString("type")), x + 112, ry + 2, Draw.argb(210, 0x9FE0FF));
            // Time left, floored at 0. Example: arrived 90 minutes ago with waitHours 2 leaves 30
            // minutes, shown as "0h 30m".
            long leavesIn = Math.max(0, r.getLong("arrivedAt") + leaveAfter - now);
            small(
                g,
                tierName(tier) + " \u00b7 leaves in " + leavesIn / 3600000 + "h " + leavesIn / 60000 % 60
                    + "m",
                x + 112,
                ry + 10,
                Draw.argb(200, tierColor(tier)));
            String idR = r.getString("id");
            String nmR = r.getString("name");
            if (canCommand) {
                if (manage())
                    button(g, "Send away", x + pw - 28 - 64, ry + 2, 60, 14, true, () -> ask("Send " + nmR + " away? It won't come back.", () -> ClientSetup.send("sendaway", idR, "")), 0xFF6B6B);
                button(g, "Accept", x + pw - 28 - 112, ry + 2, 44, 14, true, () -> ClientSetup.send("accept", idR, ""), 0x7CF2A8);
            }
        }
        g.disableScissor();
        // The lectern hint is drawn below the list's clip area.
        if (!canCommand)
            small(g, "Answer refugees at a Command Lectern. They wait by your core.", x, viewBottom + 4, Draw.argb(200, 0xFFCE6E));
    }


    /**
     * Admin tab, nations view: bypass and visitor toggles, a nation stepper, rows for level, tag,
     * treasury, quick actions and neighbours, then a scrolled list of the chosen nation's
     * stations. The players view is handed to adminPlayers.
     */
    private void admin(GuiGraphics g, long t) {
        int x = px + 14;
        int y = py + 12;

        heading(g, "Admin", x, y, 0xFF6B6B);
        button(g, "Nations", x + 50, y - 2, 50, 14, !adminView.equals("nations"), () -> {
            adminView = "nations";
            scroll[Tab.ADMIN.ordinal()] = 0;
        });
        button(g, "Players", x + 104, y - 2, 50, 14, !adminView.equals("players"), () -> {
            adminView = "players";
            scroll[Tab.ADMIN.ordinal()] = 0;
        });
        if (adminView.equals("players")) {
            adminPlayers(g, t);
            return;
        }
        // The labels reflect the synced flags; the buttons just send a toggle action.
        boolean on = data.getBoolean("bypass");
        button(g, on ? "Bypass: on" : "Bypass: off", px + pw - 14 - 84, y - 2, 84, 14, true, () -> ClientSetup.send("admin_bypass", "", ""), on ? 0x7CF2A8 : 0x8C9BB4);
        boolean vis = data.getBoolean("visitorMode");
        button(
            g,
            vis ? "Visitor mode: on" : "Visitor mode: off",
            px + pw - 14 - 84 - 104,
            y - 2,
            100,
            14,
            true,
            () -> ClientSetup.send("admin_visitor", "", ""),
            vis ? 0xFFCE6E : 0x8C9BB4);
        y += 20;

        ListTag list = data.getList("adminNations", Tag.TAG_COMPOUND);
        if (list.isEmpty()) {
            small(g, "There are no nations yet.", x, y, Draw.argb(190, 0x8C9BB4));
            return;
        }
        // floorMod wraps the stepper in both directions and also repairs an index left from a
        // longer list: with 3 nations, -1 becomes 2 and 4 becomes 1.
        adminNation = Math.floorMod(adminNation, list.size());
        CompoundTag n = list.getCompound(adminNation);
        String id = n.getString("id");

        // The arrows are disabled when there is only one nation.
        button(g, "<", x, y, 16, 16, list.size() > 1, () -> adminNation--);
        g.fill(x + 22, y + 4, x + 24, y + 12, Draw.argb(255, n.getInt("color")));
        text(g, n.getString("name"), x + 28, y + 4, 0xE6ECF5);
        // The right arrow is placed after the name's measured width.
        button(g, ">", x + 34 + font.width(n.getString("name")), y, 16, 16, list.size() > 1, () -> adminNation++);
        small(
            g,
            adminNation + 1
                + "/"
                + list.size()
                + " \u00b7 "
                + n.getInt("members")
                + " members \u00b7 "
                + n.getInt("citizens")
                + " citizens",
            x + 56 + font.width(n.getString("name")),
            y + 5,
            Draw.argb(190, 0x8C9BB4));
        button(g, "Go to core", px + pw - 14 - 70, y, 70, 16, true, () -> ClientSetup.send("admin_tp", id, ""));
        y += 24;

        text(g, "Level", x, y + 3, 0xE6ECF5);
        // Minus is disabled at level 0 and plus at levels - 1, the top index.
        button(g, "-", x + 70, y, 16, 14, n.getInt("level") > 0, () -> ClientSetup.send("admin_level", id, "-1"));
        small(g, n.getString("levelName"), x + 92, y + 4, Draw.argb(230, 0xFFCE6E));
        button(
            g,
            "+",
            x + 170,
            y,
            16,
            14,
            n.getInt("level") < n.getInt("levels") - 1,
            () -> ClientSetup.send("admin_level", id, "1"));
        y += 18;

        text(g, "Tag", x, y + 3, 0xE6ECF5);
        // Remove and block is only enabled when the nation has a tag.
        boolean hasTagToClear = !n.getString("tag").isEmpty();
        small(g, hasTagToClear ? "[" + n.getString("tag") + "]" : "none", x + 70, y + 4, Draw.argb(230, 0xFFCE6E));
        String clearName = n.getString("name");
        String clearTag = n.getString("tag");
        button(g, "Remove and block", x + 170, y, 100, 14, hasTagToClear, () -> ask(
            "Remove [" + clearTag + "] from " + clearName + " and block it from future use? "
                + "The nation goes back to no tag until it picks a new one.",
            () -> ClientSetup.send("admin_tag_clear", id, "")), 0xFF6B6B);
        y += 18;

        text(g, "Treasury", x, y + 3, 0xE6ECF5);
        small(g, n.getString("treasury"), x + 70, y + 4, Draw.argb(230, 0xFFCE6E));
        int bx = x + 170;
        // Each label is paired with a raw amount sent as text; the "0" entry gets the warning
        // accent.
        for (String[] m : new String[][] {
            {"+1s", "100"},
            {"+1g", "10000"},
            {"+10g", "100000"},
            {"-1g", "-10000"},
            {"Empty", "0"}
        }) {
            int w = font.width(m[0]) + 10;
            String amt = m[1];
            button(g, m[0], bx, y, w, 14, true, () -> ClientSetup.send("admin_money", id, amt), m[1].equals("0") ? 0xFF6B6B : 0xFFCE6E);
            bx += w + 3;
        }
        y += 18;

        text(g, "Quick", x, y + 3, 0xE6ECF5);
        int qx = x + 70;
        // Quick action labels include live counts from the nation's tag.
        for (String[] q : new String[][] {
            {"Return expeditions (" + n.getInt("expeditions") + ")", "admin_expeditions"},
            {"Bring refugees", "admin_refugees"},
            {"End resting (" + n.getInt("resting") + ")", "admin_heal"}
        }) {
            int w = font.width(q[0]) + 10;
            String act = q[1];
            button(g, q[0], qx, y, w, 14, true, () -> ClientSetup.send(act, id, ""));
            qx += w + 3;
        }
        y += 18;

        text(g, "Neighbours", x, y + 3, 0xE6ECF5);
        int nbx = x + 70;
        // Unlike the rows above, these send no nation id: the first argument is the empty string
        // or "warlike".
        for (String[] q : new String[][] {
            {"Spawn neighbour", "admin_npc_spawn", ""},
            {"Spawn warlike", "admin_npc_spawn", "warlike"},
            {"Rebuild buildings", "admin_npc_rebuild", ""},
            {"Remove all", "admin_npc_remove", ""},
            {"List", "admin_npc_list", ""}
        }) {
            int w = font.width(q[0]) + 10;
            String act = q[1];
            String extra = q[2];
            button(g, q[0], nbx, y, w, 14, true, () -> ClientSetup.send(act, extra, ""));
            nbx += w + 3;
        }
        y += 18;

        text(g, "Workstations and guard posts", x, y, 0xFFCE6E);
        y += 13;
        ListTag stations = n.getList("stations", Tag.TAG_COMPOUND);
        int viewTop = y;
        int viewBottom = py + ph - 10;
        int stride = 16;
        // Stations are 16 pixels apart; the overflow past the view sets the scroll limit.
        int max = Math.max(0, stations.size() * stride - (viewBottom - viewTop));
        int off = scrollFor(max);
        scissor(g, px + 2, viewTop, px + pw - 2, viewBottom);
        if (stations.isEmpty()) small(g, "None yet.", x, viewTop + 2, Draw.argb(180, 0x8C9BB4));
        for (int i = 0; i < stations.size(); i++) {
            CompoundTag s = stations.getCompound(i);
            int rowY = viewTop + i * stride - off;
            if (rowY < viewTop - stride || rowY > viewBottom) continue;
            Draw.clippedPanel(g, x, rowY, pw - 28, 14, 3, 0.6f);
            // "pos" is a packed BlockPos; the Go, Work now and level buttons send it back unpacked
            // as text.
            BlockPos p = BlockPos.of(s.getLong("pos"));
            small(
                g,
                s.getString("name")
                    + (s.getBoolean("custom") ? " (own build)" : "")
                    + (s.getBoolean("built") ? "" : " \u00b7 not built"),
                x + 5,
                rowY + 4,
                Draw.argb(240, 0xE6ECF5));
            small(
                g,
                "Lv " + s.getInt("level") + "/" + s.getInt("max") + " \u00b7 " + p.getX() + ", "
                    + p.getY()
                    + ", "
                    + p.getZ(),
                x + 150,
                rowY + 4,
                Draw.argb(200, 0x9FE0FF));
            String posStr = Long.toString(s.getLong("pos"));
            // Buttons draw only for rows wholly inside the view, so a half-clipped row can't take
            // clicks beyond the visible area.
            boolean inView = rowY >= viewTop && rowY + 14 <= viewBottom;
            int rx = px + pw - 14 - 4;
            rx -= 34;
            if (inView) button(g, "Go", rx, rowY + 1, 30, 12, true, () -> ClientSetup.send("admin_tp", id, posStr));
            // Guard posts have no Work now button.
            if (!s.getBoolean("post")) {
                rx -= 50;
                if (inView)
                    button(
                        g,
                        "Work now",
                        rx,
                        rowY + 1,
                        46,
                        12,
                        s.getBoolean("built"),
                        () -> ClientSetup.send("admin_work", id, posStr));
            }
            // Plus needs a built station below its max level.
            rx -= 20;
            if (inView)
                button(
                    g,
                    "+",
                    rx,
                    rowY + 1,
                    16,
                    12,
                    s.getBoolean("built") && s.getInt("level") < s.getInt("max"),
                    () -> ClientSetup.send("admin_station_up", id, posStr),
                    0x7CF2A8);
            // Minus needs level above 1.
            rx -= 20;
            if (inView)
                button(
                    g,
                    "-",
                    rx,
                    rowY + 1,
                    16,
                    12,
                    s.getInt("level") > 1,
                    () -> ClientSetup.send("admin_station_down", id, posStr),
                    0xFF6B6B);
        }
        g.disableScissor();
    }


    /**
     * Admin players view: a sorted, scrollable player list on the left and the selected player's
     * detail on the right, each scrolled separately. Picking a row sends admin_p_select; the
     * detail only draws once data's "adminDetail" carries the same id.
     */
    private void adminPlayers(GuiGraphics g, long now) {
        int top = py + 44, bottom = py + ph - 10;
        // Reset each frame and set again below from the pointer position.
        hoverList = hoverDetail = false;
        ListTag players = data.getList("adminPlayers", Tag.TAG_COMPOUND);
        int l = px + 12, rowW = 130, rowH = 18;

        List<CompoundTag> sorted = new ArrayList<>();
        for (var t : players) sorted.add((CompoundTag) t);
        // Online players first, then by name ignoring case.
        sorted.sort((a, b) -> a.getBoolean("online") != b.getBoolean("online")
                ? (a.getBoolean("online") ? -1 : 1)
                : a.getString("name").compareToIgnoreCase(b.getString("name")));
        int maxList = Math.max(0, sorted.size() * rowH - (bottom - top));
        // Clamped every frame, so a wheel move past either end only lasts until the next draw.
        adminListScroll = Math.max(0, Math.min(adminListScroll, maxList));
        Draw.clippedPanel(g, l - 2, top - 2, rowW + 4, bottom - top + 4, 3, 0.50f);
        small(g, sorted.size() + " players · " + sorted.stream().filter(p -> p.getBoolean("online")).count() + " online", l, top - 12, Draw.argb(190, 0x8C9BB4));

        scissor(g, l - 2, top, l + rowW + 2, bottom);
        for (int i = 0; i < sorted.size(); i++) {
            CompoundTag p = sorted.get(i);
            int y = top + i * rowH - adminListScroll;
            if (y < top - rowH || y > bottom) continue;
            String id = p.getString("id");
            if (id.equals(adminSel)) g.fill(l, y, l + rowW, y + rowH - 1, Draw.argb(80, 0xFFCE6E));
            else if (over(l, y, rowW, rowH - 1)) g.fill(l, y, l + rowW, y + rowH - 1, Draw.argb(37, 0x5CC8FF));
            int dot = p.getBoolean("online") ? 0x7CF2A8 : 0x8C9BB4;
            g.fill(l + 3, y + 4, l + 6, y + 7, Draw.argb(p.getBoolean("online") ? 255 : 160, dot));
            // clipText measures at full scale, so the budget is divided by 0.75 for text drawn
            // small: 116 / 0.75 gives 154.
            small(g, clipText(p.getString("name"), (int) ((rowW - 14) / 0.75f)), l + 9, y + 3, Draw.argb(240, 0xE6ECF5));
            // The rank is shown lowercased with underscores as hyphens: CO_RULER becomes co-ruler.
            String sub = p.contains("nation") ? clipText(p.getString("nation") + " · " + p.getString("rank").toLowerCase().replace('_', '-'), (int) ((rowW - 14) / 0.75f)) : "no nation";
            int col = p.contains("nation") ? p.getInt("color") : 0x8C9BB4;
            small(g, sub, l + 9, y + 10, Draw.argb(190, col));
            // Rows partly outside the list still draw but register no click target.
            if (y < top || y + rowH > bottom) continue;
            hit(l, y, rowW, rowH - 1, () -> { adminSel = id; ClientSetup.send("admin_p_select", id, ""); });
        }
        g.disableScissor();
        if (over(l, top, rowW, bottom - top)) hoverList = true;

        // y0 shifts the pane up by its scroll; hitStart marks where this pane's targets begin so
        // dropHitsOutside can drop those scrolled out of view.
        int dx = l + rowW + 14, dw = (px + pw - 14) - dx, y0 = top - 2 - adminDetScroll, hitStart = hits.size();
        if (over(dx, top - 2, dw, bottom - (top - 2))) hoverDetail = true;
        // Uses the content height from the previous draw, since this frame's isn't known yet.
        adminDetScroll = Math.max(0, Math.min(adminDetScroll, Math.max(0, adminDetH - ((bottom - (top - 2))))));

        CompoundTag det = data.getCompound("adminDetail");
        // Until the detail for the selected id arrives, only a placeholder is shown.
        if (adminSel == null || !adminSel.equals(det.getString("id"))) {
            small(g, adminSel == null ? "Pick a player on the left." : "Loading...", dx, y0 + 14, Draw.argb(190, 0x8C9BB4));
            return;
        }
        scissor(g, dx - 2, top - 2, px + pw - 8, bottom);
        int y = y0;
        String sel = adminSel;
        boolean online = det.getBoolean("online");
        heading(g, det.getString("name"), dx, y, 0xE6ECF5);
        small(g, online ? "online" : "offline" + (det.contains("lastSeen")
                        ? " · last seen " + new SimpleDateFormat("MMM d HH:mm").format(new Date(det.getLong("lastSeen"))) : ""),
                dx + (int) (font.width(det.getString("name")) * 1.25f) + 10, y + 4, Draw.argb(220, online ? 0x7CF2A8 : 0x8C9BB4));
        y += 16;
        // Live stats and the teleport, heal and gamemode actions only appear while the player is
        // online.
        if (online) {
            small(g, Math.round(det.getFloat("health")) + "/" + Math.round(det.getFloat("maxHealth")) + " HP · food " + det.getInt("food")
                    + " · " + det.getString("gamemode") + " · XP " + det.getInt("xp") + " · " + det.getString("dim").replace("minecraft:", "")
                    + " " + det.getString("pos"), dx, y, Draw.argb(220, 0x9FE0FF));
            y += 9;
            if (det.contains("ep")) {
                small(g, ep(det.getDouble("ep")) + " EP · " + ep(det.getDouble("magicule")) + " magicules · " + ep(det.getDouble("aura")) + " aura"
                        + (det.getBoolean("demonLord") ? " · True Demon Lord" : "") + (det.getBoolean("hero") ? " · True Hero" : ""), dx, y, Draw.argb(220, 0xD8A8FF));
                y += 9;
            }
            int bx = dx;
            for (String[] ab : new String[][]{{"Go to", "admin_p_tp"}, {"Bring here", "admin_p_bring"}, {"Heal & feed", "admin_p_heal"}, {"Gamemode", "admin_p_gamemode"}}) {
                int w = font.width(ab[0]) + 10;
                String act = ab[1];
                button(g, ab[0], bx, y + 2, w, 14, true, () -> ClientSetup.send(act, sel, ""));
                bx += w + 3;
            }
            y += 20;
        }

        // ---- nation and rank
        text(g, "Nation", dx, y + 3, 0xFFCE6E);
        if (det.contains("nation")) {
            small(g, det.getString("nation") + " · " + det.getString("rank").toLowerCase().replace('_', '-'), dx + 44, y + 4, Draw.argb(230, 0xE6ECF5));
            y += 15;
            int bx = dx;
            // One button per rank, labelled with the first letter upper-case and the rest
            // lower-case, except CO_RULER; the current rank's button is disabled.
            for (String rk : new String[]{"CITIZEN", "WARLORD", "STEWARD", "GENERAL", "CO_RULER", "RULER"}) {
                String lbl = rk.equals("CO_RULER") ? "Co-Ruler"
                        : Character.toUpperCase(rk.charAt(0)) + rk.substring(1).toLowerCase();
                int w = font.width(lbl) + 8;
                // Wraps to a new row when the next button would overflow, unless it is first on
                // its row.
                if (bx + w > dx + dw && bx > dx) { bx = dx; y += 16; }
                boolean cur = rk.equals(det.getString("rank"));
                String r = rk;
                button(g, lbl, bx, y, w, 13, !cur, () -> ClientSetup.send("admin_p_rank", sel, r));
                bx += w + 3;
            }
            String pname = det.getString("name");
            // When Remove doesn't fit it moves to a new row; the -6 cancels the +6 used when
            // drawing it.
            if (bx + 54 > dx + dw) { bx = dx - 6; y += 16; }
            button(g, "Remove", bx + 6, y, 48, 13, true, () -> ask("Remove " + pname + " from their nation? If they're the last member, the nation is disbanded.",
                    () -> ClientSetup.send("admin_p_remove", sel, "")), 0xFF6B6B);
            y += 18;
        } else {
            // A player with no nation can be added to the nation currently chosen in the Nations
            // view, which shares adminNation.
            ListTag nations = data.getList("adminNations", Tag.TAG_COMPOUND);
            if (nations.isEmpty()) y += 18;
            else {
                CompoundTag n = nations.getCompound(Math.floorMod(adminNation, nations.size()));
                String nid = n.getString("id");
                small(g, "none", dx + 44, y + 4, Draw.argb(200, 0x8C9BB4));
                button(g, "Add to " + clipText(n.getString("name"), 90), dx + 70, y, font.width("Add to " + clipText(n.getString("name"), 90)) + 10, 13, true, () -> ClientSetup.send("admin_p_join", sel, nid));
                small(g, "(pick the nation in the Nations view)", dx + 82 + font.width("Add to " + clipText(n.getString("name"), 90)), y + 4, Draw.argb(170, 0x8C9BB4));
                y += 18;
            }
        }

        text(g, "Donor", dx, y + 3, 0xFFCE6E);
        String cur = det.getString("donor");
        int dbx = dx + 50;
        for (String[] d : new String[][]{{"None", "none"}, {"Goblin", "goblin"}, {"Hobgoblin", "hobgoblin"}, {"Goblin Lord", "goblin_lord"}}) {
            int w = font.width(d[0]) + 10;
            // An empty donor value counts as "none".
            boolean curD = cur.equals(d[1]) || (cur.isEmpty() && d[1].equals("none"));
            // The current choice is 8 pixels wider for its "> " marker, and the wrap test includes
            // that.
            if (dbx + w + (curD ? 8 : 0) > dx + dw && dbx > dx) { dbx = dx; y += 16; }
            String v = d[1];
            button(g, (curD ? "> " : "") + d[0], dbx, y, w + (curD ? 8 : 0), 13, !curD, () -> ClientSetup.send("admin_p_donor", sel, v));
            dbx += w + (curD ? 8 : 0) + 3;
        }
        y += 16;
        small(g, "Takes effect right away.", dx, y, Draw.argb(170, 0x8C9BB4));
        y += 12;

        // ---- titles
        text(g, "Titles", dx, y + 3, 0xFFCE6E);
        small(g, clipText("Click a title to show it; x removes it.", (int) ((dw - 50) / 0.75f)), dx + 50, y + 4, Draw.argb(170, 0x8C9BB4));
        y += 15;
        String titleChoice = det.getString("titleChoice");
        int tbx = dx;
        ListTag custom = det.getList("customTitles", Tag.TAG_STRING);
        for (var t : custom) {
            String raw = t.getAsString();
            // Drops the first two characters when the title starts with '&', so "&6Title" shows as
            // "Title"; the raw text is still what show and remove send.
            String clean = raw.length() >= 2 && raw.charAt(0) == '&' ? raw.substring(2) : raw;
            int w = font.width(clean) + 10;
            // Leaves 20 pixels after each title for its x button when deciding to wrap.
            if (tbx + w + 20 > dx + dw) { tbx = dx; y += 16; }
            // The shown title matches "custom:" plus the raw text, the same form the show button
            // sends.
            boolean curT = titleChoice.equals("custom:" + raw);
            String shown = clean, r = raw;
            button(g, (curT ? "> " : "") + shown, tbx, y, w + (curT ? 8 : 0), 13, !curT,
                    () -> ClientSetup.send("admin_p_title_show", sel, "custom:" + r));
            tbx += w + (curT ? 8 : 0) + 2;
            button(g, "x", tbx, y, 13, 13, true, () -> ClientSetup.send("admin_p_title_remove", sel, r), 0xFF6B6B);
            tbx += 17;
        }
        if (custom.isEmpty()) small(g, "No custom titles.", dx, y + 3, Draw.argb(170, 0x8C9BB4));
        y += 17;
        // The box is at most 120 wide and shrinks with a narrow pane.
        place(adminTitleBox, dx + 4, y + 3, Math.min(120, dw - 70));
        button(g, "Give title", dx + Math.min(120, dw - 70) + 12, y, 56, 14, true,
                () -> { ClientSetup.send("admin_p_title_add", sel, adminTitleBox.getValue()); adminTitleBox.setValue(""); });
        y += 17;
        button(g, "Back to automatic", dx, y, 100, 14, true, () -> ClientSetup.send("admin_p_title_show", sel, "auto"));
        small(g, clipText("&6 gold, &b aqua, &d pink...", (int) ((dw - 106) / 0.75f)), dx + 106, y + 4, Draw.argb(160, 0x8C9BB4));
        y += 20;

        // ---- tensura
        text(g, "Tensura", dx, y + 3, 0xFFCE6E);
        if (!online) small(g, "they need to be online for these", dx + 50, y + 4, Draw.argb(180, 0x8C9BB4));
        button(g, "Open editor: stats, skills, race, titles", dx + 50, y,
                font.width("Open editor: stats, skills, race, titles") + 12, 14, online,
                () -> ClientSetup.send("admin_p_editor", sel, ""), 0x7CF2A8);
        y += 18;
        small(g, "Reset", dx, y + 4, Draw.argb(220, 0xE6ECF5));
        int rbx = dx + 28;
        // Each reset goes through ask and is disabled while the player is offline.
        for (String[] r : new String[][]{{"Everything", "everything"}, {"Race", "race"}, {"Skills", "skill"}, {"Stats", "statistic"}, {"Awakening", "awakening"}}) {
            int w = font.width(r[0]) + 8;
            String kind = r[1], lbl = r[0], playerName = det.getString("name");
            button(g, r[0], rbx, y, w, 13, online, () -> ask("Reset " + lbl.toLowerCase() + " for " + playerName + "? This can't be undone.",
                    () -> ClientSetup.send("admin_p_tensura", sel, "reset " + kind)), 0xFF6B6B);
            rbx += w + 3;
        }
        y += 17;

        // ---- pact
        java.util.List<String> blessings = PactService.blessingIds(), curses = PactService.curseList();
        // Wrapped against the current list sizes, so any step count lands on a valid index.
        pB1 = Math.floorMod(pB1, blessings.size());
        pB2 = Math.floorMod(pB2, blessings.size());
        pCu = Math.floorMod(pCu, curses.size());
        text(g, "Pact", dx, y + 3, 0xFFCE6E);
        small(g, clipText(det.getString("pact"), (int) ((dw - 50) / 0.75f)), dx + 50, y + 4, Draw.argb(200, 0x9FE0FF));
        y += 15;
        int pbx = dx;
        String[] labels = {"Blessing: " + blessings.get(pB1), "Blessing: " + blessings.get(pB2), "Curse: " + curses.get(pCu), "Tier: " + PACT_TIERS[pTier]};
        // The four selector buttons wrap like the rank row; each click steps its own index.
        for (int i = 0; i < 4; i++) {
            int w = font.width(labels[i]) + 10;
            if (pbx + w > dx + dw && pbx > dx) { pbx = dx; y += 16; }
            int idx = i;
            button(g, labels[i], pbx, y, w, 13, true, () -> {
                // Shift-click steps backward.
                int d = hasShiftDown() ? -1 : 1;
                switch (idx) {
                    case 0 -> pB1 += d;
                    case 1 -> pB2 += d;
                    case 2 -> pCu += d;
                    default -> pTier = Math.floorMod(pTier + d, 4);
                }
            });
            pbx += w + 3;
        }
        y += 16;
        // The pact is sent as "give|blessing|blessing|curse|tier".
        button(g, "Give pact", dx, y, 60, 13, online, () -> ClientSetup.send("admin_p_pact", sel,
                "give|" + blessings.get(pB1) + "|" + blessings.get(pB2) + "|" + curses.get(pCu) + "|" + pTier), 0x7CF2A8);
        button(g, "Clear pact", dx + 64, y, 60, 13, online, () -> ClientSetup.send("admin_p_pact", sel, "clear"), 0xFF6B6B);
        small(g, clipText("Click to change; shift-click goes back.", (int) ((dw - 130) / 0.75f)), dx + 130, y + 3, Draw.argb(160, 0x8C9BB4));
        y += 18;

        // ---- run command as player
        text(g, "Command", dx, y + 3, 0xFFCE6E);
        // The command box fills the pane's width less the label and Run button, at least 80.
        place(adminCmdBox, dx + 56, y + 3, Math.max(80, dw - 110));
        button(g, "Run", dx + 62 + adminCmdBox.getWidth(), y, 34, 14, true,
                () -> ClientSetup.send("admin_p_cmd", sel, adminCmdBox.getValue()));
        y += 16;
        small(g, clipText("{player} becomes their name. Runs as you; the result shows in chat.", (int) (dw / 0.75f)), dx, y, Draw.argb(170, 0x8C9BB4));
        y += 12;

        g.disableScissor();
        // Content height from the pane's unscrolled top; next frame and mouseScrolled bound the
        // scroll with it.
        adminDetH = y + adminDetScroll - (top - 2);
        // Drops this pane's targets that scrolled past the pane's top or bottom.
        dropHitsOutside(hitStart, top - 2, bottom);
        // The two boxes are hidden when they've scrolled out of the pane, so they neither draw nor
        // take focus outside it.
        for (var box : new EditBox[]{adminTitleBox, adminCmdBox})
            if (box.getY() < top - 2 || box.getY() + 16 > bottom) shownBoxes.remove(box);
    }


    /**
     * Jobs tab: stations grouped by job, each with its workers from the roster and an Add button
     * that opens jobPicker for that station; every change needs a lectern.
     */
    private void jobs(GuiGraphics g, long now) {
        int x = px + 14, y = py + 12;
        if (!has()) {
            notInNation(g, x, y);
            return;
        }
        heading(g, "Jobs", x, y, 0xFFCE6E);
        boolean at = data.getBoolean("atLectern");
        if (!at) {
            lock(g, x + 50, y + 3, 1F);
            small(g, "Change jobs at a Command Lectern", x + 61, y + 4, Draw.argb(200, 0xFFCE6E));
        }
        y += 18;

        ListTag stations = data.getList("stations", Tag.TAG_COMPOUND);
        ListTag roster = data.getList("roster", Tag.TAG_COMPOUND);
        int top = y, bottom = py + ph - 10;

        // The picker only shows at a lectern.
        if (jobAddFor != 0 && at) {
            jobPicker(g, x, top, bottom, stations, roster);
            return;
        }
        // Leaving the lectern closes the picker, so it doesn't reappear on return.
        jobAddFor = 0;

        if (stations.isEmpty()) {
            paraSmall(g, "No workstations yet. Place a Mine Core or Farm Core in your land and build it, or place a Guard Post, then give citizens jobs here.", x, top, pw - 28, Draw.argb(190, 0x8C9BB4));
            return;
        }

        // Miner, farmer and guard groups come first in that order; any other job key gets a group
        // after them, in the order first seen.
        LinkedHashMap<String, List<CompoundTag>> byJob = new LinkedHashMap<>();
        for (String j : new String[]{"miner", "farmer", "guard"}) byJob.put(j, new ArrayList<>());
        for (Tag t : stations) {
            CompoundTag s = (CompoundTag) t;
            byJob.computeIfAbsent(s.getString("job"), k -> new ArrayList<>()).add(s);
        }

        // rows: a group header plus one row per station, with an attached worker line when it has one
        int total = 0;
        // Height of all groups for the scroll limit: 16 per header, 20 per station plus 14 per
        // worker line (at least one line for the empty note), and 6 after each group. One group
        // with two stations holding 3 and 0 workers is 16 + 62 + 34 + 6 = 118.
        for (var e : byJob.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            total += 16;
            for (CompoundTag s : e.getValue()) total += 20 + Math.max(1, s.getInt("used")) * 14;
            total += 6;
        }
        int budget = bottom - top;
        int sc = scrollFor(Math.max(0, total - budget));
        scissor(g, px + 2, top, px + pw - 2, bottom);
        int yy = top - sc;

        for (var e : byJob.entrySet()) {
            if (e.getValue().isEmpty()) continue;
            // Each group is named from its first station's jobName with an "s" added.
            String job = e.getValue().get(0).getString("jobName");
            int staffed = 0, spots = 0;
            for (CompoundTag s : e.getValue()) {
                staffed += s.getInt("used");
                spots += s.getInt("slots");
            }
            Draw.star(g, x + 3, yy + 5, 2f, 0xFFCE6E, 1f);
            text(g, job + "s", x + 10, yy + 1, 0xFFCE6E);
            small(g, staffed + " working · " + spots + " spots", x + 14 + font.width(job + "s"), yy + 2, Draw.argb(200, 0x8C9BB4));
            yy += 16;

            for (CompoundTag s : e.getValue()) {
                long pos = s.getLong("pos");
                BlockPos bp = BlockPos.of(pos);
                Draw.clippedPanel(g, x, yy, pw - 28, 18, 3, 0.7f);
                text(g, s.getString("name"), x + 6, yy + 5, 0xE6ECF5);
                small(g, "Lv " + Math.max(1, s.getInt("level")) + " · " + bp.getX() + ", " + bp.getZ()
                        + " · " + s.getInt("used") + "/" + s.getInt("slots")
                        + (s.getBoolean("built") ? "" : " · not built yet"), x + 12 + font.width(s.getString("name")), yy + 6, Draw.argb(200, 0x9FE0FF));

                // guard posts can be upgraded here below their max level
                if (s.getString("job").equals("guard") && at && manage() && s.getInt("level") < s.getInt("maxLevel")) {
                    // The upgrade is sent with the packed position as text and asks first.
                    String pstr = Long.toString(pos);
                    button(g, "Upgrade", x + pw - 28 - 44 - 56, yy + 2, 52, 14, true,
                            () -> ask("Upgrade this guard post to level " + (s.getInt("level") + 1) + "? It costs treasury coins (see the config) and holds more guards.",
                                    () -> ClientSetup.send("post_upgrade", pstr, "")));
                }

                // Add is enabled only for a built station with a free slot.
                boolean canAdd = s.getBoolean("built") && s.getInt("used") < s.getInt("slots");
                if (at) button(g, "Add", x + pw - 28 - 44, yy + 2, 40, 14, canAdd, () -> {
                    // Stores the station and resets the scroll so the picker starts at its top.
                    jobAddFor = pos;
                    scroll[Tab.JOBS.ordinal()] = 0;
                }, 0x7CF2A8);
                yy += 20;

                int shown = 0;
                for (Tag w : roster) {
                    CompoundTag m = (CompoundTag) w;
                    // A worker belongs to this station when its job and its packed work position
                    // both match.
                    if (!m.getString("job").equals(s.getString("job")) || m.getLong("workAt") != pos) continue;
                    shown++;
                    small(g, "• " + m.getString("name"), x + 12, yy + 3, Draw.argb(230, 0xE6ECF5));
                    small(g, typeName(m.getString("type")) + " · " + ep(m.getDouble("ep")) + " EP"
                            + (m.getBoolean("follower") ? " · following its owner" : ""), x + 110, yy + 3, Draw.argb(190, 0x9FE0FF));
                    String mid = m.getString("id");
                    // your own, or anyone's with lead
                    if (at && (m.getBoolean("mine") || lead()))
                        button(g, "Remove", x + pw - 28 - 52, yy, 48, 12, true, () -> ClientSetup.send("setjob", mid, "none"), 0xFF6B6B);
                    yy += 14;
                }
                if (shown == 0) {
                    small(g, "No one works here yet.", x + 12, yy + 3, Draw.argb(170, 0x8C9BB4));
                    yy += 14;
                }
            }
            yy += 6;
        }
        g.disableScissor();
    }


    // pick an idle (or otherwise assignable) citizen for the station whose Add was pressed
    private void jobPicker(GuiGraphics g, int x, int y, int bottom, ListTag stations, ListTag roster) {
        // Finds the chosen station by position; if a sync removed it, the picker closes and draws
        // nothing.
        CompoundTag st = null;
        for (Tag t : stations) if (((CompoundTag) t).getLong("pos") == jobAddFor) st = (CompoundTag) t;
        if (st == null) {
            jobAddFor = 0;
            return;
        }
        text(g, "Who should work at the " + st.getString("name") + "?", x, y, 0xE6ECF5);
        button(g, "Back", x + pw - 28 - 44, y - 3, 40, 14, true, () -> jobAddFor = 0);
        y += 16;

        List<CompoundTag> opts = new ArrayList<>();
        for (Tag t : roster) {
            CompoundTag m = (CompoundTag) t;
            // Without a leader's rank only your own citizens are offered.
            if (!m.getBoolean("mine") && !lead()) continue;
            // Citizens already working at this station aren't offered again.
            if (m.getString("job").equals(st.getString("job")) && m.getLong("workAt") == jobAddFor) continue;
            opts.add(m);
        }
        // A stable sort putting citizens with no job first (false sorts before true), keeping
        // roster order within each group.
        opts.sort((a, b) -> Boolean.compare(!a.getString("job").isEmpty(), !b.getString("job").isEmpty()));
        if (opts.isEmpty()) {
            paraSmall(g, "No citizens you can assign. Register some first.", x, y, pw - 28, Draw.argb(190, 0x8C9BB4));
            return;
        }
        int rowh = 16, budget = bottom - y;
        int sc = scrollFor(Math.max(0, opts.size() * rowh - budget));
        scissor(g, px + 2, y, px + pw - 2, bottom);
        String posStr = Long.toString(jobAddFor);
        String job = st.getString("job");
        for (int i = 0; i < opts.size(); i++) {
            CompoundTag m = opts.get(i);
            int ry = y + i * rowh - sc;
            if (ry < y - rowh || ry > bottom) continue;
            Draw.clippedPanel(g, x, ry, pw - 28, 14, 3, 0.6f);
            small(g, m.getString("name"), x + 6, ry + 4, Draw.argb(240, 0xE6ECF5));
            small(g, typeName(m.getString("type")) + " · " + ep(m.getDouble("ep")) + " EP", x + 100, ry + 4, Draw.argb(200, 0x9FE0FF));
            String had = m.getString("job");
            small(g, had.isEmpty() ? "no job" : "now: " + had, x + 220, ry + 4, Draw.argb(190, had.isEmpty() ? 0x7CF2A8 : 0x8C9BB4));
            String mid = m.getString("id");
            // Assign sends the packed position as text and closes the picker.
            button(g, "Assign", x + pw - 28 - 52, ry + 1, 48, 12, true, () -> {
                ClientSetup.send("setjob", mid, posStr);
                jobAddFor = 0;
            }, 0x7CF2A8);
        }
        g.disableScissor();
    }


    /**
     * Party tab: your own citizens that follow you, with Stay home and info buttons, then nearby
     * subordinates not yet registered, each with Send home.
     */
    private void party(GuiGraphics g, long now) {
        int x = px + 14, y = py + 12;
        if (!has()) {
            notInNation(g, x, y);
            return;
        }
        heading(g, "Party", x, y, 0xFFCE6E);
        small(g, "following you " + data.getInt("myFollowers") + " / " + data.getInt("maxFollowers"), x + pw - 28 - 90, y + 2, Draw.argb(220, 0x9FE0FF));
        // All stay home only shows while something follows you.
        if (data.getInt("myFollowers") > 0) {
            button(g, "All stay home", x + pw - 28 - 90 - 84, y - 2, 80, 14, true, () -> ClientSetup.send("stayall", "", ""));
        }
        y += 18;

        List<CompoundTag> following = new ArrayList<>();
        for (Tag t : data.getList("roster", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            if (e.getBoolean("mine") && e.getBoolean("follower")) following.add(e);
        }
        List<CompoundTag> loose = new ArrayList<>();
        for (Tag t : data.getList("nearby", Tag.TAG_COMPOUND)) {
            CompoundTag e = (CompoundTag) t;
            if (!e.getBoolean("registered")) loose.add(e);
        }

        int top = y, bottom = py + ph - 22, rowh = 18;
        // Total height for the scroll limit: two 12-pixel headings, each list at least one row
        // even when empty, and the 18-pixel gap between them.
        int total = 12 + Math.max(1, following.size()) * rowh + 18 + 12 + Math.max(1, loose.size()) * rowh;
        int budget = bottom - top;
        int sc = scrollFor(Math.max(0, total - budget));
        scissor(g, px + 2, top, px + pw - 2, bottom);
        int yy = top - sc;

        text(g, "Citizens following you", x, yy, 0xE6ECF5);
        yy += 12;
        if (following.isEmpty()) {
            small(g, "None. Press Follow on a citizen at a Command Lectern, or tell it to follow with Tensura's command.", x + 4, yy + 4, Draw.argb(180, 0x8C9BB4));
            yy += rowh;
        }
        for (CompoundTag m : following) {
            Draw.clippedPanel(g, x, yy, pw - 28, 16, 3, 0.6f);
            text(g, clipText(m.getString("name"), 110), x + 6, yy + 4, 0xE6ECF5);
            small(g, typeName(m.getString("type")), x + 122, yy + 5, Draw.argb(210, 0x9FE0FF));
            small(g, ep(m.getDouble("ep")) + " EP", x + 210, yy + 5, Draw.argb(220, 0xD8A8FF));
            String eid = m.getString("id");
            int right = x + pw - 28;
            // The info button opens the same citizen card as the roster, which renderScaled shows
            // on this tab too.
            button(g, "i", right - 18, yy + 1, 14, 14, true, () -> infoId = eid, 0x5CC8FF);
            button(g, "Stay home", right - 18 - 70, yy + 1, 66, 14, true, () -> ClientSetup.send("stay", eid, ""));
            yy += rowh;
        }

        yy += 18;
        text(g, "Subordinates with you, not citizens yet", x, yy, 0xE6ECF5);
        yy += 12;
        if (loose.isEmpty()) {
            small(g, "None nearby. Send home makes a subordinate with you a citizen, from anywhere.", x + 4, yy + 4, Draw.argb(180, 0x8C9BB4));
        }
        for (CompoundTag m : loose) {
            Draw.clippedPanel(g, x, yy, pw - 28, 16, 3, 0.6f);
            text(g, clipText(m.getString("name"), 110), x + 6, yy + 4, 0xE6ECF5);
            small(g, typeName(m.getString("type")), x + 122, yy + 5, Draw.argb(210, 0x9FE0FF));
            small(g, ep(m.getDouble("ep")) + " EP", x + 210, yy + 5, Draw.argb(220, 0xD8A8FF));
            String eid = m.getString("id");
            button(g, "Send home", x + pw - 28 - 70, yy + 1, 66, 14, true, () -> ClientSetup.send("sendhome", eid, ""));
            yy += rowh;
        }
        g.disableScissor();
    }


    /**
     * Lists the offerings with their odds and an Offer button; this list doesn't scroll, so it
     * stops at the first card that would pass the view bottom.
     */
    private void offeringPicker(GuiGraphics g, int x, int y, int bottom) {
        text(g, "Choose an offering for " + reviveName, x, y + 2, 0xFFCE6E);
        button(g, "Back", x + pw - 28 - 48, y, 44, 14, true, () -> reviveFor = null);
        int yy = y + 20;
        ListTag offerings = data.getList("offerings", Tag.TAG_COMPOUND);
        for (int i = 0; i < offerings.size(); i++) {
            CompoundTag o = offerings.getCompound(i);
            if (yy > bottom - 26) break;
            boolean afford = o.getBoolean("afford");
            Draw.clippedPanel(g, x, yy, pw - 28, 28, 3, afford ? 0.75f : 0.4f);
            if (afford) Draw.outline(g, x, yy, pw - 28, 28, 3, Draw.argb(96, 0xD8A8FF));
            text(g, o.getString("name"), x + 6, yy + 4, afford ? 0xE6ECF5 : 0x8C9BB4);
            // Odds are rounded to whole percent and the lost share is the remainder, floored at 0:
            // success 0.55 and corrupted 0.3 give 55, 30 and 15.
            int okPct = (int) Math.round(o.getDouble("success") * 100);
            int corPct = (int) Math.round(o.getDouble("corrupted") * 100);
            int lostPct = Math.max(0, 100 - okPct - corPct);
            int col = x + 150;
            small(g, okPct + "% returns", col, yy + 5, Draw.argb(230, 0x7CF2A8));
            small(g, corPct + "% corrupted", col + 58, yy + 5, Draw.argb(230, 0xFF6B6B));
            small(g, lostPct + "% lost", col + 128, yy + 5, Draw.argb(220, 0x8C9BB4));
            small(g, clipText(o.getString("need"), (int) ((pw - 28 - 70) / 0.75f)), x + 6, yy + 17, Draw.argb(210, afford ? 0x9FE0FF : 0xD08080));
            // The offering is sent by its index in the list, with the citizen id captured now for
            // the later confirm.
            String rf = reviveFor, rn = reviveName, istr = Integer.toString(i), oname = o.getString("name");
            // Missing offerings draw a disabled button; offering always asks first.
            button(g, afford ? "Offer" : "Missing", x + pw - 28 - 56, yy + 7, 52, 14, afford, () -> ask("Offer the " + oname.toLowerCase() + " to revive " + rn + "? The offering is used up whatever happens.",
                    () -> { ClientSetup.send("revive", rf, istr); reviveFor = null; }), 0xD8A8FF);
            yy += 32;
        }
        if (offerings.isEmpty()) small(g, "No offerings are set up in the datapack.", x, yy, Draw.argb(190, 0x8C9BB4));
    }


    /**
     * Lists the nation's homes. In pick mode it also opens each home into its beds and offers Move
     * here, Sleep here or Swap for one citizen.
     */
    private void homesView(GuiGraphics g, int cx, int headY, int top, int bottom, boolean mayAssign) {
        ListTag rooms = data.getList("rooms", Tag.TAG_COMPOUND);
        CompoundTag citizen = null;
        if (citizenView.equals("pick")) {
            for (Tag t : data.getList("roster", Tag.TAG_COMPOUND)) if (((CompoundTag) t).getString("id").equals(pickFor)) citizen = (CompoundTag) t;
            // Pick mode needs the citizen still in the roster and a lectern; otherwise it falls
            // back to the plain list.
            if (citizen == null || !mayAssign) { citizenView = "homes"; return; }
            int needW = (int) Math.ceil(citizen.getFloat("width")), needH = (int) Math.ceil(citizen.getFloat("height"));
            text(g, "Choose a home for " + pickName, cx, headY, 0xFFCE6E);
            small(g, "needs at least " + Math.max(1, needW) + " wide, " + Math.max(1, needH) + " high",
                    cx + 6 + font.width("Choose a home for " + pickName), headY + 1, Draw.argb(200, 0x8C9BB4));
            String citizenId = pickFor;
            // Auto sends "auto" instead of a home key, then returns to the roster.
            button(g, "Auto", cx + pw - 28 - 96, headY - 3, 44, 14, true,
                    () -> { ClientSetup.send("sethome", citizenId, "auto"); citizenView = "roster"; });
            button(g, "Back", cx + pw - 28 - 48, headY - 3, 44, 14, true, () -> citizenView = "roster");
            // Pick mode's heading takes an extra 14 pixels, so the list starts lower.
            top += 14;
        }
        if (rooms.isEmpty()) {
            paraSmall(g, "No homes found yet. Build a closed room with a door and beds in your land, then press Check homes now at a lectern.",
                    cx, top, pw - 28, Draw.argb(190, 0x8C9BB4));
            return;
        }
        int viewH = bottom - top;
        // reserve room for the expanded bed lists while picking a home
        int contentH = 0, accH = 20, bedH = 16;
        // Each home adds 20 pixels, plus in pick mode 16 per bed and 2 of padding: a three-bed
        // home takes 70 while picking.
        for (int i = 0; i < rooms.size(); i++) {
            contentH += accH;
            if (citizen != null) contentH += rooms.getCompound(i).getList("bedList", Tag.TAG_COMPOUND).size() * bedH + 2;
        }
        int maxScroll = Math.max(0, contentH - viewH);
        int scroll = scrollFor(maxScroll);
        scissor(g, px + 2, top, px + pw - 2, bottom);
        int y = top - scroll;
        for (int set = 0; set < rooms.size(); set++) {
            CompoundTag room = rooms.getCompound(set);
            // From its use below, indices 1 and 2 are the floor sides, 3 the height and 4..6 the
            // position; a home with fewer than 7 entries is skipped.
            int[] info = room.getIntArray("info");
            ListTag bedList = room.getList("bedList", Tag.TAG_COMPOUND);
            int h = accH + (citizen != null ? bedList.size() * bedH + 2 : 0);
            // Homes that are off-screen or malformed still advance y so later homes keep their
            // place.
            if (info.length < 7 || y > bottom || y + h < top) { y += h; continue; }
            ListTag residents = room.getList("residents", Tag.TAG_STRING);
            // Free beds are beds less residents, floored at 0.
            int beds = room.getInt("beds"), free = Math.max(0, beds - residents.size());
            boolean lives = citizen != null && citizen.getLong("room") == room.getLong("key");
            // home header
            Draw.clippedPanel(g, cx, y, pw - 28, 18, 3, lives ? 1f : 0.6f);
            if (lives) Draw.outline(g, cx, y, pw - 28, 18, 3, Draw.argb(0xC0, 0xFFCE6E));
            text(g, "Home at " + info[4] + ", " + info[5] + ", " + info[6], cx + 6, y + 5, 0xE6ECF5);
            small(g, info[1] + "x" + info[2] + ", " + info[3] + " high · " + beds + " bed" + (beds == 1 ? "" : "s") + ", " + free + " free",
                    cx + 150, y + 2, Draw.argb(210, 0x9FE0FF));
            StringBuilder who = new StringBuilder();
            for (Tag t : residents) { if (who.length() > 0) who.append(", "); who.append(t.getAsString()); }
            small(g, clipText(who.length() == 0 ? "empty" : who.toString(),
                    (int) ((pw - 28 - 150 - 70) / 0.75f)), cx + 150, y + 10, Draw.argb(190, who.length() == 0 ? 0x8C9BB4 : 0xE6ECF5));
            boolean fits = true;
            String citizenId = pickFor;
            if (citizen != null) {
                int needW = (int) Math.ceil(citizen.getFloat("width")), needH = (int) Math.ceil(citizen.getFloat("height"));
                // A home fits when its smaller floor side reaches the body's width and its height
                // reaches the body's height: a 3x2 room 3 high fits a body needing 2 wide and 2
                // high.
                fits = Math.min(info[1], info[2]) >= needW && info[3] >= needH;
                String key = Long.toString(room.getLong("key"));
                // The home the citizen lives in gets a label instead of a button.
                if (lives) small(g, "lives here", cx + pw - 28 - 62, y + 6, Draw.argb(220, 0xFFCE6E));
                else button(g, fits ? "Move here" : "Too small", cx + pw - 28 - 66, y + 2, 62, 14, free > 0,
                        () -> { ClientSetup.send("sethome", citizenId, key); citizenView = "roster"; }, fits ? 0xFFCE6E : 0xFF6B6B);
            }
            y += accH;
            // beds, listed only while picking a home for a citizen
            if (citizen != null) {
                long mine = citizen.getLong("bed");
                // Worded for the swap question: with a bed of its own the displaced citizen takes
                // it, otherwise it gets the next free bed it fits in.
                String consequence = mine != 0 && citizen.getBoolean("home") ? " moves to " + pickName + "'s bed." : " gets the next free bed it fits in.";
                for (int bedIndex = 0; bedIndex < bedList.size(); bedIndex++) {
                    CompoundTag bed = bedList.getCompound(bedIndex);
                    long key = bed.getLong("pos");
                    BlockPos bedPos = BlockPos.of(key);
                    // A bed counts as occupied only when someone else is in it.
                    boolean myBed = key == mine, occupied = bed.contains("who") && !myBed;
                    int bx = cx + 14, bw = (pw - 28) - 14;
                    Draw.clippedPanel(g, bx, y, bw, 14, 2, myBed ? 0.9f : 0.4f);
                    small(g, "Bed at " + bedPos.getX() + ", " + bedPos.getY() + ", " + bedPos.getZ(), bx + 6, y + 4, Draw.argb(220, 0xE6ECF5));
                    small(g, myBed ? pickName + " sleeps here" : occupied ? bed.getString("who") : "free", bx + 130, y + 4,
                            Draw.argb(200, myBed ? 0xFFCE6E : occupied ? 0xE6ECF5 : 0x8C9BB4));
                    // Bed choices are sent as "bed:" followed by the packed position.
                    String bedKey = "bed:" + key;
                    if (!myBed) {
                        String label = !fits ? "Too small" : occupied ? "Swap" : "Sleep here";
                        String occupant = bed.getString("who");
                        Runnable act = () -> { ClientSetup.send("sethome", citizenId, bedKey); citizenView = "roster"; };
                        // Taking an occupied bed asks first; a free bed is taken at once.
                        button(g, label, bx + bw - 64, y, 60, 14, true,
                                occupied ? () -> ask(pickName + " takes " + occupant + "'s bed, and " + occupant + consequence + " Swap them?", act) : act,
                                fits ? 0xFFCE6E : 0xFF6B6B);
                    }
                    y += bedH;
                }
                y += 2;
            }
        }
        g.disableScissor();
    }


    /**
     * Land tab map view: a square chunk grid centred on viewCx/viewCz, coloured from the ownership
     * lookup, with markers for core chunks, the selected chunk, buy and claim picks, captured
     * chunks and the player. A side panel shows what the selected chunk allows, and the grid's
     * geometry and cells are copied into fields for the mouse handlers.
     */
    private void land(GuiGraphics g, long tick) {
        int x = px + 14, y = py + 12;

        heading(g, "Land", x, y, 0xFFCE6E);
        // Switch between the map and the deals list.
        if (has()) {
            // Counts offers waiting on this nation's answer for the Deals label.
            int deals = 0;
            for (Tag t : data.getList("landOffers", Tag.TAG_COMPOUND)) if (((CompoundTag) t).getBoolean("myTurn")) deals++;
            button(g, deals > 0 ? "Deals (" + deals + ")" : "Deals", px + pw - 14 - 64, y - 2, 64, 14,
                    !landView.equals("deals"), () -> { landView = "deals"; scroll[Tab.LAND.ordinal()] = 0; });
            button(g, "Map", px + pw - 14 - 64 - 44, y - 2, 40, 14,
                    !landView.equals("map"), () -> landView = "map");
            // The deals view replaces the map entirely and returns.
            if (landView.equals("deals")) { landDeals(g, x, y + 18); return; }
        }
        y += 18;
        // Big map on the left, panel with the selected chunk on the right.
        ListTag nations = data.getList("mapNations", Tag.TAG_COMPOUND);
        // Start the view on you.
        if (!viewInit) { viewCx = data.getInt("playerChunkX"); viewCz = data.getInt("playerChunkZ"); viewInit = true; }
        // Rebuild the ownership lookup only when the nation list changes.
        if (nations != ownSrc && !nations.equals(ownSrcCopy)) { own = MapTiles.build(nations); ownSrcCopy = nations.copy(); }
        // Remembered every frame, so the next frame's identity test short-circuits when the same
        // list object is passed again.
        ownSrc = nations;
        // As big as fits next to the panel.
        int pxSize = Math.max(80, Math.min(ph - 68, px + pw - 14 - 150 - x));
        // Clamp the zoom; round the chunk count up so the map edge is covered.
        viewCell = Math.max(3, Math.min(24, viewCell));
        int cs2 = viewCell;
        // Chunks per side, rounded up so the edge is covered: a 240-pixel map at 10 per chunk is
        // 24 chunks, at 7 it's 35 with the last column partly clipped.
        int n = (pxSize + cs2 - 1) / cs2;
        int pcx = viewCx, pcz = viewCz;
        // Look up the owner of every visible chunk.
        int baseX = pcx - n / 2, baseZ = pcz - n / 2;
        // Owner code per visible chunk, row-major by z then x. From its use below, 10000 and up
        // marks a nation's core chunk (index is value - 10000), 0 and up a nation index into
        // mapNations, -2 a chunk claimed through FTB Chunks, and other negatives wilderness.
        int[] cells = new int[n * n];
        for (int z = 0; z < n; z++)
            for (int xx = 0; xx < n; xx++)
                cells[z * n + xx] = own.at(baseX + xx, baseZ + z);
        ListTag mapNations = data.getList("mapNations", Tag.TAG_COMPOUND);
        int mine = -1;
        // Index of this player's nation among mapNations, or -1; the last entry flagged mine wins.
        for (int i = 0; i < mapNations.size(); i++) if (mapNations.getCompound(i).getBoolean("mine")) mine = i;
        int n0 = n, px0 = pxSize, x0 = x, y0 = y, cs0 = cs2;
        // Stores this frame's geometry and cells for mouseClicked, mouseDragged, mouseReleased and
        // mouseScrolled.
        mapCell = cs0; mapX0 = x0; mapY0 = y0; mapSize = n0; mapPxW = px0;
        lastBaseX = baseX; lastBaseZ = baseZ; lastSize = n0; lastCells = cells;
        // Map frame, then clip drawing to the map.
        Draw.clippedPanel(g, x0 - 3, y0 - 3, px0 + 6, px0 + 6, 3, 1f);
        // Clips everything up to the hover text to the map square.
        scissor(g, x0, y0, x0 + px0, y0 + px0);
        // Tiles first, then the markers on top.
        String hover = null;
        MapTiles.draw(g, x0, y0, cs0, n0, baseX, baseZ, own, tick);
        // Chunk under the cursor.
        int hcx = -1, hcz = -1;
        if (mxv >= x0 && mxv < x0 + px0 && myv >= y0 && myv < y0 + px0) {
            // Integer division picks the cell; it is only done when the pointer is inside the map,
            // so hcx and hcz stay -1 otherwise.
            hcx = (mxv - x0) / cs0; hcz = (myv - y0) / cs0;
        }
        for (int z = 0; z < n0; z++) {
            for (int xx = 0; xx < n0; xx++) {
                int raw = cells[z * n0 + xx];
                // Core chunks carry the 10000 offset; removing it gives the nation index.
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
                    if (cs0 >= 5) Draw.outline(g, bx, by, cs0, cs0, 1, Draw.argb(255, 0xFFE070));
                }
                // Hovered chunk.
                if (xx == hcx && z == hcz)
                    Draw.outline(g, bx - 1, by - 1, cs0 + 1, cs0 + 1, 1, Draw.argb(160, 0xE6ECF5));
            }
        }
        // Box being dragged in claim mode. Gold to pick, red to unpick.
        if (boxing) {
            // Converts the box corners to grid indices and clips them to the grid.
            int ax = Math.min(boxAi, boxBi) - baseX, ax2 = Math.max(boxAi, boxBi) - baseX;
            int az = Math.min(boxAj, boxBj) - baseZ, az2 = Math.max(boxAj, boxBj) - baseZ;
            int x1 = Math.max(0, ax), z1 = Math.max(0, az);
            int x2 = Math.min(n0 - 1, ax2), z2 = Math.min(n0 - 1, az2);
            // Nothing is drawn when the box lies wholly outside the view.
            if (x2 >= x1 && z2 >= z1) {
                int bc = boxRemove ? 0xFF6060 : 0xFFE070;
                g.fill(x0 + x1 * cs0, y0 + z1 * cs0, x0 + (x2 + 1) * cs0, y0 + (z2 + 1) * cs0, Draw.argb(64, bc));
                Draw.outline(g, x0 + x1 * cs0, y0 + z1 * cs0, (x2 - x1 + 1) * cs0, (z2 - z1 + 1) * cs0, 1, Draw.argb(255, bc));
            }
        }
        // Captured chunks: darkened, with a diagonal cross in the captor's colour.
        String capWho = null;
        // Captured chunks are drawn over the grid from their own list, and the one under the
        // pointer names its captor in the hover text.
        for (Tag t : data.getList("capturedCells", Tag.TAG_COMPOUND)) {
            CompoundTag c = (CompoundTag) t;
            int ax = c.getInt("x") - baseX, az = c.getInt("z") - baseZ;
            if (ax < 0 || az < 0 || ax >= n0 || az >= n0) continue;
            int cx3 = x0 + ax * cs0, cy3 = y0 + az * cs0;
            int col = c.getInt("color");
            g.fill(cx3, cy3, cx3 + cs0, cy3 + cs0, Draw.argb(80, 0));
            int ember = Draw.argb(240, col);
            // Draws both diagonals one pixel at a time, corner to corner, making an X the width of
            // the cell.
            for (int s = 0; s < cs0; s++) {
                // diagonal both ways (corner to corner) for a clear X
                g.fill(cx3 + s, cy3 + s, cx3 + s + 1, cy3 + s + 1, ember);
                g.fill(cx3 + cs0 - 1 - s, cy3 + s, cx3 + cs0 - s, cy3 + s + 1, ember);
            }
            Draw.outline(g, cx3, cy3, cs0, cs0, 1, ember);
            if (ax == hcx && az == hcz) capWho = c.getString("by");
        }
        // Hover text for the chunk under the cursor.
        if (hcx >= 0 && hcz >= 0) {
            // The hover line names the owner, FTB claim or wilderness, using the same decoding as
            // the cells.
            int a = cells[hcz * n0 + hcx];
            int o = a >= 10000 ? a - 10000 : a;
            String who = o >= 0 && o < mapNations.size() ? mapNations.getCompound(o).getString("name")
                    : o == -2 ? "Claimed (FTB)" : "Wilderness";
            hover = "Chunk " + (baseX + hcx) + ", " + (baseZ + hcz) + " · " + who
                    + (capWho != null ? " · captured by " + capWho : "");
        }
        g.disableScissor();

        // Click a chunk on the map to see who owns it and what to do.
        if (n0 > 1) hit(x0, y0, px0, px0, () -> {
            // Recomputed from the pointer at click time; the geometry matches the drawn map
            // because the target only lives one frame.
            int c2 = (mxv - x0) / cs0, rr = (myv - y0) / cs0;
            if (c2 >= 0 && rr >= 0 && c2 < n0 && rr < n0) {
                selX = baseX + c2; selZ = baseZ + rr;
            }
        });
        // Your position.
        int px2 = data.getInt("playerChunkX") - baseX, pz2 = data.getInt("playerChunkZ") - baseZ;
        // The player's marker is only drawn when their chunk is on the visible grid.
        if (px2 >= 0 && pz2 >= 0 && px2 < n0 && pz2 < n0) {
            int mxp = x0 + px2 * cs0 + cs0 / 2, myp = y0 + pz2 * cs0 + cs0 / 2;
            int pc2 = Draw.argb(255, 0xFFFFFF);
            g.fill(mxp - 1, myp - 1, mxp + 2, myp + 2, pc2);
        }
        small(g, "N ↑", x0, y0 + px0 + 3, Draw.argb(160, 0x8C9BB4));
        if (hover != null) small(g, hover, x0 + 26, y0 + px0 + 3, Draw.argb(230, 0xE6ECF5));
        // Zoom and map controls under the map.
        int by0 = y0 + px0 + 15;
        // Zooms out by about 1/1.3, at least one pixel, never below 3: 10 becomes 7 and 4 becomes
        // 3.
        button(g, "-", x0, by0, 16, 14, true, () -> viewCell = Math.max(3, Math.min(viewCell - 1, (int) (viewCell / 1.3))));
        // Zooms in by about 1.3, at least one pixel, never above 24: 10 becomes 13 and 20 becomes
        // 24.
        button(g, "+", x0 + 19, by0, 16, 14, true, () -> viewCell = Math.min(24, Math.max(viewCell + 1, (int) Math.ceil(viewCell * 1.3))));
        int bx = x0 + 38;
        // Center on me only shows once the view has moved off the player's chunk; it also sends
        // map_reset.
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
                // Toggling mode ends any drag in progress, and turning it off clears the picks.
                claimMode = !claimMode; boxing = false; if (!claimMode) claimPick.clear();
            });
            bx += 82;
        }
        small(g, claimMode ? "Drag a box to pick chunks (drag over picks to unpick)"
                : "Scroll to zoom, drag to pan", bx, by0 + 3, Draw.argb(150, 0x8C9BB4));

        // Side panel right of the map.
        int sx = x0 + px0 + 12, sy = y, sw = pw - 14 - (x0 + px0 + 12 - px);
        // Outside the Overworld the side panel only shows this notice.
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
            // Claim mode replaces the selected-chunk panel while it's on.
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
                // Each further chunk costs more: chunk i (from 0) costs base × (1 + (bought + i) ×
                // growth), rounded. With base 100, growth 0.1, 5 bought and 2 picked the cost is
                // 150 + 160 = 310.
                for (int i = 0; i < picked; i++) cost += Math.round(base * (1.0 + (bought + i) * growth));
                // The raw treasury decides whether the treasury line turns red for a cost it can't
                // cover.
                long treas = data.getLong("treasuryRaw");
                small(g, picked + " chunk" + (picked == 1 ? "" : "s") + " picked", sx, sy, Draw.argb(240, 0xFFE070)); sy += 11;
                small(g, "Cost: " + TensuraNations.money.format(cost), sx, sy, Draw.argb(220, 0xFFCE6E)); sy += 10;
                small(g, "Treasury: " + data.getString("treasury"), sx, sy,
                        Draw.argb(treas >= cost ? 200 : 255, treas >= cost ? 0x8C9BB4 : 0xFF6B6B)); sy += 10;
                small(g, "Limit: " + data.getInt("chunks") + " / " + data.getInt("cap") + " chunks", sx, sy, Draw.argb(200, 0x8C9BB4));
                sy += 14;
                StringBuilder sb = new StringBuilder();
                // The chunks are sent as "x,z;x,z" in the order they were picked.
                for (long key : claimPick) {
                    if (sb.length() > 0) sb.append(';');
                    sb.append(ChunkPos.getX(key)).append(',').append(ChunkPos.getZ(key));
                }
                String claimList = sb.toString();
                button(g, "Claim " + picked, sx, sy, Math.min(sw, 80), 16, true, () -> {
                    ClientSetup.send("claim_many", claimList, "");
                    claimPick.clear();
                });
                button(g, "Clear", sx + Math.min(sw, 80) + 4, sy, 40, 16, true, claimPick::clear);
                sy += 22;
            }
        } else if (selX != Integer.MIN_VALUE) {
            // The chunk you clicked. Its owner, and what your rank can do about it.
            int cx0 = selX - baseX, cz0 = selZ - baseZ;
            // -99 marks a selected chunk that is no longer on the visible grid.
            int a = (cx0 < 0 || cz0 < 0 || cx0 >= n0 || cz0 >= n0) ? -99 : cells[cz0 * n0 + cx0];
            int o = a >= 10000 ? a - 10000 : a;
            text(g, "Chunk " + selX + ", " + selZ, sx, sy, 0xFFCE6E); sy += 12;
            int ax = selX, az = selZ;
            if (a == -99) { small(g, "Off the map. Walk closer.", sx, sy, Draw.argb(200, 0x8C9BB4)); }
            else if (o == mine && mine >= 0) {
                small(g, "Your land.", sx, sy, Draw.argb(200, 0xA8E6C0)); sy += 12;
                if (manage()) {
                    // Release is disabled on the core chunk (code 10000 and up) and refunds half,
                    // as the question says.
                    button(g, "Release (half back)", sx, sy, Math.min(sw, 120), 16, a < 10000,
                            () -> ask("Release chunk " + ax + ", " + az + "? You get half its price back.",
                                    () -> ClientSetup.send("unclaim", ax + "", az + "")));
                }
                sy += 22;
                // Lease it out.
                if (lead()) {
                    CompoundTag li = null;
                    // Looks for this nation's own rent listing of the selected chunk.
                    for (Tag t : data.getList("market", Tag.TAG_COMPOUND)) {
                        CompoundTag c = (CompoundTag) t;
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
                        // A listing is sent as "x,z" with "price|days".
                        button(g, "List", sx + 98, sy, 34, 14, true, () -> ClientSetup.send("land_list",
                                ax + "," + az, rentPriceBox.getValue() + "|" + rentDaysBox.getValue()));
                        sy += 16;
                        small(g, "Up to " + data.getInt("maxLeaseDays") + " days. Not the 5x5 around the core.", sx, sy, Draw.argb(160, 0x8C9BB4));
                    }
                }
            }
            else if (o >= 0) {
                small(g, "Belongs to " + mapNations.getCompound(o).getString("name") + ".", sx, sy, Draw.argb(200, 0x8C9BB4)); sy += 12;
                String otherId = mapNations.getCompound(o).getString("id");
                long key = ChunkPos.asLong(selX, selZ);
                // Only leaders can build buy offers, and only for a nation with an id.
                if (lead() && !otherId.isEmpty()) {
                    boolean sel = buyPick.contains(key);
                    // An offer holds at most 16 chunks; removing stays enabled at the cap.
                    button(g, sel ? "Remove from offer" : "Add to buy offer", sx, sy, Math.min(sw, 110), 14, sel || buyPick.size() < 16, () -> {
                        // Picking a chunk from a different nation starts a new offer.
                        if (!buyFrom.equals(otherId)) { buyPick.clear(); buyFrom = otherId; }
                        // Toggles the chunk: remove returns false when it wasn't picked, and then
                        // it is added.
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
                // Adjacency is tested in the four directions on the visible grid; isOwner treats
                // neighbours off the grid as not owned.
                small(g, adjacent ? "Wilderness next to your land." : "Wilderness. Only chunks touching your land can be bought.", sx, sy, Draw.argb(200, 0x8C9BB4)); sy += 12;
                if (manage()) {
                    // Buying is disabled unless the chunk touches your land.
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
            String target = "";
            // Looks up the target nation's display name by id; an empty result reads as "them".
            for (int i = 0; i < mapNations.size(); i++) if (mapNations.getCompound(i).getString("id").equals(buyFrom)) target = mapNations.getCompound(i).getString("name");
            small(g, "Offer to " + (target.isEmpty() ? "them" : target) + " for " + buyPick.size() + " chunk" + (buyPick.size() == 1 ? "" : "s") + ":", sx, oy, Draw.argb(230, 0xFFE070));
            place(buyPriceBox, sx + 4, oy + 13, 64);
            StringBuilder sb = new StringBuilder();
            for (long key : buyPick) { if (sb.length() > 0) sb.append(';'); sb.append(ChunkPos.getX(key)).append(',').append(ChunkPos.getZ(key)); }
            String offerList = sb.toString();
            String from = buyFrom;
            // An offer is sent to the target nation's id as "price|x,z;x,z" and then cleared.
            button(g, "Send", sx + 74, oy + 10, 36, 14, true, () -> { ClientSetup.send("land_offer", from, buyPriceBox.getValue() + "|" + offerList); buyPick.clear(); });
            button(g, "Clear", sx + 114, oy + 10, 36, 14, true, buyPick::clear);
        }
        int lh = py + ph - 44;
        // The legend uses your nation's colour, or a fixed colour when you have no land on the
        // map.
        legend(g, sx, lh, mine >= 0 ? mapNations.getCompound(mine).getInt("color") : 0x5CC8FF, "Your land");
        legend(g, sx, lh + 10, 0x1A2C4C, "Wilderness");
    }


    /**
     * Deals view of the Land tab: offers, leases and the rent market stacked in one scrolled
     * column. The content height is only known once everything is drawn, so the scroll clamp comes
     * last.
     */
    private void landDeals(GuiGraphics g, int x, int y) {
        boolean lead = lead();
        // mark records where this view's targets begin, for dropHitsOutside at the end.
        int left = x, top = y, clipBot = py + ph - 10, cw = pw - 28, mark = hitCount();
        scissor(g, px + 2, top, px + pw - 2, clipBot);
        // Reads the stored offset without clamping, treating a negative one as 0; the clamp at the
        // end corrects it for the next frame.
        int o = scroll[Tab.LAND.ordinal()] > 0.0F ? (int) scroll[Tab.LAND.ordinal()] : 0; y -= o;
        if (!lead) { small(g, "Only the Ruler and Co-Ruler can make land deals.", x, y, Draw.argb(200, 0xFFCE6E)); y += 12; }
        if (data.getInt("crateItems") > 0) {
            small(g, "Your Lease Crate by the core holds " + data.getInt("crateItems") + " stacks from an ended lease.",
                    x, y, Draw.argb(230, 0xFFCE6E)); y += 12;
        }
        text(g, "Offers to buy land", x, y, 0xFFCE6E); y += 12;
        ListTag offers = data.getList("landOffers", Tag.TAG_COMPOUND);
        if (offers.isEmpty()) {
            small(g, "None. On the Map, pick a neighbour's chunks with Add to buy offer, type a price and Send.",
                    x, y, Draw.argb(180, 0x8C9BB4)); y += 12;
        }
        for (Tag t : offers) {
            CompoundTag offer = (CompoundTag) t;
            String oid = offer.getString("id");
            Draw.clippedPanel(g, left, y, cw, 30, 3, 0.65f);
            String line = (offer.getBoolean("buying") ? "You offer " + offer.getString("other")
                    : offer.getString("other") + " offers you") + " " + offer.getString("price")
                    + " for " + offer.getInt("chunks") + " chunk" + (offer.getInt("chunks") == 1 ? "" : "s")
                    + " (" + offer.getString("where") + ")";
            small(g, clipText(line, cw - 10), left + 5, y + 4, Draw.argb(235, 0xE6ECF5));
            int bx = left + 5, by = y + 14;
            // Offers awaiting this nation's answer get Accept, Decline and Counter; the others can
            // be withdrawn.
            if (offer.getBoolean("myTurn")) {
                button(g, "Accept", bx, by, 44, 13, lead, () -> ClientSetup.send("land_accept", oid, ""), 0x7CF2A8);
                bx += 48;
                button(g, "Decline", bx, by, 46, 13, lead, () -> ClientSetup.send("land_decline", oid, ""), 0xFF6B6B);
                bx += 52;
                // The counter box is only placed when its row is wholly inside the clip, so it
                // never draws or takes focus outside it.
                if (by > top && by + 13 < clipBot) { place(counterBox, bx + 4, by + 2, 56); bx += 64; }
                // Counter sends whatever is in the shared counter box.
                button(g, "Counter", bx, by, 48, 13, lead, () -> ClientSetup.send("land_counter", oid, counterBox.getValue()));
                bx += 52;
            } else {
                small(g, "Waiting for their answer.", bx, by + 3, Draw.argb(180, 0x8C9BB4));
                bx += 100;
                button(g, "Withdraw", bx, by, 54, 13, lead, () -> ClientSetup.send("land_cancel", oid, ""), 0xFF6B6B);
            }
            y += 33;
        }
        y += 6;
        text(g, "Leases", x, y, 0xFFCE6E); y += 12;
        ListTag leases = data.getList("leases", Tag.TAG_COMPOUND);
        if (leases.isEmpty()) { small(g, "None.", x, y, Draw.argb(180, 0x8C9BB4)); y += 12; }
        for (Tag t : leases) {
            CompoundTag l = (CompoundTag) t;
            String lid = l.getString("id");
            Draw.clippedPanel(g, left, y, cw, 18, 3, 0.6f);
            boolean renting = l.getBoolean("renting");
            // WarScreen.dur formats the time left; paused leases say why.
            String line = (renting ? "Renting chunk " : "Rented out chunk ") + l.getInt("x") + ", " + l.getInt("z")
                    + (renting ? " from " : " to ") + l.getString("other") + " \u00b7 "
                    + WarScreen.dur(l.getLong("left")) + " left"
                    + (l.getBoolean("paused") ? " (paused: you're at war)" : "")
                    + " \u00b7 paid " + l.getString("paid");
            small(g, clipText(line, cw - 110), left + 5, y + 5, Draw.argb(230, 0xE6ECF5));
            if (renting) {
                button(g, "Give back", left + cw - 5 - 60, y + 2, 60, 13, lead,
                        () -> ask("Give the land back now? You don't get the rent back, and your things there go to the Lease Crate.",
                                () -> ClientSetup.send("land_end", lid, "")));
            } else {
                // Ending early warns that the whole rent is paid back.
                button(g, "End early", left + cw - 5 - 96, y + 2, 96, 13, lead,
                        () -> ask("End the lease early? You pay back all " + l.getString("paid") + " of rent.",
                                () -> ClientSetup.send("land_end", lid, "")), 0xFF6B6B);
            }
            y += 21;
        }
        y += 6;
        text(g, "Land for rent", x, y, 0xFFCE6E); y += 12;
        ListTag market = data.getList("market", Tag.TAG_COMPOUND);
        if (market.isEmpty()) {
            small(g, "Nothing listed. On the Map, pick a chunk of yours to rent it out.", x, y, Draw.argb(180, 0x8C9BB4)); y += 12;
        }
        for (Tag t : market) {
            CompoundTag m2 = (CompoundTag) t;
            String mid = m2.getString("id");
            Draw.clippedPanel(g, left, y, cw, 18, 3, 0.55f);
            g.fill(left + 4, y + 6, left + 8, y + 10, Draw.argb(255, m2.getInt("color")));
            String line = m2.getString("owner") + " \u00b7 chunk " + m2.getInt("x") + ", " + m2.getInt("z")
                    + " \u00b7 " + m2.getString("perDay") + " a day for " + m2.getInt("days") + " days ("
                    + m2.getString("total") + ")";
            small(g, clipText(line, cw - 90), left + 12, y + 5, Draw.argb(230, 0xE6ECF5));
            if (m2.getBoolean("mine")) {
                button(g, "Remove", left + cw - 5 - 50, y + 2, 50, 13, lead, () -> ClientSetup.send("land_unlist", mid, ""), 0xFF6B6B);
            } else {
                button(g, "Rent", left + cw - 5 - 44, y + 2, 44, 13, lead,
                        () -> ask("Rent it for " + m2.getString("total") + "? It's paid now, up front.",
                                () -> ClientSetup.send("land_rent", mid, "")), 0x7CF2A8);
            }
            y += 21;
        }
        g.disableScissor();
        dropHitsOutside(mark, top, clipBot);
        // Clamps the Land scroll to the content height: y has been shifted up by o, so y + o is
        // the unscrolled bottom.
        scrollFor(Math.max(0, y + o - clipBot));
    }


    /** Is this grid cell the team's? Cell values of 10000 and up carry the team id offset by 10000. */
    private static boolean isOwner(int[] ter, int size, int dx, int dz, int team) {
        // Neighbours off the grid count as not owned.
        if (dx < 0 || dz < 0 || dx >= size || dz >= size) return false;
        int v = ter[dz * size + dx];
        // Strips the core-chunk offset before comparing, so a core chunk counts as the nation's
        // land.
        return (v >= 10000 ? v - 10000 : v) == team;
    }


    /**
     * A 7-pixel colour square and its label.
     */
    private void legend(GuiGraphics g, int x, int y, int color, String label) {
        g.fill(x, y + 1, x + 7, y + 8, Draw.argb(192, color));
        small(g, label, x + 11, y + 1, Draw.argb(190, 0x8C9BB4));
    }


    /**
     * Treasury tab: balance, carried coins and vault count, deposit and withdraw at a vault, a
     * money-format hint, the Steward or General daily limit, and a scrolled log.
     */
    private void treasury(GuiGraphics g, long t) {
        int x = px + 14, y = py + 12;
        if (!has()) { notInNation(g, x, y); return; }
        heading(g, "Treasury", x, y, 0xFFCE6E); y += 18;
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        // The balance is drawn at 1.6 scale.
        pose.scale(1.6f, 1.6f, 1f);
        g.drawString(font, data.getString("treasury"), 0, 0, Draw.argb(255, 0xFFCE6E), false);
        pose.popPose();
        small(g, "You carry " + data.getString("carried"), x + 200, y + 4, Draw.argb(200, 0x8C9BB4));
        y += 20;
        small(g, "Vaults: " + data.getInt("vaults") + " / " + data.getInt("vaultCap"),
                x + 200, y + 14, Draw.argb(200, 0x8C9BB4));
        // Deposit and withdraw only work at a Treasury Vault.
        if (data.getBoolean("atVault")) {
            // Deposit and withdraw both read the amount box; Deposit all sends "all".
            place(amountBox, x + 4, y + 3, 90);
            button(g, "Deposit", x + 106, y, 60, 16, true, () -> ClientSetup.send("deposit", amountBox.getValue(), ""));
            button(g, "Deposit all", x + 170, y, 74, 16, true, () -> ClientSetup.send("deposit", "all", ""));
            // Withdraw needs a managing rank.
            button(g, "Withdraw", x + 248, y, 64, 16, manage(),
                    () -> ClientSetup.send("withdraw", amountBox.getValue(), ""));
        } else if (data.getInt("vaults") == 0) {
            lock(g, x, y + 4, 1f);
            small(g, "Build a Treasury Vault in your land to deposit and withdraw.", x + 11, y + 5, Draw.argb(220, 0xFFCE6E));
        } else {
            lock(g, x, y + 4, 1f);
            small(g, "Deposit and withdraw at one of your Treasury Vaults.", x + 11, y + 5, Draw.argb(220, 0xFFCE6E));
        }
        y += 20;
        // The "lc" flag selects which deposit hint is shown.
        boolean lc = data.getBoolean("lc");
        y = paraSmall(g, lc ? "Coins come from your coin pouch first, then loose coins in your inventory. Type 50s, 2g or 1g 50s."
                : "Deposits take the server's currency item from your inventory.",
                x, y, pw - 28, Draw.argb(200, 0x9FE0FF));
        // Only Stewards and Generals see their daily withdrawal limit.
        if (power().equals("STEWARD") || power().equals("GENERAL")) {
            y = paraSmall(g, "As " + rankTitle(power()) + " you can withdraw up to " + data.getString("stewardLimit")
                    + " a day.", x, y, pw - 28, Draw.argb(200, 0x8C9BB4));
        }
        y += 6;
        text(g, "Log", x, y, 0xE6ECF5); y += 12;
        int logTop = y, logBot = py + ph - 22;
        ListTag log = data.getList("log", Tag.TAG_COMPOUND);
        // An empty log returns before any scissor is set.
        if (log.isEmpty()) { small(g, "Nothing has moved yet.", x, y, Draw.argb(180, 0x8C9BB4)); return; }
        SimpleDateFormat fmt = new SimpleDateFormat("MMM d HH:mm");
        int rowH = 11;
        // 11-pixel rows; 30 entries need 330 pixels.
        int o = scrollFor(Math.max(0, log.size() * rowH - (logBot - logTop)));
        scissor(g, px + 2, logTop, px + pw - 2, logBot);
        for (int i = 0; i < log.size(); i++) {
            CompoundTag e = log.getCompound(i);
            int ry = logTop + i * rowH - o;
            if (ry < logTop - rowH || ry > logBot) continue;
            small(g, fmt.format(new Date(e.getLong("time"))), x, ry, Draw.argb(170, 0x8C9BB4));
            boolean plus = e.getBoolean("plus");
            small(g, (plus ? "+" : "-") + e.getString("amount"), x + 62, ry, Draw.argb(240, plus ? 0x7CF2A8 : 0xFF6B6B));
            small(g, e.getString("who") + " \u00b7 " + e.getString("what"), x + 130, ry, Draw.argb(210, 0xE6ECF5));
        }
        g.disableScissor();
    }


    /**
     * Every nation in a table sorted by nationSort, with your nation highlighted and an info
     * button per row that requests that nation's details and opens its card.
     */
    private void nations(GuiGraphics g, long t) {
        int x = px + 14, y = py + 12;
        heading(g, "All nations", x, y, 0xFFCE6E);
        // Sort choice, right-aligned on the header row.
        int sx = x + pw - 28;
        for (String s : new String[]{"name", "land", "level", "ep"}) {
            // "ep" is shown as "EP"; the other keys are capitalised.
            String lab = s.equals("ep") ? "EP" : s.substring(0, 1).toUpperCase() + s.substring(1);
            int bw = font.width(lab) + 12;
            sx -= bw + 3;
            // Changing the sort resets the scroll.
            button(g, lab, sx, y - 2, bw, 14, !s.equals(nationSort), () -> { nationSort = s; scroll[Tab.NATIONS.ordinal()] = 0; });
        }
        small(g, "Sort:", sx - 26, y + 1, Draw.argb(180, 0x8C9BB4));
        y += 18;
        small(g, "#", x, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Nation", x + 14, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Level", x + 130, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Total EP", x + 200, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Players", x + 270, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Land", x + 312, y, Draw.argb(160, 0x8C9BB4));
        small(g, "Ruler", x + 345, y, Draw.argb(160, 0x8C9BB4));
        if (has()) small(g, "War", x + 392, y, Draw.argb(160, 0x8C9BB4));
        y += 10;
        List<CompoundTag> nations = new ArrayList<>();
        for (Tag tg : data.getList("nations", Tag.TAG_COMPOUND)) nations.add((CompoundTag) tg);
        Comparator<CompoundTag> cmp = switch (nationSort) {
            // Name sorts ascending ignoring case; land, level and ep sort descending, and level
            // breaks ties by ep.
            case "name"  -> Comparator.comparing(n -> n.getString("name").toLowerCase());
            case "land"  -> Comparator.comparingInt((CompoundTag n) -> n.getInt("chunks")).reversed();
            case "level" -> Comparator.comparingInt((CompoundTag n) -> n.getInt("levelIndex")).reversed()
                    .thenComparing(Comparator.comparingDouble((CompoundTag n) -> n.getDouble("ep")).reversed());
            default      -> Comparator.comparingDouble((CompoundTag n) -> n.getDouble("ep")).reversed();
        };
        nations.sort(cmp);
        if (nations.isEmpty()) { small(g, "No nations have been founded yet.", x, y + 4, Draw.argb(180, 0x8C9BB4)); return; }
        int rowH = 14, listTop = y, listBot = py + ph - 22;
        int o = scrollFor(Math.max(0, nations.size() * rowH - (listBot - listTop)));
        scissor(g, px + 2, listTop, px + pw - 2, listBot);
        for (int i = 0; i < nations.size(); i++) {
            CompoundTag n = nations.get(i);
            int ry = listTop + i * rowH - o;
            if (ry < listTop - rowH || ry > listBot) continue;
            // Your own nation's row gets a gold backdrop.
            if (n.getBoolean("mine")) g.fill(x - 4, ry - 2, x + pw - 24, ry + rowH - 3, Draw.argb(48, 0xFFCE6E));
            small(g, "" + (i + 1), x, ry + 2, Draw.argb(160, 0x8C9BB4));
            String tag = n.getString("tag");
            text(g, clipText((tag.isEmpty() ? "" : "[" + tag + "] ") + n.getString("name"), 112), x + 14, ry,
                    Draw.argb(255, n.getInt("color")));
            small(g, n.getString("level"), x + 130, ry + 2, Draw.argb(220, 0x9FE0FF));
            small(g, ep(n.getDouble("ep")), x + 200, ry + 2, Draw.argb(230, 0xD8A8FF));
            small(g, "" + n.getInt("players"), x + 270, ry + 2, Draw.argb(210, 0xE6ECF5));
            small(g, "" + n.getInt("chunks"), x + 312, ry + 2, Draw.argb(210, 0xE6ECF5));
            small(g, clipText(n.getString("ruler"), 44), x + 345, ry + 2, Draw.argb(210, 0xFFCE6E));
            // The War column only fills when the row carries a "war" entry.
            if (n.contains("war")) {
                String w = n.getString("war");
                int wc = w.equals("at war") ? 0xFFFF8080 : w.equals("can declare") ? 0x7CF2A8 : 0x8C9BB4;
                small(g, clipText(w, Math.max(20, pw - 46 - 392)), x + 392, ry + 2, Draw.argb(220, wc));
            }
            String id = n.getString("id");
            // Info sets the wanted id and asks for it; nationInfoCard waits for the matching
            // reply.
            button(g, "i", x + pw - 38, ry, 14, 14, true, () -> {
                nationInfoId = id;
                ClientSetup.send("nation_info", id, "");
            }, 0x5CC8FF);
        }
        g.disableScissor();
    }


    /** The card for the nation-info reply: level, ruler, standing with us and the members with their ranks, plus a close button.
     *  It clears the hits first so nothing underneath is clickable. */
    private void nationInfoCard(GuiGraphics g) {
        // Hidden until the synced "nationInfo" matches the requested id, so a reply for another
        // nation is never shown.
        CompoundTag n = data.getCompound("nationInfo");
        if (n.isEmpty() || !n.getString("id").equals(nationInfoId)) return;
        g.fill(px, py, px + pw, py + ph, Draw.argb(0x90, 0x02050C));
        hits.clear();
        int cw = Math.min(300, pw - 24), ch = ph - 20;
        int cx = px + (pw - cw) / 2, cy = py + 10;
        Draw.clippedPanel(g, cx, cy, cw, ch, 6, 1f);
        Draw.outline(g, cx, cy, cw, ch, 6, Draw.argb(192, n.getInt("color")));
        int y = cy + 10, x = cx + 12;
        String tag = n.getString("tag");
        heading(g, clipText((tag.isEmpty() ? "" : "[" + tag + "] ") + n.getString("name"), cw - 70), x, y, n.getInt("color"));
        button(g, "Close", cx + cw - 58, cy + 6, 48, 14, true, () -> { nationInfoId = null;
                ClientSetup.send("nation_info_close", "", ""); });
        y += 16;
        small(g, n.getString("level") + " \u00b7 " + ep(n.getDouble("ep")) + " EP \u00b7 " + n.getInt("chunks") + " land",
                x, y, Draw.argb(220, 0x9FE0FF)); y += 12;
        small(g, "Ruler: " + n.getString("ruler"), x, y, Draw.argb(210, 0xFFCE6E)); y += 14;
        if (n.contains("status")) {
            String st = n.getString("status");
            // At war, allied and can-declare get their own colours; anything else is grey.
            int sc = st.equals("at war") ? 0xFFFF8080 : st.equals("allied") || st.equals("can declare war") ? 0x7CF2A8 : 0x8C9BB4;
            small(g, "With us: " + st + (n.getBoolean("trade") ? " \u00b7 Trade Agreement" : "")
                    + " \u00b7 standing " + n.getInt("standing"), x, y, Draw.argb(220, sc)); y += 14;
        }
        g.drawString(font, "Members", x, y, Draw.argb(255, 0xFFCE6E), false); y += 12;
        ListTag members = n.getList("members", Tag.TAG_COMPOUND);
        int rowH = 11, listTop = y, listBot = cy + ch - 10;
        scissor(g, cx + 6, listTop, cx + cw - 6, listBot);
        for (int i = 0; i < members.size(); i++) {
            CompoundTag m = (CompoundTag) members.get(i);
            int ry = listTop + i * rowH;
            // Members past the card's bottom aren't listed; this list doesn't scroll.
            if (ry > listBot) break;
            small(g, clipText(m.getString("name"), 213), x, ry, Draw.argb(220, 0xE6ECF5));
            small(g, m.getString("rank"), x + 150, ry, Draw.argb(190, 0x9FE0FF));
        }
        g.disableScissor();
    }


    // ===== settings =====

    private void settings(GuiGraphics g, long now) {
        // Settings tab: leaders edit name, tag, colour, daily tax, visitor doors and
        // teleport-circle access, while others see a read-only summary. Disband is for the Ruler
        // alone.
        int x = px + 14, y = py + 12;
        if (!has()) { notInNation(g, x, y); return; }
        heading(g, "Settings", x, y, 0xFFCE6E);
        y += 20;
        if (!lead()) {
            paraSmall(g, "Only the Ruler and Co-Ruler can change these.", x, y, pw - 28, Draw.argb(200, 0x8C9BB4));
            y += 14;
            // The tag line is drawn 10 pixels above the tax line, in the space left under the
            // note.
            small(g, "Nation tag: " + (data.getString("tag").isEmpty() ? "none" : "[" + data.getString("tag") + "]"),
                x, y - 10, Draw.argb(210, 0xE6ECF5));
            small(g, "Daily tax: " + data.getString("tax"), x, y, Draw.argb(210, 0xE6ECF5));
            small(g, "Visitors may use doors: " + (data.getBoolean("visitors") ? "yes" : "no"),
                x, y + 10, Draw.argb(210, 0xE6ECF5));
            return;
        }
        // rename
        text(g, "Name", x, y + 2, 0xE6ECF5);
        place(renameBox, x + 70, y + 2, 140);
        button(g, "Rename", x + 222, y - 1, 60, 16, true, () -> ClientSetup.send("rename", renameBox.getValue(), ""));
        y += 22;

        // tag
        text(g, "Tag", x, y + 2, 0xE6ECF5);
        place(tagBox, x + 70, y + 2, 44);
        button(g, "Set tag", x + 126, y - 1, 56, 16, true, () -> ClientSetup.send("tag", tagBox.getValue(), ""));
        button(g, "Clear", x + 186, y - 1, 44, 16, true, () -> {
            ClientSetup.send("tag", "clear", "");
            tagBox.setValue("");
        });
        small(g, "2-4 letters/digits, shows next to every member's name. Now: "
            + (data.getString("tag").isEmpty() ? "none" : "[" + data.getString("tag") + "]"),
            x + 238, y + 3, Draw.argb(180, 0x8C9BB4));
        y += 22;

        // color
        text(g, "Color", x, y + 2, 0xE6ECF5);
        // Swatches 15 pixels apart, each 12 square.
        for (int i = 0; i < SWATCHES.length; i++) {
            int sx = x + 70 + i * 15, color = SWATCHES[i];
            g.fill(sx, y, sx + 12, y + 12, Draw.argb(255, color));
            if (color == data.getInt("color")) Draw.outline(g, sx - 1, y - 1, 14, 14, 1, Draw.argb(255, 0xFFFFFF));
            // Formats as six upper-case hex digits: 255 becomes "#0000FF".
            String hex = String.format("#%06X", color);
            hit(sx, y, 12, 12, () -> ClientSetup.send("color", hex, ""));
        }
        y += 18;
        place(colorBox, x + 74, y + 2, 100);
        button(g, "Set color", x + 186, y - 1, 64, 16, true, () -> ClientSetup.send("color", colorBox.getValue(), ""));
        y += 24;

        // tax
        text(g, "Daily tax", x, y + 2, 0xE6ECF5);
        place(taxBox, x + 74, y + 2, 70);
        button(g, "Set", x + 156, y - 1, 40, 16, true, () -> ClientSetup.send("tax", taxBox.getValue(), ""));
        button(g, "Off", x + 200, y - 1, 36, 16, true, () -> ClientSetup.send("tax", "off", ""));
        small(g, "Now: " + data.getString("tax"), x + 244, y + 3, Draw.argb(200, 0x8C9BB4));
        y += 22;

        // visitors
        boolean v = data.getBoolean("visitors");
        text(g, "Visitors", x, y + 2, 0xE6ECF5);
        // The button sends the opposite of the current setting.
        button(g, v ? "Can use doors" : "Can't use anything", x + 70, y - 1, 120, 16, true,
            () -> ClientSetup.send("visitors", v ? "off" : "on", ""));
        small(g, "Doors, gates, buttons, levers, plates", x + 198, y + 3, Draw.argb(180, 0x8C9BB4));
        y += 24;

        // teleport gate access
        text(g, "Teleport in", x, y + 2, 0xE6ECF5);
        place(gateBox, x + 74, y + 2, 110);
        button(g, "Allow", x + 196, y - 1, 44, 16, true, () -> {
            ClientSetup.send("gate_allow", gateBox.getValue(), "");
            gateBox.setValue("");
        });
        small(g, "Who may use your circles", x + 248, y + 3, Draw.argb(180, 0x8C9BB4));
        y += 20;
        ListTag allowed = data.getList("gateAccess", Tag.TAG_COMPOUND);
        if (allowed.isEmpty())
            small(g, "Nobody yet. Other nations' members can only reach your circles once you allow them here.",
                x + 74, y, Draw.argb(170, 0x8C9BB4));
        for (Tag tag : allowed) {
            CompoundTag ally = (CompoundTag) tag;
            // Stops listing before the area kept for the Disband button.
            if (y > py + ph - 60) break;
            String id = ally.getString("id");
            boolean whileOffline = ally.getBoolean("offline");
            g.fill(x + 74, y + 2, x + 76, y + 11, Draw.argb(255, ally.getInt("color")));
            text(g, clipText(ally.getString("name"), 110), x + 80, y + 2, 0xE6ECF5);
            // The button shows the current mode and sends a toggle for that nation.
            button(g, whileOffline ? "Even when we're offline" : "Only while we're online",
                x + 196, y - 1, 130, 14, true, () -> ClientSetup.send("gate_offline", id, ""));
            button(g, "Remove", x + 330, y - 1, 48, 14, true, () -> ClientSetup.send("gate_revoke", id, ""), 0xFF6B6B);
            y += 16;
        }

        // disband
        y += 10;
        if (ruler()) {
            button(g, "Disband nation", x, py + ph - 40, 100, 16, true,
                () -> ask("Disband " + data.getString("name") + "? The core disappears and all its land is freed. This can't be undone.",
                    () -> ClientSetup.send("disband", "", "")), 0xFF6B6B);
        }
    }


    // ===== titles =====

    private void titles(GuiGraphics g, long now) {
        // Titles tab: a preview of the current title, donor and server boost lines, the Discord
        // link state, and a scrolled list of title choices; clicking one sends its key.
        int x = px + 14, y = py + 12;
        heading(g, "Titles", x, y, 0xFFCE6E);
        y += 20;
        small(g, "Pick what shows in front of your name in chat, the player list and over your head.", x, y, Draw.argb(200, 0x8C9BB4));
        y += 12;
        String show = data.getString("titlePreview");
        text(g, "Shown as:", x, y, 0xE6ECF5);
        text(g, show, x + 54, y, Draw.argb(255, 0xFFFFFF));
        y += 14;
        if (!data.getString("donorTier").isEmpty()) {
            String tier = data.getString("donorTier");
            // Any tier other than goblin_lord and hobgoblin is labelled Goblin.
            String tierName = tier.equals("goblin_lord") ? "Goblin Lord" : tier.equals("hobgoblin") ? "Hobgoblin" : "Goblin";
            small(g, tierName + " perks: +" + data.getInt("donorXp") + "% XP, +" + data.getInt("donorEpMax")
                + "% EP from kills (now +" + data.getInt("donorEpNow") + "%; fades out between "
                + ep(data.getInt("donorFadeStart")) + " and " + ep(data.getInt("donorFadeEnd")) + " EP)",
                x, y, Draw.argb(220, 0x9FE0FF));
            y += 12;
        }
        if (data.getInt("boostPct") > 0) {
            small(g, "Server-wide boost: +" + data.getInt("boostPct") + "% EP and XP for everyone, "
                + data.getInt("boostMinutes") + " min left", x, y, Draw.argb(230, 0xFFCE6E));
            y += 12;
        }
        CompoundTag discord = data.getCompound("discord");
        // Discord has three states: linked, a pending code with its time left, or a button to
        // request a code.
        if (discord.getBoolean("enabled")) {
            if (discord.getBoolean("linked")) {
                small(g, "Discord: linked. Your nation rank roles are set from the game. (/unlink in Discord removes it)",
                    x, y + 2, Draw.argb(230, 0x7CF2A8));
                y += 12;
            } else if (!discord.getString("code").isEmpty()) {
                text(g, "Discord code:", x, y, 0xE6ECF5);
                text(g, discord.getString("code"), x + 70, y, Draw.argb(255, 0x5CC8FF));
                small(g, "Type /link in Discord and enter it. " + duration(discord.getLong("left")) + " left.",
                    x + 120, y + 2, Draw.argb(200, 0x8C9BB4));
                y += 14;
            } else {
                text(g, "Discord:", x, y + 3, 0xE6ECF5);
                button(g, "Link my Discord", x + 50, y, 90, 14, true, () -> ClientSetup.send("discord_link", "", ""));
                small(g, "Get nation roles and a name tag in the community server.",
                    x + 146, y + 3, Draw.argb(200, 0x8C9BB4));
                y += 18;
            }
        }
        y += 4;
        String chosen = data.getString("titleChoice");
        int listTop = y, listAreaBottom = py + ph - 22, rowH = 20;
        ListTag titles = data.getList("titles", Tag.TAG_COMPOUND);
        int listHeight = titles.size() * rowH;
        // The list scrolls by however much it overflows the area above the bottom margin.
        float overflow = Math.max(0, listHeight - (listAreaBottom - listTop));
        int off = scrollFor(overflow);
        scissor(g, px + 2, listTop, px + pw - 2, listAreaBottom);
        for (int i = 0; i < titles.size(); i++) {
            CompoundTag title = titles.getCompound(i);
            int ry = listTop + i * rowH - off;
            if (ry < listTop - rowH || ry > listAreaBottom) continue;
            String key = title.getString("key");
            boolean selected = key.equals(chosen);
            // The current title's button is disabled and marked with "> ".
            button(g, (selected ? "> " : "") + clipText(title.getString("label"), pw - 90), x, ry, pw - 56, 16, !selected,
                () -> ClientSetup.send("title", key, ""), title.getInt("color"));
        }
        g.disableScissor();
    }


    // ===== season =====

    private static String duration(long ms) {
        // Formats a millisecond span at three precisions: over a day shows d, h, m; over an hour
        // h, m, s; else m, s. 90,061,000 ms is "1d 1h 1m", 3,725,000 ms is "1h 2m 5s", and a
        // negative span is "0m 0s".
        long total = Math.max(0, ms / 1000);
        long days = total / 86400, hours = (total % 86400) / 3600, minutes = (total % 3600) / 60;
        if (days > 0) return days + "d " + hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h " + minutes + "m " + (total % 60) + "s";
        return minutes + "m " + (total % 60) + "s";
    }


    /**
     * One standings row: first place and the top three get their own colours, the name carries its
     * tag, and the right side shows land, EP and score when full, or the ruler otherwise.
     */
    private void seasonRow(GuiGraphics g, CompoundTag row, int x, int y, int w, boolean highlight, boolean full) {
        int rank = row.getInt("rank");
        int rankColor = rank == 1 ? 0xFFCE6E : rank <= 3 ? 0xFFE08A : 0xE6ECF5;
        if (highlight) g.fill(x - 3, y - 2, x + w + 3, y + 9, Draw.argb(64, 0xFFCE6E));
        text(g, "#" + rank, x, y, rankColor);
        text(g, clipText(row.getString("name")
            + (row.getString("tag").isEmpty() ? "" : " [" + row.getString("tag") + "]"), w - 130),
            x + 22, y, Draw.argb(255, highlight ? 0xFFCE6E : 0xE6ECF5));
        small(g, clipText(full
            ? row.getInt("land") + " chunks \u00b7 " + row.getString("ep") + " EP \u00b7 score " + row.getInt("score")
            : "ruler " + row.getString("ruler"), 146), x + w - 110, y + 2, Draw.argb(210, 0x8C9BB4));
    }


    /**
     * Season tab: the Hall of Fame of finished seasons, or the current season's theme, modifiers,
     * countdown, progress bar and standings. It draws in one clip and clamps its scroll after
     * measuring what it drew.
     */
    private void season(GuiGraphics g, long now) {
        int x = px + 14, y = py + 12;
        CompoundTag season = data.getCompound("season");
        heading(g, season.contains("number") ? "Season " + season.getInt("number") : "Season", x, y, 0xFFCE6E);
        int tabRight = px + pw - 14;
        // A single season has no Hall of Fame view.
        if (season.getBoolean("single")) seasonView = "now";
        for (String tab : season.getBoolean("single") ? new String[0] : new String[]{"hall", "now"}) {
            String label = tab.equals("now") ? "This season" : "Hall of Fame";
            int width = font.width(label) + 12;
            tabRight -= width + 3;
            button(g, label, tabRight, py + 8, width, 14, !tab.equals(seasonView), () -> {
                seasonView = tab;
                scroll[Tab.SEASON.ordinal()] = 0;
            });
        }
        int clipTop = py + 30, clipBottom = py + ph - 8, width = pw - 28;
        scissor(g, px + 2, clipTop, px + pw - 2, clipBottom);
        // A huge limit means this call only reads the offset; the real clamp to the drawn height
        // comes at the end and applies from the next frame.
        int sy = clipTop - scrollFor(100000);
        int start = sy;
        if (seasonView.equals("hall")) {
            ListTag history = season.getList("hall", Tag.TAG_COMPOUND);
            if (history.isEmpty())
                para(g, "No season has finished yet. The nations that finish in the top 10 each season are listed here for good.",
                    x, sy, width, Draw.argb(200, 0x8C9BB4));
            for (int i = 0; i < history.size(); i++) {
                CompoundTag entry = history.getCompound(i);
                text(g, "Season " + entry.getInt("season") + " - " + clipText(entry.getString("theme"), width - 80), x, sy, 0xFFCE6E);
                sy += 14;
                ListTag top = entry.getList("top", Tag.TAG_COMPOUND);
                if (top.isEmpty()) { small(g, "No nations took part.", x, sy, Draw.argb(190, 0x8C9BB4)); sy += 12; }
                // Only the newest finished season lists every row with details; older ones show
                // just their winner.
                int shown = i == 0 ? top.size() : Math.min(1, top.size());
                for (int k = 0; k < shown; k++) {
                    CompoundTag row = top.getCompound(k);
                    seasonRow(g, row, x, sy, width, false, false);
                    sy += 12;
                    if (i == 0) {
                        small(g, clipText(row.getInt("score") + " points \u00b7 " + row.getInt("land") + " chunks \u00b7 "
                                + row.getString("ep") + " EP \u00b7 " + row.getString("treasury") + " treasury \u00b7 "
                                + row.getInt("stations") + " station levels \u00b7 " + row.getList("members", Tag.TAG_STRING).size() + " members",
                                (int) ((width - 22) / 0.75F)),
                            x + 22, sy, Draw.argb(200, 0x9FE0FF));
                        sy += 13;
                    }
                }
                sy += 8;
            }
        } else if (!season.contains("number")) {
            para(g, "The season hasn't started yet.", x, sy, width, Draw.argb(200, 0x8C9BB4));
        } else {
            text(g, clipText(season.getString("theme"), width), x, sy, 0x5CC8FF);
            sy += 13;
            sy = para(g, season.getString("desc"), x, sy, width, Draw.argb(210, 0xE6ECF5));
            sy += 4;
            for (Tag mod : season.getList("mods", Tag.TAG_STRING)) {
                small(g, "- " + mod.getAsString(), x + 4, sy, Draw.argb(230, 0x9FE0FF));
                sy += 10;
            }
            sy += 6;
            long left = season.getLong("left");
            // A new value from the server restarts the local countdown.
            if (left != seasonLeftSeen) {
                seasonLeftSeen = left;
                seasonLeftAt = now;
            }
            boolean ended = season.getBoolean("ended"), single = season.getBoolean("single");
            // In single mode the server's value is shown as received; otherwise the local time
            // since it arrived is subtracted, floored at 0.
            long remaining = ended ? 0
                : single ? seasonLeftSeen
                : Math.max(0, seasonLeftSeen - (now - seasonLeftAt));
            // Single mode shows in-game days at 1,200,000 per day, so 3,000,000 reads "2.5 in-game
            // days".
            text(g, ended ? "This season has ended"
                    : "Ends in " + (single ? String.format("%.1f in-game days", remaining / 1_200_000.0) : duration(remaining)),
                x, sy, Draw.argb(255, ended ? 0xFF6B6B : 0xFFCE6E));
            sy += 12;
            // Progress is 1 - remaining / total, with total floored at 1 so a zero total can't
            // divide by zero.
            float progress = ended ? 1 : 1 - Math.min(1, (float) remaining / Math.max(1, season.getLong("total")));
            Draw.clippedPanel(g, x, sy, width, 6, 2, 0.7F);
            g.fill(x + 1, sy + 1, x + 1 + (int) ((width - 2) * progress), sy + 5, Draw.argb(208, ended ? 0xFF6B6B : 0xFFCE6E));
            sy += 12;
            if (ended) {
                small(g, "Claiming and trading are closed until the next season starts in a new world.", x, sy, Draw.argb(200, 0x8C9BB4));
                sy += 12;
            }
            sy += 4;
            if (!single) {
                text(g, ended ? "Final standings" : "Standings right now", x, sy, 0xE6ECF5);
                sy += 13;
                ListTag standings = season.getList("standings", Tag.TAG_COMPOUND);
                String ownNation = data.getString("name");
                if (standings.isEmpty()) { small(g, "No nations yet.", x, sy, Draw.argb(190, 0x8C9BB4)); sy += 12; }
                for (int i = 0; i < standings.size(); i++) {
                    CompoundTag row = standings.getCompound(i);
                    seasonRow(g, row, x, sy, width, row.getString("name").equals(ownNation), true);
                    sy += 12;
                }
                sy += 4;
                small(g, "Ranked by land, treasury, workstation levels and your players' EP. The top 10 get a title.",
                    x, sy, Draw.argb(170, 0x8C9BB4));
                sy += 12;
            }
        }
        g.disableScissor();
        // The content height measured from the top of the clip sets next frame's scroll limit.
        float overflow = Math.max(0, (sy - start) - (clipBottom - clipTop));
        scroll[Tab.SEASON.ordinal()] = Mth.clamp(scroll[Tab.SEASON.ordinal()], 0, overflow);
    }


    // ===== guide =====

    private void guide(GuiGraphics g, long now) {
        // Guide tab: a "How it works" page with a scrollable section list on the left and the
        // chosen section's text on the right, or the circle blueprints page.
        int tabRight = px + pw - 14;
        // Sub-view buttons are laid out right to left, so "How it works" ends up rightmost.
        for (String tab : new String[]{"circles", "guide"}) {
            String label = tab.equals("guide") ? "How it works" : "Circle blueprints";
            int width = font.width(label) + 12;
            tabRight -= width + 3;
            button(g, label, tabRight, py + 8, width, 14, !tab.equals(guideView), () -> {
                guideView = tab;
                scroll[Tab.GUIDE.ordinal()] = 0;
            });
        }
        if (guideView.equals("circles")) { blueprints(g, now); return; }
        int listTop = py + 26, bottom = py + ph - 8;
        hoverList = false;
        // The sections depend on the "lc" flag.
        List<Guide.Section> sections = Guide.sections(data.getBoolean("lc"));
        if (sections.isEmpty()) return;
        // Clamped against the current section count each frame.
        guideSection = Math.max(0, Math.min(guideSection, sections.size() - 1));

        int listWidth = 104, lx = px + 10, rowHeight = 13;
        int listHeight = sections.size() * rowHeight;
        int scrollMax = Math.max(0, listHeight - (bottom - listTop));
        guideListScroll = Math.max(0, Math.min(guideListScroll, scrollMax));
        Draw.clippedPanel(g, lx - 2, listTop - 2, listWidth + 4, bottom - listTop + 4, 3, 0.5F);
        scissor(g, lx - 2, listTop, lx + listWidth + 2, bottom);
        for (int i = 0; i < sections.size(); i++) {
            int ry = listTop + i * rowHeight - guideListScroll;
            if (ry < listTop - rowHeight || ry > bottom) continue;
            boolean selected = i == guideSection;
            boolean hovered = over(lx, ry, listWidth, rowHeight - 1);
            if (selected) g.fill(lx, ry, lx + listWidth, ry + rowHeight - 1, Draw.argb(80, 0xFFCE6E));
            else if (hovered) g.fill(lx, ry, lx + listWidth, ry + rowHeight - 1, Draw.argb(37, 0x5CC8FF));
            if (selected) g.fill(lx, ry, lx + 2, ry + rowHeight - 1, Draw.argb(255, 0xFFCE6E));
            small(g, clipText(sections.get(i).title(), (int) ((listWidth - 10) / 0.75F)), lx + 6, ry + 3,
                Draw.argb(selected ? 255 : 210, selected ? 0xFFCE6E : 0xE6ECF5));
            final int index = i;
            // Picking a section resets the text scroll.
            hit(lx, ry, listWidth, rowHeight - 1, () -> {
                guideSection = index;
                scroll[Tab.GUIDE.ordinal()] = 0;
            });
        }
        g.disableScissor();
        if (over(lx, listTop, listWidth, bottom - listTop)) hoverList = true;

        int rx = lx + listWidth + 12, contentWidth = px + pw - 14 - rx;
        Guide.Section section = sections.get(guideSection);
        // Measures the text with the same wrap as paraSmall: 9 pixels per line plus 4 after each
        // paragraph, after a 16-pixel title.
        int height = 16;
        for (String line : section.lines())
            height += font.split(Component.literal(line), (int) (contentWidth / 0.75F)).size() * 9 + 4;
        float overflow = Math.max(0, height - (bottom - listTop));
        int off = scrollFor(overflow);
        scissor(g, rx - 4, listTop, px + pw - 2, bottom);
        int ty = listTop - off;
        Draw.star(g, rx + 3, ty + 4, 2.4F, 0xFFCE6E, 1);
        text(g, section.title(), rx + 10, ty, 0xFFCE6E);
        ty += 16;
        for (String line : section.lines())
            ty = paraSmall(g, line, rx + 2, ty, contentWidth - 4, Draw.argb(225, 0xE6ECF5)) + 4;
        g.disableScissor();
        if (overflow > 0) {
            int trackHeight = bottom - listTop - 8;
            // The thumb length is the track scaled by the visible share of the text, at least 14;
            // its position follows off / overflow. A 270-pixel track, 278-pixel view and 556-pixel
            // text give a 135-pixel thumb.
            int thumbHeight = Math.max(14, (int) ((float) (trackHeight * (bottom - listTop)) / height));
            int thumbY = listTop + 4 + (int) ((trackHeight - thumbHeight) * (off / overflow));
            g.fill(px + pw - 6, thumbY, px + pw - 4, thumbY + thumbHeight, Draw.argb(128, 0xFFCE6E));
        }
    }


    /**
     * Circle blueprints page: pattern and layer pickers, a grid of item icons built from the
     * pattern's layers, a materials list, and a tooltip for the hovered icon drawn last.
     */
    private void blueprints(GuiGraphics gg, long now) {
        int x = px + 14;
        int y = py + 10;
        heading(gg, "Circles", x, y, 0xFFCE6E);
        CompoundTag all = data.getCompound("circlePatterns");
        // The patterns come from the sync; an empty tag means none have arrived.
        if (all.isEmpty()) {
            small(gg, "Open this menu in a world to load the blueprints.", x, y + 20, Draw.argb(190, 0x8C9BB4));
            return;
        }
        y += 20;

        // Which pattern.
        int bx = x;
        // Only the patterns present in the sync get a button.
        for (String id : new String[]{"revival", "teleport"}) {
            if (!all.contains(id)) {
                continue;
            }
            String label = all.getCompound(id).getString("name");
            int w = font.width(label) + 12;
            // Switching pattern goes back to the stacked view.
            button(gg, label, bx, y, w, 14, !id.equals(blueprint), () -> {
                blueprint = id;
                blueprintLayer = -1;
            });
            bx += w + 4;
        }
        y += 20;

        CompoundTag pattern = all.getCompound(blueprint);
        // Each layer is a list of row strings; "key" maps a symbol to an item id.
        ListTag layers = pattern.getList("layers", Tag.TAG_LIST);
        CompoundTag key = pattern.getCompound("key");
        if (layers.isEmpty()) {
            return;
        }

        // Which layer. "All" stacks the lot; a number shows that one layer on its own.
        small(gg, "Layer", x, y + 3, Draw.argb(200, 0x8C9BB4));
        bx = x + 26;
        button(gg, "All", bx, y, 26, 14, blueprintLayer != -1, () -> blueprintLayer = -1);
        bx += 30;
        for (int layer = 0; layer < layers.size(); layer++) {
            int n = layer;
            button(gg, Integer.toString(layer + 1), bx, y, 16, 14, blueprintLayer != layer,
                    () -> blueprintLayer = n);
            bx += 19;
        }
        y += 20;

        // The grid. Cells shrink to fit the panel, so the widest pattern still fits comfortably.
        ListTag rows = layers.getList(0);
        // The grid's size comes from the first layer: its row count and its first row's length.
        int cols = rows.size() == 0 ? 0 : rows.getString(0).length();
        int avail = py + ph - 14 - y;
        // The cell side fits both the width left of a 150-pixel recipe column and the height,
        // clamped to 8..18. With pw 452 and 11 columns, 274 / 11 is 24, so cells are 18 if the
        // height allows.
        int cell = Math.max(8, Math.min(18, Math.min((pw - 28 - 150) / Math.max(1, cols), avail
                / Math.max(1, rows.size()))));
        int gx = x;
        int gy = y;
        Draw.clippedPanel(gg, gx - 4, gy - 4, cols * cell + 8, rows.size() * cell + 8, 3, 0.7f);
        for (int row = 0; row < rows.size(); row++) {
            for (int col = 0; col < cols; col++) {
                int cx = gx + col * cell;
                int cy = gy + row * cell;
                gg.fill(cx, cy, cx + cell - 1, cy + cell - 1, Draw.argb(48, 0x5CC8FF));

                // Gather across layers: stacked cells hold more than one block.
                String item = null;
                int stacked = 0;
                for (int layer = 0; layer < layers.size(); layer++) {
                    // In single-layer view the other layers are skipped.
                    if (blueprintLayer >= 0 && layer != blueprintLayer) {
                        continue;
                    }
                    ListTag lrows = layers.getList(layer);
                    // Rows or columns a layer doesn't have are treated as empty.
                    if (row >= lrows.size() || col >= lrows.getString(row).length()) {
                        continue;
                    }
                    char sym = lrows.getString(row).charAt(col);
                    // 'F' always stands for this blueprint's focus item; other symbols go through
                    // the key.
                    String id = sym == 'F' ? "tensura_nations:" + blueprint + "_focus"
                            : key.getString(String.valueOf(sym));
                    // A symbol the key doesn't list reads as an empty string and counts as an
                    // empty spot.
                    if (!id.isEmpty()) {
                        // The last non-empty layer decides the icon, while stacked counts every
                        // filled layer.
                        item = id;
                        stacked++;
                    }
                }
                if (item == null) {
                    continue;
                }
                Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(item));
                var pose = gg.pose();
                pose.pushPose();
                pose.translate(cx, cy, 0);
                // Scales the 16-pixel item icon to the cell less one pixel.
                pose.scale((cell - 1) / 16f, (cell - 1) / 16f, 1f);
                gg.renderItem(new ItemStack(it), 0, 0);
                pose.popPose();
                // Only the stacked view needs telling: a single layer says how high you are.
                if (blueprintLayer < 0 && stacked > 1) {
                    pose.pushPose();
                    // Lifted in z so the count draws over the item icon.
                    pose.translate(0, 0, 200);
                    small(gg, Integer.toString(stacked), cx + cell - 5, cy + cell - 7,
                            Draw.argb(255, 0xFFCE6E));
                    pose.popPose();
                }
                if (over(cx, cy, cell, cell)) {
                    hoverName = it.getDescription().getString();
                }
            }
        }

        // The recipe beside it.
        int mx = gx + cols * cell + 16;
        int my = y - 2;
        text(gg, "Blocks", mx, my, 0xFFCE6E);
        my += 12;
        CompoundTag materials = pattern.getCompound("materials");
        // "materials" maps an item id to the count needed.
        for (String id : materials.getAllKeys()) {
            Item it = BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
            var pose = gg.pose();
            pose.pushPose();
            pose.translate(mx, my - 1, 0);
            pose.scale(0.6f, 0.6f, 1f);
            gg.renderItem(new ItemStack(it), 0, 0);
            pose.popPose();
            small(gg, materials.getInt(id) + " × " + it.getDescription().getString(), mx + 13, my + 2,
                    Draw.argb(220, 0xE6ECF5));
            my += 12;
        }
        small(gg, "1 × " + BuiltInRegistries.ITEM.get(ResourceLocation.parse(
                "tensura_nations:" + blueprint + "_focus")).getDescription().getString() + " (middle)",
                mx + 13, my + 2, Draw.argb(220, 0xFFCE6E));
        my += 16;

        paraSmall(gg, blueprintLayer < 0
                ? "All layers from above. A number shows how many blocks stack in that spot. Pick a layer to see it alone; layer 1 is the floor with the focus."
                : "Layer " + (blueprintLayer + 1) + " of " + layers.size()
                        + (blueprintLayer == 0 ? ", the floor with the focus." : "."),
                mx, my, px + pw - 14 - mx, Draw.argb(190, 0x8C9BB4));
        my += 30;
        paraSmall(gg, "Place the focus first, then right-click it with an empty hand: see-through blocks show what's missing, red outlines show blocks in the way. Empty spots can hold anything.",
                mx, my, px + pw - 14 - mx, Draw.argb(190, 0x8C9BB4));

        // On top of the grid and recipe, wherever the pointer is.
        if (hoverName != null) {
            // The tooltip is drawn last, at z 300 beside the pointer, then cleared so it only
            // shows while an icon is hovered.
            int w = (int) (font.width(hoverName) * 0.75f) + 8;
            Draw.clippedPanel(gg, mxv + 8, myv - 12, w, 11, 2, 1f);
            var pose = gg.pose();
            pose.pushPose();
            pose.translate(0, 0, 300);
            small(gg, hoverName, mxv + 12, myv - 10, Draw.argb(255, 0xE6ECF5));
            pose.popPose();
            hoverName = null;
        }
    }


    /**
     * Draws a 7 by 8 padlock; light scales the alpha of both the shackle and the keyhole.
     */
    private void lock(GuiGraphics gg, int x, int y, float light) {
        int c = Draw.argb((int) (200 * light), 0xFFCE6E);
        // A little arch, then the body.
        gg.fill(x + 1, y, x + 6, y + 1, c);
        gg.fill(x + 1, y, x + 2, y + 3, c);
        gg.fill(x + 5, y, x + 6, y + 3, c);
        gg.fill(x, y + 3, x + 7, y + 8, c);
        gg.fill(x + 3, y + 5, x + 4, y + 7, Draw.argb((int) (255 * light), 0x0B1426));
    }


    // A page that can only be managed at home: the tab's heading with a padlock and why.
    private void lockedPage(GuiGraphics gg) {
        int x = px + 14;
        int y = py + 12;
        heading(gg, tab.label, x, y, 0xFFCE6E);
        // The heading is drawn at 1.25 scale, so its width is scaled to place the padlock after
        // it.
        lock(gg, x + (int) (font.width(tab.label) * 1.25f) + 6, y + 1, 1f);
        y += 22;
        y = para(gg, "This is managed at home.", x, y, pw - 28, 0xE6ECF5);
        y += 4;
        paraSmall(gg, "Open the menu while you're inside your nation's land, or right-click the Nation Core, to buy land and change settings. Away from home you can still see your nation, its members and treasury, every other nation and the guide.",
                x, y, pw - 28, Draw.argb(210, 0x8C9BB4));
    }


    /**
     * A padlock with a note saying the action needs your land or the Nation Core.
     */
    private void awayNote(GuiGraphics gg, String what, int x, int y) {
        lock(gg, x, y, 1f);
        small(gg, what + " inside your land or at the Nation Core.", x + 11, y + 1, Draw.argb(210, 0xFFCE6E));
    }


    // The no-nation state: the tab's heading and a pointer to the Overview tab.
    private void notInNation(GuiGraphics gg, int x, int y) {
        heading(gg, tab.label, x, y, 0xFFCE6E);
        paraSmall(gg, "You're not in a nation yet. See the Overview tab to found or join one.",
                x, y + 20, pw - 28, Draw.argb(210, 0x8C9BB4));
    }


    // A small tag for an unnamed citizen; clicking it asks to locate that citizen.
    private void unnamedTag(GuiGraphics gg, int x, int y, String id) {
        // The click sends "locate" for this citizen's id.
        String label = "✎ not named · find";
        int w = (int) (font.width(label) * 0.75f) + 8;
        boolean hov = over(x, y, w, 10);
        Draw.clippedPanel(gg, x, y, w, 10, 2, 0.9f);
        Draw.outline(gg, x, y, w, 10, 2, Draw.argb(hov ? 224 : 144, 0xFFCE6E));
        small(gg, label, x + 4, y + 2, Draw.argb(240, 0xFFCE6E));
        hit(x, y, w, 10, () -> ClientSetup.send("locate", id, ""));
    }


    // One citizen in full, with the controls that change anything only for its owner or a ruler.
    private void infoCard(GuiGraphics gg) {
        // Finds the citizen by infoId in the roster; if a sync removed it, the card closes.
        CompoundTag c = null;
        for (Tag t : data.getList("roster", Tag.TAG_COMPOUND)) {
            if (((CompoundTag) t).getString("id").equals(infoId)) {
                c = (CompoundTag) t;
            }
        }
        if (c == null) {
            infoId = null;
            return;
        }
        gg.fill(px, py, px + pw, py + ph, Draw.argb(144, 0x02050C));
        // Nothing under the card stays clickable; only targets added from here on work.
        hits.clear();

        int card = Math.min(330, pw - 24);
        int cx = px + (pw - card) / 2;
        int cy = py + 10;
        int ch = ph - 20;
        Draw.clippedPanel(gg, cx, cy, card, ch, 6, 1f);
        Draw.outline(gg, cx, cy, card, ch, 6, Draw.argb(192, 0x5CC8FF));

        int x = cx + 12;
        int y = cy + 10;
        // Width of one column in the three-column stats grid.
        int col = (card - 24) / 3;

        Draw.star(gg, x + 2, y + 5, 2.4f, 0xFFCE6E, 1f);
        // The name is clipped for 1.25-scale drawing, so the budget is divided by 1.25.
        heading(gg, clipText(c.getString("name"), (int) ((card - 70) / 1.25f)), x + 9, y, 0xFFCE6E);
        button(gg, "Close", cx + card - 52, cy + 6, 44, 14, true, () -> infoId = null);
        y += 16;

        String status = c.getBoolean("follower") ? "Following its owner"
                : c.getBoolean("away") ? "Away from the nation"
                : c.getBoolean("frozen") ? "Resting (stasis)" : "At home";
        small(gg, typeName(c.getString("type")) + " · owned by " + c.getString("owner") + " · " + status,
                x, y, Draw.argb(220, 0x9FE0FF));
        y += 12;

        // Find is open to everyone.
        String id = c.getString("id");
        // Find is offered to everyone who can open the card.
        button(gg, "Find", x, y, 40, 14, true, () -> ClientSetup.send("locate", id, ""), 0x5CC8FF);

        // Renaming: only the owner or a ruler, and only at the Nation Core.
        boolean mine = c.getBoolean("mine") || lead();
        // Naming an unnamed citizen happens in person; the card only explains that.
        if (!c.getBoolean("named")) {
            small(gg, "Not named yet. Its first name is given in person, with Tensura's naming. Find makes it glow.",
                    x + 46, y + 4, Draw.argb(220, 0xFFCE6E));
        } else if (!mine) {
            small(gg, "Only its owner, the Ruler or the Co-Ruler can rename it.", x + 46, y + 4,
                    Draw.argb(180, 0x8C9BB4));
        } else if (!data.getBoolean("atCore")) {
            lock(gg, x + 46, y + 3, 1f);
            small(gg, "Rename it at the Nation Core.", x + 57, y + 4, Draw.argb(200, 0xFFCE6E));
        } else {
            // The box is refilled with the name when a different citizen is shown.
            if (!id.equals(citizenBoxFor)) {
                // Loads the citizen's name when a different citizen is shown, so typing survives
                // redraws.
                citizenBoxFor = id;
                citizenBox.setValue(c.getString("name"));
            }
            place(citizenBox, x + 52, y + 3, 130);
            // The shown boxes are drawn before the card in renderScaled, so the box is drawn again
            // here to sit on top; place() still registers it so a click can focus it.
            Draw.clippedPanel(gg, citizenBox.getX() - 4, citizenBox.getY() - 3, citizenBox.getWidth() + 8, 14, 2, 1f);
            if (citizenBox.isFocused()) {
                Draw.outline(gg, citizenBox.getX() - 4, citizenBox.getY() - 3, citizenBox.getWidth() + 8, 14, 2,
                        Draw.argb(192, 0xFFCE6E));
            }
            citizenBox.render(gg, mxv, myv, 0f);
            button(gg, "Rename", x + 192, y, 52, 14, true,
                    () -> ClientSetup.send("renamecit", id, citizenBox.getValue()), 0xFFCE6E);
        }
        y += 18;

        // The current job, found from the station it works at.
        String worksAt = c.getString("job");
        long workPos = c.getLong("workAt");
        String shown = "No job";
        // The job's label comes from the station at the citizen's work position; without a job it
        // stays "No job".
        for (Tag t : data.getList("stations", Tag.TAG_COMPOUND)) {
            CompoundTag s = (CompoundTag) t;
            if (!worksAt.isEmpty() && s.getLong("pos") == workPos) {
                shown = s.getString("jobName") + " at the " + s.getString("name");
            }
        }
        text(gg, "Job", x, y + 3, 0xE6ECF5);
        small(gg, shown + (c.getBoolean("follower") && !worksAt.isEmpty()
                        ? " (starts when it stops following)" : ""),
                x + 26, y + 4, Draw.argb(230, worksAt.isEmpty() ? 0x8C9BB4 : 0x7CF2A8));
        // Changing the job takes its owner or a ruler, at a lectern.
        if (mine && data.getBoolean("atLectern")) {
            // Toggles the station picker for this citizen.
            button(gg, jobPickFor != null ? "Back" : "Change", cx + card - 64, y, 52, 14, true,
                    () -> jobPickFor = jobPickFor != null ? null : id);
        } else if (mine) {
            lock(gg, cx + card - 70, y + 3, 1f);
            small(gg, "at a lectern", cx + card - 59, y + 4, Draw.argb(190, 0xFFCE6E));
        }
        y += 18;

        // The picker replaces the stats and returns early.
        if (id.equals(jobPickFor)) {
            // Pick a station to work at, or none.
            button(gg, "No job", x, y, 80, 14, !worksAt.isEmpty(), () -> {
                ClientSetup.send("setjob", id, "none");
                jobPickFor = null;
            });
            y += 18;
            ListTag stations = data.getList("stations", Tag.TAG_COMPOUND);
            if (stations.isEmpty()) {
                paraSmall(gg, "Your nation has no workstations or guard posts yet. Place a Mine, Farm or Guard Post in your land.",
                        x, y, card - 24, Draw.argb(190, 0x8C9BB4));
            }
            for (Tag t : stations) {
                CompoundTag s = (CompoundTag) t;
                // Stations past the card's bottom aren't listed.
                if (y > cy + ch - 20) {
                    break;
                }
                boolean here = !worksAt.isEmpty() && s.getLong("pos") == workPos;
                // The citizen's current station counts as free, and usable excludes it, so its
                // Assign button is disabled.
                boolean free = s.getInt("used") < s.getInt("slots") || here;
                boolean usable = s.getBoolean("built") && free && !here;
                Draw.clippedPanel(gg, x, y, card - 24, 16, 3, usable ? 0.7f : 0.4f);
                text(gg, s.getString("jobName"), x + 5, y + 4, usable ? 0xE6ECF5 : 0x8C9BB4);
                small(gg, s.getString("name") + " · " + s.getInt("used") + "/" + s.getInt("slots")
                                + (s.getBoolean("built") ? "" : " · not built yet")
                                + (here ? " · works here" : ""),
                        x + 60, y + 5, Draw.argb(200, 0x9FE0FF));
                String pos = Long.toString(s.getLong("pos"));
                button(gg, "Assign", cx + card - 64, y + 1, 52, 14, usable, () -> {
                    ClientSetup.send("setjob", id, pos);
                    jobPickFor = null;
                }, 0x7CF2A8);
                y += 18;
            }
            return;
        }

        // Stats in a grid of three columns.
        String[][] fields = {
                {"EP", ep(c.getDouble("ep"))},
                {"Magicules", ep(c.getDouble("mag"))},
                {"Aura", ep(c.getDouble("aura"))},
                {"Health", String.format("%.0f / %.0f", c.getFloat("hp"), c.getFloat("maxHp"))},
                {"Armor", "" + c.getInt("armor")},
                {"Attack", String.format("%.1f", c.getDouble("attack"))},
        };
        // Three columns, rows 24 pixels apart: index 3, Health, lands in column 0 of the second
        // row.
        for (int i = 0; i < fields.length; i++) {
            int fx = x + (i % 3) * col;
            int fy = y + (i / 3) * 24;
            Draw.clippedPanel(gg, fx, fy, col - 6, 20, 3, 0.8f);
            small(gg, fields[i][0], fx + 5, fy + 3, Draw.argb(190, 0x8C9BB4));
            text(gg, clipText(fields[i][1], col - 14), fx + 5, fy + 10,
                    i == 0 ? 0xD8A8FF : i == 3 ? 0x7CF2A8 : 0xE6ECF5);
        }
        // Two rows of 24 pixels plus 4 of spacing.
        y += 52;

        // Needed home size, the body rounded up and at least 1, the same rule as the roster and
        // homes views.
        int bw = Math.max(1, (int) Math.ceil(c.getFloat("width")));
        int bh = Math.max(1, (int) Math.ceil(c.getFloat("height")));
        small(gg, String.format("Body %.1f x %.1f blocks · needs a home at least %d wide, %d high",
                        c.getFloat("width"), c.getFloat("height"), bw, bh), x, y, Draw.argb(220, 0xE6ECF5));
        y += 10;

        // The same layout as a home's "info" in homesView.
        int[] a = c.getIntArray("roomInfo");
        small(gg, a.length >= 7
                        ? "Home at " + a[4] + ", " + a[5] + ", " + a[6] + " (" + a[1] + "x" + a[2]
                                + ", " + a[3] + " high)" + (c.getBoolean("pinned") ? ", chosen" : "")
                        : "No home yet",
                x, y, Draw.argb(220, a.length >= 7 ? 0xE6ECF5 : 0xFFCE6E));
        y += 10;

        // Where and when it was last seen.
        long lastSeenAt = c.getLong("lastPos");
        if (lastSeenAt != 0) {
            BlockPos p = BlockPos.of(lastSeenAt);
            String dim = c.getString("lastDim");
            // Strips the namespace and turns underscores into spaces: "minecraft:the_nether"
            // becomes "the nether".
            dim = dim.contains(":") ? dim.substring(dim.indexOf(':') + 1).replace('_', ' ') : dim;
            small(gg, "Last seen at " + p.getX() + ", " + p.getY() + ", " + p.getZ() + " in the " + dim
                            + " · " + ago(c.getLong("seenAt")),
                    x, y, Draw.argb(200, 0x8C9BB4));
            y += 10;
        }

        // When it became a citizen; nothing is shown if that isn't recorded.
        long regAt = c.getLong("regAt");
        // A zero or missing registration time shows no line.
        if (regAt > 0) {
            small(gg, "Citizen since " + new SimpleDateFormat("MMM d, yyyy").format(new Date(regAt)),
                    x, y, Draw.argb(200, 0x8C9BB4));
            y += 12;
        }

        ListTag skills = c.getList("skills", Tag.TAG_STRING);
        text(gg, "Skills (" + skills.size() + ")", x, y, 0xFFCE6E);
        small(gg, "★ = mastered", x + 70, y + 1, Draw.argb(170, 0x8C9BB4));
        y += 12;
        // Skill tags wrap into rows and stop at the card's bottom edge.
        int sx = x;
        int right = cx + card - 12;
        int floor = cy + ch - 18;
        if (skills.isEmpty()) {
            small(gg, "None known yet.", x, y, Draw.argb(180, 0x8C9BB4));
        }
        for (Tag t : skills) {
            String s = t.getAsString();
            // A leading '*' marks a mastered skill; it is replaced by a star in the label.
            boolean mastered = s.startsWith("*");
            String label = (mastered ? "★ " : "") + (mastered ? s.substring(1) : s);
            int w = (int) (font.width(label) * 0.75f) + 10;
            // Wraps when the next tag would pass the card's right edge.
            if (sx + w > right) {
                sx = x;
                y += 13;
            }
            // Past the bottom, an ellipsis goes on the row above and the rest is skipped.
            if (y > floor) {
                small(gg, "...", sx, y - 13, Draw.argb(180, 0x8C9BB4));
                break;
            }
            Draw.clippedPanel(gg, sx, y - 2, w, 11, 2, 0.8f);
            small(gg, label, sx + 5, y, Draw.argb(230, mastered ? 0xFFCE6E : 0xE6ECF5));
            sx += w + 4;
        }

        // Stats older than a minute get a note that they may be stale.
        if (System.currentTimeMillis() - c.getLong("seenAt") > 60000) {
            small(gg, "Stats are from the last time it was loaded.", x, cy + ch - 12, Draw.argb(170, 0x8C9BB4));
        }
    }


    /**
     * Relative time from an epoch millisecond stamp; 0 or less means never. A stamp 2 hours 10
     * minutes old prints "2 h ago", and a stamp in the future prints "just now".
     */
    static String ago(long ms) {
        if (ms <= 0) {
            return "never";
        }
        long s = (System.currentTimeMillis() - ms) / 1000;
        if (s < 60) {
            return "just now";
        }
        if (s < 3600) {
            return (s / 60) + " min ago";
        }
        if (s < 86400) {
            return (s / 3600) + " h ago";
        }
        return (s / 86400) + " days ago";
    }


    // Puts up a Yes/No question; `then` is what Yes runs.
    private void ask(String message, Runnable then) {
        // Any earlier pending question is replaced.
        confirmText = message;
        confirmYes = then;
    }


    /**
     * Dims the page, clears the targets gathered so far so only Yes and Cancel can be clicked, and
     * shows the question.
     */
    private void confirm(GuiGraphics g) {
        g.fill(px, py, px + pw, py + ph, Draw.argb(144, 0x02050C));
        int w = Math.min(260, pw - 40);
        int h = 80;
        int x = px + (pw - w) / 2, y = py + (ph - h) / 2;
        hits.clear();
        Draw.clippedPanel(g, x, y, w, h, 6, 1f);
        Draw.outline(g, x, y, w, h, 6, Draw.argb(192, 0xFFC76E));
        paraSmall(g, confirmText, x + 12, y + 12, w - 24, Draw.argb(240, 0xE6ECF5));
        button(g, "Yes", x + w / 2 - 66, y + h - 24, 60, 16, true, () -> {
            // The question is cleared before its action runs, so an action that calls ask() again
            // opens its follow-up question instead of having it wiped.
            Runnable a = confirmYes;
            confirmText = null;
            confirmYes = null;
            if (a != null) a.run();
        });
        button(g, "Cancel", x + w / 2 + 6, y + h - 24, 60, 16, true, () -> {
            confirmText = null;
            confirmYes = null;
        });
    }


    // ── helpers ─────────────────────────────────────────────────────────

    private boolean over(int x, int y, int w, int h) {
        // Half-open on the right and bottom, so a rectangle's far edge belongs to its neighbour.
        return mxv >= x && mxv < x + w && myv >= y && myv < y + h;
    }


    /**
     * Targets last one frame; render clears them before drawing.
     */
    private void hit(int x, int y, int w, int h, Runnable run) {
        hits.add(new Hit(x, y, w, h, run));
    }


    /**
     * The default accent for buttons without their own.
     */
    private void button(GuiGraphics g, String label, int x, int y, int w, int h, boolean enabled, Runnable run) {
        button(g, label, x, y, w, h, enabled, run, 0xFFC76E);
    }


    // Button with a custom accent: `accent` tints the hover outline and the
    // resting label; disabled buttons are drawn faded and take no clicks.
    private void button(GuiGraphics g, String label, int x, int y, int w, int h, boolean enabled, Runnable run, int accent) {
        // Disabled buttons never show hover.
        boolean hot = enabled && over(x, y, w, h);
        Draw.clippedPanel(g, x, y, w, h, 3, enabled ? 1f : 0.5f);
        if (hot) Draw.outline(g, x, y, w, h, 3, Draw.argb(224, accent));
        // A button with the warning accent gets a pink label at rest.
        int label_argb = !enabled
                ? Draw.argb(120, 0x8C9BB4)
                : hot ? Draw.argb(255, 0xFFFFFF) : Draw.argb(240, accent == 0xFF6B6B ? 0xFFB0B0 : 0xE6ECF5);
        // The label is clipped to the button's width less 6 and centred, with 8 as the font
        // height.
        String text = clipText(label, w - 6);
        g.drawString(font, text, x + (w - font.width(text)) / 2, y + (h - 8) / 2, label_argb, false);
        // Disabled buttons register no target, so clicks pass through to whatever lies beneath.
        if (enabled) hit(x, y, w, h, run);
    }


    /**
     * Positions a box for this frame and marks it shown; renderScaled frames and draws the shown
     * boxes after the page, and only they react to clicks.
     */
    private void place(EditBox box, int x, int y, int w) {
        box.setX(x);
        box.setY(y);
        box.setWidth(w);
        shownBoxes.add(box);
    }


    /**
     * Headings are drawn at 1.25 scale; callers that measure a heading multiply font widths by
     * 1.25.
     */
    private void heading(GuiGraphics g, String title, int x, int y, int color) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(1.25f, 1.25f, 1f);
        g.drawString(font, title, 0, 0, Draw.argb(255, color), false);
        pose.popPose();
    }


    /**
     * A colour with a zero top byte is taken as RGB and made opaque; one that already has alpha
     * bits passes through unchanged.
     */
    private void text(GuiGraphics g, String s, int x, int y, int color) {
        g.drawString(font, s, x, y, (color >>> 24 == 0) ? Draw.argb(255, color) : color, false);
    }


    /**
     * Drawn at 0.75 scale around (x, y); callers that measure small text multiply font widths by
     * 0.75.
     */
    private void small(GuiGraphics g, String s, int x, int y, int color) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(0.75f, 0.75f, 1f);
        g.drawString(font, s, 0, 0, (color >>> 24 == 0) ? Draw.argb(255, color) : color, false);
        pose.popPose();
    }


    /**
     * Wraps to wrap pixels and draws 10 pixels per line; returns the y below the last line.
     */
    private int para(GuiGraphics g, String s, int x, int y, int wrap, int color) {
        for (var line : font.split(Component.literal(s), wrap)) {
            g.drawString(font, line, x, y, (color >>> 24 == 0) ? Draw.argb(255, color) : color, false);
            y += 10;
        }
        return y;
    }


    /** Wraps {@code s} to fit {@code drawnWidth} pixels when drawn at 0.75 scale,
     * then draws it line by line. The wrap budget is the drawn width divided by
     * the scale.
     * Usage: {@code yPixel = paraSmall(g, text, x, y, drawnWidth, color);} */
    private int paraSmall(GuiGraphics g, String s, int x, int y, int drawnWidth, int color) {
        // Each line is drawn at 0.75 scale, 9 pixels below the last.
        for (var line : font.split(Component.literal(s), (int) (drawnWidth / 0.75f))) {
            PoseStack pose = g.pose();
            pose.pushPose();
            pose.translate(x, y, 0);
            pose.scale(0.75f, 0.75f, 1f);
            g.drawString(font, line, 0, 0, (color >>> 24 == 0) ? Draw.argb(255, color) : color, false);
            pose.popPose();
            y += 9;
        }
        return y;
    }


    /**
     * Measures at full scale. A string that fits is returned as it is; otherwise characters are
     * cut from the end until the text plus "…" fits, never below one character, so a tiny budget
     * still gives one character and the ellipsis.
     */
    private String clipText(String s, int availablePixels) {
        if (font.width(s) <= availablePixels) return s;
        while (s.length() > 1 && font.width(s + "…") > availablePixels) s = s.substring(0, s.length() - 1);
        return s + "…";
    }


    /**
     * Takes left, top, right and bottom in virtual pixels, as every caller passes them, and scales
     * them to window pixels for enableScissor, which doesn't follow the pose scale.
     */
    private void scissor(GuiGraphics g, int x, int y, int w, int h) {
        g.enableScissor((int) (x * uiScale), (int) (y * uiScale), (int) (w * uiScale), (int) (h * uiScale));
    }


    private int hitCount() {
        return hits.size();
    }


    /**
     * Removes targets added since `from` whose rectangle isn't wholly between minY and maxY, so
     * buttons scrolled under a clip edge can't be clicked.
     */
    private void dropHitsOutside(int from, int minY, int maxY) {
        for (int i = hits.size() - 1; i >= from; i--) {
            Hit hit = hits.get(i);
            if (hit.y() < minY || hit.y() + hit.h() > maxY) hits.remove(i);
        }
    }


    /**
     * Clamps the current tab's offset to 0..max and returns it truncated: 150 with max 120 becomes
     * 120, and a negative offset from scrolling up becomes 0.
     */
    private int scrollFor(float max) {
        int index = tab.ordinal();
        scroll[index] = Mth.clamp(scroll[index], 0, max);
        return (int) scroll[index];
    }


    // ── input ────────────────────────────────────────────────────────────

    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Window coordinates divided by uiScale, matching what was drawn.
        double x = mouseX / uiScale, y = mouseY / uiScale;
        boolean onBox = false;
        // Every box is visited: the one under the pointer gets focus and the others lose it, and
        // while a question is pending none takes focus.
        for (EditBox box : boxes()) {
            // The click area matches the frame drawn around the box: 4 pixels wider each side,
            // from 3 above to 11 below its top.
            boolean on = shownBoxes.contains(box) && x >= box.getX() - 4 && x < box.getX() + box.getWidth() + 4
                    && y >= box.getY() - 3 && y < box.getY() + 11;
            box.setFocused(on && confirmText == null);
            if (on && confirmText == null) {
                box.mouseClicked(x, y, button);
                onBox = true;
            }
        }
        if (onBox) return true;
        // Claim Box: in claim mode a left-press on the map starts a drag-box (applied
        // on release) instead of paging the map. A tap is just a 1×1 box, so both
        // flows share the remove-or-add — and the 600 cap — on release.
        if (button == 0 && claimMode && tab == Tab.LAND && landView.equals("map") && mapSize > 1
                && confirmText == null && x >= mapX0 && x < mapX0 + mapPxW && y >= mapY0 && y < mapY0 + mapPxW) {
            // The press corner in absolute chunk coordinates, from the grid drawn last frame.
            boxAi = boxBi = lastBaseX + (int) ((x - mapX0) / mapCell);
            boxAj = boxBj = lastBaseZ + (int) ((y - mapY0) / mapCell);
            // A press on an already picked chunk makes this box remove instead of add.
            boxRemove = claimPick.contains(ChunkPos.asLong(boxAi, boxAj));
            boxing = true;
            return true;
        }
        // From last added to first, so overlays and later buttons win.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit hit = hits.get(i);
            if (x >= hit.x() && x < hit.x() + hit.w() && y >= hit.y() && y < hit.y() + hit.h()) {
                hit.run().run();
                return true;
            }
        }
        // Anything else goes to the default screen handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }


    // Drag: grows the Claim Box corner, or pages the map one chunk per
    // mapCell pixels so a drag moves exactly as far as the cell under the cursor.
    @Override public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        double x = mouseX / uiScale, y = mouseY / uiScale;
        if (boxing && button == 0) {
            // The moving corner is clamped to the drawn grid, so dragging past the edge stops at
            // the last visible chunk.
            boxBi = lastBaseX + Math.max(0, Math.min(lastSize - 1, (int) Math.floor((x - mapX0) / mapCell)));
            boxBj = lastBaseZ + Math.max(0, Math.min(lastSize - 1, (int) Math.floor((y - mapY0) / mapCell)));
            return true;
        }
        // Panning only happens outside claim mode, on the map, with no question pending, and while
        // the pointer is over the map.
        if (button == 0 && !claimMode && tab == Tab.LAND && landView.equals("map") && mapSize > 1
                && confirmText == null && x >= mapX0 && x < mapX0 + mapPxW && y >= mapY0
                && y < mapY0 + mapPxW) {
            // Drag deltas are window pixels, converted to virtual and negated so the map follows
            // the pointer. With mapCell 10, a 25-pixel drag to the left moves the centre 2 chunks
            // toward +x and keeps 5 pixels for the next event.
            dragAccumX -= dx / uiScale;
            dragAccumZ -= dy / uiScale;
            // Casting truncates toward zero, so the remainder of either sign stays under one cell.
            int steps = (int) (dragAccumX / mapCell);
            int stepsZ = (int) (dragAccumZ / mapCell);
            if (steps != 0 || stepsZ != 0) {
                dragAccumX -= steps * mapCell;
                dragAccumZ -= stepsZ * mapCell;
                viewCx += steps;
                viewCz += stepsZ;
            }
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }


    // Release applies the Claim Box: picks every free, in-bounds cell in the
    // dragged rectangle, or unpicks them all if the press started on a picked
    // cell. A tap is the 1×1 case; past the cap of 600, extra free cells are dropped.
    @Override public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // A release ends the drag whether or not any chunk changes.
        if (boxing && button == 0) {
            boxing = false;
            int i0 = Math.min(boxAi, boxBi), i1 = Math.max(boxAi, boxBi);
            int j0 = Math.min(boxAj, boxBj), j1 = Math.max(boxAj, boxBj);
            for (int j = j0; j <= j1; j++) {
                for (int i = i0; i <= i1; i++) {
                    // Chunks outside the grid seen last frame are skipped, since their owners
                    // aren't known here.
                    int lx = i - lastBaseX, lz = j - lastBaseZ;
                    if (lx < 0 || lz < 0 || lx >= lastSize || lz >= lastSize) continue;
                    long key = ChunkPos.asLong(i, j);
                    // Removal takes any picked chunk in the box; adding only takes chunks whose
                    // code is -1, while fewer than 600 are picked.
                    if (boxRemove) {
                        claimPick.remove(key);
                    } else if (lastCells[lz * lastSize + lx] == -1 && claimPick.size() < 600) {
                        claimPick.add(key);
                    }
                }
            }
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }


    // Scroll pages a list (guide/admin) or, over the map in Land, zooms the chunk view.
    public boolean mouseScrolled(double mouseX, double mouseY, double amountX, double amountY) {
        // The guide's section list scrolls 13 pixels, one row, per notch.
        if (tab == Tab.GUIDE && hoverList && guideView.equals("guide")) {
            guideListScroll -= (int) (amountY * 13);
            return true;
        }
        // The admin player list scrolls one 18-pixel row per notch; adminPlayers clamps it on the
        // next draw.
        if (tab == Tab.ADMIN && hoverList && adminView.equals("players")) {
            adminListScroll -= (int) (amountY * 18);
            return true;
        }
        // The detail pane scrolls 16 pixels per notch, clamped against the height measured at the
        // last draw.
        if (tab == Tab.ADMIN && hoverDetail && adminView.equals("players")) {
            adminDetScroll = Math.max(0,
                    Math.min(adminDetScroll - (int) (amountY * 16), Math.max(0, adminDetH - (py + ph - 10 - (py + 42)))));
            return true;
        }
        if (tab == Tab.LAND && landView.equals("map") && mapSize > 1 && over(mapX0, mapY0, mapPxW, mapPxW)) {
            // Wheel zoom steps about 20%, at least one pixel, within 3..24: from 10, up gives 12
            // and down gives 8.
            viewCell = amountY > 0
                    ? Math.min(24, Math.max(viewCell + 1, (int) Math.ceil(viewCell * 1.2)))
                    : Math.max(3, Math.min(viewCell - 1, (int) (viewCell / 1.2)));
            return true;
        }
        // Other pages scroll 20 pixels per notch; scrollFor clamps it when the page draws.
        scroll[tab.ordinal()] -= (float) amountY * 20;
        return true;
    }


    /**
     * The first focused box, or null; mouseClicked leaves at most one focused.
     */
    private EditBox focused() {
        for (EditBox b : boxes()) if (b.isFocused()) return b;
        return null;
    }


    /**
     * Key handling: Escape closes the innermost open layer, a focused box takes the other keys,
     * and the menu key closes the screen when no box is focused.
     */
    @Override public boolean keyPressed(int key, int scan, int mods) {
        // Found before Escape is handled so Escape can unfocus a box rather than close the screen.
        EditBox focus = focused();
        if (key == 256) { // Escape: close innermost layer, else the whole screen
            if (confirmText != null) {
                confirmText = null;
                return true;
            }
            if (infoId != null) {
                infoId = null;
                return true;
            }
            if (nationInfoId != null) {
                nationInfoId = null;
                // Closing the nation card by key also sends nation_info_close, as the Close button
                // does.
                ClientSetup.send("nation_info_close", "", "");
                return true;
            }
            if (focus != null) {
                focus.setFocused(false);
                return true;
            }
            onClose();
            return true;
        }
        if (focus != null) {
            // Either of these two keys commits the focused box: it loses focus and its action is
            // sent. The amount box always deposits here, never withdraws, and the admin boxes need
            // a selected player.
            if (key == 257 || key == 335) {
                focus.setFocused(false);
                if (focus == amountBox) ClientSetup.send("deposit", amountBox.getValue(), "");
                else if (focus == inviteBox) {
                    ClientSetup.send("invite", inviteBox.getValue(), "");
                    inviteBox.setValue("");
                }
                else if (focus == renameBox) ClientSetup.send("rename", renameBox.getValue(), "");
                else if (focus == colorBox) ClientSetup.send("color", colorBox.getValue(), "");
                else if (focus == tagBox) ClientSetup.send("tag", tagBox.getValue(), "");
                else if (focus == adminTitleBox && adminSel != null) {
                    ClientSetup.send("admin_p_title_add", adminSel, adminTitleBox.getValue());
                    adminTitleBox.setValue("");
                }
                else if (focus == taxBox) ClientSetup.send("tax", taxBox.getValue(), "");
                else if (focus == adminCmdBox && adminSel != null) ClientSetup.send("admin_p_cmd", adminSel, adminCmdBox.getValue());
                else if (focus == gateBox) {
                    ClientSetup.send("gate_allow", gateBox.getValue(), "");
                    gateBox.setValue("");
                }
                else if (focus == citizenBox && citizenBoxFor != null)
                    ClientSetup.send("renamecit", citizenBoxFor, citizenBox.getValue());
                return true;
            }
            // Other keys go to the box and are consumed, so typing the menu key's letter doesn't
            // close the screen.
            focus.keyPressed(key, scan, mods);
            return true;
        }
        // The menu key only closes the screen when no box has focus.
        if (ClientSetup.MENU.matches(key, scan)) {
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }


    @Override public boolean charTyped(char c, int mods) {
        EditBox focus = focused();
        // Typed characters go to the focused box, if any.
        if (focus != null) return focus.charTyped(c, mods);
        return super.charTyped(c, mods);
    }
}
