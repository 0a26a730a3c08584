// Stand-in for the NeoForge/FML host (mod loader): loads the mod the way the game would, then lets a user play it.
package host;

import com.evsalia.tensuranations.TensuraNations;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The host's part: builds the mod bus, constructs the {@code @Mod} class and fires the mod-bus
 * events the mod listens to, so its deferred registers fill the registries.
 */
public final class Launcher {
    public final Dist dist;
    public final Path runDir;
    public IEventBus modBus;
    public ModContainer container;

    public Launcher(Dist dist, Path runDir, Set<String> otherMods) {
        this.dist = dist;
        this.runDir = runDir;
        for (String id : otherMods) ModList.get().add(id);
    }

    /** Step 1: load the mod. */
    public Launcher load() {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(runDir);
        BuiltInRegistries.bootStrap();
        modBus = BusBuilder.builder().build();
        container = ModList.get().add(TensuraNations.MODID);
        new TensuraNations(modBus, container);
        RegisterEvent.postAll(modBus);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterCapabilitiesEvent());
        modBus.post(new ModifyDefaultComponentsEvent());
        modBus.post(new BuildCreativeModeTabContentsEvent(ResourceKey.create(
                ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("creative_mode_tab")),
                ResourceLocation.withDefaultNamespace("functional_blocks"))));
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
            modBus.post(new RegisterMenuScreensEvent());
        }
        return this;
    }

    public static void main(String[] args) {
        new Launcher(Dist.CLIENT, Path.of("run"), Set.of()).load();
        System.out.println("Loaded " + TensuraNations.MODID);
    }
}
