/*
 * Creates a native Google Docs file through the Drive API with the caller's credential, then
 * passes its browser link through UrlShortenerService and returns the short link. A new Drive
 * client is built on each call, using the transport, JSON factory and application name from
 * AuthService.
 */
package com.example.java.bettermeetings.service.gdrive;

import com.example.java.bettermeetings.service.auth.AuthService;
import com.example.java.bettermeetings.service.urlshortener.UrlShortenerService;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GDriveServiceImpl implements GDriveService {

    @Autowired
    AuthService authService;

    @Autowired
    UrlShortenerService urlShortenerService;

    /**
     * Appended to every created title, so the title "Standup" is saved as "Standup_PRIVATE".
     */
    private final static String PRIVATE_SUFFIX = "_PRIVATE";

    private Drive getDriveService(Credential credential) throws IOException {
        return new Drive.Builder(authService.getHttpTransport(), authService.getJsonFactory(), credential)
                .setApplicationName(authService.getApplicationName())
                .build();
    }

    @Override
    public String createDocUrl(Credential credential, String title, String description) throws IOException {
        Drive service = getDriveService(credential);

        File file = new File();
        file.setTitle(title + PRIVATE_SUFFIX);
        file.setDescription(description);
        // This MIME type makes Drive create an editable Google Docs document rather than upload a
        // file.
        file.setMimeType("application/vnd.google-apps.document");

        // The file returned by insert carries the server-assigned alternate link, which the
        // request object lacks.
        file = service.files().insert(file).execute();
        return urlShortenerService.shorten(file.getAlternateLink());
    }
}
