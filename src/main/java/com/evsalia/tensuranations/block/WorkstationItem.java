/*
 * Places a workstation block whose behaviour depends on the kind string given at construction.
 * "station_port" and "expedition_board" each have their own server check and placed hook; every
 * other kind goes through WorkService's general check with the kind passed along. On the server,
 * place runs the matching check, sends any problem to the player and refuses; otherwise it places
 * the block and, only if that consumed the action, calls the hook paired with that check.
 * appendHoverText picks its tooltip lines from the same kind string.
 */
package com.evsalia.tensuranations.block;

import com.evsalia.tensuranations.server.ExpeditionService;
import com.evsalia.tensuranations.server.WorkService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

/** Places a workstation of the given kind after checking the spot. */
public final class WorkstationItem extends BlockItem {

    /**
     * Selects the check, the placed hook and the tooltip, compared by exact string equality, so an
     * unlisted value gets the general workstation path and the generic tooltip.
     */
    private final String kind;

    public WorkstationItem(final Block block, final String kind,
            final Item.Properties props) {
        super(block, props);
        this.kind = kind;
    }

    @Override
    public InteractionResult place(final BlockPlaceContext ctx) {
        // Checks and hooks run only on a server level with a server player. With no player at all
        // placement fails; otherwise plain placement runs here and nothing is registered.
        if (!(ctx.getLevel() instanceof ServerLevel level)
                || !(ctx.getPlayer() instanceof ServerPlayer player)) {
            return ctx.getPlayer() == null
                    ? InteractionResult.FAIL
                    : super.place(ctx);
        }
        // Ports and boards are tested first; every other kind, including production kinds such as
        // "mine", reaches WorkService.checkPlace along with the kind.
        final boolean isPort = kind.equals("station_port");
        final boolean isBoard = kind.equals("expedition_board");
        // A null result means the spot is accepted; any other value is the message shown to the
        // player before refusing.
        final Component problem = isPort
                ? WorkService.checkPort(player, level, ctx.getClickedPos())
                : (isBoard
                        ? ExpeditionService.checkPlace(player, level,
                                ctx.getClickedPos())
                        : WorkService.checkPlace(player, level,
                                ctx.getClickedPos(), kind));
        if (problem != null) {
            player.sendSystemMessage(problem);
            return InteractionResult.FAIL;
        }
        // The level is read before placing because BlockItem placement shrinks the held stack in
        // survival, which can leave it empty by the time the hook runs.
        final int stationLevel = WorkService.levelOf(ctx.getItemInHand());
        // Both the check and the hook use ctx.getClickedPos() exactly as given.
        final InteractionResult result = super.place(ctx);
        // The hook always matches the check that ran. Ports and boards don't take the level;
        // general workstations get both kind and level.
        if (result.consumesAction()) {
            if (isPort) {
                WorkService.portPlaced(player, level, ctx.getClickedPos());
            } else if (isBoard) {
                ExpeditionService.placed(player, level, ctx.getClickedPos());
            } else {
                WorkService.placed(player, level, ctx.getClickedPos(),
                        kind, stationLevel);
            }
        }
        return result;
    }

    @Override
    public void appendHoverText(final ItemStack stack,
            final TooltipContext context, final List<Component> tooltip,
            final TooltipFlag flag) {
        // Six production kinds share one layout: a gold line on the worker's job, a grey line on
        // who staffs it best, and a dark-grey placement hint. Each inner switch ends in a default
        // that can only be "forge", since the outer case admits just these six.
        switch (kind) {
            case "mine", "farm", "hunting", "fishing", "cook", "forge" -> {
                final String does = switch (kind) {
                    case "mine" ->
                        "A miner digs ore and stone here and sends it to your "
                        + "nation's storage.";
                    case "farm" ->
                        "A farmer plants, tends and harvests crops and fills "
                        + "your nation's storage.";
                    case "hunting" ->
                        "A hunter goes out after game and brings back meat, "
                        + "hides and bones.";
                    case "fishing" ->
                        "A fisher works the water and brings in fish and "
                        + "treasure.";
                    case "cook" ->
                        "A cook turns raw food into meals for your citizens "
                        + "and storage.";
                    default ->
                        "A smith smelts ore and repairs gear for your nation.";
                };
                final String staffed = switch (kind) {
                    case "mine" ->
                        "Dwarves, golems and kobolds make the best miners.";
                    case "farm" ->
                        "Goblins, humans, elves and kobolds farm best.";
                    case "hunting" ->
                        "Direwolves, elves and lizardmen hunt best.";
                    case "fishing" ->
                        "Lizardmen, merfolk and slimes fish best.";
                    case "cook" ->
                        "Humans, kijin, goblins and orcs cook best.";
                    default ->
                        "Dwarves, kijin, ogres and golems smith best.";
                };
                tooltip.add(Component.literal(does)
                        .withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal(staffed)
                        .withStyle(ChatFormatting.GRAY));
                tooltip.add(Component.literal("Place it facing where the "
                        + "building should go; you'll see the outline before "
                        + "anything is built.")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
            // Non-production kinds get two lines each, gold for what the block does and grey for
            // how it is used or who may use it.
            case "expedition_board" -> {
                tooltip.add(Component.literal("Send parties of citizens out "
                        + "on expeditions for loot and EP.")
                        .withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Dangerous places can injure "
                        + "or kill them.")
                        .withStyle(ChatFormatting.GRAY));
            }
            case "trading_post" -> {
                tooltip.add(Component.literal("List items from your storage "
                        + "for coins or barter, and buy from other nations.")
                        .withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Rulers, Co-Rulers, Generals "
                        + "and Stewards trade; everyone can browse.")
                        .withStyle(ChatFormatting.GRAY));
            }
            case "storage_terminal" -> {
                tooltip.add(Component.literal("Deposit, withdraw and upgrade "
                        + "your nation's shared storage.")
                        .withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Click or shift-click items in "
                        + "your inventory to store them.")
                        .withStyle(ChatFormatting.GRAY));
            }
            case "storage_cell" -> {
                tooltip.add(Component.literal("The vault of your nation's "
                        + "shared storage. Adds item slots to the whole "
                        + "network.").withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Cells that touch join up into "
                        + "one big vault. Upgrade them at a Storage Terminal.")
                        .withStyle(ChatFormatting.GRAY));
            }
            case "storage_interface" -> {
                tooltip.add(Component.literal("Connects hoppers, pipes and "
                        + "Create to your nation's shared storage.")
                        .withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Right-click it to set a filter "
                        + "and turn input or output on or off.")
                        .withStyle(ChatFormatting.GRAY));
            }
            case "guard_post" -> {
                tooltip.add(Component.literal("Guards assigned here patrol "
                        + "and fight off monsters.")
                        .withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Build your own guard tower "
                        + "around it.").withStyle(ChatFormatting.GRAY));
            }
            // The 10-block distance in this tooltip is only text; the real rule is whatever
            // WorkService.checkPort enforces.
            case "station_port" -> {
                tooltip.add(Component.literal("Input and output for a "
                        + "workstation you built yourself.")
                        .withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Place it within 10 blocks of "
                        + "its core; hoppers and Create can use it.")
                        .withStyle(ChatFormatting.GRAY));
            }
            // Any kind not listed gets a line that names the raw kind string, plus the same
            // placement hint as the production kinds, here in grey.
            default -> {
                tooltip.add(Component.literal("Builds a " + kind + " for "
                        + "your citizens to work at.")
                        .withStyle(ChatFormatting.GOLD));
                tooltip.add(Component.literal("Place it facing where the "
                        + "building should go; you'll see the outline before "
                        + "anything is built.")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
    }
}
