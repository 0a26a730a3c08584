package com.evsalia.tensuranations.client;
import com.evsalia.tensuranations.net.NationNet;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The nation menu: a custom-drawn screen whose whole state is the server-synced {@link #data}.
 * Actions are sent to the server through {@link NationNet}.
 */
public final class NationScreen extends Screen {
    enum Tab { OVERVIEW("Overview"), MEMBERS("Members"), CITIZENS("Citizens"), PARTY("Party"),
        JOBS("Jobs"), LAND("Land"), TREASURY("Treasury"), NATIONS("Nations"),
        SEASON("Season"), TITLES("Titles"), SETTINGS("Settings"), GUIDE("Guide"), ADMIN("Admin");
        final String label; Tab(String label) { this.label = label; }
    }

    private record Hit(int x, int y, int w, int h, Runnable run) {}

    private record Toast(String text, boolean error, long at) {}

    /** Latest state synced from the server. */
    public static CompoundTag data = new CompoundTag();

    static final float SMALL = 0.75F;
    static final int[] SWATCHES = {6281471, 16764526, 8188540, 16739179, 12880895,
            16751164, 5219327, 15757000, 3989685, 15133941};
    private static Tab lastTab = Tab.OVERVIEW;
    private final long openedAt = Util.getMillis();
    private long tabChangedAt = openedAt;
    private Tab tab = lastTab;

    // --- virtual layout (mouse divided by uiScale) ---
    private float uiScale = 1f;
    private int vw, vh, tabsX, tabsY, tabsW, tabH, px, py, pw, ph, mxv, myv;
    private final List<Hit> hits = new ArrayList<>();   // click targets
    private final List<EditBox> shownBoxes = new ArrayList<>();

    // --- shared widgets ---
    private EditBox amountBox, inviteBox, renameBox, colorBox, taxBox, citizenBox, gateBox, adminSkillBox, adminCmdBox,
            buyPriceBox, rentPriceBox, rentDaysBox, counterBox, tagBox, adminTitleBox;
    private String citizenBoxFor;
    private String jobPickFor;
    private final float[] scroll = new float[Tab.values().length];
    private String selectedMember;
    private int selX = Integer.MIN_VALUE;
    private int selZ;
    private String nationSort = "ep";
    private String citizenView = "roster";
    private String pickFor;
    private String pickName;
    private String infoId;
    private String nationInfoId;
    private String confirmText;
    private Runnable confirmYes;
    private final List<Toast> toasts = new ArrayList<>();
    private int adminNation;
    private String adminView = "nations";
    private String adminSel;
    private int adminListScroll;
    private int adminDetScroll;
    private int adminDetH;
    private int pB1;
    private int pB2;
    private int pCu;
    private int pTier = 1;
    private boolean hoverDetail;
    private static final String[] PACT_TIERS = {"Humble", "Fair", "Grand", "Legendary"};
    private long jobAddFor;
    private String reviveFor;
    private String reviveName;
    private String landView = "map";
    private final LinkedHashSet<Long> buyPick = new LinkedHashSet<>();
    private String buyFrom = "";
    private int mapCell = 10;
    private int mapX0;
    private int mapY0;
    private int mapSize;
    private int mapPxW;
    private double dragAccumX;
    private double dragAccumZ;
    private boolean viewInit;
    private int viewCx;
    private int viewCz;
    private int viewCell = 10;
    private MapTiles.Own own = new MapTiles.Own();
    private ListTag ownSrc;
    private ListTag ownSrcCopy;
    private boolean claimMode;
    private final LinkedHashSet<Long> claimPick = new LinkedHashSet<>();
    private boolean boxing;
    private boolean boxRemove;
    private int boxAi;
    private int boxAj;
    private int boxBi;
    private int boxBj;
    private int lastBaseX;
    private int lastBaseZ;
    private int lastSize;
    private int[] lastCells = new int[0];
    private String seasonView = "now";
    private long seasonLeftSeen = -1L;
    private long seasonLeftAt;
    private String guideView = "guide";
    private String blueprint = "revival";
    private int blueprintLayer = -1;
    private int guideSection;
    private int guideListScroll;
    private boolean hoverList;
    private String hoverName;

    /**
     * List.of rejects null elements, so this must only be called after init has created every box.
     */
    private List<EditBox> boxes() {
        return List.of(amountBox, inviteBox, renameBox, colorBox, taxBox, citizenBox, gateBox,
                adminSkillBox, adminCmdBox, buyPriceBox, rentPriceBox, rentDaysBox, counterBox, tagBox, adminTitleBox);
    }

    @Override public boolean isPauseScreen() { return false; }

    public NationScreen() { super(Component.literal("Nation")); }

    @Override
    protected void init() {
        // Paired with the MenuState(false) sent in removed, so the server knows when this menu is
        // open.
        PacketDistributor.sendToServer(new NationNet.MenuState(true));
        // Fit a virtual 560x340 layout into 94% of the screen, clamped to 0.6–3.0. For example, a
        // 960x540 GUI gives fw 1.61 and fh 1.49, so uiScale is 1.49 and the virtual size is
        // 643x361.
        float fw = width * 0.94f / 560f, fh = height * 0.94f / 340f;
        uiScale = Mth.clamp(Math.min(fw, fh), 0.6f, 3.0f);
        vw = (int) (width / uiScale); vh = (int) (height / uiScale);
        // The window is at most 560 wide and centred, with at least 12 units of margin on each
        // side.
        int ww = Math.min(vw - 24, 560), wx = (vw - ww) / 2;
        tabsW = 100; tabsX = wx; tabsY = 44; tabH = 20;
        // The page sits right of the tab rail with an 8-unit gap and leaves 18 units at the bottom
        // for the close hint.
        px = wx + tabsW + 8; py = 38; pw = ww - tabsW - 8; ph = vh - py - 18;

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

    private EditBox box(EditBox old, String hint, int max) {
        EditBox b = new EditBox(font, 0, 0, 80, 12, Component.literal(hint));
        b.setMaxLength(max); b.setBordered(false); b.setTextColor(-1643275);
        b.setHint(Component.literal(hint).withStyle(s -> s.withColor(5925508)));
        // init runs again on every resize, so each box is rebuilt and the text already typed is
        // carried over.
        if (old != null) b.setValue(old.getValue());
        return b;
    }

    @Override
    public void removed() {
        PacketDistributor.sendToServer(new NationNet.MenuState(false));
        Terrain.save();
        // Static, so reopening the menu returns to the last tab.
        lastTab = tab;
    }

    void openTab(String tabName) {
        // "CITIZENS:<view>" opens a specific citizen sub-view; any other suffix after ':' is dropped.
        int colon = tabName.indexOf(':');
        // A leading ':' (colon at index 0) is not treated as a separator.
        if (colon > 0) {
            if (tabName.startsWith("CITIZENS")) { citizenView = tabName.substring(colon + 1); scroll[Tab.CITIZENS.ordinal()] = 0; }
            tabName = tabName.substring(0, colon);
        }
        // Matches enum constant names, not labels. An unknown name leaves the current tab
        // unchanged.
        for (Tab t : Tab.values()) if (t.name().equals(tabName)) switchTab(t);
    }

    void onSync(CompoundTag tag) {
        long now = Util.getMillis();
        // Type 10 is the compound tag id, so only compound entries are read.
        for (Tag t : tag.getList("messages", 10)) {
            CompoundTag m = (CompoundTag) t;
            toasts.add(new Toast(m.getString("text"), m.getBoolean("error"), now));
        }
        while (toasts.size() > 3) toasts.remove(0);
    }

    // ------- state helpers -------
    boolean has() { return data.getBoolean("has"); }
    String power() { return data.getString("power"); }
    boolean lead() { return power().equals("RULER") || power().equals("CO_RULER"); }
    boolean manage() { return lead() || power().equals("STEWARD") || power().equals("GENERAL"); }
    boolean ruler() { return power().equals("RULER"); }
    /** No nation, or viewing the home nation. */
    boolean home() { return !has() || data.getBoolean("home"); }
    /** Land and Settings are locked while viewing a nation other than home. */
    boolean locked(Tab t) { return has() && !home() && (t == Tab.LAND || t == Tab.SETTINGS); }
    static int rankColor(String power) { return switch (power) { case "RULER" -> 16764526; case "CO_RULER" -> 16773242; case "GENERAL" -> 16739179; case "STEWARD" -> 10477823; case "WARLORD" -> -5627358; default -> 15133941; }; }
    static String rankTitle(String p) { return switch (p) { case "RULER" -> "Ruler"; case "CO_RULER" -> "Co-Ruler"; case "GENERAL" -> "General"; case "STEWARD" -> "Steward"; case "WARLORD" -> "Warlord"; default -> "Citizen"; }; }
    /**
     * Casting to long truncates toward zero before grouping, e.g. 12345.9 becomes "12,345".
     */
    static String ep(double v) { return String.format("%,d", (long) v); }

    // ------- rendering -------
    @Override public void renderBackground(GuiGraphics g, int vx, int vy, float pt) { /* starfield drawn in render */ }

    @Override
    public void render(GuiGraphics g, int vx, int vy, float pt) {
        long now = Util.getMillis();
        float ent = Draw.easeOut((now - openedAt) / 450f);
        g.fillGradient(0, 0, width, height, Draw.argb((int) (224 * ent), 330262), Draw.argb((int) (240 * ent), 726576));
        Draw.starfield(g, 0, 0, width, height, 110, now, ent);
        // Mouse coordinates are converted to virtual space so hover and hit tests match the scaled
        // drawing.
        mxv = (int) (vx / uiScale); myv = (int) (vy / uiScale);
        // Click targets and visible boxes are rebuilt each frame by whichever page is drawn.
        hits.clear(); shownBoxes.clear();
        // All chrome draws in virtual coordinates, scaled by uiScale.
        g.pose().pushPose(); g.pose().scale(uiScale, uiScale, 1f);
        // finally keeps the pose stack balanced even if a page throws.
        try { renderScaled(g, now, ent, pt); } finally { g.pose().popPose(); }
    }

    private void renderScaled(GuiGraphics g, long now, float ent, float pt) {
        String title = has() ? "\u2726 " + data.getString("name") + " \u2726" : "\u2726 Nations \u2726";
        g.pose().pushPose(); g.pose().translate(vw / 2f, 11, 0); g.pose().scale(1.5f, 1.5f, 1f);
        g.drawCenteredString(font, title, 0, 0, Draw.argb((int) (255 * ent), has() ? data.getInt("color") : 16764526));
        g.pose().popPose();
        int lineW = (int) (Math.min(300, vw - 40) * Draw.easeOut((now - openedAt - 120) / 450f));
        g.fill(vw / 2 - lineW / 2, 27, vw / 2 + lineW / 2, 28, Draw.argb(0x90, 16764526));

        // Tabs rail — cascading slide-in, active tab pulses
        List<Tab> visible = new ArrayList<>();
        // The Admin tab exists only while the synced op flag is set.
        for (Tab t : Tab.values()) if (t != Tab.ADMIN || data.getBoolean("op")) visible.add(t);
        // If op is lost while Admin is open, fall back to Overview so no hidden tab stays active.
        if (tab == Tab.ADMIN && !data.getBoolean("op")) tab = Tab.OVERVIEW;
        Tab[] tabs = visible.toArray(new Tab[0]);
        for (int i = 0; i < tabs.length; i++) {
            Tab t = tabs[i];
            // Each tab starts 45 ms after the one above it, giving the cascade.
            float te = Draw.easeOut((now - openedAt - 60 - i * 45) / 360f);
            int tx = tabsX - (int) ((1 - te) * 20), ty = tabsY + i * (tabH + 3);
            boolean active = t == tab, hov = over(tx, ty, tabsW, tabH);
            Draw.clippedPanel(g, tx, ty, tabsW, tabH, 4, te * (active ? 1f : 0.75f));
            // The active outline pulses between 0.5 and 1.0 alpha; a hovered one holds at 0.5.
            if (active || hov) Draw.outline(g, tx, ty, tabsW, tabH, 4, Draw.argb((int) (192 * (active ? 0.75f + 0.25f * Mth.sin(now / 300f) : 0.5f) * te), active ? 16764526 : 0x5CC8FF));
            if (active) Draw.star(g, tx + 9, ty + tabH / 2f, 2.2f, 16764526, te);
            g.drawString(font, t.label, tx + 18, ty + 6, Draw.argb((int) ((locked(t) ? 140 : 255) * te), active ? 15133941 : 9214900), false);
            if (locked(t)) lock(g, tx + tabsW - 14, ty + 6, te);
            hit(tx, ty, tabsW, tabH, () -> switchTab(t));
        }
        // Page — content slides in from the right
        float pe = Draw.easeOut((now - tabChangedAt) / 300f);
        Draw.clippedPanel(g, px, py, pw, ph, 7, pt);
        g.pose().pushPose(); g.pose().translate((1 - pe) * 14, 0, 0);
        // An open confirm dialog replaces the page content entirely. Locked tabs show the locked
        // page instead of their content.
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
        for (EditBox b : shownBoxes) {
            Draw.clippedPanel(g, b.getX() - 4, b.getY() - 3, b.getWidth() + 8, 14, 2, 1f);
            if (b.isFocused()) Draw.outline(g, b.getX() - 4, b.getY() - 3, b.getWidth() + 8, 14, 2, Draw.argb(0xC0, 16764526));
            b.render(g, mxv, myv, pt);
        }
        g.pose().popPose();
        // Toasts — centred, stacking upward from the page's bottom (fade in, hold, fade out)
        int ty = py + ph - 16;
        // Walk backwards so remove(i) skips nothing. The newest toast sits lowest, and older ones
        // stack 15 units up.
        for (int i = toasts.size() - 1; i >= 0; i--) {
            Toast t = toasts.get(i); long age = now - t.at();
            if (age > 5000) { toasts.remove(i); continue; }
            // Fade in over 200 ms, hold, then fade out over the last 600 ms before removal at 5000
            // ms. For example, age 4700 gives alpha 0.5.
            float a = age < 200 ? age / 200f : age > 4400 ? (5000 - age) / 600f : 1f;
            // Text is drawn at 0.75 scale plus 16 padding, and the width is capped at the page
            // width minus 24.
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

        String closeMsg = ClientSetup.MENU.getTranslatedKeyMessage().getString() + " or Esc to close";
        small(g, closeMsg, vw / 2 - (int) (font.width(closeMsg) * 0.75f / 2), vh - 11, Draw.argb(150, 9214900));
    }

    private void switchTab(Tab t) {
        // Re-selecting the current tab does nothing, so its slide-in does not restart.
        if (t == tab) return;
        tab = t; tabChangedAt = Util.getMillis();
        // Drop focus so keystrokes cannot go into a box that is no longer shown.
        for (EditBox b : boxes()) b.setFocused(false);
    }

}
