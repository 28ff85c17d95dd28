// Stands in for the host program: the MCU, with its DMA services and the signals on its pins.
package com.st.microxplorer.mxsystem;

import com.st.microxplorer.mcu.DMAService;
import com.st.microxplorer.mcu.Signal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MxMcu {

    private final List<DMAService> dmaServices = new ArrayList<DMAService>();
    private final Map<String, Signal> pins = new HashMap<String, Signal>();

    public List<DMAService> getDmaServices() {
        return dmaServices;
    }

    public DMAService getDmaService(String instanceName) {
        for (DMAService dma : dmaServices) {
            if (dma.getInstanceName().equals(instanceName)) {
                return dma;
            }
        }
        return null;
    }

    /**
     * Puts a signal on a pin (null frees it) and tells the listeners, as the pinout view does.
     */
    public void setPinSignal(String pin, Signal signal) {
        Signal old = pins.put(pin, signal);
        MxSystem.getMxSystem().firePropertyChange("EventMcuChangePin", old, signal);
    }

    public boolean isSignalOnPin(String signalName) {
        for (Signal signal : pins.values()) {
            if (signal != null && signal.getName().equals(signalName)) {
                return true;
            }
        }
        return false;
    }
}
