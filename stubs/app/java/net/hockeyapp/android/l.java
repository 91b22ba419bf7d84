/*
 * Stand-in for the crash-report service's Android library (net.hockeyapp.android), under the
 * name the app calls it by: the texts of the dialog that offers to send crash reports, by
 * number (1 the question, 2 the button that declines, 4 the button that sends).
 */
package net.hockeyapp.android;

public class l {

    public static String a(c_2 listener, int id) {
        switch (id) {
        case 1:
            return "The app stopped unexpectedly the last time it ran. Would you like to send a crash report?";
        case 2:
            return "Don't send";
        case 4:
            return "Send";
        default:
            return "";
        }
    }
}
