// Stand-in for net.minecraft.server.level.ServerPlayer (Minecraft): a player on the server: messages recorded, permission from the op list, game mode, menus, moves between levels, respawn data.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.BiConsumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Messages sent to the player ({@link #sendSystemMessage}, {@link #displayClientMessage}) are
 * appended to {@link #messages} and passed to {@link #MESSAGE_HOOK} when set. The permission level
 * comes from the server's op list. {@link #teleportTo(ServerLevel, double, double, double, float, float)}
 * moves this same object to another level.
 */
public class ServerPlayer extends Player implements CommandSource {
    /** Called with every message sent to any server player (the launcher prints them). */
    public static BiConsumer<ServerPlayer, Component> MESSAGE_HOOK;
    /** Called when a menu opens for a player (the game then tells that player's client to open its screen); set by the launcher. */
    public static BiConsumer<ServerPlayer, Component> MENU_HOOK;

    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode;
    public ServerGamePacketListenerImpl connection;
    /** Every message this player was sent, in order (chat and action bar). */
    public final List<Component> messages = new ArrayList<>();
    private ClientInformation clientInformation;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private Component displayName;
    private Component tabListDisplayName;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
        this.clientInformation = info;
        this.gameMode = new ServerPlayerGameMode(this);
        new ServerGamePacketListenerImpl(server, this);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        this(server, level, profile, ClientInformation.createDefault());
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public void updateOptions(ClientInformation info) {
        this.clientInformation = info;
    }

    // ---- messages ------------------------------------------------------------------------------

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** Records the message (overlay ones too) and passes it to the hook. */
    public void sendSystemMessage(Component message, boolean overlay) {
        // The message is recorded whatever the client's chat visibility is, while the game checks
        // that setting before sending a non-overlay system message.
        messages.add(message);
        BiConsumer<ServerPlayer, Component> hook = MESSAGE_HOOK;
        if (hook != null) {
            hook.accept(this, message);
        }
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    @Override
    public boolean acceptsSuccess() {
        return server.getGameRules().getBoolean(GameRules.RULE_SENDCOMMANDFEEDBACK);
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }

    /** No sound here. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- names ---------------------------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        // No PlayerEvent.NameFormat is posted and the name gets no hover or click text, unlike
        // NeoForge's player display name.
        if (displayName == null) {
            displayName = PlayerTeam.formatNameForTeam(getTeam(), getName());
        }
        return displayName;
    }

    /** Recomputes the shown name (after a team change). */
    public void refreshDisplayName() {
        displayName = null;
        displayName = getDisplayName();
    }

    public Component getTabListDisplayName() {
        // Never null here, whereas the game gives null by default, meaning the client shows the
        // plain name.
        if (tabListDisplayName == null) {
            tabListDisplayName = PlayerTeam.formatNameForTeam(getTeam(), getName());
        }
        return tabListDisplayName;
    }

    public void refreshTabListName() {
        tabListDisplayName = null;
        tabListDisplayName = getTabListDisplayName();
    }

    // ---- permission and game mode --------------------------------------------------------------

    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    @Override
    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), serverLevel(), getPermissionLevel(), getName().getString(),
                getDisplayName(), server, this);
    }

    public boolean setGameMode(GameType type) {
        // No game-mode change event is posted and nothing is sent to the client, unlike the game.
        if (!gameMode.changeGameModeForPlayer(type)) {
            return false;
        }
        if (type == GameType.SPECTATOR) {
            stopRiding();
        }
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameMode.getGameModeForPlayer() == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    // ---- moving --------------------------------------------------------------------------------

    /** Moves this player to a spot in a level (another level moves the same object there). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Changing level here posts no PlayerChangedDimensionEvent and sends the client nothing,
        // unlike the game's teleport to another level.
        if (level != level()) {
            stopRiding();
            setLevel(level);
        }
        moveTo(x, y, z, yRot, xRot);
        resetFallDistance();
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        double tx = relative.contains(RelativeMovement.X) ? getX() + x : x;
        double ty = relative.contains(RelativeMovement.Y) ? getY() + y : y;
        double tz = relative.contains(RelativeMovement.Z) ? getZ() + z : z;
        float ry = relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot;
        float rx = relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot;
        teleportTo(level, tx, ty, tz, Mth.wrapDegrees(ry), Mth.clamp(Mth.wrapDegrees(rx), -90.0F, 90.0F));
        return true;
    }

    // ---- respawn -------------------------------------------------------------------------------

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    public boolean isRespawnForced() {
        return respawnForced;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced,
                                   boolean sendMessage) {
        // No PlayerSetSpawnEvent is posted, so nothing can cancel this change, unlike in NeoForge.
        if (pos == null) {
            respawnPosition = null;
            respawnDimension = Level.OVERWORLD;
            respawnAngle = 0.0F;
            respawnForced = false;
            return;
        }
        boolean same = pos.equals(respawnPosition) && dimension.equals(respawnDimension);
        if (sendMessage && !same) {
            sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
        }
        respawnPosition = pos;
        respawnDimension = dimension;
        respawnAngle = angle;
        respawnForced = forced;
    }

    /**
     * Takes over an old player object after a respawn: persistent data and respawn point always;
     * inventory, experience and effects when everything is kept or keepInventory is on. Posts
     * PlayerEvent.Clone.
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        boolean keepInventory = keepEverything
                || serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) || old.isSpectator();
        gameMode.setGameModeForPlayer(old.gameMode.getGameModeForPlayer(), old.gameMode.getPreviousGameModeForPlayer());
        if (keepEverything) {
            getAttributes().assignAllValues(old.getAttributes());
            setHealth(old.getHealth());
            foodData = old.foodData;
            for (var effect : old.getActiveEffects()) {
                forceAddEffect(new net.minecraft.world.effect.MobEffectInstance(effect), null);
            }
        } else {
            getAttributes().assignBaseValues(old.getAttributes());
            setHealth(getMaxHealth());
        }
        if (keepInventory) {
            // Ender chest contents are not carried over here, while the game always copies them to
            // the new player.
            getInventory().replaceWith(old.getInventory());
            experienceLevel = old.experienceLevel;
            totalExperience = old.totalExperience;
            experienceProgress = old.experienceProgress;
        }
        respawnDimension = old.respawnDimension;
        respawnPosition = old.respawnPosition;
        respawnAngle = old.respawnAngle;
        respawnForced = old.respawnForced;
        getPersistentData().merge(old.getPersistentData().copy());
        getTags().addAll(old.getTags());
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(this, old, !keepEverything));
    }

    // ---- experience ----------------------------------------------------------------------------

    public void setExperienceLevels(int level) {
        experienceLevel = Math.max(0, level);
    }

    public void setExperiencePoints(int points) {
        float max = getXpNeededForNextLevel();
        float capped = (max - 1.0F) / max;
        experienceProgress = Mth.clamp(points / max, 0.0F, capped);
    }

    public PlayerAdvancements getAdvancements() {
        return server.getPlayerList().getPlayerAdvancements(this);
    }

    // ---- menus ---------------------------------------------------------------------------------

    public int nextContainerCounter() {
        containerCounter = containerCounter % 100 + 1;
        return containerCounter;
    }

    /** Closes any open menu, then creates the provider's menu and makes it the open one. */
    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) {
            return OptionalInt.empty();
        }
        if (containerMenu != null) {
            closeContainer();
        }
        int id = nextContainerCounter();
        AbstractContainerMenu menu = provider.createMenu(id, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        // No PlayerContainerEvent.Open is posted here, unlike in NeoForge.
        containerMenu = menu;
        if (MENU_HOOK != null) MENU_HOOK.accept(this, provider.getDisplayName());
        return OptionalInt.of(id);
    }

    // ---- death and ticking ---------------------------------------------------------------------

    /** Announces the death (when death messages are on), then dies like any player. */
    @Override
    public void die(DamageSource source) {
        boolean wasDead = isDead();
        super.die(source);
        if (!wasDead && isDead() && serverLevel().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
            server.getPlayerList().broadcastSystemMessage(source.getLocalizedDeathMessage(this), false);
        }
    }

    /** One tick of this player (the server runs it for every online player). */
    public void doTick() {
        tick();
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
        closeContainer();
    }

    // ---- saving --------------------------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level() == null ? "minecraft:overworld"
                : serverLevel().dimension().location().toString());
        tag.putString("playerGameType", gameMode.getGameModeForPlayer().getName());
        if (gameMode.getPreviousGameModeForPlayer() != null) {
            tag.putString("previousPlayerGameType", gameMode.getPreviousGameModeForPlayer().getName());
        }
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putBoolean("SpawnForced", respawnForced);
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        GameType mode = gameTypeByName(tag.getString("playerGameType"));
        GameType previous = gameTypeByName(tag.getString("previousPlayerGameType"));
        gameMode.setGameModeForPlayer(mode == null ? GameType.SURVIVAL : mode, previous);
        if (tag.contains("SpawnX", Tag.TAG_ANY_NUMERIC)) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnForced = tag.getBoolean("SpawnForced");
            respawnAngle = tag.getFloat("SpawnAngle");
            ResourceLocation dim = ResourceLocation.tryParse(tag.getString("SpawnDimension"));
            respawnDimension = dim == null ? Level.OVERWORLD : ResourceKey.create(Registries.DIMENSION, dim);
        }
    }

    private static GameType gameTypeByName(String name) {
        for (GameType type : GameType.values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
