// Stands in for the host program: the DMAMUX, whose channel events are named "..._CH<n>_EVT".
package com.st.microxplorer.mcu;

public class DMAMuxService {

    public static boolean isDmamuxSyncEvent(String value) {
        return value.matches(".*_CH\\d+_EVT");
    }

    public static int getDmamuxEventChannelNumber(String value) {
        return Integer.parseInt(value.replaceAll(".*_CH(\\d+)_EVT", "$1"));
    }
}
