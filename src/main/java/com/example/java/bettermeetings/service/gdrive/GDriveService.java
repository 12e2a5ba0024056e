/*
 * Creates a document in the user's Drive and returns a link to it.
 */
package com.example.java.bettermeetings.service.gdrive;

import com.google.api.client.auth.oauth2.Credential;

import java.io.IOException;

public interface GDriveService {
    String createDocUrl(Credential credential, String title, String description) throws IOException;
}
