/*
 * Gson model for the parameter API's JSON reply: a status, a message and a records array, with
 * each array element bound to a Record whose fields are all kept as strings.
 */
package rendato.apis;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ParameterAPIResponse {

    @SerializedName("status")
    String status;
    @SerializedName("message")
    String message;
    /**
     * The JSON key is records but the field is named record. The SerializedName annotation binds
     * them, so renaming the field is harmless but changing the annotation value breaks the
     * mapping.
     */
    @SerializedName("records")
    ArrayList<Record> record;

    /**
     * Returns the list itself, not a copy, and returns null when the reply had no records key.
     */
    public ArrayList<Record> getRecords() {
        return record;
    }

    /**
     * Each field is read from the JSON key in its annotation, which has to match the server's
     * spelling exactly, including the capitalised ID.
     */
    public class Record {

        @SerializedName("ID")
        String ID;
        @SerializedName("vName")
        String vName;
        @SerializedName("description")
        String description;
        @SerializedName("mod_flag")
        String mod_flag;
        @SerializedName("parent_mod_flag")
        String parent_mod_flag;
        @SerializedName("executed_before")
        String executed_before;


        public String getID() {
            return ID;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public String getvName() {
            return vName;
        }

        public void setvName(String vName) {
            this.vName = vName;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getMod_flag() {
            return mod_flag;
        }

        public void setMod_flag(String mod_flag) {
            this.mod_flag = mod_flag;
        }

        public String getParent_mod_flag() {
            return parent_mod_flag;
        }

        public void setParent_mod_flag(String parent_mod_flag) {
            this.parent_mod_flag = parent_mod_flag;
        }

        public String getExecuted_before() {
            return executed_before;
        }

        public void setExecuted_before(String executed_before) {
            this.executed_before = executed_before;
        }
    }
}
