/*
 * Shortens URLs through the Google URL Shortener API, authenticating with an API key from
 * configuration instead of a user credential.
 */
package com.example.java.bettermeetings.service.urlshortener;

import com.example.java.bettermeetings.service.auth.AuthService;
import com.google.api.services.urlshortener.Urlshortener;
import com.google.api.services.urlshortener.model.Url;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class UrlShortenerServiceImpl implements UrlShortenerService {

    @Autowired
    private AuthService gAuthService;

    @Value("${urlshortener.api.key}")
    private String apiKey;

    private Urlshortener getUrlShortener() {
        // The empty request initializer sends requests without OAuth credentials; the API key
        // added at insert time identifies the caller.
        return new Urlshortener.Builder(gAuthService.getHttpTransport(), gAuthService.getJsonFactory(), request -> {
        }).setApplicationName(gAuthService.getApplicationName()).build();

    }

    @Override
    public String shorten(String longUrl) throws IOException {
        Urlshortener urlshortener = getUrlShortener();
        Url toInsert = new Url().setLongUrl(longUrl);
        toInsert = urlshortener.url().insert(toInsert).setKey(apiKey).execute();
        // The id of the inserted Url resource is the short URL itself.
        return toInsert.getId();
    }
}
