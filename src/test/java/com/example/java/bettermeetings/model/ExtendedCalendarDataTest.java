/*
 * Checks the two-way mapping between an event's private extended properties and
 * ExtendedCalendarData: reading labels and a doc link from an event, and writing them back as a
 * property map.
 */
package com.example.java.bettermeetings.model;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.api.services.calendar.model.Event;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ExtendedCalendarDataTest {

  @Test
  void fromEventTakesLabelsFromTagKeysSetToTrueAndTheDocLink() {
    final Event event = new Event().setId("e").setSummary("Standup").setHtmlLink("link")
        .setExtendedProperties(new Event.ExtendedProperties().setPrivate(
            Map.of("TAG_urgent", "true", "TAG_old", "false", "other", "true", "DOC_LINK", "doc")));
    final ExtendedCalendarData data = ExtendedCalendarData.fromEvent(event);
    // Only TAG_ keys set to true become labels, with the prefix removed. Keys without the prefix
    // are ignored.
    assertThat(data.getLabels()).containsExactly("urgent");
    assertThat(data.getDocLink()).isEqualTo("doc");

    // An event with no extended properties yields an empty label list and a null doc link.
    final ExtendedCalendarData bare = ExtendedCalendarData.fromEvent(new Event().setId("e"));
    assertThat(bare.getLabels()).isEmpty();
    assertThat(bare.getDocLink()).isNull();
  }

  @Test
  void toLabelsWritesLabelsTrueClearedLabelsFalseAndTheDocLinkOnlyWhenSet() {
    final ExtendedCalendarData data = new ExtendedCalendarData();
    data.setLabels(Arrays.asList("a", null, "both"));
    data.setDeletedLabels(List.of("gone", "both"));
    // The null label is dropped. "both" is in both lists and ends up true, so set labels win over
    // cleared ones.
    assertThat(ExtendedCalendarData.toLabels(data))
        .isEqualTo(Map.of("TAG_a", "true", "TAG_both", "true", "TAG_gone", "false"));

    data.setLabels(null);
    data.setDeletedLabels(null);
    data.setDocLink("doc");
    // Null lists add no TAG_ keys, and DOC_LINK is written only when a link is set.
    assertThat(ExtendedCalendarData.toLabels(data)).isEqualTo(Map.of("DOC_LINK", "doc"));
  }
}
