/*
 * Stand-in for the crash-report service's Android library (net.hockeyapp.android), under the
 * name the app calls it by: the listener an app gives the crash handling, asked for what goes
 * with a report and told what became of the reports. Every hook does nothing by default; the
 * text hooks give null, i.e. nothing to add.
 */
package net.hockeyapp.android;

public abstract class c_2 {

    /** The text sent as the description of a crash. */
    public String getDescription() {
        return null;
    }

    /** The user id sent with a report. */
    public String n() {
        return null;
    }

    /** The contact (e.g. an e-mail address) sent with a report. */
    public String o() {
        return null;
    }

    /** Reports of an earlier crash were found on the device. */
    public void r() {
    }

    /** The reports were sent. */
    public void p() {
    }

    /** The reports could not be sent. */
    public void q() {
    }

    /** The user chose not to send the reports. */
    public void s() {
    }
}
