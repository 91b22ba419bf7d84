/*
 * Event that carries only the call identifiers. They are extracted once in the constructor through
 * the inherited parseCallIdentifiers and exposed read-only.
 */
package com.lorrero.otc.infra.mw_parser;

import com.lorrero.otc.infra.data_model.CallIdentifiers;

public class OnComMgIdentifiers extends OnComMgEvent {

    private CallIdentifiers callIdentifiers;

    public CallIdentifiers getCallIdentifiers()
    {
        return callIdentifiers;
    }

    public OnComMgIdentifiers(OtcJsonObject jsonObject)
    {
        super();

        callIdentifiers=parseCallIdentifiers(jsonObject);
    }

}
