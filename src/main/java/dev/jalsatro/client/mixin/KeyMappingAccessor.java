package dev.jalsatro.client.mixin;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the capture keyboard act as extra presses on our bindings. */
@Mixin(KeyMapping.class)
public interface KeyMappingAccessor {

    /**
     * clickCount is the press queue that consumeClick() drains; raising it queues presses.
     */
    @Accessor("clickCount")
    int jalsatro$getClickCount();

    @Accessor("clickCount")
    void jalsatro$setClickCount(int count);
}
