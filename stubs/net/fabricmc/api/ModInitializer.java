// Stand-in for Fabric Loader's ModInitializer (net.fabricmc.api): the mod's main entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
	void onInitialize();
}
