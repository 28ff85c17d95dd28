// Stands in for the host program: a DMA request that the user configured, with its values.
package com.st.microxplorer.mcu;

import com.st.microxplorer.mxsystem.MxSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDMARequest {

    public DMAService dma;
    public boolean forCubeContext = true;
    final DMAController controller;
    private final String requestName;
    private final String flowName;
    private final Map<String, String> values = new HashMap<String, String>();
    private final Map<String, String> displayValues = new HashMap<String, String>();
    private UserDMARequest syncTriggeringRequest;

    public UserDMARequest(DMAService dma, String requestName, DMAController controller, String flowName) {
        this.dma = dma;
        this.requestName = requestName;
        this.controller = controller;
        this.flowName = flowName;
        for (RefParameter param : getRequestParameters()) {
            values.put(param.getName(), param.getDefaultValue());
        }
    }

    /**
     * A copy of a request with its values, as a saved state.
     */
    public UserDMARequest(UserDMARequest request) {
        this(request.dma, request.requestName, request.controller, request.flowName);
        forCubeContext = request.forCubeContext;
        values.putAll(request.values);
        displayValues.putAll(request.displayValues);
        syncTriggeringRequest = request.syncTriggeringRequest;
    }

    public String getRequestName() {
        return requestName;
    }

    public String getDMAControllerName() {
        return controller.getInstanceName();
    }

    public String getFlowName() {
        return flowName;
    }

    public boolean isRequestForCubeContext() {
        return forCubeContext;
    }

    public List<RefParameter> getRequestParameters() {
        return dma.getRequestParameters(requestName);
    }

    public RefParameter getRequestParameter(String name) {
        for (RefParameter param : getRequestParameters()) {
            if (param.getName().equals(name)) {
                return param;
            }
        }
        return null;
    }

    public String getRequestParameterValue(String name) {
        return values.get(name);
    }

    public void setRequestParameterValue(String name, String value) {
        values.put(name, value);
        displayValues.remove(name);
    }

    /**
     * The value as the user typed it (such as "0x1F"), or the value itself.
     */
    public String getRequestParameterDisplayValue(String name) {
        return displayValues.containsKey(name) ? displayValues.get(name) : values.get(name);
    }

    public void setRequestParameterDisplayValue(String name, String displayValue) {
        boolean hex = displayValue.startsWith("0x") || displayValue.startsWith("0X");
        values.put(name, String.valueOf(hex ? Long.parseLong(displayValue.substring(2), 16) : Long.parseLong(displayValue)));
        displayValues.put(name, displayValue);
    }

    public String getRequestParameterDefaultValue(String name) {
        return getRequestParameter(name).getDefaultValue();
    }

    public List<String> getParameterPossibleValues(String name) {
        List<String> possibleValues = new ArrayList<String>();
        for (RefParameter.ParamValue paramValue : getRequestParameter(name).getPossibleValues()) {
            possibleValues.add(paramValue.getValue());
        }
        return possibleValues;
    }

    public String getComment(String name, String value) {
        return getRequestParameter(name).getComment(value);
    }

    public boolean isFifoEnabled() {
        return "DMA_FIFOMODE_ENABLE".equals(values.get("FIFOMode"));
    }

    public boolean isDirectionEqualToMemoryToMemory() {
        return "DMA_MEMORY_TO_MEMORY".equals(values.get("Direction"));
    }

    /**
     * An error condition is "Param=Value", which holds when this request has that value, or
     * "!Signal", which holds while no pin carries that signal. An empty condition never holds.
     */
    public boolean checkErrorCondition(String condition) {
        if (condition.startsWith("!")) {
            return !MxSystem.getMxMcu().isSignalOnPin(condition.substring(1));
        }
        String[] paramValue = condition.split("=");
        return paramValue.length == 2 && paramValue[1].equals(values.get(paramValue[0]));
    }

    boolean isInError() {
        for (RefParameter param : getRequestParameters()) {
            for (RefParameter.ParamValue paramValue : param.getPossibleValues()) {
                if (paramValue.getValue().equals(values.get(param.getName())) && checkErrorCondition(paramValue.getErrorCondition())) {
                    return true;
                }
            }
        }
        return false;
    }

    public UserDMARequest getSyncTriggeringRequest() {
        return syncTriggeringRequest;
    }

    public void setSyncTriggeringRequest(UserDMARequest request) {
        syncTriggeringRequest = request;
    }

    public boolean createEventCycle() {
        return getEventCycleMessage() != null;
    }

    /**
     * The requests met from this one through the triggering requests back to this one, or null
     * when the triggering requests do not lead back to it.
     */
    public String getEventCycleMessage() {
        String message = requestName;
        UserDMARequest request = syncTriggeringRequest;
        for (int i = 0; request != null && i < dma.getUserRequests().size(); i++) {
            message += " -> " + request.getRequestName();
            if (request == this) {
                return message;
            }
            request = request.syncTriggeringRequest;
        }
        return null;
    }
}
