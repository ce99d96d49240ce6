// Stand-in for the game's LanguageManager (net.minecraft.client.resources.language): reloads the game language.
package net.minecraft.client.resources.language;

import net.minecraft.client.Minecraft;
import net.minecraft.locale.Language;
import net.minecraft.server.packs.resources.ResourceManager;

public class LanguageManager {
	private final Minecraft minecraft;

	public LanguageManager(Minecraft minecraft) {
		this.minecraft = minecraft;
	}

	public void onResourceManagerReload(ResourceManager resources) {
		// The resource manager is ignored; the game loads languages through it.
		Language.inject(ClientLanguage.loadFrom(minecraft.options.languageCode));
	}
}
