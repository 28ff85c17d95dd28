// Stands in for the host program: what the MCU tells of a DMA service.
package com.st.microxplorer.mcu;

import java.util.List;

public interface IDMAService {

    List<UserDMARequest> getUserRequests();

    boolean hasFifo();
}
