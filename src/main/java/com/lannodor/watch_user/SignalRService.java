/*
 * Wraps a SignalR hub connection that authenticates with a bearer token and forwards receiveAlert
 * messages, read as AlertSocket objects, to the given callback.
 */
package com.lannodor.watch_user;

import com.microsoft.signalr.HubConnection;
import com.microsoft.signalr.HubConnectionBuilder;

public class SignalRService {
    private HubConnection hubConnection;
    private ISignalRService callback;

    public SignalRService(String hubUrl, String accessToken, ISignalRService callback) {
        this.callback = callback;
        // The hub path is appended directly, so hubUrl needs a trailing slash to form a proper
        // path.
        hubUrl = String.format("%ssignalr/notification/hub", hubUrl);
        hubConnection = HubConnectionBuilder.create(hubUrl)
                .withHeader("Authorization", "Bearer " + accessToken)
                .build();
    }

    public void startConnection() {
        // Blocks the calling thread until the connection has started or failed.
        hubConnection.start().blockingAwait();
    }

    public void stopConnection() {
        hubConnection.stop().blockingAwait();
    }

    public void subscribeToAlertEvent() {
        hubConnection.on("receiveAlert",alertData -> {
            if (callback != null) {
                callback.onAlertEventReceived(alertData);
            }
        } , AlertSocket.class);
    }

}
