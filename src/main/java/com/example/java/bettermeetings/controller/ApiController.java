/*
 * Maps the endpoints that need no sign-in onto AuthService: the root path and /login start
 * sign-in, /oauth2callback completes it, and /logout ends the session. Each handler only
 * delegates, so the service writes any redirect or status to the response itself.
 */
package com.example.java.bettermeetings.controller;

import com.example.java.bettermeetings.service.auth.AuthService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Public and Authenticated REST controller.
 */
@RestController
public class ApiController {

  @Autowired
  private AuthService authService;

  @RequestMapping("/logout")
  protected String logout(final HttpServletRequest req) throws IOException {
    // The returned message becomes the plain response body because this is a REST controller.
    return authService.logout(req);
  }

  @RequestMapping({"/", "/login"})
  protected void login(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
    // A request that already holds a valid token gets no redirect and nothing written.
    authService.authorize(req, resp);
  }

  @RequestMapping("/oauth2callback")
  protected void redirect(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
    // Google sends the browser here with state and code query parameters after consent.
    authService.redirectUri(req,resp);
  }

}
