/*
 * Holds an immutable account whose equality and hash follow toString. Two accounts with the same
 * login and server URL are therefore equal, whatever their passwords.
 */
package com.midavel.android.accounts;

import java.net.URL;

public class UserAccount {

    public final URL serverUrl;
    public final String login;
    public final String password;

    public UserAccount(URL serverUrl, String login, String password) {
        this.serverUrl = serverUrl;
        this.login = login;
        this.password = password;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof UserAccount && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** login@portal URL: the id that push notifications name their target by. */
    @Override
    public String toString() {
        return login + "@" + serverUrl;
    }
}
