// Stand-in for DataFixerUpper's MapCodec (com.mojang.serialization): an opaque codec token.
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
