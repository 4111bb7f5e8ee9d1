/*
 * Reads LocalDateTime from the text yyyy-MM-dd HH:mm:ss that LocalDateTimeSerializer writes.
 */
package com.github.seltatec.cache.redis;

public class LocalDateTimeDeserializer extends com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer {
    public LocalDateTimeDeserializer() {
        super(LocalDateTimeSerializer.FORMATTER);
    }
}
