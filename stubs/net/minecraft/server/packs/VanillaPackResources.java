// Stand-in for the game's VanillaPackResources (net.minecraft.server.packs): files served from the classpath.
package net.minecraft.server.packs;

import java.io.InputStream;
import java.net.URL;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jspecify.annotations.Nullable;

public class VanillaPackResources {
	/** The file <directory>/<namespace>/<path> on the classpath; null when there is none. */
	public @Nullable IoSupplier<InputStream> getResource(PackType type, Identifier id) {
		URL url = VanillaPackResources.class.getClassLoader().getResource(type.getDirectory() + "/" + id.getNamespace() + "/" + id.getPath());
		return url == null ? null : url::openStream;
	}
}
