// Stand-in of the Minecraft server for EditableSign: a console that loads the plug-in jars and plays the server's part.
package com.welvinia.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A server with one world and one player. It loads every plug-in jar of a plugins folder, then reads lines:
 * the player's commands, console commands, tab completion and the player's actions (see {@link #HELP}).
 * What the player is sent and what is logged is printed. At the end of the input it stops the server.
 */
public class Console implements Server, BukkitScheduler, ConsoleCommandSender {
    static final String HELP = String.join("\n",
            "/<command>                 the player types a command, such as /editablesign toggle",
            "console <command>          the console types a command, such as console editablesign reload",
            "tab <command>              tab completion of the command's last word, such as tab /editablesign de",
            "place <x> <y> <z>          the player places a sign (and the game opens its editor)",
            "click <x> <y> <z>          the player right-clicks the block",
            "finish <l1>|<l2>|<l3>|<l4> the player finishes editing the open sign with four lines",
            "look <x> <y> <z>           shows the block, and a sign's stored lines",
            "move <x> <y> <z>           the player moves",
            "quit                       the player leaves and joins again",
            "op, deop                   makes the player an operator, or not",
            "perm <node> <true|false>   sets a permission on the player",
            "wait <seconds>             waits, then runs the tasks that are due");

    private final File pluginsFolder;
    private final World world = new World("world");
    private final Player player = new Player("Steve", new Location(world, 0.5, 64, 0.5));
    private final SimpleCommandMap commandMap = new SimpleCommandMap();
    private final SimplePluginManager pluginManager = new SimplePluginManager(this, commandMap);
    private final List<Task> tasks = new ArrayList<>();

    private record Task(long due, Runnable runnable) {
    }

    public Console(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public static void main(String[] args) throws IOException {
        new Console(new File(args.length > 0 ? args[0] : "plugins")).run(new InputStreamReader(System.in));
    }

    /** Starts the server, handles each line of the input, and stops the server at its end. */
    public void run(Reader input) throws IOException {
        Bukkit.setServer(this);
        System.out.println("[server] Type help for the console's commands.");
        pluginManager.loadPlugins(pluginsFolder);
        pluginManager.enablePlugins();
        BufferedReader reader = new BufferedReader(input);
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            handle(line.stripLeading());
            // Due tasks run only here, between input lines, unlike a Bukkit server, which runs
            // them on its tick loop; a task scheduled 20 ticks ahead runs after the first line
            // handled at least one second later, such as wait 1.
            runDueTasks();
        }
        pluginManager.disablePlugins();
        System.out.println("[server] Stopped.");
    }

    private void handle(String line) {
        String[] words = line.split(" ");
        try {
            if (line.isEmpty() || line.startsWith("#")) {
                return;
            } else if (line.startsWith("/")) {
                if (!commandMap.dispatch(player, line.substring(1))) {
                    player.sendMessage("Unknown command. Type \"/help\" for help.");
                }
            } else if (words[0].equals("console")) {
                if (!commandMap.dispatch(this, line.substring(8))) {
                    sendMessage("Unknown command.");
                }
            } else if (words[0].equals("tab")) {
                List<String> completions = commandMap.tabComplete(player, line.substring(4).replaceFirst("^/", ""));
                System.out.println("[tab] " + (completions == null ? "" : String.join(", ", completions)));
            } else if (words[0].equals("place")) {
                Block block = blockAt(words);
                block.setType(Material.OAK_SIGN);
                if (call(new BlockPlaceEvent(block, player, new ItemStack(Material.OAK_SIGN)))) {
                    block.setType(Material.AIR);
                    System.out.println("[server] The placing was cancelled.");
                } else {
                    player.openSign((Sign) block.getState());
                }
            } else if (words[0].equals("click")) {
                call(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, blockAt(words)));
            } else if (words[0].equals("finish")) {
                finishEditing(line.substring(6).trim());
            } else if (words[0].equals("look")) {
                BlockState state = blockAt(words).getState();
                System.out.println(state instanceof Sign ? "[sign] " + String.join(" | ", ((Sign) state).getLines())
                        : "[block] " + state.getBlock().getType());
            } else if (words[0].equals("move")) {
                Location to = new Location(world, Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]));
                if (!call(new PlayerMoveEvent(player, player.getLocation(), to))) {
                    player.teleport(to);
                }
            } else if (words[0].equals("quit")) {
                // The player stays online as the same object and no join event follows, unlike a
                // real server, which removes a player who leaves and fires a join event when they
                // come back.
                call(new PlayerQuitEvent(player));
                System.out.println("[server] Steve left the game and joins again.");
            } else if (words[0].equals("op") || words[0].equals("deop")) {
                player.setOp(words[0].equals("op"));
            } else if (words[0].equals("perm")) {
                player.setPermission(words[1], Boolean.parseBoolean(words[2]));
            } else if (words[0].equals("wait")) {
                Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            } else if (words[0].equals("help")) {
                System.out.println(HELP);
            } else {
                System.out.println("[server] Unknown input; type help for the console's commands.");
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            System.out.println("[server] Missing or wrong words; type help for the console's commands.");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The player finishes the open sign editor; unless the event is cancelled, the lines are stored on the sign. */
    private void finishEditing(String text) {
        Sign open = player.getOpenSign();
        if (open == null) {
            System.out.println("[server] No sign editor is open.");
            return;
        }
        String[] lines = Arrays.copyOf(text.split("\\|", -1), 4);
        Arrays.setAll(lines, i -> lines[i] == null ? "" : lines[i]);
        SignChangeEvent event = new SignChangeEvent(open.getBlock(), player, lines);
        player.closeSign();
        if (call(event)) {
            System.out.println("[server] The sign change was cancelled.");
            return;
        }
        Sign sign = (Sign) open.getBlock().getState();
        for (int i = 0; i < 4; i++) {
            sign.setLine(i, event.getLine(i));
        }
        sign.update();
    }

    private Block blockAt(String[] words) {
        return world.getBlockAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
    }

    /** Hands the event to the listeners; true when one cancelled it. */
    private boolean call(Event event) {
        pluginManager.callEvent(event);
        return event instanceof Cancellable && ((Cancellable) event).isCancelled();
    }

    private void runDueTasks() {
        List<Task> due = new ArrayList<>();
        tasks.removeIf(task -> task.due() <= System.currentTimeMillis() && due.add(task));
        due.forEach(task -> task.runnable().run());
    }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        // One tick counts as 50 ms of wall-clock time here; unlike Bukkit, which returns a
        // BukkitTask, this gives nothing back, so a scheduled task cannot be cancelled.
        tasks.add(new Task(System.currentTimeMillis() + delay * 50, task));
    }

    @Override
    public SimplePluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.of(player);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return new OfflinePlayer[] {player};
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[console] " + message);
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
