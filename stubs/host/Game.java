// Stand-in for the game itself (server and client in one JVM): the world, the tick, the frame, and the player's actions
// read from standard input (the launcher's commands).
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeRecorder;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.glfw.GLFW;

/** Entered by the {@link Launcher} through the game's class loader, after the mixins are set up. */
public final class Game {
	private static Minecraft mc;
	private static MinecraftServer server;
	private static ServerLevel level;
	private static ServerPlayer player;
	private static ClientLevel clientLevel;
	private static LocalPlayer localPlayer;
	/** The player a world command acts as (the local player's server copy unless `as` is used). */
	private static ServerPlayer actor;
	private static final Map<String, ServerPlayer> others = new HashMap<>();
	private static final Camera camera = new Camera();
	@SuppressWarnings("rawtypes")
	private static final Map<Object, BlockEntityRenderer> renderers = new HashMap<>();
	/** Keys pressed by `key`, released after the next tick (as a key goes up again). */
	private static final List<InputConstants.Key> held = new ArrayList<>();
	private static int mouseX;
	private static int mouseY;

	private Game() {
	}

	/** The client as the game builds it before the client entrypoints run: options, language, GUI. */
	public static void startClient() {
		mc = new Minecraft();
		mc.getLanguageManager().onResourceManagerReload(mc.getResourceManager());
	}

	/** Joins the world, then runs the commands of standard input until `quit` or its end. */
	public static void run() throws Exception {
		server = new MinecraftServer();
		level = new ServerLevel(server);
		level.dropResources = Game::drops;
		player = new ServerPlayer(level, Out.localName);
		player.setPos(0, 64, 0);
		server.getPlayerList().players.add(player);
		level.addFreshEntity(player);
		clientLevel = new ClientLevel();
		localPlayer = new LocalPlayer(clientLevel, Out.localName);
		localPlayer.setPos(0, 64, 0);
		clientLevel.addFreshEntity(localPlayer);
		mc.level = clientLevel;
		mc.player = localPlayer;
		// a left click on a block does nothing to the mod's blocks in the game, so Hooks.attack stays empty
		Hooks.use = Game::use;

		Items.AIR.asItem(); // the game's items are registered before the world loads
		StringBuilder tab = new StringBuilder();
		CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).listeners()
				.forEach(l -> l.modifyOutput(item -> tab.append(' ').append(item.asItem().getId())));
		Out.line("tab", tab.toString().trim());

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.equals("quit")) break;
			try {
				command(line.split("\\s+"));
			} catch (BadCommand e) {
				Out.line("error", e.getMessage());
			} catch (RuntimeException | Error e) {
				Out.line("error", line + ": " + e + (e.getStackTrace().length > 0 ? " at " + e.getStackTrace()[0] : ""));
			}
		}
	}

	/** A command the launcher does not understand (bad name or arguments). */
	private static final class BadCommand extends RuntimeException {
		BadCommand(String message) {
			super(message);
		}
	}

	private static void command(String[] a) {
		switch (a[0]) {
			case "tick" -> {
				int n = a.length > 1 ? integer(a[1]) : 1;
				for (int i = 0; i < n; i++) tick();
				frame();
			}
			case "key" -> key(arg(a, 1));
			case "click" -> {
				Screen s = screen();
				int x = integer(arg(a, 1));
				int y = integer(arg(a, 2));
				int button = a.length > 3 && a[3].equals("right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
				mouseX = x;
				mouseY = y;
				s.mouseClicked(new MouseButtonEvent(x, y, button), false);
				s.mouseReleased(new MouseButtonEvent(x, y, button));
			}
			case "drag" -> {
				Screen s = screen();
				int x1 = integer(arg(a, 1));
				int y1 = integer(arg(a, 2));
				int x2 = integer(arg(a, 3));
				int y2 = integer(arg(a, 4));
				int left = GLFW.GLFW_MOUSE_BUTTON_LEFT;
				s.mouseClicked(new MouseButtonEvent(x1, y1, left), false);
				s.mouseDragged(new MouseButtonEvent(x2, y2, left), x2 - x1, y2 - y1);
				s.mouseReleased(new MouseButtonEvent(x2, y2, left));
				mouseX = x2;
				mouseY = y2;
			}
			case "look" -> look();
			case "lang" -> {
				mc.options.languageCode = arg(a, 1);
				mc.getLanguageManager().onResourceManagerReload(mc.getResourceManager());
			}
			case "reload" -> reload();
			case "as" -> {
				String name = arg(a, 1);
				String[] rest = Arrays.copyOfRange(a, 2, a.length);
				if (rest.length == 0) throw new BadCommand("as <name> <command>");
				ServerPlayer other = others.computeIfAbsent(name, n -> {
					ServerPlayer p = new ServerPlayer(level, n);
					p.setPos(player.getX() + 1, player.getY(), player.getZ());
					server.getPlayerList().players.add(p);
					level.addFreshEntity(p);
					return p;
				});
				if (rest[0].equals("logout")) { // the other player leaves the game: off its seat and out of the world
					other.stopRiding();
					server.getPlayerList().players.remove(other);
					level.entities().remove(other);
					return;
				}
				if (!server.getPlayerList().players.contains(other)) { // back after a logout
					server.getPlayerList().players.add(other);
					level.addFreshEntity(other);
				}
				actor = other;
				try {
					if (!world(rest, false)) throw new BadCommand("not a world command: " + rest[0]);
				} finally {
					actor = null;
				}
			}
			default -> {
				if (!world(a, true)) throw new BadCommand("unknown command: " + String.join(" ", a));
			}
		}
	}

	/** A command acting on the world as {@link #actor}; with the client, as the local player through the client. */
	private static boolean world(String[] a, boolean client) {
		ServerPlayer p = actor != null ? actor : player;
		switch (a[0]) {
			case "give" -> {
				Item item = item(arg(a, 1));
				p.getInventory().placeItemBackInInventory(new ItemStack(item, a.length > 2 ? integer(a[2]) : 1));
			}
			case "place" -> place(p, a);
			case "use", "aim" -> {
				BlockHitResult hit = hit(a);
				if (client) {
					mc.hitResult = hit;
					if (a[0].equals("aim")) lookAt(hit.getLocation());
					if (a[0].equals("use")) mc.startUseItem();
				} else if (a[0].equals("use")) {
					useOn(level, p, hit);
				}
			}
			case "attack" -> {
				if (client) {
					if (a.length > 1) mc.hitResult = hit(a);
					mc.startAttack();
				}
			}
			case "break" -> {
				BlockPos pos = pos(a, 1);
				BlockState state = level.getBlockState(pos);
				if (state.is(Blocks.AIR)) throw new BadCommand("nothing to break at " + pos);
				state.getBlock().playerWillDestroy(level, pos, state, p);
				level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
				if (!p.preventsBlockDrops()) drops(pos, state);
			}
			case "sneak" -> {
				boolean on = switch (arg(a, 1)) {
					case "on" -> true;
					case "off" -> false;
					default -> throw new BadCommand("sneak on|off");
				};
				p.setShiftKeyDown(on);
				if (client) {
					localPlayer.setShiftKeyDown(on);
					InputConstants.Key shift = InputConstants.Key.of(GLFW.GLFW_KEY_LEFT_SHIFT);
					KeyMapping.set(shift, on);
					if (on) KeyMapping.click(shift);
				}
			}
			case "move" -> {
				double x = number(arg(a, 1));
				double y = number(arg(a, 2));
				double z = number(arg(a, 3));
				if (p.getVehicle() != null) p.stopRiding();
				p.setPos(x, y, z);
				if (client) {
					if (localPlayer.getVehicle() != null) localPlayer.stopRiding();
					localPlayer.setPos(x, y, z);
				}
			}
			default -> {
				return false;
			}
		}
		return true;
	}

	// ---- the world commands

	/** The player places the block item, looking that way; the item is used up if the player holds some. */
	private static void place(ServerPlayer p, String[] a) {
		if (!(item(arg(a, 1)) instanceof BlockItem item)) throw new BadCommand("not a block item: " + a[1]);
		BlockPos pos = pos(a, 2);
		Direction facing = direction(arg(a, 5));
		p.setYRot(facing.toYRot());
		if (p == player) localPlayer.setYRot(facing.toYRot());
		if (!level.getBlockState(pos).canBeReplaced()) throw new BadCommand("the cell " + pos + " is taken");
		ItemStack stack = new ItemStack(item);
		BlockState state = item.getBlock().getStateForPlacement(new BlockPlaceContext(level, p, pos, facing, stack));
		if (state == null) return;
		level.setBlock(pos, state, Block.UPDATE_ALL);
		item.getBlock().setPlacedBy(level, pos, state, p, stack);
		// Shrinks the first matching stack in any slot, not the held one, and places even when
		// there is none; the game places only from the stack in hand and uses it up unless the
		// player is in creative mode.
		Inventory inv = p.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (inv.getItem(i).is(item)) {
				inv.getItem(i).shrink(1);
				break;
			}
		}
	}

	/** The local player turns to look from its eye at the point; as the game's turn, a vehicle then limits it. */
	private static void lookAt(Vec3 at) {
		Vec3 d = at.subtract(localPlayer.getEyePosition());
		localPlayer.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
		localPlayer.setXRot((float) Math.toDegrees(Math.atan2(-d.y, Math.sqrt(d.x * d.x + d.z * d.z))));
		if (localPlayer.getVehicle() != null) localPlayer.getVehicle().onPassengerTurned(localPlayer);
	}

	/** The game's right click on the crosshair's block: the client's use first, then the server's for the player. */
	private static void use() {
		// Only the main hand is tried; the game's right click goes on to the off hand when the
		// main hand's use does nothing.
		if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != BlockHitResult.Type.BLOCK) return;
		useOn(clientLevel, localPlayer, hit);
		useOn(level, player, hit);
	}

	/** Item on the block, then (when the block asks for it) the empty hand; a sneaking player with an item skips both. */
	private static void useOn(Level in, Player p, BlockHitResult hit) {
		BlockState state = in.getBlockState(hit.getBlockPos());
		ItemStack stack = p.getMainHandItem();
		// Only the main hand counts here, and the held item's own use is never tried afterwards;
		// the game skips the block when either hand holds something while sneaking, and falls back
		// to the item's use when the block does not consume the click.
		if (p.isShiftKeyDown() && !stack.isEmpty()) return;
		InteractionResult r = state.useItemOn(stack, in, p, InteractionHand.MAIN_HAND, hit);
		if (r == InteractionResult.TRY_WITH_EMPTY_HAND) state.useWithoutItem(in, p, hit);
	}

	/** The drops of a block a player broke: its loot table, if it has one ([drop] item xN). */
	private static void drops(BlockPos pos, BlockState state) {
		Block block = state.getBlock();
		if (!block.hasLootTable()) return;
		Identifier id = block.getId();
		InputStream file = Game.class.getClassLoader().getResourceAsStream("data/" + id.getNamespace() + "/loot_table/blocks/" + id.getPath() + ".json");
		if (file == null) return;
		JsonObject table;
		try (InputStream f = file) {
			table = JsonParser.parseReader(new InputStreamReader(f, StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		if (!table.has("pools")) return;
		for (JsonElement poolElement : table.getAsJsonArray("pools")) {
			JsonObject pool = poolElement.getAsJsonObject();
			if (!conditions(pool, state)) continue;
			// Rolls are read as a plain number and printed as the count; the game's loot tables
			// also accept number providers for rolls, take entry kinds besides minecraft:item, and
			// apply each entry's functions, such as set_count, none of which happens here.
			int rolls = pool.has("rolls") ? pool.get("rolls").getAsInt() : 1;
			for (JsonElement entryElement : pool.getAsJsonArray("entries")) {
				JsonObject entry = entryElement.getAsJsonObject();
				if (entry.get("type").getAsString().equals("minecraft:item") && conditions(entry, state)) {
					Out.line("drop", Identifier.parse(entry.get("name").getAsString()) + " x" + rolls);
				}
			}
		}
	}

	/** Only block_state_property is checked (the other conditions the mod uses always hold when a player breaks). */
	private static boolean conditions(JsonObject o, BlockState state) {
		if (!o.has("conditions")) return true;
		String s = state.toString();
		Set<String> have = s.endsWith("]") ? Set.of(s.substring(s.indexOf('[') + 1, s.length() - 1).split(",")) : Set.of();
		for (JsonElement c : o.getAsJsonArray("conditions")) {
			JsonObject cond = c.getAsJsonObject();
			if (!cond.get("condition").getAsString().equals("minecraft:block_state_property") || !cond.has("properties")) continue;
			for (Map.Entry<String, JsonElement> want : cond.getAsJsonObject("properties").entrySet()) {
				if (!have.contains(want.getKey() + "=" + want.getValue().getAsString())) return false;
			}
		}
		return true;
	}

	// ---- the client's keyboard and screen

	/** A key press as the game's keyboard handler routes it: to the open screen, else to the key mappings. */
	private static void key(String name) {
		int code = keyCode(name);
		Screen s = mc.gui.screen();
		if (s != null) {
			s.keyPressed(new KeyEvent(code, 0, 0));
			return;
		}
		InputConstants.Key key = InputConstants.Key.of(code);
		KeyMapping.set(key, true);
		KeyMapping.click(key);
		held.add(key);
	}

	private static int keyCode(String name) {
		if (name.length() == 1 && Character.isLetterOrDigit(name.charAt(0))) return Character.toUpperCase(name.charAt(0));
		if (name.matches("f([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
		return switch (name) {
			case "esc", "escape" -> GLFW.GLFW_KEY_ESCAPE;
			case "enter" -> GLFW.GLFW_KEY_ENTER;
			case "tab" -> GLFW.GLFW_KEY_TAB;
			case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
			case "space" -> GLFW.GLFW_KEY_SPACE;
			case "left" -> GLFW.GLFW_KEY_LEFT;
			case "right" -> GLFW.GLFW_KEY_RIGHT;
			case "up" -> GLFW.GLFW_KEY_UP;
			case "down" -> GLFW.GLFW_KEY_DOWN;
			case "left_shift" -> GLFW.GLFW_KEY_LEFT_SHIFT;
			case "right_shift" -> GLFW.GLFW_KEY_RIGHT_SHIFT;
			case "left_control" -> GLFW.GLFW_KEY_LEFT_CONTROL;
			case "left_alt" -> GLFW.GLFW_KEY_LEFT_ALT;
			default -> throw new BadCommand("unknown key: " + name);
		};
	}

	private static Screen screen() {
		Screen s = mc.gui.screen();
		if (s == null) throw new BadCommand("no screen is open");
		return s;
	}

	/** What the player sees now: the screen and its buttons, the text drawn in the last frame, inventory, seat. */
	private static void look() {
		Screen s = mc.gui.screen();
		Out.line("screen", s == null ? "none" : s.getTitle().getString());
		if (s != null) {
			for (Button b : s.buttons()) {
				if (b.visible) Out.line("button", b.getMessage().getString() + " " + b.getX() + "," + b.getY() + " " + b.getWidth() + "x"
						+ b.getHeight() + " " + (b.active ? "active" : "inactive"));
			}
		}
		for (String t : Out.drawn) Out.line("text", t);
		ServerPlayer p = actor != null ? actor : player;
		List<String> items = new ArrayList<>();
		for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
			ItemStack st = p.getInventory().getItem(i);
			if (!st.isEmpty()) items.add(st.getItem().getId() + " x" + st.getCount());
		}
		Out.line("inventory", items.isEmpty() ? "empty" : String.join(", ", items));
		Entity v = localPlayer.getVehicle();
		if (v != null) {
			Out.line("seated", BuiltInRegistries.ENTITY_TYPE.getKey(v.getType()) + " at " + v.blockPosition().getX() + " " + v.blockPosition().getY() + " " + v.blockPosition().getZ() + ", facing "
					+ Direction.fromYRot(v.getYRot()).getName() + ", looking " + Math.round(localPlayer.getYRot()));
			Vec3 c = camera.position();
			Out.line("camera", String.format(Locale.ROOT, "%.2f %.2f %.2f", c.x, c.y, c.z));
		} else {
			Out.line("standing", String.format(Locale.ROOT, "%.2f %.2f %.2f", localPlayer.getX(), localPlayer.getY(), localPlayer.getZ()));
		}
		for (String m : Out.models) Out.line("model", m);
	}

	// ---- the tick and the frame

	/** One game tick: the server, what the server hands the client, then the client. */
	private static void tick() {
		// the client's input (sneaking follows the sneak key) and turning reach the server first (its movement packet)
		localPlayer.setShiftKeyDown(mc.options.keyShift.isDown());
		player.setShiftKeyDown(localPlayer.isShiftKeyDown());
		player.setYRot(localPlayer.getYRot());
		player.setXRot(localPlayer.getXRot());
		if (player.getVehicle() != null) player.getVehicle().onPassengerTurned(player);
		while (!Wire.toServer.isEmpty()) {
			Wire.Delivery d = Wire.toServer.poll();
			ServerPlayer from = server.getPlayerList().getPlayer(d.player());
			if (from != null) ServerPlayNetworking.deliver(from, (CustomPacketPayload) d.payload());
		}
		server.runQueued();
		// the game's ride tick: a sneaking passenger gets off
		for (ServerPlayer p : server.getPlayerList().players) {
			if (p.isShiftKeyDown() && p.getVehicle() != null) p.stopRiding();
		}
		level.tick();

		handOver();

		ClientTickEvents.START_CLIENT_TICK.listeners().forEach(l -> l.onStartTick(mc));
		mc.runTasks();
		if (mc.gui.screen() != null) mc.gui.screen().tick();
		clientLevel.tick();
		ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(mc));
		for (InputConstants.Key k : held) KeyMapping.set(k, false);
		held.clear();
	}

	/** Block changes, block-entity updates, entities and riding, payloads: from the server to the client. */
	private static void handOver() {
		Set<BlockPos> updates = new LinkedHashSet<>();
		for (BlockPos pos : List.copyOf(level.changedBlocks)) {
			clientLevel.setBlock(pos, level.getBlockState(pos), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
			if (level.getBlockEntity(pos) != null) updates.add(pos);
		}
		level.changedBlocks.clear();
		clientLevel.changedBlocks.clear();
		updates.addAll(level.updatedEntities);
		level.updatedEntities.clear();
		for (BlockPos pos : updates) {
			BlockEntity be = level.getBlockEntity(pos);
			BlockEntity clientBe = clientLevel.getBlockEntity(pos);
			if (be == null || clientBe == null || !(be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet)) continue;
			clientBe.loadWithComponents(packet.getTag().input());
		}

		Map<UUID, Entity> copies = new LinkedHashMap<>();
		for (Entity e : clientLevel.entities()) copies.put(e.getUUID(), e);
		Set<UUID> alive = new HashSet<>();
		for (Entity e : level.entities()) {
			if (e.isRemoved() || e instanceof ServerPlayer && e != player) continue;
			alive.add(e.getUUID());
			Entity c = copies.get(e.getUUID());
			if (c == null) {
				c = e.getType().create(clientLevel);
				c.setUUID(e.getUUID());
				clientLevel.addFreshEntity(c);
				copies.put(e.getUUID(), c);
			}
			c.setPos(e.getX(), e.getY(), e.getZ());
			if (c != localPlayer) {
				c.setYRot(e.getYRot());
				c.setXRot(e.getXRot());
			}
		}
		for (Entity e : level.entities()) {
			Entity c = copies.get(e.getUUID());
			if (c == null || !alive.contains(e.getUUID())) continue;
			Entity vehicle = e.getVehicle() == null ? null : copies.get(e.getVehicle().getUUID());
			if (vehicle != c.getVehicle()) {
				if (vehicle == null) {
					c.stopRiding();
					c.setPos(e.getX(), e.getY(), e.getZ());
				} else {
					c.startRiding(vehicle, true, true);
				}
			}
		}
		for (Entity c : List.copyOf(clientLevel.entities())) {
			if (!alive.contains(c.getUUID())) c.discard();
		}

		while (!Wire.toClient.isEmpty()) {
			Wire.Delivery d = Wire.toClient.poll();
			if (d.player().equals(localPlayer.getUUID())) {
				ClientPlayNetworking.deliver((CustomPacketPayload) d.payload());
			}
		}
	}

	/** One frame: the HUD layers, the open screen, the renderers of the block entities near the camera. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void frame() {
		Out.drawn.clear();
		Out.models.clear();
		camera.alignWithEntity(0);
		GuiGraphicsExtractor g = new GuiGraphicsExtractor();
		for (HudElement e : HudElementRegistry.ELEMENTS.values()) e.extractRenderState(g, DeltaTracker.ZERO);
		Screen s = mc.gui.screen();
		if (s != null) {
			s.extractBackground(g, mouseX, mouseY, 0);
			s.extractRenderState(g, mouseX, mouseY, 0);
		}
		CameraRenderState cameraState = new CameraRenderState();
		cameraState.pos = camera.position();
		SubmitNodeRecorder recorder = new SubmitNodeRecorder();
		for (BlockEntity be : List.copyOf(clientLevel.blockEntities())) {
			BlockEntityRendererProvider provider = BlockEntityRenderers.PROVIDERS.get(be.getType());
			// Every renderer is cut off at 32 blocks from the camera; the game asks each block
			// entity renderer for its own view distance, 64 by default.
			if (provider == null || Vec3.atCenterOf(be.getBlockPos()).distanceTo(camera.position()) > 32) continue;
			BlockEntityRenderer renderer = renderers.computeIfAbsent(be.getType(), t -> provider.create(new BlockEntityRendererProvider.Context(mc.font)));
			BlockEntityRenderState state = renderer.createRenderState();
			renderer.extractRenderState(be, state, 0, camera.position(), null);
			renderer.submit(state, new PoseStack(), recorder, cameraState);
		}
	}

	/** Saves every block entity as the game saves the world, then loads the world again (players stay, seats go). */
	private static void reload() {
		Map<BlockPos, CompoundTag> saved = new LinkedHashMap<>();
		for (BlockEntity be : level.blockEntities()) {
			CompoundTag tag = new CompoundTag();
			be.saveWithFullMetadata(tag.output());
			saved.put(be.getBlockPos(), tag);
		}
		for (Level l : List.of(level, clientLevel)) {
			for (Entity e : List.copyOf(l.entities())) {
				if (!(e instanceof Player)) e.discard();
			}
			l.entities().removeIf(Entity::isRemoved);
			for (BlockEntity be : List.copyOf(l.blockEntities())) {
				BlockEntity fresh = be.getType().create(be.getBlockPos(), l.getBlockState(be.getBlockPos()));
				l.setBlockEntity(fresh);
				CompoundTag tag = l == level ? saved.get(be.getBlockPos()) : level.getBlockEntity(be.getBlockPos()).getUpdateTag(level.registryAccess());
				fresh.loadWithComponents(tag.input());
			}
		}
		mc.gui.setScreen(null);
	}

	// ---- arguments

	private static String arg(String[] a, int i) {
		if (i >= a.length) throw new BadCommand("missing argument " + i + " of " + a[0]);
		return a[i];
	}

	private static int integer(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			throw new BadCommand("not a whole number: " + s);
		}
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new BadCommand("not a number: " + s);
		}
	}

	private static BlockPos pos(String[] a, int i) {
		return new BlockPos(integer(arg(a, i)), integer(arg(a, i + 1)), integer(arg(a, i + 2)));
	}

	/** The block of `x y z`, hit at `hx hy hz` (default: the centre of its top face); the face is the one the point lies on. */
	private static BlockHitResult hit(String[] a) {
		BlockPos pos = pos(a, 1);
		if (a.length < 7) return new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
		Vec3 at = new Vec3(number(a[4]), number(a[5]), number(a[6]));
		Direction side = Direction.UP;
		if (at.y == pos.getY()) side = Direction.DOWN;
		else if (at.x == pos.getX()) side = Direction.WEST;
		else if (at.x == pos.getX() + 1) side = Direction.EAST;
		else if (at.z == pos.getZ()) side = Direction.NORTH;
		else if (at.z == pos.getZ() + 1) side = Direction.SOUTH;
		return new BlockHitResult(at, side, pos, false);
	}

	private static Direction direction(String name) {
		for (Direction d : Direction.Plane.HORIZONTAL) {
			if (d.getName().equals(name)) return d;
		}
		throw new BadCommand("not a direction (north|east|south|west): " + name);
	}

	/** An item by id; without a namespace, minecraft: then jalsatro:. */
	private static Item item(String id) {
		Item item = BuiltInRegistries.ITEM.get(Identifier.parse(id));
		// A bare id falls back to the jalsatro namespace; the game reads an id without a namespace
		// as minecraft: only.
		if ((item == null || item == Items.AIR) && !id.contains(":")) item = BuiltInRegistries.ITEM.get(Identifier.fromNamespaceAndPath("jalsatro", id));
		if (item == null || item == Items.AIR) throw new BadCommand("unknown item: " + id);
		return item;
	}
}
