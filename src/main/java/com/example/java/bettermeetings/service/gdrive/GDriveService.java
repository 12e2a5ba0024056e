package com.example.java.bettermeetings.service.gdrive;

import com.google.api.client.auth.oauth2.Credential;

import java.io.IOException;

public interface GDriveService {
    /**
     * Creates a document named from title and returns a URL to it.
     */
    String createDocUrl(Credential c, String title, String desc) throws IOException;
}
