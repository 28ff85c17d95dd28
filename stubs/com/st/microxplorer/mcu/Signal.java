// Stands in for the host program: a signal that a pin of the MCU carries.
package com.st.microxplorer.mcu;

public class Signal {

    private final String name;

    public Signal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isEXTISignal() {
        return name.startsWith("EXTI");
    }
}
