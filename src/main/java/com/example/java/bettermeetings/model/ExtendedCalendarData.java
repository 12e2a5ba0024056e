/*
 * Carries one calendar event's ID, link, summary, labels and document link between the Google
 * Calendar Event model and JSON clients. Labels are stored in the event's private extended
 * properties as keys prefixed with TAG_ and valued "true" or "false", and the document link is
 * stored under DOC_LINK. fromEvent reads those properties into a new object, and toLabels turns
 * labels and deletedLabels back into such a property map.
 */
package com.example.java.bettermeetings.model;

import com.google.api.services.calendar.model.Event;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

/**
 * Extended Calendar Data. Includes ID, Labels.
 */
public class ExtendedCalendarData {

  private static final String DOC_LINK = "DOC_LINK";
  private static final String TAG_PREFIX = "TAG_";

  private String id;
  private String htmlLink;
  private String summary;
  private List<String> labels;
  private String docLink;

  /**
   * These labels are written as "false" by toLabels. fromEvent never sets this field, so it is
   * filled only through its setter.
   */
  private List<String> deletedLabels;

  public static ExtendedCalendarData fromEvent(final Event event) {
    ExtendedCalendarData extendedCalendarData = new ExtendedCalendarData();
    extendedCalendarData.id = event.getId();
    extendedCalendarData.htmlLink = event.getHtmlLink();
    extendedCalendarData.summary = event.getSummary();

    // This immutable empty list is the default for events without private properties, so adding to
    // it throws until setLabels replaces it.
    extendedCalendarData.labels = Collections.emptyList();

    // this event has private extended properties
    if (!(event.getExtendedProperties() == null || event.getExtendedProperties().getPrivate() == null)) {

      // labels are the prefixed keys set to "true"
      final Set<Map.Entry<String, String>> extendedPrivateKeys = event.getExtendedProperties().getPrivate().entrySet();
      // For private properties {TAG_urgent: true, TAG_old: false, DOC_LINK: d}, labels becomes
      // [urgent] and docLink becomes d. replaceFirst removes the leading prefix, which startsWith
      // guarantees is there, and the list follows the map's entry order.
      extendedCalendarData.labels = extendedPrivateKeys.stream().filter(x -> x.getKey().startsWith(TAG_PREFIX) && x.getValue().equals("true")).map(x -> x.getKey().replaceFirst(TAG_PREFIX,"")).collect(Collectors.toList());
      extendedCalendarData.docLink = event.getExtendedProperties().getPrivate().get(DOC_LINK);
    }

    return extendedCalendarData;
  }

  @NotNull
  public static String addLabelPrefix(final String label) {
    // For "urgent" this returns "TAG_urgent".
    return TAG_PREFIX.concat(label);
  }

  /**
   * A null list gives an empty map, and null entries are skipped. Duplicate labels collapse into
   * one key.
   */
  private static Map<String, String> formatLabels(List<String> labels, String value) {
    final Map<String, String> map = new HashMap<>();
    if (labels != null) {
      labels.stream().filter(x -> x != null).forEach(label -> map.put(addLabelPrefix(label), value));
    }
    return map;
  }


  /**
   * Deleted labels are added first and current labels second, so a label in both ends up "true".
   * For example, labels [a] with deletedLabels [a, b] give {TAG_a: true, TAG_b: false}. DOC_LINK
   * is added only when docLink is non-null.
   */
  public static Map<String, String> toLabels(final ExtendedCalendarData extendedCalendarData) {
    final Map<String,String> labelMap = new HashMap<>();
    labelMap.putAll(formatLabels(extendedCalendarData.deletedLabels, "false"));
    labelMap.putAll(formatLabels(extendedCalendarData.labels, "true"));
    if (extendedCalendarData.docLink != null) {
      labelMap.put(DOC_LINK, extendedCalendarData.docLink);
    }

    return labelMap;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getHtmlLink() {
    return htmlLink;
  }

  public void setHtmlLink(String htmlLink) {
    this.htmlLink = htmlLink;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public List<String> getLabels() {
    return labels;
  }

  public void setLabels(List<String> labels) {
    this.labels = labels;
  }

  public List<String> getDeletedLabels() {
    return deletedLabels;
  }

  public void setDeletedLabels(List<String> deletedLabels) {
    this.deletedLabels = deletedLabels;
  }

  public String getDocLink() {
    return docLink;
  }

  public void setDocLink(String docLink) {
    this.docLink = docLink;
  }
}
