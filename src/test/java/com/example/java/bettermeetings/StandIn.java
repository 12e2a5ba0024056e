/*
 * Calls Google's sign-in, token and API endpoints directly over one shared HttpClient and
 * ObjectMapper. token runs the authorization-code flow: authorize yields a callback URL, its code
 * is exchanged, and the access token is read from the JSON answer. post and get send
 * bearer-authorized JSON calls to the API host. event builds the map form of a calendar event that
 * callers can extend before posting.
 */
package com.example.java.bettermeetings;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * Calls the running Google stand-in directly, as a browser or the Chrome extension would.
 */
public final class StandIn {

  private static final HttpClient HTTP = HttpClient.newHttpClient();
  private static final ObjectMapper JSON = new ObjectMapper();

  private StandIn() {
  }

  /**
   * Follows an authorization URL and returns the callback URL that the stand-in redirects to.
   */
  public static String authorize(final String authorizationUrl) throws Exception {
    // The client does not follow redirects by default, so the Location header of the first answer
    // is the callback URL. A missing header throws.
    return HTTP.send(HttpRequest.newBuilder(URI.create(authorizationUrl)).build(), HttpResponse.BodyHandlers.discarding())
        .headers().firstValue("Location").orElseThrow();
  }

  /**
   * Signs in at the stand-in as the given OAuth client and returns the access token.
   */
  public static String token(final String clientId) throws Exception {
    // The redirect URI is never contacted; only its query is read back from Location. The state
    // value is fixed.
    final String callback = authorize("https://accounts.google.com/o/oauth2/auth?client_id=" + clientId
        + "&redirect_uri=http://localhost/cb&state=s");
    // Takes the first code parameter of the callback's query.
    final String code = UriComponentsBuilder.fromUriString(callback).build().getQueryParams().getFirst("code");
    // Values are appended as given, so the form is correct only while ids and codes need no URL
    // encoding.
    final String form = "grant_type=authorization_code&redirect_uri=http://localhost/cb&client_id=" + clientId + "&code=" + code;
    // The token endpoint's JSON must contain access_token.
    return send(HttpRequest.newBuilder(URI.create("https://oauth2.googleapis.com/token"))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString(form))).get("access_token").asText();
  }

  /**
   * An event starting at start, one hour long, with the given private extended properties.
   */
  public static Map<String, Object> event(final String id, final Instant start, final Map<String, String> privateProperties) {
    // A mutable HashMap lets callers add keys such as recurrence, recurringEventId or htmlLink.
    final Map<String, Object> event = new HashMap<>();
    event.put("id", id);
    event.put("summary", "Summary of " + id);
    // Instant.toString gives an ISO-8601 UTC time ending in Z, and the end falls exactly 3600
    // seconds after the start.
    event.put("start", Map.of("dateTime", start.toString()));
    event.put("end", Map.of("dateTime", start.plusSeconds(3600).toString()));
    // The properties go under extendedProperties.private, where labels use TAG_ keys and the doc
    // link uses DOC_LINK.
    event.put("extendedProperties", Map.of("private", privateProperties));
    return event;
  }

  public static JsonNode post(final String token, final String path, final Object body) throws Exception {
    return send(HttpRequest.newBuilder(URI.create("https://www.googleapis.com" + path))
        .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(JSON.writeValueAsString(body))));
  }

  public static JsonNode get(final String token, final String path) throws Exception {
    return send(HttpRequest.newBuilder(URI.create("https://www.googleapis.com" + path)).header("Authorization", "Bearer " + token));
  }

  private static JsonNode send(final HttpRequest.Builder request) throws Exception {
    // The body is parsed whatever the status, so an error answer comes back as its JSON.
    return JSON.readTree(HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString()).body());
  }
}
