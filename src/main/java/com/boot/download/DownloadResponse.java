/*
 * Gson-mapped record of one downloadable game item, with its id, name, hash, version, size, type,
 * location, description and reply status. Gson fills the fields by their JSON keys, while the
 * accessors and the nine-argument constructor let callers build or read the same values directly.
 * getAll joins the main string fields into one tab-separated line for logging.
 */
package com.boot.download;

import com.google.gson.annotations.SerializedName;

public class DownloadResponse {

    @SerializedName("iGameId")
    private String iGameId;
    @SerializedName("vName")
    private String vName;
    @SerializedName("Hash_code")
    private String Hash_code;
    @SerializedName("Version")
    private String Version;

    @SerializedName("response")
    private String response;
    @SerializedName("status")
    private String status;
    @SerializedName("message")
    private String message;

    @SerializedName("vDescription")
    private String vDescription;
    @SerializedName("Location")
    private String Location;
    @SerializedName("size")
    private int size;

    @SerializedName("Type")
    private String Type;

    /**
     * Public int fields stay 0 when the JSON has no matching key, so a missing range reads as 0,
     * not as absent.
     */
    @SerializedName("GameRangeMin")
    public int GameRangeMin ;

    @SerializedName("iVersion")
    private String iVersion ;

    public String getiVersion() {
        return iVersion;
    }

    public void setiVersion(String iVersion) {
        this.iVersion = iVersion;
    }
    @SerializedName("vImage")
    public int vImage ;

    public int getvImage() {
        return vImage;
    }

    public void setvImage(int vImage) {
        this.vImage = vImage;
    }

    public int getGameRangeMin() {
        return GameRangeMin;
    }

    public void setGameRangeMin(int gameRangeMin) {
        GameRangeMin = gameRangeMin;
    }

    public String getType() {
        return Type;
    }

    public void setType(String type) {
        Type = type;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    /**
     * The description accessors map to the JSON key "vDescription".
     */
    public String getDescription() {
        return vDescription;
    }

    public void setDescription(String desc) {
        vDescription = desc;
    }

    public boolean download_flag=false;
    /**
     * Gson uses this no-arg constructor when it builds an instance. A reply without a "status" key
     * therefore reads as the string "false" rather than null.
     */
    public DownloadResponse() {
        super();
        this.status = "false";
        download_flag=false;
    }

    /**
     * The full constructor leaves size, Type, GameRangeMin, vImage and iVersion at 0 or null. It
     * takes status as given, with no "false" default, and download_flag stays false from its
     * initializer.
     */
    public DownloadResponse(String iGameId, String vName, String hash_code, String version, String response, String status, String message,
                            String description, String location) {
        super();
        this.iGameId = iGameId;
        this.vName = vName;
        this.Hash_code = hash_code;
        this.Version = version;
        this.response = response;
        this.status = status;
        this.message = message;
        vDescription = description;
        Location = location;
    }

    public String getiGameId() {
        return iGameId;
    }

    public void setiGameId(String iGameId) {
        this.iGameId = iGameId;
    }

    public String getvName() {
        return vName;
    }

    public void setvName(String vName) {
        this.vName = vName;
    }

    public String getHash_code() {
        return Hash_code;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setHash_code(String hash_code) {
        Hash_code = hash_code;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Null fields print as "null", so with only id 7 set this returns
     * "iGameID:7\tvName:null\t...". Size, type, range, image and iVersion are not included.
     */
    public String getAll( ) { return "iGameID:"+getiGameId()+"\tvName:"+getvName()+"\tHash_Code:"+getHash_code()+"\tVersion:"+getVersion()+"\tresponse:"+getResponse()+"\tstatus:"+getStatus()+"\tmessage:"+getMessage()+"\tDescription:"+getDescription()+"\tLocation:"+Location;}


}
