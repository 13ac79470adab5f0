// Stand-in host: loads the plugins (built-ins, then the plugin from its plugin.yml), delivers events, keeps
// commands and the permission defaults plugin.yml declares.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.yaml.snakeyaml.Yaml;

/** The plugin manager: plugins in load order, their commands, events and permission defaults. */
final class Plugins implements PluginManager {
    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    /** Commands by lower-case name and alias (and plugin:name). */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    /** Declared permission nodes (lower case) and their default: true, false, op or not op. */
    private final Map<String, String> defaults = new ConcurrentHashMap<>();

    Plugins(StandInServer server) {
        this.server = server;
    }

    /* ------------------------------------------------------------ loading */

    /** Enables the built-ins, then the plugin from its jar (or, with null, from the class path). */
    void loadAll(File jar) {
        add(VaultStandIn.class, new PluginDescriptionFile("Vault", "1.7.3-standin", VaultStandIn.class.getName()));
        add(PlaceholderApiStandIn.class, new PluginDescriptionFile("PlaceholderAPI", "2.11.6-standin",
                PlaceholderApiStandIn.class.getName()));
        add(DyClaimStandIn.class, new PluginDescriptionFile("DyClaim", "1.3.1-standin", DyClaimStandIn.class.getName()));
        try {
            JavaPlugin plugin = jar == null ? fromClassPath() : fromJar(jar);
            if (plugin != null) enable(plugin);
        } catch (Exception | LinkageError e) {
            server.print("[server] error: could not load the plugin: " + e);
            e.printStackTrace(System.err);
        }
    }

    /** A built-in named in the system property standin.without (comma-separated) is left out. */
    private void add(Class<? extends JavaPlugin> main, PluginDescriptionFile description) {
        if (Arrays.asList(System.getProperty("standin.without", "").split(",")).contains(description.getName())) return;
        try {
            // Each built-in gets onLoad and then onEnable before the next one is created, whereas
            // Bukkit runs onLoad for every plugin before it enables any of them.
            enable(create(main, description, name -> null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private JavaPlugin fromClassPath() throws Exception {
        ClassLoader loader = StandInServer.class.getClassLoader();
        return load(loader, loader.getResource("plugin.yml"), loader::getResource);
    }

    private JavaPlugin fromJar(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) throw new IOException(jar + " holds no plugin.yml");
        return load(loader, yml, loader::findResource);
    }

    /** Reads plugin.yml: name, version, main, commands with aliases and usage, permissions with defaults. */
    @SuppressWarnings("unchecked")
    private JavaPlugin load(ClassLoader loader, URL yml, Function<String, URL> resources) throws Exception {
        if (yml == null) throw new IOException("no plugin.yml on the class path");
        Map<String, Object> map;
        try (InputStream in = yml.openStream()) {
            map = new Yaml().load(in);
        }
        // A name, version or main missing from plugin.yml becomes the text "null" here, where
        // Bukkit rejects the file with an InvalidDescriptionException.
        PluginDescriptionFile description = new PluginDescriptionFile(String.valueOf(map.get("name")),
                String.valueOf(map.get("version")), String.valueOf(map.get("main")));
        Class<? extends JavaPlugin> main = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class);
        JavaPlugin plugin = create(main, description, resources);
        Map<String, Object> declared = (Map<String, Object>) map.getOrDefault("commands", Map.of());
        for (Map.Entry<String, Object> entry : declared.entrySet()) {
            Map<String, Object> spec = entry.getValue() instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
            Object aliases = spec.getOrDefault("aliases", List.of());
            List<String> names = aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : List.of(String.valueOf(aliases));
            String usage = spec.get("usage") == null ? "" : String.valueOf(spec.get("usage"));
            PluginCommand command = new PluginCommand(entry.getKey(), usage, plugin);
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            commands.put(name, command);
            commands.put(description.getName().toLowerCase(Locale.ROOT) + ":" + name, command);
            for (String alias : names) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        }
        Map<String, Object> permissions = (Map<String, Object>) map.getOrDefault("permissions", Map.of());
        for (Map.Entry<String, Object> entry : permissions.entrySet()) {
            // Only the default key of a permission is read here; the children, which Bukkit grants
            // along with the parent node, are not read.
            Object value = entry.getValue() instanceof Map<?, ?> m ? m.get("default") : null;
            String def = value == null ? "op" : String.valueOf(value).toLowerCase(Locale.ROOT);
            defaults.put(entry.getKey().toLowerCase(Locale.ROOT), def);
        }
        return plugin;
    }

    private JavaPlugin create(Class<? extends JavaPlugin> main, PluginDescriptionFile description,
                              Function<String, URL> resources) throws ReflectiveOperationException {
        JavaPlugin plugin = JavaPluginLoader.create(main, server, description,
                new File(server.pluginsFolder(), description.getName()), logger(description.getName()), resources,
                name -> commands.get(name.toLowerCase(Locale.ROOT)));
        plugins.add(plugin);
        plugin.getLogger().info("Loading " + description.getName() + " v" + description.getVersion());
        plugin.onLoad();
        return plugin;
    }

    /** A plugin's logger prints [name] LEVEL: text, and the stack trace of what it was given. */
    private Logger logger(String name) {
        Logger logger = new Logger(name, null) {};
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                StringBuilder text = new StringBuilder("[" + name + "] " + record.getLevel().getName() + ": ");
                text.append(formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text.append('\n').append(trace.toString().stripTrailing());
                }
                server.print(text.toString());
            }

            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    private void enable(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            JavaPluginLoader.setEnabled(plugin, true);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    /** The plugin first, then the built-ins: the reverse of the load order. */
    void disableAll() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        for (JavaPlugin plugin : reversed) disablePlugin(plugin);
    }

    /* ------------------------------------------------------ PluginManager */

    @Override
    public Plugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) if (plugin.getName().equals(name)) return plugin;
        return null;
    }

    /** onDisable, then its listeners, tasks and services go. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            JavaPluginLoader.setEnabled(java, false);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        server.tasks.cancelTasks(plugin);
        server.services.unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws an IllegalPluginAccessException here; this stub throws an
            // IllegalStateException with the same message.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        List<Method> methods = new ArrayList<>(Arrays.asList(listener.getClass().getMethods()));
        for (Method method : listener.getClass().getDeclaredMethods()) if (!methods.contains(method)) methods.add(method);
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                plugin.getLogger().severe(plugin.getName() + " attempted to register an invalid EventHandler method"
                        + " signature \"" + method + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlers(parameters[0]).register(new RegisteredListener(listener, method, handler.priority(), plugin,
                    handler.ignoreCancelled()));
        }
    }

    /** The HandlerList of the event class, or of the nearest superclass that has one. */
    private static HandlerList handlers(Class<?> type) {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        // Bukkit reports an event with no handler list through an IllegalPluginAccessException
        // rather than an IllegalArgumentException.
        throw new IllegalArgumentException("No static getHandlerList() for " + type.getName());
    }

    @Override
    public void callEvent(Event event) {
        boolean main = server.isPrimaryThread();
        if (event.isAsynchronous() && main) {
            throw new IllegalStateException(event.getEventName() + " is asynchronous and cannot be fired from the main thread");
        }
        if (!event.isAsynchronous() && !main) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            Plugin plugin = listener.getPlugin();
            if (!plugin.isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (Throwable failure) {
                plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + plugin.getName() + " v" + plugin.getDescription().getVersion(), failure);
            }
        }
    }

    /* ------------------------------------------------- commands and perms */

    /** Runs a typed command line (without the slash) for the sender, as the server would. */
    void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = commands.get(label);
        // A command whose plugin is disabled is reported as unknown here, where Bukkit's
        // PluginCommand throws a CommandException.
        if (command == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        CommandExecutor executor = command.getExecutor();
        if (executor == null) {
            server.print("[server] error: /" + label + " has no executor");
            return;
        }
        Plugin plugin = command.getPlugin();
        try {
            // No permission test runs before the executor, and a command's permission key in
            // plugin.yml is never read, unlike Bukkit's PluginCommand, which tests the command's
            // permission first.
            if (!executor.onCommand(sender, command, label, args) && !command.getUsage().isEmpty()) {
                sender.sendMessage(command.getUsage().replace("<command>", label));
            }
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + plugin.getName() + " v" + plugin.getDescription().getVersion(), failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /**
     * Whether the player holds the node: a {@code perm} grant or removal first, then the default
     * plugin.yml declares (true, op, not op, false); a node nobody declares is held by ops.
     */
    boolean hasPermission(StandInPlayer player, String node) {
        String key = node.toLowerCase(Locale.ROOT);
        Boolean set = player.permissions.get(key);
        if (set != null) return set;
        String def = defaults.get(key);
        if (def == null) return player.isOp();
        return holds(def, player.isOp());
    }

    /** The declared nodes whose default gives them to this player. */
    List<String> defaultNodes(boolean op) {
        List<String> nodes = new ArrayList<>();
        defaults.forEach((node, def) -> {
            if (holds(def, op)) nodes.add(node);
        });
        return nodes;
    }

    private static boolean holds(String def, boolean op) {
        // Only these spellings are recognised, and any other value falls to false; Bukkit's
        // PermissionDefault also takes isop, operator and admin as op, and notoperator and
        // notadmin as not op.
        return switch (def) {
            case "true" -> true;
            case "op" -> op;
            case "not op", "notop", "!op" -> !op;
            default -> false;
        };
    }
}
