// Stand-in for the game's CompoundTag (net.minecraft.nbt): a map of named values, with ValueOutput/ValueInput views.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** output()/input() are the ValueOutput/ValueInput over this tag (the game's TagValueOutput/TagValueInput). */
public final class CompoundTag {
	/** Integer, Long, String or int[] (arrays are copied in and out). */
	private final Map<String, Object> values = new LinkedHashMap<>();

	/** Stand-in: writes go into this tag. */
	public ValueOutput output() {
		return new ValueOutput() {
			@Override
			public void putInt(String key, int value) {
				values.put(key, value);
			}

			@Override
			public void putLong(String key, long value) {
				values.put(key, value);
			}

			@Override
			public void putString(String key, String value) {
				values.put(key, value);
			}

			@Override
			public void putIntArray(String key, int[] value) {
				values.put(key, value.clone());
			}
		};
	}

	/** Stand-in: reads come from this tag; a missing key or one of another type gives the default. */
	public ValueInput input() {
		return new ValueInput() {
			@Override
			public int getIntOr(String key, int defaultValue) {
				return values.get(key) instanceof Integer i ? i : defaultValue;
			}

			@Override
			public long getLongOr(String key, long defaultValue) {
				return values.get(key) instanceof Long l ? l : defaultValue;
			}

			@Override
			public String getStringOr(String key, String defaultValue) {
				return values.get(key) instanceof String s ? s : defaultValue;
			}

			@Override
			public Optional<int[]> getIntArray(String key) {
				return values.get(key) instanceof int[] a ? Optional.of(a.clone()) : Optional.empty();
			}
		};
	}

	public CompoundTag copy() {
		CompoundTag t = new CompoundTag();
		values.forEach((k, v) -> t.values.put(k, v instanceof int[] a ? a.clone() : v));
		return t;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		values.forEach((k, v) -> {
			if (sb.length() > 1) sb.append(',');
			sb.append(k).append(':');
			if (v instanceof int[] a) sb.append(java.util.Arrays.toString(a));
			else if (v instanceof String s) sb.append('"').append(s).append('"');
			else if (v instanceof Long l) sb.append(l).append('L');
			else sb.append(v);
		});
		return sb.append('}').toString();
	}
}
