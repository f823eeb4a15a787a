// Stand-in for DataFixerUpper's MapCodec: a codec of an object's fields.
package com.mojang.serialization;

public interface MapCodec<A> {
    Codec<A> codec();
}
