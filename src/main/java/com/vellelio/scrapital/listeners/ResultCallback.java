/*
 * Six result methods for background tasks. An implementer has to define all six, so screens such
 * as RutasFragment leave the ones they don't need empty.
 */
package com.vellelio.scrapital.listeners;

import com.vellelio.scrapital.model.PurchasableMap;
import com.vellelio.scrapital.model.Publication;

import java.util.ArrayList;

/**
 * Answer of a background task to the screen that started it.
 */
public interface ResultCallback {

    void onPublicationListResult(boolean success, boolean empty, ArrayList<Publication> publications);

    void onDone(boolean success);

    void onListResult(boolean success, ArrayList<String> items, Object extra);

    void onMessageResult(boolean success, String message);

    void onMapsResult(boolean success, ArrayList<PurchasableMap> maps);

    void onPublicationResult(boolean success, Publication publication);
}
