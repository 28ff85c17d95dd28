// Stands in for the host program: an IP of the MCU.
package com.st.microxplorer.mcu;

import com.st.microxplorer.mxsystem.MxSystem;

public class IP {

    private final String instanceName;

    public IP(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public String getName() {
        return instanceName;
    }

    /**
     * The DMA services of the MCU that serve a request of this IP, or null when none does.
     */
    public DMAServiceSet getDMAServiceSet() {
        DMAServiceSet dmaSet = new DMAServiceSet();
        for (DMAService dma : MxSystem.getMxMcu().getDmaServices()) {
            if (dma.isDMASupported(instanceName)) {
                dmaSet.add(dma);
            }
        }
        return dmaSet.isEmpty() ? null : dmaSet;
    }

    public DMAService getV2DMAServiceIfPossible(IP ip) {
        DMAServiceSet dmaSet = ip.getDMAServiceSet();
        return dmaSet == null ? null : dmaSet.get(0);
    }
}
