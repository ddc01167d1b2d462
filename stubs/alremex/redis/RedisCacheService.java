// Replacement for the alremex Redis cache service (not served by any registry): keeps values in
// Redis through spring-data-redis, as JSON that records class names, so a stored list of messages
// or a plan reads back as such (small numbers may read back as Integer).
package alremex.redis;

import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

public class RedisCacheService {

    private final RedisTemplate<String, Object> template = new RedisTemplate<>();

    public RedisCacheService(String host, int port) {
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory(new RedisStandaloneConfiguration(host, port));
        connectionFactory.afterPropertiesSet();
        template.setConnectionFactory(connectionFactory);
        template.setKeySerializer(new StringRedisSerializer());
        template.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        template.afterPropertiesSet();
    }

    public void setValue(String key, Object value) {
        template.opsForValue().set(key, value);
    }

    public Object getValue(String key) {
        return template.opsForValue().get(key);
    }
}
