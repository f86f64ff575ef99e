/*
 * Mutable holder for the user's credentials and the robot's two names, with a getter and a setter
 * for each field and no checks on the values. @Keep stops code-shrinking tools from renaming or
 * removing the class.
 */
package com.boot.download;

import android.support.annotation.Keep;

/**
 * The signed-in user and the robot: its name and its new-style name.
 */
@Keep
public class UserDetails {
    String username;
    String password;
    String botname;
    String nBotname;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getBotname() {
        return botname;
    }

    public void setBotname(String botname) {
        this.botname = botname;
    }

    public String getNBotname() {
        return nBotname;
    }

    public void setNBotname(String nBotname) {
        this.nBotname = nBotname;
    }
}
