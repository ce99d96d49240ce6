// Stand-in for the game's Minecraft (net.minecraft.client): the client singleton with its player, level, screens and managers.
package net.minecraft.client;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.VanillaPackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

public class Minecraft {
	private static Minecraft instance;

	public @Nullable LocalPlayer player;
	public @Nullable ClientLevel level;
	public final Options options = new Options();
	public final Gui gui = new Gui(this);
	public final Font font = new Font();
	public @Nullable HitResult hitResult;
	private final VanillaPackResources vanillaPack = new VanillaPackResources();
	private final ResourceManager resourceManager = id -> {
		var supplier = vanillaPack.getResource(PackType.CLIENT_RESOURCES, id);
		return supplier == null ? Optional.empty() : Optional.of(new Resource(id.getNamespace().equals("minecraft") ? "vanilla" : id.getNamespace(), supplier));
	};
	private final TextureManager textureManager = new TextureManager();
	private final LanguageManager languageManager = new LanguageManager(this);
	private final SoundManager soundManager = new SoundManager();
	private final Deque<Runnable> tasks = new ArrayDeque<>();

	/** Stand-in: the launcher builds the client once; this becomes the instance. */
	public Minecraft() {
		instance = this;
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public VanillaPackResources getVanillaPackResources() {
		return vanillaPack;
	}

	public TextureManager getTextureManager() {
		return textureManager;
	}

	public LanguageManager getLanguageManager() {
		return languageManager;
	}

	public SoundManager getSoundManager() {
		return soundManager;
	}

	/** Queued; runs at the next {@link #runTasks()}. */
	public void execute(Runnable task) {
		tasks.add(task);
	}

	/** Stand-in: runs the queued tasks (the launcher calls this at the start of each client tick). */
	public void runTasks() {
		for (int n = tasks.size(); n > 0; n--) tasks.poll().run();
	}

	/** The game's attack entry point (left click). */
	public boolean startAttack() {
		host.Hooks.attack.run();
		return true;
	}

	/** The game's use entry point (right click). */
	public void startUseItem() {
		host.Hooks.use.run();
	}
}
