package com.google.api.services.urlshortener.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Stand-in for the URL Shortener v1 Url resource (see Urlshortener): the short URL is its id.
 */
public class Url extends GenericJson {
  @Key
  private String id;

  @Key
  private String longUrl;

  public String getId() {
    return id;
  }

  public Url setLongUrl(final String longUrl) {
    this.longUrl = longUrl;
    return this;
  }
}
