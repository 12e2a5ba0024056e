/*
 * Tests sign-in, the OAuth callback, logout and the guard end to end. The application is started
 * on its configured port, which the first test expects to be 8080. MockMvc drives most requests
 * with its own sessions. StandIn obtains access tokens for a chosen client id, so each test can
 * present a token from the web client, the Chrome client or neither.
 */
package com.example.java.bettermeetings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Jobs 1 to 5: start, sign in, OAuth callback, log out and the guard, against the Google stand-in.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@AutoConfigureMockMvc
class AuthJobsTest {

  @Autowired
  private MockMvc mvc;

  @Value("${gauth.client.id}")
  private String clientId;

  @Value("${gauth.chrome.client.id}")
  private String chromeClientId;

  @Test
  void startListensOnPort8080() throws Exception {
    // A real HttpClient reaches the listening server rather than MockMvc, and its default policy
    // does not follow redirects, so the 302 and its Location stay visible.
    final HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create("http://localhost:8080/login")).build(), HttpResponse.BodyHandlers.ofString());
    assertThat(response.statusCode()).isEqualTo(302);
    assertThat(response.headers().firstValue("Location").orElseThrow()).startsWith("https://accounts.google.com/");
  }

  @Test
  void signInRedirectsToGoogleUnlessTheBearerTokenIsValid() throws Exception {
    // Both the root page and /login must start sign-in when no token is present.
    for (String path : new String[] {"/", "/login"}) {
      // A fresh session per path lets the test read the state value stored during that request and
      // match it against the redirect URL.
      final MockHttpSession session = new MockHttpSession();
      final String location = mvc.perform(get(path).session(session)).andExpect(status().isFound())
          .andReturn().getResponse().getRedirectedUrl();
      // The two scopes are joined by an encoded space, %20.
      assertThat(location).startsWith("https://accounts.google.com/o/oauth2/auth?")
          .contains("client_id=" + clientId, "redirect_uri=http://localhost:8080/oauth2callback",
              "scope=https://www.googleapis.com/auth/calendar%20https://www.googleapis.com/auth/drive",
              "state=" + session.getAttribute("state"));
    }
    // A bearer header holding a Chrome client token is enough, with no session.
    mvc.perform(get("/").header("Authorization", "Bearer " + StandIn.token(chromeClientId)))
        .andExpect(status().isOk());
  }

  @Test
  void callbackKeepsTheTokenAndReturnsToThePageThatAskedForSignIn() throws Exception {
    final MockHttpSession session = new MockHttpSession();
    // The servlet path is set to /viewLabels, and the callback is later expected to redirect back
    // to this page.
    final String location = mvc.perform(get("/viewLabels").servletPath("/viewLabels").session(session)).andReturn().getResponse().getRedirectedUrl();
    // Follows the sign-in URL and returns the callback URL carrying the code and state.
    final String callback = StandIn.authorize(location);

    // Prefixing the state with x makes it differ from the session's value, so the callback must
    // answer 401 and store nothing.
    mvc.perform(get(callback.replaceFirst("state=", "state=x")).session(session)).andExpect(status().isUnauthorized());
    assertThat(session.getAttribute("Authorization")).isNull();

    // The untouched callback on the same session passes the state check and returns to the page
    // that asked for sign-in.
    mvc.perform(get(callback).session(session)).andExpect(redirectedUrl("/viewLabels"));
    assertThat((String) session.getAttribute("Authorization")).startsWith("Bearer ya29.");
    mvc.perform(get("/viewLabels").session(session)).andExpect(status().isOk());
  }

  @Test
  void logoutEndsTheSession() throws Exception {
    final MockHttpSession session = new MockHttpSession();
    // Stores the token under the same session attribute the callback sets, which skips the sign-in
    // round trip.
    session.setAttribute("Authorization", "Bearer " + StandIn.token(clientId));
    mvc.perform(get("/logout").session(session)).andExpect(content().string("Logged out"));
    assertThat(session.isInvalid()).isTrue();
  }

  @Test
  void guardLetsOnlyTokensOfTheWebOrChromeClientThrough() throws Exception {
    // With neither a header nor a session token, the guard redirects.
    mvc.perform(get("/viewLabels")).andExpect(status().isFound());
    // This token is issued for a client that matches neither configured id, so it must be treated
    // like no token at all.
    final String location = mvc.perform(get("/search").param("label", "x")
            .header("Authorization", "Bearer " + StandIn.token("another-client")))
        .andExpect(status().isFound()).andReturn().getResponse().getRedirectedUrl();
    // Only the host is compared, so the exact query of the sign-in URL does not matter here.
    assertThat(UriComponentsBuilder.fromUriString(location).build().getHost()).isEqualTo("accounts.google.com");
    mvc.perform(get("/viewLabels").header("Authorization", "Bearer " + StandIn.token(chromeClientId)))
        .andExpect(status().isOk());
  }
}
