/*
 * Holds the OAuth client settings read from the gauth properties at startup. It also holds the
 * names used during sign-in for session attributes, request parameters and headers. The class is
 * package-private, so only the auth package can read it.
 */
package com.example.java.bettermeetings.service.auth;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Config for Authentication Service.
 */
@Component
class AuthConfig {

  /**
   * Session and request attribute key holding the path to return to after sign-in.
   */
  public static final String LOGIN_DESTINATION = "loginDestination";
  public static final String STATE = "state";
  /**
   * Prefix of the stored and sent authorization value, always followed by a single space.
   */
  public static final String BEARER = "Bearer";
  public static final String CODE = "code";
  /**
   * Serves both as the request header name and as the session attribute key that holds the Bearer
   * value.
   */
  public static final String AUTHORIZATION = "Authorization";
  public static final String LOGGED_OUT_MESSAGE = "Logged out";
  private String clientId;
  private String clientSecret;
  private Collection<String> clientScopes;
  private String clientOauthCallbackUri;
  private String clientLoggedInUri;
  private String clientAppName;
  /**
   * Second OAuth client ID whose tokens are also accepted as valid.
   */
  private String chromeClientId;

  /**
   * The scope property is split on commas with no trimming. So "a,b" gives [a, b], while "a, b"
   * gives a second entry with a leading space.
   */
  @Autowired
  public AuthConfig(
      @Value("${gauth.client.id}") String clientId,
      @Value("${gauth.client.secret}") String clientSecret,
      @Value("#{'${gauth.client.scope}'.split(',')}") Collection<String> clientScopes,
      @Value("${gauth.client.oauthcallbackuri}") String clientOauthCallbackUri,
      @Value("${gauth.client.loggedinuri}") String clientLoggedInUri,
      @Value("${gauth.client.appname}") String clientAppName,
      @Value("${gauth.chrome.client.id}") String chromeClientId
  ) {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.clientScopes = clientScopes;
    this.clientOauthCallbackUri = clientOauthCallbackUri;
    this.clientLoggedInUri = clientLoggedInUri;
    this.clientAppName = clientAppName;
    this.chromeClientId = chromeClientId;
  }

  public String getClientId() {
    return clientId;
  }

  public String getClientSecret() {
    return clientSecret;
  }

  public Collection<String> getClientScopes() {
    return clientScopes;
  }

  public String getClientOauthCallbackUri() {
    return clientOauthCallbackUri;
  }

  public String getLoggedInUri() {
    return clientLoggedInUri;
  }

  public String getClientAppName() {
    return clientAppName;
  }

  public String getChromeClientId() {
    return chromeClientId;
  }
}
