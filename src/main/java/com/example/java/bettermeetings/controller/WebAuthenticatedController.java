/*
 * Renders the label search page for signed-in users. As in the REST controller, a credential built
 * from the request is placed in the model before each handler runs. searchLabels passes that
 * credential and the label parameter to GCalendarService, then hands the matching events to the
 * search view.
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
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Authenticated Web controller.
 */
@Controller
public class WebAuthenticatedController implements IAuthController {

  @Autowired
  private AuthService authService;

  @Autowired
  private GCalendarService gCalendarService;

  @NotNull
  @ModelAttribute("credential")
  public Credential getCredential(final HttpServletRequest request) {
    // No validity check happens here; a request without a token still yields a credential, whose
    // access token is null.
    return authService.getAuthorization(request);
  }

  @RequestMapping("/search.html")
  protected String searchLabels(final @ModelAttribute("credential") Credential credential, @NotNull final String label, final Model model) throws IOException {
    final List<ExtendedCalendarData> events = gCalendarService.getCalendarEvents(credential, label);
    model.addAttribute("events", events);
    // Spring resolves this view name to the search page, which reads the events model attribute.
    return "search";
  }
}
