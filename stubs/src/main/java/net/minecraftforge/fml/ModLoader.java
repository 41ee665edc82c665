// Stand-in for the host's mod loader and game start (Forge's ModLoader with the game's integrated server and client):
// loads one @Mod class on both sides, starts a level with a player, and ticks it.
package net.minecraftforge.fml;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkHooks;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

public class ModLoader {
    public final Object mod;
    public final IEventBus modBus;
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level;
    public final ServerPlayer player;
    public final Minecraft client;
    public final ClientLevel clientLevel;
    /** Data files (data/&lt;ns&gt;/...) of the mod's jar or class folder, by path. */
    protected final Map<String, Path> data = new TreeMap<>();
    public final List<Class<?>> subscribers = new ArrayList<>();
    /** The client registration events as the mod filled them, by event class. */
    public final Map<Class<?>, net.minecraftforge.eventbus.api.Event> clientEvents = new HashMap<>();

    /** Boots the @Mod class on the given side: construction, subscribers, registration, setup, data, server and player. */
    public ModLoader(Class<?> modClass, Dist dist) throws Exception {
        FMLEnvironment.dist = dist;
        MixinRuntime.load(Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI()), modClass.getClassLoader(), dist); // the mod's mixins, before any of its classes run
        for (String vanilla : List.of("net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.material.Fluids", "net.minecraft.world.item.Items",
                "net.minecraft.world.effect.MobEffects", "net.minecraft.world.item.enchantment.Enchantments",
                "net.minecraft.world.item.crafting.RecipeType", "net.minecraft.world.item.crafting.RecipeSerializer")) {
            Class.forName(vanilla, true, ModLoader.class.getClassLoader());
        }
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        this.modBus = context.getModEventBus();
        this.mod = modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        String modId = modClass.getAnnotation(Mod.class).value();

        // Each @Mod.EventBusSubscriber class of the mod goes on its bus, client ones only on the client.
        Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
        String pkg = modClass.getPackageName().split("\\.")[0];
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String rel = root.relativize(file).toString().replace('\\', '/');
                if (rel.startsWith("data/") && Files.isRegularFile(file)) data.put(rel, file);
                if (!rel.startsWith(pkg + "/") || !rel.endsWith(".class")) continue;
                Class<?> cls = Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false, modClass.getClassLoader());
                Mod.EventBusSubscriber sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null || !(sub.modid().isEmpty() || sub.modid().equals(modId)) || !List.of(sub.value()).contains(dist)) continue;
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(cls);
                subscribers.add(cls);
            }
        }
        RegisterEvent.postAll(modBus);
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) modBus.post(new FMLClientSetupEvent());

        loadDamageTypes();
        loadTags();
        loadRecipes();
        loadLootModifiers();
        loadBiomes();
        ResourceKey<Level> overworld = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));
        this.level = new ServerLevel(server, overworld);
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        this.player = new ServerPlayer(server, level, profile);
        level.m_7967_(player);
        SimpleChannel.localServerPlayer = () -> player;
        if (dist == Dist.CLIENT) {
            this.client = new Minecraft();
            this.clientLevel = new ClientLevel(overworld);
            client.f_91073_ = clientLevel;
            client.f_91074_ = new LocalPlayer(clientLevel, profile);
            client.f_91072_ = new MultiPlayerGameMode(() -> player);
            level.clientView = clientLevel;
            // The client side of an opened menu: the menu rebuilt from the extra data, and its screen.
            NetworkHooks.clientOpener = (windowId, serverMenu, provider, extraData) -> openClient(serverMenu, windowId, provider.m_5446_(), extraData);
            postClientRegistration(modId);
        } else {
            this.client = null;
            this.clientLevel = null;
        }
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
        if (client != null) {
            // The synced recipes fill the client level's manager, then the client's RecipesUpdatedEvent.
            clientLevel.m_7465_().m_44024_(server.m_129894_().m_44051_());
            MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.RecipesUpdatedEvent(clientLevel.m_7465_()));
        }
    }

    /** The client's registration events (keys, layers, renderers, tints, overlays, particles, models), kept for reading back. */
    protected void postClientRegistration(String modId) {
        Map<ResourceLocation, net.minecraft.client.resources.model.BakedModel> baked = new HashMap<>();
        net.minecraft.client.resources.model.BakedModel missing = new net.minecraft.client.resources.model.BakedModel() {
        };
        BuiltInRegistries.f_256975_.m_6566_().forEach(id -> baked.put(new net.minecraft.client.resources.model.ModelResourceLocation(id, ""), missing));
        BuiltInRegistries.f_257033_.m_6566_().forEach(id -> baked.put(new net.minecraft.client.resources.model.ModelResourceLocation(id, "inventory"), missing));
        for (net.minecraftforge.eventbus.api.Event event : List.of(new net.minecraftforge.client.event.RegisterKeyMappingsEvent(),
                new net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions(), new net.minecraftforge.client.event.EntityRenderersEvent.RegisterRenderers(),
                new net.minecraftforge.client.event.RegisterColorHandlersEvent.Item(), new net.minecraftforge.client.event.RegisterGuiOverlaysEvent(modId),
                new net.minecraftforge.client.event.RegisterParticleProvidersEvent(), new net.minecraftforge.client.event.ModelEvent.RegisterAdditional(new java.util.HashSet<>()),
                new net.minecraftforge.client.event.ModelEvent.ModifyBakingResult(baked))) {
            modBus.post(event);
            clientEvents.put(event.getClass(), event);
            if (event instanceof net.minecraftforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions layers) {
                layers.getLayers().forEach((layer, definition) -> client.m_167973_().register(layer, definition.get()));
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void openClient(AbstractContainerMenu serverMenu, int windowId, net.minecraft.network.chat.Component title, net.minecraft.network.FriendlyByteBuf extraData) {
        net.minecraft.world.inventory.MenuType type = serverMenu.m_6772_();
        var inventory = client.f_91074_.m_150109_();
        for (int i = 0; i < inventory.m_6643_(); i++) inventory.m_6836_(i, player.m_150109_().m_8020_(i).m_41777_());
        AbstractContainerMenu menu = type.create(windowId, inventory, extraData);
        serverMenu.clientCopy = menu;
        if (MenuScreens.open(type, menu, client, title) == null) client.f_91074_.f_36096_ = menu;
    }

    protected JsonObject json(Path file) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    /** data/ns/x/path.json of the folder x (may hold slashes), as id ns:path. */
    protected Map<ResourceLocation, Path> files(String folder) {
        Map<ResourceLocation, Path> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        data.forEach((rel, file) -> {
            String[] parts = rel.split("/", 3);
            if (parts.length == 3 && parts[2].startsWith(folder + "/") && rel.endsWith(".json")) {
                String path = parts[2].substring(folder.length() + 1);
                found.put(new ResourceLocation(parts[1], path.substring(0, path.length() - 5)), file);
            }
        });
        return found;
    }

    protected void loadDamageTypes() {
        Registry<DamageType> types = server.m_206579_().m_175515_(Registries.f_268580_);
        files("damage_type").keySet().forEach(id -> Registry.m_122965_(types, id, new DamageType()));
    }

    /** Tags of every registry from data/ns/tags/&lt;registry&gt;/, then each registry's optional defaults, then TagsUpdatedEvent. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void loadTags() throws IOException {
        Map<Registry<?>, Map<TagKey, List<String>>> raw = new HashMap<>();
        for (Map.Entry<ResourceLocation, Path> e : files("tags").entrySet()) {
            String path = e.getKey().m_135815_();
            int cut = path.startsWith("worldgen/") ? path.indexOf('/', 9) : path.indexOf('/');
            if (cut < 0) continue;
            String folder = path.substring(0, cut);
            Registry<?> registry = registry(folder);
            if (registry == null) continue;
            TagKey tag = TagKey.m_203882_((ResourceKey) registry.m_123023_(), new ResourceLocation(e.getKey().m_135827_(), path.substring(cut + 1)));
            List<String> values = raw.computeIfAbsent(registry, r -> new HashMap<>()).computeIfAbsent(tag, t -> new ArrayList<>());
            JsonObject json = json(e.getValue());
            if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
            json.getAsJsonArray("values").forEach(v -> values.add(v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString()));
        }
        raw.forEach((registry, tags) -> {
            Map<TagKey, List<Holder>> contents = new HashMap<>();
            tags.keySet().forEach(tag -> resolve((Registry) registry, tag, tags, contents));
            ((Registry) registry).m_203652_(contents);
        });
        for (Registry<?> registry : BuiltInRegistries.f_257047_) {
            ForgeRegistry.of((ResourceKey) registry.m_123023_()).tags().bindOptionalDefaults();
        }
        MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD, true));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected List<Holder> resolve(Registry registry, TagKey tag, Map<TagKey, List<String>> tags, Map<TagKey, List<Holder>> contents) {
        if (contents.containsKey(tag)) return contents.get(tag);
        List<Holder> values = new ArrayList<>();
        contents.put(tag, values);
        for (String value : tags.getOrDefault(tag, List.of())) {
            boolean optional = value.endsWith("?");
            String id = optional ? value.substring(0, value.length() - 1) : value;
            if (id.startsWith("#")) {
                values.addAll(resolve(registry, TagKey.m_203882_(registry.m_123023_(), new ResourceLocation(id.substring(1))), tags, contents));
            } else if (registry.m_7804_(new ResourceLocation(id))) {
                values.add(registry.m_263177_(registry.m_7745_(new ResourceLocation(id))));
            }
        }
        return values;
    }

    protected Registry<?> registry(String folder) {
        String name = switch (folder) {
            case "blocks", "items", "fluids", "entity_types", "game_events" -> folder.substring(0, folder.length() - 1);
            default -> folder;
        };
        return BuiltInRegistries.f_257047_.m_7745_(new ResourceLocation(name));
    }

    /** Every recipe under data/ns/recipes/ through its registered serializer. */
    protected void loadRecipes() throws IOException {
        List<Recipe<?>> recipes = new ArrayList<>();
        for (Map.Entry<ResourceLocation, Path> e : files("recipes").entrySet()) {
            Recipe<?> recipe = RecipeManager.m_44045_(e.getKey(), json(e.getValue()));
            if (recipe != null) recipes.add(recipe);
        }
        server.m_129894_().m_44024_(recipes);
    }

    /** The global loot modifiers that data/forge/loot_modifiers/global_loot_modifiers.json lists, in its order. */
    public final List<net.minecraftforge.common.loot.IGlobalLootModifier> lootModifiers = new ArrayList<>();

    /** Each entry of the global loot modifier list, read from data/ns/loot_modifiers/path.json through the codec registered under its type. */
    protected void loadLootModifiers() throws IOException {
        Path list = data.get("data/forge/loot_modifiers/global_loot_modifiers.json");
        if (list == null) return;
        Map<ResourceLocation, Path> files = files("loot_modifiers");
        for (com.google.gson.JsonElement entry : json(list).getAsJsonArray("entries")) {
            JsonObject json = json(files.get(new ResourceLocation(entry.getAsString())));
            com.mojang.serialization.Codec<? extends net.minecraftforge.common.loot.IGlobalLootModifier> codec = ForgeRegistry.of(net.minecraftforge.registries.ForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS).getValue(new ResourceLocation(json.get("type").getAsString()));
            lootModifiers.add(codec.parse(json));
        }
    }

    /**
     * A chest's loot table rolled in the level with the chest's seed. The game's own table entries are not data here, so the roll
     * starts empty; then the loaded global loot modifiers change it in their order, as the game does after every roll.
     */
    public it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack> rollChestLoot(ResourceLocation table, long seed) {
        var context = new net.minecraft.world.level.storage.loot.LootContext(table, net.minecraft.util.RandomSource.m_216335_(seed));
        var loot = new it.unimi.dsi.fastutil.objects.ObjectArrayList<ItemStack>();
        for (net.minecraftforge.common.loot.IGlobalLootModifier modifier : lootModifiers) loot = modifier.apply(loot, context);
        return loot;
    }

    /** The features that the loaded biome modifiers add, each with the biomes it goes to; a feature runs with the chunk's random and origin. */
    protected final List<Map.Entry<java.util.function.Predicate<Holder<net.minecraft.world.level.biome.Biome>>, java.util.function.BiConsumer<net.minecraft.util.RandomSource, BlockPos>>> biomeFeatures = new ArrayList<>();

    /**
     * The biomes: the level's one biome (minecraft:plains in the tag minecraft:is_overworld, as a flat world has it), then each
     * forge:add_features biome modifier under data/ns/forge/biome_modifier/: its placed features (data/ns/worldgen/placed_feature/),
     * their configured features (data/ns/worldgen/configured_feature/) read through the registered feature type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void loadBiomes() throws IOException {
        Registry<net.minecraft.world.level.biome.Biome> biomes = server.m_206579_().m_175515_(Registries.f_256952_);
        var plains = Registry.m_122965_(biomes, new ResourceLocation("plains"), new net.minecraft.world.level.biome.Biome());
        biomes.m_203652_(Map.of(TagKey.m_203882_(Registries.f_256952_, new ResourceLocation("is_overworld")), List.of(biomes.m_263177_(plains))));
        Map<ResourceLocation, Path> placed = files("worldgen/placed_feature"), configured = files("worldgen/configured_feature");
        for (Path file : files("forge/biome_modifier").values()) {
            JsonObject modifier = json(file);
            if (!modifier.get("type").getAsString().equals("forge:add_features")) continue;
            java.util.function.Predicate<Holder<net.minecraft.world.level.biome.Biome>> where = biomes(modifier.get("biomes"));
            com.google.gson.JsonElement ids = modifier.get("features");
            for (com.google.gson.JsonElement id : ids.isJsonArray() ? ids.getAsJsonArray() : List.of(ids)) {
                JsonObject placement = json(placed.get(new ResourceLocation(id.getAsString())));
                // The stand-in knows no placement modifiers: a placed feature without any runs once at the chunk's origin.
                if (placement.getAsJsonArray("placement").size() > 0) throw new IllegalArgumentException("Placement not readable here: " + id);
                JsonObject feature = json(configured.get(new ResourceLocation(placement.get("feature").getAsString())));
                net.minecraft.world.level.levelgen.feature.Feature type = ForgeRegistry.of(net.minecraftforge.registries.ForgeRegistries.Keys.FEATURES).getValue(new ResourceLocation(feature.get("type").getAsString()));
                Object config = type.parseConfig(feature.get("config"));
                biomeFeatures.add(Map.entry(where, (random, origin) -> type.m_142674_(new net.minecraft.world.level.levelgen.feature.FeaturePlaceContext(level, new net.minecraft.world.level.chunk.ChunkGenerator(), random, origin, config))));
            }
        }
    }

    /** A biome modifier's biomes: a #tag, an id, or a list of them. */
    protected java.util.function.Predicate<Holder<net.minecraft.world.level.biome.Biome>> biomes(com.google.gson.JsonElement json) {
        if (json.isJsonArray()) {
            List<java.util.function.Predicate<Holder<net.minecraft.world.level.biome.Biome>>> any = new ArrayList<>();
            json.getAsJsonArray().forEach(e -> any.add(biomes(e)));
            return biome -> any.stream().anyMatch(p -> p.test(biome));
        }
        String id = json.getAsString();
        if (id.startsWith("#")) {
            TagKey<net.minecraft.world.level.biome.Biome> tag = TagKey.m_203882_(Registries.f_256952_, new ResourceLocation(id.substring(1)));
            return biome -> biome.m_203656_(tag);
        }
        return biome -> biome.m_203543_().filter(key -> key.m_135782_().equals(new ResourceLocation(id))).isPresent();
    }

    /**
     * The game's chunk generation in its plainest form: the chunk at pos made flat (stone from the bottom of the level up to below
     * sea level, a grass block on top), then the features the loaded biome modifiers add to the chunk's biome, with a random seeded
     * by the chunk's position.
     */
    public net.minecraft.world.level.chunk.LevelChunk generateChunk(net.minecraft.world.level.ChunkPos pos) {
        int top = new net.minecraft.world.level.chunk.ChunkGenerator().m_6337_() - 1;
        BlockPos origin = new BlockPos(pos.m_45604_(), level.m_141937_(), pos.m_45605_());
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = level.m_141937_(); y <= top; y++) {
            level.m_7731_(origin.m_7918_(x, y - level.m_141937_(), z), (y == top ? net.minecraft.world.level.block.Blocks.f_50440_ : net.minecraft.world.level.block.Blocks.f_50069_).m_49966_(), 16);
        }
        Holder<net.minecraft.world.level.biome.Biome> biome = level.m_204166_(new BlockPos(pos.m_45604_(), top, pos.m_45605_()));
        var random = net.minecraft.util.RandomSource.m_216335_(pos.f_45578_ * 341873128712L + pos.f_45579_ * 132897987541L);
        for (var feature : biomeFeatures) {
            if (feature.getKey().test(biome)) feature.getValue().accept(random, origin);
        }
        return level.m_46745_(origin);
    }

    /** One game tick: the level tick events around the level's ticks (scheduled ticks, block entities) and its entities. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.m_8886_();
            level.m_46463_();
            for (Entity entity : level.m_8583_()) if (!entity.m_213877_()) entity.m_8119_();
            if (player.f_36096_ != null) player.f_36096_.m_38946_();
            awaitWorkers();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            if (client != null) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                clientLevel.m_46463_(); // the client level's block entity tickers
                client.m_91106_().m_120389_(false);
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            }
        }
    }

    /** The threads of the process before the mod was loaded; the others are the mod's own worker threads. */
    protected final java.util.Set<Thread> hostThreads = new java.util.HashSet<>(threads());

    /** Every live thread of the process. */
    protected static List<Thread> threads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        Thread[] all = new Thread[root.activeCount() + 16];
        return List.of(java.util.Arrays.copyOf(all, root.enumerate(all)));
    }

    /**
     * The game's tick lasts 50 ms, so work that the mod hands to its own threads at one tick's end is done when the next tick's end
     * reads it. The stand-in's tick takes no such time: before the level tick's end it waits, at most a tick's length, while a
     * thread the mod started has work.
     */
    protected void awaitWorkers() {
        long deadline = System.nanoTime() + 50_000_000L;
        while (workersBusy() && System.nanoTime() < deadline) java.util.concurrent.locks.LockSupport.parkNanos(20_000L);
    }

    /** The system's task (/proc/self/task/tid on Linux) of each thread the mod started, by the name the system gives it (15 characters at most). */
    protected final Map<String, Path> workerTasks = new HashMap<>();

    /**
     * True while a thread the mod started runs, or has been woken to run: a woken thread still reads as waiting in Java until it gets
     * a processor, so where the system lists the process's tasks, a task of the thread that is runnable (state R) counts too.
     */
    protected boolean workersBusy() {
        List<String> names = new ArrayList<>();
        for (Thread thread : threads()) {
            if (hostThreads.contains(thread)) continue;
            if (thread.getState() == Thread.State.RUNNABLE) return true;
            names.add(thread.getName().substring(0, Math.min(15, thread.getName().length())));
        }
        Path tasks = Path.of("/proc/self/task");
        if (names.isEmpty() || !Files.isDirectory(tasks)) return false;
        if (!workerTasks.keySet().containsAll(names)) {
            workerTasks.clear();
            try (Stream<Path> list = Files.list(tasks)) {
                list.forEach(task -> {
                    String stat = stat(task);
                    if (stat != null) workerTasks.put(stat.substring(stat.indexOf('(') + 1, stat.lastIndexOf(')')), task);
                });
            } catch (IOException e) {
                return false;
            }
        }
        for (String name : names) {
            String stat = workerTasks.containsKey(name) ? stat(workerTasks.get(name)) : null;
            // "tid (name) state ...": the name may hold spaces or brackets, so the state follows the last ')'.
            if (stat == null) workerTasks.clear(); // a thread without its task: the tasks are listed again next time
            else if (stat.charAt(stat.lastIndexOf(')') + 2) == 'R') return true;
        }
        return false;
    }

    /** The task's stat line, or null for a task that has ended. */
    protected static String stat(Path task) {
        try {
            return Files.readString(task.resolve("stat"));
        } catch (IOException ended) {
            return null;
        }
    }

    /** The player right-clicks the face of the block at pos with what is in the main hand: the item's first use, the block, then the item. */
    public InteractionResult useOn(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5), face, pos, false);
        ItemStack stack = player.m_21120_(InteractionHand.MAIN_HAND);
        BlockState state = level.m_8055_(pos);
        if (!stack.m_41619_()) {
            InteractionResult first = stack.m_41720_().onItemUseFirst(stack, new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
            if (first != InteractionResult.PASS) return first;
        }
        if (!player.m_6144_() || stack.m_41619_()) {
            InteractionResult result = state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
            if (result.m_19077_()) return result;
        }
        return stack.m_41619_() ? InteractionResult.PASS : stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /** The player right-clicks the air with what is in the main hand. */
    public ItemStack use() {
        ItemStack result = player.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19095_();
        player.m_21008_(InteractionHand.MAIN_HAND, result);
        return result;
    }

    /** The player breaks the block at pos with what is in the main hand. */
    public boolean breakBlock(BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        if (!held.m_41619_() && held.m_41720_().onBlockStartBreak(held, pos, player)) return false; // Forge: the item took the break over
        state.m_60734_().m_5707_(level, pos, state, player);
        var be = level.m_7702_(pos);
        if (!level.m_7731_(pos, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_(), 3)) return false;
        ItemStack tool = player.m_21120_(InteractionHand.MAIN_HAND);
        if (!tool.m_41619_()) tool.m_41720_().m_6813_(tool, level, state, pos, player); // the held item's mineBlock
        state.m_60734_().m_6240_(level, player, pos, state, be, player.m_21120_(InteractionHand.MAIN_HAND));
        return true;
    }

    /** The player left-clicks the face of the block at pos: Forge's LeftClickBlock (START), then, unless cancelled, the block's attack. */
    public void attack(BlockPos pos, Direction face) {
        var event = new net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock(player, pos, face,
                net.minecraftforge.event.entity.player.PlayerInteractEvent.LeftClickBlock.Action.START);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        BlockState state = level.m_8055_(pos);
        state.m_60734_().m_6256_(state, level, pos, player);
    }

    /** The player clicks slot (or -999 outside) of the open menu. */
    public void click(int slot, int button, ClickType type) {
        player.f_36096_.m_150399_(slot, button, type, player);
        player.f_36096_.m_38946_();
    }

    /** The start: loads the mod named by the first argument on the client side and prints what it registered. */
    public static void main(String[] args) throws Exception {
        ModLoader host = new ModLoader(Class.forName(args[0]), Dist.CLIENT);
        String ns = host.mod.getClass().getAnnotation(Mod.class).value();
        for (String registry : List.of("block", "item", "block_entity_type", "menu", "entity_type", "fluid", "recipe_serializer")) {
            Registry<?> r = BuiltInRegistries.f_257047_.m_7745_(new ResourceLocation(registry));
            long count = r == null ? 0 : r.m_6566_().stream().filter(id -> id.m_135827_().equals(ns)).count();
            System.out.println(registry + ": " + count);
        }
        System.out.println("recipes: " + host.server.m_129894_().m_44051_().size() + ", event subscribers: " + host.subscribers.size());
        host.tick(20);
        System.out.println("level ticked to " + host.level.m_46467_());
    }
}
