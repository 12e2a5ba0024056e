/*
 * Serves calendar events and their labels as response bodies for signed-in users. Before each
 * handler, Spring calls getCredential and stores its result in the model under the name
 * credential, and every handler receives that value. The handlers pass it to GCalendarService and
 * wrap the result in a 200 response. IOExceptions from the service propagate out of the handlers.
 */
package com.example.java.bettermeetings.controller;

import com.example.java.bettermeetings.model.ExtendedCalendarData;
import com.example.java.bettermeetings.service.auth.AuthService;
import com.example.java.bettermeetings.service.gcal.GCalendarService;
import com.google.api.client.auth.oauth2.Credential;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Authenticated REST controller.
 */
@RestController
public class RestAuthenticatedController implements IAuthController {

  @Autowired
  private AuthService authService;

  @Autowired
  private GCalendarService gCalendarService;

  /**
   * Builds the credential from the Authorization header or the session copy. No validity check
   * happens here, so the Calendar calls receive whatever token the request carried, possibly none.
   */
  @NotNull
  @ModelAttribute("credential")
  public Credential getCredential(final HttpServletRequest request) {
    return authService.getAuthorization(request);
  }

  @RequestMapping("/viewLabels")
  protected ResponseEntity viewLabelsForAllEvents(final @ModelAttribute("credential") Credential credential) throws IOException {
    // All events, each with its labels, are returned as one list.
    List<ExtendedCalendarData> events = gCalendarService.getCalendarEvents(credential);
    return new ResponseEntity(events, HttpStatus.OK);
  }

  /**
   * The eventId path segment, for example abc in /viewLabels/abc, selects the single event to
   * return.
   */
  @RequestMapping("/viewLabels/{eventId}")
  protected ResponseEntity viewLabels(final @ModelAttribute("credential") Credential credential, @PathVariable final String eventId) throws IOException {
    ExtendedCalendarData event = gCalendarService.getCalendarEvent(credential, eventId);
    return new ResponseEntity(event, HttpStatus.OK);
  }

  @RequestMapping("/search")
  protected ResponseEntity searchLabels(final @ModelAttribute("credential") Credential credential, @NotNull final String label) throws IOException {
    List<ExtendedCalendarData> events = gCalendarService.getCalendarEvents(credential, label);
    return new ResponseEntity(events, HttpStatus.OK);
  }

  /**
   * Matches only POSTs whose Accept header is application/json. The request body is bound into
   * ExtendedCalendarData.
   */
  @RequestMapping(method = RequestMethod.POST, headers="Accept=application/json", value = "/createEventDoc")
  protected ResponseEntity createDoc(final @ModelAttribute("credential") Credential credential, @RequestBody ExtendedCalendarData extendedCalendarData) throws IOException {
    final String docLink = gCalendarService.createEventDoc(credential, extendedCalendarData);
    // The response body is the document link string the service returns.
    return new ResponseEntity(docLink, HttpStatus.OK);
  }

  @RequestMapping(method = RequestMethod.POST, headers="Accept=application/json", value = "/updateLabels")
  protected ResponseEntity updateLabels(final @ModelAttribute("credential") Credential credential, @RequestBody ExtendedCalendarData extendedCalendarData) throws IOException {
    // Replies 200 with no body once the service returns without throwing.
    gCalendarService.updateLabels(credential, extendedCalendarData);
    return new ResponseEntity(HttpStatus.OK);
  }

}
