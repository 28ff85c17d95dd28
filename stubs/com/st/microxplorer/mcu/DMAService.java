// Stands in for the host program: a DMA service (an IP of the MCU), its controllers, the request
// names that it serves with their parameters, and the user's DMA requests.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DMAService extends IP implements IDMAService {

    private final boolean fifo;
    private final List<DMAController> controllers = new ArrayList<DMAController>();
    private final Map<String, List<RefParameter>> requestParameters = new LinkedHashMap<String, List<RefParameter>>();
    private final Map<RefParameter, String> parameters = new LinkedHashMap<RefParameter, String>();
    private final List<UserDMARequest> userRequests = new ArrayList<UserDMARequest>();
    private boolean splittable;
    private boolean uniqueContext;
    private String mergedControllerName;

    public DMAService(String instanceName, boolean fifo) {
        super(instanceName);
        this.fifo = fifo;
    }

    public List<DMAController> getControllers() {
        return controllers;
    }

    public void addRequestName(String requestName, List<RefParameter> requestParams) {
        requestParameters.put(requestName, requestParams);
    }

    public List<RefParameter> getRequestParameters(String requestName) {
        return requestParameters.get(requestName);
    }

    /**
     * The last definition of a request parameter among the request names served.
     */
    public RefParameter getLastRefParameter(String name) {
        RefParameter last = null;
        for (List<RefParameter> requestParams : requestParameters.values()) {
            for (RefParameter param : requestParams) {
                if (param.getName().equals(name)) {
                    last = param;
                }
            }
        }
        return last;
    }

    public void setParameterValue(RefParameter param, String value) {
        parameters.put(param, value);
    }

    public RefParameter getParameter(String name) {
        for (RefParameter param : parameters.keySet()) {
            if (param.getName().equals(name)) {
                return param;
            }
        }
        return null;
    }

    public String getParameterValue(RefParameter param) {
        return parameters.get(param);
    }

    public void setMergedController(String name, boolean splittable, boolean uniqueContext) {
        this.mergedControllerName = name;
        this.splittable = splittable;
        this.uniqueContext = uniqueContext;
    }

    public boolean isSplittable() {
        return splittable;
    }

    public boolean hasUniqueContext() {
        return uniqueContext;
    }

    public String getMergedControllerName() {
        return mergedControllerName;
    }

    public boolean hasGatherContext() {
        return !getControllerNamesAfterGathering().isEmpty();
    }

    public List<String> getControllerNamesAfterGathering() {
        Set<String> names = new LinkedHashSet<String>();
        for (DMAController ctrl : controllers) {
            if (ctrl.getGatheredName() != null) {
                names.add(ctrl.getGatheredName());
            }
        }
        return new ArrayList<String>(names);
    }

    @Override
    public List<UserDMARequest> getUserRequests() {
        return userRequests;
    }

    @Override
    public boolean hasFifo() {
        return fifo;
    }

    /**
     * Whether a request on a controller belongs to a panel id: the service's instance name holds
     * them all, "MemToMem" the MEMTOMEM requests, an IP's instance name the IP's requests, and a
     * controller's instance, gathered or merged name the other requests of that controller.
     */
    private boolean covers(String requestName, DMAController ctrl, String panelId) {
        if (panelId.equals(getInstanceName())) {
            return true;
        }
        if (requestName.equals("MEMTOMEM") || panelId.equals("MemToMem")) {
            return requestName.equals("MEMTOMEM") && panelId.equals("MemToMem");
        }
        return requestName.startsWith(panelId + "_") || panelId.equals(ctrl.getInstanceName())
                || panelId.equals(ctrl.getGatheredName()) || panelId.equals(mergedControllerName);
    }

    public List<UserDMARequest> getUserRequests(String panelId) {
        List<UserDMARequest> requests = new ArrayList<UserDMARequest>();
        for (UserDMARequest request : userRequests) {
            if (covers(request.getRequestName(), request.controller, panelId)) {
                requests.add(request);
            }
        }
        return requests;
    }

    /**
     * The request names served that no user request takes yet and that a panel id may take.
     */
    public List<String> getRequestNames(String panelId) {
        List<String> names = new ArrayList<String>();
        for (String name : requestParameters.keySet()) {
            for (DMAController ctrl : controllers) {
                if (covers(name, ctrl, panelId) && !names.contains(name)) {
                    names.add(name);
                }
            }
        }
        for (UserDMARequest request : userRequests) {
            names.remove(request.getRequestName());
        }
        return names;
    }

    /**
     * Adds a request on the first free stream of a controller that the panel id covers; null when
     * no stream is free.
     */
    public UserDMARequest addUserRequest(String requestName, String panelId) {
        for (DMAController ctrl : controllers) {
            for (String stream : ctrl.getStreams()) {
                if (covers(requestName, ctrl, panelId) && getRequestOnFlow(stream) == null) {
                    UserDMARequest request = new UserDMARequest(this, requestName, ctrl, stream);
                    userRequests.add(request);
                    return request;
                }
            }
        }
        return null;
    }

    private UserDMARequest getRequestOnFlow(String flowName) {
        for (UserDMARequest request : userRequests) {
            if (request.getFlowName().equals(flowName)) {
                return request;
            }
        }
        return null;
    }

    /**
     * The request on the stream that the DMAMUX channel serves: channels follow the streams of
     * the controllers in order.
     */
    public UserDMARequest getRequestFromEvent(int channel) {
        List<String> streams = new ArrayList<String>();
        for (DMAController ctrl : controllers) {
            streams.addAll(ctrl.getStreams());
        }
        return channel < streams.size() ? getRequestOnFlow(streams.get(channel)) : null;
    }

    public boolean configurationError(String panelId) {
        for (UserDMARequest request : getUserRequests(panelId)) {
            if (request.isInError()) {
                return true;
            }
        }
        return false;
    }

    public boolean isDMASupported(String ipName) {
        for (String requestName : requestParameters.keySet()) {
            if (requestName.startsWith(ipName + "_")) {
                return true;
            }
        }
        return false;
    }
}
