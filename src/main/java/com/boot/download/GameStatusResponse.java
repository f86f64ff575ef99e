/*
 * Gson-mapped reply for a bot, with a bot name, message and status strings and a list of games.
 * Each element of the "game" array becomes a GameDetails entry. That entry's "status" key holds an
 * object, not a string, and is parsed into a nested RobotGameRecord carrying the game's range,
 * versions, image count and id. Callers walk getGames() and read each entry's record through
 * getStatus() or getRobotStatus(), which return the same object.
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GameStatusResponse {


    /**
     * One game entry of the "game" array; its strings come from the JSON as sent, with no parsing
     * or checks.
     */
    public class GameDetails {
        @SerializedName("id")
        String id;

        @SerializedName("gameName")
        String gameName;

        @SerializedName("GameVersion")
        String GameVersion;

        @SerializedName("flag")
        String flag;

        /**
         * Unlike the top-level "status" string, this key holds a nested object read into
         * RobotGameRecord. It is null when the entry has no "status" key.
         */
        @SerializedName("status")
        RobotGameRecord status;


        @SerializedName("iVersion")
        String iVersion;

        public String getGameName() {
            return gameName;
        }

        public void setGameName(String gameName) {
            this.gameName = gameName;
        }

        public String getId() { return id; }

        public void setId(String id) {
            this.id = id;
        }

        public String getGameVersion() {
            return GameVersion;
        }

        public void setGameVersion(String gameVersion) {
            GameVersion = gameVersion;
        }

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public RobotGameRecord getStatus() {
            return status;
        }

        public void setStatus(String status) {
        }

        public String getiVersion() {
            return iVersion;
        }

        public void setiVersion(String iVersion) {
            this.iVersion = iVersion;
        }

        public RobotGameRecord r;

        /**
         * Returns the same record as getStatus(), the parsed "status" object.
         */
        public RobotGameRecord getRobotStatus() {
            return this.status;
        }

    }

    /**
     * Null when the reply has no "game" key. getGames hands back this list itself, so changes a
     * caller makes show in this response.
     */
    @SerializedName("game")
    ArrayList<GameDetails> games;


    @SerializedName("message")
    String message;

    public String getBotname() {
        return botname;
    }

    public void setBotname(String botname) {
        this.botname = botname;
    }

    /**
     * Filled from the JSON key "botName", with a capital N, not from "botname".
     */
    @SerializedName("botName")
    String botname;

    @SerializedName("status")
    String status;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<GameDetails> getGames() {
        return games;
    }

    public void setGames(ArrayList<GameDetails> games) {
        this.games = games;
    }


    /**
     * Per-game robot record parsed from an entry's "status" object. GameRangeMin and GameRangeMax
     * are ints and stay 0 when absent. No_Images is kept as a string, just as the JSON sends it.
     */
    public class RobotGameRecord {
        @SerializedName("GameRangeMin")
        public int GameRangeMin;

        @SerializedName("GameRangeMax")
        public int GameRangeMax;

        @SerializedName("GameVersion")
        public String GameVersion;

        @SerializedName("iVersion")
        public String iVersion;

        @SerializedName("No_Images")
        public String No_Images;

        @SerializedName("iGameId")
        public String iGameId;

        public String getiGameId() {
            return iGameId;
        }

        public void setiGameId(String iGameId) {
            this.iGameId = iGameId;
        }

        public int getGameRangeMin() {
            return GameRangeMin;
        }

        public void setGameRangeMin(int gameRangeMin) {
            GameRangeMin = gameRangeMin;
        }

        public int getGameRangeMax() {
            return GameRangeMax;
        }

        public void setGameRangeMax(int gameRangeMax) {
            GameRangeMax = gameRangeMax;
        }

        public String getGameVersion() {
            return GameVersion;
        }

        public void setGameVersion(String gameVersion) {
            GameVersion = gameVersion;
        }

        public String getiVersion() {
            return iVersion;
        }

        public void setiVersion(String iVersion) {
            this.iVersion = iVersion;
        }

        public String getNo_Images() {
            return No_Images;
        }

        public void setNo_Images(String no_Images) {
            No_Images = no_Images;
        }
    }
    }
