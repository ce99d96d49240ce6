// Stand-in for the game's EnumProperty (net.minecraft.world.level.block.state.properties): an enum-valued property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public final class EnumProperty<T extends Enum<T>> extends Property<T> {
	private EnumProperty(String name, List<T> values) {
		super(name, values);
	}

	@SafeVarargs
	public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type, T... values) {
		return new EnumProperty<>(name, List.of(values));
	}

	/**
	 * This stub lowercases name(); the game uses getSerializedName().
	 */
	@Override
	public String getName(T value) {
		return value.name().toLowerCase(Locale.ROOT);
	}
}
