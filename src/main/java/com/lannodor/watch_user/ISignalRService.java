package com.lannodor.watch_user;

/** Receives the alert events that SignalRService takes from the hub. */
public interface ISignalRService {
    void onAlertEventReceived(AlertSocket alertSocket);
}
