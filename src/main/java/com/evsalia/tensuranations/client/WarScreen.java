/*
 * Draws a tabbed war and diplomacy panel from a CompoundTag of nation state and turns clicks into
 * named actions, each passed to send with an id and an argument. body runs every frame: it lays
 * out the tabs, calls the one tab painter chosen by view and, on the Diplomacy tab, paints a modal
 * popup last. Painters register clickable areas in the inherited hits list through button and
 * smallButton, and the scrolling tabs then prune the ones outside their viewport. Two shared
 * EditBoxes carry typed amounts, and flags set during each frame tell the mouse and key handlers
 * which box is on screen. Destructive actions need a second click within four seconds.
 */
package com.evsalia.tensuranations.client;

import java.util.Iterator;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

/**
 * Package-private screen; the constructor reads the state tag directly, while every painter reads
 * the inherited info tag.
 */
final class WarScreen extends PanelScreen {

  /**
   * Tab id, one of history, allies, diplomacy, declare or wars; any other value falls to the wars
   * painter in body's switch.
   */
  private String view;
  /**
   * Vertical scroll offset in panel pixels, shared by the scrolling tabs; reset to 0 whenever a
   * tab is picked and clamped by each scrolling tab before use.
   */
  private int scroll;
  /**
   * Content height measured by allies or diplomacy on the previous frame; the next frame clamps
   * scroll against it, so the limit lags one frame behind a change in the list.
   */
  private int tabContentH;
  /**
   * Key of the action waiting for its second click, such as surrender: followed by a war id; empty
   * means nothing is armed.
   */
  private String armed = "";
  /**
   * Util.getMillis time at which armed was set; the arming lapses 4000 ms later.
   */
  private long armedAt;
  /**
   * Amount field for peace offers; at most one war card per frame hosts it, and peaceFor records
   * which one.
   */
  private EditBox peaceBox;
  private String peaceFor;
  /**
   * True only on frames where the peace box was drawn, so mouseClicked never hit-tests a box that
   * is not on screen; body clears it at the start of each call.
   */
  private boolean boxShown;
  /**
   * Second amount field, shared by the trickle, vassal-offer and send rows; amountFor names the
   * single open row by key, and amountShown plays the role boxShown plays for the peace box.
   */
  private EditBox amountBox;
  private String amountFor;
  private boolean amountShown;
  /**
   * Id of the nation whose popup is open on the Diplomacy tab, or null when no popup is shown.
   */
  private String dipPopupFor;

  WarScreen(CompoundTag state) {
    super("War Table", state, 460, 280);
    // Opens on Declare war when the nation has no wars, otherwise on the list of wars.
    view = state.getList("wars", Tag.TAG_COMPOUND).isEmpty() ? "declare" : "wars";
  }

  /**
   * Two-click guard. The first call with a key arms it and returns false; a second call with the
   * same key within 4000 ms returns true and disarms. A call with another key rearms on that key,
   * so arming one button cancels any other. Example: clicks on one key at 1000 ms and 3500 ms
   * return false, then true; a click at 6000 ms would only arm it again.
   */
  private boolean confirm(String key) {
    long t = Util.getMillis();
    if (armed.equals(key) && t - armedAt < 4000) { armed = ""; return true; }
    armed = key;
    armedAt = t;
    return false;
  }

  @Override
  protected void init() {
    // init can run more than once, for example when the window is resized, so each box is rebuilt
    // holding the text it had before.
    super.init();
    String keep = peaceBox == null ? "" : peaceBox.getValue();
    // The 0,0 position is overwritten by the painters on every frame that shows the box.
    peaceBox = new EditBox(font, 0, 0, 54, 10, Component.literal("Amount"));
    peaceBox.setBordered(false);
    peaceBox.setMaxLength(24);
    peaceBox.setTextColor(0xFFE6ECF5);
    peaceBox.setHint(Component.literal("2g 50s"));
    peaceBox.setValue(keep);
    String keepAmount = amountBox == null ? "" : amountBox.getValue();
    amountBox = new EditBox(font, 0, 0, 54, 10, Component.literal("Amount"));
    amountBox.setBordered(false);
    amountBox.setMaxLength(24);
    amountBox.setTextColor(0xFFE6ECF5);
    amountBox.setHint(Component.literal("2g 50s"));
    amountBox.setValue(keepAmount);
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    // Incoming coordinates are divided by uiScale into the panel's unscaled space, the same space
    // in which the painters place the boxes.
    double sx = mouseX / uiScale, sy = mouseY / uiScale;
    if (boxShown && peaceBox != null) {
      // The hit area is the 60x14 frame drawn around the box: from 4 px left of the text start to
      // 56 px right of it, and from 3 px above to 11 px below. A click anywhere else unfocuses the
      // box, then normal handling continues.
      boolean inside = sx >= peaceBox.getX() - 4 && sx < peaceBox.getX() + 56
          && sy >= peaceBox.getY() - 3 && sy < peaceBox.getY() + 11;
      peaceBox.setFocused(inside);
      if (inside) { peaceBox.mouseClicked(sx, sy, button); return true; }
    }
    if (amountShown && amountBox != null) {
      boolean inside = sx >= amountBox.getX() - 4 && sx < amountBox.getX() + 56
          && sy >= amountBox.getY() - 3 && sy < amountBox.getY() + 11;
      amountBox.setFocused(inside);
      if (inside) { amountBox.mouseClicked(sx, sy, button); return true; }
    }
    // Reached when neither visible box took the click.
    return super.mouseClicked(mouseX, mouseY, button);
  }

  @Override // lets ESC close one box instead of the whole screen while a box has focus
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // Key code 256 is GLFW's Escape key. Every other key is handed to the focused box and reported
    // as handled even if the box ignored it, so the parent screen sees no keys while the player is
    // typing.
    if (peaceBox != null && peaceBox.isFocused()) {
      if (keyCode == 256) { peaceBox.setFocused(false); return true; }
      peaceBox.keyPressed(keyCode, scanCode, modifiers);
      return true;
    }
    if (amountBox != null && amountBox.isFocused()) {
      if (keyCode == 256) { amountBox.setFocused(false); return true; }
      amountBox.keyPressed(keyCode, scanCode, modifiers);
      return true;
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  @Override
  public boolean charTyped(char codePoint, int modifiers) {
    // Characters go to whichever box holds focus; the peace box is checked first.
    if (peaceBox != null && peaceBox.isFocused()) return peaceBox.charTyped(codePoint, modifiers);
    if (amountBox != null && amountBox.isFocused()) return amountBox.charTyped(codePoint, modifiers);
    return super.charTyped(codePoint, modifiers);
  }

  /**
   * Side-effect-free form of confirm's test, used to swap labels such as Surrender to Really
   * surrender? while the four seconds run.
   */
  private boolean isArmed(String key) {
    return armed.equals(key) && Util.getMillis() - armedAt < 4000;
  }

  @Override
  protected void body(GuiGraphics g, long time) {
    // Content starts 18 px in from the left and 30 px down, below the tab row drawn at y + 8.
    int px = x + 18, py = y + 30;
    // These flags and peaceFor are set again by the painters during this call; clearing them first
    // keeps a box inactive on any frame where its row is not drawn.
    boxShown = false;
    amountShown = false;
    peaceFor = null;
    ListTag wars = info.getList("wars", Tag.TAG_COMPOUND);
    // Tabs run right to left from the panel's top-right corner.
    int tabX = x + w - 18;
    // Badge counts: allyNotes is the number of pending alliance offers; dipNotes adds pact, trade
    // and vassal offers plus one for each vassal whose payment was missed.
    int allyNotes = info.getList("allyOffers", Tag.TAG_COMPOUND).size();
    int dipNotes = info.getList("napOffers", Tag.TAG_COMPOUND).size()
        + info.getList("tradeOffers", Tag.TAG_COMPOUND).size()
        + info.getList("vassalOffers", Tag.TAG_COMPOUND).size();
    for (Tag v : info.getList("vassals", Tag.TAG_COMPOUND)) {
      if (((CompoundTag) v).getBoolean("paymentMissed")) dipNotes++;
    }
    // Each tab is its label width plus 12 px wide, and tabX moves left by that width plus a 3 px
    // gap before the tab is drawn, so History, listed first, ends up rightmost and Wars leftmost.
    for (String[] tab : new String[][]{
        {"history", "History"},
        {"allies", allyNotes > 0 ? "Allies (" + allyNotes + " new)" : "Allies"},
        {"diplomacy", dipNotes > 0 ? "Diplomacy (" + dipNotes + " new)" : "Diplomacy"},
        {"declare", "Declare war"},
        {"wars", "Wars (" + wars.size() + ")"}}) {
      int bw = font.width(tab[1]) + 12;
      tabX -= bw + 3;
      String id = tab[0];
      // The current tab's button is disabled. Picking a tab clears scroll, the measured height and
      // any open popup; amountFor is left as it was.
      button(g, tab[1], tabX, y + 8, bw, 14, !view.equals(id), () -> {
        view = id;
        scroll = 0;
        tabContentH = 0;
        dipPopupFor = null;
      });
    }

    // Header line: nation name, EP as formatted by NationScreen.ep, and the treasury text as it
    // arrives in the tag.
    small(g, info.getString("nation") + " · " + NationScreen.ep(info.getDouble("ep")) + " EP · treasury "
        + info.getString("treasury"), px, py, Draw.argb(220, 0x9FE0FF));
    py += 12;

    switch (view) {
      case "declare" -> declare(g, px, py);
      case "history" -> history(g, px, py);
      case "allies" -> allies(g, px, py);
      case "diplomacy" -> diplomacy(g, px, py);
      default -> wars(g, px, py, wars);
    }
    // Close is registered before the popup, so diplomacyPopup's hits.clear() removes it while a
    // popup is open.
    button(g, "Close", x + w / 2 - 25, y + h - 22, 50, 16, true, this::onClose);
    // The popup is painted after everything else so its veil covers the tab contents and the Close
    // button.
    if (view.equals("diplomacy")) {
      diplomacyPopup(g);
    }
  }

  // ---- ongoing wars -------------------------------------------------

  private void wars(GuiGraphics g, int px, int py, ListTag wars) {
    // lead gates every action button on this tab; leader below reads the same key.
    boolean lead = info.getBoolean("lead");
    // Pending victory spoils: the victor picks money, land, or (where allowed) vassalage.
    for (Tag ct : info.getList("choices", Tag.TAG_COMPOUND)) {
      // Each pending choice becomes a 40 px card followed by a 4 px gap; its buttons run left to
      // right, each as wide as 0.75 of the label's font width plus 12 px, the same scale used for
      // small text throughout this class.
      CompoundTag c = (CompoundTag) ct;
      String wid = c.getString("id");
      Draw.clippedPanel(g, px, py, w - 36, 40, 4, 0.75f);
      Draw.outline(g, px, py, w - 36, 40, 4, Draw.argb(0xC0, 0xFFCE6E));
      g.drawString(font, "Victory over " + c.getString("vs") + ": choose your spoils", px + 6, py + 4,
          Draw.argb(255, 0xFFCE6E), false);
      // left is a count of seconds passed to dur; the text tells the player the money option is
      // taken when it runs out.
      small(g, c.getString("kind") + " · " + dur(c.getLong("left")) + " left, then you get the money", px + 6, py + 15,
          Draw.argb(200, 0x8C9BB4));
      String money = "Take " + c.getString("money");
      String land = "Keep " + c.getString("land");
      int mw = (int) (font.width(money) * 0.75f) + 12;
      int lw = (int) (font.width(land) * 0.75f) + 12;
      smallButton(g, money, px + 6, py + 24, mw, lead, () -> send("war_spoils", wid, "money"));
      smallButton(g, land, px + 10 + mw, py + 24, lw, lead, () -> send("war_spoils", wid, "land"));
      // The vassalage option is drawn only when canVassal is set, placed to the right of the money
      // and land buttons.
      if (c.getBoolean("canVassal")) {
        String vas = "Force vassalage";
        smallButton(g, vas, px + 14 + mw + lw, py + 24, (int) (font.width(vas) * 0.75f) + 12, lead,
            () -> send("war_spoils", wid, "vassal"));
      }
      py += 44;
    }

    // With no wars a note replaces the list, but any spoils cards drawn above it stay on screen.
    if (wars.isEmpty()) {
      para(g, "You're at peace. To start a war, open Declare war. Wars start "
          + info.getInt("warningHours") + " hours after they're declared, and fighting only counts during war windows: "
          + info.getString("rule") + ".", px, py + 4, w - 36, Draw.argb(200, 0x8C9BB4));
      return;
    }
    boolean leader = info.getBoolean("lead");
    for (Tag wt : wars) {
      if (py > y + h - 90) break; // stop before cards run into the Close button
      CompoundTag w2 = (CompoundTag) wt;
      // Cards are 84 px tall with a 4 px gap; every row inside is placed at a fixed offset from
      // py.
      int cardW = w - 36, cardH = 84;
      Draw.clippedPanel(g, px, py, cardW, cardH, 4, 0.7f);
      String war = w2.getString("id");
      g.drawString(font, "⚔ " + w2.getString("vs"), px + 6, py + 5,
          Draw.argb(255, w2.getInt("vsColor")), false);
      // asAlly marks a war joined to help another nation; the labels then name the side fought for
      // instead of You.
      boolean helping = w2.getBoolean("asAlly");
      small(g, helping ? "You fight for " + w2.getString("sideName")
              : (w2.getBoolean("attacker") ? "You declared" : "They declared")
          + (w2.getBoolean("aggression") ? " (after a killing)" : ""),
          px + 12 + font.width("⚔ " + w2.getString("vs")), py + 6, Draw.argb(190, 0x8C9BB4));

      String state = w2.getString("state");
      // QUEUED and WARNING get fixed texts; every other state reports whether a war window is open
      // right now.
      String status = switch (state) {
        case "QUEUED" -> "Waiting: one side is already in another war. The countdown starts when that ends.";
        case "WARNING" -> "Begins in " + dur(w2.getLong("startsIn")) + ". Prepare your defenses.";
        default -> w2.getBoolean("window")
            ? "WAR WINDOW OPEN for " + dur(w2.getLong("windowFor")) + ": fighting counts now."
            : "Window closed. Next: " + info.getString("rule") + ".";
      };
      // The colour follows the same cases: grey when queued, amber in warning, red while a window
      // is open, blue when it is closed.
      int col = state.equals("QUEUED") ? 0x8C9BB4 : state.equals("WARNING") ? 0xFFCE6E
          : w2.getBoolean("window") ? 0xFFFF8080 : 0x9FE0FF;
      // forced values 1 and 2 append an operator note; any other value appends nothing.
      if (w2.getInt("forced") == 1) status += " (forced open by an operator)";
      if (w2.getInt("forced") == 2) status += " (forced closed by an operator)";
      small(g, clipSmall(status, cardW - 12), px + 6, py + 18, Draw.argb(230, col));

      // Score bar: our points fill left of the centre line, theirs fill right of it.
      int us = w2.getInt("us"), them = w2.getInt("them");
      int barY = py + 30;
      int barW = cardW - 12;
      int bx = px + 6;
      g.fill(bx, barY, bx + barW, barY + 5, Draw.argb(64, 0xE6ECF5));
      int half = barW / 2;
      // Both halves scale to the larger score, so the leading side fills its half. Example: half
      // 200, us 30, them 10 gives usW 200 and themW (int)(200 * 0.333) = 66. The floor of 1 keeps
      // a 0–0 score from dividing by zero and leaves both bars empty.
      float scale = Math.max(1, Math.max(us, them));
      int usW = (int) (half * Math.min(1f, us / scale));
      int themW = (int) (half * Math.min(1f, them / scale));
      // Our fill grows leftward from the centre and theirs rightward; a 1 px amber tick then marks
      // the centre.
      g.fill(bx + half - usW, barY, bx + half, barY + 5, Draw.argb(224, 0x7CF2A8));
      g.fill(bx + half, barY, bx + half + themW, barY + 5, Draw.argb(224, 0xFF6B6B));
      g.fill(bx + half, barY - 1, bx + half + 1, barY + 6, Draw.argb(255, 0xFFCE6E));
      small(g, (helping ? w2.getString("sideName") + " " : "You ") + us, bx, barY + 8,
          Draw.argb(230, 0x7CF2A8));
      String themLabel = them + " " + w2.getString("vs");
      // The opponent's label is right-aligned, with its width capped at 150 px to match the
      // clipSmall limit.
      small(g, clipSmall(themLabel, 150), bx + barW - Math.min(150, (int) (font.width(themLabel) * 0.75f)),
          barY + 8, Draw.argb(230, 0xFFFF9090));
      // Outside a window and before the war is ACTIVE, the centre shows the windows count;
      // otherwise it shows endsIn as time left. The 0.375 factor is half of the 0.75 small-text
      // width, which centres the text on the tick.
      String mid = !w2.getBoolean("window") && !state.equals("ACTIVE")
          ? "window " + w2.getInt("windows")
          : dur(w2.getLong("endsIn")) + " left";
      small(g, mid, bx + half - (int) (font.width(mid) * 0.375f), barY + 8, Draw.argb(190, 0x8C9BB4));
      String third = "";
      ListTag alliesUs = w2.getList("alliesUs", Tag.TAG_STRING);
      ListTag alliesThem = w2.getList("alliesThem", Tag.TAG_STRING);
      if (!alliesUs.isEmpty()) third += " · with you: " + join(alliesUs);
      if (!alliesThem.isEmpty()) third += " · with them: " + join(alliesThem);
      // One summary line of captured land, raised banners and any allies on each side, clipped to
      // the card width.
      String ground = "Land captured: you " + w2.getInt("capturedUs") + ", them "
          + w2.getInt("capturedThem") + " · banners up: you " + w2.getInt("bannersUs") + ", them "
          + w2.getInt("bannersThem") + third;
      small(g, clipSmall(ground, cardW - 12), bx, barY + 17, Draw.argb(200, 0xE6ECF5));

      // ---- diplomacy row ----
      // An ally helping out can only leave; the main sides can offer peace (even, paying or asking)
      // or surrender.
      int ry = py + cardH - 18;
      // dx advances left to right across the bottom row, each step adding the drawn width plus a
      // small gap.
      int dx = px + 6;
      // A helper can only leave; war_leave carries no argument.
      if (helping) {
        small(g, "Only " + w2.getString("sideName") + " can make peace or surrender.", dx, ry + 4,
            Draw.argb(190, 0x8C9BB4));
        button(g, "Leave war", px + cardW - 6 - 64, ry, 64, 14, leader, () -> send("war_leave", war, ""), 0xFF6B6B);
      } else {
        // An offer from them takes precedence over our own pending offer, and only one of the
        // three peace layouts is drawn.
        if (w2.getBoolean("peaceTheirs")) {
          String offer = "They offer peace"
              + (w2.getBoolean("peacePays") ? " and pay you " + w2.getString("peacePay")
                  : w2.getBoolean("peaceAsks") ? " if you pay " + w2.getString("peacePay") : "") + ".";
          small(g, offer, dx, ry + 4, Draw.argb(240, 0xFFCE6E));
          // The label is measured at small-text scale so the buttons start just after it.
          dx += (int) (font.width(offer) * 0.75f) + 6;
          button(g, "Accept", dx, ry, 46, 14, leader, () -> send("war_accept", war, ""), 0x7CF2A8);
          dx += 50;
          button(g, "Decline", dx, ry, 48, 14, leader, () -> send("war_decline", war, ""), 0xFF6B6B);
          dx += 52;
        } else if (w2.getBoolean("peaceOurs")) {
          String pending = "You offered peace"
              + (w2.getBoolean("peacePays") ? ", paying " + w2.getString("peacePay")
                  : w2.getBoolean("peaceAsks") ? ", asking " + w2.getString("peacePay") : "") + ".";
          small(g, pending, dx, ry + 4, Draw.argb(220, 0xE6ECF5));
          dx += (int) (font.width(pending) * 0.75f) + 6;
          button(g, "Withdraw", dx, ry, 54, 14, leader, () -> send("war_unpeace", war, ""));
          dx += 58;
        } else if (!state.equals("QUEUED") || w2.getBoolean("attacker")) {
          small(g, "Peace:", dx, ry + 4, Draw.argb(200, 0x8C9BB4));
          dx += 26;
          // Even peace sends the argument 0; Pay and Ask send pay: or ask: followed by the box
          // text as it reads at click time.
          button(g, "Even", dx, ry, 34, 14, leader, () -> send("war_peace", war, "0"));
          dx += 38;
          if (peaceFor == null || peaceFor.equals(war)) { // only the first eligible war gets the amount box
            peaceFor = war;
            // The box is moved into this row each frame, and boxShown then lets mouseClicked
            // hit-test it.
            peaceBox.setX(dx + 4);
            peaceBox.setY(ry + 3);
            Draw.clippedPanel(g, dx, ry, 60, 14, 2, 1f);
            if (peaceBox.isFocused()) Draw.outline(g, dx, ry, 60, 14, 2, Draw.argb(192, 0xFFCE6E));
            peaceBox.render(g, mxv, myv, 0);
            boxShown = true;
            dx += 64;
            button(g, "Pay", dx, ry, 30, 14, leader, () -> send("war_peace", war, "pay:" + peaceBox.getValue()), 0x7CF2A8);
            dx += 33;
            button(g, "Ask", dx, ry, 30, 14, leader, () -> send("war_peace", war, "ask:" + peaceBox.getValue()), 0xFFCE6E);
            dx += 33;
          }
        }
        // Surrender is offered once the war is ACTIVE; before that only the attacker can call it
        // off. Both send war_surrender and need a second click within 4 s under the key surrender:
        // plus the war id.
        boolean started = state.equals("ACTIVE");
        String key = "surrender:" + war;
        String desert = started ? (isArmed(key) ? "Really surrender?" : "Surrender")
            : w2.getBoolean("attacker") ? (isArmed(key) ? "Really call off?" : "Call off") : "";
        if (!desert.isEmpty()) {
          int bw = font.width(desert) + 12;
          button(g, desert, px + cardW - 6 - bw, ry, bw, 14, leader, () -> {
            if (confirm(key)) send("war_surrender", war, "");
          }, 0xFF6B6B);
          // For viewers who are not leaders, a hint is drawn 70 px left of the disabled button.
          if (!leader) {
            small(g, "Leaders, Generals, Warlords",
                px + cardW - 6 - bw - 70, ry + 4, Draw.argb(160, 0x8C9BB4));
          }
          // canAsk is a count shown in the label. The aid button sits at the card's top-right
          // corner and appears only when a surrender or call-off button does.
          int can = w2.getInt("canAsk");
          if (can > 0) {
            String ask = "Ask allies for aid (" + can + ")";
            int aw = (int) (font.width(ask) * 0.75f) + 12;
            smallButton(g, ask, px + cardW - 6 - aw, py + 4, aw, leader, () -> send("war_aid", war, ""));
          }
        }
      }
      py += cardH + 4;
    }
  }

  /**
   * Joins a list's string entries with a comma and a space; an empty list gives an empty string.
   */
  private static String join(ListTag list) {
    StringBuilder sb = new StringBuilder();
    for (Tag t : list) {
      if (sb.length() > 0) sb.append(", ");
      sb.append(t.getAsString());
    }
    return sb.toString();
  }
  // ---- allies -------------------------------------------------------
  // Allies can't declare war on each other and share Teleportation Circles.

  private void allies(GuiGraphics g, int px, int py) {
    // lead gates every button here; accepting or offering an alliance also needs canAlly.
    boolean lead = info.getBoolean("lead");
    if (!info.getBoolean("canAlly")) {
      small(g, "Alliances unlock when your nation becomes a City.", px, py, Draw.argb(230, 0xFFCE6E));
      py += 12;
    }
    // This list can outgrow the panel. Scroll it and clip, like the Declare-war list.
    int top0 = py, bottom0 = y + h - 28;
    // Clamps against last frame's tabContentH: the maximum is content height minus viewport
    // height, never below 0. Example: 300 px of content in a 200 px viewport allows scroll from 0
    // to 100.
    scroll = Math.max(0, Math.min(scroll, Math.max(0, tabContentH - (bottom0 - top0))));
    // The scissor takes screen pixels, so panel coordinates are multiplied by uiScale.
    g.enableScissor((int) (x * uiScale), (int) (top0 * uiScale),
        (int) ((x + w) * uiScale), (int) (bottom0 * uiScale));
    // y0 is the drawing cursor, shifted up by the scroll offset.
    int y0 = py - scroll;
    int rw = w - 36;
    // Remembers where this tab's hits begin so that only those are pruned after drawing.
    int hitFrom = hits.size();

    // Wars our allies are in, with buttons to join either side.
    ListTag allyWars = info.getList("allyWars", Tag.TAG_COMPOUND);
    // Each ally war row shows score and state; rows where the ally asked for help are brighter and
    // outlined in red.
    if (!allyWars.isEmpty()) {
      g.drawString(font, "Your allies' wars", px, y0, Draw.argb(255, 0xFFCE6E), false);
      y0 += 12;
      for (Tag ot : allyWars) {
        CompoundTag o = (CompoundTag) ot;
        String war = o.getString("id");
        Draw.clippedPanel(g, px, y0, rw, 22, 3, o.getBoolean("asked") ? 0.85f : 0.6f);
        if (o.getBoolean("asked")) Draw.outline(g, px, y0, rw, 22, 3, Draw.argb(192, 0xFF6B6B));
        small(g, clipSmall(o.getString("attacker") + " " + o.getInt("as") + " – " + o.getInt("ds") + " "
                + o.getString("defender") + " · " + o.getString("state").toLowerCase()
                + (o.getBoolean("asked") ? " · they asked for your help" : ""), rw - 150),
            px + 6, y0 + 8, Draw.argb(230, 0xE6ECF5));
        // Buttons are placed right to left from the row's right edge, subtracting each width
        // before drawing.
        int bx = px + rw - 6;
        String on = o.getString("joined");
        // A non-empty joined names the side already fought for, and then only Leave war is
        // offered; otherwise there is one join button for each side allowed, sending that side's
        // id.
        if (!on.isEmpty()) {
          bx -= 64;
          button(g, "Leave war", bx, y0 + 4, 64, 14, lead, () -> send("war_leave", war, ""), 0xFF6B6B);
          small(g, "fighting for " + on, bx - 6 - (int) (font.width("fighting for " + on) * 0.75f),
              y0 + 8, Draw.argb(220, 0x7CF2A8));
        } else {
          if (o.getBoolean("canDefender")) {
            String label = "Join " + o.getString("defender");
            int bw = font.width(label) + 10;
            bx -= bw;
            String ally = o.getString("defenderId");
            button(g, label, bx, y0 + 4, bw, 14, lead, () -> send("war_join", war, ally), 0x7CF2A8);
            bx -= 4;
          }
          if (o.getBoolean("canAttacker")) {
            String label = "Join " + o.getString("attacker");
            int bw = font.width(label) + 10;
            bx -= bw;
            String ally = o.getString("attackerId");
            button(g, label, bx, y0 + 4, bw, 14, lead, () -> send("war_join", war, ally), 0x7CF2A8);
          }
        }
        y0 += 25;
      }
      y0 += 4;
    }

    // Incoming alliance offers.
    for (Tag tg : info.getList("allyOffers", Tag.TAG_COMPOUND)) {
      CompoundTag o = (CompoundTag) tg;
      String id = o.getString("id");
      Draw.clippedPanel(g, px, y0, rw, 20, 3, 0.85f);
      Draw.outline(g, px, y0, rw, 20, 3, Draw.argb(192, 0x9FE0FF));
      g.drawString(font, o.getString("name") + " offers an alliance", px + 6, y0 + 6,
          Draw.argb(255, o.getInt("color")), false);
      button(g, "Decline", px + rw - 6 - 50, y0 + 3, 50, 14, lead,
          () -> send("war_ally_decline", id, ""), 0xFF6B6B);
      // Accept also needs canAlly, while Decline only needs lead.
      button(g, "Accept", px + rw - 6 - 50 - 50, y0 + 3, 46, 14, lead && info.getBoolean("canAlly"),
          () -> send("war_ally_accept", id, ""), 0x7CF2A8);
      y0 += 23;
    }

    g.drawString(font, "Allies", px, y0 + 2, Draw.argb(255, 0xFFCE6E), false);
    y0 += 14;
    ListTag allies = info.getList("allies", Tag.TAG_COMPOUND);
    if (allies.isEmpty()) {
      small(g, "None yet. Allies can't declare war on each other, can use each other's "
          + "Teleportation Circles, and can join each other's wars.", px, y0, Draw.argb(190, 0x8C9BB4));
      y0 += 12;
    }
    for (Tag at : allies) {
      CompoundTag a = (CompoundTag) at;
      String id = a.getString("id");
      Draw.clippedPanel(g, px, y0, rw, 20, 3, 0.6f);
      g.drawString(font, a.getString("name"), px + 6, y0 + 6, Draw.argb(255, a.getInt("color")), false);
      // Breaking an alliance takes two clicks within 4 s under break: plus the ally id.
      String key = "break:" + id;
      button(g, isArmed(key) ? "Really break?" : "Break", px + rw - 6 - 74, y0 + 3, 74, 14, lead, () -> {
        if (confirm(key)) send("war_ally_break", id, "");
      }, 0xFF6B6B);
      // The toggle sends war_ally_offline with no argument; its label only reflects the current
      // offline flag.
      String off = a.getBoolean("offline") ? "Circles while we're away: yes" : "Circles while we're away: no";
      int ow = (int) (font.width(off) * 0.75f) + 12;
      smallButton(g, off, px + rw - 6 - 74 - 6 - ow, y0 + 4, ow, lead,
          () -> send("war_ally_offline", id, ""));
      y0 += 23;
    }

    // ---- offer to nations you're not allied to yet ----
    y0 += 4;
    g.drawString(font, "Offer an alliance", px, y0 + 2, Draw.argb(255, 0xFFCE6E), false);
    y0 += 14;
    for (Tag tg : info.getList("allyOthers", Tag.TAG_COMPOUND)) {
      CompoundTag o = (CompoundTag) tg;
      String id = o.getString("id");
      Draw.clippedPanel(g, px, y0, rw, 18, 3, 0.5f);
      g.drawString(font, clip(o.getString("name"), 160),
          px + 6, y0 + 5, Draw.argb(255, o.getInt("color")), false);
      small(g, o.getString("level"), px + 176, y0 + 6, Draw.argb(200, 0x9FE0FF));
      // A non-empty why is a reason, shown in place of the Offer button.
      String why = o.getString("why");
      if (why.isEmpty()) {
        button(g, "Offer", px + rw - 6 - 46, y0 + 2, 46, 14, lead && info.getBoolean("canAlly"),
            () -> send("war_ally_offer", id, ""), 0x9FE0FF);
      } else {
        small(g, why, px + rw - 6 - (int) (font.width(why) * 0.75f), y0 + 6, Draw.argb(190, 0x8C9BB4));
      }
      y0 += 20;
    }
    g.disableScissor();
    // Walking backwards lets remove(i) run without shifting entries not yet visited. Any hit from
    // this tab that is not wholly inside the viewport is dropped, so a button scrolled out of view
    // cannot be clicked.
    for (int i = hits.size() - 1; i >= hitFrom; i--) {
      Hit hit = hits.get(i);
      if (hit.y() < top0 || hit.y() + hit.h() > bottom0) hits.remove(i);
    }
    // Content height is measured in unscrolled terms by adding scroll back, then the clamp runs
    // again against the new height.
    tabContentH = (y0 + scroll) - top0;
    scroll = Math.max(0, Math.min(scroll, Math.max(0, tabContentH - (bottom0 - top0))));
  }

  // ---- diplomacy ----------------------------------------------------
  // Arrangements between nations other than war: vassalage, pacts, trade agreements and transfers.

  private static CompoundTag findTag(ListTag list, String id) {
    // Linear search by id; null when no entry matches. Every entry is cast to CompoundTag.
    for (Tag t : list) if (((CompoundTag) t).getString("id").equals(id)) return (CompoundTag) t;
    return null;
  }

  private boolean isAlly(String id) {
    // Linear scan of the allies list by id.
    for (Tag t : info.getList("allies", Tag.TAG_COMPOUND))
      if (((CompoundTag) t).getString("id").equals(id)) return true;
    return false;
  }

  /** An amount field with a Go button, drawn only while its row is the open one. */
  private void amountRow(GuiGraphics g, int bx, int by, String key, String hint, Runnable go) {
    if (amountFor == null || !amountFor.equals(key)) return;
    // The single shared amountBox is moved here and its hint replaced on every frame it shows;
    // amountShown then enables its click handling.
    amountBox.setX(bx + 4);
    amountBox.setY(by + 3);
    amountBox.setHint(Component.literal(hint));
    Draw.clippedPanel(g, bx, by, 60, 14, 2, 1f);
    if (amountBox.isFocused()) Draw.outline(g, bx, by, 60, 14, 2, Draw.argb(192, 0xFFCE6E));
    amountBox.render(g, mxv, myv, 0);
    amountShown = true;
    // Go is always enabled here because every caller reaches this only while lead is true.
    smallButton(g, "Go", bx + 64, by + 1, 24, true, go);
  }

  private void diplomacy(GuiGraphics g, int px, int py) {
    boolean lead = info.getBoolean("lead");
    // The whole column scrolls; hits outside the viewport are dropped, like the other scrolling tabs.
    int top0 = py, bottom0 = y + h - 28;
    // Same clamp, scissor and pruning as the allies tab.
    scroll = Math.max(0, Math.min(scroll, Math.max(0, tabContentH - (bottom0 - top0))));
    g.enableScissor((int) (x * uiScale), (int) (top0 * uiScale),
        (int) ((x + w) * uiScale), (int) (bottom0 * uiScale));
    int y0 = py - scroll;
    int rw = w - 36;
    int hitFrom = hits.size();

    // ---- our overlord (at most one) ----
    CompoundTag overlord = info.getCompound("overlord");
    // An empty overlord tag means there is no overlord.
    if (!overlord.isEmpty()) {
      g.drawString(font, "Our overlord", px, y0, Draw.argb(255, 0xFFCE6E), false);
      y0 += 12;
      Draw.clippedPanel(g, px, y0, rw, 20, 3, 0.7f);
      String id = overlord.getString("id");
      g.drawString(font, clip(overlord.getString("name")
          + (overlord.getBoolean("forced") ? " (forced)" : ""), 150),
          px + 6, y0 + 6, Draw.argb(255, overlord.getInt("color")), false);
      // paymentMissed turns the tribute text red and adds a note about the pending decision.
      small(g, "tribute " + overlord.getString("tribute") + "/day"
              + (overlord.getBoolean("paymentMissed") ? " · payment missed, awaiting their decision" : ""),
          px + 156, y0 + 7, Draw.argb(200, overlord.getBoolean("paymentMissed") ? 0xFFFF9090 : 0x8C9BB4));
      button(g, "Break", px + rw - 6 - 50, y0 + 3, 50, 14, lead,
          () -> send("dip_vassal_break", id, ""), 0xFF6B6B);
      y0 += 24;
    }

    // ---- our vassals ----
    ListTag vassals = info.getList("vassals", Tag.TAG_COMPOUND);
    if (!vassals.isEmpty()) {
      g.drawString(font, "Our vassals", px, y0, Draw.argb(255, 0xFFCE6E), false);
      y0 += 12;
      for (Tag vt : vassals) {
        CompoundTag v = (CompoundTag) vt;
        String id = v.getString("id");
        Draw.clippedPanel(g, px, y0, rw, 20, 3, 0.7f);
        g.drawString(font, clip(v.getString("name")
            + (v.getBoolean("forced") ? " (forced)" : ""), 150),
            px + 6, y0 + 6, Draw.argb(255, v.getInt("color")), false);
        small(g, "tribute " + v.getString("tribute") + "/day", px + 156, y0 + 7,
            Draw.argb(200, 0x8C9BB4));
        // After a missed payment the overlord decides: Keep sends dip_vassal_decide with keep, and
        // Release sends it with release. Otherwise Release ends the bond through dip_vassal_break.
        if (v.getBoolean("paymentMissed")) {
          small(g, "payment missed", px + rw - 6 - 160, y0 + 7, Draw.argb(220, 0xFFFF9090));
          button(g, "Keep", px + rw - 6 - 104, y0 + 3, 48, 14, lead,
              () -> send("dip_vassal_decide", id, "keep"), 0x7CF2A8);
          button(g, "Release", px + rw - 6 - 52, y0 + 3, 52, 14, lead,
              () -> send("dip_vassal_decide", id, "release"), 0xFF6B6B);
        } else {
          button(g, "Release", px + rw - 6 - 52, y0 + 3, 52, 14, lead,
              () -> send("dip_vassal_break", id, ""), 0xFF6B6B);
        }
        y0 += 24;
      }
    }

    // ---- offers waiting on us ----
    ListTag pendingNap = info.getList("napOffers", Tag.TAG_COMPOUND);
    ListTag pendingTrade = info.getList("tradeOffers", Tag.TAG_COMPOUND);
    ListTag pendingVassal = info.getList("vassalOffers", Tag.TAG_COMPOUND);
    // The heading appears only when at least one kind of offer waits; the three loops differ only
    // in text, outline colour and action names.
    if (!pendingNap.isEmpty() || !pendingTrade.isEmpty() || !pendingVassal.isEmpty()) {
      g.drawString(font, "Offers waiting for your answer", px, y0, Draw.argb(255, 0xFFCE6E), false);
      y0 += 12;
      for (Tag ot : pendingNap) {
        CompoundTag o = (CompoundTag) ot;
        String id = o.getString("id");
        Draw.clippedPanel(g, px, y0, rw, 20, 3, 0.85f);
        Draw.outline(g, px, y0, rw, 20, 3, Draw.argb(192, 0x9FE0FF));
        g.drawString(font, clip(o.getString("name") + " offers a Non-Aggression Pact", 220),
            px + 6, y0 + 6, Draw.argb(255, o.getInt("color")), false);
        button(g, "Decline", px + rw - 6 - 50, y0 + 3, 50, 14, lead,
            () -> send("dip_nap_decline", id, ""), 0xFF6B6B);
        button(g, "Accept", px + rw - 6 - 100, y0 + 3, 46, 14, lead,
            () -> send("dip_nap_accept", id, ""), 0x7CF2A8);
        y0 += 23;
      }
      for (Tag ot : pendingTrade) {
        CompoundTag o = (CompoundTag) ot;
        String id = o.getString("id");
        Draw.clippedPanel(g, px, y0, rw, 20, 3, 0.85f);
        Draw.outline(g, px, y0, rw, 20, 3, Draw.argb(192, 0x9FE0FF));
        g.drawString(font, clip(o.getString("name") + " offers a Trade Agreement", 220),
            px + 6, y0 + 6, Draw.argb(255, o.getInt("color")), false);
        button(g, "Decline", px + rw - 6 - 50, y0 + 3, 50, 14, lead,
            () -> send("dip_trade_decline", id, ""), 0xFF6B6B);
        button(g, "Accept", px + rw - 6 - 100, y0 + 3, 46, 14, lead,
            () -> send("dip_trade_accept", id, ""), 0x7CF2A8);
        y0 += 23;
      }
      for (Tag ot : pendingVassal) {
        CompoundTag o = (CompoundTag) ot;
        String id = o.getString("id");
        Draw.clippedPanel(g, px, y0, rw, 20, 3, 0.85f);
        Draw.outline(g, px, y0, rw, 20, 3, Draw.argb(192, 0xFFCE6E));
        g.drawString(font, clip(o.getString("name") + " offers to be your overlord, "
            + o.getString("tribute") + "/day", 260), px + 6, y0 + 6, Draw.argb(255, o.getInt("color")), false);
        button(g, "Decline", px + rw - 6 - 50, y0 + 3, 50, 14, lead,
            () -> send("dip_vassal_decline", id, ""), 0xFF6B6B);
        button(g, "Accept", px + rw - 6 - 100, y0 + 3, 46, 14, lead,
            () -> send("dip_vassal_accept", id, ""), 0x7CF2A8);
        y0 += 23;
      }
      y0 += 4;
    }

    // ---- the standing treaties ----
    g.drawString(font, "Non-Aggression Pacts", px, y0 + 2, Draw.argb(255, 0xFFCE6E), false);
    y0 += 14;
    ListTag naps = info.getList("naps", Tag.TAG_COMPOUND);
    if (naps.isEmpty()) {
      small(g, "None yet. A pact stops either of you declaring on the other.", px, y0, Draw.argb(190, 0x8C9BB4));
    }
    for (Tag nt : naps) {
      CompoundTag n = (CompoundTag) nt;
      String id = n.getString("id");
      Draw.clippedPanel(g, px, y0, rw, 20, 3, 0.6f);
      g.drawString(font, n.getString("name"), px + 6, y0 + 6, Draw.argb(255, n.getInt("color")), false);
      small(g, "standing " + n.getInt("standing"), px + 160, y0 + 7, Draw.argb(190, 0x8C9BB4));
      // Same two-click rule as the other Break buttons, under napbreak: plus the id.
      String key = "napbreak:" + id;
      button(g, isArmed(key) ? "Really break?" : "Break", px + rw - 6 - 74, y0 + 3, 74, 14, lead, () -> {
        if (confirm(key)) send("dip_nap_break", id, "");
      }, 0xFF6B6B);
      y0 += 23;
    }

    // Each side sets its own daily trickle; 0 turns it off.
    y0 += 6;
    g.drawString(font, "Trade Agreements", px, y0 + 2, Draw.argb(255, 0xFFCE6E), false);
    y0 += 14;
    ListTag trades = info.getList("trades", Tag.TAG_COMPOUND);
    if (trades.isEmpty()) {
      small(g, "None yet. Reduces tax on direct transfers and lets either side set a daily trickle.", px, y0, Draw.argb(190, 0x8C9BB4));
    }
    for (Tag tt : trades) {
      CompoundTag tr = (CompoundTag) tt;
      String id = tr.getString("id");
      Draw.clippedPanel(g, px, y0, rw, 32, 3, 0.6f);
      g.drawString(font, tr.getString("name"), px + 6, y0 + 5, Draw.argb(255, tr.getInt("color")), false);
      // The trickle amounts arrive as preformatted strings.
      small(g, "standing " + tr.getInt("standing") + " · we send " + tr.getString("ourTrickle")
          + "/day · they send " + tr.getString("theirTrickle") + "/day", px + 6, y0 + 16, Draw.argb(190, 0x8C9BB4));
      String bkey = "tradebreak:" + id;
      button(g, isArmed(bkey) ? "Really break?" : "Break", px + rw - 6 - 74, y0 + 3, 74, 14, lead, () -> {
        if (confirm(bkey)) send("dip_trade_break", id, "");
      }, 0xFF6B6B);
      String key = "trickle:" + id;
      // Set trickle toggles the amount row: a second click on the same button clears amountFor,
      // and a click on another row's button moves the row there.
      smallButton(g, "Set trickle", px + rw - 6 - 74 - 6 - 68, y0 + 4, 68, lead,
          () -> amountFor = amountFor != null && amountFor.equals(key) ? null : key);
      if (lead) {
        // The row sits on the card's lower line, 20 px down in the 32 px card; Go sends the box
        // text as typed.
        amountRow(g, px + 6, y0 + 20, key, "0 = off", () -> send("dip_trade_trickle", id, amountBox.getValue()));
      }
      y0 += 36;
    }

    // ---- other nations ----
    y0 += 6;
    g.drawString(font, "Other nations", px, y0 + 2, Draw.argb(255, 0xFFCE6E), false);
    y0 += 14;
    ListTag targets = info.getList("transferTargets", Tag.TAG_COMPOUND);
    if (targets.isEmpty()) {
      small(g, "There are no other nations.", px, y0, Draw.argb(190, 0x8C9BB4));
      y0 += 14;
    } else {
      for (Tag tgt : targets) {
        CompoundTag tt = (CompoundTag) tgt;
        String id = tt.getString("id");
        // An ally shows the word ally in green instead of its standing.
        boolean ally = isAlly(id);
        Draw.clippedPanel(g, px, y0, rw, 16, 3, 0.5f);
        g.drawString(font, clip(tt.getString("name"), 170), px + 6, y0 + 4, Draw.argb(255, tt.getInt("color")), false);
        small(g, ally ? "ally" : "standing " + tt.getInt("standing"), px + 186, y0 + 5,
            Draw.argb(190, ally ? 0x7CF2A8 : 0x9FE0FF));
        // Select is enabled even for non-leaders, so anyone can open the popup; it also closes any
        // open amount row.
        button(g, "Select", px + rw - 6 - 52, y0 + 1, 52, 14, true, () -> {
          dipPopupFor = id;
          amountFor = null;
        });
        y0 += 18;
      }
      y0 += 4;
    }

    g.disableScissor();
    for (int i = hits.size() - 1; i >= hitFrom; i--) {
      Hit hit = hits.get(i);
      if (hit.y() < top0 || hit.y() + hit.h() > bottom0) hits.remove(i);
    }
    tabContentH = (y0 + scroll) - top0;
    scroll = Math.max(0, Math.min(scroll, Math.max(0, tabContentH - (bottom0 - top0))));
  }

  /** Treaties and sending, for the partner picked in the Diplomacy list. */
  private void diplomacyPopup(GuiGraphics g) {
    if (dipPopupFor == null) return;
    CompoundTag target = findTag(info.getList("transferTargets", Tag.TAG_COMPOUND), dipPopupFor);
    // If the chosen nation has left the list since it was picked, the popup closes itself.
    if (target == null) { dipPopupFor = null; return; }
    boolean lead = info.getBoolean("lead");
    boolean ally = isAlly(dipPopupFor);
    String id = dipPopupFor;
    // Drops every hit registered earlier this frame, including tabs, list buttons and Close, so
    // only the popup's own buttons respond while it is open.
    hits.clear();
    // Paint the dark veil over everything else before drawing the popup itself.
    g.fill(x, y, x + w, y + h, Draw.argb(176, 0x05070C));
    // Allies get a 56 px box with only the transfer row; others get 128 px with pact, trade and
    // vassal rows. Centring example: with w 460 and pw 300, px is x + 80.
    int pw = 300, ph = ally ? 56 : 128;
    int px = x + (w - pw) / 2, py = y + (h - ph) / 2;
    Draw.clippedPanel(g, px, py, pw, ph, 5, 0.95f);
    Draw.outline(g, px, py, pw, ph, 5, Draw.argb(224, 0xFFCE6E));
    g.drawString(font, "Actions with " + target.getString("name"), px + 8, py + 8,
        Draw.argb(255, 0xFFCE6E), false);
    // X only clears dipPopupFor; an open amount row keeps its key.
    button(g, "X", px + pw - 20, py + 6, 16, 14, true, () -> dipPopupFor = null, 0xFF6B6B);

    int y0 = py + 24;
    if (ally) {
      small(g, "Allied: pacts aren't needed. Direct transfers are tax-free.",
          px + 8, y0 + 3, Draw.argb(200, 0x8C9BB4));
      y0 += 16;
    } else {
      CompoundTag nap = findTag(info.getList("napOthers", Tag.TAG_COMPOUND), id);
      CompoundTag trade = findTag(info.getList("tradeOthers", Tag.TAG_COMPOUND), id);
      CompoundTag vassal = findTag(info.getList("vassalOthers", Tag.TAG_COMPOUND), id);
      small(g, "Non-Aggression Pact:", px + 8, y0 + 3, Draw.argb(200, 0x8C9BB4));
      // A missing entry in napOthers, tradeOthers or vassalOthers shows as arranged or
      // unavailable; an entry with a why shows that reason; otherwise an offer button is drawn.
      if (nap == null) {
        small(g, "already arranged, or unavailable", px + 140, y0 + 3, Draw.argb(170, 0x8C9BB4));
      } else {
        String why = nap.getString("why");
        if (why.isEmpty()) {
          button(g, "Offer NAP", px + 140, y0 - 1, 70, 14, lead,
              () -> send("dip_nap_offer", id, ""), 0x9FE0FF);
        } else {
          small(g, why, px + 140, y0 + 3, Draw.argb(190, 0x8C9BB4));
        }
      }
      y0 += 18;
      small(g, "Trade Agreement:", px + 8, y0 + 3, Draw.argb(200, 0x8C9BB4));
      if (trade == null) {
        small(g, "already arranged, or unavailable", px + 140, y0 + 3, Draw.argb(170, 0x8C9BB4));
      } else {
        String why = trade.getString("why");
        if (why.isEmpty()) {
          button(g, "Offer Trade", px + 140, y0 - 1, 76, 14, lead,
              () -> send("dip_trade_offer", id, ""), 0x9FE0FF);
        } else {
          small(g, why, px + 140, y0 + 3, Draw.argb(190, 0x8C9BB4));
        }
      }
      y0 += 18;
      // Vassalage is offered together with a daily tribute amount.
      small(g, "Vassalage:", px + 8, y0 + 3, Draw.argb(200, 0x8C9BB4));
      if (vassal == null) {
        small(g, "already arranged, or unavailable", px + 140, y0 + 3, Draw.argb(170, 0x8C9BB4));
      } else {
        String why = vassal.getString("why");
        String key = "vassaloffer:" + id;
        if (why.isEmpty()) {
          // The same button opens and cancels the tribute row, changing its label and width.
          boolean open = amountFor != null && amountFor.equals(key);
          smallButton(g, open ? "Cancel" : "Offer vassalage", px + 140, y0, open ? 50 : 92, lead,
              () -> amountFor = amountFor != null && amountFor.equals(key) ? null : key);
          if (lead) amountRow(g, px + 236, y0 - 2, key, "tribute/day",
              () -> send("dip_vassal_offer", id, amountBox.getValue()));
        } else {
          small(g, why, px + 140, y0 + 3, Draw.argb(190, 0x8C9BB4));
        }
      }
      y0 += 22;
    }

    // tax is a preformatted string taken from the target entry.
    small(g, "Send money (tax " + target.getString("tax") + "):",
        px + 8, y0 + 3, Draw.argb(200, 0x8C9BB4));
    String key = "send:" + id;
    // Shares amountFor with the vassal row, so opening one row closes the other.
    boolean open = amountFor != null && amountFor.equals(key);
    smallButton(g, open ? "Cancel" : "Send", px + 140, y0, open ? 50 : 40, lead,
        () -> amountFor = amountFor != null && amountFor.equals(key) ? null : key);
    if (lead) amountRow(g, px + 196, y0 - 2, key, "amount",
        () -> send("dip_transfer", id, amountBox.getValue()));
  }

  // ---- declare ------------------------------------------------------

  private void declare(GuiGraphics g, int px, int py) {
    boolean lead = info.getBoolean("lead");
    // para returns the y just below the paragraph; 2 px more leaves a gap.
    int top = para(g, "Costs " + info.getString("cost") + " from the treasury. You can declare on nations with "
        + info.getString("band") + " of your EP, or for free on a nation that killed one of your citizens."
        + " The war starts " + info.getInt("warningHours") + " hours later.", px, py, w - 36, Draw.argb(200, 0x8C9BB4)) + 2;
    if (!info.getBoolean("levelOk")) {
      small(g, "Your nation has to be a Town or bigger to declare war (except after a killing).", px, top,
          Draw.argb(230, 0xFFCE6E));
      top += 10;
    }
    if (!lead) {
      small(g, "Only the Ruler or Co-Ruler can declare.", px, top, Draw.argb(230, 0xFFCE6E));
      top += 10;
    }
    ListTag targets = info.getList("targets", Tag.TAG_COMPOUND);
    if (targets.isEmpty()) {
      small(g, "There are no other nations.", px, top + 2, Draw.argb(190, 0x8C9BB4));
      return;
    }
    // 26px rows; the list can be longer than the panel, so scroll it.
    int listTop = top, listBottom = y + h - 28;
    int rowH = 26;
    // Unlike the other lists, the height is known from the row count. Example: 10 targets at 26 px
    // in a 200 px list give maxScroll 60.
    int maxScroll = Math.max(0, targets.size() * rowH - (listBottom - listTop));
    scroll = Math.max(0, Math.min(scroll, maxScroll));
    g.enableScissor((int) (x * uiScale), (int) (listTop * uiScale),
        (int) ((x + w) * uiScale), (int) (listBottom * uiScale));
    int rw = w - 36;
    for (int i = 0; i < targets.size(); i++) {
      CompoundTag t = targets.getCompound(i);
      int ry = listTop + i * rowH - scroll;
      // Skips rows wholly outside the viewport; rows that are partly inside are drawn and clipped
      // by the scissor.
      if (ry < listTop - rowH || ry > listBottom) continue;
      Draw.clippedPanel(g, px, ry, rw, rowH - 2, 3, 0.6f);
      // why holds a reason the target can't be declared on; when it is empty a status tag is built
      // instead and drawn as the same text.
      String free = t.getString("why");
      // free marks a declaration that needs no payment, so afford is then not required.
      boolean forced = t.getBoolean("free");
      // The button sits at the right edge; the status tag goes left of it.
      int bx = px + rw - 6;
      // Only fully visible rows get a clickable button.
      boolean full = ry >= listTop && ry + rowH - 2 <= listBottom;
      // Two-click guard under declare: plus the target id; Declare reads Confirm while armed.
      String btnKey = "declare:" + t.getString("id");
      if (free.isEmpty()) {
        String btn = isArmed(btnKey) ? "Confirm" : "Declare";
        String rivalId = t.getString("id");
        boolean enabled = lead && (forced || info.getBoolean("afford"));
        bx -= 58;
        if (full) {
          button(g, btn, bx, ry + 5, 58, 14, enabled, () -> {
            if (confirm(btnKey)) send("war_declare", rivalId, "");
          }, 0xFF6B6B);
        }
        free = forced ? "free declaration" : "can declare";
      }
      // The tag is right-aligned against the button, or against the row's right edge when no
      // button exists; its colour follows the known tag texts and is grey for anything else.
      int tw = (int) (font.width(free) * 0.75f);
      small(g, free, bx - 6 - tw, ry + 9, Draw.argb(230,
          free.equals("can declare") ? 0x7CF2A8
              : free.equals("free declaration") ? 0xFFCE6E
              : free.equals("already at war") ? 0xFFFF9090 : 0x8C9BB4));
      // Clip the name and level line to the space left of the tag.
      int avail = bx - 12 - tw - (px + 6);
      // Name and level get the space left of the tag, but never less than 30 px.
      g.drawString(font, clip(t.getString("name"), Math.max(30, avail)),
          px + 6, ry + 3, Draw.argb(255, t.getInt("color")), false);
      small(g, clipSmall(t.getString("level") + " · " + NationScreen.ep(t.getDouble("ep"))
          + " EP" + (t.getBoolean("test") ? " · test rival" : ""), Math.max(30, avail)),
          px + 6, ry + 14, Draw.argb(210, 0x9FE0FF));
    }
    g.disableScissor();
  }

  // ---- history ------------------------------------------------------

  private void history(GuiGraphics g, int px, int py) {
    // History does not scroll; it draws cards until the space runs out.
    ListTag hist = info.getList("history", Tag.TAG_COMPOUND);
    if (hist.isEmpty()) {
      small(g, "No wars yet.", px, py + 4, Draw.argb(190, 0x8C9BB4));
      return;
    }
    for (Tag ht : hist) {
      // Stops before a card would reach the Close button.
      if (py > y + h - 50) break;
      CompoundTag h2 = (CompoundTag) ht;
      Draw.clippedPanel(g, px, py, w - 36, 24, 3, 0.6f);
      boolean won = h2.getBoolean("won");
      boolean lost = h2.getBoolean("lost");
      g.drawString(font, (won ? "Won" : lost ? "Lost" : "Ended") + " vs " + h2.getString("vs"),
          px + 6, py + 3, Draw.argb(255, won ? 0x7CF2A8 : lost ? 0xFFFF8080 : 0xE6ECF5), false);
      // ago is in milliseconds; dividing by 1000 gives dur its seconds.
      small(g, h2.getInt("us") + " – " + h2.getInt("them") + " · "
          + (h2.getBoolean("attacked") ? "you declared" : "they declared") + " · "
          + dur(h2.getLong("ago") / 1000) + " ago", px + w - 36 - 6 - 160, py + 4, Draw.argb(190, 0x8C9BB4));
      // Keep the result line inside the 24px card.
      small(g, clipSmall(h2.getString("result"), w - 48), px + 6, py + 14, Draw.argb(210, 0x9FE0FF));
      py += 26;
    }
  }

  /** A small text button with its own hover outline. */
  private void smallButton(GuiGraphics g, String label, int bx, int by, int bw, boolean enabled, Runnable action) {
    // Hover only counts on an enabled button; every small button is 12 px tall.
    boolean hover = enabled && mxv >= bx && mxv < bx + bw && myv >= by && myv < by + 12;
    Draw.clippedPanel(g, bx, by, bw, 12, 3, enabled ? 1f : 0.5f);
    if (hover) Draw.outline(g, bx, by, bw, 12, 3, Draw.argb(224, 0xFFCE6E));
    // -1 as an ARGB int is opaque white.
    small(g, label, bx + 6, by + 3, enabled ? (hover ? -1 : Draw.argb(240, 0xE6ECF5)) : Draw.argb(120, 0x8C9BB4));
    // Disabled buttons register no hit, so clicks on them fall through.
    if (enabled) hits.add(new Hit(bx, by, bw, 12, action));
  }

  /**
   * Formats seconds with the two largest units, dropping the rest. Examples: 90061 gives 1d 1h,
   * 3725 gives 1h 2m, 125 gives 2m 5s; values under 60, negatives included, print as plain
   * seconds.
   */
  static String dur(long s) {
    if (s >= 86400) return (s / 86400) + "d " + (s % 86400) / 3600 + "h";
    if (s >= 3600) return (s / 3600) + "h " + (s % 3600) / 60 + "m";
    if (s >= 60) return (s / 60) + "m " + (s % 60) + "s";
    return s + "s";
  }
  // ---- scrolling ----------------------------------------------------

  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // Each step moves 18 px; a positive scrollY, the wheel turned up, scrolls toward the top. The
    // pointer position is ignored, and the wars and history tabs never read scroll.
    scroll -= (int) (scrollY * 18);
    return true; // the scrolling tabs clamp it each frame
  }
}
