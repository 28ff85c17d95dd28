// Stands in for the host program: the system that holds the MCU and fires the host's events.
package com.st.microxplorer.mxsystem;

import java.beans.PropertyChangeSupport;

public class MxSystem extends PropertyChangeSupport {

    private static final MxSystem system = new MxSystem();
    private static MxMcu mcu = new MxMcu();

    private MxSystem() {
        super(MxSystem.class);
    }

    public static MxSystem getMxSystem() {
        return system;
    }

    public static MxMcu getMxMcu() {
        return mcu;
    }

    public static void setMxMcu(MxMcu newMcu) {
        mcu = newMcu;
    }
}
