/*
 * Gson wrapper for the JSON root; the "servers" array fills arrServer, which stays null if that
 * key is absent.
 */
package com.proxy.fastvpn.supervpn.item;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ItemServer {

    @SerializedName("servers")
    private ArrayList<ItemJson> arrServer;

    public ArrayList<ItemJson> getArrServer() {
        return arrServer;
    }

}
