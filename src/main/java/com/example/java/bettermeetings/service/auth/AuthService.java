/*
 * Defines sign-in operations over servlet requests: checking for a valid token, starting and
 * completing the OAuth redirect, logging out, and building a Credential from the request. It also
 * exposes the HTTP transport, JSON factory and application name for building Google API clients.
 */
package com.example.java.bettermeetings.service.auth;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Authentication service.
 */
public interface AuthService {

  boolean hasValidAuthorization(HttpServletRequest request);

  void authorize(HttpServletRequest request, HttpServletResponse response) throws IOException;

  void redirectUri(HttpServletRequest request, HttpServletResponse response) throws IOException;

  String logout(HttpServletRequest request) throws IOException;

  Credential getAuthorization(HttpServletRequest request);

  HttpTransport getHttpTransport();

  JsonFactory getJsonFactory();

  String getApplicationName();
}
