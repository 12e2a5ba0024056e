package com.example.java.bettermeetings.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Google's tokeninfo answer. Only the audience, the client ID the token was issued to, is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenInfo {

  private String aud;

  public String getAud() {
    return aud;
  }

  public void setAud(String aud) {
    this.aud = aud;
  }
}
