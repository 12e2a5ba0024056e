/*
 * Contract for reading and updating label data attached to a user's calendar events, and for
 * creating a document tied to one event. Every call takes the caller's OAuth credential and may
 * throw IOException from the remote API.
 */
package com.example.java.bettermeetings.service.gcal;

import com.example.java.bettermeetings.model.ExtendedCalendarData;
import com.google.api.client.auth.oauth2.Credential;

import java.io.IOException;
import java.util.List;

public interface GCalendarService {
    void updateLabels(Credential credential, ExtendedCalendarData extendedCalendarData) throws IOException;
    ExtendedCalendarData getCalendarEvent(Credential credential, String id) throws IOException;
    List<ExtendedCalendarData> getCalendarEvents(Credential credential) throws IOException;
    List<ExtendedCalendarData> getCalendarEvents(Credential credential, String label) throws IOException;
    String createEventDoc(Credential credential, ExtendedCalendarData extendedCalendarData) throws IOException;
}
