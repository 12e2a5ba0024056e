// Stand-in for the URL Shortener v1 client library, whose published builds refuse to run beside
// google-api-client 2.x: only the calls the service makes (see README).
package com.google.api.services.urlshortener;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClientRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.services.urlshortener.model.Url;

import java.io.IOException;

/**
 * URL Shortener v1 client: url().insert(Url).setKey(key).execute() POSTs the Url to
 * https://www.googleapis.com/urlshortener/v1/url through google-api-client.
 */
public class Urlshortener extends AbstractGoogleJsonClient {

  Urlshortener(final Builder builder) {
    super(builder);
  }

  public Urls url() {
    return new Urls();
  }

  /**
   * The url resource.
   */
  public class Urls {
    public Insert insert(final Url content) throws IOException {
      final Insert insert = new Insert(content);
      initialize(insert);
      return insert;
    }
  }

  /**
   * Creates a short URL for the given Url's longUrl.
   */
  public class Insert extends AbstractGoogleJsonClientRequest<Url> {
    @Key
    private String key;

    Insert(final Url content) {
      super(Urlshortener.this, "POST", "url", content, Url.class);
    }

    public Insert setKey(final String key) {
      this.key = key;
      return this;
    }
  }

  /**
   * Builds the client for Google's production endpoint.
   */
  public static class Builder extends AbstractGoogleJsonClient.Builder {
    public Builder(final HttpTransport transport, final JsonFactory jsonFactory,
                   final HttpRequestInitializer initializer) {
      super(transport, jsonFactory, "https://www.googleapis.com/", "urlshortener/v1/", initializer, false);
    }

    @Override
    public Builder setApplicationName(final String applicationName) {
      return (Builder) super.setApplicationName(applicationName);
    }

    @Override
    public Urlshortener build() {
      return new Urlshortener(this);
    }
  }
}
