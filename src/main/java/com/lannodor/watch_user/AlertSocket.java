/*
 * Holds the fields of one alert event. AlertActivity reads the status, the names, bed, room,
 * patient id and alertToken as the alert code. Two enums map each status to a text value:
 * AlertStatusSocket to words, AlertStatus to digit strings. toString returns that value, so both
 * are compared with status text.
 */
package com.lannodor.watch_user;

public class AlertSocket {

    /**
     * The list request gives alert statuses as these words; addAlerts compares against DONE and
     * CANCELED.
     */
    public enum AlertStatusSocket{
        OPEN("open"),
        HANDLING("handling"),
        DONE("done"),
        CANCELED("canceled"),
        UPDATED("updated"),
        HANDLING_UPDATED("handlingUpdated"),
        RESET("reset"),
        REPLACES("replaces");

        private final String value;
        AlertStatusSocket(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Socket events give status as these digit strings; for example "2" means done and "7" means
     * replaces.
     */
    public enum AlertStatus {
        OPEN("0"),
        HANDLING("1"),
        DONE("2"),
        CANCELED("3"),
        UPDATED("4"),
        HANDLING_UPDATED("5"),
        RESET("6"),
        REPLACES("7");

        private final String value;

        AlertStatus(String value){
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
    public String status;
    public String lastName;
    public String firstName;
    public String bed;
    public String room;
    public String patientId;
    /**
     * Used as the alert code: the key in monitor.json and the mp3 file name.
     */
    public String alertToken;
    private String date;
    private String time;
    private String typeId;
    public String title;
    private String priority;
    private String icon;
    private String patientName;
    private int number;
    private boolean showPushNotification;
    private int waitBeforeRepeat;
    private String lastUpdate;
    private String lastUpdateReason;
    private String[] statusHistory;
    private String feedback = null;
    private String response = null;
}
