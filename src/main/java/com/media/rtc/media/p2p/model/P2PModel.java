package com.media.rtc.media.p2p.model;

import com.media.rtc.media.udp.model.UDPModel;

import org.json.JSONException;

/**
 * A p2p call message: the fields and JSON parsing of a UDP call message. An ice_candidate
 * message carries "data" as a JSON object; getString returns its JSON text.
 */
public class P2PModel extends UDPModel {

    public P2PModel() {
    }

    public P2PModel(String data) throws JSONException {
        super(data);
    }
}
