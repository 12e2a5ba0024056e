/*
 * Runs the OAuth 2 sign-in against Google and recognises signed-in requests. authorize stores a
 * random state and a return destination in the session, then sends the browser to Google's consent
 * page. redirectUri checks that state, trades the returned code for an access token and stores it
 * in the session as a Bearer value. getBearerToken reads that value or an Authorization header,
 * and isValid confirms the token with Google's tokeninfo endpoint. The flow, transport and JSON
 * factory are built once in the constructor and shared by all requests.
 */
package com.example.java.bettermeetings.service.auth;

import com.example.java.bettermeetings.model.TokenInfo;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Authentication service impl.
 */
@Service
public class AuthServiceImpl implements AuthService {

  private JsonFactory jsonFactory;
  private HttpTransport httpTransport;
  private String applicationName;
  private AuthConfig authConfig;
  private GoogleAuthorizationCodeFlow flow;
  private ObjectMapper objectMapper;
  /**
   * Audiences a token may carry to pass isValid: the web client ID and the Chrome client ID.
   */
  private Set<String> authorizedClientIds;

  @Autowired
  public AuthServiceImpl(final AuthConfig authConfig) throws IOException, GeneralSecurityException {
    this.authConfig = authConfig;
    // newTrustedTransport can throw GeneralSecurityException or IOException, which makes creation
    // of this bean fail.
    httpTransport = GoogleNetHttpTransport.newTrustedTransport();
    jsonFactory = new JacksonFactory();
    applicationName = authConfig.getClientAppName();
    flow = new GoogleAuthorizationCodeFlow
        .Builder(httpTransport, jsonFactory, authConfig.getClientId(), authConfig.getClientSecret(),
        authConfig.getClientScopes()).build();
    objectMapper = new ObjectMapper();
    authorizedClientIds = new HashSet<>();
    authorizedClientIds.add(authConfig.getClientId());
    authorizedClientIds.add(authConfig.getChromeClientId());
  }

  /**
   * Prefers the Authorization header over the session copy, then drops as many leading characters
   * as "Bearer " has, which is seven; "Bearer abc" gives "abc". Returns null when neither source
   * holds a value or the value is shorter than seven characters.
   */
  private String getBearerToken(final HttpServletRequest req) {
    String bearerAttribute;
    if (req.getHeader(AuthConfig.AUTHORIZATION) != null) {
      bearerAttribute = req.getHeader(AuthConfig.AUTHORIZATION);
    } else {
      bearerAttribute = (String) req.getSession().getAttribute(AuthConfig.AUTHORIZATION);
    }
    if (bearerAttribute != null) {
      try {
        return bearerAttribute.substring((AuthConfig.BEARER + " ").length());
      } catch (StringIndexOutOfBoundsException e) {
        // value too short to hold a token
      }
    }
    return null;
  }

  /**
   * Asks Google's tokeninfo endpoint about the URL-encoded token and maps the JSON reply onto
   * TokenInfo. The token passes only if its aud is in authorizedClientIds. Any IOException,
   * including an error reply or unparsable JSON, yields false.
   */
  private boolean isValid(final String accessToken) {
    try {
      final URL url = new URL("https://www.googleapis.com/oauth2/v3/tokeninfo?access_token="
          + URLEncoder.encode(accessToken, "UTF-8"));
      final TokenInfo tokenInfo = objectMapper.readValue(url, TokenInfo.class);
      if (tokenInfo != null && authorizedClientIds.contains(tokenInfo.getAud())) {
        return true;
      }
    } catch (IOException e) {
      // token could not be verified
    }
    return false;
  }


  @Override
  public boolean hasValidAuthorization(final HttpServletRequest request) {
    String accessToken = getBearerToken(request);
    // The null check short-circuits, so a request without a token never triggers the network call.
    return accessToken != null && isValid(accessToken);
  }

  @Override
  public void authorize(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
    if (hasValidAuthorization(request)) {
      return;
    }
    // 130 random bits written in base 32, at most 26 characters. It is kept in the session so
    // redirectUri can match it against the state Google sends back.
    final String state = new BigInteger(130, new SecureRandom()).toString(32);
    request.getSession().setAttribute(AuthConfig.STATE, state);
    // A destination set as a request attribute wins; otherwise the servlet path is used, so a call
    // to /login returns to /login after sign-in.
    if (request.getAttribute(AuthConfig.LOGIN_DESTINATION) != null) {
      request.getSession().setAttribute(AuthConfig.LOGIN_DESTINATION,
          request.getAttribute(AuthConfig.LOGIN_DESTINATION));
    } else {
      request.getSession().setAttribute(AuthConfig.LOGIN_DESTINATION, request.getServletPath());

    }
    // Builds Google's consent URL for the configured scopes, with the callback URI and the state
    // attached.
    final String url = flow.newAuthorizationUrl()
        .setRedirectUri(authConfig.getClientOauthCallbackUri())
        .setState(state).build();
    response.sendRedirect(url);
  }

  @Override
  public void redirectUri(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
    // A callback is accepted only when its state parameter equals the one stored by authorize.
    // When no state is stored, as after an earlier callback consumed it, the request falls to the
    // 401 branch.
    if (req.getSession().getAttribute(AuthConfig.STATE) != null
            && req.getSession().getAttribute(AuthConfig.STATE)
            .equals(req.getParameter(AuthConfig.STATE))) {
      // Removing the state before the token exchange makes each state usable once, even if the
      // exchange then throws.
      req.getSession().removeAttribute(AuthConfig.STATE);
      // Trades the one-time code for tokens, sending the same redirect URI used in authorize. Only
      // the access token is kept.
      final TokenResponse tokenResponse = flow.newTokenRequest(req.getParameter(AuthConfig.CODE))
          .setRedirectUri(authConfig.getClientOauthCallbackUri())
          .execute();
      // Stored with the Bearer prefix so getBearerToken strips it the same way as a header value.
      req.getSession()
          .setAttribute(AuthConfig.AUTHORIZATION, AuthConfig.BEARER + " " + tokenResponse.getAccessToken());
      resp.sendRedirect((String) req.getSession().getAttribute(AuthConfig.LOGIN_DESTINATION));
    } else {
      // A redirect would replace the 401; the Location header still points at sign-in.
      resp.setStatus(HttpStatus.UNAUTHORIZED.value());
      resp.setHeader(HttpHeaders.LOCATION, "/");
    }
  }

  @Override
  public String logout(final HttpServletRequest request) throws IOException {
    // getSession(false) avoids creating a session only to invalidate it. The message is returned
    // either way.
    final HttpSession session = request.getSession(false);
    if (session != null) {
      session.invalidate();
    }
    return AuthConfig.LOGGED_OUT_MESSAGE;
  }

  @Override
  public Credential getAuthorization(final HttpServletRequest req) {
    final String accessToken = getBearerToken(req);
    // Always returns a new credential. Its access token is null when the request carries none, and
    // the token is not validated here.
    return new GoogleCredential().setAccessToken(accessToken);
  }

  @Override
  public JsonFactory getJsonFactory() {
    // Returns the single instance built in the constructor, so all callers share one JSON factory
    // and, below, one transport.
    return jsonFactory;
  }

  @Override
  public HttpTransport getHttpTransport() {
    return httpTransport;
  }

  @Override
  public String getApplicationName() {
    return applicationName;
  }

}
