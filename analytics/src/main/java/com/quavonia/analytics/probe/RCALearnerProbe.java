/*
 * Runs one learning request: deserializes an RCALearnerIncomingMessage from the parameters, passes
 * a valid message to PNLProvider.learn, and serializes the resulting RCALearnerOutgoingMessage
 * into the result attribute. An invalid message skips learning but still gets an outgoing message
 * marked INVALID_INPUT. Any outgoing state other than SUCCEED is also raised as a probe error.
 */
package com.quavonia.analytics.probe;

import com.glide.util.StringUtil;
import com.quavonia.analytics.common.AnalyticsLog;
import com.quavonia.analytics.provider.PNLProvider;
import com.snc.sa.analytics.common.model.AnalyticProbeType;
import com.snc.sa.analytics.common.model.RCAExecutionState;
import com.snc.sa.analytics.common.model.RCALearnerIncomingMessage;
import com.snc.sa.analytics.common.model.RCALearnerOutgoingMessage;
import com.snc.sa.analytics.common.util.AnalyticsUtil;

import java.util.HashMap;
import java.util.Map;

public class RCALearnerProbe extends AnalyticsProbe {
    private static AnalyticsLog fLog = AnalyticsLog.getLogger(RCALearnerProbe.class);

    public RCALearnerProbe() {
        super(new HashMap<String, String>());
    }

    public RCALearnerProbe(Map<String, String> parameters) {
        super(parameters);
    }

    @Override
    public void processAnalytics() {
        // Opened before any check so every early return attaches its error to this result.
        newResult();
        String message = getParameter("RCALearnerIncomingMessage");
        if (StringUtil.nil(message)) {
            setError("Empty serialized object");
            return;
        }

        RCALearnerIncomingMessage incomingMessage = (RCALearnerIncomingMessage) AnalyticsUtil.deserializeObject(
                message, RCALearnerIncomingMessage.class);

        RCALearnerOutgoingMessage outgoingMessage;
        if (incomingMessage == null) {
            String errorMsg = "Empty incoming message from instance side is received at MID side";
            fLog.warn(errorMsg);
            setError(errorMsg);
            return;
        } else if (!incomingMessage.isValid()) {
            String errorMsg = String.format(
                    "Invalid incoming message from instance side is received at MID side, serviceId: %s",
                    incomingMessage.getServiceId());
            fLog.error(errorMsg);
            outgoingMessage = new RCALearnerOutgoingMessage();
            outgoingMessage.setConfigId(incomingMessage.getConfigId());
            outgoingMessage.setServiceId(incomingMessage.getServiceId());
            outgoingMessage.setExecutionState(RCAExecutionState.INVALID_INPUT);
            outgoingMessage.setExecutionMessage(errorMsg);
        } else {
            fLog.debug("Valid incoming message from instance side is received at MID side");
            // the actual learning on the incoming message
            outgoingMessage = PNLProvider.getInstance().learn(incomingMessage);
        }
        // Both branches reach here with outgoingMessage set; productionMode and rcaModel are
        // copied from the request whatever learn returned.
        outgoingMessage.setProductionMode(incomingMessage.isProductionMode());
        outgoingMessage.setRcaModel(incomingMessage.getRcaModel());
        setAttribute("RCALearnerOutgoingMessage",
                AnalyticsUtil.serializeObject(outgoingMessage));
        
        // report a failed execution as a probe error
        if(outgoingMessage.getExecutionState()!=RCAExecutionState.SUCCEED) {
            setError(outgoingMessage.getExecutionMessage());
        }
        // Reached only after a reply is built; the early returns above leave the serialized input
        // in the parameters.
        fParameters.remove("RCALearnerIncomingMessage");
    }

    AnalyticProbeType getAnalyticsProbeType() {
        return AnalyticProbeType.LEARNER;
    }
}
