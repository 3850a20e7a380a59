package com.lannodor.watch_user;

/** What the web client calls on the page's "Android" object, and how the app answers it. */
public interface JsInterface {
    void setUserTag(boolean enable);

    void copyToClipboard(String codeToCopy);

    void GetLocation();

    void Ping();

    void setDebug(boolean enable);

    void setLoggedIn(boolean loggedIn);

    void EvalueteJsFromString(String script);
}
