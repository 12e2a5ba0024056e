/*
 * Turns a long URL into a shorter one, or throws IOException.
 */
package com.example.java.bettermeetings.service.urlshortener;

import java.io.IOException;

public interface UrlShortenerService {
    String shorten(String longUrl) throws IOException;
}
