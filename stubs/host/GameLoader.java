// Stand-in for Fabric Loader's class loader (Knot): loads the game stand-in and the mod through the mixin transformer.
package host;

import java.io.IOException;
import java.io.InputStream;

/** Loads net.minecraft, com.mojang, net.fabricmc, dev.jalsatro and host (not the boot classes) itself, each class
 *  through the mixin transformer; every other class (JDK, libraries) comes from the parent. */
final class GameLoader extends ClassLoader {
	GameLoader(ClassLoader parent) {
		super("game", parent);
	}

	static boolean isGame(String name) {
		if (name.startsWith("host.")) return !(name.startsWith("host.Launcher") || name.startsWith("host.GameLoader") || name.startsWith("host.MixinHost"));
		return name.startsWith("net.minecraft.") || name.startsWith("com.mojang.") || name.startsWith("net.fabricmc.")
				|| name.startsWith("dev.jalsatro.");
	}

	/** The class file as it is on the class path, or null. */
	static byte[] bytes(ClassLoader from, String name) throws IOException {
		try (InputStream in = from.getResourceAsStream(name.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		}
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!isGame(name)) return super.loadClass(name, resolve);
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				byte[] b;
				try {
					b = bytes(getParent(), name);
				} catch (IOException e) {
					throw new ClassNotFoundException(name, e);
				}
				if (b == null) throw new ClassNotFoundException(name);
				b = MixinHost.transformer.transformClassBytes(name, name, b);
				c = defineClass(name, b, 0, b.length);
			}
			if (resolve) resolveClass(c);
			return c;
		}
	}

	boolean isLoaded(String name) {
		return findLoadedClass(name) != null;
	}
}
