// Stand-in for Fabric Loader's launch: bootstraps sponge-mixin, reads fabric.mod.json, calls the entrypoints, starts the game.
package host;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

/** The main class. Only bootstraps: the game ({@link Game}) and the mod run in a {@link GameLoader}. */
public final class Launcher {
	private Launcher() {
	}

	public static void main(String[] args) throws Throwable {
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
		if (System.getProperty("org.slf4j.simpleLogger.logFile") == null) System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
		ClassLoader app = Launcher.class.getClassLoader();
		GameLoader game = new GameLoader(app);
		MixinHost.game = game;
		MixinBootstrap.init();
		JsonObject mod;
		try (Reader in = new InputStreamReader(app.getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
			mod = JsonParser.parseReader(in).getAsJsonObject();
		}
		// Only the "config" of an object entry is read and its "environment" is ignored, so every
		// listed config is added, whereas Fabric Loader adds only the configs whose environment
		// matches the running side.
		for (JsonElement m : mod.getAsJsonArray("mixins")) {
			Mixins.addConfiguration(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
		}
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		Thread.currentThread().setContextClassLoader(game);

		JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
		Class<?> host = Class.forName("host.Game", true, game);
		try {
			entrypoints(game, entrypoints, "main", "net.fabricmc.api.ModInitializer", "onInitialize");
			host.getMethod("startClient").invoke(null);
			entrypoints(game, entrypoints, "client", "net.fabricmc.api.ClientModInitializer", "onInitializeClient");
			host.getMethod("run").invoke(null);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/** Creates each entrypoint class of this kind and calls its init method. */
	private static void entrypoints(ClassLoader game, JsonObject entrypoints, String kind, String type, String init) throws Exception {
		if (entrypoints == null || !entrypoints.has(kind)) return;
		Method m = Class.forName(type, false, game).getMethod(init);
		for (JsonElement e : entrypoints.getAsJsonArray(kind)) {
			String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
			// Only the class's no-argument constructor is used and any "adapter" is ignored;
			// Fabric's default adapter also accepts Class::field and Class::method references.
			m.invoke(Class.forName(name, true, game).getDeclaredConstructor().newInstance());
		}
	}
}
