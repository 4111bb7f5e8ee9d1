/*
 * Builds a single-server Redisson client from Spring Boot's Redis settings and a separate pool
 * settings object, and encodes values as JSON through Jackson with its own LocalDateTime handling.
 * The connection factory bean wraps whichever RedissonClient bean exists, so Spring Data Redis
 * runs over that client. The client bean is created only when none is already defined.
 */
package com.github.seltatec.cache.redis;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.seltatec.cache.properties.RedissonProperties;
import com.github.seltatec.springtool.StringUtil;

import java.time.LocalDateTime;
import java.util.Optional;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.codec.JsonJacksonCodec;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Redisson的配置连接.
 *
 */
@Configuration
@ConditionalOnClass({RedissonClient.class, RedissonConnectionFactory.class})
public class RedissonConfiguration {

    private final RedisProperties properties;
    private final RedissonProperties redissonProperties;


    RedissonConfiguration(RedisProperties properties, RedissonProperties redissonProperties) {
        this.properties = properties;
        this.redissonProperties = redissonProperties;
    }

    // Spring calls Redisson's shutdown when the context closes, which releases the client's
    // connections.
    @Bean(destroyMethod = "shutdown")
    @ConditionalOnMissingBean(RedissonClient.class)
    public RedissonClient redissonClientResources() {
        Config config = new Config();
        SingleServerConfig singleServerConfig = config.useSingleServer();
        // Duration is turned into whole milliseconds, for example 2 seconds becomes 2000; a
        // missing, zero or negative timeout keeps Redisson's default.
        Optional.ofNullable(properties.getTimeout()).map(v -> v.toMillis())
                .filter(v -> v > 0).ifPresent(v -> singleServerConfig.setTimeout(v.intValue()));
        // Each pool value below is applied only when it is non-null and positive; otherwise
        // Redisson's own default stays.
        if(redissonProperties.getPool() !=null){
            Optional.ofNullable(redissonProperties.getPool().getMaxIdle()).filter(v->v>0)
                    .ifPresent(v->singleServerConfig.setConnectionMinimumIdleSize(v));
            Optional.ofNullable(redissonProperties.getPool().getMaxActive()).filter(v->v>0)
                    .ifPresent(v->singleServerConfig.setConnectionPoolSize(v));
            // The wait Duration is applied as an idle connection timeout in milliseconds, narrowed
            // to int.
            Optional.ofNullable(redissonProperties.getPool().getMaxWait()).map(v->v.toMillis())
                    .filter(v->v>0)
                    .ifPresent(v->singleServerConfig.setIdleConnectionTimeout(v.intValue()));
        }
        //设置地址
        singleServerConfig.setAddress("redis://" + properties.getHost() + ":" + properties.getPort());
        //设置密码
        if (StringUtil.isNotBlank(properties.getPassword())) {
            // A blank password is skipped, so the client connects without authentication.
            singleServerConfig.setPassword(properties.getPassword());
        }
        //设置数据库
        singleServerConfig.setDatabase(properties.getDatabase());
        //json的编码方式
        ObjectMapper mapper = new ObjectMapper();
        JavaTimeModule timeModule = new JavaTimeModule();
        // These registrations replace JavaTimeModule's default LocalDateTime serializer and
        // deserializer, so cached date-times are written and read in one shared format.
        timeModule.addSerializer(LocalDateTime.class, new LocalDateTimeSerializer());
        timeModule.addDeserializer(LocalDateTime.class, new LocalDateTimeDeserializer());
        mapper.registerModule(timeModule);
        JsonJacksonCodec jsonJacksonCodec = new JsonJacksonCodec(mapper);
        // Every Redisson object built from this config uses this JSON codec unless it is given its
        // own.
        config.setCodec(jsonJacksonCodec);
        return Redisson.create(config);
    }


    @Bean
    @ConditionalOnBean(RedissonClient.class)
    public RedissonConnectionFactory redisConnectionFactory(RedissonClient redissonClient) {
        // This runs only when a RedissonClient bean exists, whether built above or defined
        // elsewhere.
        return new RedissonConnectionFactory(redissonClient);
    }
}
