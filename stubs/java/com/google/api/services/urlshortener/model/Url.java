// Stand-in for the URL Shortener v1 client library's Url model (see Urlshortener and README).
package com.google.api.services.urlshortener.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * A shortened URL: the short URL is its id.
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
