/*
 * Issues opaque tokens and checks them against an in-memory cache that keeps each token for thirty
 * minutes after creation. A token is valid only while it is still in that cache.
 */
package com.solderia.broker.webui.security;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Component;

@Component
public class TokenContainer
{
    /**
     * The cache holds at most ten entries, so once more than ten tokens exist, older ones may be
     * evicted before their thirty minutes end.
     */
    private final Cache<String, String> tokens = CacheBuilder.newBuilder()
            .maximumSize(10)
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .build();

    public boolean isValid(String token)
    {
        return token != null && tokens.getIfPresent(token) != null;
    }

    public String createToken()
    {
        long now = System.currentTimeMillis();
        String timeout = Long.toHexString(now);
        String uuid = UUID.randomUUID().toString();
        // The token is the creation time as hexadecimal milliseconds, a dash, then a random UUID,
        // and it is stored as its own value.
        String token = timeout + "-" + uuid;
        tokens.put(token, token);
        return token;
    }

    public String print() {
        return tokens.asMap().toString();
    }
}
