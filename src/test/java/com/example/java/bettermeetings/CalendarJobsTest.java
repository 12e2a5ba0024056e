/*
 * Tests the label, search and document endpoints against events inserted straight into the primary
 * calendar through StandIn. Each test signs in afresh and gets a unique id and label, so events
 * left by earlier tests cannot match its assertions. Helpers build series, add the bearer header
 * and parse JSON answers, and each test calls the endpoints through MockMvc. Event times are
 * offsets from one instant taken when the class loads.
 */
package com.example.java.bettermeetings;

import static com.example.java.bettermeetings.StandIn.event;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Jobs 6 to 11: the label and document jobs, with events put into the stand-in's calendar. Ids and
 * labels are new for each test, since the stand-in keeps its calendar while it runs.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@AutoConfigureMockMvc
class CalendarJobsTest {

  /**
   * Path under the Google API host, which StandIn.post prepends.
   */
  private static final String EVENTS = "/calendar/v3/calendars/primary/events";
  /**
   * Static and taken once, so every offset in the class shares the same reference time.
   */
  private static final Instant NOW = Instant.now();

  @Autowired
  private MockMvc mvc;

  @Value("${gauth.client.id}")
  private String clientId;

  private final ObjectMapper json = new ObjectMapper();
  private String token;
  private String id;
  private String label;

  @BeforeEach
  void signIn() throws Exception {
    // Each test gets a new token for the web client.
    token = StandIn.token(clientId);
    // The id is "e" followed by 32 hex digits, with the UUID's hyphens removed.
    id = "e" + UUID.randomUUID().toString().replace("-", "");
    // The label is derived from the unique id, so a TAG_ key built from it belongs to this test
    // only.
    label = "label" + id;
  }

  private void insert(final Map<String, Object> event) throws Exception {
    StandIn.post(token, EVENTS, event);
  }

  /** A series whose parent carries the given properties, with an instance tomorrow and one the day after. */
  private void insertSeries(final String seriesId, final Map<String, String> privateProperties) throws Exception {
    // The parent starts tomorrow, repeats daily and alone carries the given properties.
    final Map<String, Object> parent = event(seriesId, NOW.plus(1, ChronoUnit.DAYS), privateProperties);
    parent.put("recurrence", List.of("RRULE:FREQ=DAILY"));
    insert(parent);
    for (int day = 1; day <= 2; day++) {
      // Instances are named seriesId_1 and seriesId_2, one and two days ahead, and have no
      // properties of their own. recurringEventId links them to the parent, so any labels they
      // show must come from the series.
      final Map<String, Object> instance = event(seriesId + "_" + day, NOW.plus(day, ChronoUnit.DAYS), Map.of());
      instance.put("recurringEventId", seriesId);
      insert(instance);
    }
  }

  private MockHttpServletRequestBuilder authorized(final MockHttpServletRequestBuilder request) {
    return request.header("Authorization", "Bearer " + token);
  }

  /**
   * Requires status 200 before parsing the body as JSON.
   */
  private JsonNode getJson(final String path) throws Exception {
    return json.readTree(mvc.perform(authorized(get(path))).andExpect(status().isOk())
        .andReturn().getResponse().getContentAsString());
  }

  /**
   * Collects the id of each event in response order.
   */
  private List<String> ids(final JsonNode events) {
    final List<String> ids = new ArrayList<>();
    events.forEach(event -> ids.add(event.get("id").asText()));
    return ids;
  }

  /**
   * Returns the raw response body, which for createEventDoc is the short link itself.
   */
  private String postJson(final String path, final Object body) throws Exception {
    return mvc.perform(authorized(post(path)).accept(MediaType.APPLICATION_JSON).contentType(MediaType.APPLICATION_JSON)
        .content(json.writeValueAsString(body))).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
  }

  @Test
  void viewLabelsListsLabelledEventsOfTheWindowOncePerSeriesOverAllPages() throws Exception {
    final List<String> expected = new ArrayList<>();
    // Six labelled events one to six hours ahead must all be listed.
    for (int i = 0; i < 6; i++) {
      insert(event(id + "-" + i, NOW.plus(i + 1, ChronoUnit.HOURS), Map.of("TAG_" + label, "true")));
      expected.add(id + "-" + i);
    }
    // This event has a doc link but no label and is three days ahead, yet it is expected, so a doc
    // link alone qualifies.
    insert(event(id + "-doc", NOW.plus(3, ChronoUnit.DAYS), Map.of("DOC_LINK", "https://goo.gl/doc")));
    // These are excluded: no properties, a label set to false, three days in the past, and forty
    // days ahead.
    insert(event(id + "-plain", NOW.plus(1, ChronoUnit.HOURS), Map.of()));
    insert(event(id + "-cleared", NOW.plus(1, ChronoUnit.HOURS), Map.of("TAG_" + label, "false")));
    insert(event(id + "-old", NOW.minus(3, ChronoUnit.DAYS), Map.of("TAG_" + label, "true")));
    insert(event(id + "-far", NOW.plus(40, ChronoUnit.DAYS), Map.of("TAG_" + label, "true")));
    insertSeries(id + "-series", Map.of("TAG_" + label, "true"));
    expected.add(id + "-doc");
    // Of the series' parent and two instances, only the first instance is expected, so a series
    // appears once.
    expected.add(id + "-series_1");

    final List<String> ids = ids(getJson("/viewLabels"));
    // The calendar keeps events from other tests, so only this test's ids are compared.
    ids.removeIf(eventId -> !eventId.startsWith(id));
    assertThat(ids).containsExactlyInAnyOrderElementsOf(expected);
  }

  @Test
  void viewLabelsOfOneEventShowsTheSeriesLabelsForAnInstance() throws Exception {
    // Only TAG_ keys set to true become labels, so TAG_gone must not appear.
    insert(event(id, NOW, Map.of("TAG_" + label, "true", "TAG_gone", "false", "DOC_LINK", "https://goo.gl/x")));
    insertSeries(id + "-series", Map.of("TAG_weekly", "true"));

    final JsonNode event = getJson("/viewLabels/" + id);
    assertThat(event.get("summary").asText()).isEqualTo("Summary of " + id);
    // htmlLink is assigned by the calendar server, and the test expects it to end with the event
    // id.
    assertThat(event.get("htmlLink").asText()).endsWith(id);
    assertThat(event.get("labels")).containsExactly(json.valueToTree(label));
    assertThat(event.get("docLink").asText()).isEqualTo("https://goo.gl/x");
    // The second instance has no properties of its own, so the weekly label must come from its
    // parent.
    assertThat(getJson("/viewLabels/" + id + "-series_2").get("labels")).containsExactly(json.valueToTree("weekly"));
  }

  @Test
  void searchAnswersOnlyTheEventsWithTheLabel() throws Exception {
    insert(event(id + "-a", NOW.plus(1, ChronoUnit.HOURS), Map.of("TAG_" + label, "true")));
    insert(event(id + "-b", NOW.plus(2, ChronoUnit.HOURS), Map.of("TAG_" + label, "true", "TAG_other", "true")));
    // The key TAG_other plus id is unique to this test and lacks the label, so -c must not match.
    insert(event(id + "-c", NOW.plus(3, ChronoUnit.HOURS), Map.of("TAG_other" + id, "true")));
    insert(event(id + "-d", NOW.plus(4, ChronoUnit.HOURS), Map.of("TAG_" + label, "false")));

    // containsExactly also fixes the order: -a starts one hour ahead and -b two hours ahead. The
    // unique label keeps other tests' events out.
    assertThat(ids(getJson("/search?label=" + label))).containsExactly(id + "-a", id + "-b");
  }

  @Test
  void searchPageListsTheEventsWithTheLabel() throws Exception {
    insert(event(id + "-a", NOW.plus(1, ChronoUnit.HOURS), Map.of("TAG_" + label, "true")));
    insert(event(id + "-c", NOW.plus(2, ChronoUnit.HOURS), Map.of("TAG_other", "true")));

    // The HTML variant must render the search view and show the matching summary and label.
    final String page = mvc.perform(authorized(get("/search.html").param("label", label)))
        .andExpect(view().name("search")).andReturn().getResponse().getContentAsString();
    assertThat(page).contains("Summary of " + id + "-a", label).doesNotContain("Summary of " + id + "-c");
  }

  @Test
  void updateLabelsSetsAndClearsLabelsOnTheEventOrItsSeries() throws Exception {
    insert(event(id, NOW, Map.of("TAG_old", "true")));
    insertSeries(id + "-series", Map.of());

    // The request both adds the new label and clears old in one call.
    postJson("/updateLabels", Map.of("id", id, "labels", List.of(label), "deletedLabels", List.of("old")));
    // For a one-element array, jsonPath value compares that single element, so the labels must be
    // exactly the new one.
    mvc.perform(authorized(get("/viewLabels/" + id))).andExpect(jsonPath("$.labels").value(label));

    // Updating an instance must label the whole series: the parent and both instances.
    postJson("/updateLabels", Map.of("id", id + "-series_1", "labels", List.of(label)));
    for (String seriesEvent : List.of("-series", "-series_1", "-series_2")) {
      mvc.perform(authorized(get("/viewLabels/" + id + seriesEvent))).andExpect(jsonPath("$.labels").value(label));
    }
  }

  @Test
  void createEventDocMakesAPrivateDocAndStoresItsShortLink() throws Exception {
    final Map<String, Object> event = event(id, NOW, Map.of("TAG_" + label, "true"));
    insert(event);
    insert(event(id + "-other", NOW, Map.of()));
    // htmlLink is added after the insert, so it is only sent with the createEventDoc request.
    event.put("htmlLink", "https://www.google.com/calendar/event?eid=" + id);

    final String shortLink = postJson("/createEventDoc", event);

    JsonNode doc = null;
    // Finds the new document by its title, the event summary followed by _PRIVATE.
    for (JsonNode file : StandIn.get(token, "/drive/v2/files").get("items")) {
      if (file.get("title").asText().equals("Summary of " + id + "_PRIVATE")) {
        doc = file;
      }
    }
    assertThat(doc.get("mimeType").asText()).isEqualTo("application/vnd.google-apps.document");
    // The document's description must hold the event's link.
    assertThat(doc.get("description").asText()).isEqualTo(event.get("htmlLink"));
    // Shortening the document's alternateLink again must give the same short link the endpoint
    // returned.
    final JsonNode shortened = StandIn.post(token, "/urlshortener/v1/url?key=k", Map.of("longUrl", doc.get("alternateLink").asText()));
    assertThat(shortLink).isEqualTo(shortened.get("id").asText());
    // The event now carries the short link and keeps its label, while the other event gains no doc
    // link.
    mvc.perform(authorized(get("/viewLabels/" + id)))
        .andExpect(jsonPath("$.docLink").value(shortLink)).andExpect(jsonPath("$.labels").value(label));
    mvc.perform(authorized(get("/viewLabels/" + id + "-other"))).andExpect(jsonPath("$.docLink").doesNotExist());
  }
}
