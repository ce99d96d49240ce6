package dev.jalsatro;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** Mod sesleri (poker masası çip/kart/karıştırma). */
public final class JalsatroSounds {
    private JalsatroSounds() {}

    public static final SoundEvent CHIP = register("poker.chip");
    public static final SoundEvent CHIP_SOFT = register("poker.chip_soft");
    public static final SoundEvent CARD = register("poker.card");
    public static final SoundEvent SHUFFLE = register("poker.shuffle");

    /**
     * The name is put under the mod namespace, e.g. "poker.chip" becomes jalsatro:poker.chip. A
     * variable-range event's audible distance follows its volume.
     */
    private static SoundEvent register(String name) {
        Identifier id = Identifier.fromNamespaceAndPath(Jalsatro.MOD_ID, name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id,
                SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Left empty on purpose: calling it loads the class, which registers the sounds above.
     */
    public static void init() {
    }
}
