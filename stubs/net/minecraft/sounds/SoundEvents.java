// Stand-in for the game's SoundEvents (net.minecraft.sounds): the vanilla sounds the mod plays, by their ids.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/**
 * These events are not put in BuiltInRegistries.SOUND_EVENT, and the three holders below are
 * direct; the game registers every vanilla sound, and its holders are registry references.
 */
public class SoundEvents {
	public static final SoundEvent AMETHYST_BLOCK_CHIME = of("block.amethyst_block.chime");
	public static final SoundEvent BAMBOO_WOOD_HIT = of("block.bamboo_wood.hit");
	public static final SoundEvent BONE_BLOCK_HIT = of("block.bone_block.hit");
	public static final SoundEvent CHERRY_WOOD_BREAK = of("block.cherry_wood.break");
	public static final SoundEvent CHERRY_WOOD_HIT = of("block.cherry_wood.hit");
	public static final SoundEvent CHERRY_WOOD_PLACE = of("block.cherry_wood.place");
	public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
	public static final SoundEvent PLAYER_LEVELUP = of("entity.player.levelup");
	public static final SoundEvent STONE_BUTTON_CLICK_ON = of("block.stone_button.click_on");
	public static final SoundEvent VILLAGER_AMBIENT = of("entity.villager.ambient");
	public static final SoundEvent VILLAGER_CELEBRATE = of("entity.villager.celebrate");
	public static final SoundEvent VILLAGER_NO = of("entity.villager.no");
	public static final SoundEvent VILLAGER_TRADE = of("entity.villager.trade");
	public static final SoundEvent VILLAGER_YES = of("entity.villager.yes");
	public static final SoundEvent WOODEN_BUTTON_CLICK_ON = of("block.wooden_button.click_on");
	public static final Holder<SoundEvent> NOTE_BLOCK_PLING = Holder.direct(of("block.note_block.pling"));
	public static final Holder<SoundEvent> NOTE_BLOCK_CHIME = Holder.direct(of("block.note_block.chime"));
	public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(of("ui.button.click"));

	private static SoundEvent of(String path) {
		return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
	}
}
