// Stands in for the host program: the DMA services that serve the requests of one IP.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.Comparator;

public class DMAServiceSet extends ArrayList<DMAService> {

    public DMAServiceSet() {
    }

    public DMAServiceSet(DMAService dma) {
        add(dma);
    }

    public void sort() {
        sort(Comparator.comparing(DMAService::getInstanceName));
    }

    public boolean isDMASupported(String ipName) {
        for (DMAService dma : this) {
            if (dma.isDMASupported(ipName)) {
                return true;
            }
        }
        return false;
    }

    public boolean configurationError(String name) {
        for (DMAService dma : this) {
            if (dma.configurationError(name)) {
                return true;
            }
        }
        return false;
    }
}
