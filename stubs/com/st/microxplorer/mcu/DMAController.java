// Stands in for the host program: a DMA controller and its streams.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

public class DMAController {

    private final String instanceName;
    private final String userName;
    private final List<String> streams = new ArrayList<String>();
    private String gatheredName;

    public DMAController(String instanceName, String userName, int streamCount) {
        this.instanceName = instanceName;
        this.userName = userName;
        for (int i = 0; i < streamCount; i++) {
            streams.add(instanceName + "_Stream" + i);
        }
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getUserName() {
        return userName;
    }

    public List<String> getStreams() {
        return streams;
    }

    public String getGatheredName() {
        return gatheredName;
    }

    public void setGatheredName(String gatheredName) {
        this.gatheredName = gatheredName;
    }
}
