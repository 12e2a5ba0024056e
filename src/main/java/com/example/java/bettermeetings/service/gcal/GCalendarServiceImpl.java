/*
 * Reads and writes per-event labels stored as private extended properties on the user's primary
 * Google Calendar, and creates a Drive document linked to an event. Each public method builds a
 * fresh Calendar client from the caller's credential. Labels for recurring events live on the
 * series master: updateLabels patches the master, getCalendarEvent copies the master's properties
 * onto an instance, and the listing collapses instances to one entry per series. createEventDoc
 * creates the document first, then saves through updateLabels.
 */
package com.example.java.bettermeetings.service.gcal;

import com.example.java.bettermeetings.model.ExtendedCalendarData;
import com.example.java.bettermeetings.service.auth.AuthService;
import com.example.java.bettermeetings.service.gdrive.GDriveService;
import com.example.java.bettermeetings.util.CalendarUtil;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Service
public class GCalendarServiceImpl implements GCalendarService {

    /**
     * Supplies the shared HTTP transport, JSON factory and application name for every client built
     * here.
     */
    private final AuthService authService;
    private final GDriveService gDriveService;

    @Autowired
    public GCalendarServiceImpl(AuthService authService, GDriveService gDriveService) {

        this.authService = authService;
        this.gDriveService = gDriveService;
    }

    /**
     * A new client is built on each call, so a credential is never cached between requests.
     */
    private Calendar getCalendarService(Credential credential) throws IOException {
        return new Calendar.Builder(authService.getHttpTransport(), authService.getJsonFactory(), credential)
                .setApplicationName(authService.getApplicationName()).build();
    }

    @Override
    public void updateLabels(Credential credential, ExtendedCalendarData extendedCalendarData) throws IOException {
        Calendar service = getCalendarService(credential);
        // Only recurringEventId is requested, because this call just decides which event to patch.
        Event eventItem = service.events().get("primary", extendedCalendarData.getId())
                .setFields("recurringEventId").execute();

        String updatedEventId = extendedCalendarData.getId();
        // For an instance of a recurring event, the series master is patched instead, so the
        // labels apply to every instance of the series.
        if (eventItem.getRecurringEventId() != null) {
            updatedEventId = eventItem.getRecurringEventId();
        }

        Map<String, String> extendedPrivateProperties = ExtendedCalendarData.toLabels(extendedCalendarData);
        Event updateEvent = new Event().setExtendedProperties(
                new Event.ExtendedProperties().setPrivate(extendedPrivateProperties));
        service.events().patch("primary", updatedEventId, updateEvent).execute();
    }

    @Override
    public ExtendedCalendarData getCalendarEvent(Credential credential, String id) throws IOException {
        Calendar service = getCalendarService(credential);

        Event calendarEventItem = service
                .events()
                .get("primary", id)
                .setFields("id,htmlLink,summary,recurringEventId,extendedProperties/private").execute();

        // Labels are written to the series master, so an instance's own properties are replaced by
        // the master's before conversion.
        if (calendarEventItem.getRecurringEventId() != null) {
            Event repeatingCalendarEventItem = service
                    .events()
                    .get("primary", calendarEventItem.getRecurringEventId())
                    .setFields("extendedProperties/private").execute();
            calendarEventItem.setExtendedProperties(repeatingCalendarEventItem.getExtendedProperties());
        }

        return ExtendedCalendarData.fromEvent(calendarEventItem);
    }

    @Override
    public List<ExtendedCalendarData> getCalendarEvents(Credential credential) throws IOException {
        // A null label means no property filter is added to the query.
        return getCalendarEvents(credential, null);
    }

    @Override
    public List<ExtendedCalendarData> getCalendarEvents(Credential credential, String label) throws IOException {

        // The window bounds come from the CalendarUtil relative-date helpers and are sent to the
        // API in UTC.
        DateTime timeCurrent = new DateTime(CalendarUtil.getRelativeDate(-1), TimeZone.getTimeZone("UTC"));
        DateTime timeOneMonthAhead = new DateTime(CalendarUtil.getRelativeMonth(1), TimeZone.getTimeZone("UTC"));

        Calendar service = getCalendarService(credential);

        String pageToken = null;

        // singleEvents expands recurring events into separate instances, which the API requires
        // when ordering by startTime.
        Calendar.Events.List calendarEvents = service.events().list("primary")
                .setOrderBy("startTime")
                .setSingleEvents(true)
                .setTimeMin(timeCurrent)
                .setTimeMax(timeOneMonthAhead)
                .setFields("items(id,htmlLink,summary,recurringEventId,extendedProperties/private,start/dateTime,end/dateTime),nextPageToken");

        if (label != null) {
            // The API matches events whose private property, named by the prefixed label, equals
            // the string "true".
            calendarEvents = calendarEvents.setPrivateExtendedProperty(Collections.singletonList(ExtendedCalendarData.addLabelPrefix(label) + "=true"));
        }

        List<Event> eventItems = new ArrayList<>();

        // The first request goes out with a null token; the loop stops when a page returns no
        // nextPageToken.
        do {
            calendarEvents.setPageToken(pageToken);
            Events events = calendarEvents.execute();
            eventItems.addAll(events.getItems());
            pageToken = events.getNextPageToken();
        } while (pageToken != null);

        // Insertion order keeps the start-time order of the first instance seen for each series.
        Map<String, Event> uniqueEvents = new LinkedHashMap<>();

        // Events with no private extended properties are dropped before deduplication.
        eventItems.stream().filter(x -> x.getExtendedProperties() != null && x.getExtendedProperties().getPrivate() != null)
                .forEach(x -> {
                    String id = getUniqueEventId(x);
                    // Instances share the series id: with Monday and Tuesday instances of series
                    // R, both map to R and only the Monday one is kept.
                    if (!uniqueEvents.containsKey(id)) {
                        uniqueEvents.put(id, x);
                    }
                });


        // After conversion, an event is returned only if it has at least one label or a non-empty
        // doc link.
        return uniqueEvents.values().stream().map(ExtendedCalendarData::fromEvent)
                .filter(x -> !CollectionUtils.isEmpty(x.getLabels()) || !StringUtils.isEmpty(x.getDocLink()))
                .collect(Collectors.toList());
    }

    @Override
    public String createEventDoc(Credential credential, ExtendedCalendarData extendedCalendarData) throws IOException {
        // The link is set before updateLabels, so the object passed on already carries it.
        extendedCalendarData.setDocLink(gDriveService.createDocUrl(credential,
                extendedCalendarData.getSummary(), extendedCalendarData.getHtmlLink()));
        updateLabels(credential, extendedCalendarData);
        return extendedCalendarData.getDocLink();
    }

    private String getUniqueEventId(@NotNull Event event) {
        // Returns the series id for an instance of a recurring event, and the event's own id
        // otherwise.
        return (event.getRecurringEventId() != null) ? event.getRecurringEventId() : event.getId();
    }
}
