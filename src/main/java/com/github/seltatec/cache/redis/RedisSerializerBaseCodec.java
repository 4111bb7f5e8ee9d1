/*
 * Adapts a Spring RedisSerializer into a Redisson codec. The decoder copies the Netty buffer into
 * a byte array for deserialize, and the encoder writes the serialize output into a newly allocated
 * buffer.
 */
package com.github.seltatec.cache.redis;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import org.redisson.client.codec.BaseCodec;
import org.redisson.client.protocol.Decoder;
import org.redisson.client.protocol.Encoder;
import org.springframework.data.redis.serializer.RedisSerializer;

public class RedisSerializerBaseCodec extends BaseCodec {
    private final Encoder encoder;
    private final Decoder<Object> decoder;

    /**
     * Shares the encoder and decoder instances of the given codec instead of creating new ones.
     */
    public RedisSerializerBaseCodec(ClassLoader classLoader, RedisSerializerBaseCodec redisSerializerBaseCodec) {
        this.encoder = redisSerializerBaseCodec.getValueEncoder();
        this.decoder = redisSerializerBaseCodec.getValueDecoder();
    }

    public RedisSerializerBaseCodec(RedisSerializer redisSerializer) {
        this.decoder = (buf, state) -> {
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return redisSerializer.deserialize(bytes);
        };
        this.encoder = in -> {
            // The buffer comes from Netty's default allocator and is handed to Redisson holding
            // the serialized bytes.
            ByteBuf out = ByteBufAllocator.DEFAULT.buffer();
            out.writeBytes(redisSerializer.serialize(in));
            return out;
        };
    }

    public Decoder<Object> getValueDecoder() {
        return decoder;
    }

    public Encoder getValueEncoder() {
        return encoder;
    }
}
